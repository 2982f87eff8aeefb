package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.Instruction;

/**
 * A Nios II instruction. All formats keep the op code in the low six bits of the word; the
 * subclasses decode the remaining fields of their format.
 */
public abstract class NInstruction extends Instruction implements FieldTypes
{
	/**
	 * Names of the general purpose registers r0 to r31, as the disassembly shows them.
	 */
	private static final String[] REGISTER_NAMES =
	{
		"zero", "at", "r2", "r3", "r4", "r5", "r6", "r7",
		"r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15",
		"r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23",
		"et", "bt", "gp", "sp", "fp", "ea", "ba", "ra"
	};

	/**
	 * Names of the control registers ctl0 to ctl15; the others are reserved and shown by number.
	 */
	private static final String[] CONTROL_REGISTER_NAMES =
	{
		"status", "estatus", "bstatus", "ienable", "ipending", "cpuid", "ctl6", "exception",
		"pteaddr", "tlbacc", "tlbmisc", "eccinj", "badaddr", "config", "mpubase", "mpuacc"
	};

	/**
	 * Register index of ctl0 in the register set; r0 to r31 take 0 to 31 and the pc 32.
	 */
	private static final int FIRST_CONTROL_REGISTER_ID = 33;

	/**
	 * Constructor.
	 * 
	 * @param address		the address of the instruction in memory
	 * @param word			the binary instruction word
	 */
	public NInstruction(BigInteger address, BigInteger word)
	{
		super(address, word);
	}

	/**
	 * Returns the 6-bit OP field of the instruction word.
	 * 
	 * @return the op code
	 */
	@Override
	public int getOpCode()
	{
		// Only bits 0 to 5 count, so the result is 0 to 63 whatever intValue keeps of a longer
		// word; for example a word ending in 0x3a gives 58.
		return getWord().intValue() & 0x3f;
	}

	/**
	 * Returns the name of a general purpose register.
	 * 
	 * @param register		the register number in the instruction word (0 to 31)
	 * @return the register name
	 */
	public static String getRegisterName(int register)
	{
		// There is no range check: a number outside 0 to 31 throws ArrayIndexOutOfBoundsException.
		return REGISTER_NAMES[register];
	}

	/**
	 * Returns the register set index of a general purpose register.
	 * 
	 * @param register		the register number in the instruction word (0 to 31)
	 * @return the register index
	 */
	public static int getRegisterId(int register)
	{
		// The field number is used as the index unchanged, because r0 to r31 take indexes 0 to 31.
		return register;
	}

	/**
	 * Returns the name of a control register.
	 * 
	 * @param register		the control register number in the instruction word (0 to 31)
	 * @return the control register name
	 */
	public static String getControlRegisterName(int register)
	{
		// Numbers 16 and up, which have no name, are shown as "ctl" plus the number, so 20 gives
		// "ctl20"; a negative number still throws.
		return register < CONTROL_REGISTER_NAMES.length ? CONTROL_REGISTER_NAMES[register] : "ctl" + register;
	}

	/**
	 * Returns the register set index of a control register.
	 * 
	 * @param register		the control register number in the instruction word (0 to 31)
	 * @return the register index
	 */
	public static int getControlRegisterId(int register)
	{
		// ctl0 is 33, right after the pc at 32, so ctl4 (ipending) maps to 37.
		return FIRST_CONTROL_REGISTER_ID + register;
	}

	/**
	 * Display layout of one op code, kept in the subclasses' static tables: the mnemonic, the
	 * fields in display order and the field type codes matching them.
	 * 
	 * @param <F>	the field enumeration of the instruction format
	 */
	protected static class InternalDisplayInfo<F>
	{
		private final String opCodeString;
		private final F[] fields;
		/**
		 * Not final: null until setFieldTypes is called after construction; the array is stored as
		 * passed.
		 */
		private int[] fieldTypes;

		public InternalDisplayInfo(String opCodeString, F[] fields)
		{
			this.opCodeString = opCodeString;
			this.fields = fields;
		}

		public String getOpCodeString()
		{
			return opCodeString;
		}

		public F[] getFields()
		{
			return fields;
		}

		public int[] getFieldTypes()
		{
			return fieldTypes;
		}

		public void setFieldTypes(int[] fieldTypes)
		{
			this.fieldTypes = fieldTypes;
		}
	}
}
