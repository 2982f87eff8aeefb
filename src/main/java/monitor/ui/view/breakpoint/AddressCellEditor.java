/*
 * A table cell editor for breakpoint addresses that turns the cell's BigInteger into an unsigned
 * hexadecimal string using the global architecture's formatter before passing it to the text-field
 * editor base class; a null address is edited as an empty string.
 */
package monitor.ui.view.breakpoint;

import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JTable;
import javax.swing.JTextField;

import monitor.Globals;
import monitor.misc.NumberFormat;
import monitor.ui.components.TextFieldCellEditor;

/**
 * Cell editor for the address column.
 */
public class AddressCellEditor extends TextFieldCellEditor {
    /**
     * Constructor.
     *
     * @param field the text field to use with the cell editor.
     */
    public AddressCellEditor(JTextField field) {
        super(field);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The cell value must be a BigInteger or null; any other type makes this cast throw
        // ClassCastException.
        BigInteger address = (BigInteger) value;
        // This passes false as the last flag, where AddressCellRenderer passes true, so the edit
        // text and the displayed text can differ in form.
        String text = (address != null)
            ? Globals.gArch.convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, false)
            : "";
        return super.getTableCellEditorComponent(table, text, isSelected, row, column);
    }
}
