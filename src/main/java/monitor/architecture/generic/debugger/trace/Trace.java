package monitor.architecture.generic.debugger.trace;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.TraceListener;
import monitor.ui.EventListenerList;

/**
 * The execution trace of the debugged program. At the end of each single step and continue the
 * architecture reads what the processor ran and adds it to two sequences: the debug sequence,
 * which also marks the debug commands and halts, and the pure sequence of the execution alone.
 */
public abstract class Trace implements DebugEventListener {

  /**
   * The sequences a trace keeps.
   */
  public enum SequenceType {
    /** The execution with markers for the debug commands and halts. */
    DEBUG,
    /** The execution alone. */
    PURE
  }

  /** The debugger whose execution is traced. */
  protected final Debugger debugger;

  /** Whether the execution is traced. */
  protected boolean enabled;

  /** The sequence with the debug command and halt markers. */
  protected Sequence debugSeq;

  /** The sequence of the execution alone. */
  protected Sequence pureSeq;

  /** The marker of the debug command in progress. */
  protected Block commandMarker;

  private EventListenerList<TraceListener> traceListeners;

  /**
   * Constructs a disabled trace and listens to the debug events of its debugger.
   * @param debugger is the debugger whose execution is traced
   */
  public Trace(Debugger debugger) {
    this.debugger = debugger;
    traceListeners = new EventListenerList<TraceListener>();
    // createSequence runs before the subclass constructor body, so it must not rely on fields the
    // subclass sets.
    debugSeq = createSequence("debug");
    pureSeq = createSequence("pure");
    // Registered last, so no debug event reaches a trace whose sequences are not created.
    debugger.addDebugEventListener(this);
  }

  /**
   * Starts the trace for a session: the sequences are cleared and tracing is set up afresh, so
   * the trace is enabled afterwards only if setting it up worked.
   */
  public void launch() {
    clear();
    // Assigned directly, so that setEnabled is called only to enable and an override sees the
    // change from disabled.
    enabled = false;
    setEnabled(true);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enable) {
    enabled = enable;
  }

  /**
   * Empties both sequences.
   */
  public void clear() {
    debugSeq.clear();
    pureSeq.clear();
  }

  public Sequence getSequence(SequenceType type) {
    return (type == SequenceType.DEBUG) ? debugSeq : pureSeq;
  }

  public void addTraceListener(TraceListener listener) {
    traceListeners.addListener(listener);
  }

  public boolean removeTraceListener(TraceListener listener) {
    return traceListeners.removeListener(listener);
  }

  /**
   * Creates an empty sequence of the architecture.
   * @param name is the name of the sequence, for debugging purposes
   * @return the new sequence
   */
  protected abstract Sequence createSequence(String name);

  /**
   * Reads the execution since the last debug command and adds it to both sequences.
   * @param gapMarker is the marker put in the debug sequence before the execution (after a gap
   * that starts it)
   * @param newGapBlock is the marker put in the debug sequence after the execution, or null
   */
  protected abstract void doTraceProcessing(Block gapMarker, Block newGapBlock);

  /**
   * Updates the trace in a thread of its own, so the user interface need not wait for it. The
   * update is a debug action that cannot be stopped, since it reads the board, and the trace
   * listeners are told when it starts and when it is complete.
   */
  protected void update(final Block gapMarker, final Block newGapBlock) {
    // Started on the caller's thread, so the action is under way before update returns. The
    // finally on the update thread always ends it.
    debugger.startDebugAction(false);
    Thread updateThread = new Thread() {
      public void run() {
        try {
          traceListeners.invoke(TraceListener.class.getMethod("onTraceUpdateStart", Trace.class), Trace.this);
          // If processing throws, onTraceUpdateComplete is not sent, but the debug action still
          // ends.
          doTraceProcessing(gapMarker, newGapBlock);
          traceListeners.invoke(TraceListener.class.getMethod("onTraceUpdateComplete", Trace.class), Trace.this);
        }
        catch (NoSuchMethodException e) {
          throw new RuntimeException(e);
        }
        finally {
          debugger.endDebugAction();
        }
      }
    };
    // A daemon thread does not keep the JVM from exiting during an update.
    updateThread.setDaemon(true);
    updateThread.start();
  }

  //--------------------------------------------------------------------
  // Debug events
  //--------------------------------------------------------------------

  public void onDebugActionStart(Debugger debugger) {
  }

  public void onDebugActionEnd(Debugger debugger) {
  }

  public void onSingleStepStart(Debugger debugger) {
    // Kept until the matching end event passes it to update.
    commandMarker = MarkerBlock.SINGLE_STEP_MARKER;
  }

  public void onSingleStepEnd(Debugger debugger) {
    if (enabled) {
      // A single step has no halt, so no marker follows its execution.
      update(commandMarker, null);
    }
  }

  public void onContinueStart(Debugger debugger) {
    commandMarker = MarkerBlock.CONTINUE_MARKER;
  }

  /**
   * @param wasHalted is true when the user halted the execution, false at a breakpoint
   */
  public void onContinueEnd(Debugger debugger, boolean wasHalted) {
    if (enabled) {
      update(commandMarker, wasHalted ? MarkerBlock.USER_HALT_MARKER : MarkerBlock.BREAKPOINT_MARKER);
    }
  }

  public void onSystemReset(Debugger debugger) {
  }
}
