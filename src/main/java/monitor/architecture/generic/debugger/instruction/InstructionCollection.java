package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.misc.NumberFormat;

/**
 * A low-level cache that provides access to a collection of machine
 * instructions indexed by their memory address. Instructions are stored in
 * blocks of a fixed number of instructions, and at most a fixed number of
 * blocks is kept; older blocks are dropped when new ones are needed.
 */
public class InstructionCollection
{
	/**
	 * The debugger from which this instruction collection was retrieved.
	 */
	protected final Debugger debugger;
	
	/**
	 * The instruction block map.
	 */
	protected Map<BigInteger, Instruction[]> instrBlockMap;

	/**
	 * The instruction block queue.
	 */
	protected LinkedList<BigInteger> instrBlockQueue;

	/**
	 * The number of instructions per block.
	 */
	protected final int instrsPerBlock;

	/**
	 * The instruction word size.
	 */
	protected final int instrWordSize;
	protected final BigInteger instrWordSizeBI;

	/**
	 * The number of bytes per block.
	 */
	protected final BigInteger bytesPerBlockBI;

	/**
	 * The maximum number of instruction blocks.
	 */
	protected final int maxBlocks;

	/**
	 * The base instruction address mask.
	 */
	protected final BigInteger baseAddressMask;

	/**
	 * Constructor.
	 * 
	 * @param debugger		the debugger from which the instructions are read
	 * @param instrsPerBlock the number of instructions per block. This value
	 *                       must be a power of 2
	 * @param maxBlocks		the maximum number of instruction blocks
	 */
	public InstructionCollection(Debugger debugger, int instrsPerBlock, int maxBlocks)
	{
		// Block addressing relies on masking, which only works when the block byte size is a power
		// of two.
		if (!Util.isPowerOf2(instrsPerBlock))
			throw new IllegalArgumentException(
			    "Number of instructions per block is not a power of two.");

		instrBlockMap = new HashMap<BigInteger, Instruction[]>();
		instrBlockQueue = new LinkedList<BigInteger>();
		this.debugger = debugger;
		this.instrsPerBlock = instrsPerBlock;
		this.maxBlocks = maxBlocks;

		instrWordSize = debugger.getArchitecture().getInstructionSize();
		instrWordSizeBI = BigInteger.valueOf(instrWordSize);
		// Block byte size is the count times the word size; 16 instructions of 4 bytes make 64
		// bytes.
		bytesPerBlockBI = BigInteger.valueOf(instrsPerBlock * instrWordSize);
		// Clears the low offset bits to give a block base; for 64-byte blocks the mask is ~63, so
		// 0x1234 maps to base 0x1200. BigInteger.valueOf sign-extends the negative int, so high
		// address bits are kept.
		baseAddressMask = BigInteger.valueOf(~((instrsPerBlock * instrWordSize) - 1));
	}
	
	/**
	 * Returns the debugger for which this instruction collection contains data.
	 * 
	 * @return the debugger for which this instruction collection contains data
	 */
	public Debugger getDebugger()
	{
		return debugger;
	}

	/**
	 * Removes all instructions in the collection.
	 */
	public void clear()
	{
		instrBlockMap.clear();
		instrBlockQueue.clear();
	}

