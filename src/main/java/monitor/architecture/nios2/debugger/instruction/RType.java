/*
 * Decodes one R-type instruction word into its extension id, register numbers and 5-bit immediate
 * by shifting and masking bits of the word, then turns it into a DisplayInfo for the debugger's
 * listing. Two static tables are filled once at class load and drive the display. fieldTypesMap
 * gives the display type of each operand kind. opCodeDispInfoMap gives, per extension id, the
 * mnemonic, the operand order and the matching type array. getDisplayInfo looks up the extension
 * id, reads each listed field from the word and pairs the values with those precomputed types,
 * while an id with no table entry yields a single "?" item.
 */
package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.misc.UniqueArrayCollection;

/**
 * Every decoding getter reads getWord() afresh, so instances keep no decoded state of their own;
 * only the static maps are shared across instances.
 */
public class RType extends NInstruction {

    /**
     * Each field is a shift and mask pair, and each getter shifts right by the offset and then
     * masks. The extension id sits in bits 11 to 16 and the immediate in bits 6 to 10. Registers
     * A, B and C sit in bits 27 to 31, 22 to 26 and 17 to 21.
     */
    public static final int OP_CODE_EXT_ID_OFFSET = 11;
    public static final int OP_CODE_EXT_ID_MASK = 0x3f;
    public static final int OP_CODE_EXT_IMM_OFFSET = 6;
    public static final int OP_CODE_EXT_IMM_MASK = 0x1f;
    public static final int REG_A_OFFSET = 27;
    public static final int REG_A_MASK = 0x1f;
    public static final int REG_B_OFFSET = 22;
    public static final int REG_B_MASK = 0x1f;
    public static final int REG_C_OFFSET = 17;
    public static final int REG_C_MASK = 0x1f;

    /**
     * Display type for each operand kind. Every Fields constant must have an entry, because the
     * second static block unboxes these values and a missing one would throw a
     * NullPointerException during class initialization.
     */
    private static final Map<Fields, Integer> fieldTypesMap = new HashMap<>();

    static {
        // This block must stay above the one that builds opCodeDispInfoMap, because static
        // initializers run in source order and that block reads this map.
        fieldTypesMap.put(Fields.OP_CODE_STRING, TYPE_OP_CODE_STRING);
        fieldTypesMap.put(Fields.REGISTER_A, TYPE_REGISTER);
        fieldTypesMap.put(Fields.REGISTER_B, TYPE_REGISTER);
        fieldTypesMap.put(Fields.REGISTER_C, TYPE_REGISTER);
        fieldTypesMap.put(Fields.CONTROL_REGISTER, TYPE_CONTROL_REGISTER);
        fieldTypesMap.put(Fields.IMM, TYPE_IMMEDIATE);
    }

    /**
     * Values of the 6-bit extension id, used as keys of opCodeDispInfoMap. They must stay
     * distinct, since a repeated key would replace the earlier entry when the table is filled.
     */
    public static final int OP_EXT_ADD = 0x31;
    public static final int OP_EXT_AND = 0xe;
    public static final int OP_EXT_BREAK = 0x34;
    public static final int OP_EXT_BRET = 0x9;
    public static final int OP_EXT_CALLR = 0x1d;
    public static final int OP_EXT_CMPEQ = 0x20;
    public static final int OP_EXT_CMPGE = 0x8;
    public static final int OP_EXT_CMPGEU = 0x28;
    public static final int OP_EXT_CMPLT = 0x10;
    public static final int OP_EXT_CMPLTU = 0x30;
    public static final int OP_EXT_CMPNE = 0x18;
    public static final int OP_EXT_DIV = 0x25;
    public static final int OP_EXT_DIVU = 0x24;
    public static final int OP_EXT_ERET = 0x1;
    public static final int OP_EXT_FLUSHI = 0xc;
    public static final int OP_EXT_FLUSHP = 0x4;
    public static final int OP_EXT_INITI = 0x29;
    public static final int OP_EXT_JMP = 0xd;
    public static final int OP_EXT_MUL = 0x27;
    public static final int OP_EXT_MULXSS = 0x1f;
    public static final int OP_EXT_MULXSU = 0x17;
    public static final int OP_EXT_MULXUU = 0x7;
    public static final int OP_EXT_NEXTPC = 0x1c;
    public static final int OP_EXT_NOR = 0x6;
    public static final int OP_EXT_OR = 0x16;
    public static final int OP_EXT_RDCTL = 0x26;
    public static final int OP_EXT_RET = 0x5;
    public static final int OP_EXT_ROL = 0x3;
    public static final int OP_EXT_ROLI = 0x2;
    public static final int OP_EXT_ROR = 0xb;
    public static final int OP_EXT_SLL = 0x13;
    public static final int OP_EXT_SLLI = 0x12;
    public static final int OP_EXT_SRA = 0x3b;
    public static final int OP_EXT_SRAI = 0x3a;
    public static final int OP_EXT_SRL = 0x1b;
    public static final int OP_EXT_SRLI = 0x1a;
    public static final int OP_EXT_SUB = 0x39;
    public static final int OP_EXT_SYNC = 0x36;
    public static final int OP_EXT_TRAP = 0x2d;
    public static final int OP_EXT_WRCTL = 0x2e;
    public static final int OP_EXT_XOR = 0x1e;

