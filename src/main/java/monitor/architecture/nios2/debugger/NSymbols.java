package monitor.architecture.nios2.debugger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.nios2.Nios2;

/**
 * Fills symToAddrMap and addrToSymMap with the text (code) symbols listed by nm for the program's
 * ELF file.
 */
public class NSymbols extends Symbols {
	private NDebugger debugger;
	
	/** The regular expression for parsing each symbol output by nios2-elf-nm (address, type, and symbol name) */
	private static final Pattern NM_OUTPUT_PATTERN = Pattern.compile("((?:[a-fA-F0-9]{8})|(?: {8})) (\\w|\\?) ([\\w.-]+)");
	
	/** The regular expression for eliminating errors from the output of nios2-elf-nm */
	private static final Pattern NM_ERROR_PATTERN = Pattern.compile("nios2-elf-nm: .+");
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public NSymbols(NDebugger debugger) {
		super(debugger);
		this.debugger = debugger;
	}

	@Override
	public boolean importSymbols() {
		Nios2 architecture = (Nios2)debugger.getArchitecture();
		String programELF = architecture.getProgramConfig().getELFFileName();
		
		if(programELF == null)
			return false;
		
		try
		{			
			// Launch process to extract symbols from the ELF file
			Process symProc = architecture.executeCommand(composeNmExecCommand(programELF)).start();
			
			// Build a mapping of symbol names to addresses
			String nextLine;
			BufferedReader nmOut = new BufferedReader(new InputStreamReader(symProc.getInputStream()));
			Matcher m;
			boolean error = false;
			
			while((nextLine = nmOut.readLine()) != null)
			{
				// matches() needs the whole line to fit the pattern; undefined symbols print eight
				// spaces as their address.
				if((m = NM_OUTPUT_PATTERN.matcher(nextLine)).matches())
				{
					// Store the symbol only if it's a function
					if(m.group(2).equalsIgnoreCase("t"))
					{
						// Only 't' or 'T' entries reach this point, and those always carry eight
						// hex digits, so the parse here does not see the blank address form.
						BigInteger address = new BigInteger(m.group(1), 16);
						String symbolName = m.group(3);
						
						symToAddrMap.put(symbolName, address);
						// A name or address seen twice keeps only its last pairing in each map.
						addrToSymMap.put(address, symbolName);
					}
				}
				else if(NM_ERROR_PATTERN.matcher(nextLine).matches())
				{
					// An error has occurred in nios2-elf-nm
					Logger.error(nextLine);
					error = true;
				}
				else
				{
					// The output from nm doesn't match the expected form
					Logger.error("ERROR: Output from nios2-elf-nm does not match expected pattern. (" + nextLine + ")");
					error = true;
					// Any line that is neither a symbol nor an nm error stops the import at once;
					// symbols stored before that point remain in the maps.
					break;
				}
			}
			
			// Close the pipe
			nmOut.close();
			return !error;
		}
		catch (Exception e) {
			Logger.error("ERROR: Error running nios2-elf-nm. (" + e + ")");
		}
		
		return false;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private static String[] composeNmExecCommand(String programELFFileName) {
		return new String[] {
				"nios2-elf-nm",
				"-p",
				programELFFileName
			};
	}

}
