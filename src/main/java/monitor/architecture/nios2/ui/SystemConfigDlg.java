package monitor.architecture.nios2.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.misc.FileExtensionFilter;
import monitor.misc.NodeLinkedList;
import monitor.misc.Tree;
import monitor.ui.components.FileChooser;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A dialog for changing/displaying the system configuration: the system PTF file, the JTAG cable,
 * the processor, the memory devices of the .text and .data sections and the JTAG UART of the
 * terminal.
 */
public class SystemConfigDlg extends javax.swing.JDialog implements ComponentListener {
	/**
	 * Specifies an action taken by the user in a SystemConfigDlg.
	 */
	public enum DlgAction {
		/**
		 * Indicates that the user made changes to the system configuration and applied them.
		 */
		OK,
		/**
		 * Indicates that the user abandoned any changes made and closed the dialog.
		 */
		CANCEL
	} // enum
	
	/** First entry of the terminal list, for a system without a terminal. */
	private static final String NO_TERMINAL = "(none)";
	
	/**
	 * Set to CANCEL by showDialog and changed to OK only by a successful OK.
	 */
	private DlgAction dlgActionTaken;
	private SystemConfig sysConfig;
	private Nios2 nios2;
	
	/** The PTF file the lists were filled from, or null if none was read. */
	private PTFFile ptf;
	
	/** File chooser used to select the system PTF file. */
	private JFileChooser ptfFileChooser;
	
    /** Creates new form SystemConfigDlg */
    public SystemConfigDlg(java.awt.Frame parent, boolean modal,
    		Nios2 arch, SystemConfig curConfig) {
        // When modal, setVisible in showDialog blocks until dispose is called.
        super(parent, modal);
        // Must run first: it creates every component used below, and its pack() sets the size the
        // centering reads.
        initComponents();
        
        nios2 = arch;
        // The current configuration is only read; OK returns a new one.
        sysConfig = curConfig;
        
        // Position the dialog in the center of the parent.
        java.awt.Rectangle parentRect = parent.getBounds();
        java.awt.Rectangle dlgRect = getBounds();
        // For example, a parent at x 100 and 800 wide with a dialog 400 wide gives x = (800 - 400)
        // / 2 + 100 = 300.
        dlgRect.x = (parentRect.width - dlgRect.width) / 2 + parentRect.x;
        dlgRect.y = (parentRect.height - dlgRect.height) / 2 + parentRect.y;
        setBounds(dlgRect);
        
        // Make the dialog non-resizable in the vertical direction.
        setMinimumSize(dlgRect.getSize());
        // componentResized holds the dialog to this packed size as the minimum.
        addComponentListener(this);
        
        // Created once and reused by every browse.
        ptfFileChooser = new FileChooser();
        pnlTextSection.setSectionName(".text");
        pnlDataSection.setSectionName(".data");
        // On the first fill there is no selection yet, so the first cable is selected.
        fillCables();
        
        // With no configuration the lists stay empty and disabled until a PTF file is chosen.
        if (curConfig == null) {
        	setPTF(null);
        	return;
        }
        
        // Initialize the GUI with the current configuration.
        txtPTFFile.setText(curConfig.getSystemPTF().getFileName());
        // Must come before the selections below, because it refills the processor, memory device
        // and terminal lists and would clear them.
        setPTF(curConfig.getSystemPTF());
        // A value not in the refilled list leaves the combo box selection unchanged.
        cbCable.setSelectedItem(curConfig.getCable());
        cbCPU.setSelectedItem(curConfig.getCPUDevice());
        pnlTextSection.setMemoryDevice(curConfig.getTextMemoryDevice());
        // Shown as hex without a prefix, for example 4096 as "1000", which the OK handler parses
        // back with radix 16.
        pnlTextSection.setStartOffset(Long.toHexString(curConfig.getTextMemoryStartOffset()));
        pnlDataSection.setMemoryDevice(curConfig.getDataMemoryDevice());
        pnlDataSection.setStartOffset(Long.toHexString(curConfig.getDataMemoryStartOffset()));
        // With no terminal, "(none)", the first item, stays selected.
        if (curConfig.getTerminalDevice() != null) {
        	cbTerminal.setSelectedItem(curConfig.getTerminalDevice());
        }
    } // SystemConfigDlg()
    