	/**
	 * Determines if the specified address is aligned to the instruction word
	 * size.
	 * 
	 * @param address		the address to check
	 * @throws InstructionAddressException if the specified address is not
	 * aligned to the instruction word size
	 */
	public void checkAlignment(BigInteger address) throws InstructionAddressException
	{
		// Only the low int bits are tested, which is enough because the word size divides into
		// them; this assumes the word size is a power of two.
		if ((address.intValue() & (instrWordSize - 1)) != 0)
			throw new InstructionAddressException("Address value "
			    + debugger.getArchitecture().convertMemoryAddressValueToString(address,
			        NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
			    + " is not aligned to " + instrWordSize + "-byte boundary.");
	}

	/**
	 * Determines if the specified start and end addresses are aligned to the
	 * instruction word size and form a valid span.
	 * 
	 * @param start			the starting address of an instruction span
	 * @param end			the address immediately following the last
	 * 						instruction in the span
	 * @throws InstructionAddressException if either the start or the end
	 *                                     addresses are not aligned, or if
	 *                                     the end address occurs before the
	 *                                     start address
	 * @see InstructionCollection#checkAlignment
	 */
	public void checkSpan(BigInteger start, BigInteger end) throws InstructionAddressException
	{
		checkAlignment(start);
		checkAlignment(end);
		// An equal start and end is allowed and describes an empty span.
		if (end.compareTo(start) < 0)
			throw new InstructionAddressException("End address "
			    + debugger.getArchitecture().convertMemoryAddressValueToString(end,
			        NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
			    + " occurs before the start address "
			    + debugger.getArchitecture().convertMemoryAddressValueToString(start,
			        NumberFormat.UNSIGNED_HEXADECIMAL, true, true) + ".");
	}

	/**
	 * Adds the specified instruction at the specified address to the
	 * collection.
	 * 
	 * @param address		an aligned address
	 * @param instruction 	the instruction to add
	 * @throws InstructionAddressException if the specified address is not
	 *                                   aligned to the instruction word size
	 */
	public void addInstruction(BigInteger address, Instruction instruction)
			throws InstructionAddressException
	{
		BigInteger base;

		checkAlignment(address);
		// The offset within the block divided by the word size gives the slot; base 0x1200 and
		// address 0x1208 with 4-byte words give slot 2.
		base = address.and(baseAddressMask);
		// Fetching the block may create it and evict the oldest block, and also marks it most
		// recently used.
		getInstructionBlockFromBaseAddress(base)[
		    address.subtract(base).intValue() / instrWordSize] = instruction;
	}

	/**
	 * Adds a contiguous block of instructions to the collection. The start and
	 * end addresses dictate the beginning and ending locations in the block
	 * that will be set by this method.
	 * 
	 * @param start			the starting address to add
	 * @param end			the address immediately following the last
	 * 						instruction in the block to add
	 * @param instructions 	the block of instructions to add
	 * @throws InstructionAddressException if either the start or the end
	 *                                     addresses are not aligned to the
	 *                                     instruction word size, or if the end
	 *                                     address occurs prior to the start
	 *                                     address
	 */
	public void addInstructions(BigInteger start, BigInteger end, Instruction[] instructions)
			throws InstructionAddressException
	{
		addInstructions(start, end, Arrays.asList(instructions));
	}

	/**
	 * Adds a contiguous block of instructions to the collection. The start and
	 * end addresses dictate the beginning and ending locations in the block
	 * that will be set by this method.
	 * 
	 * @param start			the starting address to add
	 * @param end			the address immediately following the last
	 * 						instruction in the block to add
	 * @param list		 	the block of instructions to add
	 * @throws InstructionAddressException if either the start or the end
	 *                                     addresses are not aligned to the
	 *                                     instruction word size, or if the end
	 *                                     address occurs prior to the start
	 *                                     address
	 */
	public void addInstructions(BigInteger start, BigInteger end, List<Instruction> list)
			throws InstructionAddressException
	{
		Instruction[] instructions = null;
		Iterator<Instruction> iter;
		BigInteger address;
		BigInteger previous;
		BigInteger base;

		checkSpan(start, end);
		// The list must hold exactly one instruction per word in the span, or nothing is written.
		if (list.size() != end.subtract(start).intValue() / instrWordSize)
			throw new IllegalArgumentException("Number of instructions provided"
			    + " does not match address region size.");

		previous = null;
		address = start;
		instructions = null;
		iter = list.iterator();
		while (iter.hasNext()) {
			base = address.and(baseAddressMask);
			// The block is fetched only when the address crosses into a new base, so a span across
			// several blocks touches each once.
			if (!base.equals(previous)) {
				previous = base;
				instructions = getInstructionBlockFromBaseAddress(base);
			}
			instructions[address.subtract(previous).intValue() / instrWordSize] = iter.next();
			address = address.add(instrWordSizeBI);
		}
	}

	/**
	 * Returns the instruction located at the specified address.
	 * 
	 * @param address		an aligned address
	 * @return the disassembled instruction instance located at the specified
	 *         address, or <code>null</code> if no instruction is located at the
	 *         specified address
	 * @throws InstructionAddressException if the specified address is not aligned
	 *                                   to the instruction word size
	 */
	public Instruction getInstruction(BigInteger address) throws InstructionAddressException
	{
		BigInteger block;
		Instruction[] instructions;

		checkAlignment(address);
		block = address.and(baseAddressMask);
		instructions = instrBlockMap.get(block);
		if (instructions == null)
			return null;
		// Can return null for a cached block whose slot was never filled.
		return instructions[address.subtract(block).intValue() / instrWordSize];
	}

	/**
	 * Returns a contiguous block of instructions from the collection. The start
	 * and end addresses dictate the beginning and ending locations in the
	 * block that will be returned by this method.
	 * <p>
	 * The length of the returned array is equivalent to the number of
	 * instructions in <CODE>[startAddr, endAddr)</CODE> region.
	 * <p>
	 * For example, if <CODE>startAddr</CODE> is 0x00400000 and <CODE>endAddr</CODE> is 0x00400008,
	 * this method returns an array that contains:
	 * 
	 * <pre>
	 *     [0]     0x00400000  Instruction[0]
	 *     [1]     0x00400004  Instruction[1]
	 * </pre>
	 * 
	 * @param start			the starting address to retrieve
	 * @param end			the address immediately following the last
	 * 						instruction in the block to retrieve
	 * @return a contiguous block of instructions from the collection; addresses
	 *         in blocks not present in the collection are returned as
	 *         <code>InvalidInstruction</code> instances
	 * @throws InstructionAddressException if either the start or the end
	 *                                     addresses are not aligned to the
	 *                                     instruction word size, or if the end
	 *                                     address occurs prior to the start
	 *                                     address
	 */
	public Instruction[] getInstructions(BigInteger start, BigInteger end)
			throws InstructionAddressException
	{
		Instruction[] block = null, instructions;
		BigInteger address, base, previous;
		int i, length;

		checkSpan(start, end);

		// The array length is the span in words; an empty span gives an empty array.
		length = end.subtract(start).intValue() / instrWordSize;
		instructions = new Instruction[length];
		address = start;
		previous = null;
		block = null;
		for (i = 0; i < length; i++) {
			base = address.and(baseAddressMask);
			if (!base.equals(previous)) {
				previous = base;
				// Reads the map directly, so lookups here neither create blocks nor change
				// eviction order.
				block = instrBlockMap.get(previous);
			}
			// A cached block can still hold null slots, which are returned as null, while missing
			// blocks become InvalidInstruction.
			if (block != null)
				instructions[i] = block[address.subtract(previous).intValue() / instrWordSize];
			else
				instructions[i] = new InvalidInstruction(address);
			address = address.add(instrWordSizeBI);
		}
		return instructions;
	}

	/**
	 * Determines if the specified address has an instruction associated with
	 * it.
	 * 
	 * @param address 		an address
	 * @return true if the specified address has an associated instruction,
	 *         false otherwise
	 * @throws InstructionAddressException if the specified address is not
	 *                                   aligned to the instruction word size
	 */
	public boolean isAddressMapped(BigInteger address) throws InstructionAddressException
	{
		BigInteger block;
		Instruction[] instructions;

		checkAlignment(address);
		block = address.and(baseAddressMask);
		// A read-only check; it does not refresh the block's place in the eviction queue.
		instructions = instrBlockMap.get(block);
		if (instructions != null)
			return instructions[address.subtract(block).intValue() / instrWordSize] != null;
		return false;
	}

	/**
	 * Searches through the specified range for start addresses of instruction
	 * blocks that are missing from the collection or have uninitialized
	 * instructions within the range. Each such block is reported once.
	 * 
	 * @param start			the starting address of the instruction span to check
	 * @param end			the address immediately following the last
	 * 						instruction in the span to check
	 * @return an array of start addresses for instruction blocks that need to
	 *         be decoded before the specified range will have a 1-1
	 *         correspondence with cached data, or <code>null</code> if there
	 *         are none
	 * @throws InstructionAddressException if either the start or the end
	 *                                     addresses are not aligned to the
	 *                                     instruction word size, or if the end
	 *                                     address occurs prior to the start
	 *                                     address
	 */
	public BigInteger[] findBlocksWithUnmappedAddresses(BigInteger start, BigInteger end)
			throws InstructionAddressException
	{
		Instruction[] block = null;
		BigInteger address, base, previous;
		Vector<BigInteger> vblocks;
		BigInteger[] blocks;
		int i;

		checkSpan(start, end);

		vblocks = new Vector<BigInteger>();
		previous = null;
		block = null;
		address = start;
		while (address.compareTo(end) < 0) {
			base = address.and(baseAddressMask);
			if (!base.equals(previous)) {
				previous = base;
				block = instrBlockMap.get(base);
			}
			if (block == null) {
				// A missing block is recorded once, then the scan jumps to the start of the next
				// block instead of walking every word in it.
				vblocks.add(previous);
				// Adding a block size and masking lands on the next base even when the address was
				// mid-block.
				address = address.add(bytesPerBlockBI).and(baseAddressMask);
			} else if (block[address.subtract(previous).intValue() / instrWordSize] == null) {
				vblocks.add(previous);
				address = address.add(bytesPerBlockBI).and(baseAddressMask);
			} else
				address = address.add(instrWordSizeBI);
		}
		if (vblocks.size() > 0) {
			blocks = new BigInteger[vblocks.size()];
			for (i = 0; i < blocks.length; i++)
				blocks[i] = vblocks.elementAt(i);
			return blocks;
		}
		// Null, not an empty array, signals that the whole span is already cached.
		return null;
	}

	/**
	 * Returns an instruction block from the collection with a base address
	 * equal to the specified address.
	 * 
	 * @param address		a base address
	 * @return an instruction block from the collection with a base address
	 *         equal to the specified address
	 */
	protected Instruction[] getInstructionBlockFromBaseAddress(BigInteger address)
	{
		// Attempt to find the instructions at the base address. If no
		// instructions are available at the current address, create a new
		// instruction block and use it instead
		Instruction[] instructions = instrBlockMap.get(address);
		if (instructions == null) {
			// Eviction happens before the new block is added, so the map never exceeds maxBlocks
			// entries.
			trimInstructionBlocks();
			instructions = new Instruction[instrsPerBlock];
			instrBlockMap.put(address, instructions);
		} else
			instrBlockQueue.remove(address);
		instrBlockQueue.addLast(address);
		return instructions;
	}

	/**
	 * Trims the instruction blocks in the collection below the maximum number
	 * of instruction blocks, removing the oldest entries in the block queue
	 * first.
	 */
	protected void trimInstructionBlocks()
	{
		// Uses >= so that one slot is free for the block about to be added; with maxBlocks of zero
		// or less the queue is emptied every time.
		while (instrBlockQueue.size() >= maxBlocks)
			instrBlockMap.remove(instrBlockQueue.removeFirst());
	}
}
