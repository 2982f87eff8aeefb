/*
 * Saves the example configuration, with two values changed, to a temporary file and loads it into
 * a fresh Nios2. It then compares each system and program setting and the remembered file name. A
 * second test checks that a document with two nios2_config elements is refused with
 * ConfigurationSerializeException.
 */
package monitor.architecture.nios2;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.SystemConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedConfigurationLoadsBackTheSameValues() throws Exception {
		Nios2 saved = Example.load(folder.getRoot());
		saved.getSystemConfig().setDataMemoryStartOffset(4096);
		saved.getProgramConfig().setStartSymbol("main");
		String fileName = new File(folder.newFolder("saved"), "copy.cfg").getCanonicalPath();
		saved.saveConfig(fileName);
		// The two setters above mark the configuration as changed, and saving clears that mark.
		assertFalse(saved.hasConfigChanged());

		Nios2 loaded = new Nios2();
		loaded.init(new String[0]);
		loaded.loadConfig(fileName);
		SystemConfig a = saved.getSystemConfig(), b = loaded.getSystemConfig();
		// The loaded PTF name is expected to be canonical already, so only the saved side is
		// canonicalised before comparing.
		assertEquals(new File(a.getSystemPTF().getFileName()).getCanonicalPath(), b.getSystemPTF().getFileName());
		assertEquals(a.getCable(), b.getCable());
		assertEquals(a.getCPUDevice(), b.getCPUDevice());
		assertEquals(a.getTextMemoryDevice(), b.getTextMemoryDevice());
		assertEquals(a.getDataMemoryDevice(), b.getDataMemoryDevice());
		assertEquals(4096, b.getDataMemoryStartOffset());
		assertEquals(a.getTerminalDevice(), b.getTerminalDevice());
		ProgramConfig p = saved.getProgramConfig(), q = loaded.getProgramConfig();
		assertEquals(p.getProgramType(), q.getProgramType());
		assertEquals("main", q.getStartSymbol());
		assertEquals(Arrays.asList(p.getSourceFiles()), Arrays.asList(q.getSourceFiles()));
		assertEquals(fileName, loaded.getConfigurationFileName());

		// an empty start symbol is saved as an empty element and loads back empty
		saved.getProgramConfig().setStartSymbol("");
		// The same file is overwritten and reloaded into the same Nios2, so the empty symbol must
		// replace the earlier "main".
		saved.saveConfig(fileName);
		loaded.loadConfig(fileName);
		assertEquals("", loaded.getProgramConfig().getStartSymbol());
	}

	@Test(expected = ConfigurationSerializeException.class)
	public void twoConfigElementsAreRefused() throws Exception {
		File file = folder.newFile("two.cfg");
		Files.write(file.toPath(), "<configs><nios2_config/><nios2_config/></configs>".getBytes());
		Nios2 nios2 = new Nios2();
		nios2.init(new String[0]);
		nios2.loadConfig(file.getCanonicalPath());
	}
}
