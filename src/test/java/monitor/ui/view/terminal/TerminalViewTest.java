/*
 * Compiles the example program into a temporary folder, opens a terminal window and starts a
 * session on the emulated board. It sets a breakpoint at the "done" symbol, continues execution,
 * then polls the terminal's document until the text ends in a newline and compares it with the
 * expected greeting. The session is ended in finally even if an assertion fails.
 */
package monitor.ui.view.terminal;

import static org.junit.Assert.*;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.nios2.Example;
import monitor.architecture.nios2.Nios2;
import monitor.ui.TerminalWindow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Terminal window in a session of the example program, on the emulated board whose UART the
 * terminal's stand-in reaches.
 */
public class TerminalViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void continuingPastThePrintShowsTheLine() throws Exception {
        Nios2 nios2 = Example.compile(folder.getRoot());
        TerminalView view = (TerminalView)new TerminalWindow("terminal").getContentPanel();
        assertTrue(nios2.startSession());
        try {
            Debugger debugger = nios2.getDebugger();
            debugger.getTrace().setEnabled(false);
            debugger.getBreakpoints().addBreakpoint(0, debugger.getSymbols().lookupAddress("done"));
            debugger.continueExec();
            String text = "";
            // Polls every 50 ms up to 100 times, about five seconds, because the UART output
            // reaches the document after continueExec returns.
            for (int i = 0; i < 100 && !text.endsWith("\n"); i++) {
                Thread.sleep(50);
                text = view.doc.getText(0, view.doc.getLength());
            }
            assertEquals("Hello from Nios II\n", text);
        }
        finally {
            nios2.endSession();
        }
    }
}
