package monitor.architecture.generic.debugger.trace;

/**
 * A block that marks an event in the trace instead of executed instructions. There is one shared
 * marker for each kind of event.
 */
public class MarkerBlock extends Block {

  /** Marks a part of the execution that the trace could not follow. */
  public static final MarkerBlock GAP_MARKER = new MarkerBlock(BlockType.GAP);

  /** Marks the start of a single step. */
  public static final MarkerBlock SINGLE_STEP_MARKER = new MarkerBlock(BlockType.SINGLE_STEP_COMMAND);

  /** Marks the start of a continue. */
  public static final MarkerBlock CONTINUE_MARKER = new MarkerBlock(BlockType.CONTINUE_COMMAND);

  /** Marks a continue that ended at a breakpoint. */
  public static final MarkerBlock BREAKPOINT_MARKER = new MarkerBlock(BlockType.BREAKPOINT);

  /** Marks a continue that the user halted. */
  public static final MarkerBlock USER_HALT_MARKER = new MarkerBlock(BlockType.USER_HALT);

  /**
   * Constructs a marker.
   * @param type is the kind of event the marker stands for
   */
  protected MarkerBlock(BlockType type) {
    // Protected, so markers outside subclasses are the shared constants. Being static, their id
    // and refCount are shared by every sequence and every trace.
    super(type);
  }
}
