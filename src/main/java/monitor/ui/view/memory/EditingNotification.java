package monitor.ui.view.memory;

import java.math.BigInteger;

/**
 * This defines an interface which allows two way communication between
 * an object responsible for editing a single byte and the object which
 * requested the edit.
 */
public interface EditingNotification {
	
	/**
	 * Called by the editing object when the edit operation successfully completes.
	 * 
	 * @param	address		The address of the cell being edited.
	 * @param	newValue	The new value entered for the address's cell.
	 * @param	success		If true, repaint the cell with the new value, otherwise, use the old value. 
	 * 
	 * @return	True if successful, or false if not.
	 */
	boolean editingComplete(BigInteger address, String newValue, boolean success);
	
	/**
	 * Called by the editing object when the edit operation is aborted.
	 * 
	 * @param	address		The address of the cell being edited. 
	 * @param	success		If true, restore the cell with the previous value, otherwise, use the new value. 
	 * 
	 * @return	True if successful, or false if not.
	 */
	boolean editingCancelled(BigInteger address, boolean success); 
}
