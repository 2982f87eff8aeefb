/*
 * Holds the settings for a Nios II target system (a system PTF, a cable, a CPU device with its
 * JTAG hub instance ID, text and data memory devices with start offsets, and a terminal device)
 * and writes them to or reads them from an XML DOM element. The setters other than setSystemPTF OR
 * a comparison into the shared changed flag, and a successful save or a complete load clears it.
 * save writes only when isValid holds. load walks one "system" element, using getElementsByTagName
 * to enforce element counts and getElementText to pull each element's first text child.
 */
package monitor.architecture.nios2.config;

import monitor.architecture.nios2.ConfigurationSerializeException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A class that represents a Nios II system configuration.  The configuration
 * includes a system PTF file along with other user-configurable settings.
 * 
 */

public class SystemConfig 
{
    /**
     * Checked by isValidSystemPTF when set through setSystemPTF, but load assigns it directly from
     * the stored file name without that check.
     */
    private PTFFile  sysPTF;
    private String   cable;
    private String   cpuDevice;
    /**
     * Stays at the int default of zero until set; load also falls back to zero when the processor
     * attribute is missing or not an integer.
     */
    private int      cpuDeviceJTAGHubInstanceID;
    private String   textMemoryDevice;
    private long     textMemoryStartOffset;
    private String   dataMemoryDevice;
    private long     dataMemoryStartOffset;
    private String   terminalDevice;
    /**
     * load sets this to -1 when the terminal element has no text, but to 0 when only its attribute
     * fails to parse.
     */
    private int      terminalDeviceID;
    
    /**
     * Starts false; only a successful save or a load that runs to its end resets it.
     */
    private boolean  changed;
    
    /**
     * save and load both use these names, so renaming one changes the XML format in both
     * directions, and files written with the old name then fail the count checks in load.
     */
    public static final String SYSTEM_ELEMENT = "system";
    public static final String SYSTEM_PTF_ELEMENT = "system_ptf";
    public static final String CABLE_ELEMENT = "cable";
    public static final String CPU_ELEMENT = "processor"; 
    public static final String ELF_SECTION_ELEMENT = "elf_section";
    public static final String ELF_SECTION_MEM_DEVICE_ELEMENT = "memory_device";
    public static final String ELF_SECTION_MEM_START_OFFSET_ELEMENT = "memory_start_offset";
    public static final String TERMINAL_ELEMENT = "terminal";
    
    /**
     * Used as the attribute name on both the processor and the terminal elements.
     */
    public static final String JTAG_ID_ATTRIBUTE = "JTAGHubInstanceID";
    
    
    /**
     * Construct a new SystemConfig object with a default set of properties.
     */
    public SystemConfig()
    {
        changed = false;
    }
    
    
    public boolean hasChanged() { return changed; }
    
    
    public void setSystemPTF(PTFFile ptf)
    {
        // sysPTF is cleared and changed is set before validation, so a rejected PTF leaves the
        // configuration with no PTF (isValid turns false) and marked changed; a null ptf throws
        // NullPointerException inside isValidSystemPTF after these two steps.
        changed = true;
        sysPTF = null;
        if (!isValidSystemPTF(ptf))
            throw new IllegalArgumentException("Specified PTF file is not a valid Nios II system PTF.");
        sysPTF = ptf;
    }
    
    
    public PTFFile getSystemPTF()
    {
        return sysPTF;
    }
    
    
    public void setCable(String cable)
    {
        // Counts as a change whenever the old value is null, even if the new one is null too;
        // because the flag is only ORed, setting a value back to its original does not clear it.
        changed |= (this.cable == null || !this.cable.equals(cable));
        this.cable = cable;
    }


