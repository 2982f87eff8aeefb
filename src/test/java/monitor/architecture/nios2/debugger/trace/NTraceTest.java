package monitor.architecture.nios2.debugger.trace;

import static org.junit.Assert.*;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.trace.Block;
import monitor.architecture.generic.debugger.trace.InstructionBlock;
import monitor.architecture.generic.debugger.trace.RepeatBlock;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.nios2.Example;
import monitor.architecture.nios2.Nios2;
import monitor.misc.NodeLinkedList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The trace of a session of the example program, read from the emulated board.
 */
public class NTraceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void continueOverTheLoopGivesARepeatBlock() throws Exception {
		// compile also makes this Nios2 the global architecture and builds the program before the
		// session starts.
		Nios2 nios2 = Example.compile(folder.getRoot());
		assertTrue(nios2.startSession());
		try {
			Debugger debugger = nios2.getDebugger();
			// Type 0 is the instruction breakpoint type used here on the print routine.
			debugger.getBreakpoints().addBreakpoint(0, debugger.getSymbols().lookupAddress("print"));
			debugger.continueExec();
			// The trace is read from the board after the stop, in another thread, so this waits up
			// to 200 × 50 ms for debug actions to finish.
			for (int i = 0; i < 200 && debugger.areDebugActionsInProgress(); i++)
				Thread.sleep(50);
			assertFalse(debugger.areDebugActionsInProgress());
			RepeatBlock loop = null;
			// Keeps the last RepeatBlock in the PURE sequence, which is taken to be the sum loop.
			for (NodeLinkedList.Node<Block> node = debugger.getTrace().getSequence(Trace.SequenceType.PURE).getList().getHead();
				 node != null; node = node.getNext()) {
				if (node.value instanceof RepeatBlock)
					loop = (RepeatBlock) node.value;
			}
			assertNotNull(loop);
			// sum_loop: five rounds of its five instructions, up to the ret after them
			assertEquals(5, loop.getRepeatCount());
			InstructionBlock body = (InstructionBlock) loop.getBlock();
			assertEquals(debugger.getSymbols().lookupAddress("sum_loop"), body.getStartAddress());
			// With exclusive ends, five 4-byte instructions from sum_loop end just before
			// 0xC8000044.
			assertEquals(BigInteger.valueOf(0xC8000044L), body.getEndAddress());
		}
		finally {
			// Ends the session even when an assertion fails.
			nios2.endSession();
		}
	}
}
