package monitor.architecture.nios2.debugger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.debugger.gdb.DebuggerOutput;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.architecture.nios2.debugger.instruction.NInstructionFactory;
import monitor.architecture.nios2.debugger.trace.NTrace;

/**
 * The Nios II debugger. Loading a program starts nios2-gdb-server for the configured cable and CPU,
 * connects to it, writes the program's SREC file into the board's memory and sets the program
 * counter to the program's entry address.
 */
public class NDebugger extends GDBDebugger {
	/** The line nios2-gdb-server prints once it accepts a connection from GDB */
	private static final String GDB_SERVER_LISTENING = "Listening on port ";
	
	/** How long to wait for nios2-gdb-server to listen, in seconds */
	private static final int GDB_SERVER_TIMEOUT = 20;
	
	/** The monitor command that resets the system ("system_reset" in hexadecimal) */
	private static final String SYSTEM_RESET_COMMAND = "qRcmd,73797374656d5f7265736574";
	
	/** The names by which expressions read the registers: the names of the register set */
	private static final List<ExpressionEvaluator.RegisterNameMapping> REGISTER_NAME_MAPPINGS =
		new ArrayList<ExpressionEvaluator.RegisterNameMapping>();
	
	static {
		// The mapping's index is the register number, so expressions read register reg by its
		// name.
		for (int reg = 0; reg < NRegisters.REGISTER_COUNT; reg++)
			REGISTER_NAME_MAPPINGS.add(new ExpressionEvaluator.RegisterNameMapping(NRegisters.getRegisterName(reg), reg));
	}
	
	/** The running nios2-gdb-server, or null */
	private Process gdbServerProc;
	
