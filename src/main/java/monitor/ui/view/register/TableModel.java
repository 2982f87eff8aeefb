package monitor.ui.view.register;

import java.math.BigInteger;

import javax.swing.table.AbstractTableModel;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.Registers;
import monitor.misc.NumberFormat;

/**
 * Table model with a name column and a value column. Subclasses can override the two mapping
 * methods to hide registers.
 */
public class TableModel extends AbstractTableModel {
	public static final int COL_REGISTER_NAME = 0;
	public static final int COL_REGISTER_VALUE = 1;
	public static final String DEFAULT_COLUMN_NAMES[] = {
		"Reg",
		"Value"
	};

	private Registers registers;
	private boolean editingEnabled;
	private NumberFormat numberFormat;
	
	/**
	 * Maps a row index to a register index. The two might be different
	 * if some registers are not shown.
	 * @param rowIndex Row index
	 * @return Register index
	 */
	public int mapRowIndexToRegId(int rowIndex) {
		return rowIndex;
	}
	
	/**
	 * Maps a register index to a row index. The two might be different
	 * if some registers are not shown.
	 * @param regId Register index
	 * @return Row index
	 */
	public int mapRegIdToRowIndex(int regId) {
		return regId;
	}
	
	/**
	 * Gets the number of registers to show.
	 * @return Number of registers to show.
	 */
	public int getDisplayRegisterCount() {
		// Unlike getRowCount, this throws if no registers are set.
		return registers.getCount();
	}

	public void setRegisters(Registers registers) {
		this.registers = registers;
		fireTableDataChanged();
	}
	
	public Registers getRegisters() {
		return registers;
	}

	public void setEditingEnabled(boolean editingEnabled) {
		this.editingEnabled = editingEnabled;
	}

	public boolean getEditingEnabled() {
		return editingEnabled;
	}
	
	@Override
	public String getColumnName(int column) {
		return DEFAULT_COLUMN_NAMES[column];
	};

	public int getRowCount() {
		// With no registers the table has zero rows. The other row-based methods rely on this and
		// do not check for null.
		return (registers != null) ? registers.getCount() : 0;
	}

	public int getColumnCount() {
		return DEFAULT_COLUMN_NAMES.length;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// A cell is editable only when editing is enabled, the column is the value column, and the
		// register itself is editable.
		return editingEnabled && (columnIndex == COL_REGISTER_VALUE) && registers.isEditable(mapRowIndexToRegId(rowIndex));
	}
	
	public NumberFormat getNumberFormat() {
		return numberFormat;
	}
	
	public void setNumberFormat(NumberFormat format) {
		numberFormat = format;
		// A data-changed event makes every value be formatted again in the new radix.
		fireTableDataChanged();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		int regId = mapRowIndexToRegId(rowIndex);
		if (columnIndex == COL_REGISTER_NAME) {
			return registers.getName(regId);
		} else if (columnIndex == COL_REGISTER_VALUE) {
			return registers.getValue(regId);
		} else {
			throw new IllegalArgumentException("Invalid column index.");
		}
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Writes to the name column are ignored without notice.
		if (columnIndex == COL_REGISTER_VALUE) {
			BigInteger newValue;
			try {
				// Text that cannot be parsed, or a debugger that rejects the value, is only
				// logged. The register keeps its old value, and no exception reaches the table.
				newValue = registers.getDebugger().getArchitecture().convertStringToRegisterValue((String)aValue, numberFormat);
			} catch (NumberFormatException e) {
				Logger.error("ERROR: Register value '" + aValue + "' is not valid. (" + e + ")");
				return;	
			}

			try {
				registers.setValue(mapRowIndexToRegId(rowIndex), newValue);
			} catch (DebuggerException e) {
				Logger.error("ERROR: Could not set register value. (" + e + ")");
				return;
			}
		}
	}
}
