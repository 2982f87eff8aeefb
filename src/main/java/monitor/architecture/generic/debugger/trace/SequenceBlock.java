package monitor.architecture.generic.debugger.trace;

import java.util.Arrays;
import java.util.Set;
import java.util.Vector;

/**
 * A group of blocks that occur one after another.
 */
public class SequenceBlock extends BlockGroup {

  /** The blocks of the sequence, in order. */
  protected final Block[] blocks;

  /** The number of blocks the sequence stands for when expanded. */
  protected final int expandedLength;

  /** The hash code, computed once since the blocks do not change. */
  protected final int hashCode;

  /**
   * Constructs a sequence of blocks.
   * @param blocks is the blocks in the order they occur; the array must not be changed later
   */
  public SequenceBlock(Block[] blocks) {
    // The array is not copied. hashCode is fixed below, so a later change to an element would
    // leave the block hashed under stale contents.
    this.blocks = blocks;
    int length = 0;
    for (Block block : blocks) {
      length += getExpandedLength(block);
    }
    expandedLength = length;
    // Arrays.hashCode calls each block's hashCode, which walks nested groups. Done once here for
    // that reason.
    hashCode = Arrays.hashCode(blocks);
  }

  public Block[] getBlocks() {
    return blocks;
  }

  /**
   * Gets the number of blocks in the sequence, without expanding them.
   * @return the number of blocks
   */
  public int getLength() {
    return blocks.length;
  }

  public int getExpandedLength() {
    return expandedLength;
  }

  public boolean containsOneOf(Set<Block> blocks) {
    // The parameter shadows the field: this.blocks is the sequence, blocks the set searched for.
    for (Block block : this.blocks) {
      if (holdsOneOf(block, blocks)) {
        return true;
      }
    }
    return false;
  }

  protected void expand(Vector<Block> expanded) {
    for (Block block : blocks) {
      expandInto(block, expanded);
    }
  }

  //--------------------------------------------------------------------
  // Basic java.lang.Object method overrides
  //--------------------------------------------------------------------

  public boolean equals(Object obj) {
    // Blocks are compared in order with equals. The same blocks in another order differ, and all
    // empty sequences are equal.
    return (obj instanceof SequenceBlock) && Arrays.equals(blocks, ((SequenceBlock)obj).blocks);
  }

  public int hashCode() {
    return hashCode;
  }
}
