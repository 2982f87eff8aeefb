/*
 * Base class for a target architecture: subclasses supply sizes, byte order, config handling,
 * program loading and a debugger, while this class converts memory words, addresses, instructions
 * and register values between BigInteger and text through Util at the matching byte width. It also
 * runs the debugging session lifecycle: startSession, then endSession, optionally restartSession
 * on the same debugger, and clearSession. Each step checks the debugger's isInSession state and
 * throws IllegalStateException when called out of order. Session listeners are notified of
 * pre-start, start, pre-end, end and clear through reflective calls on the shared listener list.
 */
package monitor.architecture.generic;

import java.math.BigInteger;

import monitor.Util;
import monitor.architecture.Endianess;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.UserInterface;
import monitor.misc.NumberFormat;
import monitor.ui.EventListenerList;

public abstract class Architecture {
    /**
     * Read by hasConfigChanged; this class never writes it, so it stays false unless a subclass
     * sets it.
     */
    protected boolean configChanged;

    /**
     * Created by createDebugger in startSession and set to null by clearSession, so getDebugger
     * returns null outside that span.
     */
    protected Debugger debugger;
    
    /**
     * Cache for getMaxMemoryAddress, null until its first call.
     */
    private BigInteger maxMemoryAddress;
    
    /**
     * Listeners notified by the onSession methods at each session transition.
     */
    private EventListenerList<SessionListener> sessionListeners =
        new EventListenerList<SessionListener>();
    
    public abstract String getName();
    
    public abstract UserInterface getUserInterface();
    
    public abstract boolean init(String[] args);
    
    public abstract void cleanup();
    
    /**
     * Sizes are in bytes; the conversions below multiply them by 8 to get bit widths.
     */
    public abstract int getMemoryWordSize();
    
    public abstract int getMemoryAddressSize();
    
    /**
     * Computed once from the address size, e.g. 4 bytes give 2^32-1 = 0xFFFFFFFF, then cached, so
     * a later change in getMemoryAddressSize is not reflected.
     */
    public BigInteger getMaxMemoryAddress() {
        if (maxMemoryAddress == null) {
            maxMemoryAddress = (BigInteger.ONE.shiftLeft(getMemoryAddressSize() * 8))
                .subtract(BigInteger.ONE);
        }
        
        return maxMemoryAddress;
    }
    
    /**
     * Defaults to the word size; a subclass may override this and getRegisterSize, and the
     * instruction and register conversions then use the overridden width.
     */
    public int getInstructionSize() {
        return getMemoryWordSize();
    }
    
    public int getRegisterSize() {
        return getMemoryWordSize();
    }
    
    public abstract Endianess getEndianess();
    
    public abstract int[] getMemoryElementSizes();
    
    public abstract String getMemoryElementSizeName(int elementSize);
    
    /**
     * Reverses byte order across exactly one memory word; Util.flipBytes pads short values with
     * the sign byte and drops bytes beyond the word.
     */
    public BigInteger flipMemoryWordBytes(BigInteger val) {
        return Util.flipBytes(val, getMemoryWordSize());
    }
    
    /**
     * specifyPrefix reaches Util as fixedFieldSize, so it decides whether the format's prefix is
     * written, while sign controls zero-padding to the word's full digit count.
     */
    public String convertMemoryWordValueToString(BigInteger bigInt,
                                                 NumberFormat numFmt,
                                                 boolean sign,
                                                 boolean specifyPrefix)
    {
        return Util.convertToString(bigInt, getMemoryWordSize(), numFmt,
                                    sign, specifyPrefix);
    }

    
    /**
     * Parses text into the word's signed or unsigned range, as given by numFmt.
     */
    public BigInteger convertStringToMemoryWordValue(String str,
                                                     NumberFormat numFmt)
    {
        return Util.convertFromString(str, getMemoryWordSize(), numFmt);
    }
    
    /**
     * Same conversion as for words, but at address width, so 4-byte addresses pad to 8 hex digits
     * when sign is true.
     */
    public String convertMemoryAddressValueToString(BigInteger bigInt,
                                                    NumberFormat numFmt,
                                                    boolean sign,
                                                    boolean specifyPrefix)
    {
        return Util.convertToString(bigInt, getMemoryAddressSize(), numFmt,
                                    sign, specifyPrefix);
    }

    
    public BigInteger convertStringToMemoryAddressValue(String str,
                                                        NumberFormat numFmt)
    {
        return Util.convertFromString(str, getMemoryAddressSize(), numFmt);
    }
    
    /**
     * The instruction and register helpers differ from the word helpers only when a subclass
     * overrides getInstructionSize or getRegisterSize.
     */
    public BigInteger flipInstructionValueBytes(BigInteger instrVal) {
        return Util.flipBytes(instrVal, getInstructionSize());
    }
    
    public String convertInstructionValueToString(BigInteger bigInt,
                                                  NumberFormat numFmt,
                                                  boolean sign,
                                                  boolean specifyPrefix)
    {
        return Util.convertToString(bigInt, getInstructionSize(), numFmt, sign,
                                    specifyPrefix);
    }
    
    public BigInteger convertStringToInstructionValue(String str,
                                                      NumberFormat numFmt)
    {
        return Util.convertFromString(str, getInstructionSize(), numFmt);
    }
    
    public BigInteger flipRegisterValueBytes(BigInteger instrVal) {
        return Util.flipBytes(instrVal, getRegisterSize());
    }
    
    public String convertRegisterValueToString(BigInteger bigInt,
                                               NumberFormat numFmt,
                                               boolean sign,
                                               boolean specifyPrefix)
    {
        return Util.convertToString(bigInt, getRegisterSize(), numFmt, sign,
                                    specifyPrefix);
    }

    
    public BigInteger convertStringToRegisterValue(String str,
                                                      NumberFormat numFmt)
    {
        return Util.convertFromString(str, getRegisterSize(), numFmt);
    }
    
