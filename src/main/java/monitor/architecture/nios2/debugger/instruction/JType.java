/*
 * Decodes and displays the one J-format instruction, call, whose upper 26 bits hold an immediate.
 * Two static tables are built when the class loads. fieldTypesMap gives each display field a type
 * id. opCodeDispInfoMap, filled afterwards, gives each opcode its mnemonic, its field list and the
 * matching type ids. getDisplayInfo walks that field list and produces one value per field, using
 * getImmValue for both the raw immediate and the jump target.
 */
package monitor.architecture.nios2.debugger.instruction;

import java.math.BigInteger;
import java.util.HashMap;

import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.misc.UniqueArrayCollection;

public class JType extends NInstruction {

    /**
     * Bit position where the 26-bit immediate starts; the six bits below it hold the opcode.
     */
    public static final int IMM_OFFSET = 6;

    public static final int IMM_MASK = 0x03FFFFFF;

    private enum Fields {
        OP_CODE, UNSIGNED_IMM, ADDRESS_LINK_X4
    }

    /**
     * The first static block fills this map, and it must stay ahead of the second block: Java runs
     * static initializers in textual order, and the second block reads this map.
     */
    private static final HashMap<Fields, Integer> fieldTypesMap = new HashMap<Fields, Integer>();

    static {
        fieldTypesMap.put(Fields.OP_CODE, TYPE_OP_CODE_STRING);
        fieldTypesMap.put(Fields.UNSIGNED_IMM, TYPE_FULL_IMMEDIATE);
        fieldTypesMap.put(Fields.ADDRESS_LINK_X4, TYPE_ADDRESS_LINK);
    }

    public static final int OP_CALL = 0;

    private static final HashMap<Integer, InternalDisplayInfo<Fields>> opCodeDispInfoMap;

    static {
        opCodeDispInfoMap = new HashMap<Integer, InternalDisplayInfo<Fields>>();

        UniqueArrayCollection fieldsCollection =
            new UniqueArrayCollection<Fields>();

        opCodeDispInfoMap.put(OP_CALL, new InternalDisplayInfo<Fields>("call",
            (Fields[])fieldsCollection.getArray(new Fields[] {
            Fields.OP_CODE, Fields.UNSIGNED_IMM, Fields.ADDRESS_LINK_X4})));

        UniqueArrayCollection fieldTypesCollection =
            new UniqueArrayCollection<Integer>();

        // For each opcode, turn its field list into a parallel int array of type ids, so the
        // values built in getDisplayInfo line up index for index with info.getFieldTypes().
        for(InternalDisplayInfo info : opCodeDispInfoMap.values()) {
            Fields[] fields = (Fields[])info.getFields();
            Integer[] fieldTypeIds = new Integer[fields.length];
            for(int i = 0; i < fields.length; i++) {
                fieldTypeIds[i] = fieldTypesMap.get(fields[i]);
            }
            fieldTypeIds = (Integer[])fieldTypesCollection.getArray(fieldTypeIds);
            int[] fieldTypes = new int[fieldTypeIds.length];
            for(int i = 0; i < fieldTypes.length; i++) {
                fieldTypes[i] = fieldTypeIds[i];
            }
            info.setFieldTypes(fieldTypes);
        }
    }

    public JType(BigInteger address, BigInteger word) {
        super(address, word);
    }

    @Override
    public String getOpCodeAsString() {
        // The map holds only OP_CALL, so only the call opcode has an entry to look up.
        return opCodeDispInfoMap.get(getOpCode()).getOpCodeString();
    }

    @Override
    public boolean isType(int type) {
        switch(getOpCode()) {
            case OP_CALL:
                // A call always transfers control, so it reports both flow control and
                // unconditional branch; any other opcode matches no type.
                return type == TYPE_FLOW_CONTROL || type == TYPE_UNCONDITIONAL_BRANCH;
            default:
                return false;
        }
    }

    @Override
    public DisplayInfo getDisplayInfo() {
        InternalDisplayInfo<Fields> info = opCodeDispInfoMap.get(getOpCode());
        Fields[] fields = info.getFields();
        Object[] values = new Object[fields.length];
        for(int i = 0; i < values.length; i++) {
            switch(fields[i]) {
                case OP_CODE:
                    values[i] = info.getOpCodeString();
                    break;
                case UNSIGNED_IMM:
                    values[i] = BigInteger.valueOf(getImmValue());
                    break;
                case ADDRESS_LINK_X4:
                    // The low 28 bits, at most 0x03FFFFFF * 4 = 0x0FFFFFFC, fit in an int; the top
                    // four come from the call's own address.
                    values[i] = getAddress().and(BigInteger.valueOf(0xF0000000L)).or(BigInteger.valueOf(getImmValue() * 4));
                    break;
                default:
                    // Reached only if a Fields constant is added without a case here.
                    throw new RuntimeException("Invalid J-type field.");
            }
        }
        return new DisplayInfo(info.getFieldTypes(), values);
    }

    public int getImmValue() {
        // The arithmetic shift copies bit 31 downward, but the 26-bit mask drops those copies, so
        // the result is unsigned in 0..0x03FFFFFF; for example word 0x00000100 shifts to 4, giving
        // target low bits 16.
        return (getWord().intValue() >> IMM_OFFSET) & IMM_MASK;
    }
}
