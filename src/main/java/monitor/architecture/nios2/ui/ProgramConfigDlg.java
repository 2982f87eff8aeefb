/*
 * Lets the user choose how a Nios II program is built or loaded (assembly, C, a prebuilt ELF or an
 * SREC) and writes that choice into a ProgramConfig. The constructor builds the form, fixes the
 * dialog height and copies an existing configuration into the controls. Choosing a program type
 * shows the matching panels and, for C, adds sources from the system's app_software/include
 * folder. A caller runs showDialog, which blocks while the dialog is modal, and its result tells
 * whether getProgramConfig holds applied changes. The OK handler writes the controls into the
 * configuration and derives ELF and SREC names from the first source file or from the ELF name.
 */
package monitor.architecture.nios2.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import monitor.FileExtFilter;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.misc.FileExtensionFilter;
import monitor.ui.components.FileChooser;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A dialog for changing/displaying/adding a program configuration.
 * 
 */
public class ProgramConfigDlg extends javax.swing.JDialog implements ComponentListener {
	/**
	 * Specifies an action taken by the user in a ProgramConfigDlg.
	 */
	public enum DlgAction {
		/**
		 * Indicates that the user made changes to the program configuration and applied them.
		 */
		OK,
		/**
		 * Indicates that the user abandoned any changes made and closed the dialog.
		 */
		CANCEL
	} // enum
	
	/**
	 * Result returned by showDialog. It is reset to CANCEL each time the dialog is shown and set
	 * to OK only when the OK handler finishes, so closing by the window button or by Cancel
	 * reports CANCEL.
	 */
	private DlgAction dlgActionTaken;
	/**
	 * The configuration being edited. It is the object passed to the constructor, edited in place
	 * by OK, or null until OK creates a new one when none was passed.
	 */
	private ProgramConfig progConfig;
	/**
	 * Used only to find the system PTF file, whose folder holds app_software/include when C is
	 * chosen.
	 */
	private SystemConfig curSysConfig;
	/**
	 * Set by casting the constructor's architecture argument, so any Architecture other than Nios2
	 * makes the constructor throw ClassCastException.
	 */
	private Nios2 nios2;
	
	/**
	 * Backs lstSourceFiles and holds path strings in the order they are saved; the first entry
	 * decides the ELF and SREC names derived on OK.
	 */
	private DefaultListModel sourceFileListModel;
	
	/** File chooser used to select source files for add button. */
	private JFileChooser sourceFileChooser;
	
	/**
	 * Positions in the combo model set in initComponents, which lists Assembly, C, ELF and SREC at
	 * 0 to 3. The constructor, the item listener, OK and the add handler all use these values to
	 * map between the index and ProgramType.
	 */
	private static final int PROG_TYPE_INDEX_ASSEMBLY = 0;
	private static final int PROG_TYPE_INDEX_C        = 1;
	/**
	 * C++ has no entry in the combo model. -1 is what JComboBox reports when nothing is selected,
	 * so selecting this index clears the selection, and an empty selection reads back as CPP.
	 */
	private static final int PROG_TYPE_INDEX_CPP      = -1;
	private static final int PROG_TYPE_INDEX_ELF      = 2;
	private static final int PROG_TYPE_INDEX_SREC     = 3;
	    
