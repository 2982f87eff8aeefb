package monitor.architecture.nios2.debugger;

import monitor.architecture.generic.debugger.gdb.GDBRegisters;
import monitor.architecture.nios2.debugger.instruction.NInstruction;

/**
 * The Nios II register set, in the order of the GDB "g" reply: the general-purpose registers r0 to
 * r31, the program counter, then the control registers.
 */
public class NRegisters extends GDBRegisters {
	/** The number of registers: r0 to r31, the program counter and the control registers ctl0 to ctl15 */
	public static final int REGISTER_COUNT = 49;
	
	/** The GDB register number of the program counter */
	public static final int PC = 32;
	
	/** The registers that can not be written: zero, ipending, cpuid, ctl6, exception and badaddr */
	private static final int[] READ_ONLY_REGISTERS = { 0, 37, 38, 39, 40, 45 };
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public NRegisters(NDebugger debugger) {
		// Passes the register count on to GDBRegisters, which is given no other size for this set.
		super(debugger, REGISTER_COUNT);
	}
	
	@Override
	public String getName(int reg) {
		return getRegisterName(reg);
	}
	
	/**
	 * Returns the name of a register, as the disassembly names it.
	 */
	public static String getRegisterName(int reg) {
		if (reg < PC)
			return NInstruction.getRegisterName(reg);
		// Control registers follow the pc, so register 33 is ctl0; for example 37 gives 37 - 32 -
		// 1 = 4, named "ipending".
		return reg == PC ? "pc" : NInstruction.getControlRegisterName(reg - PC - 1);
	}
	
	@Override
	public int getProgramCounter() {
		return PC;
	}
	
	@Override
	public boolean isEditable(int reg) {
		// Linear scan of six entries; any other number, even one outside 0 to 48, counts as
		// editable.
		for (int readOnly : READ_ONLY_REGISTERS) {
			if (reg == readOnly)
				return false;
		}
		
		return true;
	}
}
