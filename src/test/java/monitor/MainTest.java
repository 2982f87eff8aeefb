/*
 * Starts the whole program once through Main.main and checks it end to end. The first test checks
 * the main window's menu titles and that each registered dockable window is docked. The second
 * copies the example project into a temporary folder, compiles and loads it, starts Continue, and
 * ends the session while the stepping loop runs. It then checks that a reconnect gives a session
 * that can still single-step. onEventThread sends every UI event through the Swing event thread,
 * so handlers run on the thread they expect.
 */
package monitor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.ui.UserInterface;
import monitor.ui.docking.DockableWindow;

import org.flexdock.docking.DockingManager;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by all tests; it is read from Globals only after Main.main has set it up.
	 */
	static Architecture arch;

	@BeforeClass
	public static void start() {
		Main.main(new String[0]);
		arch = Globals.gArch;
	}

	@Test
	public void startOpensTheMainWindowWithItsDockedWindows() throws Exception {
		JFrame frame = (JFrame) Globals.gUIManager.getMainWindow();
		assertTrue(frame.isShowing());
		JMenuBar bar = frame.getJMenuBar();
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			menus.add(bar.getMenu(i).getText());
		assertEquals("[Monitor, Nios II, Actions, Windows, Help]", menus.toString());
		List<DockableWindow> windows = Globals.gUIManager.getRegisteredDockableWindows();
		// The count of registered dockable windows; it must change with any window added to or
		// taken from the UI manager.
		assertEquals(9, windows.size());
		for (DockableWindow window : windows)
			assertTrue(window.getPersistentId(), DockingManager.isDocked(DockingManager.getDockable(window.getPersistentId())));
	}

	@Test
	public void disconnectDuringContinueEndsTheSession() throws Exception {
		for (String name : new String[] { "system.ptf", "example.s", "example.ncf" })
			Files.copy(new File("example", name).toPath(), new File(folder.getRoot(), name).toPath());
		arch.loadConfig(new File(folder.getRoot(), "example.ncf").getPath());
		final UserInterface ui = arch.getUserInterface();
		onEventThread(ui, UserInterface.EVENT_PROG_COMPILE_LOAD, 0);
		// Polls every 50 ms at most 600 times, about 30 seconds, until compile and load have
		// finished and the debugger reports a session.
		for (int i = 0; i < 600 && (ui.isCompilingLoading() || arch.getDebugger() == null || !arch.getDebugger().isInSession()); i++)
			Thread.sleep(50);
		assertTrue(arch.getDebugger().isInSession());
		arch.getDebugger().getTrace().setEnabled(false);
		onEventThread(ui, UserInterface.EVENT_DBG_CONTINUE, 0);
		// Gives Continue half a second to get running, so the check below sees the stepping loop
		// in progress.
		Thread.sleep(500);
		assertTrue(arch.getDebugger().areDebugActionsInProgress());

		// the event thread is held until the stepping loop waits on it, then Disconnect
		Thread disconnect = new Thread() {
			public void run() {
				onEventThread(ui, UserInterface.EVENT_DBG_END_SESSION, 300);
			}
		};
		// A daemon thread, so a Disconnect that hangs cannot keep the JVM alive; join waits at
		// most 20 seconds before the test fails.
		disconnect.setDaemon(true);
		disconnect.start();
		disconnect.join(20000);
		assertFalse("Disconnect during Continue does not end", disconnect.isAlive());
		assertFalse(arch.getDebugger().isInSession());

		// Reconnect starts a working session
		onEventThread(ui, UserInterface.EVENT_DBG_RESTART_SESSION, 0);
		for (int i = 0; i < 600 && (ui.isCompilingLoading() || !arch.getDebugger().isInSession()); i++)
			Thread.sleep(50);
		assertTrue(arch.getDebugger().isInSession());
		arch.getDebugger().singleStepExec();
		// One single step must move the program counter to this value, which shows that the new
		// session really executes the loaded program.
		assertEquals(0xC8000004L, arch.getDebugger().getRegisters().getValue(arch.getDebugger().getRegisters().getProgramCounter()).longValue());
		onEventThread(ui, UserInterface.EVENT_DBG_END_SESSION, 0);
		assertFalse(arch.getDebugger().isInSession());
	}

	/** Runs the event's handler on the event thread, as its menu item does, after holding it for delay ms. */
	static void onEventThread(final UserInterface ui, final Object eventId, final long delay) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						// Holds the event thread for the delay before the handler runs; the
						// Disconnect test uses this to reach the event thread while Continue is
						// waiting on it.
						Thread.sleep(delay);
					}
					catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					// Only compile and load goes to the program handler; every other event id goes
					// to the debug handler.
					if (eventId == UserInterface.EVENT_PROG_COMPILE_LOAD)
						ui.handleProgEvent(eventId, null);
					else
						ui.handleDbgEvent(eventId, null);
				}
			});
		}
		catch (Exception e) {
			// Exceptions from invokeAndWait, including one thrown by the handler, are rethrown
			// unchecked so the calling test fails.
			throw new RuntimeException(e);
		}
	}
}