    /** Creates new form ProgramConfigDlg */
    public ProgramConfigDlg(java.awt.Frame parent, boolean modal,
    		Architecture arch, ProgramConfig curConfig, SystemConfig curSysConfig) {
        super(parent, modal);
        // Builds every control before anything below touches them; initComponents ends with pack,
        // so the bounds read next are the packed size.
        initComponents();
        
        nios2 = (Nios2)arch;
        this.curSysConfig = curSysConfig;
        
        // Position the dialog in the center of the parent.
        java.awt.Rectangle parentRect = parent.getBounds();
        java.awt.Rectangle dlgRect = getBounds();
        // Example: a parent at x 100 that is 800 wide and a dialog 500 wide give x = (800 - 500) /
        // 2 + 100 = 250; y is worked out the same way from the heights.
        dlgRect.x = (parentRect.width - dlgRect.width) / 2 + parentRect.x;
        dlgRect.y = (parentRect.height - dlgRect.height) / 2 + parentRect.y;
        setBounds(dlgRect);
        
        // Make the dialog non-resizable in the vertical direction.
        setMinimumSize(dlgRect.getSize());
        // From here on componentResized clamps every resize to the minimum size set just above,
        // which is the initial packed size.
        addComponentListener(this);
        
        // Initialize the source file list and selection GUI.
        sourceFileChooser = new FileChooser();
        // A fresh, empty model; the constructor fills it below only when a configuration was
        // passed in.
        sourceFileListModel = new DefaultListModel();
        lstSourceFiles.setModel(sourceFileListModel);
        
        // Starts in the Assembly layout. The resize listener is removed around the visibility
        // change and pack, so componentResized does not force the old fixed height while the
        // dialog changes size; width keeps the current width so it can be restored afterwards.
        Object width = preHeightChange();
        pnlSourceFiles.setVisible(true);
        pnlELFFile.setVisible(false);
        pnlSRECFile.setVisible(false);
        pnlAssemblyOptions.setVisible(true);
        pnlCOptions.setVisible(false);
        
        // pack recomputes the size for the panels now visible; postHeightChange then makes the new
        // height the fixed one and restores the earlier width.
        pack();
        postHeightChange(width);
        
        // Default flags for C. The item listener may append an include flag to them, and a C or
        // CPP configuration overwrites them below.
        txtGCCFlags.setText("-O1 -ffunction-sections -fdata-sections -fverbose-asm -fno-inline");
    	        
        // With no configuration the form keeps its Assembly defaults, and progConfig stays null
        // until OK.
        if (curConfig != null) {
        	progConfig = curConfig;
        	
        	// Initialize the GUI with the current configuration.
        	switch (curConfig.getProgramType()) {
        	// Changing the selected index fires the item listener, which swaps the panels and, for
        	// C, adds files from the include folder and appends an include flag. Index 0 is
        	// already selected after initComponents, so Assembly causes no change event.
        	case ASSEMBLY:
                cbProgramType.setSelectedIndex(PROG_TYPE_INDEX_ASSEMBLY);
                break;
        	case C:
        		cbProgramType.setSelectedIndex(PROG_TYPE_INDEX_C);
        		break;
        	case CPP:
        		// setSelectedIndex(-1) clears the combo selection, which the listener and OK read
        		// back as CPP.
        		cbProgramType.setSelectedIndex(PROG_TYPE_INDEX_CPP);
        		break;        	
        	case ELF:
        		cbProgramType.setSelectedIndex(PROG_TYPE_INDEX_ELF);
        		break;
        	case SREC:
        		cbProgramType.setSelectedIndex(PROG_TYPE_INDEX_SREC);
        		break;
        	} // switch
        	
        	// Runs after the selection switch, so the values set here win over what the item
        	// listener just wrote.
        	switch (curConfig.getProgramType()) {
        	case ASSEMBLY:
        		// For Assembly the listener added nothing and the list is still empty, so files
        		// are appended without a duplicate check.
        		txtStartSymbol.setText(curConfig.getStartSymbol());
        		
        		// Populate the source file list.
        		String[] sourceFiles = curConfig.getSourceFiles();
        		for (int i = 0; i < sourceFiles.length; ++i) {
        			sourceFileListModel.addElement(sourceFiles[i]);
        		} // for
        		break;
        	case C:
        	case CPP:
        		// Replaces the defaults together with any include flag the listener appended when
        		// index 1 was selected.
        		txtGCCFlags.setText(curConfig.getCompilerFlags());
        		chkEmulateUnimplInstrs.setSelected(curConfig.getEmulateUnimplInstructions());
        		
        		// Populate the source file list.
        		sourceFileListModel.clear();
        		sourceFiles = curConfig.getSourceFiles();
        		for (int i = 0; i < sourceFiles.length; ++i) {
        			// This check compares the stored strings exactly. The list is cleared first, so
        			// the stored order is kept and files the item listener added are not retained.
        			if (sourceFileListModel.indexOf(sourceFiles[i]) == -1) {
        				sourceFileListModel.addElement(sourceFiles[i]);
        			}
        		} // for
        		break;
        	case ELF:
        		// For ELF only the ELF name is shown; an SREC name stored on the configuration is
        		// not displayed.
        		txtELFFile.setText(curConfig.getELFFileName());
        		break;
        	case SREC:
        		// SREC shows both names, because the ELF and SREC panels are visible together for
        		// this type.
        		txtELFFile.setText(curConfig.getELFFileName());
        		txtSRECFile.setText(curConfig.getSRECFileName());
        		break;
        	} // switch
        } // if
    } // ProgramConfigDlg()
    
	// implements ComponentListener
	public void componentHidden(ComponentEvent e) { }
	public void componentMoved(ComponentEvent e) { }
	/**
	 * Example: with a minimum of 480 by 420, a drag to 600 by 900 becomes 600 by 420, and a drag
	 * to 300 by 420 becomes 480 by 420.
	 */
	public void componentResized(ComponentEvent e) {
		// Keep the width at least the minimum width and the height fixed at the minimum height.
		Dimension size = e.getComponent().getSize();
		Dimension minSize = e.getComponent().getMinimumSize();
		if (size.width < minSize.width) {
			size.width = minSize.width;
		}
		size.height = minSize.height;
		e.getComponent().setSize(size);
	}
	/**
	 * Packs again when shown, so the dialog starts at the preferred size of the visible panels.
	 */
	public void componentShown(ComponentEvent e) {
		pack();
	}
	
	/**
	 * Shows the dialog.
	 * @return a DlgAction indicating how the user closed the dialog.
	 */
    public DlgAction showDialog() {
    	// Reset before showing so that a window close or Cancel reads as CANCEL. For a modal
    	// dialog setVisible returns only after dispose, so the value read next is the one the
    	// handlers set.
    	dlgActionTaken = DlgAction.CANCEL;
    	setVisible(true);
    	return dlgActionTaken;
    } // showDialog()
    
    /**
     * Returns the constructor's object, a new one created by OK, or null if none was passed and OK
     * never completed.
     */
    public ProgramConfig getProgramConfig() { return progConfig; }
	    
    /**
     * Removes the resize listener so that a following pack is not clamped to the old fixed height,
     * and returns the current width boxed for postHeightChange. Each call must be paired with
     * postHeightChange, which adds the listener back.
     */
    private Object preHeightChange() {
    	removeComponentListener(this);
    	return getSize().width;
    } // preHeightChange()
    
