/*
 * Specialises the breakpoint set panel for instruction breakpoints. Its table model adds an
 * Instruction column between address and condition, and InstructionCellRenderer draws that column.
 * The body popup menu gains a "Goto instruction" entry, which takes the row under the point where
 * the popup opened, looks up its breakpoint and asks the instruction display to show that address.
 */
package monitor.ui.view.breakpoint;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;

import javax.swing.JMenuItem;
import javax.swing.event.TableModelEvent;

import monitor.Globals;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.breakpoint.BreakpointTableModel;
import monitor.ui.MenuBuilder;

/**
 * This breakpoint panel adds on a few instruction-table-specific operations.
 *
 */
public class InstructionBreakpointSetPanel extends BreakpointSetPanel {
	protected JMenuItem menuItemGotoInstr;

	public InstructionBreakpointSetPanel(int type) {
		super(type);
	}

	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);

		// Model changes can add or remove rows whose instruction text differs in width, so the
		// instruction column is refit after each change.
		int colInstrID = tableModel.getColumnIndex(InstructionBreakpointTableModel.COL_INSTRUCTION);
		table.sizeColumnToFit(colInstrID, true);
	}

	protected BreakpointTableModel createTableModel() {
		// This array fixes which columns the table shows and their order: enabled, address,
		// instruction, condition.
		return new InstructionBreakpointTableModel(type, new int[] {BreakpointTableModel.COL_ENABLED, BreakpointTableModel.COL_ADDRESS, InstructionBreakpointTableModel.COL_INSTRUCTION, BreakpointTableModel.COL_CONDITION});
	}

	protected void initTable() {
		super.initTable();
		int colInstrID = tableModel.getColumnIndex(InstructionBreakpointTableModel.COL_INSTRUCTION);
		// The renderer is registered for the column's class, Instruction, so every column of that
		// class in this table is drawn by it.
		table.setDefaultRenderer(tableModel.getColumnClass(colInstrID),
				new InstructionCellRenderer());

		table.sizeColumnToFit(tableModel.getColumnIndex(InstructionBreakpointTableModel.COL_INSTRUCTION));
	}

	/* start BreakpointSetPanel methods */
	protected MenuBuilder createTableBodyPopupMenu() {
		MenuBuilder tablePopupMenu = super.createTableBodyPopupMenu();

		menuItemGotoInstr = new JMenuItem("Goto instruction");
		menuItemGotoInstr.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				gotoInstructionActionPerformed();
			}
		});

		tablePopupMenu.addSeparator();
		tablePopupMenu.addMenuItem(menuItemGotoInstr);
		return tablePopupMenu;
	}
	/* end BreakpointSetPanel methods */

	protected void gotoInstructionActionPerformed() {
		// This uses the row under the point where the popup opened, which is not necessarily the
		// selected row; the null check skips the action when no breakpoint is returned for that
		// row.
		int curRow = table.rowAtPoint(popupMenuPoint);

		Breakpoint breakpoint = tableModel.getBreakpoint(curRow);
		if(breakpoint != null) {
			BigInteger address = breakpoint.getAddress();
			Globals.gArch.getUserInterface().getInstructionDisplay().displayInstruction(address);
		}
	}


	protected static class InstructionBreakpointTableModel extends BreakpointTableModel {
		/**
		 * Column ID for the instruction column; the overrides below answer for this ID and pass
		 * every other ID on to the base model.
		 */
		public static final int COL_INSTRUCTION = 1;

		public InstructionBreakpointTableModel(int breakpointType, int[] tableColumns) {
			super(breakpointType, tableColumns);
		}

		protected String getNonEditableColumnName(int colIndex) {
			switch(colIndex) {
			case COL_INSTRUCTION:
				return "Instruction";
			default:
				return super.getNonEditableColumnName(colIndex);
			}
		}

		protected Class<?> getNonEditableColumnClass(int colIndex) {
			switch(colIndex) {
			case COL_INSTRUCTION:
				return Instruction.class;
			default:
				return super.getNonEditableColumnClass(colIndex);
			}
		}

		protected Object getNonEditableValueAt(Breakpoint breakpoint, int colIndex) {
			switch(colIndex) {
			case COL_INSTRUCTION:
				// The cast requires every breakpoint in this table to be an InstructionBreakpoint;
				// a null breakpoint gives an empty cell.
				return (breakpoint != null) ? ((InstructionBreakpoint) breakpoint).getInstruction() : null;
			default:
				return super.getNonEditableValueAt(breakpoint, colIndex);
			}
		}
	}
}
