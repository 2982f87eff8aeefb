/*
 * Edits a register value in a numeric text field. Before each edit the field is set to the table's
 * current radix and signedness, and it is given the value as text in that format.
 */
package monitor.ui.view.register;

import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.border.LineBorder;

import monitor.misc.NumberFormat;
import monitor.ui.components.NumericalTextField;

public class ValueEditor extends DefaultCellEditor {
	private NumericalTextField textField;
	
	public ValueEditor(JTable table) {
		super(new NumericalTextField(0, false));
		// DefaultCellEditor keeps the field in editorComponent; it is cast back here so its number
		// format can be changed.
		textField = (NumericalTextField)editorComponent;
		textField.setFont(table.getFont());
		textField.setBorder(new LineBorder(Color.BLACK, 1));
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		TableModel tableModel = (TableModel) table.getModel();

		NumberFormat nf = tableModel.getNumberFormat();
		// Reconfigured on every edit, because the user may have switched formats since the last
		// one.
		textField.setNumberFormat(nf.getRadix(), nf.isSigned());
		
		return super.getTableCellEditorComponent(
			table,
			tableModel.getRegisters().getDebugger().getArchitecture().convertRegisterValueToString(
				(BigInteger)value,
				nf,
				nf.getRadix() != 10,
				false
			),
			isSelected,
			row,
			column
		);
	};
}
