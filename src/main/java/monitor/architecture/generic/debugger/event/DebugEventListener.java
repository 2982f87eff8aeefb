package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

/**
 * DebugEventListener defines debug event listener interface.
 */
public interface DebugEventListener
{    
    /**                          
     * Called when a debug action starts (single step and continue).
     * @param debugger Debugger.
     */
    public void onDebugActionStart(Debugger debugger);

    /**                     
     * Called when a debug action started by onDebugActionStart has been completed.
     * @param debugger Debugger.
     */
    public void onDebugActionEnd(Debugger debugger);
    
    /**
     * Called when a single step action starts.
     * @param debugger Debugger.
     */
    public void onSingleStepStart(Debugger debugger);
    
    /** 
     * Called when a single step action started by onSingleStepStart has been completed.
     * @param debugger Debugger.
     */
    public void onSingleStepEnd(Debugger debugger);
    
    /**
     * Called when a continue action starts.
     * @param debugger Debugger.
     */
    public void onContinueStart(Debugger debugger);
    
    /** 
     * Called when a continue action started by onContinueStart has been completed.
     * @param debugger Debugger.
     * @param wasHalted {@code true} if execution was stopped by a user halt request (also passed when the session is ending); {@code false} if it stopped without one, e.g. at a breakpoint.
     */
    public void onContinueEnd(Debugger debugger, boolean wasHalted);   
    
    /**
     * Called when the system is reset.
     * @param debugger Debugger.
     */
    public void onSystemReset(Debugger debugger);
}
