package monitor.architecture.generic.debugger.terminal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.TerminalListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.ui.EventListenerList;

/**
 * Base class for the terminal of a debugger: a backend connects it to the target's character
 * device. Launching starts the backend and a thread that reads its output; plain characters go to
 * the listeners through onTerminalChar, and the VT100 control sequences of Command.Type through
 * onTerminalCommand. sendText writes to the backend, and the end of the session stops it.
 */
public abstract class Terminal implements SessionListener {
    
    protected Debugger debugger;
    
    private EventListenerList<TerminalListener> terminalListeners;
    
    /**
     * Null while no backend with an output to read runs.
     */
    private Thread readThread;
    
    public Terminal(Debugger debugger) {
        this.debugger = debugger;
        terminalListeners = new EventListenerList<TerminalListener>();
        // Listening to the session lets its end stop the backend, and lets a cleared session
        // unregister the terminal.
        debugger.getArchitecture().addSessionListener(this);
    }
    
    public void addTerminalListener(TerminalListener listener) {
        terminalListeners.addListener(listener);
    }
    
    public boolean removeTerminalListener(TerminalListener listener) {
        return terminalListeners.removeListener(listener);
    }
    
    /**
     * Starts the backend and the reading of its output. A backend that gives no input stream
     * (no device to connect to) leaves the terminal idle.
     */
    public boolean launch() {
        if(!launchBackend()) {
            return false;
        }
        BufferedInputStream in = getInputStream();
        if(in != null) {
            // Only a backend with output gets a read thread. Without one, readThread stays null
            // and onSessionEnd never calls stopBackend.
            readThread = new ReadThread(in);
            // A daemon thread blocked in read does not keep the JVM from exiting.
            readThread.setDaemon(true);
            readThread.start();
        }
        return true;
    }
    
    /**
     * Sends the text to the backend; without a backend output stream the text is dropped.
     */
    public void sendText(String text) {
        OutputStream out = getOutputStream();
        if(out != null) {
            try {
                // getBytes encodes with the platform default charset.
                out.write(text.getBytes());
                out.flush();
            }
            catch(IOException e) {
                Logger.error("ERROR: Could not send text to the terminal. (" + e + ")");
            }
        }
    }
    
    protected abstract boolean launchBackend();
    
    protected abstract BufferedInputStream getInputStream();
    
    protected abstract OutputStream getOutputStream();
    
    protected abstract void stopBackend();
    
    ///////////////////////////////////////////////////////////////////////////
    // Session events.
    ///////////////////////////////////////////////////////////////////////////
    
    public void onSessionPreStart(Architecture arch) {
    }
    
    public void onSessionStart(Architecture arch) {
    }
    
    public void onSessionPreEnd(Architecture arch) {
    }
    
    /**
     * Stops a running backend; its output then ends, and with it the read thread.
     */
    public void onSessionEnd(Architecture arch) {
        if(readThread != null) {
            stopBackend();
            // Cleared so that a second session end does not stop the backend again.
            readThread = null;
        }
    }
    
