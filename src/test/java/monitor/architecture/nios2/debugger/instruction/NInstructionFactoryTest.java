/*
 * Decodes fixed Nios II instruction words and checks, for each one, the display fields and their
 * types, the mnemonic, and the instruction type flags. Branch and call targets are worked out from
 * the fixed decode address.
 */
package monitor.architecture.nios2.debugger.instruction;

import static org.junit.Assert.*;

import java.math.BigInteger;

import monitor.Globals;
import monitor.architecture.generic.debugger.instruction.DisplayInfo;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.nios2.Nios2;

import org.junit.Test;

public class NInstructionFactoryTest {
	/**
	 * Every word is decoded as if it sat at 0xc8001000, which relative targets are computed from.
	 */
	static Instruction decode(long word) {
		return new NInstructionFactory().createInstruction(BigInteger.valueOf(0xc8001000L), BigInteger.valueOf(word));
	}

	/**
	 * The first value is always the mnemonic, and it is also checked against getOpCodeAsString.
	 */
	static void assertShows(Instruction instr, int[] types, Object... values) {
		DisplayInfo info = instr.getDisplayInfo();
		assertArrayEquals(types, info.getFieldTypes());
		assertArrayEquals(values, info.getFieldValues());
		assertEquals(values[0], instr.getOpCodeAsString());
	}

	@Test
	public void decodesInstructionWords() {
		// Decoding runs with a Nios2 installed as the global architecture.
		Globals.gArch = new Nios2();
		assertShows(decode(0xdefffe04L), new int[]{0, 1, 1, 7}, "addi", 27, 27, BigInteger.valueOf(-8));
		Instruction ldw = decode(0xd8800217L);
		// The memory operand packs three numbers into one int: 27 in the low byte, 4 shifted by 8
		// and 8 shifted by 16. Its field type is Integer.MIN_VALUE + 1, with a null value.
		assertShows(ldw, new int[]{0, 1, 3, Integer.MIN_VALUE + 1}, "ldw", 2, 27 | (4 << 8) | (8 << 16), null);
		assertTrue(ldw.isType(Instruction.TYPE_LOAD));
		assertFalse(ldw.isType(Instruction.TYPE_FLOW_CONTROL));
		assertTrue(decode(0xdfc00115L).isType(Instruction.TYPE_STORE));
		Instruction beq = decode(0x217ffe26L);
		// The target is the next address plus the offset: 0xc8001000 + 4 - 8 = 0xc8000ffc.
		assertShows(beq, new int[]{0, 1, 1, 10, 9}, "beq", 4, 5, -8, BigInteger.valueOf(0xc8000ffcL));
		assertTrue(beq.isType(Instruction.TYPE_CONDITIONAL_BRANCH) && beq.isType(Instruction.TYPE_FLOW_CONTROL));
		assertFalse(beq.isType(Instruction.TYPE_UNCONDITIONAL_BRANCH));
		Instruction call = decode(0x10000L);
		// The word's immediate is 0x10000 >> 6 = 0x400. Shifted left by 2 that is 0x1000, and it
		// keeps the top four bits of the decode address, giving 0xc0001000.
		assertShows(call, new int[]{0, 8, 9}, "call", BigInteger.valueOf(0x400), BigInteger.valueOf(0xc0001000L));
		assertTrue(call.isType(Instruction.TYPE_UNCONDITIONAL_BRANCH));
		assertShows(decode(0x2147883aL), new int[]{0, 1, 1, 1}, "add", 3, 4, 5);
		assertTrue(decode(0xf800283aL).isType(Instruction.TYPE_INDIRECT_BRANCH));
		// A word with an unknown opcode shows only "?", under the single field type
		// Integer.MIN_VALUE.
		assertShows(decode(0x01L), new int[]{Integer.MIN_VALUE}, "?");
	}
}