	// implements ComponentListener
	public void componentHidden(ComponentEvent e) { }
	public void componentMoved(ComponentEvent e) { }
	public void componentShown(ComponentEvent e) { }
	/**
	 * Keeps the width at least the minimum width and the height fixed at the minimum height, so the
	 * user can only widen the dialog.
	 */
	public void componentResized(ComponentEvent e) {
		// setSize fires this event again only if the size changed, so the second call makes no
		// further change.
		Dimension size = e.getComponent().getSize();
		Dimension minSize = e.getComponent().getMinimumSize();
		if (size.width < minSize.width) {
			size.width = minSize.width;
		}
		// The height always snaps back to the minimum, so only the width can grow.
		size.height = minSize.height;
		e.getComponent().setSize(size);
	}
	
	/**
	 * Shows the dialog.
	 * @return a DlgAction indicating how the user closed the dialog.
	 */
    public DlgAction showDialog() {
    	// Closing the window counts as cancelling.
    	dlgActionTaken = DlgAction.CANCEL;
    	// For a non-modal dialog this returns at once, and the result is CANCEL.
    	setVisible(true);
    	return dlgActionTaken;
    } // showDialog()
    
    /**
     * Returns the configuration made by OK, or the one the dialog was opened with.
     */
    public SystemConfig getSystemConfig() { return sysConfig; }
    
    /**
     * Fills the cable list from the cached jtagconfig output, keeping the selected cable if it is
     * still listed.
     */
    private void fillCables() {
    	Object cable = cbCable.getSelectedItem();
    	// Replacing the model drops the selection, so it is saved first and restored below.
    	cbCable.setModel(new DefaultComboBoxModel(nios2.getCableStrings().getCableStrings()));
    	if (cable != null) {
    		// Restored only if the cable is still listed; otherwise the first cable stays
    		// selected.
    		cbCable.setSelectedItem(cable);
    	}
    } // fillCables()
    
    /**
     * Reads the PTF file and fills the lists from it. A file that cannot be read or holds no
     * system is reported and leaves no PTF, so OK is refused until a readable one is chosen.
     */
    private void loadPTF(String fileName) {
    	try {
    		// Any exception, including runtime ones raised while parsing, counts as an unreadable
    		// file.
    		setPTF(new PTFFile(fileName));
    	} catch (Exception e) {
    		setPTF(null);
    		showError("Error reading PTF file \"" + fileName + "\". (" + e + ")");
    	}
    } // loadPTF()
    
