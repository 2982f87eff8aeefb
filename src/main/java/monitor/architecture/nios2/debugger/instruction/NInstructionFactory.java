/*
 * Turns a raw nios2 instruction word into the matching instruction object, chosen by opcode. The
 * constructor uses reflection once to look up each instruction class's (address, word)
 * constructor. It registers that constructor under every opcode the class handles.
 * createInstruction then masks the opcode out of the word and invokes the registered constructor.
 * A word whose opcode has no entry becomes an InvalidInstruction instead of causing a failure.
 */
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
     * Keys are six-bit opcodes. The map is protected so that subclasses can register more classes,
     * and a later put on the same key replaces the earlier constructor.
     */
    protected final Map<Integer, Constructor> instrTypeMap =
        new HashMap<Integer, Constructor>();

    public NInstructionFactory() {
        Constructor iTypeConstructor;
        Constructor jTypeConstructor;
        Constructor rTypeConstructor;
        Constructor customConstructor;

        // Each class must declare a public (BigInteger, BigInteger) constructor, because
        // getConstructor finds only public ones; a missing one aborts factory construction with an
        // unchecked exception rather than leaving null entries.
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
        instrTypeMap.put(IType.OP_LDBU, iTypeConstructor);
        instrTypeMap.put(IType.OP_ADDI, iTypeConstructor);
        instrTypeMap.put(IType.OP_STB, iTypeConstructor);
        instrTypeMap.put(IType.OP_BR, iTypeConstructor);
        instrTypeMap.put(IType.OP_LDB, iTypeConstructor);
        instrTypeMap.put(IType.OP_CMPGEI, iTypeConstructor);
        instrTypeMap.put(IType.OP_LDHU, iTypeConstructor);
        instrTypeMap.put(IType.OP_ANDI, iTypeConstructor);
        instrTypeMap.put(IType.OP_STH, iTypeConstructor);
        instrTypeMap.put(IType.OP_BGE, iTypeConstructor);
        instrTypeMap.put(IType.OP_LDH, iTypeConstructor);
        instrTypeMap.put(IType.OP_CMPLTI, iTypeConstructor);
        instrTypeMap.put(IType.OP_ORI, iTypeConstructor);
        instrTypeMap.put(IType.OP_STW, iTypeConstructor);
        instrTypeMap.put(IType.OP_BLT, iTypeConstructor);
        instrTypeMap.put(IType.OP_LDW, iTypeConstructor);
        instrTypeMap.put(IType.OP_CMPNEI, iTypeConstructor);
        instrTypeMap.put(IType.OP_FLUSHDA, iTypeConstructor);
        instrTypeMap.put(IType.OP_XORI, iTypeConstructor);
        instrTypeMap.put(IType.OP_BNE, iTypeConstructor);
        instrTypeMap.put(IType.OP_CMPEQI, iTypeConstructor);
        instrTypeMap.put(IType.OP_LDBUIO, iTypeConstructor);
        instrTypeMap.put(IType.OP_MULI, iTypeConstructor);
        instrTypeMap.put(IType.OP_STBIO, iTypeConstructor);
        instrTypeMap.put(IType.OP_BEQ, iTypeConstructor);
        instrTypeMap.put(IType.OP_LDBIO, iTypeConstructor);
        instrTypeMap.put(IType.OP_CMPGEUI, iTypeConstructor);
        instrTypeMap.put(IType.OP_LDHUIO, iTypeConstructor);
        instrTypeMap.put(IType.OP_ANDHI, iTypeConstructor);
        instrTypeMap.put(IType.OP_STHIO, iTypeConstructor);
        instrTypeMap.put(IType.OP_BGEU, iTypeConstructor);
        instrTypeMap.put(IType.OP_LDHIO, iTypeConstructor);
        instrTypeMap.put(IType.OP_CMPLTUI, iTypeConstructor);
        instrTypeMap.put(IType.OP_INITD, iTypeConstructor);
        instrTypeMap.put(IType.OP_ORHI, iTypeConstructor);
        instrTypeMap.put(IType.OP_STWIO, iTypeConstructor);
        instrTypeMap.put(IType.OP_BLTU, iTypeConstructor);
        instrTypeMap.put(IType.OP_LDWIO, iTypeConstructor);
        instrTypeMap.put(IType.OP_FLUSHD, iTypeConstructor);
        instrTypeMap.put(IType.OP_XORHI, iTypeConstructor);

        // The single J-type opcode, call, goes to JType.
        instrTypeMap.put(JType.OP_CALL, jTypeConstructor);

        // Every word with opcode 58 goes to RType, and every word with opcode 50 goes to
        // CustomInstruction, whatever their other bits hold.
        instrTypeMap.put(58, rTypeConstructor);

        instrTypeMap.put(50, customConstructor);
    }

    public Instruction createInstruction(BigInteger address, BigInteger word) {
        // opcode is held in the low six bits of the instruction word
        int opCode = word.intValue() & 0x3f;
        // For example word 0x0000013A masks to 0x3A = 58 and builds an RType, while 0x00000100
        // masks to 0 and builds a JType; intValue keeps the low 32 bits, which covers the six the
        // mask needs.
        if(instrTypeMap.containsKey(opCode)) {
            try {
                // newInstance can throw reflective exceptions or an exception from the constructor
                // itself; each is wrapped in a RuntimeException, so callers see either an
                // Instruction or an unchecked exception.
                return (Instruction)(instrTypeMap.get(opCode)).newInstance(address, word);
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Unknown opcodes still yield an object carrying the address and word, so every word with
        // an unregistered opcode gives an Instruction instead of an exception.
        return new InvalidInstruction(address, word);
    }
}
