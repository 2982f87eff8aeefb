package monitor.architecture.nios2.config;

/** Represents a Nios II program type. */
public enum ProgramType
{
	/**
	 * The names are written by ProgramConfig.save and read back with Enum.valueOf, so renaming a
	 * constant breaks loading saved configurations.
	 */
	ASSEMBLY,
	C,
	CPP,
	ELF,
	SREC;
}
