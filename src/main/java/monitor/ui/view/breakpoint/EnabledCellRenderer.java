/*
 * Draws a Boolean cell as a check box in the table's normal colours, checked only for
 * Boolean.TRUE; a null value shows unchecked.
 */
package monitor.ui.view.breakpoint;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Cell renderer for enabled breakpoint cells.
 *
 */
class EnabledCellRenderer extends JCheckBox implements TableCellRenderer {
    public EnabledCellRenderer() {
        setBorder(new EmptyBorder(1, 1, 1, 1));
    }
    
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col ) {
        // Selection is not shown, so selected rows keep the table's ordinary colours in this
        // column.
        setForeground(table.getForeground());
        setBackground(table.getBackground());
        
        setSelected((value != null && ((Boolean)value).booleanValue()));
        
        return this;
    }
}
