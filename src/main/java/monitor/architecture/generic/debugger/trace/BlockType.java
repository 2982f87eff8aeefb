package monitor.architecture.generic.debugger.trace;

/**
 * The kinds of block in a trace sequence: executed instructions, groups of them, and the markers
 * for debug commands, halts and gaps.
 */
public enum BlockType {
  /** A run of instructions executed one after another. */
  INSTRUCTION,
  /** A group of blocks, repeated or in sequence. */
  INSTRUCTION_GROUP,
  /** The start of a single step. */
  SINGLE_STEP_COMMAND,
  /** The start of a continue. */
  CONTINUE_COMMAND,
  /** A continue that ended at a breakpoint. */
  BREAKPOINT,
  /** A continue that the user halted. */
  USER_HALT,
  /** A part of the execution that the trace could not follow. */
  GAP
}
