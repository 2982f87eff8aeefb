/*
 * Builds the memory fill panel: the user gives a start address, either an end address or a count
 * of values, an element size and a fill value, and a background thread writes that value over the
 * memory range. The constructor fills the size combo box from the architecture and sets a
 * hexadecimal value format that the value field's popup menu can change. The fill button's handler
 * parses and range-checks every field, showing an error dialog and refocusing the bad field on the
 * first failure. Only then does it start a FillThread, which wraps the memory write in a debug
 * action. Session and debug events keep the fill button disabled while a debug action runs.
 */
package monitor.ui.view.memory;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.UserInterface;
import monitor.misc.NumberFormat;
import monitor.ui.MainWindow;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.components.NumericalTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Listens to sessions so it can subscribe to the debugger while a session runs, and to debug
 * events so the fill button tracks whether debug actions are in progress.
 */
public class MemoryFillPanel
    extends JPanel
    implements SessionListener, DebugEventListener {

    /**
     * The memory view this panel was created for, kept for the panel's lifetime.
     */
    protected final MemoryView memoryView;
    /**
     * Format used to parse and display the fill value; it changes only through the popup menu, and
     * the value text is re-rendered whenever it does.
     */
    protected NumberFormat valueFormat;
    /**
     * Assigned inside createValueFormatPopupMenu, so it is null until the constructor has called
     * that method.
     */
    protected NumberFormatPopupMenu valueFormatPopupMenu;

    /**
     * initComponents must run first because every later step here uses the components it creates,
     * and the popup menu must exist before the default format is selected on it.
     */
    public MemoryFillPanel(MemoryView memoryView) {

        // initialize panel components
        initComponents();

        // save memory view reference
        this.memoryView = memoryView;

        // create popup menu for value format
        JPopupMenu popupMenu = createValueFormatPopupMenu();
        // Right-clicking the read-only format box opens this menu, as the hint label explains to
        // the user.
        this.txtValueFormat.setComponentPopupMenu(popupMenu);

        // add memory element sizes 
        int[] sizes = Globals.gArch.getMemoryElementSizes();
        // Combo entries are added in the same order as the architecture's size array, so the
        // selected index later maps straight back to a byte size via
        // getMemoryElementSizes()[index]; that mapping depends on the array keeping the same order
        // on every call.
        for (int i = 0; i < sizes.length; i++) {
            String sizeName = Globals.gArch.getMemoryElementSizeName(sizes[i]);
            // Capitalizes only the first character of the size name. A 4-byte element appears as
            // its capitalized name followed by "(4-bytes)", and only a size of 1 drops the plural
            // "s". An empty name would make substring(0, 1) throw.
            sizeName = sizeName.substring(0, 1).toUpperCase() +
                sizeName.substring(1);
            this.cbSize.addItem(sizeName + " (" + sizes[i] + "-byte" +
                (sizes[i] == 1 ? "" : "s") + ")");
        }
        // Selecting index 0 guarantees that getSelectedIndex never returns -1 in the size lookups,
        // provided the architecture reports at least one size.
        this.cbSize.setSelectedIndex(0);

        // set default value format
        this.valueFormat = NumberFormat.UNSIGNED_HEXADECIMAL;
        // Marks the matching popup entry as chosen so the menu and the format field agree from the
        // start.
        this.valueFormatPopupMenu.selectNumberFormat(this.valueFormat);
        updateValueFormatField();

        // set default range type radio button
        this.optEndAddress.setSelected(true);
        // End address is the default range type, so only its field accepts input and the count
        // field starts disabled.
        this.txtEndAddress.setEnabled(true);
        this.txtNumValues.setEnabled(false);

        // register session listener
        Globals.gArch.addSessionListener(this);
    }

    // inherit docs
    public void onSessionPreStart(Architecture arch) {
        // The debugger listener is attached just before each session starts and detached at its
        // end, so debug events arrive only while a session exists.
        arch.getDebugger().addDebugEventListener(this);
    }

    // inherit docs
    public void onSessionStart(Architecture arch) {
    }

    // inherit docs
    public void onSessionPreEnd(Architecture arch) {
    }

    // inherit docs
    public void onSessionEnd(Architecture arch) {
        // Mirrors onSessionPreStart so the same listener is not registered twice across repeated
        // sessions.
        arch.getDebugger().removeDebugEventListener(this);
    }

    // inherit docs
    public void onSessionClear(Architecture arch) {
    }

    // inherit docs
    public void onDebugActionStart(Debugger debugger) {
        // Re-applies the current enabled state so that setEnabled re-evaluates the fill button
        // against areDebugActionsInProgress, which disables it while the action runs.
        this.setEnabled(this.isEnabled());
    }

    // inherit docs
    public void onDebugActionEnd(Debugger debugger) {
        // Same refresh as at action start; once no action is in progress, the fill button becomes
        // usable again if the panel is enabled.
        this.setEnabled(this.isEnabled());
    }

    // inherit docs
    public void onSingleStepStart(Debugger debugger) {
    }

    // inherit docs
    public void onSingleStepEnd(Debugger debugger) {
    }

    // inherit docs
    public void onContinueStart(Debugger debugger) {
    }

    // inherit docs
    public void onContinueEnd(Debugger debugger, boolean halted) {
    }

    // inherit docs
    public void onSystemReset(Debugger debugger) {
    }

    /**
     * Overrides the container's enable so child components follow it, with per-control rules
     * layered on top.
     */
    @Override
    public void setEnabled(boolean enabled) {

        // enable/disable panel components
        Component[] components = this.getComponents();
        // Walks only the direct children of this panel; the radio-button-dependent fields and the
        // fill button are then overridden below, so the blanket assignment must come first.
        for (int i = 0; i < components.length; i++) {

            // always enable the hide button so that the panel can be closed
            if (components[i] == this.btnHide) {
                // Keeps Hide usable even when the panel is disabled, so the user can still close
                // it.
                components[i].setEnabled(true);
                continue;
            }

            // The end-address and count fields get this value too, but the two lines that follow
            // correct them to match the selected radio button.
            components[i].setEnabled(enabled);
        }

        // only enable the appropriate end address/num values text fields
        this.txtEndAddress.setEnabled(enabled && this.optEndAddress.isSelected());
        // Exactly one of the two range fields is enabled at a time, matching the button group's
        // selection, and neither is enabled when the panel is disabled.
        this.txtNumValues.setEnabled(enabled && this.optNumValues.isSelected());

        // enable the fill button according to the availability of debug actions
        this.btnFill.setEnabled(enabled &&
            !Globals.gArch.getDebugger().areDebugActionsInProgress());

        // call parent method
        super.setEnabled(enabled);
    }

    /**
     * Activates the memory fill panel.
     */
    public void activate() {
        // Shows the panel and puts the caret in the start field so the user can type an address
        // immediately.
        this.setVisible(true);
        focusAndSelectStartAddress();
    }

    /**
     * Focuses and selects the text in the start address field.
     */
    public void focusAndSelectStartAddress() {
        // Deferred with invokeLater so focus is requested after pending events, such as the
        // visibility change or a closing dialog, have been processed; an immediate request could
        // be lost.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                txtStartAddress.requestFocusInWindow();
                txtStartAddress.selectAll();
            }
        });
    }

    /**
     * Focuses and selects the text in the end address field.
     */
    public void focusAndSelectEndAddress() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                txtEndAddress.requestFocusInWindow();
                txtEndAddress.selectAll();
            }
        });
    }

    /**
     * Focuses and selects the text in the number of values field.
     */
    public void focusAndSelectNumValues() {
        // Each focus helper is used by validation to return the user to the field that failed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                txtNumValues.requestFocusInWindow();
                txtNumValues.selectAll();
            }
        });
    }

    /**
     * Focuses and selects the text in the value field.
     */
    public void focusAndSelectValue() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                txtValue.requestFocusInWindow();
                txtValue.selectAll();
            }
        });
    }

    /**
     * Creates the popup menu for the value format.
     *
     * @return                              the value format popup menu
     */
    protected JPopupMenu createValueFormatPopupMenu() {

        // create popup menu
        JPopupMenu popupMenu = new JPopupMenu();

        // create number format popup menu
        this.valueFormatPopupMenu = new NumberFormatPopupMenu(popupMenu) {

            // Called when the user picks a radix and signedness from the popup. The old format
            // must be captured before it is replaced, because the existing text is still written
            // in that old format.
            @Override
            protected void numberFormatSelected(int radix, boolean signed) {

                // save current value format
                NumberFormat prevValueFormat = valueFormat;

                // update value format
                valueFormat = NumberFormat.fromParameters(radix, signed);
                // The label text is updated before the value field is converted, both from the new
                // valueFormat.
                updateValueFormatField();
                // Re-parses the current text with the old format and re-renders it in the new one,
                // so the number is kept rather than reinterpreted.
                updateValueField(prevValueFormat);
            }
        };

        // The caller attaches the returned raw menu, while the wrapper stays in
        // valueFormatPopupMenu for later selection calls.
        return popupMenu;
    }

    /**
     * Updates the value text field with a new value format.
     *
     * @param fromNumberFormat              the number format to convert from
     */
    protected void updateValueField(NumberFormat fromNumberFormat) {

        // retrieve memory element size
        int size = Globals.gArch.getMemoryElementSizes()[this.cbSize.getSelectedIndex()];

        // parse value
        BigInteger value;
        // The element size bounds the parse. For example, "FF" in unsigned hexadecimal with a
        // 1-byte size parses to 255, and switching to unsigned decimal then shows "255".
        try {
            value =
                Util.convertFromString(this.txtValue.getText(),
                size, fromNumberFormat);

        } catch (NumberFormatException e) {

            // invalid value, so leave field empty
            value = null;
        }

        // update value text
        String text = "";
        // Any text that fails to parse, for example because it does not fit the old format, is
        // cleared rather than left in a format the field no longer accepts. The flag passed here
        // is true for every radix except decimal.
        if (value != null) {
            text = Util.convertToString(value, size, this.valueFormat,
                this.valueFormat.getRadix() != 10, false);
        }

        // update text field number format
        ((NumericalTextField)this.txtValue).setNumberFormat(this.valueFormat.getRadix(), this.valueFormat.isSigned());
        // The field's own number format is switched before the new text is set, so the field
        // accepts characters of the new radix.
        this.txtValue.setText(text);
    }

    /**
     * Updates the value format text field.
     */
    protected void updateValueFormatField() {

        // determine text based on the current value format 
        String text;
        // Maps each of the eight radix and signedness combinations to its display text.
        switch (this.valueFormat) {
            case UNSIGNED_BINARY :
                text = "Unsigned binary";
                break;
            case SIGNED_BINARY :
                text = "Signed binary";
                break;
            case UNSIGNED_OCTAL :
                text = "Unsigned octal";
                break;
            case SIGNED_OCTAL :
                text = "Signed octal";
                break;
            case UNSIGNED_DECIMAL :
                text = "Unsigned decimal";
                break;
            case SIGNED_DECIMAL :
                text = "Signed decimal";
                break;
            case UNSIGNED_HEXADECIMAL :
                text = "Unsigned hexadecimal";
                break;
            case SIGNED_HEXADECIMAL :
                text = "Signed hexadecimal";
                break;
            default :
                // Any format outside these eight cases fails loudly instead of leaving stale text.
                throw new IllegalStateException("Unknown number format.");
        }

        // update text field
        this.txtValueFormat.setText(text);
        // Scrolls the read-only field back to its beginning so the start of a long label is
        // visible.
        this.txtValueFormat.setCaretPosition(0);
    }

    /**
     * Creates and lays out the form components.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Creates every component before any of them is configured or laid out; the fields
        // declared at the end of the class are assigned only here.
        rangeTypeBtnGroup = new ButtonGroup();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        txtStartAddress = new NumericalTextField(16, false);
        txtEndAddress = new NumericalTextField(16, false);
        jSeparator1 = new JSeparator();
        jLabel4 = new JLabel();
        cbSize = new JComboBox();
        jLabel5 = new JLabel();
        // The value field is later cast to NumericalTextField in updateValueField, so it must stay
        // that type.
        txtValue = new NumericalTextField(0, false);
        btnHide = new JButton();
        btnFill = new JButton();
        jLabel6 = new JLabel();
        txtValueFormat = new JTextField();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jSeparator2 = new JSeparator();
        optEndAddress = new JRadioButton();
        optNumValues = new JRadioButton();
        jLabel3 = new JLabel();
        jLabel9 = new JLabel();
        txtNumValues = new NumericalTextField(10, false);

        // The etched border visually separates this panel from the memory view around it.
        setBorder(BorderFactory.createEtchedBorder());

        jLabel1.setText("Specify addresses in hexadecimal.");

        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setText("Start address:");

        txtStartAddress.setFont(new Font("Monospaced", 0, 12));
        txtStartAddress.setHorizontalAlignment(SwingConstants.RIGHT);

        txtEndAddress.setFont(new Font("Monospaced", 0, 12));
        txtEndAddress.setHorizontalAlignment(SwingConstants.RIGHT);

        jLabel4.setText("Size:");

        jLabel5.setText("Value:");

        txtValue.setFont(new Font("Monospaced", 0, 12));
        txtValue.setHorizontalAlignment(SwingConstants.RIGHT);

        btnHide.setText("Hide");
        // Each button and radio button forwards its action to a private handler method below.
        btnHide.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnHideActionPerformed(evt);
            }
        });

        btnFill.setMnemonic('F');
        btnFill.setText("Fill");
        btnFill.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnFillActionPerformed(evt);
            }
        });

        jLabel6.setText("Format:");

        // The format box is display-only; its text changes through updateValueFormatField, which
        // the constructor calls to replace this initial text.
        txtValueFormat.setEditable(false);
        txtValueFormat.setText("Unsigned hexadecimal");
        txtValueFormat.setOpaque(false);

        jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel7.setText("Right-click on box to change format.");

        jLabel8.setFont(new Font("Tahoma", 1, 11));
        jLabel8.setText("Memory fill");

        // Grouping the two radio buttons makes the end-address and count choices mutually
        // exclusive.
        rangeTypeBtnGroup.add(optEndAddress);
        optEndAddress.setSelected(true);
        optEndAddress.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        optEndAddress.setMargin(new Insets(0, 0, 0, 0));
        optEndAddress.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                optEndAddressActionPerformed(evt);
            }
        });

        rangeTypeBtnGroup.add(optNumValues);
        optNumValues.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        optNumValues.setMargin(new Insets(0, 0, 0, 0));
        optNumValues.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                optNumValuesActionPerformed(evt);
            }
        });

        jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel3.setText("End address:");

        jLabel9.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel9.setText("# of values:");

        txtNumValues.setHorizontalAlignment(SwingConstants.RIGHT);

        // GroupLayout positions components from group definitions rather than from the order they
        // were added.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontal layout: a title row with Hide at the right, then a labeled column of address
        // and count fields, then the size, value and format rows, the hint label and the Fill
        // button, with the separators stretching across the full width.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, layout.createSequentialGroup().add(jLabel8).addPreferredGap(LayoutStyle.RELATED, 58, Short.MAX_VALUE).add(btnHide)).add(GroupLayout.TRAILING, jSeparator2, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE).add(jSeparator1, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE).add(GroupLayout.TRAILING, layout.createSequentialGroup().add(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(layout.createParallelGroup(GroupLayout.LEADING, false).add(optNumValues, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(optEndAddress)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.LEADING).add(jLabel9, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE).add(jLabel3, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE))).add(jLabel2, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.LEADING, false).add(txtEndAddress).add(txtStartAddress, GroupLayout.DEFAULT_SIZE, 81, Short.MAX_VALUE).add(txtNumValues))).add(jLabel1, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE).add(layout.createParallelGroup(GroupLayout.TRAILING, false).add(GroupLayout.LEADING, layout.createSequentialGroup().add(layout.createParallelGroup(GroupLayout.LEADING).add(jLabel5).add(jLabel4).add(jLabel6)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.LEADING).add(cbSize, 0, 101, Short.MAX_VALUE).add(txtValueFormat).add(txtValue, GroupLayout.DEFAULT_SIZE, 132, Short.MAX_VALUE))).add(btnFill).add(GroupLayout.LEADING, jLabel7))).addContainerGap()));
        // Vertical layout stacks the rows top to bottom in display order, aligning each label with
        // its field on the text baseline, and the trailing gap absorbs extra height.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.TRAILING).add(btnHide).add(jLabel8)).addPreferredGap(LayoutStyle.RELATED).add(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(jLabel1, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel2).add(txtStartAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(optEndAddress).add(txtEndAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(jLabel3)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(optNumValues).add(jLabel9).add(txtNumValues, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel4).add(cbSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel5).add(txtValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel6).add(txtValueFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(jLabel7).addPreferredGap(LayoutStyle.RELATED).add(btnFill).addContainerGap(65, Short.MAX_VALUE)));
    }// </editor-fold>

    /**
     * Validates the inputs strictly in on-screen order and stops at the first error, showing a
     * dialog and refocusing that field. Nothing reaches the debugger until every check has passed.
     */
    private void btnFillActionPerformed(ActionEvent evt) {

        // parse start address
        BigInteger startAddress;
        // Addresses are always read as unsigned hexadecimal, whatever the value format is, as the
        // panel's instruction label states.
        try {
            startAddress =
                Globals.gArch.convertStringToMemoryAddressValue(txtStartAddress.getText(),
                NumberFormat.UNSIGNED_HEXADECIMAL);
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Please enter a valid start address.",
                Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory fill",
                JOptionPane.ERROR_MESSAGE);
            focusAndSelectStartAddress();
            return;
        }

        // validate start address
        if (startAddress.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0) {
            JOptionPane.showMessageDialog(this, "Starting address exceeds maximum address value.",
                Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory fill",
                JOptionPane.ERROR_MESSAGE);
            focusAndSelectStartAddress();
            return;
        }

        // parse end address if necessary
        BigInteger endAddress = null;
        // The end address is parsed and checked only in end-address mode, so in count mode it
        // stays null, which is how the thread selection below tells the two modes apart.
        if (this.optEndAddress.isSelected()) {
            try {
                endAddress =
                    Globals.gArch.convertStringToMemoryAddressValue(txtEndAddress.getText(),
                    NumberFormat.UNSIGNED_HEXADECIMAL);
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this, "Please enter a valid end address.",
                    Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory fill",
                    JOptionPane.ERROR_MESSAGE);
                focusAndSelectEndAddress();
                return;
            }

            // validate end address
            if (endAddress.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0) {
                JOptionPane.showMessageDialog(this, "Ending address exceeds maximum address value.",
                    Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory fill",
                    JOptionPane.ERROR_MESSAGE);
                focusAndSelectEndAddress();
                return;
            }

            // make sure the start address in not greater than the end address
            if (startAddress.compareTo(endAddress) > 0) {
                JOptionPane.showMessageDialog(this, "Start address exceeds end address.",
                    Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory fill",
                    JOptionPane.ERROR_MESSAGE);
                focusAndSelectStartAddress();
                return;
            }
        }

        // parse number of values if necessary
        long numValues =- 1;
        // In count mode numValues replaces its -1 marker with the parsed decimal count.
        // Long.valueOf throws NumberFormatException on empty or non-numeric text, which is handled
        // in the catch block.
        if (this.optNumValues.isSelected()) {
            try {
                numValues = Long.valueOf(txtNumValues.getText());
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(this, "Please enter a valid number of values.",
                    Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory fill",
                    JOptionPane.ERROR_MESSAGE);
                focusAndSelectNumValues();
                return;
            }
        }

        // parse fill value
        int size = Globals.gArch.getMemoryElementSizes()[cbSize.getSelectedIndex()];
        // The element size comes from the combo index through the order set up in the constructor.
        BigInteger value;
        try {
            value =
                Util.convertFromString(this.txtValue.getText(),
                size, this.valueFormat);
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Invalid fill value.",
                Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Memory fill",
                JOptionPane.ERROR_MESSAGE);
            focusAndSelectValue();
            return;
        }

        // determine if this is a signed number
        if (this.valueFormat.isSigned()) {

            // check fill value against lower bound
            BigInteger lowerBound = BigInteger.ONE.shiftLeft((size * 8) - 1).negate();
            // A signed value of n bytes spans -2^(8n-1) to 2^(8n-1)-1. For a 2-byte size,
            // shiftLeft(15) gives 32768, so the lower bound is -32768.
            if (value.compareTo(lowerBound) < 0) {

                // fill value is less than the lower bound
                String lowerBoundText = Util.convertToString(lowerBound,
                    size, this.valueFormat, this.valueFormat.getRadix() != 10, true);
                JOptionPane.showMessageDialog(this, "Fill value '" + this.valueFormat.getPrefix() +
                    this.txtValue.getText() + "' exceeds the lower bound value (" + lowerBoundText + ").",
                    Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
                    " - Memory fill", JOptionPane.ERROR_MESSAGE);
                focusAndSelectValue();
                return;
            }

            // check fill value against upper bound
            BigInteger upperBound = lowerBound.negate().subtract(BigInteger.ONE);
            // The upper bound is the negated lower bound minus one, which gives 32767 for a 2-byte
            // size.
            if (value.compareTo(upperBound) > 0) {

                // fill value is greater than the upper bound
                String upperBoundText = Util.convertToString(upperBound,
                    size, this.valueFormat, this.valueFormat.getRadix() != 10, true);
                JOptionPane.showMessageDialog(this, "Fill value '" + this.valueFormat.getPrefix() +
                    this.txtValue.getText() + "' exceeds the upper bound value (" + upperBoundText + ").",
                    Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
                    " - Memory fill", JOptionPane.ERROR_MESSAGE);
                focusAndSelectValue();
                return;
            }

        } else {

            // check fill value against upper bound
            BigInteger upperBound = BigInteger.ONE.shiftLeft(size * 8).subtract(BigInteger.ONE);
            // An unsigned value of n bytes spans 0 to 2^(8n)-1, for example 65535 for 2 bytes and
            // 255 for 1 byte.
            if (value.compareTo(upperBound) > 0) {

                // fill value is greater than the upper bound
                String upperBoundText = Util.convertToString(upperBound,
                    size, this.valueFormat, this.valueFormat.getRadix() != 10, true);
                JOptionPane.showMessageDialog(this, "Fill value '" + this.valueFormat.getPrefix() +
                    this.txtValue.getText() + "' exceeds the upper bound value (" + upperBoundText + ").",
                    Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
                    " - Memory fill", JOptionPane.ERROR_MESSAGE);
                focusAndSelectValue();
                return;
            }
        }

        // execute fill thread
        Thread thread = null;
        // A non-null end address selects the address-range constructor, and a count other than -1
        // selects the count constructor.
        if (endAddress != null) {
            thread = new MemoryFillPanel.FillThread(this, startAddress, endAddress, value, size);
        } else if (numValues != -1) {
            thread = new MemoryFillPanel.FillThread(this, startAddress, numValues, value, size);
        }
        // As a daemon thread it does not keep the JVM alive, and running off the event thread
        // keeps the UI responsive during a long fill.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Switches to count mode, enabling only the count field and moving the caret into it.
     */
    private void optNumValuesActionPerformed(ActionEvent evt) {

        // enable/disable text fields as necessary
        this.txtEndAddress.setEnabled(false);
        this.txtNumValues.setEnabled(true);

        // add focus to number of values field
        focusAndSelectNumValues();
    }

    /**
     * Switches back to end-address mode, the reverse of the count-mode handler.
     */
    private void optEndAddressActionPerformed(ActionEvent evt) {

        // enable/disable text fields as necessary
        this.txtEndAddress.setEnabled(true);
        this.txtNumValues.setEnabled(false);

        // add focus to end address field
        focusAndSelectEndAddress();
    }

    /**
     * Hiding only changes visibility; the field contents stay in place for the next activate.
     */
    private void btnHideActionPerformed(ActionEvent evt) {
        setVisible(false);
    }
    // Variables declaration
    JButton btnFill;
    /**
     * Component fields are package-visible and are assigned only in initComponents.
     */
    JButton btnHide;
    JComboBox cbSize;
    JLabel jLabel1;
    JLabel jLabel2;
    JLabel jLabel3;
    JLabel jLabel4;
    JLabel jLabel5;
    JLabel jLabel6;
    JLabel jLabel7;
    JLabel jLabel8;
    JLabel jLabel9;
    JSeparator jSeparator1;
    JSeparator jSeparator2;
    /**
     * Which of these two is selected decides whether the fill uses an end address or a count.
     */
    JRadioButton optEndAddress;
    JRadioButton optNumValues;
    ButtonGroup rangeTypeBtnGroup;
    JTextField txtEndAddress;
    JTextField txtNumValues;
    JTextField txtStartAddress;
    JTextField txtValue;
    JTextField txtValueFormat;
    // End of variables declaration

    /**
     * Memory fill thread.
     */
    protected class FillThread
        extends Thread {

        /**
         * FillThread is an inner class, so it also reaches the outer panel implicitly, as the
         * focusAndSelectStartAddress call in run shows.
         */
        protected final MemoryFillPanel pnl;
        protected final BigInteger startAddress;
        protected final BigInteger endAddress;
        protected final long numValues;
        protected final BigInteger fillValue;
        protected final int fillValueByteSize;

        /**
         * Address-range mode: numValues is set to the -1 marker so run takes the end-address
         * branch.
         */
        public FillThread(MemoryFillPanel pnl, BigInteger startAddress,
                          BigInteger endAddress, BigInteger fillValue,
                          int fillValueByteSize) {

            // save parameters
            this.pnl = pnl;
            this.startAddress = startAddress;
            this.endAddress = endAddress;
            this.fillValue = fillValue;
            this.fillValueByteSize = fillValueByteSize;

            // invalidate other parameters
            this.numValues =- 1;
        }

        /**
         * Count mode: endAddress is set to null so run falls through to the count branch, whose -1
         * check only this constructor's argument can pass.
         */
        public FillThread(MemoryFillPanel pnl, BigInteger startAddress,
                          long numValues, BigInteger fillValue,
                          int fillValueByteSize) {

            // save parameters
            this.pnl = pnl;
            this.startAddress = startAddress;
            this.numValues = numValues;
            this.fillValue = fillValue;
            this.fillValueByteSize = fillValueByteSize;

            // invalidate other parameters
            this.endAddress = null;
        }

        // inherit docs
        @Override
        public void run() {

            // set cursor to hour glass
            MainWindow mainWnd = Globals.gUIManager.getMainWindow();
            // The original cursor is saved so it can be restored after the fill finishes.
            Cursor origCursor = mainWnd.getCursor();
            // The wait cursor is set on the whole main window for the duration of the fill.
            mainWnd.setCursor(Globals.gUIManager.getWaitCursor());

            // start debug action
            Debugger debugger = Globals.gArch.getDebugger();
            // startDebugAction is paired with endDebugAction in the finally block, so the
            // debugger's action state is ended whether the fill succeeds or throws.
            debugger.startDebugAction(false);

            // The two memory fillValues overloads mirror the two constructors: one takes an
            // inclusive-checked end address and the other takes a count of elements of
            // fillValueByteSize bytes.
            try {

                // fill memory values
                if (this.endAddress != null) {
                    // The end address is tested first, matching the order the fill handler uses to
                    // choose a constructor.
                    debugger.getMemory().fillValues(this.startAddress,
                        this.endAddress, this.fillValue, this.fillValueByteSize);
                } else if (numValues != -1) {
                    debugger.getMemory().fillValues(this.startAddress,
                        this.numValues, this.fillValue, this.fillValueByteSize);
                }

            } catch (MemoryAddressException e) {

                // memory address error
                JOptionPane.showMessageDialog(this.pnl, "Memory address error.\n" + e.getMessage(),
                    Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) +
                    " - Memory fill", JOptionPane.ERROR_MESSAGE);
                // An address error sends the user back to the start address, since the range
                // begins there.
                focusAndSelectStartAddress();

            } catch (DebuggerException e) {

                // log the error
                Logger.error("ERROR: Could not perform memory fill. " +
                    "(" + e + ")");

            } finally {

                // end debug action
                debugger.endDebugAction();
            }

            // set cursor back to original
            mainWnd.setCursor(origCursor);
        }
    }
}
