/*
 * Compiles the example project with Nios2 in a temporary folder. One test checks that the ELF and
 * SREC files are written there under canonical paths and that the SREC holds the expected record.
 * The other compiles a source with an unknown mnemonic and checks, through a Logger output
 * registered for info messages, the error line, the final message and their colour.
 */
package monitor.architecture.nios2;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import monitor.Logger;
import monitor.architecture.nios2.config.ProgramConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompileProgramTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void compilesTheExampleIntoELFAndSREC() throws Exception {
		Nios2 nios2 = Example.load(folder.getRoot());
		assertTrue(nios2.compileProgram());
		ProgramConfig config = nios2.getProgramConfig();
		// Canonical, because the file names in the program config are compared as full canonical
		// paths.
		File dir = folder.getRoot().getCanonicalFile();
		assertEquals(new File(dir, "example.elf").getPath(), config.getELFFileName());
		assertEquals(new File(dir, "example.srec").getPath(), config.getSRECFileName());
		String srec = new String(Files.readAllBytes(new File(dir, "example.srec").toPath()));
		// the entry, _start, at the start of sdram
		assertTrue(srec, srec.contains("S705C800000032"));
	}

	@Test
	public void unknownMnemonicStopsTheCompile() throws Exception {
		Nios2 nios2 = Example.load(folder.getRoot());
		File source = folder.newFile("bad.s");
		Files.write(source.toPath(), "_start:\n\tfrob r2, r3\n".getBytes());
		// Replaces the example's sources with the bad file alone, so only its error can stop the
		// compile.
		nios2.getProgramConfig().setSourceFiles(new String[] { source.getPath() });
		final List<String> messages = new ArrayList<String>();
		final List<Color> colors = new ArrayList<Color>();
		Logger.Output output = new Logger.Output() {
			public void log(Object msgType, String msg, Color color) {
				messages.add(msg);
				colors.add(color);
			}
		};
		Logger.registerMessageType(Logger.MSG_INFO, output, Color.BLACK);
		try {
			assertFalse(nios2.compileProgram());
		} finally {
			// Unregistered in finally so the output stops collecting messages even when the
			// assertion fails.
			Logger.unregisterMessageType(Logger.MSG_INFO, output);
		}
		int error = messages.indexOf(source.getPath() + ":2: Error: unrecognised instruction frob");
		assertTrue(messages.toString(), error != -1);
		assertEquals(Nios2.BUILD_ERROR_COLOR, colors.get(error));
		assertEquals("Compilation stopped.", messages.get(messages.size() - 1));
		assertEquals(Nios2.BUILD_ERROR_COLOR, colors.get(colors.size() - 1));
	}
}
