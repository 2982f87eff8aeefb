/*
 * Checks that the tutorial viewer is started on the tutorial PDF and that a failed start is
 * reported. Each case runs main in a child JVM with a PATH of its own, and the exit code 0 or 1
 * carries the boolean that showTutorial returned.
 */
package monitor.architecture.nios2;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShowTutorialTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Shows the tutorial in a JVM of its own, whose PATH decides which rundll32 it finds. */
	public static void main(String[] args) {
		Nios2 nios2 = new Nios2();
		nios2.init(args);
		System.exit(nios2.showTutorial() ? 0 : 1);
	}

	/**
	 * Starts a headless JVM on the same class path running main, passing this process's output
	 * through, and returns its exit status.
	 */
	private int showTutorial(String path) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), ShowTutorialTest.class.getName());
		builder.environment().put("PATH", path);
		builder.inheritIO();
		return builder.start().waitFor();
	}

	@Test
	public void launchesTheViewerOnTheTutorialAndReportsALaunchFailure() throws Exception {
		// a viewer that notes which file it was to open
		File bin = folder.newFolder("bin");
		File opened = new File(folder.getRoot(), "opened");
		File viewer = new File(bin, "xdg-open");
		// The script writes to a .tmp file and renames it, so the polling loop never reads a
		// half-written file.
		Files.write(viewer.toPath(), ("#!/bin/sh\necho \"$1\" > " + opened + ".tmp && mv " + opened + ".tmp "
				+ opened + "\n").getBytes());
		viewer.setExecutable(true);
		String tutorial = System.getenv("SOPC_KIT_NIOS2") + "/bin/monitor/help/tutorial.pdf";
		assertTrue(new File(tutorial).isFile());
		
		// The recording viewer's folder comes first, ahead of stubs/bin and the system folders.
		assertEquals(0, showTutorial(bin + ":" + new File("stubs/bin").getAbsolutePath() + ":/usr/bin:/bin"));
		// The viewer may finish after the child exits, so this polls up to 100 times at 100 ms,
		// about ten seconds.
		for (int i = 0; i < 100 && !opened.exists(); i++)
			Thread.sleep(100);
		assertEquals(tutorial + "\n", new String(Files.readAllBytes(opened.toPath())));
		
		// no rundll32 on the path
		assertEquals(1, showTutorial("/usr/bin:/bin"));
	}
}
