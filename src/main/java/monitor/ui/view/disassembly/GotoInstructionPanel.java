package monitor.ui.view.disassembly;

import java.awt.event.ActionEvent;
import java.math.BigInteger;

import javax.swing.JOptionPane;
import javax.swing.text.PlainDocument;

import monitor.Globals;
import monitor.architecture.generic.ui.UserInterface;
import monitor.misc.NumberFormat;
import monitor.ui.view.memory.GotoAddressPanel;

/**
 * This panel provides the user with the ability to "warp" to an arbitrary
 * instruction, given by its address or its label, in the disassembly view.
 * It is the memory view's {@link GotoAddressPanel} with another Go action.
 */
@SuppressWarnings("serial")
public class GotoInstructionPanel extends GotoAddressPanel {
	/**
	 * The view that the Go action moves to the entered instruction.
	 */
	protected DisassemblyView disassemblyView;

	/** Creates new form GotoInstructionPanel */
	public GotoInstructionPanel(DisassemblyView disassemblyView) {
		// No memory display: the Go action below displays the instruction.
		super(null);
		this.disassemblyView = disassemblyView;

		lbl.setText("Goto instruction");
		jLabel1.setText("Address (hex) or label:");
		// Labels are typed as well, so the field takes any text.
		txtAddress.setDocument(new PlainDocument());
	}

	/**
	 * Displays the instruction at the entered label or address, or tells the user
	 * why the entry is refused.
	 * 
	 * @param	evt		The action event (unused).
	 */
	@Override
	protected void btnGoActionPerformed(ActionEvent evt) {
		String entry = txtAddress.getText();
		// A label is looked up first, so one that reads as a hexadecimal number still
		// means the label.
		BigInteger address = Globals.gArch.getDebugger().getSymbols().lookupAddress(entry);

		if (address == null) {
			try {
				// An entry that is neither a label nor a hexadecimal number throws
				// NumberFormatException and is refused below.
				address = Globals.gArch.convertStringToMemoryAddressValue(entry, NumberFormat.UNSIGNED_HEXADECIMAL);
			} catch (NumberFormatException e) {
				showError("The entry '" + entry + "' is neither a label nor a valid hexadecimal address string.");
				return;
			}
		}

		// Instructions are disassembled from the address on, so it must be in the
		// address space and on an instruction boundary.
		if (address.signum() < 0 || address.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0 ||
				address.mod(BigInteger.valueOf(Globals.gArch.getInstructionSize())).signum() != 0) {
			showError("The address '" + entry + "' is not a valid instruction address.");
			return;
		}

		// Display the instruction.
		disassemblyView.displayInstruction(address);
	}

	/**
	 * Shows an error message, then lets the user correct the entry.
	 * 
	 * @param	message		The error message.
	 */
	protected void showError(String message) {
		JOptionPane.showMessageDialog(
				this, message,
				Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Goto instruction",
				JOptionPane.ERROR_MESSAGE);
		// After the dialog closes, the field gets the focus with its text selected, so typing
		// replaces the refused entry.
		focusAndSelectAddress();
	}
}
