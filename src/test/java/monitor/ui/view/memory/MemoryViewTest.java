/*
 * Checks that the Memory window builds for a Nios2 whose smallest memory element is two bytes.
 */
package monitor.ui.view.memory;

import static org.junit.Assert.*;

import monitor.Globals;
import monitor.architecture.nios2.Nios2;

import org.junit.Test;

/**
 * The Memory window, built for the program's architecture.
 */
public class MemoryViewTest {
	@Test
	public void viewBuildsWhenTheSmallestElementIsWiderThanAByte() throws Exception {
		Nios2 arch = new Nios2() {
			@Override
			public int[] getMemoryElementSizes() {
				return new int[] { 2, 4 };
			}
		};
		arch.init(new String[0]);
		// The altered architecture is installed globally before the UI manager is initialised.
		Globals.gArch = arch;
		Globals.gUIManager.init(new String[0]);
		assertNotNull(arch.getUserInterface().getMemoryDisplay());
	}
}
