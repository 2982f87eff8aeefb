/*
 * A clickable span in the instruction view: clicking asks the given display to show the target
 * address, and hovering shows a tooltip naming that address.
 */
package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

import monitor.Globals;
import monitor.misc.NumberFormat;

/**
 * A clickable that moves the user interface's instruction view to the target
 * instruction.
 */
public class InstructionClickable extends Clickable
{

	//
	// Instance variables
	//
	protected final InstructionDisplay instrDisplay;
	protected final BigInteger address;
	protected String toolTipText;


	public InstructionClickable(InstructionDisplay instrDisplay, BigInteger address)
	{
		super();
		this.instrDisplay = instrDisplay;
		this.address = address;
	}


	@Override
	public void clicked()
	{
		instrDisplay.displayInstruction(address);
	}


	@Override
	public String getToolTipText()
	{
		// The tooltip is built on first request and then cached, so a symbol added afterwards is
		// not reflected.
		if (toolTipText == null) {
			String symbol = Globals.gArch.getDebugger().getSymbols().lookupSymbol(address);
			String addressStr = Globals.gArch.convertMemoryAddressValueToString(address, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
			// A known symbol gives a label tooltip with the hex address in parentheses; otherwise
			// only the address is shown.
			if (symbol != null) toolTipText = "Goto instruction label '" + symbol + "' (" + addressStr + ")";
			else toolTipText = "Goto instruction address " + addressStr;
		}

		return toolTipText;
	}


	public BigInteger getAddress()
	{
		return address;
	}

}
