/*
 * Table cell editor for expression cells that shows an Edit... button instead of a text field. The
 * expression text captured when editing starts is held in exprStr. The button opens a modal dialog
 * at the mouse pointer, and the dialog's result either commits the edited string or cancels
 * editing.
 */
package monitor.ui.components;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import monitor.Globals;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.ui.EditExpressionDialog;
import monitor.ui.UIManager;

public class ExpressionCellEditor extends AbstractCellEditor 
implements TableCellEditor {

	/** Edit button. */
	protected JButton btnEdit;

	/** Edit expression dialog. */
	protected EditExpressionDialog editDlg;
	
	/** Expression being edited. */
	protected String exprStr;
	
	protected String title;

	public ExpressionCellEditor(String title) {
		
		this.title = title;
		
		btnEdit = new JButton();
		btnEdit.setText("Edit...");

		btnEdit.addActionListener(new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				startEdit();
			}
		});

	}
	
	public Object getCellEditorValue() {
		return exprStr;
	}
	

	public Component getTableCellEditorComponent(
			JTable table, Object value, 
			boolean isSelected, int row, int column) {
		
		// The cast assumes the column holds Expression objects. Only their text is kept, so the
		// committed value is a String.
		exprStr = ((Expression)value).getExpressionString();

		return btnEdit;
	}
	
	public boolean isCellEditable(EventObject e) {
		
		// Key presses and other non-mouse events start editing at once.
		if (e instanceof MouseEvent)
			// Allow double click, but not single click.
			return ((MouseEvent)e).getClickCount() >= 2;
		
		else return true;
		
	}
	
	/**
	 * The dialog is built on first use, owned by the main window, and reused afterwards. Because
	 * it is modal, setVisible blocks until it closes, so the switch reads the user's final choice.
	 */
	public void startEdit() {
				
		// Create the dialog the first time it's needed.
		if (editDlg == null)
			editDlg = new EditExpressionDialog(
					(JFrame)Globals.gUIManager.getComponentFactory().
						getComponent(UIManager.COMP_MAIN_WINDOW),
					true, title);				

		MouseInfo.getPointerInfo().getLocation();
		
		editDlg.setExpressionString(exprStr);
		editDlg.setLocation(MouseInfo.getPointerInfo().getLocation());
		editDlg.setVisible(true);

		// OK stores the edited string before stopCellEditing so the table reads the new value. Any
		// action other than OK or CANCEL leaves editing active.
		switch(editDlg.getAction()) {
		
		case OK:
			exprStr = editDlg.getExpressionString();
			stopCellEditing();
			break;

		case CANCEL:
			cancelCellEditing();
		}

	}

	
}
