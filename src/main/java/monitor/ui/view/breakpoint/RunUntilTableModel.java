package monitor.ui.view.breakpoint;

import javax.swing.table.AbstractTableModel;

import monitor.architecture.generic.debugger.expression.Expression;

/**
 * For the run until panel, we keep track of an expression and the enabled state of
 * the run button.
 *
 */
class RunUntilTableModel extends AbstractTableModel {
	protected Expression condition;
	protected boolean enableRun;
	
	/**
	 * Index order must match COL_ID_CONDITION and COL_ID_RUN. The run column has a blank header.
	 */
	protected static final String COLUMN_NAMES[] = {
		"Condition",
		""
	};
	
	public static final int COL_ID_CONDITION = 0,
							COL_ID_RUN = 1;
	
	public RunUntilTableModel() {
		condition = new Expression();
	}
	
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}
	
	public String getColumnName(int columnIndex) {
		return COLUMN_NAMES[columnIndex];
	}
	
	public int getRowCount() {
		// Any row index is treated as this single row.
		return 1;  // There's only one row.
	}
	
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch(columnIndex) {
		case COL_ID_CONDITION:
			return condition;
		case COL_ID_RUN:
			return "Run";
		default:
			return null;
		}
	}
	
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		switch(columnIndex) {
		case COL_ID_CONDITION:
			// The value must be a String. The whole table is refired so that RunUntilPanel resizes
			// its columns.
			condition.setExpressionString((String)value);
			fireTableDataChanged();
            break;
		case COL_ID_RUN:
			// In this case the value entered is meaningless.
			break;
		}
	}
	
	public void setEnableRun(boolean enable) {
		enableRun = enable;
		// Fires an update for the run cell so the table redraws it with the new enabled state.
		fireTableCellUpdated(0, COL_ID_RUN);
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// The condition is always editable; the run button only accepts clicks when run is
		// enabled.
		return (columnIndex == COL_ID_RUN) ? enableRun : true;
	}
}
