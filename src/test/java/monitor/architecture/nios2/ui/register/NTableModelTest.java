/*
 * Checks that NTableModel shows the program-counter register in row 0, followed by the others in
 * index order. The row-to-register mapping must give each of the 40 registers exactly one row.
 */
package monitor.architecture.nios2.ui.register;

import static org.junit.Assert.*;

import monitor.architecture.generic.debugger.Registers;
import monitor.ui.view.register.TableModel;

import org.junit.Test;

public class NTableModelTest {
	@Test
	public void showsPcFirstAndEveryRegisterOnce() {
		NTableModel model = new NTableModel();
		// Forty registers, with the program counter at index 32.
		model.setRegisters(new Registers(null, 40) {
			public String getName(int reg) { return "r" + reg; }
			public int getProgramCounter() { return 32; }
			public boolean isEditable(int reg) { return true; }
		});
		assertEquals(40, model.getRowCount());
		assertEquals("r32", model.getValueAt(0, TableModel.COL_REGISTER_NAME));
		assertEquals("r0", model.getValueAt(1, TableModel.COL_REGISTER_NAME));
		// Rows 1 to 32 hold r0 to r31, and from row 33 on the row equals the register index.
		assertEquals("r33", model.getValueAt(33, TableModel.COL_REGISTER_NAME));
		// Each row must map to a register and back to the same row.
		for (int row = 0; row < 40; row++)
			assertEquals(row, model.mapRegIdToRowIndex(model.mapRowIndexToRegId(row)));
	}
}
