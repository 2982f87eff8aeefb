/*
 * Renders both columns of the register table. Rows of registers that cannot be edited get a darker
 * shade of the table background, and changed values are drawn in red. Value cells are turned from
 * a BigInteger into text in the model's current number format before the default renderer paints
 * them.
 */
package monitor.ui.view.register;

import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.architecture.generic.debugger.Registers;
import monitor.misc.NumberFormat;

public class CellRenderer extends DefaultTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The table must use this TableModel (or a subclass), or the cast fails; the model
		// supplies the registers and the row-to-register mapping.
		TableModel tableModel = (TableModel) table.getModel();
		Registers registers = tableModel.getRegisters();
		int regId = tableModel.mapRowIndexToRegId(row);
		
		// Both branches set the background because one renderer instance paints every cell, so a
		// darker shade left from one cell would carry over to the next.
		Color backColor = table.getBackground();
		if (!registers.isEditable(regId)) {
			setBackground(backColor.darker());
		} else {
			setBackground(backColor);
		}
			
		if (column == TableModel.COL_REGISTER_NAME) {
			setForeground(table.getForeground());
			setHorizontalAlignment(SwingConstants.LEFT);
		} else if (column == TableModel.COL_REGISTER_VALUE) {
			setForeground(!registers.hasChanged(regId) ? table.getForeground() : Color.RED);
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
	
		if (column == TableModel.COL_REGISTER_VALUE) {
			NumberFormat nf = tableModel.getNumberFormat();
			// Must happen before the super call, which paints whatever value it is handed as text.
			value = registers.getDebugger().getArchitecture().convertRegisterValueToString(
				(BigInteger)value,
				nf,
				nf.getRadix() != 10,
				true
			);
		}
		
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
