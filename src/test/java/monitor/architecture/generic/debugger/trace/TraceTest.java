/*
 * Checks that Trace processes the trace where each single step and each continue ends, and that it
 * brackets the processing with the debugger's action hooks and its listeners' start and complete
 * calls. NoDebugger is a GDBDebugger with no parts whose action hooks, like the trace's
 * doTraceProcessing override and listener, append to one shared queue. update() reads five events
 * from that queue, so each assertion sees the full order of one update. A disabled trace adds no
 * events.
 */
package monitor.architecture.generic.debugger.trace;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.TraceListener;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;

import org.junit.Test;

public class TraceTest {
	/**
	 * A blocking queue so update() can wait for events added by whatever thread runs the update.
	 */
	final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

	class NoDebugger extends GDBDebugger {
		/**
		 * No architecture and, through the create methods below, no symbols, registers, memory or
		 * other parts.
		 */
		NoDebugger() { super(null); }
		protected void onDebugActionStart() { events.add("action start"); }
		protected void onDebugActionEnd() { events.add("action end"); }
		protected Symbols createSymbols() { return null; }
		protected SourceCode createSourceCode() { return null; }
		protected Registers createRegisters() { return null; }
		protected Memory createMemory() { return null; }
		protected Disassembler createDisassembler() { return null; }
		protected ExpressionEvaluator createExpressionEvaluator() { return null; }
		protected Breakpoints createBreakpoints() { return null; }
		public boolean resetSystem() { return false; }
	}

	/** The events of the update that the last debug event started */
	String update() throws InterruptedException {
		String update = "";
		// poll gives null after five seconds without an event, so a missing event shows as "null"
		// in the string instead of hanging the test.
		for (int i = 0; i < 5; i++)
			update += events.poll(5, TimeUnit.SECONDS) + "; ";
		return update;
	}

	@Test
	public void processesTheTraceWhereStepsAndContinuesEnd() throws Exception {
		Debugger debugger = new NoDebugger();
		Trace trace = new Trace(debugger) {
			protected Sequence createSequence(String name) {
				return new Sequence(name) {};
			}
			protected void doTraceProcessing(Block gapMarker, Block newGapBlock) {
				// Records the gap marker's type and the new gap block's type, or null when there
				// is none.
				events.add(gapMarker.getType() + " " + (newGapBlock == null ? null : newGapBlock.getType()));
			}
		};
		trace.addTraceListener(new TraceListener() {
			public void onTraceUpdateStart(Trace trace) { events.add("start"); }
			public void onTraceUpdateComplete(Trace trace) { events.add("complete"); }
		});
		trace.launch();
		assertTrue(trace.isEnabled());

		trace.onSingleStepStart(debugger);
		trace.onSingleStepEnd(debugger);
		assertEquals("action start; start; SINGLE_STEP_COMMAND null; complete; action end; ", update());
		trace.onContinueStart(debugger);
		trace.onContinueEnd(debugger, false);
		// A continue that ended without a user halt yields a BREAKPOINT gap block, while a single
		// step yields none.
		assertEquals("action start; start; CONTINUE_COMMAND BREAKPOINT; complete; action end; ", update());
		trace.onContinueStart(debugger);
		trace.onContinueEnd(debugger, true);
		// A continue ended by the user yields a USER_HALT gap block.
		assertEquals("action start; start; CONTINUE_COMMAND USER_HALT; complete; action end; ", update());
		// Each action start was matched by its end, so no debug action remains in progress.
		assertFalse(debugger.areDebugActionsInProgress());

		trace.setEnabled(false);
		trace.onSingleStepStart(debugger);
		trace.onSingleStepEnd(debugger);
		// Checked at once: a disabled trace starts no update and calls neither the debugger's
		// hooks nor the listener.
		assertTrue(events.isEmpty());
	}
}
