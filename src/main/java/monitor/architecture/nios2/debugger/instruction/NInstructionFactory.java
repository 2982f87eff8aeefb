package monitor.architecture.nios2.debugger.instruction;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionFactory;
import monitor.architecture.generic.debugger.instruction.InvalidInstruction;

public class NInstructionFactory implements InstructionFactory {
    /**
     * Keys are opcodes 0..63; any opcode with no entry is decoded as InvalidInstruction.
     */
    protected final Map<Integer, Constructor> instrTypeMap =
        new HashMap<Integer, Constructor>();

    public NInstructionFactory() {
        Constructor iTypeConstructor;
        Constructor jTypeConstructor;
        Constructor rTypeConstructor;
        Constructor customConstructor;

        // getConstructor finds only public constructors, so each class must keep a public
        // (BigInteger, BigInteger) constructor or the factory cannot be built.
        try {
            iTypeConstructor =
              IType.class.getConstructor(BigInteger.class, BigInteger.class);
            jTypeConstructor =
              JType.class.getConstructor(BigInteger.class, BigInteger.class);
            rTypeConstructor =
              RType.class.getConstructor(BigInteger.class, BigInteger.class);
            customConstructor =
              CustomInstruction.class.getConstructor(BigInteger.class, BigInteger.class);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

        // I-type opcodes
        instrTypeMap.put(3, iTypeConstructor);
        instrTypeMap.put(4, iTypeConstructor);
        instrTypeMap.put(5, iTypeConstructor);
        instrTypeMap.put(6, iTypeConstructor);
        instrTypeMap.put(7, iTypeConstructor);
        instrTypeMap.put(8, iTypeConstructor);
        instrTypeMap.put(11, iTypeConstructor);
        instrTypeMap.put(12, iTypeConstructor);
        instrTypeMap.put(13, iTypeConstructor);
        instrTypeMap.put(14, iTypeConstructor);
        instrTypeMap.put(15, iTypeConstructor);
        instrTypeMap.put(16, iTypeConstructor);
        instrTypeMap.put(20, iTypeConstructor);
        instrTypeMap.put(21, iTypeConstructor);
        instrTypeMap.put(22, iTypeConstructor);
        instrTypeMap.put(23, iTypeConstructor);
        instrTypeMap.put(24, iTypeConstructor);
        instrTypeMap.put(27, iTypeConstructor);
        instrTypeMap.put(28, iTypeConstructor);
        instrTypeMap.put(30, iTypeConstructor);
        instrTypeMap.put(32, iTypeConstructor);
        instrTypeMap.put(35, iTypeConstructor);
        instrTypeMap.put(36, iTypeConstructor);
        instrTypeMap.put(37, iTypeConstructor);
        instrTypeMap.put(38, iTypeConstructor);
        instrTypeMap.put(39, iTypeConstructor);
        instrTypeMap.put(40, iTypeConstructor);
        instrTypeMap.put(43, iTypeConstructor);
        instrTypeMap.put(44, iTypeConstructor);
        instrTypeMap.put(45, iTypeConstructor);
        instrTypeMap.put(46, iTypeConstructor);
        instrTypeMap.put(47, iTypeConstructor);
        instrTypeMap.put(48, iTypeConstructor);
        instrTypeMap.put(51, iTypeConstructor);
        instrTypeMap.put(52, iTypeConstructor);
        instrTypeMap.put(53, iTypeConstructor);
        instrTypeMap.put(54, iTypeConstructor);
        instrTypeMap.put(55, iTypeConstructor);
        instrTypeMap.put(59, iTypeConstructor);
        instrTypeMap.put(60, iTypeConstructor);

        // Opcode 0 is the J-type call, so word 0x00000100 becomes a JType.
        instrTypeMap.put(JType.OP_CALL, jTypeConstructor);

        // Opcode 58 covers all R-type instructions; word 0x0000003A decodes here.
        instrTypeMap.put(58, rTypeConstructor);

        instrTypeMap.put(50, customConstructor);
    }

    public Instruction createInstruction(BigInteger address, BigInteger word) {
        // opcode is held in the low six bits of the instruction word
        int opCode = word.intValue() & 0x3f;
        if(instrTypeMap.containsKey(opCode)) {
            try {
                // Reflection failures and exceptions thrown by the constructor are rethrown
                // unchecked rather than turned into an InvalidInstruction.
                return (Instruction)(instrTypeMap.get(opCode)).newInstance(address, word);
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
        return new InvalidInstruction(address, word);
    }
}
