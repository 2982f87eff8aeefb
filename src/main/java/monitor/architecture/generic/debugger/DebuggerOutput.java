/*
 * Constants that identify debugger message kinds, each paired with a default display color. Each
 * kind is a distinct plain Object, so kinds can only be told apart by reference, using ==.
 */
package monitor.architecture.generic.debugger;

import monitor.Logger;

public interface DebuggerOutput {
	
	///////////////////////////////////////////////////////////////////////////
    // Constants.
    ///////////////////////////////////////////////////////////////////////////

    public static final Object INFO = new Object();
    /**
     * The info, warning and error colors reuse Logger's message colors.
     */
    public static final java.awt.Color DEFAULT_INFO_COLOR = Logger.MSG_INFO_COLOR;
    
    public static final Object WARNING = new Object();
    public static final java.awt.Color DEFAULT_WARNING_COLOR = Logger.MSG_WARNING_COLOR;
    
    public static final Object ERROR = new Object();
    public static final java.awt.Color DEFAULT_ERROR_COLOR = Logger.MSG_ERROR_COLOR;
    
    public static final Object FORCED_HALT = new Object();
    /**
     * The forced-halt and breakpoint kinds share the same red, RGB 255, 70, 70.
     */
    public static final java.awt.Color DEFAULT_FORCED_HALT_COLOR = new java.awt.Color(255, 70, 70);
    
    public static final Object BREAKPOINT = new Object();
    public static final java.awt.Color DEFAULT_BREAKPOINT_COLOR = new java.awt.Color(255, 70, 70);
}
