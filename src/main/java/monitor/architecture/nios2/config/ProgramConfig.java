package monitor.architecture.nios2.config;

import java.io.File;

import monitor.architecture.nios2.ConfigurationSerializeException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** Contains the loading program configuration. */
public class ProgramConfig
{
	// Program configuration info
	private ProgramType progType;
	private String[] sourceFiles;
	private String startSymbol;
	private String compilerFlags;
	private boolean emulateUnimplInstructions;
	private String elfFileName;
	private String srecFileName;

	/**
	 * Set by a setter when a value differs, and cleared only by a successful save or by load.
	 * Setting a value back does not clear it.
	 */
	private boolean changed;

	// Constants for saved program configuration info
	public static final String PROGRAM_ELEMENT                  = "program";
	public static final String PROGRAM_TYPE_ELEMENT             = "type";
	public static final String OPTIONS_ELEMENT                  = "options";
	public static final String SOURCE_FILES_ELEMENT             = "source_files";
	public static final String SOURCE_FILE_ELEMENT              = "source_file";
	public static final String ELF_FILE_ELEMENT                 = "elf_file";
	public static final String SREC_FILE_ELEMENT                = "srec_file";
	public static final String START_SYMBOL_ELEMENT             = "start_symbol";
	public static final String COMPILER_FLAGS_ELEMENT           = "compiler_flags";
	public static final String EMULATE_UNIMPL_INSTRS_ELEMENT    = "emulate_unimpl_instructions";

	/** Returns true if the object has changed since it was loaded or last saved. */
	public boolean hasChanged()
	{
		return changed;
	}

	/** Return true if the program configuration is valid. */
	public boolean isValid()
	{
		// Only the type is checked; the other fields may still be unset.
		return progType != null;
	}

	/**
	 * Returns true if the program is compilable to an ELF and SREC file. An
	 * invalid configuration is not compilable.
	 */
	public boolean isCompilable()
	{
		if (!isValid()) return false;

		switch (progType) {
		case ASSEMBLY:
		case C:
		case CPP:
			// Source-based types need at least one file, and ELF needs a non-empty file name. An
			// SREC program is never compiled.
			return sourceFiles != null && sourceFiles.length > 0;
		case ELF:
			return elfFileName != null && elfFileName.length() > 0;
		case SREC:
			return false;
		default:
			// Reached only if a ProgramType constant is added without a case here.
			throw new IllegalStateException("Invalid program type.");
		}
	}

	/**
	 * Returns true if the program is loadable, that is, if a SREC file and ELF
	 * file exists. An invalid configuration is not loadable.
	 */
	public boolean isLoadable()
	{
		if (!isValid()) return false;

		switch (progType) {
		case ASSEMBLY:
		case C:
		case CPP:
		case ELF:
			// Every type except SREC needs both files; SREC needs only the SREC file.
			return elfFileName != null && srecFileName != null;
		case SREC:
			return srecFileName != null;
		default:
			throw new IllegalStateException("Invalid program type.");
		}
	}

	/** Set the program type. */
	public void setProgramType(ProgramType progType)
	{
		changed |= this.progType != progType;
		this.progType = progType;
	}

	/** Get the program type. */
	public ProgramType getProgramType()
	{
		return progType;
	}

	/** Set the list of C, C++ or assembly source files. */
	public void setSourceFiles(String[] sourceFiles)
	{
		// sourceFiles must not be null. Files are compared in order, so the same files in a
		// different order count as a change.
		changed |= this.sourceFiles == null || this.sourceFiles.length != sourceFiles.length;
		if (!changed) {
			for (int i=0; i<sourceFiles.length && !changed; i++)
				changed |= !sourceFiles[i].equals(this.sourceFiles[i]);
		}
		this.sourceFiles = sourceFiles;
	}

	/** Get the list of C, C++ or assembly source files. */
	public String[] getSourceFiles()
	{
		return sourceFiles;
	}

	/** Set the assembly start symbol. */
	public void setStartSymbol(String startSymbol)
	{
		// While the current value is null, every call marks a change, even a call passing null.
		changed |= this.startSymbol == null || !this.startSymbol.equals(startSymbol);
		this.startSymbol = startSymbol;
	}

	/** Get the assembly start symbol. */
	public String getStartSymbol()
	{
		return startSymbol;
	}

	/** Set the input ELF file name. */
	public void setELFFileName(String fileName)
	{
		// ELF name changes count only for ELF and SREC programs. fileName must not be null, and ""
		// is stored as null. So with type ELF and no name set, setELFFileName("") marks a change
		// yet stores nothing new.
		changed |= (progType == ProgramType.ELF || progType == ProgramType.SREC)
				&& (elfFileName == null || !elfFileName.equals(fileName));
		this.elfFileName = fileName.length()>0 ? fileName : null;
	}

	/** Get the input ELF file name. */
	public String getELFFileName()
	{
		return elfFileName;
	}

	/** Set the input SREC file name. */
	public void setSRECFileName(String fileName)
	{
		// Counts as a change only for SREC programs. fileName must not be null, and "" is stored
		// as null.
		changed |= progType == ProgramType.SREC
				&& (srecFileName == null || !srecFileName.equals(fileName));
		this.srecFileName = fileName.length()>0 ? fileName : null;
	}

