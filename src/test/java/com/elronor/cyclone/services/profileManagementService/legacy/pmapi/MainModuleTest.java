/*
 * Starts the profile tool in manual mode in a child JVM, using a generated properties file. The
 * test passes only if the process is still running after ten seconds, and the process is always
 * killed afterwards.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The manual mode of the profile tool keeps its window open (needs a display). */
public class MainModuleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void manualModeStaysOpen() throws Exception {
		// Skipped rather than failed on a headless JVM, where no window can open.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		File properties = tmp.newFile("pm.properties");
		// Properties give the URL, user, password and an export folder inside the temporary
		// directory.
		Files.write(properties.toPath(), ("URL=http://127.0.0.1:1/cyclone/services/legacy/idk\nUSER=admin\nPASSWORD=pw\nEXPORT_DIR="
				+ tmp.getRoot().getPath() + "\n").getBytes(StandardCharsets.UTF_8));
		// The child uses this JVM's java binary and classpath. Its combined output goes to out.txt
		// in the temporary folder, so it cannot fill a pipe and block.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Main_Module.class.getName(), "-m", properties.getPath())
				.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.txt")).start();
		try {
			// waitFor returns false when the timeout passes first, which here means the window
			// stayed open.
			assertTrue("the window closed at once", !p.waitFor(10, TimeUnit.SECONDS));
		} finally {
			// Forced kill in finally, so the child does not outlive the test whatever the
			// assertion gives.
			p.destroyForcibly();
		}
	}
}
