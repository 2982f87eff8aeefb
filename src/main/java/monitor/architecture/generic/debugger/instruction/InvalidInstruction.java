package monitor.architecture.generic.debugger.instruction;

import java.math.BigInteger;

/**
 * An invalid instruction.
 *
 */
public final class InvalidInstruction extends Instruction
{
	/**
	 * The field types of an invalid instruction.
	 */
	public static final int[] FIELD_TYPES =
	{
			FieldTypes.TYPE_INVALID_INSTRUCTION
	};

	/**
	 * The field values of an invalid instruction.
	 */
	public static final String[] FIELD_VALUES =
	{
			"?"
	};

	/**
	 * Constructor.
	 * 
	 * @param address		the address of the instruction in memory
	 */
	public InvalidInstruction(BigInteger address)
	{
		// No word is stored, so getWord returns null for placeholder instructions created for
		// unread or unreadable memory.
		super(address, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param address		the address of the instruction in memory
	 * @param word			the binary instruction word
	 */
	public InvalidInstruction(BigInteger address, BigInteger word)
	{
		super(address, word);
	}

	/*
	 * (non-Javadoc)
	 * @see monitor.architecture.generic.debugger.instruction.Instruction#isType(int)
	 */
	@Override
	public boolean isType(int type)
	{
		// An invalid instruction matches no type, so branch or load checks never treat it as real
		// code.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see monitor.architecture.generic.debugger.instruction.Instruction#getOpCode()
	 */
	@Override
	public int getOpCode()
	{
		// -1 serves as the opcode of an invalid instruction.
		return -1;
	}

	/*
	 * (non-Javadoc)
	 * @see monitor.architecture.generic.debugger.instruction.Instruction#getOpCodeAsString()
	 */
	@Override
	public String getOpCodeAsString()
	{
		return "?";
	}
	
	/*
	 * (non-Javadoc)
	 * @see monitor.architecture.generic.debugger.instruction.Instruction#getDisplayInfo()
	 */
	@Override
	public DisplayInfo getDisplayInfo()
	{
		// The shared static arrays are passed directly, so a caller altering the returned arrays
		// changes them for every invalid instruction.
		return new DisplayInfo(FIELD_TYPES, FIELD_VALUES);
	}
}
