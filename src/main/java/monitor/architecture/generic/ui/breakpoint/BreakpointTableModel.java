package monitor.architecture.generic.ui.breakpoint;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.table.AbstractTableModel;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.BreakpointListener;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.event.SessionListener;
import monitor.misc.NumberFormat;

/**
 * An implementation of a TableModel for displaying and editing a subset of the
 * fields in a selection of Breakpoints held in the Breakpoints object of the
 * active session.
 */
public class BreakpointTableModel extends AbstractTableModel
		implements BreakpointListener, SessionListener
{

	//
	// Protected instance variables
	//
	protected Breakpoint[] breakpoints;			// the list of breakpoints being displayed
	protected boolean addingNew;				// true if the user is adding a new breakpoint
	protected boolean allowEdits;				// true if the address, condition, and enabled columns can be edited
	protected final int type;					// the currently active type of breakpoints
	protected String typeName;					// the name of the breakpoint type last received in onSessionPreStart()
	/**
	 * The caller's array is kept, not copied. The base column IDs are negative, so IDs a derived
	 * class adds can start at zero without clashing with them.
	 */
	protected final int[] columnList;			// the table columns displayed (values will be a combination of the BreakpointTableModel.COL_* constants or the column values defined in a derived class)


	//
	// Public Constants
	//
	public static final int COL_ENABLED = -1;
	public static final int COL_ADDRESS = -2;
	public static final int COL_CONDITION = -3;


	/**
	 * Creates an instance of a breakpoint table model.  The columns displayed
	 * are specified by the columnList[] array.
	 *
	 * @param type the type of breakpoints to display in the UI
	 * @param columnList a breakdown of the columns in the breakpoint table: a
	 *        combination of zero or more of the BreakpointTableModel.COL_* IDs
	 *        followed by zero or more column IDs defined by the implementation
	 */
	public BreakpointTableModel(int type, int[] columnList)
	{
		// Only session events are subscribed to here. Breakpoint events are subscribed to in
		// onSessionStart(), and the list is read once now.
		super();

		// Setup instance variables
		this.type = type;
		this.columnList = columnList;

		// Add a listener to the system
		Globals.gArch.addSessionListener(this);

		// Update the breakpoint data
		updateBreakpointList();
	}


	/**
	 * Returns the index of the specified column.
	 *
	 * @param column the column ID value to look for, as passed to the constructor
	 * @return the column index or -1 if the column isn't displayed by the class
	 */
	public int getColumnIndex(int column)
	{
		for (int index=0; index<columnList.length; index++) {
			if (columnList[index] == column) return index;
		}

		// -1 means the ID is not in columnList, so callers must check before using it as an index.
		return -1;
	}


	/**
	 * Returns the type of breakpoints this table displays.
	 *
	 * @return the breakpoint type as specified in the constructor
	 */
	public int getBreakpointType()
	{
		return type;
	}


	/**
	 * Gets the number of columns to display.  This value is specified in the
	 * constructor.
	 *
	 * @return the number of columns displayed by this table model
	 */
	public int getColumnCount()
	{
		return columnList.length;
	}


	/**
	 * Gets the name for column <i>column<i>.
	 *
	 * @param column the column index to get the name from
	 * @return a string reflecting the column display name
	 */
	public String getColumnName(int column)
	{
		switch (columnList[column]) {
		case COL_ENABLED:			return " ";
		case COL_ADDRESS:			return "Address";
		case COL_CONDITION:			return "Condition";
		// Derived classes name their own column IDs; the base class returns an empty name.
		default:					return getNonEditableColumnName(columnList[column]);
		}
	}


	/**
	 * Called by getColumnName() to get the column name for a column not handled
	 * by the base class.
	 *
	 * @param column the column ID for which the name is requested
	 * @return the name of the specified column ID (as in columnList[])
	 */
	protected String getNonEditableColumnName(int column)
	{
		return "";
	}


	/**
	 * Gets the total number of rows in the table.  The number of rows will be
	 * the number of breakpoints specified in the breakpoint list for display,
	 * plus one if the model is currently prompting the user for a new
	 * breakpoint address.
	 *
	 * @return the number of rows to display
	 */
	public int getRowCount()
	{
		// With 3 breakpoints and a new one being entered, the table shows 4 rows.
		int count = (breakpoints != null) ? breakpoints.length : 0;
		if (addingNew) ++count;
		return count;
	}


	/**
	 * Gets the value at (<i>row</i>,<i>column</i>).
	 *
	 * @param row the row of the value to return
	 * @param column the column of the value to return
	 * @return the data at (<i>row</i>,<i>column</i>)
	 */
	public Object getValueAt(int row, int column)
	{
		// Requesting data for the blank row?
		boolean isNewRow = (addingNew && (row >= breakpoints.length));

		// Return the requested value (or values that represent blank cells for
		// all columns when the blank row is being requested)
		switch (columnList[column]) {
		// The blank row is any index at or past the array end while adding. It shows a null
		// address and condition and a ticked enabled box.
		case COL_CONDITION:
			return isNewRow ? null : breakpoints[row].getCondition();
		case COL_ADDRESS:
			return isNewRow ? null : breakpoints[row].getAddress();
		case COL_ENABLED:
			return isNewRow ? true : breakpoints[row].isEnabled();
		default:
			// Derived classes receive null for the blank row and should return a blank value for
			// it.
			return getNonEditableValueAt(isNewRow ? null : breakpoints[row], columnList[column]);
		}
	}


	/**
	 * Called by getValueAt() to get the value for a column not handled by the
	 * base class.
	 *
	 * @param breakpoint the breakpoint object where the value is derived from
	 *        or null if this is the table's blank row and the column there is
	 *        intended to be blank
	 * @param column the column ID for which a value is requested (as in
	 *        columnList[])
	 * @return the value at the specified column
	 */
	protected Object getNonEditableValueAt(Breakpoint breakpoint, int column)
	{
		return null;
	}


	/**
	 * Sets the condition, address or enabled status of the breakpoint at row
	 * <i>row</i>.  An address is parsed from the supplied text; on the blank
	 * row a new breakpoint is added at that address, otherwise the existing
	 * breakpoint is moved there.
	 *
	 * @param value the new value (text for the condition and address columns)
	 * @param row the row to set the value for
	 * @param column the column to set the value for
	 */
	public void setValueAt(Object value, int row, int column)
	{
		switch (columnList[column]) {
		case COL_CONDITION:
			{
				// Attempt to parse the condition and update the breakpoint accordingly
				String text = (String)value;
				// The condition text goes to the breakpoint's own Expression, so the row must be
				// an existing breakpoint, not the blank row.
				if (row < breakpoints.length) breakpoints[row].getCondition().setExpressionString(text);
				fireTableDataChanged();
			}
			break;
		case COL_ADDRESS:
			{
				// Attempt to parse the entered address
				String text = (String)value;
				BigInteger address = null;
				boolean valid = false;
				// Empty text leaves valid false. On the blank row that just ends adding; on an
				// existing row nothing changes.
				if (text.length() > 0) {
					try {
						address = Globals.gArch.convertStringToMemoryAddressValue(text, NumberFormat.UNSIGNED_HEXADECIMAL);
						// The range is inclusive and the text is read as unsigned hex. If the
						// maximum is FFFF, "FFFF" is accepted and "10000" is rejected.
						if (address.signum() >= 0 && address.compareTo(Globals.gArch.getMaxMemoryAddress()) <= 0) valid = true;
						else Logger.error("ERROR: Address '" + text + "' is not in the address space.");
					}
					catch (NumberFormatException e) {
						Logger.error("ERROR: Address '" + text + "' is not in the address space.");
					}
				}

				// Is this a new breakpoint?
				Breakpoints breakpoints = Globals.gArch.getDebugger().getBreakpoints();
				// The local 'breakpoints' is the debugger's Breakpoints collection, while
				// 'this.breakpoints' is the array of displayed rows.
				if (addingNew && (row >= this.breakpoints.length)) {
					// Yes; attempt to add a new breakpoint at the specified address
					if (valid) {
						try {
							breakpoints.addBreakpoint(type, address);
						}
						catch (BreakpointAddressException e) {
							Logger.error("ERROR: Address '" + text + "' does not meet alignment requirements.");
						}
						catch (DebuggerException e) {
							Logger.error("ERROR: Could not add breakpoint.");
						}
					}

					// Stop adding a new breakpoint (even if not valid)
					addingNew = false;

					// Display the change and break out of the switch()
					fireTableDataChanged();
					// Adding ends whether or not the address was valid or the add succeeded.
					break;
				}
				else if (valid) {
					// Get the breakpoint to be updated
					Breakpoint breakpoint = this.breakpoints[row];
					// An unchanged address leaves the breakpoint untouched.
					if (!address.equals(breakpoint.getAddress())) {
						// Try to move the breakpoint to the specified address
						boolean enabled = breakpoint.isEnabled();
						try {
							// The old breakpoint is disabled before the new one is added, so two
							// enabled copies never exist at once. The new one copies the old
							// enabled state.
							breakpoint.setEnabled(false);
							breakpoints.addBreakpoint(type, address).setEnabled(enabled);
							breakpoints.removeBreakpoint(breakpoint);
						}
						catch (BreakpointAddressException e) {
							Logger.error("ERROR: Address '" + text + "' does not meet alignment requirements.");
							// On failure the old breakpoint is kept and its enabled state
							// restored. An error during the restore is ignored.
							try { breakpoint.setEnabled(enabled); } catch (DebuggerException e2) { }
						}
						catch (DebuggerException e) {
							Logger.error("ERROR: Could not change breakpoint address.");
							try { breakpoint.setEnabled(enabled); } catch (DebuggerException e2) { }
						}

						// Display the change
						fireTableDataChanged();
					}
				}
			}
			break;
		case COL_ENABLED:
			// The value is expected to be a Boolean, as getColumnClass() reports for this column.
			try { this.breakpoints[row].setEnabled((Boolean)value); }
			catch (DebuggerException e) { Logger.error("ERROR: Could not set enabled status of breakpoint. (" + e + ")"); }
			break;
		default:
			// isCellEditable() returns false for every non-base column, so setting one is treated
			// as an error.
			throw new IllegalStateException("Attempting to set value of a non-editable column.");
		}
	}


	/**
	 * Gets the class of the column at the specified index.
	 *
	 * @param column the column index to get the type for
	 * @return the type of data value returned by getValueAt() for the specified
	 *         column
	 */
	public Class<?> getColumnClass(int column)
	{
		switch (columnList[column]) {
		case COL_ENABLED:			return Boolean.class;
		// These types match what getValueAt() returns for each column.
		case COL_CONDITION:			return Expression.class;
		case COL_ADDRESS:			return BigInteger.class;
		default:					return getNonEditableColumnClass(columnList[column]);
		}
	}


	/**
	 * Gets the class of the column at the specified index for a column that is
	 * not handled by this base class.
	 *
	 * @param column the column index to get the type for
	 * @return the type of data value returned by getValueAt() for the specified
	 *         column
	 */
	protected Class<?> getNonEditableColumnClass(int column)
	{
		return Object.class;
	}


	/**
	 * Returns true if the cell at row<i>row</i>, column<i>column</i> is
	 * editable.
	 *
	 * @param row the row of the cell in question
	 * @param column the column of the cell in question
	 * @return the allowEdits setting for the enabled, address and condition
	 *         columns or false otherwise
	 * @see setAllowEdits()
	 */
	public boolean isCellEditable(int row, int column)
	{
		switch (columnList[column]) {
		// allowEdits starts false, so the table is read-only until setAllowEdits(true).
		case COL_ENABLED:		return allowEdits;
		case COL_ADDRESS:		return allowEdits;
		case COL_CONDITION:		return allowEdits;
		default:				return false;
		}
	}


	@Override
	public void onSessionPreStart(Architecture arch)
	{
		this.typeName = arch.getDebugger().getBreakpointTypeName(type);
	}


	@Override
	public void onSessionStart(Architecture arch)
	{
		// Add a listener for breakpoint events
		arch.getDebugger().getBreakpoints().addBreakpointListener(this);

		// Update the breakpoint list
		updateBreakpointList();
	}


	@Override
	public void onSessionPreEnd(Architecture arch)
	{
	}


	@Override
	public void onSessionEnd(Architecture arch)
	{
		// Remove the breakpoint listener
		arch.getDebugger().getBreakpoints().removeBreakpointListener(this);
	}


	@Override
	public void onSessionClear(Architecture arch)
	{
		// Update the breakpoint list
		updateBreakpointList();
	}


	/**
	 * Other breakpoint types are ignored, and any change rebuilds the whole sorted list.
	 */
	@Override
	public void onBreakpointAdded(Breakpoints breakpoints, Breakpoint breakpoint)
	{
		// Filter out non-displayed breakpoint types
		if (breakpoint.getType() != type) return;

		// Re-build the breakpoint list
		updateBreakpointList();
	}


	@Override
	public void onBreakpointRemoved(Breakpoints breakpoints, Breakpoint breakpoint)
	{
		// Filter out non-displayed breakpoint types
		if (breakpoint.getType() != type) return;

		// Re-build the breakpoint list
		updateBreakpointList();
	}


	@Override
	public void onBreakpointEnableChanged(Breakpoints breakpoints, Breakpoint breakpoint)
	{
		// Filter out non-displayed breakpoint types
		if (breakpoint.getType() != type) return;

		// Re-build the breakpoint list
		updateBreakpointList();
	}


	/**
	 * Sets the <i>allowEdits</i> variable.  When set to false all values in the
	 * table will be non-editable.  When set to true the enabled, address and
	 * condition columns will be editable; all other columns are always
	 * read-only.
	 *
	 * @param allowEdits true to make the enabled, address and condition values
	 *        editable for all rows in the table or false to make them all
	 *        non-editable
	 */
	public void setAllowEdits(boolean allowEdits)
	{
		this.allowEdits = allowEdits;
	}


	/**
	 * Gets the breakpoint displayed at row <i>index</i>.
	 *
	 * @param index the row to get the breakpoint for
	 * @return the breakpoint at row <i>index</i> or null if adding a new
	 *         breakpoint and <i>index</i>=getRowCount()-1
	 */
	public Breakpoint getBreakpoint(int index)
	{
		// Any index at or past the array end returns null, which matches the blank row while
		// adding.
		if (index < breakpoints.length) return breakpoints[index];
		else return null;
	}


	/**
	 * Informs the table model to display an extra blank line after the
	 * breakpoints, where the user is expected to fill in a breakpoint address,
	 * which if valid will be added to the debugger.  Note that this affects the
	 * value returned by the getRowCount() function.
	 *
	 * @return the index of the row where a new breakpoint is being entered
	 */
	public int addNewBreakpoint()
	{
		// The count is taken before the flag is set, so it is the blank row's index. With 3
		// breakpoints this returns 3.
		int rowCount = getRowCount();
		addingNew = true;
		fireTableDataChanged();
		return rowCount;
	}


	/**
	 * Informs the model that an edit was aborted or finished without any
	 * changes being made, removing the blank row from the displayed table.
	 */
	public void editingCanceled()
	{
		// An event is fired only when the blank row actually goes away.
		if (addingNew) {
			addingNew = false;
			fireTableDataChanged();
		}
	}


	/**
	 * Updates this table model from the Breakpoints object maintained by the
	 * Debugger of the global architecture object.
	 */
	protected void updateBreakpointList()
	{
		// Get a list of all breakpoints with the requested type
		breakpoints = null;
		Debugger debugger = Globals.gArch.getDebugger();
		// Without a debugger the list is empty rather than null, so the row methods work before
		// any session exists.
		if (debugger != null) {
			Collection breakpointSet = debugger.getBreakpoints().getBreakpoints(type);
			breakpoints = (Breakpoint[])breakpointSet.toArray(new Breakpoint[breakpointSet.size()]);
			// Rows are shown in the breakpoints' natural order. addingNew is left as it is, so the
			// blank row survives a rebuild.
			Arrays.sort(breakpoints);
		}
		else breakpoints = new Breakpoint[0];

		// Make sure the total number of rows in the table is adjusted, if
		// necessary
		fireTableDataChanged();
	}

}
