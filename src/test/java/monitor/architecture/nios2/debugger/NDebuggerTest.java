package monitor.architecture.nios2.debugger;

import static org.junit.Assert.*;

import java.awt.Color;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import monitor.Logger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointTypes;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.gdb.DebuggerOutput;
import monitor.architecture.nios2.Example;
import monitor.architecture.nios2.Nios2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Debugging sessions on the example program, on the emulated board behind the GDB server's
 * stand-in.
 */
public class NDebuggerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	Nios2 nios2;
	final List<String> errors = new ArrayList<String>();
	/**
	 * Collects the MSG_ERROR messages. Each test checks that this list is empty or holds the one
	 * error it expects.
	 */
	final Logger.Output errorOutput = recorder(errors);
	
	/** An output that keeps the messages it is given in a list. */
	static Logger.Output recorder(final List<String> messages) {
		return new Logger.Output() {
			public void log(Object msgType, String msg, Color color) {
				messages.add(msg);
			}
		};
	}
	
	@Before
	public void loadExample() throws Exception {
		nios2 = Example.compile(folder.getRoot());
		// Registered only after the compile, so only messages from the session are recorded.
		Logger.registerMessageType(Logger.MSG_ERROR, errorOutput, Color.RED);
	}
	
	@After
	public void endSession() {
		// Ends any session a test left open, whether that test passed or failed.
		Logger.unregisterMessageType(Logger.MSG_ERROR, errorOutput);
		if (nios2.getDebugger() != null && nios2.getDebugger().isInSession())
			assertTrue(nios2.endSession());
	}
	
	static BigInteger value(long value) {
		return BigInteger.valueOf(value);
	}
	
	@Test
	public void sessionRunsTheExampleOnTheBoard() throws Exception {
		final List<String> gdbLog = new ArrayList<String>();
		Logger.Output gdbOutput = recorder(gdbLog);
		// GDB responses are recorded only while the session starts. The finally block unregisters
		// the output even if startSession throws.
		Logger.registerMessageType(DebuggerOutput.RESPONSE, gdbOutput, Color.BLACK);
		try {
			assertTrue(errors.toString(), nios2.startSession());
		} finally {
			Logger.unregisterMessageType(DebuggerOutput.RESPONSE, gdbOutput);
		}
		// the server's output and the traffic go to the GDB server log
		assertTrue(gdbLog.toString(), gdbLog.contains("Listening on port 2399 for connection from GDB"));
		assertTrue(gdbLog.toString(), gdbLog.contains("-> OK"));
		NDebugger debugger = (NDebugger) nios2.getDebugger();
		// the trace reads the board in a thread of its own after each step
		debugger.getTrace().setEnabled(false);
		Registers registers = debugger.getRegisters();
		assertEquals(value(0xC8000000L), registers.getValue(NRegisters.PC));
		
		// movia r4, numbers takes two steps
		debugger.singleStepExec();
		debugger.singleStepExec();
		BigInteger numbers = registers.getValue(4);
		// Each of movia's two words is 4 bytes, so the PC moves from 0xC8000000 to 0xC8000008.
		assertEquals(value(0xC8000008L), registers.getValue(NRegisters.PC));
		assertEquals(value(3), debugger.readMemoryValues(numbers, 1, 4)[0]);
		// a watch reads the bytes of a word in the CPU's order: "He" of the message
		Expression watch = new Expression();
		assertTrue(watch.setExpressionString("mem8(0xC0000018) + mem16(0xC0000018)"));
		// 0x48 is 'H' and 0x65 is 'e'. With 'H' in the low byte, the halfword is 0x6548, and the
		// sum is 0x6590.
		assertEquals(value(0x48 + 0x6548), watch.evaluate());
		// a logical not takes a comparison's result
		assertTrue(watch.setExpressionString("!(r4 < 0xC0000000)"));
		assertEquals(true, watch.evaluate());
		
		BigInteger print = debugger.getSymbols().lookupAddress("print");
		debugger.getBreakpoints().addBreakpoint(0, print);
		debugger.continueExec();
		assertEquals(print, registers.getValue(NRegisters.PC));
		// At print, sum has returned: r2 holds 39, and r5 has counted down to 0. Five 4-byte
		// numbers take 20 bytes, so total lies at numbers + 20.
		assertEquals(value(39), registers.getValue(2));
		assertEquals(value(0), registers.getValue(5));
		// total, after the numbers
		assertEquals(value(39), debugger.readMemoryValues(numbers.add(value(20)), 1, 4)[0]);
		
		debugger.writeMemoryValues(numbers, new BigInteger[] { value(0x12345678L) }, 4);
		// Only the lowest-addressed byte of 0x12345678 is read back, and that byte is 0x78.
		assertEquals(value(0x78), debugger.readMemoryValues(numbers, 1, 1)[0]);
		registers.setValue(7, value(0xCAFEL));
		assertEquals(value(0xCAFEL), debugger.readRegisterValue(7));
		
		// the reset moves the PC away from the breakpoint, to the board's reset address
		assertTrue(nios2.resetSystem());
		assertFalse(print.equals(registers.getValue(NRegisters.PC)));
		// After the reset, the Registers view agrees with the PC the debugger reads.
		assertEquals(debugger.readRegisterValue(NRegisters.PC), registers.getValue(NRegisters.PC));
		
		// Reconnect loads the program again
		assertTrue(nios2.endSession());
		assertTrue(errors.toString(), nios2.restartSession());
		// The restart reloads the program, so the PC is back at _start and the 0x12345678 written
		// above is gone.
		assertEquals(value(0xC8000000L), registers.getValue(NRegisters.PC));
		assertEquals(value(3), debugger.readMemoryValues(numbers, 1, 4)[0]);
		
		// Run until stops where its condition, on registers named as the Registers window names
		// them, is met: in the third round of the sum's loop
		debugger.getTrace().setEnabled(false);
		Expression condition = new Expression();
		assertTrue(condition.setExpressionString("r5 == 2 && ra != 0"));
		debugger.runUntilExec(condition);
		assertEquals(value(2), registers.getValue(5));
		// After three rounds, r2 = 3 + 5 + 7 = 15, and 2 of the five words are left.
		assertEquals(value(15), registers.getValue(2));
		assertTrue(errors.toString(), errors.isEmpty());
	}
	
	@Test
	public void watchpointsStopContinueAndRunUntil() throws Exception {
		final List<String> breaks = new ArrayList<String>();
		Logger.Output breakOutput = recorder(breaks);
		Logger.registerMessageType(DebuggerOutput.BREAKPOINT, breakOutput, Color.RED);
		try {
			assertTrue(errors.toString(), nios2.startSession());
			NDebugger debugger = (NDebugger) nios2.getDebugger();
			debugger.getTrace().setEnabled(false);
			Registers registers = debugger.getRegisters();
			Breakpoints breakpoints = debugger.getBreakpoints();
			// total lies 5 × 4 = 20 bytes after numbers, and the message starts 4 bytes after
			// total.
			BigInteger numbers = value(0xC0000000L);
			BigInteger total = value(0xC0000014L);
			BigInteger done = debugger.getSymbols().lookupAddress("done");
			breakpoints.addBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, done);
			
			// the load of the third number stops Continue in the sum's loop, before its add
			Breakpoint read = breakpoints.addBreakpoint(BreakpointTypes.TYPE_READ_WATCHPOINT, numbers.add(value(8)));
			debugger.continueExec();
			// r3 has loaded the third number, 7, and r2 still holds 3 + 5 before the add.
			assertEquals(value(7), registers.getValue(3));
			assertEquals(value(3 + 5), registers.getValue(2));
			assertEquals(breaks.toString(), 1, breaks.size());
			assertTrue(breaks.get(0), breaks.get(0).matches("BREAK: Program break @ 0x[0-9a-f]{8} \\(possible watchpoint\\)"));
			
			// disabled, it lets the run go on; a write of total stops Run until
			read.setEnabled(false);
			Breakpoint write = breakpoints.addBreakpoint(BreakpointTypes.TYPE_WRITE_WATCHPOINT, total);
			Expression never = new Expression();
			assertTrue(never.setExpressionString("r2 == 1000"));
			// This condition is never met, so only the watchpoint can stop the run.
			debugger.runUntilExec(never);
			assertEquals(2, breaks.size());
			assertTrue(breaks.get(1), breaks.get(1).endsWith(" (possible watchpoint)"));
			// The stop comes after the write, so total already holds 39.
			assertEquals(value(39), debugger.readMemoryValues(total, 1, 4)[0]);
			
			// removed, it lets the run go on; the print's read of the message stops Continue
			breakpoints.removeBreakpoint(write);
			Breakpoint access = breakpoints.addBreakpoint(BreakpointTypes.TYPE_ACCESS_WATCHPOINT, total.add(value(4)));
			debugger.continueExec();
			assertEquals(3, breaks.size());
			assertTrue(breaks.get(2), breaks.get(2).endsWith(" (possible watchpoint)"));
			// r3 holds 'H', the first byte of the message.
			assertEquals(value('H'), registers.getValue(3));
			breakpoints.removeBreakpoint(access);
			debugger.continueExec();
			assertEquals(done, registers.getValue(NRegisters.PC));
			// A stop at an instruction breakpoint is reported without "(possible watchpoint)".
			// 0xc8000028 is done's address.
			assertEquals(breaks.get(3), "BREAK: Program break @ 0xc8000028", breaks.get(3));
			assertTrue(errors.toString(), errors.isEmpty());
		} finally {
			Logger.unregisterMessageType(DebuggerOutput.BREAKPOINT, breakOutput);
		}
	}
	
	@Test
	public void loadFailsWithAMessage() throws Exception {
		String srec = nios2.getProgramConfig().getSRECFileName();
		nios2.getSystemConfig().setCable("Other-Board [usb-0]");
		// Each failure must log exactly one error. Only its start is fixed, so only the start is
		// compared.
		assertLoadFails("ERROR: nios2-gdb-server has stopped. (Error: there is no cable named");
		nios2.getSystemConfig().setCable("Emulated-Board [qemu-0]");
		// With the cable restored, the wrong hub instance ID is now the only thing that fails.
		nios2.getSystemConfig().setCPUDeviceJTAGHubInstanceID(1);
		assertLoadFails("ERROR: nios2-gdb-server has stopped. (Error: ");
		// Restored, so that only the missing SREC file fails.
		nios2.getSystemConfig().setCPUDeviceJTAGHubInstanceID(0);
		nios2.getProgramConfig().setSRECFileName(srec + ".missing");
		assertLoadFails("ERROR: Could not load program " + srec + ".missing. (");
	}
	
	void assertLoadFails(String message) {
		errors.clear();
		assertFalse(nios2.startSession());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).startsWith(message));
	}
}
