package monitor.architecture.generic.debugger.trace;

/**
 * A block of a trace sequence. Blocks are shared: the same instance stands for every place it
 * occurs in the trace, so blocks are compared by identity and count their references.
 */
public abstract class Block {

  /** The type of this block. */
  protected final BlockType type;

  /** The id of this block in its sequence, or -1 while it has none. */
  protected int id;

  /** The number of places in the trace that refer to this block. */
  protected int refCount;

  /**
   * Constructs a block with no id and no references.
   * @param type is the type of the block
   */
  public Block(BlockType type) {
    this.type = type;
    // -1 is the "no id" value that getId returns until setId is called.
    id = -1;
    refCount = 0;
  }

  public BlockType getType() {
    return type;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getRefCount() {
    return refCount;
  }

  /**
   * Adds a reference to this block.
   */
  public void incrRefCount() {
    refCount++;
  }

  /**
   * Removes a reference to this block.
   * @return the number of references left
   */
  public int decrRefCount() {
    // The count after the decrement: 0 means no place in the trace refers to the block any more.
    return --refCount;
  }
}