	/** The last line output by nios2-gdb-server */
	private volatile String gdbServerLastLine;
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public NDebugger(Nios2 nios2) {
		super(nios2);
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	@Override
	protected Symbols createSymbols() {
		return new NSymbols(this);
	}
	
	@Override
	protected SourceCode createSourceCode() {
		return new NSourceCode(this);
	}
	
	@Override
	protected Registers createRegisters() {
		return new NRegisters(this);
	}
	
	@Override
	protected Memory createMemory() {
		return new Memory(this);
	}
	
	@Override
	protected Disassembler createDisassembler() {
		return new Disassembler(this, new NInstructionFactory());
	}
	
	@Override
	protected ExpressionEvaluator createExpressionEvaluator() {
		return new ExpressionEvaluator(this) {
			@Override
			protected List<RegisterNameMapping> getRegisterNameMappings() {
				return REGISTER_NAME_MAPPINGS;
			}
		};
	}
	
	@Override
	protected Breakpoints createBreakpoints() {
		return new Breakpoints(this);
	}
	
	@Override
	protected Terminal createTerminal() {
		return new NTerminal(this);
	}
	
	@Override
	protected Trace createTrace() {
		return new NTrace(this);
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	/**
	 * Starts nios2-gdb-server, connects to it and writes the program into the board. On failure
	 * nothing is left running.
	 */
	public boolean loadProgram() {
		if (!startGDBServer())
			return false;
		
		// Connecting only after the server listens. On failure the connection is dropped before
		// the server is stopped.
		if (!createConnection(0) || !downloadProgram()) {
			disconnectConnection();
			stopGDBServer();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Runs after loadProgram, on the board the program was written to.
	 */
	@Override
	public boolean startSession() {
		// loadProgram left the server running, so a failure here stops it too.
		if (!initDebuggerObjects()) {
			disconnectConnection();
			stopGDBServer();
			return false;
		}
		
		return super.startSession();
	}
	
	@Override
	public boolean endSession() {
		// The server is stopped only when the base session end succeeds; otherwise it keeps
		// running.
		if (!super.endSession())
			return false;
		
		stopGDBServer();
		return true;
	}
	
	@Override
	public boolean resetSystem() {
		try {
			String response = gdbConn.sendCommand(SYSTEM_RESET_COMMAND);
			
			// A missing reply and any reply other than "OK" both count as failure.
			if (response == null || !response.equals("OK")) {
				Logger.error("ERROR: Could not reset the system. See GDB log for more details.");
				return false;
			}
			
			// the reset has changed the registers, the PC is at the reset address
			registers.refreshAllValues();
		}
		catch (DebuggerException e) {
			Logger.error("ERROR: Could not reset the system. (" + e + ")");
			return false;
		}
		
		// Listeners hear of the reset only after it succeeded and the registers were read again.
		onSystemReset();
		return true;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	/**
	 * Starts nios2-gdb-server and waits until it listens for GDB. Every line the server outputs goes
	 * to the GDB server log.
	 */
	private boolean startGDBServer() {
		Nios2 nios2 = (Nios2)arch;
		// The reader puts true when the server listens and always false when its output ends. The
		// first value decides.
		final BlockingQueue<Boolean> listening = new LinkedBlockingQueue<Boolean>();
		
		try {
			gdbServerProc = nios2.executeCommand(composeGDBServerExecCommand(nios2.getSystemConfig())).start();
		}
		catch (IOException e) {
			Logger.error("ERROR: Could not start nios2-gdb-server. (" + e + ")");
			return false;
		}
		
		final BufferedReader serverOut = new BufferedReader(new InputStreamReader(gdbServerProc.getInputStream()));
		// Reset so that an error does not show a line from an earlier server.
		gdbServerLastLine = "";
		
		// Read the server output for as long as the server runs
		Thread serverOutThread = new Thread() {
			@Override
			public void run() {
				String line;
				
				try {
					while ((line = serverOut.readLine()) != null) {
						Logger.log(DebuggerOutput.RESPONSE, line);
						// volatile because the reader thread writes it and the starting thread
						// reads it for the error message.
						gdbServerLastLine = line;
						
						if (line.startsWith(GDB_SERVER_LISTENING))
							listening.add(true);
					}
				}
				catch (IOException e) {
					// The server has ended
				}
				
				// Also sent after a true. That value is then never read, and the queue is local.
				listening.add(false);
			}
		};
		serverOutThread.setDaemon(true);
		serverOutThread.start();
		
		Boolean ready;
		
		try {
			// poll gives null on timeout. An interrupt is treated the same way below.
			ready = listening.poll(GDB_SERVER_TIMEOUT, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {
			ready = null;
		}
		
		if (ready == null) {
			Logger.error("ERROR: nios2-gdb-server did not start listening within " + GDB_SERVER_TIMEOUT + " seconds.");
			// Destroying the server ends its output, and so the reader thread.
			stopGDBServer();
			return false;
		}
		else if (!ready) {
			Logger.error("ERROR: nios2-gdb-server has stopped. (" + gdbServerLastLine + ")");
			stopGDBServer();
			return false;
		}
		
		return true;
	}
	
	private void stopGDBServer() {
		// Requires a started server, since gdbServerProc is dereferenced; it is null once this
		// returns.
		gdbServerProc.destroy();
		
		try {
			// Waits until the process has exited, so the server and the TCP port it listened on
			// are gone before this returns.
			gdbServerProc.waitFor();
		}
		catch (InterruptedException e) {
			// Nothing needs to be done here
		}
		
		gdbServerProc = null;
	}
	
	/**
	 * Writes the data records (S1, S2, S3) of the program's SREC file into memory and sets the PC
	 * to the entry address of the end record (S7, S8, S9).
	 */
	private boolean downloadProgram() {
		String srecFileName = ((Nios2)arch).getProgramConfig().getSRECFileName();
		
		try {
			BufferedReader srec = new BufferedReader(new FileReader(srecFileName));
			String line;
			
			try {
				while ((line = srec.readLine()) != null) {
					// Blank lines and any text not starting with 'S' are skipped.
					if (line.length() < 2 || line.charAt(0) != 'S')
						continue;
					
					int addressSize;
					
					// S1 and S9 have 2 address bytes, S2 and S8 have 3, S3 and S7 have 4.
					switch (line.charAt(1)) {
					case '1':
					case '9':
						addressSize = 2;
						break;
						
					case '2':
					case '8':
						addressSize = 3;
						break;
						
					case '3':
					case '7':
						addressSize = 4;
						break;
						
					default:
						// the other records hold no program data
						continue;
					}
					
					// the count covers the address, data and checksum bytes
					int count = Integer.parseInt(line.substring(2, 4), 16);
					// Two hex digits per byte, starting after the type and count.
					BigInteger address = new BigInteger(line.substring(4, 4 + addressSize*2), 16);
					
					// S7, S8 and S9 end the file and hold the entry address. S1 to S3 hold data.
					if (line.charAt(1) >= '7') {
						// Every end record sets the PC, so the last one read wins.
						writeRegisterValue(NRegisters.PC, address);
					}
					else {
						// "S1130000" has count 0x13 = 19; minus 2 address bytes and the checksum
						// byte gives 16 data bytes.
						BigInteger[] data = new BigInteger[count - addressSize - 1];
						
						for (int i = 0, offset = 4 + addressSize*2; i < data.length; i++, offset += 2)
							data[i] = new BigInteger(line.substring(offset, offset + 2), 16);
						
						// Written one byte per value, at the record's address.
						writeMemoryValues(address, data, 1);
					}
				}
			}
			finally {
				srec.close();
			}
			
			Logger.info("Program loaded from " + srecFileName + ".");
			return true;
		}
		catch (Exception e) {
			Logger.error("ERROR: Could not load program " + srecFileName + ". (" + e + ")");
		}
		
		return false;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private static String[] composeGDBServerExecCommand(SystemConfig sysConfig) {
		// Listens on the default port of Connection, so that createConnection finds the server
		// there.
		return new String[] {
				"nios2-gdb-server",
				"--cable",
				sysConfig.getCable(),
				"--instance",
				String.valueOf(sysConfig.getCPUDeviceJTAGHubInstanceID()),
				"--tcpport",
				String.valueOf(Connection.DEFAULT_TCP_PORT_NUMBER)
			};
	}
}
