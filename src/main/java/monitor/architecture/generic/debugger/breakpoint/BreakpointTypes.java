package monitor.architecture.generic.debugger.breakpoint;

/**
 * BreakpointTypes defines breakpoint types supported by breakpoints.
 */
public interface BreakpointTypes
{
    /**
     * Instruction breakpoint.
     */
    public final static int TYPE_INSTRUCTION_BREAKPOINT = 0x00;    
    
    /**
     * Read memory watchpoint.
     */
    public final static int TYPE_READ_WATCHPOINT = 0x01;    
    
    /**
     * Write memory watchpoint.
     */
    public final static int TYPE_WRITE_WATCHPOINT = 0x02;  
    
    /**
     * Read/write memory watchpoint.
     */
    public final static int TYPE_ACCESS_WATCHPOINT = 0x03;  
}
