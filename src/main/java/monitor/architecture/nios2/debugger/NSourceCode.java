package monitor.architecture.nios2.debugger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.nios2.Nios2;

/**
 * Fills sourceCodeMap from the disassembly of the program's ELF file, keyed by the address at
 * which each block of source lines begins.
 */
public class NSourceCode extends SourceCode {
	private NDebugger debugger;
	
	/** The regular expression for parsing the section labels from the output of objdump */
	private static final Pattern OBJDUMP_OUTPUT_SECTION_LABEL = Pattern.compile("^Disassembly of section (.+?):$");
	
	/** The regular expression for parsing the labels output by nios2-elf-objdump before each sequence of instructions */
	private static final Pattern OBJDUMP_OUTPUT_LABEL = Pattern.compile("^[a-fA-F0-9]{8} <[\\w.-]+>:$");
	
	/** The regular expression for parsing each instruction output by nios2-elf-objdump */
	private static final Pattern OBJDUMP_OUTPUT_INSTRUCTION = Pattern.compile("^\\s+([a-fA-F0-9]{1,8}):\t[a-fA-F0-9]{8}\\s\t");
	
	/** The regular express for parsing out any errors output by nios2-elf-objdump */
	private static final Pattern OBJDUMP_OUTPUT_ERROR = Pattern.compile("^nios2-elf-objdump: ");
	
	/** All tabs in a line of source code should be converted to 4 spaces, to ensure consistency accross devices */
	private static final Pattern TAB_PATTERN = Pattern.compile("\t");
	
	//----------------------------------------------------------------------------------------------------

	public NSourceCode(NDebugger debugger) {
		super(debugger);
		this.debugger = debugger;
	}

	@Override
	public boolean importSourceCode() {
		Nios2 architecture = (Nios2)debugger.getArchitecture();
		String programELF = architecture.getProgramConfig().getELFFileName();
		
		if(programELF == null)
			return false;
		
		try
		{
			File programELFFile = new File(programELF);
			
			// Launch process to disassemble contents of the ELF file
			ProcessBuilder procBuilder = architecture.executeCommand(composeObjdumpExecCommand(programELFFile.getName()));
			// Runs objdump from the ELF's own directory, which affects how relative source paths
			// in the debug info resolve.
			procBuilder.directory(programELFFile.getParentFile());
			Process objdumpProc = procBuilder.start();
			
			BufferedReader objdumpOut = new BufferedReader(new InputStreamReader(objdumpProc.getInputStream()));
			String nextLine;
			
			boolean objdumpError = false;
			
			// The first 3 lines of output from objdump are irrelevant
			nextLine = objdumpOut.readLine();
			for(int i = 0; i < 3 && nextLine != null; i++, nextLine = objdumpOut.readLine())
			{
				// Check if we are reading an error that we need to report
				if(OBJDUMP_OUTPUT_ERROR.matcher(nextLine).lookingAt())
				{
					Logger.error(nextLine);
					objdumpError = true;
				}
			}
			
			// Maintain a list of strings that represents a line of source code
			Vector<String> currentSourceCodeOutput = new Vector<String>();
			
			Matcher m;
			while(nextLine != null)
			{
				// Source lines printed by objdump -S come before the instructions they compile to,
				// so the lines gathered so far are keyed by the address of the first instruction
				// after them.
				if(!objdumpError && (m = OBJDUMP_OUTPUT_INSTRUCTION.matcher(nextLine)).lookingAt())
				{
					// Consecutive instructions with no new source lines between them add nothing,
					// so only the first one in a run creates an entry.
					if(currentSourceCodeOutput.size() > 0)
					{
						// Extract from the front the address value from which this line of source code starts
						BigInteger address = new BigInteger(m.group(1), 16);
						// Map the address to the output piped from objdump
						sourceCodeMap.put(address, currentSourceCodeOutput.toArray(new String[currentSourceCodeOutput.size()]));
						// Clearing after copying to an array keeps the stored entry apart from the
						// buffer that is reused for the next block.
						currentSourceCodeOutput.clear();
					}
				}
				else if(!objdumpError && (m = OBJDUMP_OUTPUT_LABEL.matcher(nextLine)).lookingAt())
				{
					// Ignore any labels output by objdump
				}
				else if((m = OBJDUMP_OUTPUT_SECTION_LABEL.matcher(nextLine)).lookingAt())
				{
					// Skip the line that follows the section label
					objdumpOut.readLine();
				}
				else if((m = OBJDUMP_OUTPUT_ERROR.matcher(nextLine)).lookingAt())
				{
					// An error has occurred in objdump
					Logger.error(nextLine);
					// Once an error is seen, later lines are still read so the pipe drains, but
					// only section labels and further errors are acted on; nothing more is
					// imported.
					objdumpError = true;
				}
				else
				{
					// Import all other lines as source code output
					// Change tabs to spaces to ensure consistency
					if(!objdumpError)
					{
						nextLine = TAB_PATTERN.matcher(nextLine).replaceAll("    ");
						currentSourceCodeOutput.add(nextLine);
					}
				}
				
				nextLine = objdumpOut.readLine();
			}
			
			// Close the pipe
			objdumpOut.close();
			
			// Lines gathered after the last instruction are never mapped, because an entry is made
			// only when an instruction follows.
			return !objdumpError;
		}
		catch (Exception e) {
			Logger.error("ERROR: Error running nios2-elf-objdump. (" + e + ")");
		}
		
		return false;
	}
	
	//----------------------------------------------------------------------------------------------------
	
	private static String[] composeObjdumpExecCommand(String programELFFileName) {
		return new String[] {
				"nios2-elf-objdump",
				"-d",
				"-S",
				programELFFileName
			};
	}
}