    /**
     * Fills the processor, memory device and terminal lists from the modules of the PTF's system,
     * in file order: processors are the modules of class altera_nios2, memory devices the slaves
     * marked Is_Memory_Device (as module/slave), terminals the modules with an avalon_jtag_slave.
     * The lists are disabled while there is no PTF.
     */
    private void setPTF(PTFFile ptf) {
    	// Set before the lists are filled, so the OK handler sees the same PTF the lists came
    	// from.
    	this.ptf = ptf;
    	cbCPU.removeAllItems();
    	cbTerminal.removeAllItems();
    	// "(none)" is always index 0, so a terminal's device ID is its index minus one.
    	cbTerminal.addItem(NO_TERMINAL);
    	List<String> memDevs = new ArrayList<String>();
    	
    	if (ptf != null) {
    		// One module can appear in more than one list, for example as both a processor and a
    		// terminal.
    		for (Tree.Node<PTFFile.NodeInfo> module : getChildren(ptf.getSystemNode(), "module")) {
    			String name = module.value.getName();
    			if ("altera_nios2".equals(module.value.getPropertyValue("class"))) {
    				cbCPU.addItem(name);
    			}
    			if (module.value.getChildNode("slave avalon_jtag_slave") != null) {
    				cbTerminal.addItem(name);
    			}
    			for (Tree.Node<PTFFile.NodeInfo> slave : getChildren(module, "slave")) {
    				for (Tree.Node<PTFFile.NodeInfo> info : getChildren(slave, "system_builder_info")) {
    					// Only the exact value "1" marks a memory device.
    					if ("1".equals(info.value.getPropertyValue("Is_Memory_Device"))) {
    						// For example module "sdram" with slave "s1" gives "sdram/s1".
    						memDevs.add(name + "/" + slave.value.getName());
    					}
    				} // for
    			} // for
    		} // for
    	}
    	
    	// Both sections get the same device list, so .text and .data may use the same device.
    	pnlTextSection.clearMemoryDevices();
    	pnlTextSection.setMemoryDevices(memDevs);
    	pnlDataSection.clearMemoryDevices();
    	pnlDataSection.setMemoryDevices(memDevs);
    	
    	cbCPU.setEnabled(ptf != null);
    	pnlTextSection.setEnabled(ptf != null);
    	pnlDataSection.setEnabled(ptf != null);
    	// The cable list stays enabled because it does not depend on the PTF.
    	cbTerminal.setEnabled(ptf != null);
    } // setPTF()
    
    /** Returns the children of a PTF node that have the given (lower case) type, in file order. */
    private static List<Tree.Node<PTFFile.NodeInfo>> getChildren(Tree.Node<PTFFile.NodeInfo> node,
    		String type) {
    	List<Tree.Node<PTFFile.NodeInfo>> children = new ArrayList<Tree.Node<PTFFile.NodeInfo>>();
    	// A node without children gives an empty list.
    	if (node.getChildList() != null) {
    		for (NodeLinkedList.Node<Tree.Node<PTFFile.NodeInfo>> n = node.getChildList().getHead();
    				n != null; n = n.getNext()) {
    			// Exact, case-sensitive match on the type.
    			if (n.value.value.getType().equals(type)) {
    				children.add(n.value);
    			}
    		} // for
    	}
    	return children;
    } // getChildren()
    
    private void showError(String message) {
    	JOptionPane.showMessageDialog(SystemConfigDlg.this, message,
    			"Nios II System Configuration", JOptionPane.ERROR_MESSAGE);
    } // showError()
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        pnlSystem = new JPanel();
        lblPTFFile = new JLabel();
        txtPTFFile = new JTextField();
        btnPTFBrowse = new JButton();
        lblCable = new JLabel();
        cbCable = new JComboBox();
        btnRefreshCables = new JButton();
        lblCPU = new JLabel();
        cbCPU = new JComboBox();
        pnlTextSection = new SectionConfigPnl();
        pnlDataSection = new SectionConfigPnl();
        pnlTerminal = new JPanel();
        lblTerminal = new JLabel();
        cbTerminal = new JComboBox();
        btnCancel = new JButton();
        btnOk = new JButton();

        // Closing the window leaves dlgActionTaken at CANCEL.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Nios II System Configuration");
        pnlSystem.setBorder(BorderFactory.createTitledBorder("System"));
        lblPTFFile.setText("System PTF file:");

        // Read-only, so the path shown changes only through Browse or the constructor.
        txtPTFFile.setEditable(false);