    public abstract void newConfig();
    
    public abstract void loadConfig(String fileName) throws Exception;
    
    public abstract void saveConfig(String fileName) throws Exception;
    
    public boolean hasConfigChanged() {
        return configChanged;
    }

    public abstract boolean compileProgram();
    
    /**
     * Called by startSession and restartSession after the pre-start listeners run; returning false
     * aborts and clears the session.
     */
    protected abstract boolean loadProgram();
    
    public Debugger getDebugger() {
        return debugger;
    }
    
    /**
     * Called only by startSession, once per fresh session; restartSession reuses the existing
     * debugger.
     */
    protected abstract Debugger createDebugger();
    
    public void addSessionListener(SessionListener listener) {
        sessionListeners.addListener(listener);
    }
    
    public boolean removeSessionListener(SessionListener listener) {
        return sessionListeners.removeListener(listener);
    }
    
    /**
     * Starts a fresh session: drops any stopped debugger, creates a new one, notifies pre-start,
     * loads the program, starts the debugger and notifies start. If loading or starting fails, the
     * session is cleared and false returned, so listeners see pre-start followed by clear with no
     * start.
     */
    public boolean startSession() {
        if (debugger != null && debugger.isInSession()) {
            throw new IllegalStateException("Attempt to start a new debugging " +
                                            "session without ending previous " +
                                            "session.");
        }
        
        // Cannot throw here, since the check above ruled out an active session; it fires
        // onSessionClear even when there was no debugger.
        clearSession();
        
        // Set before the pre-start notification and loadProgram, so both run with the new debugger
        // reachable through getDebugger.
        debugger = createDebugger();
        
        onSessionPreStart();
        
        if (!loadProgram()) {
            clearSession();
            return false;
        }
        
        if (!debugger.startSession()) {
            clearSession();
            return false;
        }
        
        onSessionStart();
        
        return true;
    }
    
    /**
     * Starts another session on the debugger kept from the last ended session without creating a
     * new one, so it needs a debugger that is not in session, i.e. after endSession and before
     * clearSession.
     */
    public boolean restartSession() {
        if (debugger == null || debugger.isInSession()) {
            throw new IllegalStateException("Attempt to restart session with " +
                                            "no debugger or session in " +
                                            "progress.");
        }
        
        // Same steps as startSession from the pre-start notification on, including clearing the
        // session if loading or starting fails.
        onSessionPreStart();

        if (!loadProgram()) {
            clearSession();
            return false;
        }
        
        if (!debugger.startSession()) {
            clearSession();
            return false;
        }
        
        onSessionStart();
        
        return true;
    }
    
    /**
     * Pre-end listeners run before the debugger stops; if the debugger's endSession returns false,
     * the debugger is kept and no end notification follows.
     */
    public boolean endSession() {
        if (debugger == null || !debugger.isInSession()) {
            throw new IllegalStateException("Attempt to end non-existent " +
                                            "debugging session.");
        }
        
        onSessionPreEnd();
        
        if (!debugger.endSession()) {
            return false;
        }
        
        onSessionEnd();
        
        return true;
    }
    
    /**
     * Discards the debugger and fires onSessionClear; it returns true unless it throws because a
     * session is still active.
     */
    public boolean clearSession() {
        if (debugger != null && debugger.isInSession()) {
            throw new IllegalStateException("Attempt to clear a debugging " +
                                            "session that is still in session.");
        }
        
        debugger = null;
        
        onSessionClear();
        
        return true;
    }
    
    /**
     * Delegates to the debugger, which must be in session.
     */
    public boolean resetSystem() {
        if (debugger == null || !debugger.isInSession()) {
            throw new IllegalStateException("Attempt to reset a " +
                                            "non-existent debugger session.");
        }
        
        return debugger.resetSystem();
    }
    
    /**
     * Looks up the SessionListener method of the same name that takes an Architecture and passes
     * it, with this architecture as the argument, to the listener list's invoke; the other four
     * notifiers follow the same pattern.
     */
    protected void onSessionPreStart() {
        try {
            sessionListeners.invoke(SessionListener.class.
                                        getMethod("onSessionPreStart",
                                                  Architecture.class),
                                    this);
        }
        catch (NoSuchMethodException e) {
            // Should never come here
            throw new RuntimeException(e);
        }
    }
    
    protected void onSessionStart() {
        try {
            sessionListeners.invoke(SessionListener.class.
                                        getMethod("onSessionStart",
                                                  Architecture.class),
                                    this);
        }
        catch (NoSuchMethodException e) {
            // Should never come here
            throw new RuntimeException(e);
        }
    }
    
    protected void onSessionPreEnd() {
        try {
            sessionListeners.invoke(SessionListener.class.
                                        getMethod("onSessionPreEnd",
                                                  Architecture.class),
                                    this);
        }
        catch (NoSuchMethodException e) {
            // Should never come here
            throw new RuntimeException(e);
        }
    }
    
    protected void onSessionEnd() {
        try {
            sessionListeners.invoke(SessionListener.class.
                                        getMethod("onSessionEnd",
                                                  Architecture.class),
                                    this);
        }
        catch (NoSuchMethodException e) {
            // Should never come here
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Fired on every clearSession call, including the ones startSession makes before creating a
     * debugger and after a failed start.
     */
    protected void onSessionClear() {
        try {
            sessionListeners.invoke(SessionListener.class.
                                        getMethod("onSessionClear",
                                                  Architecture.class),
                                    this);
        }
        catch (NoSuchMethodException e) {
            // Should never come here
            throw new RuntimeException(e);
        }
    }
}
