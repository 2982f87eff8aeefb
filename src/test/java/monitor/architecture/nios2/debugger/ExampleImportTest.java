/*
 * Compiles the example and imports its symbols and its address-to-source-line map through an
 * NDebugger, with no session started. Lookups then run by name and by address, and non-code labels
 * and the second word of a two-word instruction give null.
 */
package monitor.architecture.nios2.debugger;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Arrays;

import monitor.architecture.nios2.Example;
import monitor.architecture.nios2.Nios2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExampleImportTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void importsTheSymbolsAndSourceLinesOfTheExample() throws Exception {
		Nios2 nios2 = Example.load(folder.getRoot());
		assertTrue(nios2.compileProgram());
		NDebugger debugger = new NDebugger(nios2);
		
		assertTrue(debugger.getSymbols().importSymbols());
		BigInteger sum = debugger.getSymbols().lookupAddress("sum");
		// The code symbol lookup gives the address of the sum routine.
		assertEquals(BigInteger.valueOf(0xC800002CL), sum);
		assertEquals("_start", debugger.getSymbols().lookupSymbol(BigInteger.valueOf(0xC8000000L)));
		// data labels are no code symbols
		assertNull(debugger.getSymbols().lookupAddress("total"));
		
		assertTrue(debugger.getSourceCode().importSourceCode());
		// The lines for sum run from after the previous instruction's line up to sum's first
		// instruction: a blank line, the comment, the label and the mov.
		String[] lines = debugger.getSourceCode().getSourceCodeLines(sum);
		assertEquals(Arrays.asList("", "# sum: returns in r2 the sum of the r5 words at r4", "sum:",
				"        mov     r2, r0"), Arrays.asList(lines));
		// the second word of a movia has no lines of its own
		assertNull(debugger.getSourceCode().getSourceCodeLines(BigInteger.valueOf(0xC8000004L)));
	}
}
