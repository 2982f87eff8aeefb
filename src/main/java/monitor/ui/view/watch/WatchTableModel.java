/*
 * Presents a list of watches as a two-column table of expression and value, where editing an
 * expression cell replaces that watch's expression and evaluates it again.
 */
package monitor.ui.view.watch;

import java.util.List;

import javax.swing.table.AbstractTableModel;

class WatchTableModel extends AbstractTableModel {

    /**
     * The list is kept by reference, and rows are read from it directly.
     */
    protected List<Watch> watches;

    /**
     * It defaults to false, so no cell can be edited until setAllowEdits(true) is called.
     */
    protected boolean allowEdits;

    protected static final String[] COLUMN_NAMES = new String[] {
		"Expression",
		"Value"
	};

    final static int COL_ID_EXPRESSION = 0;
    final static int COL_ID_VALUE = 1;

	public WatchTableModel(List<Watch> watches) {
		super();
		this.watches = watches;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public int getRowCount() {
		return watches.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Watch watch = watches.get(rowIndex);
		switch(columnIndex) {
			case COL_ID_EXPRESSION: return watch.getExpression();
			// The value column returns the whole Watch, so the renderer gets its value, change
			// flag and number format together.
			case COL_ID_VALUE: return watch;
		}
		return null;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		if(columnIndex == COL_ID_EXPRESSION) {
			String exprString = (String)value;

			//adjust watch expression
			Watch watch = watches.get(rowIndex);
			watch.setExpressionString(exprString);
			// setExpressionString has already cleared the old value, so this update only evaluates
			// the new expression and cannot mark the watch as changed.
			watch.update(false);

			//inform listeners that this cell has changed
			fireTableRowsUpdated(rowIndex, rowIndex);
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return (allowEdits && columnIndex == COL_ID_EXPRESSION);
	}
	
	public void setAllowEdits(boolean allowEdits) {
		this.allowEdits = allowEdits;
	}
}
