/*
 * Caches an architecture's register values, with a changed flag for each register and
 * notifications to RegisterListener. Values start at zero. refreshAllValues reads every register
 * from the debugger; setValue writes one register through the debugger and then reads it back.
 * Both paths go through setValueInternal, which sets the changed flag and notifies listeners with
 * the old and new value only when the value actually differs. Flags stay set until setChanged or
 * clearChangedFlags resets them.
 */
package monitor.architecture.generic.debugger;

import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.ui.EventListenerList;

public abstract class Registers {
	
	///////////////////////////////////////////////////////////////////////////
    // Instance data.
    ///////////////////////////////////////////////////////////////////////////
	
    protected Debugger debugger;
    /**
     * Indexed by register number from 0 to count - 1, and every slot is set to ZERO in the
     * constructor.
     */
    protected java.math.BigInteger[] values;
    /**
     * Parallel to values; a flag is set by setValueInternal and reset by refreshAllValues,
     * setChanged or clearChangedFlags.
     */
    protected boolean[] changed;
    private EventListenerList<RegisterListener> registerListeners;
    
    ///////////////////////////////////////////////////////////////////////////
    // Construction.
    ///////////////////////////////////////////////////////////////////////////
    
    public Registers(Debugger debugger, int count) {
        this.debugger = debugger;
        values = new java.math.BigInteger[count];
        for(int i = 0; i < values.length; i++) {
            values[i] = java.math.BigInteger.ZERO;
        }
        changed = new boolean[count];
        registerListeners = new EventListenerList<RegisterListener>();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Attributes.
    ///////////////////////////////////////////////////////////////////////////
    
    public Debugger getDebugger() {
    	return debugger;
    }
    
    public abstract String getName(int reg);
    
    public abstract int getProgramCounter();
    
    public abstract boolean isEditable(int reg);
    
    public int getCount() {
        return values.length;
    }
    
    public java.math.BigInteger getValue(int reg) {
        // Returns the cached value without reading the target; an index outside 0 to count - 1
        // throws ArrayIndexOutOfBoundsException.
        return values[reg];
    }
    
    public boolean setValue(int reg, java.math.BigInteger value)
        throws DebuggerException {
        // Writing a value equal to the cached one does nothing. Otherwise the value read back from
        // the target is cached, not the argument. For example, if r2 is cached as 0 and set to 5,
        // and 5 reads back, the flag is set and listeners see 0 to 5.
        if(!values[reg].equals(value)) {
            debugger.writeRegisterValue(reg, value);            
            setValueInternal(reg, debugger.readRegisterValue(reg));
        }
        // Always true; failures surface as DebuggerException from the write or the read-back.
        return true;
    }
    
    public boolean hasChanged(int reg) {
        return changed[reg];
    }
    
    public void setChanged(int reg, boolean dirty) {
        changed[reg] = dirty;
    }
    
    public void clearChangedFlags() {
        for(int i = 0; i < changed.length; i++) {
            changed[i] = false;
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Register listeners.
    ///////////////////////////////////////////////////////////////////////////
    
    public void addRegisterListener(RegisterListener listener) {
        registerListeners.addListener(listener);
    }
    
    public boolean removeRegisterListener(RegisterListener listener) {
        return registerListeners.removeListener(listener);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Register values.
    ///////////////////////////////////////////////////////////////////////////
    
    public void refreshAllValues()
        throws DebuggerException {
        for(int reg = 0; reg < values.length; reg++) {
            // Clearing the flag before each read means that afterwards only registers whose value
            // differs from the previous cache stay flagged. Cached 3 and read 3 leaves the flag
            // false; cached 0 and read 7 sets it.
            changed[reg] = false;
            setValueInternal(reg, debugger.readRegisterValue(reg));
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Miscellaneous.
    ///////////////////////////////////////////////////////////////////////////
    
    protected void setValueInternal(int reg, java.math.BigInteger value) {
        if (!values[reg].equals(value)) {
            changed[reg] = true;
    		
            java.math.BigInteger oldValue = values[reg];
            values[reg] = value;
            // Called after the array has been updated, so a listener calling getValue already sees
            // the new value.
            onRegisterValueChanged(reg, oldValue, value);
        }
    }

    protected void onRegisterValueChanged(int reg, java.math.BigInteger oldValue, java.math.BigInteger newValue) {
        try {
            registerListeners.invoke(RegisterListener.class.getMethod("onRegisterValueChanged",
                                                                      Registers.class,
                                                                      Integer.TYPE,
                                                                      java.math.BigInteger.class,
                                                                      java.math.BigInteger.class),
                                     this, reg, oldValue, newValue);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
}
