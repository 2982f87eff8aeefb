package monitor.architecture.generic.debugger.event;

import monitor.architecture.generic.debugger.trace.Trace;

/**
 * TraceListener defines trace listener interface.
 */
public interface TraceListener
{    
    /**
     * Called before the trace is updated.
     * @param trace Trace.
     */
    public void onTraceUpdateStart(Trace trace);  
    
    /**
     * Called after the onTraceUpdateStart method has been called and the trace is completely updated.
     * @param trace Trace.
     */
    public void onTraceUpdateComplete(Trace trace);    
}
