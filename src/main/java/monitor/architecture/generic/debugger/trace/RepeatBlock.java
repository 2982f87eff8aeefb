package monitor.architecture.generic.debugger.trace;

import java.util.Set;
import java.util.Vector;

/**
 * A block that occurs a number of times in a row.
 */
public class RepeatBlock extends BlockGroup {

  /** The repeated block. */
  protected final Block block;

  /** How many times the block occurs. */
  protected final int repeatCount;

  /** The number of blocks the repetition stands for when expanded. */
  protected final int expandedLength;

  /**
   * Constructs a repetition of a block.
   * @param block is the repeated block
   * @param repeatCount is how many times the block occurs in a row
   */
  public RepeatBlock(Block block, int repeatCount) {
    this.block = block;
    this.repeatCount = repeatCount;
    // A repeat of 4 of a group that expands to 3 stands for 12 blocks.
    expandedLength = repeatCount * getExpandedLength(block);
  }

  public Block getBlock() {
    return block;
  }

  public int getRepeatCount() {
    return repeatCount;
  }

  public int getExpandedLength() {
    return expandedLength;
  }

  public boolean containsOneOf(Set<Block> blocks) {
    // Only the repeated block is searched, so the count plays no part, even a count of 0.
    return holdsOneOf(block, blocks);
  }

  protected void expand(Vector<Block> expanded) {
    for (int i = 0; i < repeatCount; i++) {
      expandInto(block, expanded);
    }
  }

  //--------------------------------------------------------------------
  // Basic java.lang.Object method overrides
  //--------------------------------------------------------------------

  public boolean equals(Object obj) {
    // The repeated block is compared with equals: identity for plain blocks, contents for groups.
    return (obj instanceof RepeatBlock) && block.equals(((RepeatBlock)obj).block)
        && (repeatCount == ((RepeatBlock)obj).repeatCount);
  }

  public int hashCode() {
    // Uses the same two fields as equals, so equal repeats hash alike.
    return 31 * block.hashCode() + repeatCount;
  }
}
