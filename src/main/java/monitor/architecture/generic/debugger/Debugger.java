/*
 * Abstract base for an architecture-specific debugger. It builds, initializes and coordinates its
 * helper objects (symbols, source code, registers, memory, disassembler, expression evaluator,
 * breakpoints, terminal and trace), and it sends status and debug-event notifications to
 * listeners. The constructor asks the subclass factory methods for every helper.
 * initDebuggerObjects then runs each init step in a fixed order, setting a status label before
 * each one and stopping at the first step that returns false. Execution control and raw register
 * and memory access are left to subclasses. The protected onXxxStart and onXxxEnd hooks keep the
 * stack of in-progress actions, the status string and the evaluator's register copy in step.
 * Listener methods are looked up by reflection and called through EventListenerList.
 */
package monitor.architecture.generic.debugger;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.ui.EventListenerList;

public abstract class Debugger {
	
    ///////////////////////////////////////////////////////////////////////////
    // Instance data.
    ///////////////////////////////////////////////////////////////////////////
    
    private boolean inSession;
    
    /**
     * Stays null until the first setStatus call, and getTitleString then yields an empty string;
     * afterwards it holds the last distinct value passed to setStatus.
     */
    private String status; // Debugger status (paused, running, etc).
    private EventListenerList<StatusListener> statusListeners;
    
    protected Symbols symbols;
    protected SourceCode sourceCode;
    protected Registers registers;
    protected Memory memory;
    protected Disassembler disassembler;
    protected ExpressionEvaluator expressionEvaluator;
    /**
     * Filled by a second createMemory call, kept in its own field apart from memory.
     */
    protected Memory expressionEvaluatorMemory;
    protected Breakpoints breakpoints;
    protected Terminal terminal;
    protected Trace trace;
    /**
     * Program counter value captured as the last init step; restartExec writes it back, and it is
     * null until storeInitialPCValue has run.
     */
    protected java.math.BigInteger initialPCValue;
    
    // Stoppable flag of each debug action currently in progress.
    private java.util.Vector<Boolean> dbgActionsStoppable; 
    
    private EventListenerList<DebugEventListener> debugEventListeners;
    
    protected Architecture arch;
    
    ///////////////////////////////////////////////////////////////////////////
    // Construction.
    ///////////////////////////////////////////////////////////////////////////
    
