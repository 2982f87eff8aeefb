/*
 * Integer codes naming the kind of each field in an instruction's display. A DisplayInfo takes an
 * array of these codes beside a same-position array of values, as CustomInstruction builds.
 */
package monitor.architecture.nios2.debugger.instruction;

public interface FieldTypes extends monitor.architecture.generic.debugger.instruction.FieldTypes {

	public static final int TYPE_OP_CODE_STRING							= 0;
	public static final int TYPE_REGISTER								= 1;
	public static final int TYPE_REGISTER_WITH_OFFSET					= 2;
	public static final int TYPE_REGISTER_WITH_OFFSET_AS_ADDRESS		= 3;
	public static final int TYPE_CONTROL_REGISTER						= 4;
	/**
	 * CustomInstruction uses this code for a register operand whose flag bit is clear.
	 */
	public static final int TYPE_CUSTOM_INSTR_REGISTER					= 5;
	public static final int TYPE_CUSTOM_INSTR_NUM						= 6;
	public static final int TYPE_IMMEDIATE								= 7;
	public static final int TYPE_FULL_IMMEDIATE							= 8;
	public static final int TYPE_ADDRESS_LINK							= 9;
	public static final int TYPE_OFFSET									= 10;

}
