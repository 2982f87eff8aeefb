/*
 * Tooltip for a register operand: on each hover it reads the register's current value from the
 * debugger and formats it in unsigned hexadecimal.
 */
package monitor.architecture.generic.ui.instruction;

import monitor.Globals;
import monitor.misc.NumberFormat;

public class RegisterHoverable extends Hoverable
{

	//
	// Instance variables
	//
	protected final int regId;


	public RegisterHoverable(int regId)
	{
		super();
		this.regId = regId;
	}


	@Override
	public String getToolTipText()
	{
		return Globals.gArch.convertRegisterValueToString(Globals.gArch.getDebugger().getRegisters().getValue(regId), NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
	}

}
