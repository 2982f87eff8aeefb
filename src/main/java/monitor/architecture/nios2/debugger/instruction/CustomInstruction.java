/*
 * Decodes a 32-bit Nios II custom instruction word by masking and shifting its bit fields, and
 * builds the debugger's display of it. getDisplayInfo lays out the opcode string, the custom
 * number, then registers C, A and B in that order. Each register is shown as an ordinary register
 * when its flag bit is set, and as a custom-instruction register otherwise.
 */
package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;

import monitor.architecture.generic.debugger.instruction.DisplayInfo;

public class CustomInstruction extends NInstruction {
	private static final int CUSTOM_INSTRUCTION_NUM_OFFSET = 6;
	private static final int WRITE_RC_OFFSET = 14;
	private static final int READ_RB_OFFSET = 15;
	private static final int READ_RA_OFFSET = 16;
	public static final int REG_A_OFFSET = 27;
	public static final int REG_B_OFFSET = 22;
	public static final int REG_C_OFFSET = 17;
	
	private static final long CUSTOM_INSTRUCTION_NUM_MASK = 0x3FC0;
	private static final long WRITE_RC_MASK = 0x4000;
	private static final long READ_RB_MASK = 0x8000;
	private static final long READ_RA_MASK = 0x10000;
	public static final long REG_A_MASK = 0xF8000000L;
	public static final long REG_B_MASK = 0x7C00000;
	public static final long REG_C_MASK = 0x3E0000;
	
	// --------------------------------------------------------------------------------

	public CustomInstruction(BigInteger address, BigInteger word) {
		super(address, word);
	}
	
	// --------------------------------------------------------------------------------

	@Override
	public DisplayInfo getDisplayInfo() {
		return new DisplayInfo(new int[] {
						TYPE_OP_CODE_STRING,
						TYPE_CUSTOM_INSTR_NUM,
						getWriteRc() ? TYPE_REGISTER : TYPE_CUSTOM_INSTR_REGISTER,
						getReadRa() ? TYPE_REGISTER : TYPE_CUSTOM_INSTR_REGISTER,
						getReadRb() ? TYPE_REGISTER : TYPE_CUSTOM_INSTR_REGISTER
					},
					new Object[] {
						"custom",
						getCustomInstructionNum(),
						getRegisterC(),
						getRegisterA(),
						getRegisterB()
					});
	}

	@Override
	public boolean isType(int instructionType) {
		// Returns false for every type code, so no type test ever matches a custom instruction.
		return false;
	}

	@Override
	public String getOpCodeAsString() {
		return "custom";
	}
	
	// --------------------------------------------------------------------------------
	
	public int getCustomInstructionNum() {
		// Bits 6 to 13 hold the custom number, so the result is 0 to 255; for example, a word of
		// 0x00000FC0 gives 0x3F = 63.
		return (int)((getWord().intValue() & CUSTOM_INSTRUCTION_NUM_MASK) >> CUSTOM_INSTRUCTION_NUM_OFFSET);
	}

	public boolean getWriteRc() {
		// Bit 14 set means C names a processor register; for example, a word of 0x4000 gives true.
		return ((getWord().intValue() & WRITE_RC_MASK) >> WRITE_RC_OFFSET) != 0;
	}
	
	public boolean getReadRb() {
		return ((getWord().intValue() & READ_RB_MASK) >> READ_RB_OFFSET) != 0;
	}
	
	public boolean getReadRa() {
		return ((getWord().intValue() & READ_RA_MASK) >> READ_RA_OFFSET) != 0;
	}
	
	public int getRegisterA() {
		// The int is widened to long before the AND, and the long mask keeps only bits 27 to 31.
		// The result therefore stays 0 to 31 even when bit 31 makes the int negative; for example,
		// 0xF8000000 gives 31.
		return (int)((getWord().intValue() & REG_A_MASK) >> REG_A_OFFSET);
	}

	public int getRegisterB() {
		return (int)((getWord().intValue() & REG_B_MASK) >> REG_B_OFFSET);
	}
	
	public int getRegisterC() {
		return (int)((getWord().intValue() & REG_C_MASK) >> REG_C_OFFSET);
	}
	
}
