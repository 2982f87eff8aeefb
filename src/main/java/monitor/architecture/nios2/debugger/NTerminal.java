package monitor.architecture.nios2.debugger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;

/**
 * Terminal backed by an external nios-monitor-terminal process reached through stdin and stdout.
 */
public class NTerminal extends Terminal {
	protected OutputStream termOut;
	protected BufferedInputStream termIn;
	
	// ----------------------------------------------------------------------------------------------------

	public NTerminal(Debugger debugger) {
		super(debugger);
	}
	
	// ----------------------------------------------------------------------------------------------------
	
	@Override
	public boolean launch() {
		if(!super.launch())
			return false;
		
		// Runs after the backend is up and discards any characters already waiting in the JTAG
		// UART, so stale output is not shown.
		clearAllCharacters((Nios2)debugger.getArchitecture());
		return true;
	}
	
	@Override
	protected boolean launchBackend() {
		Nios2 architecture = (Nios2)debugger.getArchitecture();
		
		// Launch the nios-monitor-terminal only if a terminal device exists in the system
		if(architecture.getSystemConfig().getTerminalDevice() != null)
		{
			Process proc;
			
			try {
				// Launch nios-monitor-terminal
				proc = architecture.executeCommand(composeTerminalExecCommand(architecture)).start();
			}
			catch (IOException e) {
				Logger.error("ERROR: Could not start nios2-monitor-terminal.exe. (" + e + ")");
				return false;
			}
			
			// Setup the input and output streams to the backend
			termIn = new BufferedInputStream(proc.getInputStream());
			termOut = proc.getOutputStream();
		}

		// Returns true even when there is no terminal device; the streams then stay null.
		return true;
	}
	
	@Override
	protected BufferedInputStream getInputStream() {
		return termIn;
	}

	@Override
	protected OutputStream getOutputStream() {
		return termOut;
	}

	@Override
	protected void stopBackend() {
		try {
			// Signal the terminal to stop by passing it a break character
			termOut.write(3); // Ctrl+C
			termOut.flush();
		} catch(IOException e) {
			// Nothing needs to be done here
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	protected void clearAllCharacters(Nios2 nios) {
		PTFFile systemPTF = nios.getSystemConfig().getSystemPTF();
		String terminal = nios.getSystemConfig().getTerminalDevice();
		String baseAddrExpr = "SYSTEM\\MODULE " + terminal +"\\SLAVE avalon_jtag_slave\\SYSTEM_BUILDER_INFO\\Base_Address";
		
		String baseAddrStr;
		BigInteger baseAddr;
		BigInteger data[] = null;
		
		try {
			baseAddrStr = systemPTF.getPropertyAt(baseAddrExpr);
		}
		catch(IllegalArgumentException e) {
			// If exception is thrown, no characters to clear
			return;
		}
		
		try {
			// substring(2) drops a two-character prefix such as "0x" in front of the hex base
			// address.
			baseAddr = new BigInteger(baseAddrStr.substring(2), 16);
		}
		catch(NumberFormatException e) {
			// If exception is thrown, no characters to clear
			return;
		}
		
		// Loop until the characters are cleared or a read fails
		for(;;)
		{
			try {
				// Read the RAVAIL value from the data register
				data = debugger.readMemoryValues(baseAddr, 1, 4);
				// RAVAIL is stored as the high-order 16 bits of the data register
				int availCharacters = data[0].shiftRight(16).intValue() & 0xFFFF;
				
				// Read RAVAIL number of times to clear all of the available characters
				for(int i = 0; i < availCharacters; i++)
					debugger.readMemoryValues(baseAddr, 1, 4);
				
				// All available characters have been cleared
				break;
			}
			catch (DebuggerException e) {
				// If exception is thrown, characters cannot be cleared
				return;
			}
		}
	}
	
	// ----------------------------------------------------------------------------------------------------
	
	private static String[] composeTerminalExecCommand(Nios2 nios2) {
		return new String[] {
				nios2.getNiosInstallDir() + File.separator + "bin" + File.separator + "monitor" + File.separator + "bin" + File.separator + "nios-monitor-terminal.exe",
				nios2.getSystemConfig().getCable(),
				String.valueOf(nios2.getSystemConfig().getTerminalDeviceID())
			};
	}
}