    public String getCable() { return cable; }
    
    
    public void setCPUDevice(String cpuDevice) 
    {
        changed |= (this.cpuDevice == null || !this.cpuDevice.equals(cpuDevice));
        this.cpuDevice = cpuDevice; 
    }
    
    
    public String getCPUDevice() { return cpuDevice; }
    
    
    public void setCPUDeviceJTAGHubInstanceID(int cpuDeviceJTAGHubInstanceID)
    {
        changed |= (this.cpuDeviceJTAGHubInstanceID != cpuDeviceJTAGHubInstanceID);
        this.cpuDeviceJTAGHubInstanceID = cpuDeviceJTAGHubInstanceID;
    }
    
    public int getCPUDeviceJTAGHubInstanceID() { return cpuDeviceJTAGHubInstanceID; }
    
    
    public void setTextMemoryDevice(String device)
    {
        changed |= (textMemoryDevice == null || !textMemoryDevice.equals(device));
        textMemoryDevice = device;
    }
    
    
    public String getTextMemoryDevice() { return textMemoryDevice; }
    
    
    public void setTextMemoryStartOffset(long startOffset)
    {
        changed |= (textMemoryStartOffset != startOffset);
        textMemoryStartOffset = startOffset;
    }
    
    
    public long getTextMemoryStartOffset() { return textMemoryStartOffset; }
    
    
    public void setDataMemoryDevice(String device)
    {
        changed |= (dataMemoryDevice == null || !dataMemoryDevice.equals(device));
        dataMemoryDevice = device;
    }
    
    
    public String getDataMemoryDevice() { return dataMemoryDevice; }
    
    
    public void setDataMemoryStartOffset(long startOffset)
    {
        changed |= (dataMemoryStartOffset != startOffset);
        dataMemoryStartOffset = startOffset;
    }
    
    
    public long getDataMemoryStartOffset() { return dataMemoryStartOffset; }
    
    
    public void setTerminalDevice(String device)
    {
        changed |= (terminalDevice == null || !terminalDevice.equals(device));
        terminalDevice = device;
    }
    
    
    public String getTerminalDevice() { return terminalDevice; }
    
    
    public void setTerminalDeviceID(int ID)
    {
        changed |= (terminalDeviceID != ID);
        terminalDeviceID = ID;
    }
    
    
    public int getTerminalDeviceID() { return terminalDeviceID; }
    
    
    /**
     * Return whether this configuration is valid.  A valid configuration
     * has a system PTF, a cable, a CPU device and text and data memory devices.
     * 
     * @return True if the target configuration is valid; false otherwise.
     */
    public boolean isValid()
    {
        // The terminal device is not required; save writes empty text for a null terminal.
        return (sysPTF != null && cable != null && cpuDevice != null && 
                textMemoryDevice != null && dataMemoryDevice != null);
    }
    
    
    /**
     * Save target configuration settings to a XML document element.  The 
     * configuration is obtained from the current object state and the result
     * is the configuration is loaded into the specified XML element of the 
     * given XML document.
     * 
     * @param document The document that is to contain the configuration data.
     * @param configNode The XML element in the given document where the
     *  configuration data should be loaded.
     * @return True if the configuration was successfully saved; false otherwise.
     */
    public boolean save(Document document, Element configNode)
    {
        // An invalid configuration writes nothing, returns false and leaves changed as it was.
        if (isValid()) {
            Element systemElement = (Element) configNode.appendChild(document.createElement(SYSTEM_ELEMENT));
            Element sysPTFEl = (Element) systemElement.appendChild(document.createElement(SYSTEM_PTF_ELEMENT));
            sysPTFEl.setAttribute("filepath", "true");
            // Only the PTF file name is stored; load reopens the file by that name through new
            // PTFFile.
            sysPTFEl.appendChild(document.createTextNode(this.sysPTF.getFileName()));
            Element cable = (Element) systemElement.appendChild(document.createElement(CABLE_ELEMENT));
            cable.appendChild(document.createTextNode(this.cable));
            Element cpu = (Element) systemElement.appendChild(document.createElement(CPU_ELEMENT));
            // The JTAG ID goes in an attribute and the device name in text, the same split that
            // load reads back.
            cpu.setAttribute(JTAG_ID_ATTRIBUTE, String.valueOf(this.cpuDeviceJTAGHubInstanceID));
            cpu.appendChild(document.createTextNode(this.cpuDevice));
            // The sections are written as two elf_section elements named "text" and "data", the
            // only two names load accepts.
            saveELFSection(document, systemElement, "text", textMemoryDevice, textMemoryStartOffset);
            saveELFSection(document, systemElement, "data", dataMemoryDevice, dataMemoryStartOffset);
            Element terminal = (Element) systemElement.appendChild(document.createElement(TERMINAL_ELEMENT));
            terminal.setAttribute(JTAG_ID_ATTRIBUTE, String.valueOf(this.terminalDeviceID));
            terminal.appendChild(document.createTextNode((terminalDevice != null) ? terminalDevice : ""));
            
            // Cleared only after every element has been appended.
            changed = false;
            
            return true;
        }
        
        return false;
    }
    
    
    /**
     * Load target configuration settings from a XML document element.
     * 
     * @param document The document containing the configuration data.
     * @param configNode The XML element in the given document that contains the 
     *  configuration data. 
     * 
     * @throws ConfigurationSerializeException Thrown if the configuration data
     *  is invalid.
     */
    public void load(Document document, Element configNode) 
                  throws ConfigurationSerializeException
    {
        // Element.getElementsByTagName matches all descendants, not just direct children, and a
        // count of 1 makes load throw unless exactly one match exists; two "system" elements under
        // configNode fail here.
        Element systemElement = (Element) getElementsByTagName(configNode, SYSTEM_ELEMENT, 1).item(0);
        
        Element ptfFileElement = 
            (Element) getElementsByTagName(systemElement, SYSTEM_PTF_ELEMENT, 1).item(0);
         
        String ptfFilename = getElementText(ptfFileElement);
        // Any exception from opening the PTF is wrapped with the file name. If a later step
        // throws, fields assigned before it keep their new values and changed is not cleared.
        try { this.sysPTF = new PTFFile(ptfFilename); }
        catch (Exception ex) { 
            throw new ConfigurationSerializeException("Error loading PTF file '" + 
                    ptfFilename + "' associated with configuration. (" + ex + ")"); 
        }
        
        Element cableElement = (Element) getElementsByTagName(systemElement, CABLE_ELEMENT, 1).item(0);              
        // A cable element without text makes load throw, unlike the processor and terminal
        // elements, which fall back to defaults.
        this.cable = getElementText(cableElement);
        
        Element cpuElement = 
            (Element) getElementsByTagName(systemElement, CPU_ELEMENT, 1).item(0);
        // A missing text child sets the device to null and the ID to 0; text with a non-integer
        // attribute, such as JTAGHubInstanceID="abc", keeps the device and sets the ID to 0. A
        // missing attribute reads as "" and takes the same path.
        try {
            this.cpuDevice = getElementText(cpuElement);
            this.cpuDeviceJTAGHubInstanceID = Integer.parseInt(cpuElement.getAttribute(JTAG_ID_ATTRIBUTE));
        }
        catch (ConfigurationSerializeException ex) { 
            this.cpuDevice = null; this.cpuDeviceJTAGHubInstanceID = 0; 
        }
        catch (NumberFormatException ex) { this.cpuDeviceJTAGHubInstanceID = 0; }
        
        Element terminalElement = 
            (Element) getElementsByTagName(systemElement, TERMINAL_ELEMENT, 1).item(0);
        // Same fallbacks as the processor, except that missing text gives an ID of -1.
        try {
            this.terminalDevice = getElementText(terminalElement);
            this.terminalDeviceID = Integer.parseInt(terminalElement.getAttribute(JTAG_ID_ATTRIBUTE));
        }
        catch (ConfigurationSerializeException ex) { this.terminalDevice = null; this.terminalDeviceID = -1; }
        catch (NumberFormatException ex) { this.terminalDeviceID = 0; }

        
        // Exactly two sections are required, but their names are not checked for duplicates: with
        // two sections both named "text", the second overwrites the first and the data fields keep
        // their previous values.
        NodeList elfSections = getElementsByTagName(systemElement, ELF_SECTION_ELEMENT, 2);
        
        for (int idx = 0; idx < elfSections.getLength(); idx++) {
            Element section = (Element) elfSections.item(idx);
            
            Element memoryDeviceNode = 
                (Element) getElementsByTagName(section, ELF_SECTION_MEM_DEVICE_ELEMENT, 1).item(0);
            String memoryDevice = getElementText(memoryDeviceNode);
            
            Element startOffsetNode = 
                (Element) getElementsByTagName(section, ELF_SECTION_MEM_START_OFFSET_ELEMENT, 1).item(0);
            String startOffsetText = getElementText(startOffsetNode);
            long startOffset = 0;
            // Parsed as a decimal long to match String.valueOf in saveELFSection; a value such as
            // "0x100" makes load throw.
            try { startOffset = Long.parseLong(startOffsetText); } 
            catch (NumberFormatException ex) {
                throw new ConfigurationSerializeException("ELF section memory start offset '" + 
                        startOffsetText + "' cannot be parsed.");
            }
            
            String name = section.getAttribute("name");
            if (name.equals("text")) {
                textMemoryDevice = memoryDevice;
                textMemoryStartOffset = startOffset;
            }
            else if (name.equals("data")) {
                dataMemoryDevice = memoryDevice;
                dataMemoryStartOffset = startOffset;
            }
            else {
                throw new ConfigurationSerializeException("Unrecognized ELF section name '"+ name + "'.");
            }
        }
        
        // Reached only when every step above succeeded.
        changed = false;
    }
    
    
    /**
     * Wraps the DOM lookup with a count check; an expectedCount of -1 skips the check and returns
     * whatever matched.
     */
    private NodeList getElementsByTagName(Element element, String tagName, int expectedCount)
                     throws ConfigurationSerializeException
    {
        NodeList nodeList = element.getElementsByTagName(tagName);
        
        if (expectedCount != -1 && nodeList.getLength() != expectedCount) {
            throw new ConfigurationSerializeException("Invalid system configuration. Expected " +
                    expectedCount + " '" + tagName + "' element(s).");
        }

        return nodeList;
    }
    
    
    /**
     * Returns the value of the first Text child and skips other child nodes; CDATA sections are
     * Text nodes, so they count too. An element with no text child throws, which the processor and
     * terminal lookups in load catch and the others pass on.
     */
    private String getElementText(Element element) throws ConfigurationSerializeException
    {
        for (Node textNode = element.getFirstChild(); textNode != null; textNode = textNode.getNextSibling())
            if (textNode instanceof Text)
                return textNode.getNodeValue();
        
        throw new ConfigurationSerializeException("Could not find text value in element '" +
                element.getNodeName() + "'.");
    }
    
    
    /**
     * Writes the name attribute plus the memory_device and memory_start_offset children that the
     * section loop in load reads back.
     */
    private void saveELFSection(Document document, Node parentNode, String name, 
                                String deviceName, long startOffset) 
    {
        Element section = (Element) parentNode.appendChild(document.createElement(ELF_SECTION_ELEMENT));
        section.setAttribute("name", name);
        Element device = (Element) section.appendChild(document.createElement(ELF_SECTION_MEM_DEVICE_ELEMENT));
        device.appendChild(document.createTextNode(deviceName));
        Element offset = (Element) section.appendChild(document.createElement(ELF_SECTION_MEM_START_OFFSET_ELEMENT));
        offset.appendChild(document.createTextNode(String.valueOf(startOffset)));
    }
    
    
    /**
     * Accepts the PTF only when the top-level node has exactly one SYSTEM child; zero or two such
     * children return false.
     */
    private static boolean isValidSystemPTF(PTFFile ptf)
    {
        // Exactly one SYSTEM type node under the top-level node
        // corresponds to a system file.
        PTFFile.NodeInfo topLevelNode = ptf.getTree().getRootNode().value;
        return topLevelNode.getChildNodesOfType("SYSTEM").size() == 1;
    }
}