    public Debugger(Architecture arch) {
    	this.arch = arch;
    	inSession = false;
        statusListeners = new EventListenerList<StatusListener>();
        debugEventListeners = new EventListenerList<DebugEventListener>();
        dbgActionsStoppable = new java.util.Vector<Boolean>();
        // Called from the constructor, so subclass overrides of the createXxx methods run before
        // the subclass's own field initializers and constructor body; they must not rely on
        // subclass instance fields.
        createDebuggerObjects();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Attributes.
    ///////////////////////////////////////////////////////////////////////////
    
    public Architecture getArchitecture() {
    	return arch;
    }
    
    public String getTitleString() {
        // For example, a status of "Paused" gives "[Paused]".
        return (status != null ? "[" + status + "]" : "");
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Initialization.
    ///////////////////////////////////////////////////////////////////////////
    
    protected void createDebuggerObjects() {    	
    	symbols = createSymbols();
    	sourceCode = createSourceCode();
        registers = createRegisters();
        memory = createMemory();
        disassembler = createDisassembler();
        expressionEvaluator = createExpressionEvaluator();
        // Same factory as memory, called again to produce the object stored in
        // expressionEvaluatorMemory.
        expressionEvaluatorMemory = createMemory();
        breakpoints = createBreakpoints();
        terminal = createTerminal();
        trace = createTrace();
    }
    
    /**
     * Order matters: registers are refreshed before initExpressionEvaluator copies them, and
     * storeInitialPCValue comes last so it reads a refreshed program counter. On the first false,
     * later steps are skipped and the status is left at that step's label.
     */
    protected boolean initDebuggerObjects() {
    	setStatus("Init symbols");
        if(!initSymbols()) {
            return false;
        }
        setStatus("Init source code");
        if(!initSourceCode()) {
            return false;
        }
        setStatus("Init registers");
        if(!initRegisters()) {
            return false;
        }
        setStatus("Init memory");
        if(!initMemory()) {
            return false;
        }
        setStatus("Init disassembler");
        if(!initDisassembler()) {
            return false;
        }
        setStatus("Init expression evaluator");
        if(!initExpressionEvaluator()) {
            return false;
        }
        setStatus("Init breakpoints");
        if(!initBreakpoints()) {
            return false;
        }
        setStatus("Init terminal");
        if(!initTerminal()) {
            return false;
        }
        setStatus("Init trace");
        if(!initTrace()) {
        	return false;
        }
        setStatus("Init misc");
        if(!storeInitialPCValue()) {
            return false;
        }
        return true;
    }
    
    public boolean startSession() {
        // Only flips the flag; it does not run initDebuggerObjects, and it always reports success.
        inSession = true;
        return true;
    }
    
    public boolean endSession() {
        inSession = false;
        return true;
    }
    
    public boolean isInSession() {
        return inSession;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Debugger status.
    ///////////////////////////////////////////////////////////////////////////
    
    public void addStatusListener(StatusListener listener) {
        statusListeners.addListener(listener);
    }
    
    public boolean removeStatusListener(StatusListener listener) {
        return statusListeners.removeListener(listener);
    }
    
    public String getStatus() {
        return status;
    }
    
    protected void setStatus(String status) {
        // Notifies only when the value really changes: setting "Running" twice fires one
        // notification. A null argument still passes the test and fires, because equals(null) is
        // false and a null current status always enters the branch.
        if(this.status == null || !this.status.equals(status)) {
            this.status = status;
            onStatusChanged();
        }
    }
    
    private void onStatusChanged() {
        try {
            // The listener method is resolved by name and parameter types. A NoSuchMethodException
            // appears only if StatusListener lacks that signature, and it is rethrown unchecked.
            statusListeners.invoke(StatusListener.class.getMethod("onStatusChanged",
                                                                  Debugger.class,
                                                                  String.class),
                                   this,
                                   status);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Symbols.
    ///////////////////////////////////////////////////////////////////////////

    public Symbols getSymbols() {
        return symbols;
    }

    protected abstract Symbols createSymbols();

    protected boolean initSymbols() {
        // Always returns true, so a failed import is only logged and initialization goes on.
        if (symbols.importSymbols()) {
            Logger.info("Symbols loaded.");
        }
        else {
            Logger.warning("WARNING: No symbols loaded.");
        }
        return true;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Source code.
    ///////////////////////////////////////////////////////////////////////////
    
    public SourceCode getSourceCode() {
        return sourceCode;
    }
    
    protected abstract SourceCode createSourceCode();
    
    protected boolean initSourceCode() {
        // Like initSymbols, a failed import only logs a warning and never stops initialization.
        if(sourceCode.importSourceCode()) {
            Logger.info("Source code loaded.");
        }
        else {
            Logger.warning("WARNING: No source code loaded.");
        }
        return true;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Register access.
    ///////////////////////////////////////////////////////////////////////////

    public Registers getRegisters() {
        return registers;
    }
    
    public abstract void writeRegisterValue(int reg, java.math.BigInteger value)
        throws DebuggerException;
    
    public abstract java.math.BigInteger readRegisterValue(int reg)
        throws DebuggerException;
    
    protected abstract Registers createRegisters();

    protected boolean initRegisters() {
        // Get register values.
        try {
            // Cached values start at zero, so any register that reads nonzero here is flagged
            // changed and its listeners fire; the flags are then cleared below. A read failure
            // aborts the whole init sequence.
            registers.refreshAllValues();
        }
        catch(DebuggerException e) {
            Logger.error("ERROR: Could not retrieve initial register values. (" + e + ")");
            return false;
        }

        // Mark all registers unchanged (for display purposes - dirty bit).
        registers.clearChangedFlags();

        return true;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Memory access.
    ///////////////////////////////////////////////////////////////////////////
    
    public Memory getMemory() {
        return memory;
    }
    
    /**
     * Writes values of a given size (bytes) to memory, starting at the given
     * address.
     * 
     * @param address  Starting address.
     * @param values  Values to write.
     * @param valueSize  Size of each value in bytes.
     * @throws DebuggerException
     */
    public abstract void writeMemoryValues(java.math.BigInteger address,
                                           java.math.BigInteger[] values,
                                           int valueSize)
        throws DebuggerException;
    
    public void writeMemoryValues(java.math.BigInteger startAddress,
                                  java.math.BigInteger endAddress,
                                  java.math.BigInteger[] values)
        throws DebuggerException {
        // The span is end minus start, so endAddress is one past the last byte. For example, 0x100
        // to 0x110 with 4 values gives span 16 and value size 4, while a span of 18 with 4 values
        // is rejected.
        int span = endAddress.subtract(startAddress).intValue();
        if(span % values.length != 0) {
            throw new IllegalArgumentException("Parameters results in incomplete " +
                                               "values in address span.");
        }
        // An empty values array makes the modulo above throw ArithmeticException before this call
        // is reached.
        writeMemoryValues(startAddress, values, span / values.length);
    }
    
    public abstract java.math.BigInteger[] readMemoryValues(java.math.BigInteger address,
                                                            int numValues,
                                                            int valueSize)
        throws DebuggerException;
    
    public java.math.BigInteger[] readMemoryValues(java.math.BigInteger startAddress,
                                                   java.math.BigInteger endAddress,
                                                   int valueSize)
        throws DebuggerException {
        // For example, 0x200 to 0x210 with valueSize 2 reads 8 values; a valueSize of 0 throws
        // ArithmeticException at the modulo.
        int span = endAddress.subtract(startAddress).intValue();
        if(span % valueSize != 0) {
            throw new IllegalArgumentException("Parameters results in incomplete " +
                                               "values in address span.");
        }
        return readMemoryValues(startAddress, span / valueSize, valueSize);
    }
    
    protected abstract Memory createMemory();
    
    protected boolean initMemory() {
    	// The same mode is set again by onSingleStepEnd and onContinueEnd after every step or
    	// continue.
    	memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);
        return true;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Disassembling.
    ///////////////////////////////////////////////////////////////////////////
    
    public Disassembler getDisassembler() {
        return disassembler;
    }
    
    protected abstract Disassembler createDisassembler();
    
    protected boolean initDisassembler() {
        return true;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Expression evaluation.
    ///////////////////////////////////////////////////////////////////////////
    
    public ExpressionEvaluator getExpressionEvaluator() {
        return expressionEvaluator;
    }
    
    protected abstract ExpressionEvaluator createExpressionEvaluator();
    
    protected boolean initExpressionEvaluator() {
        // Gives the evaluator the register values just refreshed by initRegisters, which must run
        // first; onDebugActionEnd repeats this after each action.
        expressionEvaluator.updateRegisterValues(registers);
        return true;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Breakpoints.
    ///////////////////////////////////////////////////////////////////////////
    
    public Breakpoints getBreakpoints() {
        return breakpoints;
    }
    
    public abstract int[] getBreakpointTypes();
    
    public abstract String getBreakpointTypeName(int bpType);
    
    public abstract boolean setBreakpointEnabledState(Breakpoint bp,
                                                      boolean enabled)
        throws DebuggerException; 
    
    protected abstract Breakpoints createBreakpoints();
    
    protected boolean initBreakpoints() {
        return true;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Terminal.
    ///////////////////////////////////////////////////////////////////////////

    public Terminal getTerminal() {
        return terminal;
    }
    
    protected Terminal createTerminal() {
        // Returning null, the default, means no terminal; initTerminal then does nothing.
        // Subclasses override this to supply one.
        return null;
    }
    
    protected boolean initTerminal() {
        if(terminal != null) {
            terminal.launch();
        }
        return true;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Trace.
    ///////////////////////////////////////////////////////////////////////////

    public Trace getTrace() {
        return trace;
    }
    
    protected Trace createTrace() {
    	// The null default disables tracing, because initTrace only launches and enables a
    	// non-null trace.
    	return null;
    }
    
    protected boolean initTrace() {
        if(trace != null) {
            trace.launch();
            trace.setEnabled(true);
        }
        return true;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Execution.
    ///////////////////////////////////////////////////////////////////////////
    
    protected boolean storeInitialPCValue() {
        // Reads the cached value rather than the target, so it depends on the earlier refresh in
        // initRegisters.
        initialPCValue = registers.getValue(registers.getProgramCounter());
        return true;
    }
    
    public abstract void singleStepExec()
        throws DebuggerException;
    
    public abstract void continueExec()
        throws DebuggerException;
    
    public abstract void stopExec()
        throws DebuggerException;
    
    public abstract void runUntilExec(Expression expr)
        throws DebuggerException;
    
    public void restartExec()
        throws DebuggerException {
        // Restores only the program counter, through Registers.setValue, which touches the target
        // only when the value differs. Other registers and memory are left as they are.
        registers.setValue(registers.getProgramCounter(), initialPCValue);
    }
    
    public abstract boolean resetSystem();
    
    /**
     * Specifies that a debugging operation has begun. If <tt>true</tt> is
     * given, terminating the current action will not result in any undesired
     * behavior (assuming the architecture implementation is stable).
     * 
     * @param stoppable  Whether the action may be stopped.
     */
    public void startDebugAction(boolean stoppable) {
        // Entries form a stack: nested actions each push a flag, and endDebugAction pops the most
        // recent one.
        dbgActionsStoppable.add(stoppable);
        onDebugActionStart();
    }
    
    public void endDebugAction() {
        // Must pair with an earlier startDebugAction; on an empty list, removeElementAt(-1) throws
        // ArrayIndexOutOfBoundsException.
        dbgActionsStoppable.removeElementAt(dbgActionsStoppable.size() - 1);
        onDebugActionEnd();
    }
    
    public boolean areDebugActionsInProgress() {
        return dbgActionsStoppable.size() > 0;
    }
    
    public boolean areDebugActionsStoppable() {
        // ANDs every flag, so one unstoppable action makes the whole set unstoppable: [true,
        // false] gives false, and an empty list gives true.
        boolean result = true;
        for(boolean stoppable : dbgActionsStoppable) {
            result &= stoppable;
        }
        return result;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Debug events.
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Delegates a listener that will be notified when debugging actions occur.
     * <b>Remember</b> to remove the listener when it is no longer needed. If
     * this step is forgotten, the listener may keep all its related graphical
     * components referenced in memory when it is no longer needed (this means
     * a closed window may not be properly freed by the GC).
     * 
     * @param listener  The listener to notify.
     * @see  removeDebugEventListener
     */
    public void addDebugEventListener(DebugEventListener listener) {
        debugEventListeners.addListener(listener);
    }
    
    public boolean removeDebugEventListener(DebugEventListener listener) {
        return debugEventListeners.removeListener(listener);
    }
    
    protected void onDebugActionStart() {
        // The evaluator's memory is emptied at the start of every debug action, before any
        // listener is told.
        expressionEvaluator.getMemory().clear();
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onDebugActionStart", Debugger.class),
                                       this);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
    
    protected void onDebugActionEnd() {
        // Runs after the action's entry has been popped, so listeners see updated evaluator
        // register values.
        expressionEvaluator.updateRegisterValues(registers);
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onDebugActionEnd", Debugger.class),
                                       this);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
    
    protected void onSingleStepStart() {
        // Order: status first, then the action push, which fires onDebugActionStart, then the
        // step-specific listeners. Listeners therefore see onDebugActionStart before
        // onSingleStepStart.
        setStatus("Running");

        // Single steps are marked stoppable.
        startDebugAction(true);
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onSingleStepStart", Debugger.class), this);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
    
    protected void onSingleStepEnd() {
        // Reverses the start order: pop and onDebugActionEnd first, then status, memory mode, and
        // last the step-end listeners.
        endDebugAction();
        setStatus("Paused");

        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);

        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onSingleStepEnd", Debugger.class), this);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
    
    protected void onContinueStart() {
        setStatus("Running");

        // Continue is pushed as a stoppable action, like a single step.
        startDebugAction(true);
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onContinueStart", Debugger.class), this);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    protected void onContinueEnd(boolean forcedByUser) {
        endDebugAction();
        setStatus("Paused");

        memory.setOperationMode(true, Memory.DiffMode.DO_DIFF);

        try {
            // forcedByUser is passed unchanged to the listeners.
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onContinueEnd", Debugger.class, boolean.class),
                                       this, forcedByUser);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Touches neither the action stack nor the status string; it only notifies listeners.
     */
    protected void onSystemReset() {
        try {
            debugEventListeners.invoke(DebugEventListener.class.getMethod("onSystemReset", Debugger.class), this);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
}
