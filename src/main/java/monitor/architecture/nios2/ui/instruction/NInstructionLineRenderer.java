package monitor.architecture.nios2.ui.instruction;

import java.awt.Color;
import java.awt.Font;
import java.math.BigInteger;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.InstructionClickable;
import monitor.architecture.generic.ui.instruction.InstructionLineRenderer;
import monitor.architecture.generic.ui.instruction.LineRendererContext;
import monitor.architecture.generic.ui.instruction.RegisterHoverable;
import monitor.architecture.generic.ui.instruction.RegisterWithOffsetAsAddressHoverable;
import monitor.architecture.nios2.debugger.instruction.FieldTypes;
import monitor.architecture.nios2.debugger.instruction.NInstruction;
import monitor.misc.NumberFormat;

/**
 * Renders one Nios II instruction line from its DisplayInfo. Each field type code picks the color,
 * the text format and any hover behaviour.
 */
public class NInstructionLineRenderer extends InstructionLineRenderer {

	public static final Color OP_CODE_COLOR = new Color(0, 128, 0);
	public static final Color INVALID_OP_CODE_COLOR = Color.RED;

	public static final Color REGISTER_COLOR = Color.BLUE;
	/**
	 * These alias REGISTER_COLOR, so changing it recolors all three kinds of register.
	 */
	public static final Color CONTROL_REGISTER_COLOR = REGISTER_COLOR;
	public static final Color CUSTOM_REGISTER_COLOR = REGISTER_COLOR;

	public static final Color CUSTOM_INSTRUCTION_NUM_COLOR = new Color(192, 64, 0);
	public static final Color IMMEDIATE_COLOR = new Color(192, 64, 0);
	public static final Color OFFSET_COLOR = IMMEDIATE_COLOR;

	public static final Color ADDRESS_LINK_COLOR = new Color(136, 0, 136);

	/**
	 * Operands start at this column after the op code, so "add" is followed by 4 padding
	 * characters.
	 */
	public static final int MAX_OP_CODE_LENGTH = 7;

