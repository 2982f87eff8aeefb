/*
 * Checks how Terminal turns backend output into characters and escape-sequence commands, and when
 * session end stops the backend. TestTerminal stands in for a backend with an in-memory byte
 * stream that releases a latch once it is read to its end, so each test can wait for all output to
 * be handled before checking what listeners received. The first test records characters and
 * commands as text, the second feeds a real TerminalView, and the third covers a terminal with no
 * backend output.
 */
package monitor.architecture.generic.debugger.terminal;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import monitor.Globals;
import monitor.architecture.generic.debugger.event.TerminalListener;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.ui.view.terminal.TerminalView;

import org.junit.Test;

public class TerminalTest {
    /** A backend, as NTerminal's, whose output is the given text (none if null). */
    static class TestTerminal extends Terminal {
        /**
         * Starts at one and drops to zero on the read that returns -1, i.e. when every byte of the
         * output has been consumed.
         */
        final CountDownLatch outputRead = new CountDownLatch(1);
        BufferedInputStream in;
        boolean stopped;

        TestTerminal(String output) {
            super(new NDebugger(nios2()));
            // With null output the stream stays null, and getInputStream hands that null to
            // Terminal.
            if (output != null)
                in = new BufferedInputStream(new ByteArrayInputStream(output.getBytes())) {
                    public synchronized int read() throws IOException {
                        int b = super.read();
                        if (b == -1)
                            outputRead.countDown();
                        return b;
                    }
                };
        }

        protected boolean launchBackend() { return true; }
        protected BufferedInputStream getInputStream() { return in; }
        protected OutputStream getOutputStream() { return null; }
        /**
         * Records the call so tests can check whether onSessionEnd stopped the backend.
         */
        protected void stopBackend() { stopped = true; }

        static Nios2 nios2() {
            Nios2 nios2 = new Nios2();
            nios2.init(new String[0]);
            return nios2;
        }
    }

    @Test
    public void turnsBackendOutputIntoCharactersAndCommands() throws Exception {
        TestTerminal terminal = new TestTerminal(
            "ab\033[2Jc\033[12;7fd\033[He\033[5\nf\033xg\033[0mh");
        final StringBuilder seen = new StringBuilder();
        terminal.addTerminalListener(new TerminalListener() {
            public void onTerminalChar(Terminal terminal, char ch) {
                seen.append(ch);
            }
            public void onTerminalCommand(Terminal terminal, Command command) {
                String[] params = command.getParams();
                // Each command appears as <type, parameter count:parameters joined by commas>, so
                // "<CURSOR_HOME0:>" means a home command with no parameters.
                seen.append("<" + command.getType() + params.length + ":" + String.join(",", params) + ">");
            }
        });
        assertTrue(terminal.launch());
        assertTrue(terminal.outputRead.await(10, TimeUnit.SECONDS));
        // a broken sequence is dropped, the character that broke it and those after it are kept
        assertEquals("ab<ERASE_SCREEN1:2>c<CURSOR_POSITION2:12,7>d<CURSOR_HOME0:>e\nfxgh",
                     seen.toString());
        terminal.onSessionEnd(terminal.debugger.getArchitecture());
        assertTrue(terminal.stopped);
    }

    @Test
    public void aSequenceTheViewCannotUseDoesNotStopTheTextAfterIt() throws Exception {
        // Set before the view is created, with a freshly initialised Nios2.
        Globals.gArch = TestTerminal.nios2();
        TerminalView view = new TerminalView();
        TestTerminal terminal = new TestTerminal("x\033[5Hy"); // cursor home without its column
        terminal.addTerminalListener(view);
        assertTrue(terminal.launch());
        assertTrue(terminal.outputRead.await(10, TimeUnit.SECONDS));
        // The view's first child is a scroll pane whose viewport shows the text component holding
        // the terminal text.
        JScrollPane scrollPane = (JScrollPane)view.getComponent(0);
        assertEquals("xy", ((JTextComponent)scrollPane.getViewport().getView()).getText());
    }

    @Test
    public void sessionEndLeavesATerminalWithoutBackendOutputAlone() {
        TestTerminal terminal = new TestTerminal(null); // as NTerminal with no device
        assertTrue(terminal.launch());
        terminal.onSessionEnd(terminal.debugger.getArchitecture());
        // Without backend output, session end does not call stopBackend.
        assertFalse(terminal.stopped);
    }
}
