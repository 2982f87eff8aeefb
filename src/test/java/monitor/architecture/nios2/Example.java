package monitor.architecture.nios2;

import java.io.File;
import java.nio.file.Files;

import monitor.Globals;

/**
 * The example under example/: its system, program and configuration copied to a folder of the
 * test's, where the build writes its files.
 */
public class Example {
	/** Copies the example into dir and returns a Nios2 that has loaded its configuration. */
	public static Nios2 load(File dir) throws Exception {
		// Files.copy refuses to overwrite a name that already exists, so each dir can take the
		// example only once.
		for (String name : new String[] { "system.ptf", "example.s", "example.ncf" })
			Files.copy(new File("example", name).toPath(), new File(dir, name).toPath());
		Nios2 nios2 = new Nios2();
		nios2.init(new String[0]);
		nios2.loadConfig(new File(dir, "example.ncf").getCanonicalPath());
		return nios2;
	}

	/**
	 * Loads the example into dir, compiles it and makes it the program's architecture, without the
	 * windows that the user interface joins to a session: they are not built here.
	 */
	public static Nios2 compile(File dir) throws Exception {
		Nios2 nios2 = load(dir);
		// Set before compileProgram, so the compile runs with this instance as the global
		// architecture.
		Globals.gArch = nios2;
		if (!nios2.compileProgram())
			throw new AssertionError("the example does not compile");
		// Keeps session events away from the user interface, whose windows are never built here.
		nios2.removeSessionListener(nios2.getUserInterface());
		return nios2;
	}
}
