/*
 * Checked exception raised by the instruction cache when an address is misaligned or a span ends
 * before it starts.
 */
package monitor.architecture.generic.debugger.instruction;

/**
 * Reports an invalid instruction address.
 */
public class InstructionAddressException extends Exception
{
	public InstructionAddressException()
	{
	}
	
	public InstructionAddressException(String message)
	{
		super(message);
	}
}