    /**
     * A cleared session drops its debugger, and with it this terminal.
     */
    public void onSessionClear(Architecture arch) {
        arch.removeSessionListener(this);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Listener notification.
    ///////////////////////////////////////////////////////////////////////////
    
    protected void onTerminalChar(char ch) {
        try {
            // The method is looked up on every character. NoSuchMethodException can only come from
            // TerminalListener lacking it, so it is rethrown unchecked.
            terminalListeners.invoke(TerminalListener.class.getMethod("onTerminalChar",
                                                                      Terminal.class,
                                                                      char.class),
                                     this,
                                     ch);
        }
        catch(NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
    
    protected void onTerminalCommand(Command command) {
        try {
            terminalListeners.invoke(TerminalListener.class.getMethod("onTerminalCommand",
                                                                      Terminal.class,
                                                                      Command.class),
                                     this,
                                     command);
        }
        catch(NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the command of a complete control sequence ESC '[' params final, or null for a
     * sequence no command stands for.
     */
    private static Command.Type getCommandType(String params, char fin) {
        // params is the text between '[' and the final character, for example "12;40" for
        // ESC[12;40H. The cursor cases accept any parameters. The erase and mode cases need
        // exactly the listed text, so ESC[3J gives null.
        switch(fin) {
        case 'A':
            return Command.Type.CURSOR_UP;
        case 'B':
            return Command.Type.CURSOR_DOWN;
        case 'C':
            return Command.Type.CURSOR_RIGHT;
        case 'D':
            return Command.Type.CURSOR_LEFT;
        case 'H':
            return Command.Type.CURSOR_HOME;
        case 'f':
            return Command.Type.CURSOR_POSITION;
        case 's':
            return Command.Type.SAVE_CURSOR_POS;
        case 'u':
            return Command.Type.UNSAVE_CURSOR_POS;
        case 'J':
            if(params.equals("") || params.equals("0")) {
                return Command.Type.ERASE_TO_SCREEN_BOTTOM;
            }
            if(params.equals("1")) {
                return Command.Type.ERASE_TO_SCREEN_TOP;
            }
            return (params.equals("2") ? Command.Type.ERASE_SCREEN : null);
        case 'K':
            if(params.equals("") || params.equals("0")) {
                return Command.Type.ERASE_TO_LINE_END;
            }
            if(params.equals("1")) {
                return Command.Type.ERASE_TO_LINE_START;
            }
            return (params.equals("2") ? Command.Type.ERASE_LINE : null);
        case 'h':
            return (params.equals("7") ? Command.Type.ENABLE_LINE_WRAP : null);
        case 'l':
            return (params.equals("7") ? Command.Type.DISABLE_LINE_WRAP : null);
        case 'n':
            return (params.equals("6") ? Command.Type.QUERY_CURSOR_POSITION : null);
        default:
            return null;
        }
    }
    
    /**
     * Reads the backend's output until it ends, splitting it into characters and commands.
     */
    private class ReadThread extends Thread {
        private final BufferedInputStream in;
        
        /**
         * The control sequence being read after its ESC, or null outside one.
         */
        private StringBuilder sequence;
        
        public ReadThread(BufferedInputStream in) {
            super("Terminal");
            this.in = in;
        }
        
        @Override
        public void run() {
            try {
                int b;
                // read gives one byte, 0 to 255, and the cast keeps its value. No multi-byte
                // decoding is done, so a byte above 0x7F reaches onTerminalChar as the char of
                // that value.
                while((b = in.read()) != -1) {
                    process((char)b);
                }
            }
            catch(IOException e) {
                // The backend has gone; there is nothing more to read.
            }
        }
        
        /**
         * A sequence is ESC '[', parameter characters (0x20-0x3F) and a final character
         * (0x40-0x7E). Any other character breaks it: the sequence is dropped and the character
         * is taken as if no sequence had begun.
         */
        private void process(char ch) {
            if(sequence == null) {
                if(ch == 27) {
                    sequence = new StringBuilder();
                }
                else {
                    onTerminalChar(ch);
                }
            }
            else if(sequence.length() == 0 && ch == '[') {
                sequence.append(ch);
            }
            else if(sequence.length() > 0 && ch >= 0x20 && ch <= 0x3F) {
                sequence.append(ch);
            }
            else if(sequence.length() > 0 && ch >= 0x40 && ch <= 0x7E) {
                // substring(1) drops the '[': ESC[12;40H gives "12;40".
                String params = sequence.substring(1);
                // Reset before the lookup, so an unknown sequence is dropped and the next
                // character starts afresh.
                sequence = null;
                Command.Type type = getCommandType(params, ch);
                if(type != null) {
                    // An empty parameter text gives no parameters, where "".split would give one
                    // empty one. The -1 keeps empty fields: "5;" gives ["5", ""] and ";5" gives
                    // ["", "5"].
                    onTerminalCommand(new Command(type, params.equals("") ? new String[0]
                                                                          : params.split(";", -1)));
                }
            }
            else {
                // The retry runs with sequence null, so it recurses at most once. ESC then 'x'
                // drops the sequence and passes 'x' on. ESC ESC starts a new sequence.
                sequence = null;
                process(ch);
            }
        }
    }
}
