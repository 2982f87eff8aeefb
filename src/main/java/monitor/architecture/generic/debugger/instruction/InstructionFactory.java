package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * An instruction factory.
 *
 */
public interface InstructionFactory
{
	/**
	 * Creates an instruction instance representing the instruction located
	 * at the specified address with the specified machine code word.
	 * 
	 * @param  address    the starting address of the instruction
	 * @param  word       the machine code value representing
	 *                    an instruction encoding and its arguments
	 * @return the created instruction
	 */
	public Instruction createInstruction(BigInteger address, BigInteger word);
}
