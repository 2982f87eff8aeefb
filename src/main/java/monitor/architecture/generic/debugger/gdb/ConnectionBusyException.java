package monitor.architecture.generic.debugger.gdb;

import monitor.architecture.generic.debugger.DebuggerException;

/**
 * Exception that is thrown when the GDB connection is being sent a command but
 * the last command is still being processed.
 * 
 */
public class ConnectionBusyException extends DebuggerException
{

    /**
     * Thrown by sendCommand when another command already holds the connection lock.
     */
    public ConnectionBusyException()
    {
        super("GDB connection is busy. Please try again in a few moments.");
    }
}
