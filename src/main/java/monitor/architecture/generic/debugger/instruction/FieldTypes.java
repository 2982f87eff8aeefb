package monitor.architecture.generic.debugger.instruction;

/**
 * The standard field types used by <CODE>DisplayInfo</CODE> objects.
 */
public interface FieldTypes
{
	/**
	 * Denotes an invalid instruction.
	 */
	public final int TYPE_INVALID_INSTRUCTION = 0x80000000;

	/**
	 * Denotes a non-field. 
	 */
	public final int TYPE_NON_FIELD = 0x80000001;
}
