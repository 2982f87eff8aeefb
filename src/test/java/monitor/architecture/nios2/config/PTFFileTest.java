/*
 * Parses small PTF texts written to temporary files and checks property and node lookups by
 * backslash-separated path. It also checks that a missing path raises IllegalArgumentException and
 * that a malformed file raises ParseException.
 */
package monitor.architecture.nios2.config;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import monitor.misc.Tree;

import org.junit.Test;

public class PTFFileTest {
	/**
	 * The file is removed when the JVM exits; any parse error comes out of the PTFFile
	 * constructor.
	 */
	static PTFFile parse(String text) throws Exception {
		File file = File.createTempFile("system", ".ptf");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return new PTFFile(file.getPath());
	}

	@Test
	public void readsModuleSlaveBaseAddress() throws Exception {
		PTFFile ptf = parse("# system\nSYSTEM sys\n{\n  MODULE onchip_mem\n  {\n"
				+ "    class = \"altera_avalon_onchip_memory2\";\n    SLAVE s1\n    {\n"
				+ "      SYSTEM_BUILDER_INFO\n      {\n        Base_Address = \"0x00004000\";\n"
				+ "      }\n    }\n  }\n}\n");
		// Each path step is a section type, optionally followed by its name, and the last step is
		// the property.
		assertEquals("0x00004000", ptf.getPropertyAt(
				"SYSTEM\\MODULE onchip_mem\\SLAVE s1\\SYSTEM_BUILDER_INFO\\Base_Address"));
		// A step without a name matches every section of that type.
		List<Tree.Node<PTFFile.NodeInfo>> modules = ptf.getNodeAt("SYSTEM\\MODULE");
		assertEquals(1, modules.size());
		assertEquals("altera_avalon_onchip_memory2", modules.get(0).value.getPropertyValue("class"));
		try {
			ptf.getPropertyAt("SYSTEM\\MODULE cpu\\SLAVE s1\\Base_Address");
			fail("missing path accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test(expected = PTFFile.ParseException.class)
	public void unterminatedStatementIsRefused() throws Exception {
		// The statement lacks its semicolon, and neither brace is closed.
		parse("SYSTEM sys\n{\n  name = \"x\"\n");
	}
}
