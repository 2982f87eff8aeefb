package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;

/**
 * ReadWatchpoint is a watchpoint that is triggered when the corresponding memory value is read.
 */
public class ReadWatchpoint extends Breakpoint
{        
    /**
     * Initializes the read watchpoint.
     * @param breakpoints Breakpoints.
     * @param address Memory address of the corresponding memory value that is to be watched.
     */
    public ReadWatchpoint(Breakpoints breakpoints, BigInteger address)
    {
        super(breakpoints, address);
    } 
    
    /**
     * Returns the type of the breakpoint.
     * @return Breakpoint type.
     */
    @Override
    public int getType()
    {
        // Also the key under which Breakpoints files this watchpoint, so it must stay distinct
        // from the other type values.
        return BreakpointTypes.TYPE_READ_WATCHPOINT;
    }  

    /**
     * Tests whether the breakpoint is hit or not.
     * @param d Debugger.
     * @return {@code true} if the breakpoint is hit; {@code false} otherwise.
     */
    @Override
    protected boolean internalTest(Debugger d)
    {
        // This always reports no hit, so test never returns a hit for a read watchpoint whatever
        // its enabled state or condition.
        return false;
    }
}
