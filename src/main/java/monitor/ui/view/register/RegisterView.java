/*
 * Panel that shows the current session's registers in a two-column table. The constructor builds
 * the table, installs the value editor and the shared renderer, then selects unsigned hexadecimal
 * in the popup menu. Session callbacks attach and detach the debugger listeners and the register
 * set. Debug actions cancel any edit and block new ones until they finish, and a changed register
 * repaints only its own row.
 */
package monitor.ui.view.register;

import java.awt.Font;
import java.math.BigInteger;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.RegisterListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;
import monitor.ui.components.NumberFormatPopupMenu;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;

public class RegisterView extends JPanel implements DebugEventListener, RegisterListener, SessionListener, TableModelListener {
	protected TableModel tableModel;
	protected NumberFormatPopupMenu numberFormatPopupMenu;
	
	JPopupMenu mnuNumberFormat;
	JScrollPane scrollPane;
	Table table;

	public RegisterView() {
		initComponents();
		// Paints the empty area below the last row in the table's colour.
		scrollPane.getViewport().setBackground(table.getBackground());

		// The table stays empty until onSessionStart hands the model a register set.
		Globals.gArch.addSessionListener(this);

		// Overridable so a subclass can supply a model that maps rows to registers differently.
		tableModel = createTableModel();
		tableModel.addTableModelListener(this);
		table.setModel(tableModel);
		table.getTableHeader().setReorderingAllowed(false);
		tableModel.fireTableDataChanged();
		table.sizeColumnToFit(TableModel.COL_REGISTER_NAME, true);
		table.sizeColumnToFit(TableModel.COL_REGISTER_VALUE, true);
		
		table.getColumnModel().getColumn(TableModel.COL_REGISTER_VALUE).setCellEditor(
			new ValueEditor(table)
		);
		
		// One instance serves both columns, since it resets alignment and colours on every call.
		CellRenderer renderer = new CellRenderer();
		table.getColumnModel().getColumn(TableModel.COL_REGISTER_NAME).setCellRenderer(renderer);
		table.getColumnModel().getColumn(TableModel.COL_REGISTER_VALUE).setCellRenderer(renderer);
		
		createNumberFormatPopupMenu();
		// The numberFormatSelected override below is the only place here that hands a format to
		// the model, and the renderer and editor both read that format.
		numberFormatPopupMenu.selectNumberFormat(NumberFormat.UNSIGNED_HEXADECIMAL);
	}

	/**
	 * Refits the value column on every model change, such as a switch to a number format that
	 * prints longer values.
	 */
	public void tableChanged(TableModelEvent e) {
		table.sizeColumnToFit(TableModel.COL_REGISTER_VALUE, true);
	}

	// From SessionListener
	public void onSessionPreStart(Architecture arch) { }
	/**
	 * onSessionEnd removes these same two listeners, so start and end calls must come in pairs.
	 */
	public void onSessionStart(Architecture arch) {
		arch.getDebugger().addDebugEventListener(this);
		arch.getDebugger().getRegisters().addRegisterListener(this);

		tableModel.setRegisters(arch.getDebugger().getRegisters());
		table.sizeColumnToFit(TableModel.COL_REGISTER_NAME, true);
		// Enabled only after the registers are set, because isCellEditable reads them once editing
		// is enabled.
		tableModel.setEditingEnabled(true);
		
		scrollPane.setComponentPopupMenu(mnuNumberFormat);
		table.setComponentPopupMenu(mnuNumberFormat);
	}
	/**
	 * Discards any half-typed value while the debugger still exists, and blocks new edits.
	 */
	public void onSessionPreEnd(Architecture arch) {
		cancelEditing();
		tableModel.setEditingEnabled(false);
	}
	public void onSessionEnd(Architecture arch) {
		arch.getDebugger().removeDebugEventListener(this);
		arch.getDebugger().getRegisters().removeRegisterListener(this);
	}
	/**
	 * A null register set gives zero rows; editing was already disabled in onSessionPreEnd, so
	 * isCellEditable never reaches the null set.
	 */
	public void onSessionClear(Architecture arch) {
		tableModel.setRegisters(null);
		scrollPane.setComponentPopupMenu(null);
		table.setComponentPopupMenu(null);
	}

	// From RegisterListener
	public void onRegisterValueChanged(Registers sender, int regId, java.math.BigInteger oldValue, java.math.BigInteger newValue) {
		// With the default model, row index and register id are equal.
		int rowIndex = tableModel.mapRegIdToRowIndex(regId);
		tableModel.fireTableRowsUpdated(rowIndex, rowIndex);
	}

	// From DebugEventListener
	public void onDebugActionStart(Debugger sender) {
		// Editing stays off while the debugger runs an action and is turned back on in
		// onDebugActionEnd.
		cancelEditing();
		tableModel.setEditingEnabled(false);
	}
	public void onDebugActionEnd(Debugger sender) {
		tableModel.setEditingEnabled(true);
	}
	public void onSingleStepStart(Debugger sender) { }
	public void onSingleStepEnd(Debugger sender) { }
	public void onContinueStart(Debugger sender) { }
	public void onContinueEnd(Debugger sender, boolean reset) { }
	public void onSystemReset(Debugger sender) { }
	
	protected TableModel createTableModel() {
		return new TableModel();
	}
	
	protected void createNumberFormatPopupMenu() {
		numberFormatPopupMenu = new NumberFormatPopupMenu(mnuNumberFormat) {
			@Override
			protected void numberFormatSelected(int radix, boolean signed) {
				// setNumberFormat fires a data change, which repaints every row and makes
				// tableChanged refit the value column.
				tableModel.setNumberFormat(NumberFormat.fromParameters(radix, signed));
			}
		};
	}
	
	protected void cancelEditing() {
		// The editor here is the ValueEditor installed in the constructor.
		table.getColumnModel().getColumn(TableModel.COL_REGISTER_VALUE).getCellEditor().cancelCellEditing();
	}

	private void initComponents() {
		mnuNumberFormat = new JPopupMenu();
		scrollPane = new JScrollPane();
		table = new Table();

		// Empty placeholder model, replaced by the register model in the constructor.
		table.setModel(new DefaultTableModel(
		new Object[][] {

		},
        new String[] {

        }
		));
		// With auto-resize off, widths from sizeColumnToFit are kept and wide values scroll
		// horizontally.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setFont(new Font("Monospaced", 0, 12));
		scrollPane.setViewportView(table);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
		    layout.createParallelGroup(GroupLayout.LEADING)
				    .add(scrollPane, GroupLayout.DEFAULT_SIZE, 168, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
		    layout.createParallelGroup(GroupLayout.LEADING)
				    .add(scrollPane, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
		);
	}
}
