package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;

/**
 * A disassembler that creates instructions from the contents of specific memory
 * addresses in the debugger. The disassembler caches the created instructions
 * to avoid the overhead of re-decoding them.
 */
public class Disassembler
{
	/**
	 * The debugger whose memory instruction encodings are read from.
	 */
	protected final Debugger debugger;

	/**
	 * The instruction factory.
	 */
	protected final InstructionFactory instrFactory;

	/**
	 * The number of instructions per block.
	 */
	protected final int instrsPerBlock;

	/**
	 * The maximum number of instruction blocks.
	 */
	protected final int maxBlocks;

	/**
	 * The collection of instructions.
	 */
	protected InstructionCollection instructions;

	/**
	 * Constructor.
	 * 
	 * @param debugger		the debugger to read from
	 * @param instrFactory	the instruction factory to use
	 */
	public Disassembler(Debugger debugger, InstructionFactory instrFactory)
	{
		// The per-block instruction count is the memory block size divided by the instruction
		// size, so one cached instruction block covers the same bytes as one memory block; for
		// 4-byte instructions and 64-byte memory blocks this gives 16. The result must be a power
		// of two or the collection constructor rejects it.
		this(debugger, instrFactory,
		    debugger.getMemory().getBytesPerBlock() / debugger.getArchitecture().getInstructionSize(),
		    debugger.getMemory().getMaxMemoryBlocks());
	}

	/**
	 * Constructor.
	 * 
	 * @param debugger		the debugger to read from
	 * @param instrFactory	the instruction factory to use
	 * @param instrsPerBlock the number of instructions per block
	 * @param maxBlocks		the number of instruction blocks
	 */
	public Disassembler(Debugger debugger, InstructionFactory instrFactory, int instrsPerBlock,
	                    int maxBlocks)
	{
		this.debugger = debugger;
		this.instrFactory = instrFactory;
		this.instrsPerBlock = instrsPerBlock;
		this.maxBlocks = maxBlocks;
		// The collection is built from the same block parameters, so the cache and the values
		// reported by the getters always agree.
		instructions = new InstructionCollection(debugger, instrsPerBlock, maxBlocks);
	}

	/**
	 * Returns the number of instructions per block.
	 * 
	 * @return the number of instructions per block
	 */
	public int getInstructionsPerBlock()
	{
		return instrsPerBlock;
	}

	/**
	 * Returns the maximum number of instruction blocks.
	 * 
	 * @return the maximum number of instruction blocks
	 */
	public int getMaxInstructionBlocks()
	{
		return maxBlocks;
	}

	/**
	 * Creates an instruction instance representing the encoded instruction
	 * located at the specified address.
	 * 
	 * @param address		the starting address of the instruction
	 * @return an instruction instance representing the encoded instruction at
	 *         the specified address
	 * @throws InstructionAddressException if the specified address is not
	 *                                     aligned to the instruction size
	 * @throws MemoryAddressException if the specified address is invalid
	 * @throws DebuggerException if the debugger reports an error that has an
	 *                           underlying cause
	 */
	public Instruction disassemble(BigInteger address)
			throws InstructionAddressException, MemoryAddressException, DebuggerException
	{
		try {
			// The range covers exactly one instruction word, so at most one block is read before
			// the lookup.
			mapAddressRange(address, address.add(instructions.instrWordSizeBI));
		} catch (DebuggerException e) {
			// A debugger error without a cause is swallowed and the lookup still runs on whatever
			// was cached; only errors carrying a cause reach the caller.
			if (e.getCause() != null)
				throw e;
		}
		// May return null if the address was not filled, for example when memory returned a
		// negative value other than the invalid marker.
		return instructions.getInstruction(address);
	}

