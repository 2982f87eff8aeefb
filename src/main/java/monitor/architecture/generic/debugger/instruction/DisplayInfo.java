package monitor.architecture.generic.debugger.instruction;

/**
 * A set of information objects used to display an instruction in a non-assembly
 * form. Each field of an instruction is described by a field type and a
 * corresponding field value, so that the fields can be displayed independently.
 * <P>
 * Standard field types:
 * <P>
 * <B>TYPE_INVALID_INSTRUCTION</B> - Denotes an invalid instruction. This field
 * is paired with a value field that contains a representation of the invalid
 * instruction, such as a '?'.
 * <P>
 * <B>TYPE_NON_FIELD</B> - Denotes a non-field. This field is paired with a
 * value field that represents a tab (\t), and/or a new-line (\n) character.
 * 
 * @see FieldTypes
 */
public class DisplayInfo
{
	/**
	 * Parallel arrays: index i of the types describes index i of the values; the constructor
	 * enforces equal length.
	 */
	protected final int[] fieldTypes;
	protected final Object[] fieldValues;

	/**
	 * Creates a display information object using the specified field types and
	 * field values.
	 * 
	 * @param fieldTypes	the field types of the instruction
	 * @param fieldValues	the field values of the instruction
	 * @throws IllegalArgumentException if the number of field types does not match
	 * the number of field values
	 */
	public DisplayInfo(int[] fieldTypes, Object[] fieldValues)
	{
		// Only the lengths are compared; the arrays are kept as given, not copied, so later
		// changes by the caller show through.
		if(fieldTypes.length != fieldValues.length)
			throw new IllegalArgumentException("Number of fields and field values do not match.");
		this.fieldTypes = fieldTypes;
		this.fieldValues = fieldValues;
	}

	/**
	 * Returns an array containing the type of each field.
	 * 
	 * @return an array containing the type of each field
	 * @see FieldTypes
	 */
	public int[] getFieldTypes()
	{
		return fieldTypes;
	}

	/**
	 * Returns an array containing the value of each field.
	 * 
	 * @return an array containing the value of each field
	 */
	public Object[] getFieldValues()
	{
		return fieldValues;
	}
}
