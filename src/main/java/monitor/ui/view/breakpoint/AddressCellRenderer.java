/*
 * A right-aligned table cell renderer for breakpoint addresses that formats the cell's BigInteger
 * as unsigned hexadecimal using the global architecture's formatter and draws it in the table's
 * own font; a null address is drawn as an empty cell.
 */
package monitor.ui.view.breakpoint;

import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JTable;
import javax.swing.SwingConstants;

import monitor.Globals;
import monitor.misc.NumberFormat;
import monitor.ui.components.AlignedCellRenderer;

public class AddressCellRenderer extends AlignedCellRenderer {
    public AddressCellRenderer() {
        // Addresses are shown right-aligned.
        super(SwingConstants.RIGHT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
        // Make sure we are using the same font as the table.
        setFont(table.getFont());

        // The cell value must be a BigInteger or null, or this cast throws ClassCastException.
        BigInteger address = (BigInteger) value;
        String text = (address != null)
                ? Globals.gArch.convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true)
                : "";
        return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, col);
    }
}