	/**
	 * Creates an array of instruction instances representing the encoded
	 * instructions located at the specified address range.
	 * <p>
	 * The length of the returned array is equivalent to the number of
	 * instructions in <CODE>[startAddr, endAddr)</CODE> region.
	 * <p>
	 * For example, if <CODE>startAddr</CODE> is 0x10000000 and <CODE>endAddr</CODE> is 0x10000008,
	 * the disassembler returns an array that contains:
	 * 
	 * <pre>
	 *     [0]     0x10000000  Instruction[0]
	 *     [1]     0x10000004  Instruction[1]
	 * </pre>
	 * 
	 * @param start			the starting address of the first instruction
	 * @param end			the address immediately following the last
	 * 						instruction to disassemble
	 * @return an array of instruction instances representing the encoded
	 *         instructions in the specified address range
	 * @throws InstructionAddressException if either the start or the end
	 *                                     address are not aligned to the
	 *                                     instruction size, or if the start
	 *                                     address occurs after the end address
	 * @throws MemoryAddressException if either the start or the end addresses
	 *                                are invalid
	 * @throws DebuggerException if the debugger reports an error that has an
	 *                           underlying cause
	 */
	public Instruction[] disassemble(BigInteger start, BigInteger end)
			throws InstructionAddressException, MemoryAddressException, DebuggerException
	{
		try {
			mapAddressRange(start, end);
		} catch (DebuggerException e) {
			// As in the single-address form, only debugger errors with a cause are rethrown, so a
			// partial mapping still yields an array.
			if (e.getCause() != null)
				throw e;
		}
		// Addresses in blocks that were never cached come back as InvalidInstruction instances
		// rather than null.
		return instructions.getInstructions(start, end);
	}

	/**
	 * Maps all addresses in the range <CODE>[startAddr, endAddr)</CODE> with
	 * instruction instances. Addresses with existing instruction instances are
	 * not re-mapped.
	 * 
	 * @param startAddr		the starting address to map
	 * @param endAddr		the address immediately following the last address
	 * 						to map
	 * @throws InstructionAddressException if any of the addresses in the
	 *                                   specified range are not aligned to
	 *                                   the instruction size, or if the
	 *                                   start address occurs after the end
	 *                                   address
	 * @throws MemoryAddressException if any of the addresses in the specified
	 *                                  range are invalid
	 * @throws DebuggerException if the debugger fails to read the memory
	 */
	public void mapAddressRange(BigInteger startAddr, BigInteger endAddr)
			throws InstructionAddressException, MemoryAddressException, DebuggerException
	{
		Memory.ContentIterator iter;
		BigInteger[] startAddresses;
		BigInteger address;
		BigInteger value;
		int i;

		// Checked before any memory read, so a misaligned or reversed span throws without touching
		// the debugger.
		instructions.checkSpan(startAddr, endAddr);
		// Each reported block is re-read in full, even if only some of its slots were empty;
		// already filled slots are overwritten with freshly decoded instructions.
		startAddresses = instructions.findBlocksWithUnmappedAddresses(startAddr, endAddr);
		if (startAddresses != null) {
			for (i = 0; i < startAddresses.length; i++) {
				// Reads exactly one block of bytes starting at the block base, in
				// instruction-word-sized values.
				iter = debugger.getMemory().getValues(startAddresses[i],
				    startAddresses[i].add(instructions.bytesPerBlockBI),
				    instructions.instrWordSize);
				address = startAddresses[i];
				while (iter.hasNext()) {
					value = iter.nextValue();
					// Non-negative values are decoded; the invalid marker becomes an
					// InvalidInstruction; any other negative value leaves the slot untouched, so
					// it stays unmapped.
					if (value.signum() >= 0)
						instructions.addInstruction(address,
						    instrFactory.createInstruction(address, value));
					else if (value.equals(Memory.INVALID_VALUE))
						instructions.addInstruction(address, new InvalidInstruction(address));
					// The address advances once per value read, so it stays in step with the
					// iterator even when a slot is skipped.
					address = address.add(instructions.instrWordSizeBI);
				}
			}
		}
	}
}
