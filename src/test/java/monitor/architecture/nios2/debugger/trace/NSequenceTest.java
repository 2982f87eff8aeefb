/*
 * Feeds hand-built trace messages to NSequence for a nine-word program at 0x1000 and checks the
 * block list it builds. Repeated loop rounds fold into RepeatBlocks. A trace that does not start
 * where the last one stopped gets a GAP, while one that does is joined to the rounds before it. An
 * interrupt message moves the path to the given exception address. describe renders each block as
 * "start-end" with an exclusive end, as "blockxcount", as a parenthesised sequence or by its type
 * name. The test debugger supplies a disassembler that reads from the array.
 */
package monitor.architecture.nios2.debugger.trace;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.InstructionBlock;
import monitor.architecture.generic.debugger.trace.RepeatBlock;
import monitor.architecture.generic.debugger.trace.SequenceBlock;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.debugger.instruction.NInstructionFactory;
import monitor.misc.NodeLinkedList;

import org.junit.Test;

public class NSequenceTest {
	static final int NOT_TAKEN = NSequence.BRANCH_CONDITIONAL_NOT_TAKEN;
	static final int TAKEN = NSequence.BRANCH_CONDITIONAL_TAKEN;
	/**
	 * ADD never changes the flow and fills every word that is not a branch.
	 */
	static final long ADD = 0x2147883aL;
	/** From 0x1000: a loop from 0x1004 to "bne r2, r0, -20" at 0x1014, with "bne r2, r0, -8" at 0x1008 */
	static final long[] PROGRAM = {ADD, ADD, 0x103ffe1eL, ADD, ADD, 0x103ffb1eL, ADD, ADD, ADD};

	/**
	 * Every factory except the disassembler returns null. The disassembler reads PROGRAM[(address
	 * - 0x1000) / 4], so only addresses 0x1000 to 0x1020 can be disassembled.
	 */
	static class ProgramDebugger extends GDBDebugger {
		ProgramDebugger() { super(new Nios2()); }
		protected Disassembler createDisassembler() {
			return new Disassembler(this, null, 1, 1) {
				public Instruction disassemble(BigInteger address) {
					long word = PROGRAM[(address.intValue() - 0x1000) / 4];
					return new NInstructionFactory().createInstruction(address, BigInteger.valueOf(word));
				}
			};
		}
		protected Symbols createSymbols() { return null; }
		protected SourceCode createSourceCode() { return null; }
		protected Registers createRegisters() { return null; }
		protected Memory createMemory() { return null; }
		protected ExpressionEvaluator createExpressionEvaluator() { return null; }
		protected Breakpoints createBreakpoints() { return null; }
		public boolean resetSystem() { return false; }
	}

	/** The messages of a sync at an address and then of the given branches, first in the low bits */
	static List<Message> trace(long sync, int... branches) {
		// Two bits per branch, with the first branch lowest. For example, (TAKEN, NOT_TAKEN) packs
		// as NOT_TAKEN << 2 | TAKEN.
		long word = 0;
		for (int i = branches.length - 1; i >= 0; i--)
			word = (word << 2) | branches[i];
		return Arrays.asList(new Message(sync, Message.TYPE_SYNC), new Message(word, Message.TYPE_BR));
	}

	/**
	 * Ends are exclusive: 1004-100c holds the instructions at 0x1004 and 0x1008.
	 */
	static String describe(Block block) {
		if (block instanceof InstructionBlock)
			return ((InstructionBlock)block).getStartAddress().toString(16) + "-"
					+ ((InstructionBlock)block).getEndAddress().toString(16);
		if (block instanceof RepeatBlock)
			return describe(((RepeatBlock)block).getBlock()) + "x" + ((RepeatBlock)block).getRepeatCount();
		if (block instanceof SequenceBlock) {
			String s = "";
			for (Block b : ((SequenceBlock)block).getBlocks())
				s += " " + describe(b);
			return "(" + s.substring(1) + ")";
		}
		return block.getType().toString();
	}

	/**
	 * Joins the top-level blocks from head to tail with spaces.
	 */
	static String describe(NSequence seq) {
		String s = "";
		for (NodeLinkedList.Node<Block> n = seq.getList().getHead(); n != null; n = n.getNext())
			s += " " + describe(n.value);
		return s.substring(1);
	}

	@Test
	public void compressesLoopsAcrossTracesAndMarksGaps() throws Exception {
		ProgramDebugger debugger = new ProgramDebugger();
		NSequence seq = new NSequence(debugger, "test");

		// two rounds of three inner rounds, leaving at 0x1018 and stopping at 0x1020
		seq.processTraceMessages(debugger, trace(0x1000, TAKEN, TAKEN, NOT_TAKEN, TAKEN, TAKEN, TAKEN, NOT_TAKEN, NOT_TAKEN),
				BigInteger.valueOf(0x1020), null);
		// The three inner bne outcomes give 1004-100cx3, and then 100c-1018 reaches the outer bne.
		// The fourth outcome takes the outer bne back to 0x1004 for the second round. Its last
		// outcome falls through to 0x1018, and the run stops at 0x1020.
		assertEquals("1000-1004 (1004-100cx3 100c-1018)x2 1018-1020", describe(seq));

		// a trace that does not start where the last one stopped: one round, stopping at 0x1004
		seq.processTraceMessages(debugger, trace(0x1004, TAKEN, TAKEN, NOT_TAKEN, TAKEN), BigInteger.valueOf(0x1004), null);
		// The last trace stopped at 0x1020, so the start at 0x1004 begins a GAP. The outer bne is
		// taken back to 0x1004, where the stop leaves an empty 1004-1004 block.
		assertEquals("1000-1004 (1004-100cx3 100c-1018)x2 1018-1020 GAP (1004-100cx3 100c-1018) 1004-1004",
				describe(seq));

		// one that goes on from there joins the round before it
		seq.processTraceMessages(debugger, trace(0x1004, TAKEN, TAKEN, NOT_TAKEN, TAKEN), BigInteger.valueOf(0x1004), null);
		assertEquals("1000-1004 (1004-100cx3 100c-1018)x2 1018-1020 GAP (1004-100cx3 100c-1018)x2 1004-1004",
				describe(seq));
		// The second block of the list and the block before the tail share one SequenceBlock
		// instance, not equal copies.
		assertSame(((RepeatBlock)seq.getList().getHead().getNext().value).getBlock(),
				((RepeatBlock)seq.getList().getTail().getPrev().value).getBlock());
	}

	@Test
	public void interruptGoesOnAtTheExceptionAddress() throws Exception {
		// The fourth argument is the address where execution goes on after the interrupt.
		ProgramDebugger debugger = new ProgramDebugger();
		NSequence seq = new NSequence(debugger, "test");
		// the instruction at 0x1008 takes an exception; the handler at 0x1010 leaves its bne untaken
		seq.processTraceMessages(debugger, Arrays.asList(new Message(0x1000, Message.TYPE_SYNC),
				new Message(0x1008, Message.TYPE_INTERRUPT), new Message(NOT_TAKEN, Message.TYPE_BR)),
				BigInteger.valueOf(0x1018), BigInteger.valueOf(0x1010));
		// The block ends before 0x1008, the instruction that took the exception. The untaken bne
		// at 0x1014 leads to the stop at 0x1018.
		assertEquals("1000-1008 1010-1018 1018-1018", describe(seq));
	}
}