	/** Get the input SREC file name. */
	public String getSRECFileName()
	{
		return srecFileName;
	}

	/** Set the compiler flags. */
	public void setCompilerFlags(String compilerFlags)
	{
		changed |= this.compilerFlags == null || !this.compilerFlags.equals(compilerFlags);
		this.compilerFlags = compilerFlags;
	}

	/** Get the compiler flags. */
	public String getCompilerFlags()
	{
		return compilerFlags;
	}

	/** Set if unimplemented opcodes should be emulated in software. */
	public void setEmulateUnimplInstructions(boolean emulateUnimplInstructions)
	{
		changed |= this.emulateUnimplInstructions != emulateUnimplInstructions;
		this.emulateUnimplInstructions = emulateUnimplInstructions;
	}

	/** Returns true if unimplemented opcodes should be emulated in software. */
	public boolean getEmulateUnimplInstructions()
	{
		return emulateUnimplInstructions;
	}

	/**
	 * Adds the program configuration elements to the specified parent element
	 * in a DOM Document.
	 * @param document  the DOM document object
	 * @param parent    the element to add the configuration elements
	 * @return true if the program configuration was added
	 */
	public boolean save(Document document, Element parent)
	{
		// Writes nothing and leaves changed as it was.
		if (!isValid()) return false;

		// Add the program configuration in the DOM tree
		Element programElement = (Element)parent.appendChild(document.createElement(PROGRAM_ELEMENT));
		((Element)programElement.appendChild(document.createElement(PROGRAM_TYPE_ELEMENT))).appendChild(document.createTextNode(progType.name()));

		// The options element holds only the elements for the current type.
		Element optionsElement = (Element)programElement.appendChild(document.createElement(OPTIONS_ELEMENT));
		if (
			   progType == ProgramType.ASSEMBLY
			|| progType == ProgramType.C
			|| progType == ProgramType.CPP
		)
		{
			Element sourceFilesElement = (Element)optionsElement.appendChild(document.createElement(SOURCE_FILES_ELEMENT));
			if (sourceFiles != null) {
				for (int i=0; i<sourceFiles.length; i++) {
					Element sourceFileElement = (Element)sourceFilesElement.appendChild(document.createElement(SOURCE_FILE_ELEMENT));
					// load does not read this attribute.
					sourceFileElement.setAttribute("filepath", "true");
					sourceFileElement.appendChild(document.createTextNode(sourceFiles[i]));
				}
			}
		}
		else if (
			   progType == ProgramType.ELF
			|| progType == ProgramType.SREC
		)
		{
			Element elfElement = (Element)optionsElement.appendChild(document.createElement(ELF_FILE_ELEMENT));
			// A missing ELF name is written as empty text, which load turns back into null.
			elfElement.appendChild(document.createTextNode(elfFileName != null ? elfFileName : ""));
		}

		if (progType == ProgramType.ASSEMBLY) {
			Element startSymbolElement = (Element)optionsElement.appendChild(document.createElement(START_SYMBOL_ELEMENT));
			startSymbolElement.appendChild(document.createTextNode(startSymbol));
		}
		else if (
			   progType == ProgramType.C
			|| progType == ProgramType.CPP
		)
		{
			Element compilerFlagsElement = (Element)optionsElement.appendChild(document.createElement(COMPILER_FLAGS_ELEMENT));
			compilerFlagsElement.appendChild(document.createTextNode(compilerFlags));
			Element emulateUnimplInstrsElement = (Element)optionsElement.appendChild(document.createElement(EMULATE_UNIMPL_INSTRS_ELEMENT));
			// Written as "true" or "false". load reads it with Boolean.valueOf, which gives false
			// for anything but "true", ignoring case.
			emulateUnimplInstrsElement.appendChild(document.createTextNode(String.valueOf(emulateUnimplInstructions)));
		}
		else if (progType == ProgramType.SREC)
		{
			Element srecElement = (Element)optionsElement.appendChild(document.createElement(SREC_FILE_ELEMENT));
			srecElement.appendChild(document.createTextNode(srecFileName != null ? srecFileName : ""));
		}

		// Cleared only after the whole configuration was written.
		changed = false;
		return true;
	}