    /**
     * Makes the height reached by the preceding pack the new minimum, and so through
     * componentResized the fixed height. It then re-adds the listener and restores the saved
     * width; the cast expects the boxed Integer from preHeightChange.
     */
    private void postHeightChange(Object width) {
    	Dimension minSize = getMinimumSize();
    	minSize.height = getSize().height;
    	setMinimumSize(minSize);
    	addComponentListener(this);
    	setSize(new Dimension(((Integer)width).intValue(), minSize.height));
    } // postHeightChange()
    
    /**
     * Compares the file's canonical path with every stored string by exact equality, so stored
     * strings that are not canonical paths never match. When the canonical path cannot be resolved
     * it warns and returns true, so callers treat the file as present and skip it.
     */
    private boolean fileAlreadyExistsInSourceFileList(File file) {
    	String filePath;
    	try {
    		filePath = file.getCanonicalPath();
    	} catch (IOException e) {
    		JOptionPane.showMessageDialog(ProgramConfigDlg.this,
    				"Error resolving canonical path for file \"" + file.getAbsolutePath() + "\". " +
    				"Cannot add file. (" + e + ")",
    				"Nios II Program Configuration",
    				JOptionPane.WARNING_MESSAGE);
    		return true;
    	}
    	
    	for (int i = 0; i < sourceFileListModel.getSize(); ++i) {
    		if (filePath.equals(sourceFileListModel.getElementAt(i))) {
    			return true;
    		}
    	} // for
    	
    	return false;
    } // fileAlreadyExistsInSourceFileList()
    	
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        optButtonGroup = new ButtonGroup();
        pnlProgramType = new JPanel();
        cbProgramType = new JComboBox();
        pnlFiles = new JPanel();
        pnlSourceFiles = new JPanel();
        scrollpane = new JScrollPane();
        lstSourceFiles = new JList();
        btnDown = new JButton();
        btnUp = new JButton();
        btnRemoveSourceFile = new JButton();
        btnAddSourceFile = new JButton();
        lblSourceFilesNote = new JLabel();
        pnlELFFile = new JPanel();
        lblELFFile = new JLabel();
        btnELFBrowse = new JButton();
        txtELFFile = new JTextField();
        pnlSRECFile = new JPanel();
        lblSRECFile = new JLabel();
        btnSRECBrowse = new JButton();
        txtSRECFile = new JTextField();
        jTextArea1 = new JTextArea();
        pnlOptions = new JPanel();
        pnlAssemblyOptions = new JPanel();
        lblStartSymbol = new JLabel();
        txtStartSymbol = new JTextField();
        pnlCOptions = new JPanel();
        lblGCCFlags = new JLabel();
        txtGCCFlags = new JTextField();
        lblEmulateUnimplInstrs = new JLabel();
        chkEmulateUnimplInstrs = new JCheckBox();
        btnCancel = new JButton();
        btnOk = new JButton();

