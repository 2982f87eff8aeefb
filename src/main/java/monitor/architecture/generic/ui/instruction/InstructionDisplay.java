/*
 * Implemented by views that can move to show the instruction at an address.
 */
package monitor.architecture.generic.ui.instruction;

import java.math.BigInteger;

public interface InstructionDisplay
{

	void displayInstruction(BigInteger address);

}
