package monitor.ui.view.memory;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;

import monitor.Globals;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.nios2.Example;
import monitor.architecture.nios2.Nios2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Actions -> Load file into memory in a session of the example program, on the emulated board.
 */
public class LoadFilePanelTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 120000)
	public void filesLandAtTheirAddresses() throws Exception {
		Nios2 nios2 = Example.compile(folder.getRoot());
		Globals.gUIManager.init(new String[0]);
		MemoryView view = (MemoryView) nios2.getUserInterface().getMemoryDisplay();
		assertTrue(nios2.startSession());
		try {
			Debugger debugger = nios2.getDebugger();
			debugger.getTrace().setEnabled(false);

			// an extended linear address record gives the upper 16 bits of the later records' addresses
			File hex = folder.newFile("data.hex");
			Files.write(hex.toPath(), ":02000004C0003A\n:040140001122334411\n:00000001FF\n".getBytes());
			view.loadFilePnl.loadHexFile(hex, BigInteger.ZERO);
			// The four bytes are read back as one value, least significant byte first, so 11 22 33
			// 44 reads as 0x44332211.
			assertEquals(BigInteger.valueOf(0x44332211L), debugger.readMemoryValues(BigInteger.valueOf(0xC0000140L), 1, 4)[0]);

			// a record with no data bytes writes nothing and ends no run
			Files.write(hex.toPath(), ":00014400BB\n:0401480055667788F9\n:00000001FF\n".getBytes());
			// Here the record addresses are offset by the base argument, so record address 0x0148
			// lands at 0xC0000148.
			view.loadFilePnl.loadHexFile(hex, BigInteger.valueOf(0xC0000000L));
			assertEquals(BigInteger.valueOf(0x88776655L), debugger.readMemoryValues(BigInteger.valueOf(0xC0000148L), 1, 4)[0]);

			// 1-byte values are written packed, past the first block too
			StringBuilder text = new StringBuilder();
			BigInteger[] values = new BigInteger[1030];
			for (int i = 0; i < values.length; i++) {
				// The values run from 1 to 255 and then repeat, so none is zero and each fits in
				// one byte.
				values[i] = BigInteger.valueOf(i % 255 + 1);
				text.append(Integer.toHexString(i % 255 + 1)).append(',');
			}
			File delimited = folder.newFile("data.txt");
			Files.write(delimited.toPath(), text.toString().getBytes());
			BigInteger start = BigInteger.valueOf(0xC8100000L);
			view.loadFilePnl.loadDelimHexFile(delimited, start, ',', 1);
			// Each value takes exactly one byte, so the 1030th value sits at start + 1029.
			assertEquals(Arrays.asList(values), Arrays.asList(debugger.readMemoryValues(start, values.length, 1)));
		}
		finally {
			nios2.endSession();
		}
	}
}