	@Override
	public void render(LineRendererContext context, Instruction instruction) {

		//handle the tab size
		Integer tabSize = (Integer) context.getParameterValue("tab size");
		// A missing "tab size" parameter means no indent.
		int tabSizeCharacters = tabSize != null ? tabSize : 0;

		context.skipCharacters(tabSizeCharacters);

		// The indent is applied even when there is no instruction, so "?" lines up with the op
		// codes.
		if (instruction == null) { //no instruction to render
			context.setColor(INVALID_OP_CODE_COLOR);
			context.renderText("?");
			return;
		}

		DisplayInfo displayInfo = instruction.getDisplayInfo();
		int[] fieldTypes = displayInfo.getFieldTypes();
		Object[] fieldValues = displayInfo.getFieldValues();

		/**********render the rest of the fields**********/
		int previousFieldType = -1; //used to render separators (e.g., ',' between operands)

		for (int fieldIndex = 0; fieldIndex < fieldTypes.length; fieldIndex++) {
			// A skipped field does not update previousFieldType, so the separator is chosen from
			// the last field that was rendered.
			if (fieldTypes[fieldIndex] == FieldTypes.TYPE_NON_FIELD) //we skip this one; not part of the dism line
				continue;

			//if we need to, we append ',' or ' ' between fields
			renderSeparators(context, previousFieldType, fieldTypes[fieldIndex]);

			switch (fieldTypes[fieldIndex]) {
				/****generic fields****/
				case FieldTypes.TYPE_INVALID_INSTRUCTION: { //invalid operation
					String operation = (String) fieldValues[fieldIndex];

					context.setColor(INVALID_OP_CODE_COLOR);
					context.renderText(operation);
					break;
				}
				case FieldTypes.TYPE_OP_CODE_STRING: { //operation
					String operation = (String) fieldValues[fieldIndex];

					context.setColor(OP_CODE_COLOR);
					context.setFontStyle(Font.BOLD);
					context.renderText(operation);
					context.setFontStyle(Font.PLAIN);

					//add padding to make up for the missing characters (to line up the first operand)
					context.skipCharacters(MAX_OP_CODE_LENGTH - operation.length());

					break;
				}
				case FieldTypes.TYPE_REGISTER: { //register
					// The start is taken before rendering, so the hover span covers exactly the
					// register name.
					int hoverableStartIndex = context.getPosition();

					int registerVal = (Integer) fieldValues[fieldIndex];

					String registerName = NInstruction.getRegisterName(registerVal);
					int registerId = NInstruction.getRegisterId(registerVal);

					context.setColor(REGISTER_COLOR);
					context.renderText(registerName);

					//add in hoverable support if enabled
					if (context.hasHoverableSupport())
						context.addHoverable(hoverableStartIndex, context.getPosition(),
								new RegisterHoverable(registerId));

					break;
				}
				case FieldTypes.TYPE_REGISTER_WITH_OFFSET: //register with an offset
				case FieldTypes.TYPE_REGISTER_WITH_OFFSET_AS_ADDRESS: {	//register with an offset used as an address
					int registerWOffsetVal = (Integer) fieldValues[fieldIndex];

					// The packed value holds the register in the low 8 bits, a value for the
					// hoverable in bits 8 to 15, and a signed offset in the high 16 bits. For
					// example, 0xFFFC0305 gives register 5, 3 for the hoverable and offset -4,
					// shown as "-4(" name ")".
					int registerVal = registerWOffsetVal & 0xFF;
					short offset = (short) ((registerWOffsetVal >>> 16) & 0xFFFF); //extract offset

					String registerName = NInstruction.getRegisterName(registerVal);
					int registerId = NInstruction.getRegisterId(registerVal);

					String offsetString = String.valueOf(offset);

					// The start is taken before the offset, so the hover span covers the whole
					// "offset(register)" text.
					int hoverableStartIndex = context.getPosition();

					//render
					context.setColor(OFFSET_COLOR);
					context.renderText(offsetString);

					context.setColor(Color.BLACK);
					context.renderText("(");

					context.setColor(REGISTER_COLOR);
					context.renderText(registerName);

					context.setColor(Color.BLACK);
					context.renderText(")");

					//add in hoverable support if enabled (only for field type 3)
					if (context.hasHoverableSupport() &&
							fieldTypes[fieldIndex] == FieldTypes.TYPE_REGISTER_WITH_OFFSET_AS_ADDRESS)
						context.addHoverable(hoverableStartIndex, context.getPosition(),
								new RegisterWithOffsetAsAddressHoverable(registerId, offset, registerWOffsetVal >>> 8 & 255));

					break;
				}
				/****Nios II specific fields****/
				case FieldTypes.TYPE_CONTROL_REGISTER: { //control register
					int hoverableStartIndex = context.getPosition();

					int registerVal = (Integer) fieldValues[fieldIndex];

					String registerName = NInstruction.getControlRegisterName(registerVal);
					int registerId = NInstruction.getControlRegisterId(registerVal);

					context.setColor(CONTROL_REGISTER_COLOR);
					context.renderText(registerName);

					//add in hoverable support if enabled
					if (context.hasHoverableSupport())
						context.addHoverable(hoverableStartIndex, context.getPosition(),
								new RegisterHoverable(registerId));

					break;
				}
				case FieldTypes.TYPE_CUSTOM_INSTR_REGISTER: { //custom register
					int registerVal = (Integer) fieldValues[fieldIndex];
					// Custom registers have no name table, so value 7 renders as "c7".
					String registerName = "c" + registerVal;

					context.setColor(CUSTOM_REGISTER_COLOR);
					context.renderText(registerName);
					break;
				}
				case FieldTypes.TYPE_CUSTOM_INSTR_NUM: { //custom instruction number
					String customInsNumberString = fieldValues[fieldIndex].toString();

					context.setColor(CUSTOM_INSTRUCTION_NUM_COLOR);
					context.renderText(customInsNumberString);
					break;
				}
				case FieldTypes.TYPE_IMMEDIATE: { //half word immediate
					BigInteger immedVal = (BigInteger) fieldValues[fieldIndex];
					// The magnitude is formatted unsigned and the sign is put in front, so -16
					// renders as "-" followed by the hex form of 16.
					String immedString = Util.convertToString(immedVal.abs(), 2,
							NumberFormat.UNSIGNED_HEXADECIMAL, false, true);

					if (immedVal.signum() < 0)
						immedString = "-" + immedString;

					context.setColor(IMMEDIATE_COLOR);
					context.renderText(immedString);
					break;
				}
				case FieldTypes.TYPE_FULL_IMMEDIATE: { //shifted half word immediate
					BigInteger immedVal = (BigInteger) fieldValues[fieldIndex];
					String immedString = Util.convertToString(immedVal.abs(), 4,
							NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

					if (immedVal.signum() < 0)
						immedString = "-" + immedString;

					context.setColor(IMMEDIATE_COLOR);
					context.renderText(immedString);
					break;
				}
				case FieldTypes.TYPE_ADDRESS_LINK: { //address
					BigInteger address = (BigInteger) fieldValues[fieldIndex];

					//display address location in memory with its value, as well as symbol (if found)
					//first, we do symbol lookup
					String symbolName = Globals.gArch.getDebugger().getSymbols().lookupSymbol(address);

					//now, we display the address location with its value and the associated symbol (if found)
					String addrString = "("
							+ Globals.gArch.convertMemoryAddressValueToString(address,
							NumberFormat.UNSIGNED_HEXADECIMAL, true, true);

					if (symbolName != null)
						addrString += ": " + symbolName;

					addrString += ")";

					int hoverableStartIndex = context.getPosition();

					context.setColor(ADDRESS_LINK_COLOR);
					context.renderText(addrString);

					//add in hoverable support if enabled
					if (context.hasHoverableSupport())
						context.addHoverable(hoverableStartIndex, context.getPosition(),
								new InstructionClickable(context.getInstructionDisplay(), address));

					break;
				}
				case FieldTypes.TYPE_OFFSET: { //offset
					int offset = (Integer) fieldValues[fieldIndex];
					// This value is formatted as signed, unlike field types 7 and 8, which add the
					// sign by hand.
					String offsetString = Util.convertToString(BigInteger.valueOf(offset), 2,
							NumberFormat.SIGNED_HEXADECIMAL, false, true);

					context.setColor(OFFSET_COLOR);
					context.renderText(offsetString);
					break;
				}
				default: {
					break;
				}
			}

			// Unknown field types also reach this line, so the field after them still gets a
			// separator.
			previousFieldType = fieldTypes[fieldIndex];
		}
	}

	/**
	 * Chooses the text between two rendered fields. -1 marks that there is no previous field, so
	 * the first field never gets a separator. A space follows the op code and surrounds an
	 * address, and every other pair of fields gets ", ".
	 */
	protected void renderSeparators(LineRendererContext context, int previousFieldType, int currFieldType) {
		if (previousFieldType == -1 || currFieldType == -1)
			return; //no separators to render

		String separator = null;

		if (previousFieldType == FieldTypes.TYPE_OP_CODE_STRING || //after operation, we always append space
				previousFieldType == FieldTypes.TYPE_ADDRESS_LINK || //around an address, we always append space
				currFieldType == FieldTypes.TYPE_ADDRESS_LINK)
			separator = " ";
		else
			separator = ", ";	//otherwise, we append comma by default

		//render
		context.setColor(Color.BLACK);
		context.renderText(separator);
	}
}
