package monitor.architecture.nios2.ui.register;

import monitor.ui.view.register.TableModel;

/**
 * Nios II register table: the pc in the first row, then r0 to r31 and the control registers in
 * register order. Every register keeps a row.
 */
public class NTableModel extends TableModel {

	@Override
	public int mapRowIndexToRegId(int rowIndex) {
		int pc = getRegisters().getProgramCounter();
		// With the pc at 32, row 0 gives 32, rows 1 to 32 give 0 to 31, and later rows map to
		// themselves.
		return (rowIndex == 0) ? pc : (rowIndex <= pc) ? rowIndex - 1 : rowIndex;
	}

	@Override
	public int mapRegIdToRowIndex(int regId) {
		int pc = getRegisters().getProgramCounter();
		// This is the inverse of mapRowIndexToRegId, so register 5 is row 6 and register 40 stays
		// row 40.
		return (regId == pc) ? 0 : (regId < pc) ? regId + 1 : regId;
	}
}
