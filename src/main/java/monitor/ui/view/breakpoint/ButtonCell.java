/*
 * Uses one JButton as both the renderer and the editor of a table cell, so the button that is
 * drawn and the one that is clicked are the same object. Listeners added through addActionListener
 * attach to that button. The editor value is whatever String the last render or edit call put on
 * the button.
 */
package monitor.ui.view.breakpoint;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ButtonCell extends AbstractCellEditor  implements TableCellRenderer, TableCellEditor {
    protected JButton button;
    
    public ButtonCell() {
        button = new JButton();
    }
    
    public void addActionListener(ActionListener listener) {
        button.addActionListener(listener);
    }
    
    
    public Object getCellEditorValue() {
        return button.getText();
    }
    
    /**
     * Returning false means starting an edit by clicking the button does not also change the
     * table's row selection.
     */
    public boolean shouldSelectCell(EventObject evt) {
        return false;
    }
    
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col ) {
        button.setText((String)value);
        return button;
    }
    
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
        button.setText((String)value);
        return button;
    }
    
    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }
}
