package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint.TestResult;
import monitor.architecture.generic.debugger.event.BreakpointListener;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.ui.EventListenerList;

/**
 * Breakpoints is responsible for managing breakpoints, such as creating, adding, etc.
 */
public class Breakpoints implements SessionListener
{    
    /**
     * BreakpointTestResult contains test result information.
     */
    public static class BreakpointTestResult
    {
        /**
         * Breakpoint.
         */
        public final Breakpoint breakpoint;
        
        /**
         * Test result.
         */
        public final TestResult testResult;
        
        /**
         * Initializes a BreakpointTestResult.
         * @param breakpoint Breakpoint.
         * @param testResult Test result.
         */
        public BreakpointTestResult(Breakpoint breakpoint, TestResult testResult)
        {
            this.breakpoint = breakpoint;
            this.testResult = testResult;
        }
    }
    
    protected final Debugger debugger;
    /**
     * Keyed first by breakpoint type, then by address, so at most one breakpoint exists per type
     * and address pair.
     */
    protected Map<Integer, Map<BigInteger, Breakpoint>> breakpointsMap;    
    protected EventListenerList<BreakpointListener> breakpointListeners;
              
    /**
     * Initializes Breakpoints.
     * @param debugger Debugger.
     */
    public Breakpoints(Debugger debugger)
    {
        this.debugger = debugger;
        this.breakpointListeners = new EventListenerList<BreakpointListener>();        
        this.breakpointsMap = new HashMap<Integer, Map<BigInteger, Breakpoint>>();
        // Registered so that breakpoints marked enabled are sent to the debugger again each time a
        // session starts.
        debugger.getArchitecture().addSessionListener(this);
    }
    
    /**
     * Returns the debugger.
     * @return Debugger.
     */
    public Debugger getDebugger()
    {
        return debugger;
    }
    
    @Override
    public void onSessionPreStart(Architecture architecture) 
    {
        
    }

    @Override
    public void onSessionStart(Architecture architecture) 
    {
        for (Map<BigInteger, Breakpoint> breakpoints : breakpointsMap.values())
        {            
            for (Breakpoint breakpoint : breakpoints.values())
            {
                // Only the stored enabled flag is trusted here; a failure is logged and the flag
                // stays true, so the breakpoint still reads as enabled.
                if (breakpoint.isEnabled())
                {
                    try
                    {
                        debugger.setBreakpointEnabledState(breakpoint, true);
                    }
                    catch (DebuggerException e)
                    {
                        Logger.error("ERROR: Could not enable " + debugger.getBreakpointTypeName(breakpoint.getType()) + " @ " + 
                                              architecture.convertMemoryAddressValueToString(breakpoint.getAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, true));
                    }                    
                }
            }            
        }                
    }

    @Override
    public void onSessionPreEnd(Architecture architecture) 
    {
        
    }

    @Override
    public void onSessionEnd(Architecture architecture) 
    {
        
    }

    @Override
    public void onSessionClear(Architecture architecture)
    {
        // Unregisters on clear, so after this no later session start restores breakpoints from
        // this object.
        architecture.removeSessionListener(this);
    }
    
    /**
     * Adds a breakpoint listener to the listener list.
     * @param listener Breakpoint listener.
     */
    public void addBreakpointListener(BreakpointListener listener)
    {        
        breakpointListeners.addListener(listener);
    }
    
    /**
     * Removes a breakpoint listener from the listener list.
     * @param listener Breakpoint listener.
     * @return True if the listener is removed; false otherwise.
     */
    public boolean removeBreakpointListener(BreakpointListener listener)
    {
        return breakpointListeners.removeListener(listener);
    }
    
    /**
     * Adds the breakpoint specified by parameter.     
     * A breakpoint is enabled right after it is added.
     * @param type Breakpoint type.
     * @param address Breakpoint address.
     * @return Added breakpoint.
     * @throws DebuggerException
     * @throws BreakpointAddressException
     */
    public Breakpoint addBreakpoint(int type, BigInteger address) throws DebuggerException, BreakpointAddressException
    {
        // Creation happens first, so an unsupported type or bad address throws before anything is
        // stored.
        Breakpoint breakpoint = createBreakpoint(type, address);
        
        Map<BigInteger, Breakpoint> breakpoints = breakpointsMap.get(type);
        
        if (breakpoints == null)
        {
            breakpoints = new HashMap<BigInteger, Breakpoint>();
            breakpointsMap.put(type, breakpoints);
        }
        
        // A second add at the same type and address replaces the earlier object in the map without
        // disabling it in the debugger.
        breakpoints.put(address, breakpoint);        
        
        // The breakpoint is stored before enabling, so if the debugger throws it stays in the map
        // but disabled.
        breakpoint.setEnabled(true);        
        // Listeners get the enable change first and the add after it, matching the order the
        // listener interface states.
        onBreakpointAdded(breakpoint);
        
        return breakpoint;
    }
    
    /**
     * Removes the breakpoint specified by parameter. 
     * The breakpoint is disabled before removal.
     * @param breakpoint Breakpoint.
     * @throws DebuggerException
     */
    public void removeBreakpoint(Breakpoint breakpoint) throws DebuggerException
    {
        // Disabling comes first; if it throws, the breakpoint stays stored. A breakpoint of a type
        // never added makes the map lookup null and throws.
        breakpoint.setEnabled(false);        
        breakpointsMap.get(breakpoint.getType()).remove(breakpoint.getAddress());
        
        onBreakpointRemoved(breakpoint);
    }
    
