/*
 * Tooltip for a register-plus-offset memory operand: on each hover it adds the offset to the
 * register's current value, reads memElemSize bytes at that address and shows both in hexadecimal.
 */
package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.misc.NumberFormat;

public class RegisterWithOffsetAsAddressHoverable extends Hoverable
{

	//
	// Protected instance variables
	//
	protected final int regId;
	protected final BigInteger offset;
	protected final int memElemSize;


	public RegisterWithOffsetAsAddressHoverable(int regId, int offset, int memElemSize)
	{
		super();
		this.regId = regId;
		// The int offset is widened once, so a negative offset subtracts from the register value;
		// for example register 0x1000 with offset -8 gives address 0xFF8.
		this.offset = BigInteger.valueOf(offset);
		this.memElemSize = memElemSize;
	}


	@Override
	public String getToolTipText()
	{
		// Get the memory address
		Debugger d = Globals.gArch.getDebugger();
		BigInteger address = d.getRegisters().getValue(regId).add(offset);
		String addressStr = Globals.gArch.convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

		// Get the value at the memory address into a string
		BigInteger value;
		// An alignment failure is reported in the tooltip text, while any other debugger failure
		// returns null so that no tooltip appears.
		try { value = d.getMemory().getValue(address, memElemSize); }
		catch (MemoryAddressException e) { return addressStr + " not aligned on a " + memElemSize + "-byte boundary"; }
		catch (DebuggerException e) { return null; }

		// Get details into a longer string
		if (value.signum() < 0) return addressStr + ": cannot read from memory address";
		else return addressStr + ": " + Util.convertToString(value, memElemSize, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
	}

}
