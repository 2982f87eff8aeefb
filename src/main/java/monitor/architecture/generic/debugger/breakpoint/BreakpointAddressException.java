package monitor.architecture.generic.debugger.breakpoint;

/**
 * BreakpointAddressException is thrown when breakpoint address is invalid.
 */
public class BreakpointAddressException extends Exception
{
    /**
     * Initializes a BreakpointAddressException.
     */
    public BreakpointAddressException()
    {
        
    }
    
    /**
     * Initializes a BreakpointAddressException with the specified message.
     * @param message Message.
     */
    public BreakpointAddressException(String message)
    {
        // Thrown by Breakpoints and InstructionBreakpoint when an address cannot hold a breakpoint
        // of the requested type.
        super(message);
    }
}
