package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.expression.Expression;

/**
 * Breakpoint is a base class for all different breakpoint types.
 */
public abstract class Breakpoint implements Comparable<Breakpoint>
{
    /**
     * Result of an breakpoint test.
     */
    public enum TestResult 
    {            
        /**
         * Breakpoint was hit, halt execution
         */
        HIT_AND_HALT,
        
        /**
         * Breakpoint was hit, continue execution
         */
        HIT_AND_CONTINUE,   
        
        /**
         * Breakpoint was not hit
         */
        NO_HIT
    }

    /**
     * Owner that relays enable state to the debugger and notifies listeners; set once per
     * breakpoint.
     */
    protected final Breakpoints breakpoints;
    protected final BigInteger address;
    /**
     * Starts false so the first setEnabled(true) is seen as a change and reaches the debugger.
     */
    protected boolean enabled; 
    protected Expression condition;     

    /**
     * Initializes a breakpoint.
     * @param breakpoints Breakpoints.
     * @param address    Address associated with a breakpoint. Instruction address for an instruction breakpoint; memory address for a watchpoint.
     */
    public Breakpoint(Breakpoints breakpoints, BigInteger address)
    {
        this.breakpoints = breakpoints;
        this.address = address;        
        this.enabled = false;
        this.condition = new Expression();
    }
    
    /**
     * Returns the address associated with the breakpoint.
     * @return Address associated with a breakpoint. Instruction address for an instruction breakpoint; memory address for a watchpoint.
     */
    public BigInteger getAddress()
    {
        return address;
    }
    
    /**
     * Returns whether the breakpoint is enabled or not.
     * @return {@code true} if the breakpoint is enabled; {@code false} otherwise.
     */
    public boolean isEnabled()
    {
        return enabled;
    }
    
    @Override
    public int compareTo(Breakpoint breakpoint) 
    {
        // Orders by address only, so breakpoints of different types at the same address compare as
        // equal.
        return getAddress().compareTo(breakpoint.getAddress());
    }
    
    /**
     * Returns the condition expression associated with the breakpoint.
     * @return The condition expression associated with the breakpoint.
     */
    public Expression getCondition()
    {
        return condition;
    }
    
    /**
     * Returns the type of the breakpoint.
     * @return Breakpoint type.
     */
    public abstract int getType();
    
    /**
     * Sets the enabled state.
     * @param enabled {@code true} if the breakpoint is to be enabled; {@code false} otherwise.
     * @throws DebuggerException
     */
    public void setEnabled(boolean enabled) throws DebuggerException
    {
        // Only a real change goes to the debugger, so repeated calls with the same value send
        // nothing and fire no event.
        if (this.enabled != enabled)
        {
            // Local state and the listener event change only when the debugger accepts the new
            // state; on false or an exception the breakpoint keeps its old state.
            if (breakpoints.getDebugger().setBreakpointEnabledState(this, enabled))
            {
                this.enabled = enabled;
                breakpoints.onBreakpointEnabledChanged(this);
            }                        
        }
    }
      
    /**
     * Tests whether the breakpoint is hit or not.
     * @param d Debugger.
     * @return Test result.
     */
    public TestResult test(Debugger d)
    {
        // Disabled breakpoints never hit, even if their address matches.
        if (!isEnabled())
            return TestResult.NO_HIT;
        
        // The condition is checked only after an address hit; a true condition halts, a false one
        // still counts as a hit but lets execution go on.
        if (internalTest(d))
            return (condition.evaluateCondition() ? TestResult.HIT_AND_HALT : TestResult.HIT_AND_CONTINUE);        
            
        return TestResult.NO_HIT;
    }
    
    /**
     * Tests whether the associated address triggers the breakpoint.
     * Returns whether the breakpoint is hit or not without testing the condition expression.
     * @param d Debugger.
     * @return {@code true} if the breakpoint is hit; {@code false} otherwise.
     */
    protected abstract boolean internalTest(Debugger d);    
}
