package monitor.architecture.generic.debugger.gdb;

import java.awt.Color;

/**
 * Debugger output types and colors used for the GDB connection.
 * 
 */
public interface DebuggerOutput extends monitor.architecture.generic.debugger.DebuggerOutput
{

    /** Output used for log information for a command being sent. */
    public static final Object  COMMAND                 = new Object();
    /**
     * COMMAND and RESPONSE are plain Object markers, so output types are told apart by identity;
     * each has its own default colour.
     */
    public static final Color   DEFAULT_COMMAND_COLOR   = new Color(29, 170, 4);

    /** Output used for log information for a response to a command. */
    public static final Object  RESPONSE                = new Object();
    public static final Color   DEFAULT_RESPONSE_COLOR  = new Color(170, 29, 4);
}
