/*
 * Extends JTable so the F2 key no longer starts cell editing, and adds column auto-sizing:
 * sizeColumnToFit measures the header and every row of one column through their renderers and
 * writes the results, plus two pixels of padding, back to the column.
 */
package monitor.ui.components;

import java.awt.Component;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class Table extends JTable {
    public Table() {
        super();

        // disable the default JTable F2 keystroke
        InputMap imap = new InputMap();
        // Chaining to the existing map as parent keeps every other inherited binding working; only
        // F2 is overridden.
        imap.setParent(this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT));

        imap.put(KeyStroke.getKeyStroke("F2"), "none");
        this.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, imap);
    }

    public void sizeColumnToFit(int col) {
        sizeColumnToFit(col, true);
    }

    /**
     * col serves as both the column-model index and the model column index. With includeHeader
     * true the measured widths are always applied; with false, only when the minimum falls below
     * the column's, or the padded preferred or current width exceeds it. Example: header preferred
     * 40 and widest cell 55 give a preferred width of 57.
     */
    public void sizeColumnToFit(int col, boolean includeHeader) {
        TableModel model = this.getModel();
        TableColumn column = this.getColumnModel().getColumn(col);
        TableCellRenderer renderer = column.getHeaderRenderer();
        
        if (renderer == null)
            renderer = this.getTableHeader().getDefaultRenderer();

        Component comp =
            renderer.getTableCellRendererComponent(this,
                                                   column.getHeaderValue(),
                                                   false, false, 0, col);

        int minWidth = comp.getMinimumSize().width;
        int prefWidth = comp.getPreferredSize().width;
        int currWidth = comp.getWidth();

        renderer = column.getCellRenderer();

        if (renderer == null)
            renderer = this.getDefaultRenderer(model.getColumnClass(col));

        for (int x = 0; x < model.getRowCount(); x++) {
            comp = renderer.getTableCellRendererComponent(this,
                                                          model.getValueAt(x, col),
                                                          false, false,
                                                          x, col);

            int minW = comp.getMinimumSize().width;
            int prefW = comp.getPreferredSize().width;
            int currW = comp.getWidth();

            // The smallest minimum and the largest preferred and current widths win, with the
            // header's values as the starting point.
            if (minW < minWidth)
                minWidth = minW;

            if (prefW > prefWidth)
                prefWidth = prefW;

            if (currW > currWidth)
                currWidth = currW;
        }

        if (includeHeader ||
                  minWidth < column.getMinWidth() ||
                  prefWidth + 2 > column.getPreferredWidth() ||
                  currWidth + 2 > column.getWidth()) {
            column.setMinWidth(minWidth);
            column.setPreferredWidth(prefWidth + 2);
            column.setWidth(currWidth + 2);
        }
    }
}