        // Closing by the window button disposes the dialog without running a handler, so
        // showDialog returns CANCEL.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Nios II Program Configuration");
        pnlProgramType.setBorder(BorderFactory.createTitledBorder("Program type"));
        // Four entries only; their positions are the PROG_TYPE_INDEX constants, and none of them
        // is for C++.
        cbProgramType.setModel(new DefaultComboBoxModel(new String[]{"Assembly", "C", "ELF", "SREC"}));
        // Fires on every selection change, including the setSelectedIndex calls made in the
        // constructor.
        cbProgramType.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                cbProgramTypeItemStateChanged(evt);
            }
        });

        GroupLayout pnlProgramTypeLayout = new GroupLayout(pnlProgramType);
        pnlProgramType.setLayout(pnlProgramTypeLayout);
        pnlProgramTypeLayout.setHorizontalGroup(
            pnlProgramTypeLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlProgramTypeLayout.createSequentialGroup()
                .addContainerGap()
                .add(cbProgramType, 0, 429, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlProgramTypeLayout.setVerticalGroup(
            pnlProgramTypeLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlProgramTypeLayout.createSequentialGroup()
                .add(cbProgramType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pnlFiles.setBorder(BorderFactory.createTitledBorder("Files"));
        scrollpane.setViewportView(lstSourceFiles);

        btnDown.setMnemonic('D');
        btnDown.setText("Down");
        // Up and Down share one handler, which tells them apart by the event source.
        btnDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUpDownActionPerformed(evt);
            }
        });

        btnUp.setMnemonic('U');
        btnUp.setText("Up");
        btnUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUpDownActionPerformed(evt);
            }
        });

        btnRemoveSourceFile.setMnemonic('R');
        btnRemoveSourceFile.setText("Remove");
        btnRemoveSourceFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemoveSourceFileActionPerformed(evt);
            }
        });

        btnAddSourceFile.setMnemonic('A');
        btnAddSourceFile.setText("Add...");
        btnAddSourceFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddSourceFileActionPerformed(evt);
            }
        });

        lblSourceFilesNote.setText("First source file is used to determine ELF and SREC file name.");

        GroupLayout pnlSourceFilesLayout = new GroupLayout(pnlSourceFiles);
        pnlSourceFiles.setLayout(pnlSourceFilesLayout);
        pnlSourceFilesLayout.setHorizontalGroup(
            pnlSourceFilesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlSourceFilesLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSourceFilesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(lblSourceFilesNote)
                    .add(pnlSourceFilesLayout.createSequentialGroup()
                        .add(scrollpane, GroupLayout.DEFAULT_SIZE, 343, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(pnlSourceFilesLayout.createParallelGroup(GroupLayout.TRAILING)
                            .add(btnAddSourceFile, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                            .add(btnRemoveSourceFile, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                            .add(btnUp, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                            .add(btnDown, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE))))
                .addContainerGap())
        );
        pnlSourceFilesLayout.setVerticalGroup(
            pnlSourceFilesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlSourceFilesLayout.createSequentialGroup()
                .add(lblSourceFilesNote)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlSourceFilesLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(pnlSourceFilesLayout.createSequentialGroup()
                        .add(btnAddSourceFile)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnRemoveSourceFile)
                        .addPreferredGap(LayoutStyle.RELATED, 28, Short.MAX_VALUE)
                        .add(btnUp)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnDown))
                    .add(scrollpane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        lblELFFile.setText("ELF file name:");

        btnELFBrowse.setMnemonic('B');
        btnELFBrowse.setText("Browse...");
        btnELFBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnELFBrowseActionPerformed(evt);
            }
        });

        GroupLayout pnlELFFileLayout = new GroupLayout(pnlELFFile);
        pnlELFFile.setLayout(pnlELFFileLayout);
        pnlELFFileLayout.setHorizontalGroup(
            pnlELFFileLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlELFFileLayout.createSequentialGroup()
                .addContainerGap()
                .add(lblELFFile)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtELFFile, GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnELFBrowse)
                .addContainerGap())
        );
        pnlELFFileLayout.setVerticalGroup(
            pnlELFFileLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlELFFileLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(txtELFFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(lblELFFile)
                .add(btnELFBrowse))
        );
        lblSRECFile.setText("SREC file name:");

        btnSRECBrowse.setMnemonic('r');
        btnSRECBrowse.setText("Browse...");
        btnSRECBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSRECBrowseActionPerformed(evt);
            }
        });

        // A read-only note styled like a label: it is not editable, not focusable, transparent and
        // has no border.
        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        // Style 0 is Font.PLAIN.
        jTextArea1.setFont(new Font("Tahoma", 0, 11));
        jTextArea1.setRows(2);
        jTextArea1.setText("\nSpecify a ELF file to load symbols and source code. A ELF file is not required.");
        jTextArea1.setBorder(null);
        jTextArea1.setFocusable(false);
        jTextArea1.setOpaque(false);
        jTextArea1.setRequestFocusEnabled(false);

        GroupLayout pnlSRECFileLayout = new GroupLayout(pnlSRECFile);
        pnlSRECFile.setLayout(pnlSRECFileLayout);
        pnlSRECFileLayout.setHorizontalGroup(
            pnlSRECFileLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlSRECFileLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlSRECFileLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(pnlSRECFileLayout.createSequentialGroup()
                        .add(lblSRECFile)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(txtSRECFile, GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnSRECBrowse))
                    .add(jTextArea1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        pnlSRECFileLayout.setVerticalGroup(
            pnlSRECFileLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlSRECFileLayout.createSequentialGroup()
                .add(pnlSRECFileLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnSRECBrowse)
                    .add(txtSRECFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(lblSRECFile))
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jTextArea1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        GroupLayout pnlFilesLayout = new GroupLayout(pnlFiles);
        pnlFiles.setLayout(pnlFilesLayout);
        pnlFilesLayout.setHorizontalGroup(
            pnlFilesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlSRECFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(pnlELFFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(pnlSourceFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Vertically the SREC panel sits above the ELF panel, although the ELF panel is the one
        // shown for both the ELF and the SREC types.
        pnlFilesLayout.setVerticalGroup(
            pnlFilesLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlFilesLayout.createSequentialGroup()
                .add(pnlSourceFiles, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlSRECFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlELFFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pnlOptions.setBorder(BorderFactory.createTitledBorder("Options"));
        lblStartSymbol.setText("Start symbol:");

        // Default start symbol; for Assembly, OK rejects an empty value.
        txtStartSymbol.setText("_start");

        GroupLayout pnlAssemblyOptionsLayout = new GroupLayout(pnlAssemblyOptions);
        pnlAssemblyOptions.setLayout(pnlAssemblyOptionsLayout);
        pnlAssemblyOptionsLayout.setHorizontalGroup(
            pnlAssemblyOptionsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlAssemblyOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .add(lblStartSymbol)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(txtStartSymbol, GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlAssemblyOptionsLayout.setVerticalGroup(
            pnlAssemblyOptionsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlAssemblyOptionsLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(lblStartSymbol)
                .add(txtStartSymbol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        lblGCCFlags.setText("Additional compiler flags:");

        lblEmulateUnimplInstrs.setText("Emulate unimplemented instructions:");

        // Emulation is on unless a loaded C or CPP configuration turns it off.
        chkEmulateUnimplInstrs.setSelected(true);
        chkEmulateUnimplInstrs.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        chkEmulateUnimplInstrs.setMargin(new Insets(0, 0, 0, 0));

        GroupLayout pnlCOptionsLayout = new GroupLayout(pnlCOptions);
        pnlCOptions.setLayout(pnlCOptionsLayout);
        pnlCOptionsLayout.setHorizontalGroup(
            pnlCOptionsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlCOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCOptionsLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(pnlCOptionsLayout.createSequentialGroup()
                        .add(lblGCCFlags)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(txtGCCFlags, GroupLayout.DEFAULT_SIZE, 306, Short.MAX_VALUE))
                    .add(pnlCOptionsLayout.createSequentialGroup()
                        .add(lblEmulateUnimplInstrs)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(chkEmulateUnimplInstrs)))
                .addContainerGap())
        );
        pnlCOptionsLayout.setVerticalGroup(
            pnlCOptionsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlCOptionsLayout.createSequentialGroup()
                .add(pnlCOptionsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblGCCFlags)
                    .add(txtGCCFlags, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCOptionsLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblEmulateUnimplInstrs)
                    .add(chkEmulateUnimplInstrs)))
        );
        GroupLayout pnlOptionsLayout = new GroupLayout(pnlOptions);
        pnlOptions.setLayout(pnlOptionsLayout);
        // The assembly and C options share the Options box; for ELF and SREC both are hidden and
        // the box is empty.
        pnlOptionsLayout.setHorizontalGroup(
            pnlOptionsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, pnlAssemblyOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(pnlCOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        pnlOptionsLayout.setVerticalGroup(
            pnlOptionsLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlOptionsLayout.createSequentialGroup()
                .add(pnlAssemblyOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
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
                    .add(GroupLayout.LEADING, pnlFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, pnlOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, pnlProgramType, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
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
                .add(pnlProgramType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlFiles, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(btnCancel)
                    .add(btnOk))
                .addContainerGap())
        );
        pack();
    }//GEN-END:initComponents

    /**
     * Reconfigures the shared chooser on each use. Accept-all is turned off before the filters are
     * reset, the SREC filter is added, accept-all is turned back on, and the SREC filter is
     * selected so it is shown first. Without resetChoosableFileFilters, filters from earlier uses
     * would stay in the list.
     */
    private void btnSRECBrowseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSRECBrowseActionPerformed
        // Show the file selection dialog.
    	FileExtensionFilter srecFileFilter = new FileExtensionFilter("SREC files (*.srec)", "srec");
    	sourceFileChooser.setDialogTitle("Select SREC file");
    	sourceFileChooser.setApproveButtonText("Select");
    	sourceFileChooser.setAcceptAllFileFilterUsed(false);
    	sourceFileChooser.resetChoosableFileFilters();
    	sourceFileChooser.addChoosableFileFilter(srecFileFilter);
    	sourceFileChooser.setAcceptAllFileFilterUsed(true);
    	sourceFileChooser.setFileFilter(srecFileFilter);
    	sourceFileChooser.setMultiSelectionEnabled(false);
        
        // Only approval does anything; cancel or an error return leaves the text field as it was.
        switch (sourceFileChooser.showOpenDialog(ProgramConfigDlg.this)) {
        case JFileChooser.APPROVE_OPTION:
        	File srecFile = sourceFileChooser.getSelectedFile();
        	try {
        		// The canonical path goes into the field. If it cannot be resolved, the user is
        		// warned and the field is left unchanged.
        		txtSRECFile.setText(srecFile.getCanonicalPath());
        	} catch (IOException e) {
        		JOptionPane.showMessageDialog(ProgramConfigDlg.this,
        				"Error resolving canonical path for file \"" + srecFile.getAbsolutePath() + "\".",
        				"Nios II Program Configuration",
        				JOptionPane.WARNING_MESSAGE);
        	}
        	break;
        } // switch
    }//GEN-LAST:event_btnSRECBrowseActionPerformed

    /**
     * Works like the SREC browser, but with an ELF filter, and the result goes to txtELFFile,
     * which OK reads for both the ELF and SREC types.
     */
    private void btnELFBrowseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnELFBrowseActionPerformed
     // Show the file selection dialog.
    	FileExtensionFilter elfFileFilter = new FileExtensionFilter("ELF files (*.elf)", "elf");
    	sourceFileChooser.setDialogTitle("Select ELF file");
    	sourceFileChooser.setApproveButtonText("Select");
    	sourceFileChooser.setAcceptAllFileFilterUsed(false);
    	sourceFileChooser.resetChoosableFileFilters();
    	sourceFileChooser.addChoosableFileFilter(elfFileFilter);
    	sourceFileChooser.setAcceptAllFileFilterUsed(true);
    	sourceFileChooser.setFileFilter(elfFileFilter);
    	sourceFileChooser.setMultiSelectionEnabled(false);
        
        switch (sourceFileChooser.showOpenDialog(ProgramConfigDlg.this)) {
        case JFileChooser.APPROVE_OPTION:
        	File elfFile = sourceFileChooser.getSelectedFile();
        	try {
        		txtELFFile.setText(elfFile.getCanonicalPath());
        	} catch (IOException e) {
        		JOptionPane.showMessageDialog(ProgramConfigDlg.this,
        				"Error resolving canonical path for file \"" + elfFile.getAbsolutePath() + "\".",
        				"Nios II Program Configuration",
        				JOptionPane.WARNING_MESSAGE);
        	}
        	break;
        } // switch
    }//GEN-LAST:event_btnELFBrowseActionPerformed

    /**
     * Moves the whole selection one place up or down as a block; nothing moves when the selection
     * already touches the end it would move toward. Example: five items e0 to e4 with 1 and 3
     * selected and Down. Removing from the end leaves e0 e2 e4 with targets 2 and 4, inserting in
     * ascending order gives e0 e2 e1 e4 e3, and positions 2 and 4 are reselected.
     */
    private void btnUpDownActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpDownActionPerformed
    	// JList returns selected indices in increasing order, so indices[0] is the topmost and the
    	// last entry is the bottommost.
    	int[] indices = lstSourceFiles.getSelectedIndices();
    	if (indices.length == 0) {
    		return;
    	}
    	
    	int deltaIndex;
    	if (evt.getSource() == btnUp) {
    		if (indices[0] == 0) {
    			return;
    		}

    		deltaIndex = -1;
    	} else if (evt.getSource() == btnDown) {
    		if (indices[indices.length - 1] == sourceFileListModel.getSize() - 1) {
    			return;
    		}
    		
    		deltaIndex = 1;
    	} else {
    		// Only btnUp and btnDown are wired to this handler.
    		throw new IllegalStateException("Invalid source for btnUpDownActionPerformed.");
    	}
    	
    	// Elements are saved before removal because removing shifts the positions that indices
    	// refer to.
    	Object[] selectedElements = new Object[indices.length];
    	for (int i = 0; i < indices.length; ++i) {
    		selectedElements[i] = sourceFileListModel.getElementAt(indices[i]);
    	} // for
    	
    	// Removed selected items.
    	for (int i = indices.length - 1; i >= 0; --i) {
    		// Removing from the highest index down keeps the lower indices valid; each index gets
    		// the delta at the same time, which turns it into its target position.
    		sourceFileListModel.removeElementAt(indices[i]);
    		indices[i] += deltaIndex;
    	} // for
    	
    	// Re-insert selected items at their new location.
    	for (int i = 0; i < indices.length; ++i) {
    		// Ascending insertion works because each target is a position in the final list, and
    		// earlier inserts only fill positions below later ones.
    		sourceFileListModel.add(indices[i], selectedElements[i]);
    	} // for
    	
    	// Select the moved items at their new location.
    	lstSourceFiles.setSelectedIndices(indices);
    }//GEN-LAST:event_btnUpDownActionPerformed

    /**
     * Shows the panels for the selected type and fixes the height again around the change. The
     * combo box reports a deselect and a select for each change, and this handler does not check
     * which, so it runs twice with the new index. On the second pass the include files are already
     * listed, so none are added and the include flag is not appended again.
     */
    private void cbProgramTypeItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_cbProgramTypeItemStateChanged
    	Object width = preHeightChange();
    	int index = cbProgramType.getSelectedIndex();
    	
    	pnlSourceFiles.setVisible((index == PROG_TYPE_INDEX_ASSEMBLY) || (index == PROG_TYPE_INDEX_C) ||
    		(index == PROG_TYPE_INDEX_CPP));
    	// For ELF and SREC no options panel is visible, and the ELF field serves both types.
    	pnlELFFile.setVisible((index == PROG_TYPE_INDEX_ELF) || (index == PROG_TYPE_INDEX_SREC));
    	pnlSRECFile.setVisible(index == PROG_TYPE_INDEX_SREC);
    	pnlAssemblyOptions.setVisible(index == PROG_TYPE_INDEX_ASSEMBLY);
    	pnlCOptions.setVisible((index == PROG_TYPE_INDEX_C) || (index == PROG_TYPE_INDEX_CPP));    	

    	// The include folder is scanned each time C is chosen, not only the first time.
    	if ((index == PROG_TYPE_INDEX_C) || (index == PROG_TYPE_INDEX_CPP)) {
    		// Add all *.c and *.cpp files in app_software/include as source files.
    		String systemPTFFile = curSysConfig.getSystemPTF().getFileName();
    		int p = systemPTFFile.lastIndexOf(File.separatorChar);
    		// A file name without a separator has no folder to build on, so the scan is skipped
    		// and an error is logged.
    		if (p == -1) {
    			Logger.error("Cannot parse PFT file path");
    		} else {
    			// Example: a PTF file /proj/system.ptf gives /proj/app_software/include/, built
    			// with the platform separator.
    			String appDir = systemPTFFile.substring(0, p) + File.separator +
    				"app_software" + File.separator + "include" + File.separator;
    			File appDirFile = new File(appDir);
    			// A missing folder is skipped without a message.
    			if (appDirFile.exists()) {
    				File[] files = appDirFile.listFiles(new FileExtFilter("c", "cpp"));
    				// Becomes true only when at least one new file is added, so a pass that adds
    				// nothing leaves the flags alone.
    				boolean updateCompilerFlags = false;
    				for (int i = 0; i < files.length; ++i) {
    					// Duplicates are detected by canonical path, and files whose path cannot
    					// be resolved are skipped with a warning.
    					if (!fileAlreadyExistsInSourceFileList(files[i])) {
    						try {
    							sourceFileListModel.addElement(files[i].getCanonicalPath());
    							updateCompilerFlags = true;
    						} catch (IOException e) {
    							JOptionPane.showMessageDialog(ProgramConfigDlg.this,
    									"Error resolving canonical path for file \"" + files[i].getAbsolutePath() + "\". Skipping.",
    									"Nios II Program Configuration",
										JOptionPane.WARNING_MESSAGE);
    						}
    					}
    				} // for
    				
    				if (updateCompilerFlags) {
    					// Backslashes become forward slashes in the flag; for example,
    					// C:\proj\app_software\include\ gives " -IC:/proj/app_software/include/",
    					// which is appended to whatever text the field already holds.
    					String compilerAddon = " -I" + appDir.replace('\\', '/');
    					txtGCCFlags.setText(txtGCCFlags.getText() + compilerAddon);
    				}
    			}
    		}
    	}
    	
    	// Sizes the dialog to the new set of visible panels, then makes that height fixed and
    	// restores the width.
    	pack();
    	postHeightChange(width);
    }//GEN-LAST:event_cbProgramTypeItemStateChanged

    /**
     * Removes from the highest selected index down so each lower index still points at its
     * element; for example, with 1 and 3 selected, 3 is removed first, then 1. With nothing
     * selected nothing is removed.
     */
    private void btnRemoveSourceFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveSourceFileActionPerformed
    	int[] indices = lstSourceFiles.getSelectedIndices();
    	for (int i = indices.length - 1; i >= 0; --i) {
    		sourceFileListModel.removeElementAt(indices[i]);
    	} // for
    }//GEN-LAST:event_btnRemoveSourceFileActionPerformed

    /**
     * Writes the controls into progConfig according to the combo selection. For Assembly, a
     * missing start symbol shows an error and returns with the dialog still open.
     */
    private void btnOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed
    	// Save the program configuration.
    	if (progConfig == null) {
    		progConfig = new ProgramConfig();
    	}
    	
    	// Index -1, an empty selection, maps to CPP; each of the other four positions maps to its
    	// own type.
    	switch (cbProgramType.getSelectedIndex()) {
    	case PROG_TYPE_INDEX_ASSEMBLY:
    		progConfig.setProgramType(ProgramType.ASSEMBLY);
    		break;
    	case PROG_TYPE_INDEX_C:
    		progConfig.setProgramType(ProgramType.C);
    		break;
    	case PROG_TYPE_INDEX_CPP:
    		progConfig.setProgramType(ProgramType.CPP);
    		break;    		
    	case PROG_TYPE_INDEX_ELF:
    		progConfig.setProgramType(ProgramType.ELF);
    		break;
    	case PROG_TYPE_INDEX_SREC:
    		progConfig.setProgramType(ProgramType.SREC);
    		break;
    	}
    	
    	String elfFile;
    	String sRecFile;
    	// Only the fields the chosen type shows are written; values belonging to other types are
    	// left on progConfig as they were.
    	switch (progConfig.getProgramType()) {
    	case ASSEMBLY:
    		String startSymbol = txtStartSymbol.getText();
    		if (startSymbol.length() == 0) {
    			JOptionPane.showMessageDialog(ProgramConfigDlg.this,
    					"Specify a start symbol.",
    					"Nios II Program Configuration",
						JOptionPane.ERROR_MESSAGE);
    			return;
    		}
    		
    		progConfig.setStartSymbol(startSymbol);
    		break;
    	case C:
    	case CPP:
    		progConfig.setCompilerFlags(txtGCCFlags.getText());
    		progConfig.setEmulateUnimplInstructions(chkEmulateUnimplInstrs.isSelected());
    		break;
    	case ELF:
    		progConfig.setELFFileName(txtELFFile.getText());
    		
    		// Try to find the corresponding SREC file.
    		elfFile = progConfig.getELFFileName();
    		int p = elfFile.lastIndexOf('.');
    		int p2 = elfFile.lastIndexOf('\\');
    		if ((p != -1) && (p > p2)) {
    			elfFile = elfFile.substring(0, p);
    		}
    		sRecFile = elfFile + ".srec";
    		if ((new File(sRecFile)).exists()) {
    			progConfig.setSRECFileName(sRecFile);
    		}
    		break;
    	case SREC:
    		// Both names are taken straight from the fields without an existence check.
    		progConfig.setSRECFileName(txtSRECFile.getText());
    		progConfig.setELFFileName(txtELFFile.getText());
    		break;
    	} // switch
    	
    	// A second switch on the same type, so the source list is saved for all three source types
    	// after their own options.
    	switch (progConfig.getProgramType()) {
    	case ASSEMBLY:
    	case C:
    	case CPP:
    		// Save the list of source files.
    		String[] sourceFiles = new String[sourceFileListModel.getSize()];
    		for (int i = 0; i < sourceFileListModel.getSize(); ++i) {
    			sourceFiles[i] = (String)sourceFileListModel.getElementAt(i);
    		} // for
    		progConfig.setSourceFiles(sourceFiles);
    		
    		// Try to find the corresponding ELF file and SREC file.
    		if (sourceFiles.length > 0) {
    			elfFile = sourceFiles[0];
    			int p = elfFile.lastIndexOf('.');
        		int p2 = elfFile.lastIndexOf('\\');
        		if ((p != -1) && (p > p2)) {
        			elfFile = elfFile.substring(0, p);
        		}
        		
        		// sRecFile holds the ELF candidate here and is then reused for the SREC one.
        		sRecFile = elfFile + ".elf";
        		if ((new File(sRecFile)).exists()) {
        			progConfig.setELFFileName(sRecFile);
        		}
        		
        		sRecFile = elfFile + ".srec";
        		if ((new File(sRecFile)).exists()) {
        			progConfig.setSRECFileName(sRecFile);
        		}
    		}
    		
    		break;
    	}
    	
    	
        // Set only after every write has completed; dispose then ends the modal setVisible, so
        // showDialog returns OK.
        dlgActionTaken = DlgAction.OK;
    	dispose();
    }//GEN-LAST:event_btnOkActionPerformed

    private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
    	// progConfig is not touched, so a passed-in configuration keeps its earlier values.
    	dlgActionTaken = DlgAction.CANCEL;
    	dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void btnAddSourceFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddSourceFileActionPerformed
    	// Show the file selection dialog.
		FileExtensionFilter sourceFileFilter = null;
    	// The add button sits on the source panel, which is visible only for Assembly, C and CPP,
    	// the three indices given a filter here.
    	switch (cbProgramType.getSelectedIndex()) {
    	case PROG_TYPE_INDEX_ASSEMBLY:
    		sourceFileFilter = new FileExtensionFilter("Assembly files (*.s)", "s");
    		break;
    	case PROG_TYPE_INDEX_C:
    		sourceFileFilter = new FileExtensionFilter("C files (*.c, *.h)", "c", "h");
    		break;
    	case PROG_TYPE_INDEX_CPP:
    		sourceFileFilter = new FileExtensionFilter("C++ files (*.cpp, *.h, *.hpp)", "cpp", "h", "hpp");
    		break;    		
    	} // switch
    	sourceFileChooser.setDialogTitle("Select source files");
    	sourceFileChooser.setApproveButtonText("Select");
    	sourceFileChooser.setAcceptAllFileFilterUsed(false);
    	sourceFileChooser.resetChoosableFileFilters();
    	sourceFileChooser.addChoosableFileFilter(sourceFileFilter);
    	sourceFileChooser.setAcceptAllFileFilterUsed(true);
    	sourceFileChooser.setFileFilter(sourceFileFilter);
    	// Several files can be chosen at once, unlike in the ELF and SREC browsers.
    	sourceFileChooser.setMultiSelectionEnabled(true);
    	
        switch (sourceFileChooser.showOpenDialog(ProgramConfigDlg.this)) {
        case JFileChooser.APPROVE_OPTION:
        	File[] sourceFiles = sourceFileChooser.getSelectedFiles();
        	// Each chosen file is stored by its canonical path. Files already listed and files
        	// whose path cannot be resolved are skipped, and the rest are appended in the order
        	// getSelectedFiles returns.
        	for (int i = 0; i < sourceFiles.length; ++i) {
        		// Add the source file to the list.
        		if (!fileAlreadyExistsInSourceFileList(sourceFiles[i])) {
        			try {
        				sourceFileListModel.addElement(sourceFiles[i].getCanonicalPath());
        			} catch (IOException e) {
        				JOptionPane.showMessageDialog(ProgramConfigDlg.this,
        						"Error resolving canonical path for file \"" + sourceFiles[i].getAbsolutePath() + "\". Skipping.",
        						"Nios II Program Configuration",
								JOptionPane.WARNING_MESSAGE);
        			}
        		}
        	} // for
        	
        	break;
        } // switch
    }//GEN-LAST:event_btnAddSourceFileActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    JButton btnAddSourceFile;
    JButton btnCancel;
    JButton btnDown;
    JButton btnELFBrowse;
    JButton btnOk;
    JButton btnRemoveSourceFile;
    JButton btnSRECBrowse;
    JButton btnUp;
    /**
     * The handlers read its selected index rather than its item, and map it through the
     * PROG_TYPE_INDEX constants.
     */
    JComboBox cbProgramType;
    JCheckBox chkEmulateUnimplInstrs;
    JTextArea jTextArea1;
    JLabel lblELFFile;
    JLabel lblEmulateUnimplInstrs;
    JLabel lblGCCFlags;
    JLabel lblSRECFile;
    JLabel lblSourceFilesNote;
    JLabel lblStartSymbol;
    /**
     * Shows sourceFileListModel, which the constructor installs after initComponents.
     */
    JList lstSourceFiles;
    ButtonGroup optButtonGroup;
    JPanel pnlAssemblyOptions;
    JPanel pnlCOptions;
    JPanel pnlELFFile;
    JPanel pnlFiles;
    JPanel pnlOptions;
    JPanel pnlProgramType;
    JPanel pnlSRECFile;
    JPanel pnlSourceFiles;
    JScrollPane scrollpane;
    /**
     * OK reads this field for both the ELF and the SREC types.
     */
    JTextField txtELFFile;
    /**
     * Holds the default flags set in the constructor plus any include flags the item listener
     * appends; OK saves the text unchanged for C and CPP.
     */
    JTextField txtGCCFlags;
    JTextField txtSRECFile;
    JTextField txtStartSymbol;
    // End of variables declaration//GEN-END:variables
    
} // class ProgramConfigDlg
