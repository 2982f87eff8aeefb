/*
 * Draws an expression cell as single-line text in the table's font, coloring it red when the
 * expression is not parsed.
 */
package monitor.ui.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.architecture.generic.debugger.expression.Expression;

public class ExpressionCellRenderer extends DefaultTableCellRenderer {

	public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {

		setFont(table.getFont());
		Expression e = (Expression)value;
		// A null cell is drawn as empty text in the normal color.
		setForeground(e == null || 
				e.isParsed() ? table.getForeground() : Color.RED);
				
		return super.getTableCellRendererComponent(
				table, e != null ? 
					e.getSingleLineExpressionString() : "", 
						isSelected, hasFocus, row, column);
		
	}

	
}
