/*
 * Checked exception declared by the debugger's register, memory, breakpoint and execution
 * operations; each constructor only forwards its arguments to Exception.
 */
package monitor.architecture.generic.debugger;

public class DebuggerException extends Exception {
	
	///////////////////////////////////////////////////////////////////////////
    // Construction.
    ///////////////////////////////////////////////////////////////////////////

    public DebuggerException() {
    }
    
    public DebuggerException(String message) {
        super(message);
    }
    
    public DebuggerException(Throwable cause) {
        super(cause);
    }
    
    public DebuggerException(String message, Throwable cause) {
        super(message, cause);
    }
}
