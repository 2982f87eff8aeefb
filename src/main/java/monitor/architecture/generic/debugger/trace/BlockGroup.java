package monitor.architecture.generic.debugger.trace;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * A block made of other blocks. Groups made of the same blocks are equal, so that one instance of
 * them can be shared.
 */
public abstract class BlockGroup extends Block {

  /**
   * Constructs an empty block group.
   */
  public BlockGroup() {
    // Repeats and sequences alike have the type INSTRUCTION_GROUP. Only instanceof tells them
    // apart.
    super(BlockType.INSTRUCTION_GROUP);
  }

  /**
   * Gets the number of blocks this group stands for when all its groups are expanded.
   * @return the length of the expanded group
   */
  public abstract int getExpandedLength();

  /**
   * Gets whether this group, or a group nested in it, holds one of a set of blocks.
   * @param blocks is the set of blocks to look for
   * @return whether one of the blocks is found
   */
  public abstract boolean containsOneOf(Set<Block> blocks);

  /**
   * Gets an iterator over the blocks this group stands for, in order, with every nested group
   * expanded too, so no block it returns is a group.
   * @return the iterator over the expanded blocks
   */
  public Iterator<Block> expandIterator() {
    // Sized to the expanded length so the vector never grows. A repeat of 3 of a 2-block sequence
    // gives 6 blocks.
    Vector<Block> expanded = new Vector<Block>(getExpandedLength());
    expand(expanded);
    return expanded.iterator();
  }

  /**
   * Appends the blocks of the expanded group to a list.
   * @param expanded is the list to append to
   */
  protected abstract void expand(Vector<Block> expanded);

  /**
   * Appends a block to a list, expanded if it is a group.
   */
  protected static void expandInto(Block block, Vector<Block> expanded) {
    if (block instanceof BlockGroup) {
      ((BlockGroup)block).expand(expanded);
    } else {
      expanded.add(block);
    }
  }

  /**
   * Gets whether a block is one of a set of blocks or is a group that contains one of them.
   */
  protected static boolean holdsOneOf(Block block, Set<Block> blocks) {
    // contains uses equals and hashCode: identity for plain blocks, contents for groups. So a
    // group equal to one in the set matches even if it is another instance.
    return blocks.contains(block)
        || ((block instanceof BlockGroup) && ((BlockGroup)block).containsOneOf(blocks));
  }

  /**
   * Gets the expanded length of a block, which is 1 for a block that is not a group.
   */
  protected static int getExpandedLength(Block block) {
    // An instruction block counts as 1 however many instructions it covers.
    return (block instanceof BlockGroup) ? ((BlockGroup)block).getExpandedLength() : 1;
  }
}