        btnPTFBrowse.setMnemonic('B');
        btnPTFBrowse.setText("Browse...");
        btnPTFBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnPTFBrowseActionPerformed(evt);
            }
        });

        lblCable.setText("JTAG cable:");

        btnRefreshCables.setMnemonic('R');
        btnRefreshCables.setText("Refresh");
        btnRefreshCables.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRefreshCablesActionPerformed(evt);
            }
        });

        lblCPU.setText("Processor:");

        GroupLayout pnlSystemLayout = new GroupLayout(pnlSystem);
        pnlSystem.setLayout(pnlSystemLayout);
        pnlSystemLayout.setHorizontalGroup(
            pnlSystemLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlSystemLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSystemLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(lblPTFFile)
                    .add(lblCable)
                    .add(lblCPU))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlSystemLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(pnlSystemLayout.createSequentialGroup()
                        .add(txtPTFFile, GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnPTFBrowse))
                    .add(pnlSystemLayout.createSequentialGroup()
                        .add(cbCable, 0, 273, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnRefreshCables))
                    .add(cbCPU, 0, 273, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Gives Browse and Refresh the same width.
        pnlSystemLayout.linkSize(new java.awt.Component[] {btnPTFBrowse, btnRefreshCables}, GroupLayout.HORIZONTAL);

        pnlSystemLayout.setVerticalGroup(
            pnlSystemLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlSystemLayout.createSequentialGroup()
                .add(pnlSystemLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblPTFFile)
                    .add(txtPTFFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(btnPTFBrowse))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlSystemLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblCable)
                    .add(cbCable, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(btnRefreshCables))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlSystemLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblCPU)
                    .add(cbCPU, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pnlTerminal.setBorder(BorderFactory.createTitledBorder("Terminal"));
        lblTerminal.setText("JTAG UART:");

        GroupLayout pnlTerminalLayout = new GroupLayout(pnlTerminal);
        pnlTerminal.setLayout(pnlTerminalLayout);
        pnlTerminalLayout.setHorizontalGroup(
            pnlTerminalLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlTerminalLayout.createSequentialGroup()
                .addContainerGap()
                .add(lblTerminal)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(cbTerminal, 0, 361, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlTerminalLayout.setVerticalGroup(
            pnlTerminalLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlTerminalLayout.createSequentialGroup()
                .add(pnlTerminalLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblTerminal)
                    .add(cbTerminal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setMnemonic('O');
        btnOk.setText("OK");
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, pnlSystem, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, pnlTextSection, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, pnlDataSection, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, pnlTerminal, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(btnOk)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnCancel)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSystem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlTextSection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlDataSection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlTerminal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnCancel)
                    .add(btnOk))
                .addContainerGap())
        );
        pack();
    }

    private void btnPTFBrowseActionPerformed(ActionEvent evt) {
    	// Show the file selection dialog.
    	FileExtensionFilter ptfFileFilter = new FileExtensionFilter("PTF files (*.ptf)", "ptf");
    	ptfFileChooser.setDialogTitle("Select system PTF file");
    	ptfFileChooser.setApproveButtonText("Select");
    	// Turning the accept-all filter off before the reset and on after adding lets the PTF
    	// filter come before it in the list.
    	ptfFileChooser.setAcceptAllFileFilterUsed(false);
    	ptfFileChooser.resetChoosableFileFilters();
    	ptfFileChooser.addChoosableFileFilter(ptfFileFilter);
    	ptfFileChooser.setAcceptAllFileFilterUsed(true);
    	ptfFileChooser.setFileFilter(ptfFileFilter);
    	ptfFileChooser.setMultiSelectionEnabled(false);
    	
        switch (ptfFileChooser.showOpenDialog(SystemConfigDlg.this)) {
        case JFileChooser.APPROVE_OPTION:
        	File ptfFile = ptfFileChooser.getSelectedFile();
        	try {
        		// On IOException the text and the loaded PTF stay as they were, because the break
        		// below skips loadPTF.
        		txtPTFFile.setText(ptfFile.getCanonicalPath());
        	} catch (IOException e) {
        		JOptionPane.showMessageDialog(SystemConfigDlg.this,
        				"Error resolving canonical path for file \"" + ptfFile.getAbsolutePath() + "\".",
        				"Nios II System Configuration",
        				JOptionPane.WARNING_MESSAGE);
        		break;
        	}
        	loadPTF(txtPTFFile.getText());
        	break;
        } // switch
    }

    private void btnRefreshCablesActionPerformed(ActionEvent evt) {
    	// Run jtagconfig again to see cables attached since the list was made.
    	nios2.getCableStrings().clearCache();
    	fillCables();
    }

    /**
     * Checks every choice before the new configuration is made, so a refused OK leaves the dialog
     * open and the current configuration as it was.
     */
    private void btnOkActionPerformed(ActionEvent evt) {
    	// Checks run in this order and only the first failure is reported.
    	if (ptf == null) {
    		showError("Specify a system PTF file.");
    		return;
    	}
    	if (cbCable.getSelectedItem() == null) {
    		showError("Select a JTAG cable.");
    		return;
    	}
    	if (cbCPU.getSelectedItem() == null) {
    		showError("Select a processor.");
    		return;
    	}
    	if (pnlTextSection.getMemoryDevice() == null || pnlDataSection.getMemoryDevice() == null) {
    		showError("Select a memory device for the .text and .data sections.");
    		return;
    	}
    	
    	long textStartOffset;
    	long dataStartOffset;
    	try {
    		// Offsets are hex without a "0x" prefix, for example "1000" gives 4096; an empty field
    		// or a "0x" prefix throws NumberFormatException.
    		textStartOffset = Long.parseLong(pnlTextSection.getStartOffset(), 16);
    		dataStartOffset = Long.parseLong(pnlDataSection.getStartOffset(), 16);
    	} catch (NumberFormatException e) {
    		showError("Specify the start offsets of the sections in hex.");
    		return;
    	}
    	
    	SystemConfig config = new SystemConfig();
    	try {
    		// The PTF can be refused here; its message is shown and the dialog stays open.
    		config.setSystemPTF(ptf);
    	} catch (IllegalArgumentException e) {
    		showError(e.getMessage());
    		return;
    	}
    	config.setCable((String) cbCable.getSelectedItem());
    	// The JTAG hub instance IDs are taken as the positions in the lists, which are in PTF file
    	// order: the first processor is instance 0, and so is the first JTAG UART.
    	config.setCPUDevice((String) cbCPU.getSelectedItem());
    	// Index in the processor list, for example the second processor gives instance 1.
    	config.setCPUDeviceJTAGHubInstanceID(cbCPU.getSelectedIndex());
    	config.setTextMemoryDevice((String) pnlTextSection.getMemoryDevice());
    	config.setTextMemoryStartOffset(textStartOffset);
    	config.setDataMemoryDevice((String) pnlDataSection.getMemoryDevice());
    	config.setDataMemoryStartOffset(dataStartOffset);
    	// Index 0 is "(none)", so no terminal is set and the new configuration has none.
    	if (cbTerminal.getSelectedIndex() > 0) {
    		config.setTerminalDevice((String) cbTerminal.getSelectedItem());
    		// For example index 2 gives device ID 1.
    		config.setTerminalDeviceID(cbTerminal.getSelectedIndex() - 1);
    	}
    	
    	// The only place the configuration is replaced, after every check has passed.
    	sysConfig = config;
    	dlgActionTaken = DlgAction.OK;
    	// Ends the modal setVisible in showDialog, which then returns OK.
    	dispose();
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
    	dlgActionTaken = DlgAction.CANCEL;
    	dispose();
    }

    // Variables declaration
    JButton btnCancel;
    JButton btnOk;
    JButton btnPTFBrowse;
    JButton btnRefreshCables;
    JComboBox cbCPU;
    JComboBox cbCable;
    JComboBox cbTerminal;
    JLabel lblCPU;
    JLabel lblCable;
    JLabel lblPTFFile;
    JLabel lblTerminal;
    SectionConfigPnl pnlDataSection;
    JPanel pnlSystem;
    JPanel pnlTerminal;
    SectionConfigPnl pnlTextSection;
    JTextField txtPTFFile;
    // End of variables declaration
    
} // class SystemConfigDlg
