package monitor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import monitor.ui.docking.DockableWindow;

import org.flexdock.docking.DockingManager;
import org.junit.Test;

public class MainTest {
	@Test
	public void startOpensTheMainWindowWithItsDockedWindows() throws Exception {
		Main.main(new String[0]);
		JFrame frame = (JFrame) Globals.gUIManager.getMainWindow();
		assertTrue(frame.isShowing());
		JMenuBar bar = frame.getJMenuBar();
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			menus.add(bar.getMenu(i).getText());
		assertEquals("[Monitor, Nios II, Actions, Windows, Help]", menus.toString());
		List<DockableWindow> windows = Globals.gUIManager.getRegisteredDockableWindows();
		assertEquals(9, windows.size());
		for (DockableWindow window : windows)
			assertTrue(window.getPersistentId(), DockingManager.isDocked(DockingManager.getDockable(window.getPersistentId())));
	}
}