    /**
     * Single shared result for any extension id without a table entry: one invalid-instruction
     * type paired with the text "?".
     */
    private static final DisplayInfo INVALID_INSTRUCTION_DISPLAY_INFO = new DisplayInfo(new int[]{TYPE_INVALID_INSTRUCTION}, new String[]{"?"});
    /**
     * Keyed by extension id. Each entry holds the mnemonic and the operand fields in display
     * order, and after the static block below it also holds the display types in that same order.
     */
    private static final Map<Integer, InternalDisplayInfo<Fields>> opCodeDispInfoMap = new HashMap<>();

    static {
        // One collection instance serves every layout, so repeated layouts such as the
        // three-register form all go through the same getArray calls.
        UniqueArrayCollection<Fields> collectionFields = new UniqueArrayCollection<>();
        opCodeDispInfoMap.put(OP_EXT_ADD, new InternalDisplayInfo<>("add", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_AND, new InternalDisplayInfo<>("and", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        // break shows its 5-bit immediate, while bret, eret, flushp, ret and trap list only the
        // mnemonic.
        opCodeDispInfoMap.put(OP_EXT_BREAK, new InternalDisplayInfo<>("break", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.IMM
        })));
        opCodeDispInfoMap.put(OP_EXT_BRET, new InternalDisplayInfo<>("bret", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING
        })));
        opCodeDispInfoMap.put(OP_EXT_CALLR, new InternalDisplayInfo<>("callr", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_A
        })));
        opCodeDispInfoMap.put(OP_EXT_CMPEQ, new InternalDisplayInfo<>("cmpeq", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_CMPGE, new InternalDisplayInfo<>("cmpge", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_CMPGEU, new InternalDisplayInfo<>("cmpgeu", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_CMPLT, new InternalDisplayInfo<>("cmplt", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_CMPLTU, new InternalDisplayInfo<>("cmpltu", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_CMPNE, new InternalDisplayInfo<>("cmpne", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_DIV, new InternalDisplayInfo<>("div", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_DIVU, new InternalDisplayInfo<>("divu", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_ERET, new InternalDisplayInfo<>("eret", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING
        })));
        opCodeDispInfoMap.put(OP_EXT_FLUSHI, new InternalDisplayInfo<>("flushi", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_A
        })));
        opCodeDispInfoMap.put(OP_EXT_FLUSHP, new InternalDisplayInfo<>("flushp", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING
        })));
        opCodeDispInfoMap.put(OP_EXT_INITI, new InternalDisplayInfo<>("initi", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_A
        })));
        opCodeDispInfoMap.put(OP_EXT_JMP, new InternalDisplayInfo<>("jmp", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_A
        })));
        opCodeDispInfoMap.put(OP_EXT_MUL, new InternalDisplayInfo<>("mul", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_MULXSS, new InternalDisplayInfo<>("mulxss", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_MULXSU, new InternalDisplayInfo<>("mulxsu", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_MULXUU, new InternalDisplayInfo<>("mulxuu", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        // nextpc and sync show only register C.
        opCodeDispInfoMap.put(OP_EXT_NEXTPC, new InternalDisplayInfo<>("nextpc", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C
        })));
        opCodeDispInfoMap.put(OP_EXT_NOR, new InternalDisplayInfo<>("nor", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_OR, new InternalDisplayInfo<>("or", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        // rdctl lists register C before the control register, while wrctl lists the control
        // register before register A. Both read the control register number from the immediate
        // bits.
        opCodeDispInfoMap.put(OP_EXT_RDCTL, new InternalDisplayInfo<>("rdctl", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.CONTROL_REGISTER
        })));
        opCodeDispInfoMap.put(OP_EXT_RET, new InternalDisplayInfo<>("ret", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING
        })));
        opCodeDispInfoMap.put(OP_EXT_ROL, new InternalDisplayInfo<>("rol", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        // The immediate forms roli, slli, srai and srli show the immediate where the register
        // forms show register B.
        opCodeDispInfoMap.put(OP_EXT_ROLI, new InternalDisplayInfo<>("roli", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.IMM
        })));
        opCodeDispInfoMap.put(OP_EXT_ROR, new InternalDisplayInfo<>("ror", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_SLL, new InternalDisplayInfo<>("sll", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_SLLI, new InternalDisplayInfo<>("slli", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.IMM
        })));
        opCodeDispInfoMap.put(OP_EXT_SRA, new InternalDisplayInfo<>("sra", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_SRAI, new InternalDisplayInfo<>("srai", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.IMM
        })));
        opCodeDispInfoMap.put(OP_EXT_SRL, new InternalDisplayInfo<>("srl", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_SRLI, new InternalDisplayInfo<>("srli", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.IMM
        })));
        opCodeDispInfoMap.put(OP_EXT_SUB, new InternalDisplayInfo<>("sub", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_SYNC, new InternalDisplayInfo<>("sync", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C
        })));
        opCodeDispInfoMap.put(OP_EXT_TRAP, new InternalDisplayInfo<>("trap", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING
        })));
        opCodeDispInfoMap.put(OP_EXT_WRCTL, new InternalDisplayInfo<>("wrctl", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.CONTROL_REGISTER, Fields.REGISTER_A
        })));
        opCodeDispInfoMap.put(OP_EXT_XOR, new InternalDisplayInfo<>("xor", collectionFields.getArray(new Fields[]{
                Fields.OP_CODE_STRING, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));

        // Map each field layout to a shared array of display field types
        UniqueArrayCollection<Integer> collectionTypes = new UniqueArrayCollection<>();
        // Example: the add layout OP_CODE_STRING, REGISTER_C, REGISTER_A, REGISTER_B becomes
        // TYPE_OP_CODE_STRING, TYPE_REGISTER, TYPE_REGISTER, TYPE_REGISTER. Index i of the type
        // array therefore describes index i of the value array that getDisplayInfo builds.
        for (InternalDisplayInfo<Fields> displayInfo : opCodeDispInfoMap.values()) {
            Fields[] fields = displayInfo.getFields();
            Integer[] integerTypes = new Integer[fields.length];
            for (int i = 0; i < fields.length; ++i) {
                integerTypes[i] = fieldTypesMap.get(fields[i]);
            }
            Integer[] uniqueIntegerTypes = collectionTypes.getArray(integerTypes);
            // DisplayInfo takes an int array, so the Integer array from the collection is unboxed
            // into a fresh primitive array for each entry.
            int[] intTypes = new int[uniqueIntegerTypes.length];
            for (int i = 0; i < intTypes.length; ++i) {
                intTypes[i] = uniqueIntegerTypes[i];
            }
            displayInfo.setFieldTypes(intTypes);
        }
    }

    /**
     * No decoding happens here; the getters below decode from the stored word on each call.
     */
    public RType(BigInteger address, BigInteger word) {
        super(address, word);
    }

    @Override
    public String getOpCodeAsString() {
        // Expects the extension id to have a table entry. getDisplayInfo is the path that handles
        // ids without one.
        return opCodeDispInfoMap.get(getOpCodeExtId()).getOpCodeString();
    }

    @Override
    public boolean isType(int instrType) {
        // callr, eret, jmp and ret answer true for both the flow-control and the indirect-branch
        // type and false for any other type. Every other extension id, known or not, answers false
        // for all types.
        switch (getOpCodeExtId()) {
            case OP_EXT_CALLR:
            case OP_EXT_ERET:
            case OP_EXT_JMP:
            case OP_EXT_RET:
                return instrType == TYPE_FLOW_CONTROL || instrType == TYPE_INDIRECT_BRANCH;
            default:
                return false;
        }
    }

    @Override
    public DisplayInfo getDisplayInfo() {
        // Lookup by the decoded extension id; the same id selects both the operand layout and its
        // type array.
        InternalDisplayInfo<Fields> intDispInfo = opCodeDispInfoMap.get(getOpCodeExtId());

        // An unknown extension id gives the shared "?" result instead of throwing.
        if (intDispInfo == null) {
            return INVALID_INSTRUCTION_DISPLAY_INFO;
        }

        Fields[] fields = intDispInfo.getFields();
        Object[] values = new Object[fields.length];
        // Values are filled in layout order, so they stay aligned with the precomputed type array.
        for (int i = 0; i < values.length; ++i) {
            switch (fields[i]) {
                case OP_CODE_STRING:
                    values[i] = intDispInfo.getOpCodeString();
                    break;
                case IMM:
                    // The immediate is boxed as a BigInteger, while the control register number,
                    // read from the same bits, stays an Integer. A value's Java type therefore
                    // depends on which display type it carries.
                    values[i] = BigInteger.valueOf(getImmValue());
                    break;
                case CONTROL_REGISTER:
                    values[i] = getImmValue();
                    break;
                case REGISTER_A:
                    values[i] = getRegisterA();
                    break;
                case REGISTER_B:
                    values[i] = getRegisterB();
                    break;
                case REGISTER_C:
                    values[i] = getRegisterC();
                    break;
                // All six Fields constants have a case above, so this is reached only if a
                // constant is added to the enum without a case here.
                default:
                    throw new RuntimeException("Invalid R-type field.");
            }

        }

        return new DisplayInfo(intDispInfo.getFieldTypes(), values);
    }

    public int getOpCodeExtId() {
        // BigInteger.intValue keeps the low 32 bits of the word. Example: word 0x00018800 shifted
        // right by 11 is 0x31, and masking with 0x3f keeps 0x31, which is OP_EXT_ADD.
        return (getWord().intValue() >> OP_CODE_EXT_ID_OFFSET) & OP_CODE_EXT_ID_MASK;
    }

    public int getImmValue() {
        // Example: word 0x000007C0 shifted right by 6 is 0x1F, which gives 31. The same bits hold
        // the control register number for rdctl and wrctl.
        return (getWord().intValue() >> OP_CODE_EXT_IMM_OFFSET) & OP_CODE_EXT_IMM_MASK;
    }

    public int getRegisterA() {
        // The shift is arithmetic, so it fills with ones when bit 31 is set, and the mask is still
        // needed. Example: word 0xF8000000 has intValue -134217728. Shifting by 27 gives -1, and
        // masking with 0x1f yields register 31.
        return (getWord().intValue() >> REG_A_OFFSET) & REG_A_MASK;
    }

    public int getRegisterB() {
        // Example: word 0x00400000 shifted right by 22 gives 1, so register B is 1.
        return (getWord().intValue() >> REG_B_OFFSET) & REG_B_MASK;
    }

    public int getRegisterC() {
        // Example: word 0x00020000 shifted right by 17 gives 1, so register C is 1.
        return (getWord().intValue() >> REG_C_OFFSET) & REG_C_MASK;
    }

    /**
     * Operand kinds that a table entry can list. A new constant needs both an entry in
     * fieldTypesMap and a case in the getDisplayInfo switch.
     */
    private enum Fields {
        OP_CODE_STRING, REGISTER_A, REGISTER_B, REGISTER_C, CONTROL_REGISTER, IMM
    }

}
