package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.Debugger;

/**
 * StatusListener defines status listener interface.
 */
public interface StatusListener
{  
    /**
     * Called when the status text has changed.
     * @param debugger Debugger.
     * @param status New status text.
     */
    public void onStatusChanged(Debugger debugger, String status);
}
