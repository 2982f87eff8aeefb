package monitor.architecture.nios2.debugger;

import monitor.architecture.generic.debugger.gdb.GDBRegisters;

/**
 * The Nios II register set, in the order of the GDB "g" reply: the general-purpose registers r0 to
 * r31, the program counter, then the control registers.
 */
public class NRegisters extends GDBRegisters {
	/** The register names, indexed by the GDB register number */
	private static final String[] REGISTER_NAMES = {
		"zero", "at", "r2", "r3", "r4", "r5", "r6", "r7",
		"r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15",
		"r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23",
		"et", "bt", "gp", "sp", "fp", "ea", "ba", "ra",
		"pc",
		"status", "estatus", "bstatus", "ienable", "ipending", "cpuid", "ctl6", "exception",
		"pteaddr", "tlbacc", "tlbmisc", "eccinj", "badaddr", "config", "mpubase", "mpuacc"
	};
	
	/** The GDB register number of the program counter */
	public static final int PC = 32;
	
	/** The registers that can not be written: zero, ipending, cpuid, ctl6, exception and badaddr */
	private static final int[] READ_ONLY_REGISTERS = { 0, 37, 38, 39, 40, 45 };
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public NRegisters(NDebugger debugger) {
		super(debugger, REGISTER_NAMES.length);
	}
	
	@Override
	public String getName(int reg) {
		return REGISTER_NAMES[reg];
	}
	
	@Override
	public int getProgramCounter() {
		return PC;
	}
	
	@Override
	public boolean isEditable(int reg) {
		for (int readOnly : READ_ONLY_REGISTERS) {
			if (reg == readOnly)
				return false;
		}
		
		return true;
	}
}
