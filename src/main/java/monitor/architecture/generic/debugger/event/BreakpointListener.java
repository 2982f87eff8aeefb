package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;

/**
 * BreakpointListener defines breakpoint listener methods.
 */
public interface BreakpointListener 
{
    /**
     * Called when a breakpoint has been added and after the onBreakpointEnableChanged method has been called.
     * @param breakpoints Breakpoints.
     * @param breakpoint Breakpoint.
     */
    public void onBreakpointAdded(Breakpoints breakpoints, Breakpoint breakpoint);
    
    /**
     * Called when a breakpoint has been removed after the onBreakpointEnableChanged method has been called.
     * @param breakpoints Breakpoints.
     * @param breakpoint Breakpoint.
     */
    public void onBreakpointRemoved(Breakpoints breakpoints, Breakpoint breakpoint);
    
    /**
     * Called when the enable state of the breakpoint has changed.
     * @param breakpoints Breakpoints.
     * @param breakpoint Breakpoint.
     */
    public void onBreakpointEnableChanged(Breakpoints breakpoints, Breakpoint breakpoint);
}
