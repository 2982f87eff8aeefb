package monitor.architecture.generic.debugger.trace;

import java.math.BigInteger;

/**
 * A run of instructions executed one after another, from a start address up to an end address
 * (exclusive). A block whose start equals its end holds no instruction yet.
 */
public class InstructionBlock extends Block {

  /** The address of the first instruction. */
  protected final BigInteger startAddress;

  /** The address just past the last instruction. */
  protected BigInteger endAddress;

  /**
   * Constructs an instruction block.
   * @param startAddress is the address of the first instruction
   * @param endAddress is the address just past the last instruction
   */
  public InstructionBlock(BigInteger startAddress, BigInteger endAddress) {
    super(BlockType.INSTRUCTION);
    this.startAddress = startAddress;
    this.endAddress = endAddress;
  }

  public BigInteger getStartAddress() {
    return startAddress;
  }

  public BigInteger getEndAddress() {
    return endAddress;
  }

  /**
   * Moves the end of this block, so it covers the instructions up to a new end address.
   * @param endAddress is the address just past the new last instruction
   */
  public void extendBlock(BigInteger endAddress) {
    // The start stays fixed. getKey changes with the end, so anything filed under the old key must
    // be filed again.
    this.endAddress = endAddress;
  }

  /**
   * Gets the key that identifies the address range of this block: the blocks of two ranges never
   * share a key. It changes when the block is extended.
   * @return the pairing (s + e)(s + e + 1) / 2 + e of the start s and end e addresses
   */
  public BigInteger getKey() {
    BigInteger sum = startAddress.add(endAddress);
    // The sum times the sum plus 1 is always even, so the shift halves it exactly. For s = 2 and e
    // = 5: sum 7, 7 * 8 / 2 = 28, plus 5 gives 33. Keys are unique for non-negative addresses.
    return sum.multiply(sum.add(BigInteger.ONE)).shiftRight(1).add(endAddress);
  }
}