    /**
     * Returns the breakpoint specified by parameters.     
     * @param breakpointType Breakpoint type.
     * @param address Breakpoint address.
     * @return Breakpoint; null if it can't be found.
     */
    public Breakpoint getBreakpoint(int breakpointType, BigInteger address)
    {
        Map<BigInteger, Breakpoint> breakpoints = breakpointsMap.get(breakpointType);
        
        if (breakpoints != null)
            return breakpoints.get(address);
        
        return null;
    }
    
    /**
     * Returns breakpoints with a specified type.
     * @param breakpointType Breakpoint type.
     * @return Breakpoints; empty collection is returned if no breakpoints are found.
     */
    public Collection<Breakpoint> getBreakpoints(int breakpointType)
    {
        Map<BigInteger, Breakpoint> breakpoints = breakpointsMap.get(breakpointType);
        
        if (breakpoints != null)
            return Collections.unmodifiableCollection(breakpoints.values());                    
        
        return Collections.<Breakpoint>emptyList();
    } 
    
    /**
     * Creates a breakpoint object basing on the specified parameters.     
     * @param type Breakpoint type.
     * @param address Breakpoint address.
     * @return Created breakpoint.
     * @throws DebuggerException
     * @throws BreakpointAddressException
     */
    protected Breakpoint createBreakpoint(int type, BigInteger address) throws DebuggerException, BreakpointAddressException
    {        
        switch (type)
        {
            case BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT:
            {
                Instruction instruction;
                
                try
                {
                    // Disassembling checks that an instruction exists at the address; an invalid
                    // instruction address becomes a BreakpointAddressException.
                    instruction = debugger.getDisassembler().disassemble(address);
                }
                catch (InstructionAddressException e)
                {
                    throw new BreakpointAddressException();
                }
                catch (MemoryAddressException e)
                {
                    // A memory failure here is not treated as a bad breakpoint address, so it
                    // escapes as an unchecked exception.
                    throw new RuntimeException(e);
                }
                
                return new InstructionBreakpoint(this, address, instruction);
            }
                        
            case BreakpointTypes.TYPE_READ_WATCHPOINT:
                return new ReadWatchpoint(this, address);
                
            case BreakpointTypes.TYPE_WRITE_WATCHPOINT:
                return new WriteWatchpoint(this, address);
                
            case BreakpointTypes.TYPE_ACCESS_WATCHPOINT:
                return new AccessWatchpoint(this, address);
                
            default:
                // Only the four BreakpointTypes values are accepted; any other value fails before
                // a map entry is made.
                throw new IllegalArgumentException("Unsupported breakpoint type.");
        }
    }
    
    /**
     * Tests breakpoints.
     * If a breakpoint is hit, not other breakpoints are tested.
     * @return Breakpoint test result.
     */
    public BreakpointTestResult testBreakpoints()
    {
        // Only types the debugger reports are tested, in its order; breakpoints of other types
        // stored here are never tested.
        int[] breakpointTypes = debugger.getBreakpointTypes();
        
        for (int i = 0; i < breakpointTypes.length; i++)
        {
            Map<BigInteger, Breakpoint> breakpoints = breakpointsMap.get(breakpointTypes[i]);
            
            if (breakpoints != null)
            {
                for (Breakpoint b : breakpoints.values())
                {
                    TestResult testResult = b.test(debugger);
                    
                    // The first hit wins, including HIT_AND_CONTINUE, so other breakpoints in the
                    // same pass are not tested; order within a type follows HashMap iteration.
                    if (testResult != TestResult.NO_HIT)
                        return new BreakpointTestResult(b, testResult);
                }
            }
        }          
        
        // A null breakpoint means nothing was hit.
        return new BreakpointTestResult(null, TestResult.NO_HIT);
    }
    
    /**
     * Returns whether a breakpoint has been added with a specified type and address.     
     * @param breakpointType Breakpoint type.
     * @param address Breakpoint address.
     * @return {@code true} if the breakpoint has been added; {@code false} otherwise.     
     */
    public boolean hasBreakpoint(int breakpointType, BigInteger address)
    {
        Map<BigInteger, Breakpoint> breakpoints = breakpointsMap.get(breakpointType);
        return (breakpoints != null && breakpoints.get(address) != null);
    }
            
    /**
     * Invokes onBreakpointAdded of {@link monitor.architecture.generic.debugger.event.BreakpointListener} for all listeners in the breakpoint listener list.
     * @param breakpoint Breakpoint.     
     */
    protected void onBreakpointAdded(Breakpoint breakpoint)
    {
        try
        {
            // Listener methods are looked up by name, so renaming a BreakpointListener method
            // turns this into a runtime failure.
            breakpointListeners.invoke(BreakpointListener.class.getMethod("onBreakpointAdded", Breakpoints.class, Breakpoint.class), this, breakpoint);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e); 
        }
    }
            
    /**
     * Invokes onBreakpointRemoved of {@link monitor.architecture.generic.debugger.event.BreakpointListener} for all listeners in the breakpoint listener list.
     * @param breakpoint Breakpoint.
     */
    protected void onBreakpointRemoved(Breakpoint breakpoint)
    {
        try
        {
            breakpointListeners.invoke(BreakpointListener.class.getMethod("onBreakpointRemoved", Breakpoints.class, Breakpoint.class), this, breakpoint);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e); 
        }
    }
    
    /**
     * Invokes onBreakpointEnableChanged of {@link monitor.architecture.generic.debugger.event.BreakpointListener} for all listeners in the breakpoint listener list.
     * @param breakpoint Breakpoint.
     */
    protected void onBreakpointEnabledChanged(Breakpoint breakpoint)
    {
        try
        {
            // The name here is onBreakpointEnableChanged, which is how the listener interface
            // spells it.
            breakpointListeners.invoke(BreakpointListener.class.getMethod("onBreakpointEnableChanged", Breakpoints.class,Breakpoint.class), this, breakpoint);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e); 
        }        
    }     
}
