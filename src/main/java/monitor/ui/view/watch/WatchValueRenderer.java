package monitor.ui.view.watch;

import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import monitor.Globals;
import monitor.Util;
import monitor.misc.NumberFormat;

/**
 * Renders the value column, which holds a Watch object, not a plain value.
 */
class WatchValueRenderer extends DefaultTableCellRenderer {

	public WatchValueRenderer() {
		super();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		//set font
		setFont(table.getFont());

		//prepare rendering:
		//check if the watch expression value is available
		String renText = null;
		Watch watch = (Watch)value;
		Object watchValue = watch.getValue();

		//set current watch value rendering color
		//depending on whether an old value has changed
		//or not
		setForeground((watch.hasChanged())? Color.RED : table.getForeground());

		//convert watch value to rendering string
		Object watchFmtValue = null;
		if(watchValue != null) {
			if(watchValue instanceof BigInteger) {
				BigInteger valBI = ((BigInteger)watchValue);

				//truncate value according to the current
				//architecture memory word size
				BigInteger mask = BigInteger.ONE.shiftLeft(Globals.gArch.getMemoryWordSize() * 8).subtract(BigInteger.ONE);
				valBI = valBI.and(mask);
				
				NumberFormat numberFormat = watch.getNumberFormat();
				if(numberFormat == null) {
					numberFormat = NumberFormat.SIGNED_DECIMAL;
				}
				
				//convert value to rendering string
				renText = Util.convertToString(valBI, Globals.gArch.getMemoryWordSize(), numberFormat, (numberFormat.getRadix() != 10), true);
			}
			else {
				renText = watchValue.toString();
			}
		}
		else {
			// A null value means the expression is unparsed or its evaluation returned null.
			renText = "<error>";
		}

		//render value
		//row & column data is necessary for table coloring
		return super.getTableCellRendererComponent(table, renText, isSelected, hasFocus, row, column);
	}
}
