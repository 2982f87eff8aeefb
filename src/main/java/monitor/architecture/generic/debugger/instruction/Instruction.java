package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * A machine instruction.
 */
public abstract class Instruction
{
	/**
	 * The address of the instruction in memory.
	 */
	protected final BigInteger address;

	/**
	 * The binary instruction word.
	 */
	protected final BigInteger word;

	/**
	 * Constants used to determine the instruction type.
	 */
	public static final int TYPE_UNCONDITIONAL_BRANCH = 0;
	/**
	 * The type constants are the values passed to isType; subclasses decide which apply.
	 */
	public static final int TYPE_CONDITIONAL_BRANCH = 1;
	public static final int TYPE_INDIRECT_BRANCH = 2;
	public static final int TYPE_FLOW_CONTROL = 3;
	public static final int TYPE_STORE = 4;
	public static final int TYPE_LOAD = 5;

	/**
	 * Constructor. The instruction has no instruction word.
	 * 
	 * @param address		the address of the instruction in memory
	 */
	public Instruction(BigInteger address)
	{
		this.address = address;
		// Instructions built this way report a null word from getWord.
		word = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param address		the address of the instruction in memory
	 * @param word			the binary instruction word
	 */
	public Instruction(BigInteger address, BigInteger word)
	{
		this.address = address;
		this.word = word;
	}

	/**
	 * Returns the address of the instruction in memory.
	 * 
	 * @return the address of the instruction in memory
	 */
	public BigInteger getAddress()
	{
		return address;
	}

	/**
	 * Returns the binary instruction word.
	 * 
	 * @return the binary instruction word
	 */
	public BigInteger getWord()
	{
		return word;
	}

	/**
	 * Returns the opcode portion of the instruction word.
	 * 
	 * @return the opcode
	 */
	public abstract int getOpCode();

	/**
	 * Returns the opcode portion of the instruction word as a string.
	 * 
	 * @return the opcode as a string
	 */
	public abstract String getOpCodeAsString();
	
	/**
	 * Returns a <CODE>DisplayInfo</CODE> object that displays the instruction in a non-assembly form.
	 * 
	 * @return a <CODE>DisplayInfo</CODE> for this instruction
	 */
	public abstract DisplayInfo getDisplayInfo();
	
	/**
	 * Determines if the instruction is of the specified type.
	 * 
	 * @param type			one of the <CODE>TYPE_</CODE> constants
	 * @return true if the instruction is of the specified type, false
	 *         otherwise
	 */
	public abstract boolean isType(int type);
}