	/**
	 * Loads program configuration elements from a DOM tree. If no program
	 * configuration elements exist, the current configuration is unaltered.
	 * @param doc      the DOM Document
	 * @param parent   the parent of the program configuration elements
	 * @throws ConfigurationSerializeException if the configuration elements are malformed
	 */
	public void load(Document doc, Element parent) throws ConfigurationSerializeException
	{
		// Get program configuration elements
		NodeList programElements = getElementsByTagName(parent, PROGRAM_ELEMENT, -1);
		// With no program element, the current configuration is left as it is. The search covers
		// all descendants, not only direct children.
		if (programElements.getLength() == 0) return;
		if (programElements.getLength() > 1)
			throw new ConfigurationSerializeException("Invalid program configuration. Expected 1 '" + PROGRAM_ELEMENT + "' element(s).");

		Element programElement = (Element)programElements.item(0);
		NodeList programTypeElements = getElementsByTagName(programElement, PROGRAM_TYPE_ELEMENT, 1);
		String s = getElementText((Element)programTypeElements.item(0));
		try {
			// The text must match a constant name exactly as save writes it. Fields are assigned
			// as they are read, so an exception further down leaves the earlier fields loaded and
			// changed untouched.
			progType = Enum.valueOf(ProgramType.class, s);
		} catch (IllegalArgumentException e) {
			throw new ConfigurationSerializeException("Invalid program type '" + s + "'.");
		}

		Element optionsElement = (Element)getElementsByTagName(programElement, OPTIONS_ELEMENT, 1).item(0);
		if (
			   progType == ProgramType.ASSEMBLY
			|| progType == ProgramType.C
			|| progType == ProgramType.CPP
		)
		{
			Element sourceFilesElement = (Element)getElementsByTagName(optionsElement, SOURCE_FILES_ELEMENT, 1).item(0);
			NodeList sourceFileElements = getElementsByTagName(sourceFilesElement, SOURCE_FILE_ELEMENT, -1);
			// An empty list is allowed and skips the file-name detection below.
			sourceFiles = new String[sourceFileElements.getLength()];
			for (int i=0; i<sourceFiles.length; i++) {
				Element e = (Element)sourceFileElements.item(i);
				sourceFiles[i] = getElementText(e);
			}

			// Try to detect ELF and/or SREC file names based on source file names
			if (sourceFiles.length > 0) {
				String base = sourceFiles[0];
				int p = base.lastIndexOf('.');
				int p2 = base.lastIndexOf('\\');
				// The extension is cut only if the last '.' comes after the last backslash. For
				// example, "C:\dir.v2\main.c" gives "C:\dir.v2\main", while "C:\dir.v2\main" is
				// kept whole.
				if (p != -1 && p > p2) base = base.substring(0, p);

				String tmp = base + ".elf";
				// If the file does not exist, the previous ELF name is kept, not cleared; the same
				// holds for the SREC name below.
				if (new File(tmp).exists()) elfFileName = tmp;

				tmp = base + ".srec";
				if (new File(tmp).exists()) srecFileName = tmp;
			}
		}
		else if (
			   progType == ProgramType.ELF
			|| progType == ProgramType.SREC
		)
		{
			Element elfElement = (Element)getElementsByTagName(optionsElement, ELF_FILE_ELEMENT, 1).item(0);
			elfFileName = getElementText(elfElement);
			// Empty text means no file, mirroring save.
			if (elfFileName.length() == 0) elfFileName = null;
		}

		if (progType == ProgramType.ASSEMBLY) {
			Element startSymbolElement = (Element)getElementsByTagName(optionsElement, START_SYMBOL_ELEMENT, 1).item(0);
			startSymbol = getElementText(startSymbolElement);
		}
		else if (
			   progType == ProgramType.C
			|| progType == ProgramType.CPP
		)
		{
			Element compilerFlagsElement = (Element)getElementsByTagName(optionsElement, COMPILER_FLAGS_ELEMENT, 1).item(0);
			compilerFlags = getElementText(compilerFlagsElement);

			Element emulateUnimpleInstrsElement = (Element)getElementsByTagName(optionsElement, EMULATE_UNIMPL_INSTRS_ELEMENT, 1).item(0);
			emulateUnimplInstructions = Boolean.valueOf(getElementText(emulateUnimpleInstrsElement));
		}
		else if (progType == ProgramType.SREC) {
			Element srecElement = (Element)getElementsByTagName(optionsElement, SREC_FILE_ELEMENT, 1).item(0);
			srecFileName = getElementText(srecElement);
			if (srecFileName.length() == 0) srecFileName = null;
		}

		// A loaded configuration counts as unchanged.
		changed = false;
	}

	/**
	 * Get the elements with the specified tag name. Throws a
	 * ConfigurationSerializeException if the count if not equal to expectedCount
	 * (if expectedCount != -1).
	 */
	private NodeList getElementsByTagName(Element element, String tagName, int expectedCount) throws ConfigurationSerializeException
	{
		NodeList list = element.getElementsByTagName(tagName);
		// An expectedCount of -1 skips the count check.
		if (expectedCount != -1 && list.getLength() != expectedCount)
			throw new ConfigurationSerializeException("Invalid program configuration."
					+ " Expected " + expectedCount + " '" + tagName + "' element(s).");
		return list;
	}

	/** Gets the text value of the specified element. */
	private String getElementText(Element element) throws ConfigurationSerializeException
	{
		// Returns the first text child only. An empty element gives an empty string; an element
		// with children but no text child is rejected.
		if (element.getFirstChild() == null) return "";
		for (Node node=element.getFirstChild(); node != null; node=node.getNextSibling()) {
			if (node instanceof Text) return node.getNodeValue();
		}
		throw new ConfigurationSerializeException("Could not find text value in element '" + element.getNodeName() + "'.");
	}
}
