/*
 * Drives the disassembly view's goto-instruction panel and code view against a Nios II
 * architecture whose debugger is overridden. Memory reads return one fixed word, the symbol table
 * holds one label, and starting a session or loading a program succeeds with no board. The view is
 * shared by all tests and needs a started session, so the clearing test restarts the session in
 * finally for the tests that follow.
 */
package monitor.ui.view.disassembly;

import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.event.KeyEvent;
import java.math.BigInteger;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.debugger.NSymbols;
import monitor.misc.NodeLinkedList;

import org.junit.BeforeClass;
import org.junit.Test;

public class DisassemblyViewTest {
	static DisassemblyView view;

	/** Starts a session on a board whose memory holds "add r3, r4, r5" everywhere, with "main" at 0x1010. */
	@BeforeClass
	public static void startSession() {
		Globals.gArch = new Nios2() {
			protected Debugger createDebugger() {
				return new NDebugger(this) {
					protected Symbols createSymbols() {
						return new NSymbols(this) {{
							symToAddrMap.put("main", BigInteger.valueOf(0x1010));
							addrToSymMap.put(BigInteger.valueOf(0x1010), "main");
						}};
					}
					// Every read returns count copies of the same word whatever the address or
					// valueSize, so lines differ only in their addresses.
					public BigInteger[] readMemoryValues(BigInteger address, int count, int valueSize) {
						BigInteger[] values = new BigInteger[count];
						Arrays.fill(values, BigInteger.valueOf(0x2147883aL));
						return values;
					}
					public boolean startSession() { return true; }
				};
			}
			public boolean loadProgram() { return true; }
		};
		Globals.gArch.init(new String[0]);
		Globals.gUIManager.init(new String[0]);
		view = (DisassemblyView) Globals.gArch.getUserInterface().getInstructionDisplay();
		assertTrue(Globals.gArch.startSession());
	}

	static void enter(String text) {
		// Takes the panel's first text field and passes an Enter press straight to the panel's key
		// listener, so no window has to be shown.
		JTextField field = (JTextField) Arrays.stream(view.gotoInstrPnl.getComponents())
				.filter(c -> c instanceof JTextField).findFirst().get();
		field.setText(text);
		view.gotoInstrPnl.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
	}

	/** The address of the instruction, or the label, shown on a line of the code view. */
	static Object line(int index) {
		NodeLinkedList.Node<CodeView.LineInformation> node = view.codeView.getTopLineNode();
		for (int i = 0; i < index; i++)
			node = node.getNext();
		// A line holds either an Instruction, reported by its address, or another object such as a
		// label string, returned as it is.
		return node.value.obj instanceof Instruction ? ((Instruction) node.value.obj).getAddress() : node.value.obj;
	}

	@Test(timeout = 10000)
	public void goesToAddressOrLabel() {
		enter("1008");
		assertEquals(BigInteger.valueOf(0x1008), line(0));
		// Going to a label shows the label line first and the instruction at its address, 0x1010,
		// on the line below.
		enter("main");
		assertEquals("main", line(0));
		assertEquals(BigInteger.valueOf(0x1010), line(1));
	}

	@Test
	public void clearedSessionPaintsAnEmptyView() {
		// Gives a line count and a size to the left bar so that painting has bounds without any
		// layout.
		view.codeView.linesToShow = 10;
		view.leftBar.setSize(16, 200);
		Graphics g = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB).getGraphics();
		Globals.gArch.clearSession();
		try {
			assertNull(view.codeView.getTopLineNode());
			view.codeView.paint(g);
			view.leftBar.paint(g);
		}
		finally {
			assertTrue(Globals.gArch.startSession());
		}
		assertNotNull(view.codeView.getTopLineNode());
	}

	@Test
	public void invalidEntryIsRefused() throws Exception {
		enter("1000");
		for (String entry : new String[] { "1002", "100000000", "mian" }) {
			// The entry runs later on the event thread so this thread can poll for the error
			// dialog, every 50 ms up to 100 times.
			SwingUtilities.invokeLater(() -> enter(entry));
			JDialog dialog = null;
			for (int wait = 0; dialog == null && wait < 100; wait++) {
				Thread.sleep(50);
				for (Window window : Window.getWindows())
					if (window instanceof JDialog && window.isShowing())
						dialog = (JDialog) window;
			}
			assertTrue(entry, dialog.getTitle().endsWith(" - Goto instruction"));
			dialog.dispose();
			// Lets the event thread finish the refused entry before checking that the top line is
			// still 0x1000 from the first entry.
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(BigInteger.valueOf(0x1000), line(0));
		}
	}
}
