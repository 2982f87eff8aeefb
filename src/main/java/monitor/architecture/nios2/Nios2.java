package monitor.architecture.nios2;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Endianess;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.config.CachedCableStrings;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.misc.Tree;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class Nios2 extends Architecture {
	private NUserInterface ui;
	
	private String quartusRootDir;
	private String niosRootDir;
	private CachedCableStrings cableStrings;
	
	private SystemConfig sysConfig;
	private ProgramConfig progConfig;
	
	private String configFileName;
	private boolean configChanged;
	
	// build output
	private final static String SEPARATOR_CHARS =
		"/" + Pattern.quote(File.separator);
	/**
	 * The pattern matches an optional opening quote, then a drive letter and colon, then one or
	 * more separator-plus-name components, then the same quote again through \1. "C:\a\b" and C:/a
	 * match. A bare C: or C:\ does not match.
	 */
	private final static Pattern WINDOWS_FILE_PATH_PATTERN =
		Pattern.compile("(\"?)[a-zA-Z]:(?:[" + SEPARATOR_CHARS + "][^" +
						SEPARATOR_CHARS + "]+)+\\1");
	private final static Pattern QUOTED_STRING_PATTERN = Pattern.compile("\".*\"");
	private final static Pattern AS_MESSAGES = Pattern.compile(".+: Assembler messages:\\s*");
	private final static Pattern LD_WARN = Pattern.compile("nios2-elf-ld: warning: .+");
	/**
	 * The group is "error", "warning" (any case) or empty. The empty alternative gives a null
	 * group(1), and callers count that as an error, just like "error".
	 */
	private final static Pattern GCC_AS_WARN_ERROR =
		Pattern.compile(".+:\\d+:(?i: (error|warning):|) .+");
	private final static Pattern GCC_LD_ERROR =
		Pattern.compile("collect2: ld returned \\d+ exit status");
	
	public final static Color BUILD_MESSAGE_COLOR = Color.BLACK;
	public final static Color BUILD_ERROR_COLOR = Color.RED;
	public final static Color BUILD_WARNING_COLOR = new Color(0xFF, 0x80, 0);
	public final static Color BUILD_COMMAND_COLOR = new Color(90, 90, 90);
	
	/**
	 * These must match the cases in getMemoryElementSizeName, which throws for any other size.
	 */
	public final static int[] MEMORY_ELEMENT_SIZES = { 1, 2, 4 };
	
	// configuration file
	private final static String NIOS2_CONFIG_ELEMENT = "nios2_config";
	
	
	public String getName() {
		return "Nios II";
	}
	
	public int getMemoryWordSize() {
		return 4;
	}
	
	public int getMemoryAddressSize() {
		return 4;
	}
	
	public int[] getMemoryElementSizes() {
		return MEMORY_ELEMENT_SIZES;
	}
	
	public String getMemoryElementSizeName(int size) {
		switch (size) {
		case 1:
			return "byte";
			
		case 2:
			return "half-word";
			
		case 4:
			return "word";
			
		default:
			throw new IllegalArgumentException(
				"Invalid Nios II memory element size.");
		}
	}
	
	public Endianess getEndianess() {
		return Endianess.LITTLE;
	}
	
	public UserInterface getUserInterface() {
		return ui;
	}
	
	public boolean init(String[] args) {
		// get the Quartus II installation directory
		quartusRootDir = stripTrailingSeparator(System
			.getenv("QUARTUS_ROOTDIR"));
		
		// get the Nios II installation directory
		niosRootDir = stripTrailingSeparator(System.getenv("SOPC_KIT_NIOS2"));
		
		// create cabled cable list instance
		cableStrings = new CachedCableStrings(this);
		
		// create the Nios II-specific user interface
		ui = new NUserInterface(this);
		
		return true;
	}
	
	public void cleanup() {
	}
	
	/**
	 * Returns the Quartus II installation directory.
	 */
	public String getQuartusInstallDir() {
		return quartusRootDir;
	}
	
	/**
	 * Returns the Nios II SOPC Builder installation directory.
	 */
	public String getNiosInstallDir() {
		return niosRootDir;
	}
	
	/**
	 * Returns the JTAG cable string cache for the Nios II monitor.
	 */
	public CachedCableStrings getCableStrings() {
		return cableStrings;
	}
	
	protected Debugger createDebugger() {
		// create the Nios II debug engine implemenation
		return new NDebugger(this);
	}
	
	/**
	 * Returns a ProcessBuilder instance which will execute the specified command
	 * in an environment where nios2-elf-objdump, nios2-elf-objcopy, etc. work.
	 * ProcessBuilder.redirectErrorStream(true) will be called on the builder
	 * before it is returned.
	 */
	public ProcessBuilder executeCommand(String[] command) {
		// Windows: to have the Nios II commands available, they have to be
		// executed in a Cygwin environment
		ProcessBuilder builder = new ProcessBuilder(composeWindowsExecuteCommand(command));
		// stderr is merged into stdout so that callers, which read only getInputStream(), see the
		// tool's errors and warnings.
		builder.redirectErrorStream(true);
		return builder;
	}
	
	public SystemConfig getSystemConfig() {
		return sysConfig;
	}
	
	public void setSystemConfig(SystemConfig sysConfig) {
		// This uses an identity comparison, so setting the same instance again does not mark a
		// change. The flag is cleared only by saveConfig, loadConfig and newConfig.
		configChanged |= this.sysConfig != sysConfig;
		this.sysConfig = sysConfig;
	}
	
	public ProgramConfig getProgramConfig() {
		return progConfig;
	}
	
	public void setProgramConfig(ProgramConfig progConfig) {
		configChanged |= this.progConfig != progConfig;
		this.progConfig = progConfig;
	}
	
	public boolean compileProgram() {
		// system configuration is required
		if (sysConfig == null || !sysConfig.isValid()) {
			buildMessage("Invalid system configuration.", BUILD_ERROR_COLOR);
			return false;
		}
		
		// require program configuration
		if (progConfig == null) {
			buildMessage("Invalid program configuration.", BUILD_ERROR_COLOR);
			return false;
		}
		
		// compile the program--the method used depends on the program type
		boolean compiled;
		switch (progConfig.getProgramType()) {
		case ASSEMBLY:
			compiled = compileAssemblyProgram();
			break;
			
		case C:
			compiled = compileCppProgram(false);
			break;
			
		case CPP:
			compiled = compileCppProgram(true);
			break;
			
		case ELF:
			// no compilation needed
			compiled = true;
			break;
			
		default:
			// A new program type must get a case here or compileProgram throws.
			throw new IllegalStateException("Invalid Nios II program type.");
		}
		
		if (!compiled)
			return false;
		
		// generate SREC file
		return generateSRECFile();
	}
	
	public boolean loadProgram() {
		// getDebugger() returns what createDebugger made, which is always an NDebugger.
		return ((NDebugger) getDebugger()).loadProgram();
	}
	
	public boolean showTutorial() {
		// rundll32 with url.dll,FileProtocolHandler opens the PDF with its associated viewer. true
		// means only that the launch started.
		String s = niosRootDir + File.separator + "bin" + File.separator + "monitor" + File.separator + "help" + File.separator + "tutorial.pdf";
		try {
			Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", s });
		} catch (IOException ex) {
			return false;
		}
		return true;
	}
	
	public boolean hasConfigChanged() {
		// Edits made inside either configuration also count as changes.
		return (configChanged || (sysConfig != null && sysConfig.hasChanged()) ||
				(progConfig != null && progConfig.hasChanged()));
	}
	
	public void newConfig() {
		sysConfig = null;
		progConfig = null;
		
		configFileName = null;
		configChanged = false;
	}
	
	public void saveConfig(String configFileName) throws
	ConfigurationSerializeException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		// request a document builder from the factory
		DocumentBuilder builder;
		
		try {
			// create document builder
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			throw new ConfigurationSerializeException(
				"Could not create DocumentBuilder. (" + ex + ")");
		}
		
		// create DOM document for serializing current configuration
		Document document = builder.newDocument();
		
		// add root tag for configuration file
		Element element =
			(Element) document.appendChild(document.createElement(
											   NIOS2_CONFIG_ELEMENT));
		
		// add tags for system configuration configuration
		if (sysConfig != null)
			sysConfig.save(document, element);
		
		// add tags for program configuration configuration
		if (progConfig != null)
			progConfig.save(document, element);
		
		// remove any inconsistencies and produce final document
		document.normalizeDocument();
		
		// configFileName must contain File.separatorChar, because the directory is everything
		// before the last one. The DOM is rewritten to relative paths only after the
		// configurations have written into it.
		processConfigFilePaths(document,
							   configFileName.substring(0,
									   configFileName.lastIndexOf(File.separatorChar)), true);
		
		// prepare transformation to file writer
		TransformerFactory transformerFactory =
			TransformerFactory.newInstance();
		StreamSource xslSource =
			new StreamSource(Nios2.class.getResourceAsStream("config_file.xsl"));
		Transformer transformer;
		
		try {
			// create document transformer
			transformer = transformerFactory.newTransformer(xslSource);
		} catch (TransformerConfigurationException ex) {
			throw new ConfigurationSerializeException(
				"Could not create Transformer. (" + ex + ")");
		}
		
		DOMSource domSource = new DOMSource(document);
		StreamResult result = new StreamResult(new File(configFileName));
		
		try {
			// transform for output
			transformer.transform(domSource, result);
		} catch (TransformerException ex) {
			throw new ConfigurationSerializeException(
				"Could not transform XML to file output stream. (" + ex + ")");
		}
		
		this.configFileName = configFileName;
		
		// now the configurations match the configuration file
		configChanged = false;
	}
	
	public void loadConfig(String configFileName) throws
	ConfigurationSerializeException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		// request a document builder from the factory
		DocumentBuilder builder;
		
		try {
			// do not resolve external entities from the configuration file
			factory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
			
			// create document builder
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			throw new ConfigurationSerializeException(
				"Could not create DocumentBuilder. (" + ex + ")");
		}
		
		Document document;
		
		try {
			// create the document object for the file
			document = builder.parse(new File(configFileName));
		} catch (SAXException ex) {
			throw new ConfigurationSerializeException(
				"Error parsing configuration file. (" + ex + ")");
		} catch (IOException ex) {
			throw new ConfigurationSerializeException(
				"Error reading configuration file. (" + ex + ")");
		}
		
		// remove any inconsistencies in the document
		document.normalizeDocument();
		
		// turn all relative paths within configuration file into absolute
		processConfigFilePaths(document,
							   configFileName.substring(0,
									   configFileName.lastIndexOf(File.separatorChar)), false);
		
		// retrieve the nios2_config elements from the document tree
		NodeList configElements =
			document.getElementsByTagName(NIOS2_CONFIG_ELEMENT);
		
		// there is only one nios2_config element allowed
		if (configElements.getLength() != 1)
			throw new ConfigurationSerializeException(
				"Invalid configuration file. " + "Expected 1 '" +
				NIOS2_CONFIG_ELEMENT + "' element.");
		
		Element element = (Element) configElements.item(0);
		
		// delete current configuration
		newConfig();
		
		try {
			// create new system configuration instance
			sysConfig = new SystemConfig();
			sysConfig.load(document, element);
			
			// if there is no program element then don't load a program
			// configuration because none should be loaded
			if (element.getElementsByTagName("program").getLength() > 0) {
				// create new program configuration instance
				progConfig = new ProgramConfig();
				progConfig.load(document, element);
			} else {
				progConfig = null;
			}
		} catch (ConfigurationSerializeException ex) {
			sysConfig = null;
			progConfig = null;
			throw ex;
		}
		
		this.configFileName = configFileName;
		
		// now the configurations match the configuration file
		configChanged = false;
	}
	
	public String getConfigurationFileName() {
		return configFileName;
	}
	
	/**
	 * Turns all relative paths within the configuration file being saved or
	 * loaded into a machine-independent relative path or an absolute path.
	 */
	private void processConfigFilePaths(Document document, String dir,
										boolean toRelative) {
		// split directory path into parts
		StringTokenizer tokenizer = new StringTokenizer(dir, File.separator);
		String[] dirParts = new String[tokenizer.countTokens()];
		
		for (int i = 0; i < dirParts.length; i++) {
			dirParts[i] = tokenizer.nextToken();
		}
		
		processConfigFilePathsElement(document.getDocumentElement(), dir,
									  dirParts, toRelative);
	}
	
	private void processConfigFilePathsElement(Element element, String baseDir,
			String[] baseParts, boolean toRelative) {
		// Only the text children of an element whose own filepath attribute is "true" are
		// rewritten. The attribute is not inherited by nested elements. An absent attribute reads
		// as "" and so counts as false.
		boolean filePath = element.getAttribute("filepath").equals("true");
		
		for (Node node = element.getFirstChild(); node != null;
			 node = node.getNextSibling()) {
			
			if (node instanceof Element) {
				processConfigFilePathsElement((Element) node, baseDir,
											  baseParts, toRelative);
			} else if (filePath && (node instanceof Text)) {
				String path = node.getNodeValue();
				
				if (toRelative) {
					// make path relative to base config file
					((Text) node).setNodeValue(makeRelativePath(baseParts,
											   path));
				} else {
					// make path absolute relative to base config file
					((Text) node).setNodeValue(makeAbsolutePath(baseDir, path));
				}
			}
		}
	}
	
	private String makeRelativePath(String[] baseParts, String target) {
		// split target path into small parts
		StringTokenizer tokenizer = new StringTokenizer(target, File.separator);
		String[] targetParts = new String[tokenizer.countTokens()];
		
		for (int i = 0; i < targetParts.length; i++) {
			targetParts[i] = tokenizer.nextToken();
		}
		
		// locate common initial subpath
		int i;
		
		for (i = 0; i < baseParts.length && i < targetParts.length; i++) {
			if (!baseParts[i].equals(targetParts[i]))
				break;
		}
		
		// With no common first component, for example paths on different drives, the target stays
		// as given. A target equal to the base gives "", which makeAbsolutePath turns back into
		// the base directory.
		if (i == 0) {
			return target;
		}
		
		StringBuffer buffer = new StringBuffer();
		
		// create required ../'s
		for (int j = i; j < baseParts.length; j++) {
			buffer.append("..");
			buffer.append(File.separatorChar);
		}
		
		// append the portion of the target path not contained in the base path
		for (int j = i; j < targetParts.length; j++) {
			buffer.append(targetParts[j]);
			
			if (j < targetParts.length - 1)
				buffer.append(File.separatorChar);
		}
		
		return buffer.toString();
	}
	
	private String makeAbsolutePath(String dir, String path) {
		// if the path is already absolute then just return it
		if (new File(path).isAbsolute())
			return path;
			
		File file = new File(dir + File.separatorChar + path);
		
		try {
			// Canonicalizing resolves the ..\ parts produced when saving. If that fails, the
			// absolute path is used.
			return file.getCanonicalPath();
		} catch (IOException ex) {
			return file.getAbsolutePath();
		}
	}
	
	private boolean compileAssemblyProgram() {
		// retrieve list of source files
		String[] sourceFiles = progConfig.getSourceFiles();
		
		// we can't build without some source files
		if (sourceFiles.length == 0) {
			buildMessage("No source files specified.", BUILD_ERROR_COLOR);
			return false;
		}
		
		buildMessage("Compiling source files...", BUILD_MESSAGE_COLOR);
		
		// generate object file for each assembly source file
		if (!generateAssemblyObjectFiles(sourceFiles)) {
			buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
			return false;
		}
		
		buildMessage("Linking...", BUILD_MESSAGE_COLOR);
		
		// generate one ELF file for all object files
		if (!linkAssemblyObjectFiles(sourceFiles)) {
			buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
			return false;
		}
		
		return true;
	}
	
	private boolean generateAssemblyObjectFiles(String[] sources) {
		// generate the command to run the assembler
		String[] command = {
			"nios2-elf-as", "--gstabs", "-I", // debugging and include files
			// steps into the Nios II SDK include files
			niosRootDir + File.separator + "components" + File.separator +
			"altera_nios2" + File.separator + "sdk" + File.separator + "inc",
			// the last argument (before -o) is set to the name of the current
			// object file's source file
			null, "-o", // two arguments for output file
			// the last argument is set to the name of the current object file
			null
		};
		
		// The array has 7 entries. Slot 4 is the source file and slot 6 is the object file.
		int sourceIndex = command.length - 3;
		int destIndex = command.length - 1;
		boolean errors = false;
		
		// execute the assmebler command for each object file
		for (int i = 0; i < sources.length; i++) {
			String source = sources[i];
			command[sourceIndex] = source;
			command[destIndex] = source + ".o";
			
			try {
				// execute the command
				ProcessBuilder builder = executeCommand(command);
				// The assembler runs in the source's directory. A bare file name has no parent, so
				// the builder gets null and uses the current directory.
				builder.directory(new File(source).getParentFile());
				Process process = builder.start();
				// The command is shown after start(), and combineCommandParts converts its path
				// arguments in place.
				buildMessage(combineCommandParts(command), BUILD_COMMAND_COLOR);
				
				// create a reader to read from output since warnings/errors are
				// written there
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
				String s;
				// The colour carries over to following lines, so lines under an error or warning
				// keep its colour. It resets to black for each source file.
				Color color = Color.BLACK;
				Matcher matcher;
				
				// scan the complilation output for messages
				while ((s = reader.readLine()) != null) {
					if ((matcher = GCC_AS_WARN_ERROR.matcher(s)).matches()) {
						// the regular expression specifies that liens which are
						// warnings or errors will contain either "error" or
						// "warning" (case insensitive) as a parenthesized
						// group:
						//   match.group(1) = "Error" or "Warning"
						String type = matcher.group(1);
						
						// the run has failed if there is an error, use red
						// text if there is an error or a warning
						if (type == null || !type.equalsIgnoreCase("warning")) {
							// there was an error
							errors = true;
							color = BUILD_ERROR_COLOR;
						} else { // the line must be a warning
							color = BUILD_WARNING_COLOR;
						}
						
						// display the message with the correct color
						buildMessage(s, color);
					} else if (AS_MESSAGES.matcher(s).matches()) {
						// ignore the "Assember messages:" line when there is
						// also warnings or errors, the lines belonging under
						// the title are the warnings/errors that we care about
						// and are displayed on other lines
					} else {
						// do not change the color unless there is a warning or
						// an error
						buildMessage(s, color);
					}
				}
				
				reader.close();
			} catch (Exception ex) {
				buildMessage("Error running nios2-elf-as. (" + ex + ")",
							 BUILD_ERROR_COLOR);
				return false;
			}
		}
		
		return !errors;
	}
	
	private boolean linkAssemblyObjectFiles(String[] sources) {
		// extract the absolute addresses for the program and data memory areas
		long programMemoryAddr =
			getMemoryDeviceBaseAddress(sysConfig.getTextMemoryDevice()) +
			sysConfig.getTextMemoryStartOffset();
		long dataMemoryAddr =
			getMemoryDeviceBaseAddress(sysConfig.getDataMemoryDevice()) +
			sysConfig.getDataMemoryStartOffset();
			
		// the ELF file is named after the first source file, without its
		// extension
		String baseFileName = sources[0];
		int dot = baseFileName.lastIndexOf('.');
		int slash = baseFileName.lastIndexOf(File.separatorChar);
		
		// A dot is only treated as an extension if it comes after the last separator. For example,
		// C:\my.dir\prog is left unchanged.
		if (dot != -1 && dot > slash)
			baseFileName = baseFileName.substring(0, dot);
			
		String outputFileName = baseFileName + ".elf";
		
		// build the nios2-elf-ld command line arguments
		Vector args = new Vector();
		args.add("nios2-elf-ld");
		args.add("--defsym");
		args.add("nasys_program_mem=0x" + Util.longToHex(programMemoryAddr, 0));
		args.add("--defsym");
		args.add("nasys_data_mem=0x" + Util.longToHex(dataMemoryAddr, 0));
		
		// exception/reset handler locations if available
		
		long excAddr = extractSystemCPUAddress("exc");
		if (excAddr != -1) {
			args.add("--section-start");
			args.add(".exceptions=0x" + Util.longToHex(excAddr, 0));
		}
		
		long resetAddr = extractSystemCPUAddress("reset");
		if (resetAddr != -1) {
			args.add("--section-start");
			args.add(".reset=0x" + Util.longToHex(resetAddr, 0));
		}
		
		// arguments for linker options and linker script
		args.add("-e");
		args.add(progConfig.getStartSymbol());
		args.add("-u");
		args.add(progConfig.getStartSymbol());
		args.add("--script");
		args.add(niosRootDir + File.separator +
				 "bin" + File.separator +
				 "monitor" + File.separator +
				 "build" + File.separator +
				 "nios_as_build.ld");
		//   arguments to generate debugging information
		args.add("-g");
		//   output file arguments
		args.add("-o");
		args.add(outputFileName);
		//   linker input file arguments
		
		for (int i = 0; i < sources.length; i++) {
			args.add(sources[i] + ".o");
		}
		
		// execute the command that was built
		boolean errors = false;
		
		try {
			String[] argArray = (String[]) args.toArray(new String[args.size()]);
			
			// execute the command
			Process process = executeCommand(argArray).start();
			buildMessage(combineCommandParts(argArray), BUILD_COMMAND_COLOR);
			
			// create a reader to read from the output since warnings/errors are
			// written to the standard output
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream()));
			String s;
			
			// scan the compilation output for messages
			while ((s = reader.readLine()) != null) {
				// Any ld output line other than a warning marks the link as failed.
				if (LD_WARN.matcher(s).matches()) {
					buildMessage(s, BUILD_WARNING_COLOR);
				} else {
					// the run has failed
					errors = true;
					// there was an error
					buildMessage(s, BUILD_ERROR_COLOR);
				}
			}
			
			reader.close();
		} catch (Exception ex) {
			buildMessage("Error running nios2-elf-ld. (" + ex + ")",
						 BUILD_ERROR_COLOR);
			return false;
		}
		
		if (!errors) {
			// set the name of the produced ELF file
			progConfig.setELFFileName(outputFileName);
			
			// display a message to indicate where the ELF was saved
			buildMessage("ELF generated at " + outputFileName + ".",
						 BUILD_MESSAGE_COLOR);
		}
		
		return !errors;
	}
	
	private boolean compileCppProgram(boolean cpp) {
		// retrieve list of source files
		ArrayList sourceFiles = new ArrayList(Arrays.asList(
				progConfig.getSourceFiles()));
				
		// we can't build without some source files
		if (sourceFiles.size() == 0) {
			buildMessage("No source files specified.", BUILD_ERROR_COLOR);
			return false;
		}
		
		// list of defines to the preprocessor
		List defines = new Vector();
		defines.add("SYSTEM_BUS_WIDTH=32");
		defines.add("ALT_SINGLE_THREADED");
		
		// add defines that disable instruction emulation if necessary
		if (!progConfig.getEmulateUnimplInstructions()) {
			defines.add("ALT_NO_INSTRUCTION_EMULATION");
		}
		
		// The JTAG UART source is appended after the user's files, so element 0 is still the
		// user's first file and the ELF is named after it.
		if (sysConfig.getTerminalDevice() != null) {
			// add the JTAG UART source file to the source file list
			sourceFiles.add(niosRootDir + File.separator +
					"bin" + File.separator +
					"monitor" + File.separator +
					"lib" + File.separator +
					"jtag_uart.c");
					
			// add the JTAG UART base address as a define
			String moduleName = sysConfig.getTerminalDevice();
			// The PTF base address string is passed unchanged as the define's value.
			String jtagUartBaseAddress = sysConfig.getSystemPTF().getPropertyAt(
								"SYSTEM\\MODULE " + moduleName +
								"\\SLAVE avalon_jtag_slave\\" +
								"SYSTEM_BUILDER_INFO\\Base_Address");
								
			defines.add("_JTAG_UART_BASE=" + jtagUartBaseAddress);
		}
		
		// the ELF file is named after the first source file, without its
		// extension
		String baseFileName = (String) sourceFiles.get(0);
		int dot = baseFileName.lastIndexOf('.');
		
		if (dot > baseFileName.lastIndexOf(File.separatorChar))
			baseFileName = baseFileName.substring(0, dot);
			
		// this will be the name of the ELF file created from the compilation
		String outputFileName = baseFileName + ".elf";
		
		// extract the absolute addresses for the program and data memory areas
		long programAddr = getMemoryDeviceBaseAddress(
								   sysConfig.getTextMemoryDevice()) +
						   sysConfig.getTextMemoryStartOffset();
		long dataAddr = getMemoryDeviceBaseAddress(
								sysConfig.getDataMemoryDevice()) +
						sysConfig.getDataMemoryStartOffset();
		// calculate the stack top by taking the base address of the text
		// memory device and adding its memory size
		long stackTop = getMemoryDeviceBaseAddress(
								   sysConfig.getTextMemoryDevice()) +
						   getMemoryDeviceSize(sysConfig.getTextMemoryDevice());
						   
		// build the nios2-elf-g++ command line arguments
		Vector args = new Vector();
		args.add("nios2-elf-g++");
		// compile the sources as C++ (if this is a C++ program)
		if (cpp)
			args.add("-xc++");
		// debugging
		args.add("-g");
		// do not attempt to be cache-coherent for volatile variables
		args.add("-mno-cache-volatile");
		// do not use the hardware mulx instructions
		args.add("-mno-hw-mulx");
		
		PTFFile.NodeInfo nodeInfo = getCPUModuleInfo();
		
		if (nodeInfo == null) {
			buildMessage("ERROR: Could not find altera_nios2 module in system PTF.",
						 BUILD_ERROR_COLOR);
			return false;
		}
		
		// determine if the architecture has a hardware mul/div unit and enable
		// its use if it does
		try {
			String hwMul = nodeInfo.getPropertyAt(
							   "WIZARD_SCRIPT_ARGUMENTS\\hardware_multiply_present");
			String hwDiv = nodeInfo.getPropertyAt(
							   "WIZARD_SCRIPT_ARGUMENTS\\hardware_divide_present");
			// Only "1" enables the hardware instruction. Any other value selects the software
			// form.
			if (hwMul.equals("1")) {
				args.add("-mhw-mul");
			} else {
				args.add("-mno-hw-mul");
			}
			if (hwDiv.equals("1")) {
				args.add("-mhw-div");
			} else {
				args.add("-mno-hw-div");
			}
		} catch (IllegalArgumentException ex) {
			buildMessage("ERROR: Could not check for hardware mul/div support. (" +
						 ex + ")", BUILD_ERROR_COLOR);
			return false;
		}
		
		// add compiler build flags
		splitIntoCommandParts(progConfig.getCompilerFlags(), args);
		
		// find include files
		args.add("-I" + niosRootDir.replace('\\', '/') +
				 "/components/altera_nios2/HAL/inc");
		
		// add defines
		for (Iterator i = defines.iterator(); i.hasNext(); ) {
			args.add("-D" + i.next());
		}
		
		// add memory map details
		//   stack top point
		args.add("-Wl,--defsym");
		args.add("-Wl,nasys_stack_top=0x" + Util.longToHex(stackTop, 0));
		//   program memory
		args.add("-Wl,--defsym");
		args.add("-Wl,nasys_program_mem=0x" + Util.longToHex(programAddr, 0));
		//   data memory
		args.add("-Wl,--defsym");
		args.add("-Wl,nasys_data_mem=0x" + Util.longToHex(dataAddr, 0));
		
		// exception/reset handler locations if available
		
		long excAddr = extractSystemCPUAddress("exc");
		if (excAddr != -1) {
			args.add("-Wl,--section-start");
			args.add("-Wl,.exceptions=0x" + Util.longToHex(excAddr, 0));
		}
		
		long resetAddr = extractSystemCPUAddress("reset");
		if (resetAddr != -1) {
			args.add("-Wl,--section-start");
			args.add("-Wl,.reset=0x" + Util.longToHex(resetAddr, 0));
		}
		
		//   linker script
		args.add("-Wl,--script=" + processCommandPartFilePath(
					 niosRootDir + File.separator +
					 "bin" + File.separator +
					 "monitor" + File.separator +
					 "build" + File.separator +
					 "nios_cpp_build.ld"));
		//   output file arguments
		args.add("-o");
		args.add(outputFileName);
		//   linker input file arguments
		
		for (Iterator i = sourceFiles.iterator(); i.hasNext(); ) {
			args.add(i.next());
		}
		
		// execute the command that was built
		int buildStatus = 0;
		
		try {
			String[] argArray = (String[]) args.toArray(new String[args.size()]);
			
			// execute the command
			Process process = executeCommand(argArray).start();
			buildMessage(combineCommandParts(argArray), BUILD_COMMAND_COLOR);
			
			// create a reader to read from the output since warnings/errors are
			// written to the standard output
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream()));
			String s;
			Matcher matcher;
			
			// scan the compilation output for messages
			while ((s = reader.readLine()) != null) {
				if ((matcher = GCC_AS_WARN_ERROR.matcher(s)).matches()) {
					String type = matcher.group(1);
					Color color;
					
					// this type of output is for errors or warnings
					if (type == null || !type.equalsIgnoreCase("warning")) {
						// there was an error
						buildStatus = 1;
						color = BUILD_ERROR_COLOR;
					} else { // the line must be a warning
						color = BUILD_WARNING_COLOR;
					}
					
					// display the message with the correct color
					buildMessage(s, color);
				} else if (GCC_LD_ERROR.matcher(s).matches()) {
					// the buildStatus was failed
					buildStatus = 1;
					buildMessage(s, BUILD_ERROR_COLOR);
				} else if (AS_MESSAGES.matcher(s).matches()) {
					// ignore the "Assember messages:" line when there is
					// also warnings or errors, the lines belonging under
					// the title are the warnings/errors that we care about
					// and are displayed on other lines
				} else {
					buildMessage(s, BUILD_MESSAGE_COLOR);
				}
			}
			
			reader.close();
		} catch (Exception ex) {
			buildMessage("Error running nios2-elf-gcc. (" + ex + ")",
						 BUILD_ERROR_COLOR);
			return false;
		}
		
		if (buildStatus != 0) {
			buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
		} else {
			// set the name of the produced ELF file
			progConfig.setELFFileName(outputFileName);
			
			// display a message to indicate where the ELF was saved
			buildMessage("ELF generated at " + outputFileName + ".",
						 BUILD_MESSAGE_COLOR);
		}
		
		return buildStatus == 0;
	}
	
	private boolean generateSRECFile() {
		// determine names of ELF and SREC files
		String elfFileName = progConfig.getELFFileName();
		// Everything after the last '.' is replaced, so prog.elf becomes prog.srec. A name with no
		// dot yields just "srec".
		String srecFileName = elfFileName.substring(0,
							  elfFileName.lastIndexOf('.') + 1) + "srec";
							  
		// generate the command to run the objcopy program
		String[] command = {
			"nios2-elf-objcopy", "-O", "srec", elfFileName, srecFileName
		};
		int buildStatus = 0;
		
		try {
			// execute the command
			Process process = executeCommand(command).start();
			buildMessage(combineCommandParts(command), BUILD_COMMAND_COLOR);
			
			// create a reader to read from the output since warnings/errors are
			// written to the standard output
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream()));
			String s;
			
			// scan the compilation output for messages
			while ((s = reader.readLine()) != null) {
				// Any output from objcopy is treated as a failure.
				buildStatus = 1;
				buildMessage(s, BUILD_ERROR_COLOR);
			}
			
			reader.close();
		} catch (Exception ex) {
			buildMessage("Error running nios2-elf-objcopy. (" + ex + ")",
						 BUILD_ERROR_COLOR);
			return false;
		}
		
		if (buildStatus == 0) {
			// set the SREC file location
			progConfig.setSRECFileName(srecFileName);
			
			// display a message to indicate where the SREC was saved
			buildMessage("SREC generated at " + srecFileName + ".",
						 BUILD_MESSAGE_COLOR);
		}
		
		return buildStatus == 0;
	}
	
	/**
	 * Paths keep the order of files. The first IOException from getCanonicalPath is propagated.
	 */
	private List<String> convertToCanonicalPaths(List<File> files)
	throws IOException {
		ArrayList<String> result = new ArrayList<String>(files.size());
		
		for (File file : files) {
			result.add(file.getCanonicalPath());
		}
		
		return result;
	}
	
	/**
	 * excrst is "exc" or "reset". It selects the <excrst>_slave and <excrst>_offset properties of
	 * the first altera_nios2 module. The slave string has the form module/slave. Both the base
	 * address and the offset carry a two-character prefix that is stripped before parsing. The
	 * method returns -1 when the address cannot be obtained, and callers then omit that
	 * --section-start.
	 */
	private long extractSystemCPUAddress(String excrst) {
		// get the system information file
		PTFFile ptf = getSystemConfig().getSystemPTF();
		List modules = ptf.getNodeAt("SYSTEM\\MODULE");
		
		// reset the strings
		String excSlave = null;
		String excOffset = null;
		
		// loop through the modules we got earlier
		for (Iterator m = modules.iterator(); m.hasNext(); ) {
			PTFFile.NodeInfo module = (PTFFile.NodeInfo) ((Tree.Node) m.next()).value;
			String prop = module.getPropertyValue("class");
			
			// we care about the altera_nios2 class
			if (prop == null || !prop.equals("altera_nios2"))
				continue;
				
			try {
				// get the slave and offset of the exception/reset address
				excSlave = module.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\" + excrst + "_slave");
				excOffset = module.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\" + excrst + "_offset");
			} catch (IllegalArgumentException ex) {
				Logger.error("ERROR: Could not extract address information from system PTF.");
				return -1;
			}
			
			break;
		}
		
		// get the slave name from the slave string
		int slaveIndex = excSlave.indexOf('/');
		
		if (slaveIndex == -1) {
			Logger.error("ERROR: Slave string is not in the expected format.");
				return -1;
		}
		
		String excModule = excSlave.substring(0, slaveIndex);
		String slaveName = excSlave.substring(slaveIndex + 1);
		
		// get the base address for the slave
		String slaveBaseAddress;
		
		try {
			slaveBaseAddress = ptf.getPropertyAt(
						"SYSTEM\\MODULE " + excModule + "\\SLAVE " + slaveName +
						"\\SYSTEM_BUILDER_INFO\\Base_Address");
		} catch (IllegalArgumentException ex) {
			Logger.error("ERROR: Could not extract base address of memory device.");
				return -1;
		}
		
		long excVector;
		try {
			// parse to value
			excVector = Util.hexToLong(slaveBaseAddress.substring(2));
			excVector += Util.hexToLong(excOffset.substring(2));
		} catch (Exception ex) {
			Logger.error("ERROR: Could not parse base address and offset strings.");
			return -1;
		}
		
		return excVector;
	}
	
	private void buildMessage(String message, Color color) {
		Logger.info(message, color);
	}
	
	private void splitIntoCommandParts(String flags, List parts) {
		// use a string tokenizer to extract the compiler flags
		StringTokenizer tokenizer = new StringTokenizer(flags, " \t", true);
		
		// current long string (quoted)
		String current = null;
		
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			
			// The tokenizer also returns the space and tab delimiters. This lets a quoted run be
			// rebuilt with its inner spacing by appending every token until one ends in '"'. The
			// outer quotes are then removed. For example, -O2 "-DX=a b" yields -O2 and -DX=a b. A
			// run that never closes is dropped. Empty flags add nothing.
			if (current == null && token.charAt(0) == '"') {
				current = token;
				
				if (token.length() > 1 && token.charAt(token.length() - 1) == '"') {
					// the quoted run is a single token, add it unquoted
					parts.add(current.substring(1, current.length() - 1));
					current = null;
				}
			} else if (current != null) {
				current += token;
				
				if (token.charAt(token.length() - 1) == '"') {
					// add unquoted part and clear for next
					parts.add(current.substring(1, current.length() - 1));
					current = null;
				}
			} else {
				// Delimiter tokens outside a quoted run only separate flags, so they are
				// discarded.
				if (token.charAt(0) != ' ' && token.charAt(0) != '\t') {
					parts.add(token);
				}
			}
		}
	}
	
	private String combineCommandParts(String[] command) {
		return combineWindowsCommandParts(command);
	}
	
	private String processCommandPartFilePath(String path) {
		return processWindowsCommandPartFilePath(path);
	}
	
	private String[] composeWindowsExecuteCommand(String[] command) {
		// compose the bash command to run from Nios II console and compiler
		String bashProgram = quartusRootDir + File.separator +
							 "bin" + File.separator +
							 "cygwin" + File.separator +
							 "bin" + File.separator +
							 "bash.exe";
		String niosBashFile =
			(quartusRootDir + "/sopc_builder/bin/nios_bash").
			replace(File.separatorChar, '/');
		String commandString = combineBashCommandParts(command);
		
		// The whole command runs as one bash -c string wrapped in double quotes. nios_bash is
		// sourced first, with its output discarded, so the Nios II tools are on the path. The
		// replaceAll doubles any backslashes that come before a double quote and then escapes the
		// quote. This lets each quote reach bash literally instead of ending the outer quoted
		// argument. For example, a"b becomes a\"b, and x\" becomes x\\\".
		return new String[] {
				   bashProgram, "-c",
				   "\". " + niosBashFile + " > /dev/null;" +
				   commandString.replaceAll("(\\\\*)\"", "$1$1\\\\\"") + "\""
			   };
	}
	
	private String combineBashCommandParts(String[] command) {
		// build a string with each command argument as a single bash word
		StringBuffer buffer = new StringBuffer();
		
		for (int i = 0; i < command.length; i++) {
			String part = command[i];
			
			if (WINDOWS_FILE_PATH_PATTERN.matcher(part).matches())
				part = processWindowsCommandPartFilePath(part);
				
			if (QUOTED_STRING_PATTERN.matcher(part).matches())
				part = part.substring(1, part.length() - 1);
				
			// Each argument becomes one single-quoted bash word followed by a space. An embedded
			// single quote is closed, escaped and reopened, so it's becomes 'it'\''s'.
			buffer.append('\'');
			buffer.append(part.replace("'", "'\\''"));
			buffer.append("' ");
		}
		
		return buffer.toString();
	}
	
	private String combineWindowsCommandParts(String[] command) {
		// build a string with the command arguments
		StringBuffer buffer = new StringBuffer();
		
		for (int i = 0; i < command.length; i++) {
			// This rewrites the caller's array in place, so the caller sees Windows paths turned
			// to '/' afterwards. generateAssemblyObjectFiles reuses its array across source files,
			// so on later iterations its include path is already converted. Arguments containing
			// spaces are wrapped in double quotes unless already quoted. The result is used only
			// for display.
			if (WINDOWS_FILE_PATH_PATTERN.matcher(command[i]).matches())
				command[i] = processWindowsCommandPartFilePath(command[i]);
				
			if (command[i].indexOf(' ') == -1 ||
				QUOTED_STRING_PATTERN.matcher(command[i]).matches()) {
				buffer.append(command[i]);
			} else {
				buffer.append('"');
				buffer.append(command[i]);
				buffer.append('"');
			}
			
			buffer.append(' ');
		}
		
		return buffer.toString();
	}
	
	private String processWindowsCommandPartFilePath(String path) {
		// replace local and Windows path separators with Cygwin-friendly '/'s
		return path.replace(File.separatorChar, '/');
	}
	
	private long getMemoryDeviceBaseAddress(String device) {
		// split the "device" string into module and slave names
		int slavePos = device.indexOf('/');
		
		String module = device.substring(0, slavePos);
		String slave = device.substring(slavePos + 1);
		
		// extract the base address from the PTF file
		String addrStr = sysConfig.getSystemPTF().getPropertyAt(
							 "SYSTEM\\MODULE " + module + "\\SLAVE " + slave +
							 "\\SYSTEM_BUILDER_INFO\\Base_Address");
							 
		// convert to number
		return Util.hexToLong(addrStr.substring(2));
	}
	
	private long getMemoryDeviceSize(String device) {
		// split the "device" string into module and slave names
		int slavePos = device.indexOf('/');
		String module = device.substring(0, slavePos);
		String slave = device.substring(slavePos + 1);
		
		// get memory device node for data and address width
		PTFFile ptf = sysConfig.getSystemPTF();
		String memoryDevicePath = "SYSTEM\\MODULE " + module + "\\SLAVE " +
				slave;
		// The first node found at the slave path is used.
		PTFFile.NodeInfo memoryDeviceNode =
			ptf.getNodeAt(memoryDevicePath).
								get(0).value;
								
		// retrieve the data width as an int
		String dataWidthStr = memoryDeviceNode.getPropertyAt(
								  "SYSTEM_BUILDER_INFO\\Data_Width");
		int dataWidth;
		
		try {
			dataWidth = Integer.parseInt(dataWidthStr);
		} catch (NumberFormatException ex) {
			throw new IllegalStateException(
				"Data width of memory device is not an integer.");
		}
		
		// find the address port of the memory device
		for (Iterator p = memoryDeviceNode.getNodeAt("PORT_WIRING\\PORT").iterator();
			 p.hasNext(); ) {
			PTFFile.NodeInfo port = (PTFFile.NodeInfo) ((Tree.Node) p.next()).
									value;
			String type = port.getPropertyValue("type");
			
			if (type != null && type.equals("address")) {
				// get the address width as an int
				String addrWidthStr = port.getPropertyValue("width");
				int addrWidth;
				
				try {
					addrWidth = Integer.parseInt(addrWidthStr);
				} catch (NumberFormatException ex) {
					throw new IllegalStateException(
						"Width of memory device address port is not an integer.");
				}
				
				// the address port was found, it is no longer necessary to
				// search it
				return ((1L << addrWidth) * (dataWidth / 8));
			}
		}
		
		throw new IllegalStateException("Cannot find address port for memory device.");
	}
	
	private PTFFile.NodeInfo getCPUModuleInfo() {
		// This returns the first module of class altera_nios2, or null if there is none.
		for (Iterator m = sysConfig.getSystemPTF().getTree().getRootNode().
						   value.getNodeAt("SYSTEM\\MODULE").iterator(); m.hasNext(); )
		{
			PTFFile.NodeInfo module = (PTFFile.NodeInfo) ((Tree.Node) m.next()).value;
			String prop = module.getPropertyValue("class");
			
			if (prop != null && prop.equals("altera_nios2")) {
				return module;
			}
		}
		
		return null;
	}
	
	private static String stripTrailingSeparator(String path) {
		// Only one trailing separator is removed, so C:\quartus\ becomes C:\quartus. A null value,
		// for example an unset environment variable, is passed through.
		if (path != null && path.charAt(path.length() - 1) ==
			File.separatorChar) {
			return path.substring(0, path.length() - 1);
		}
		
		return path;
	}
}
