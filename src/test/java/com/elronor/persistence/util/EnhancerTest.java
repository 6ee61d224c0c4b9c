/*
 * Runs the Enhancer's "-clean" mode in its own JVM and checks which class files it removes. Two
 * files with the same content sit side by side, and only the one whose name is a persistent class
 * may go.
 */
package com.elronor.persistence.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;

/** "-clean" removes the class files of the persistent classes that the persistence XMLs list. */
public class EnhancerTest {

	@Test
	public void cleanRemovesOnlyThePersistentClassFiles() throws Exception {
		// The install home is the parent of the conf folder that InstallConf prepares, and the
		// enhancer runs from its bin folder.
		File home = InstallConf.conf().getParentFile();
		File bin = new File(home, "bin");
		File system = new File(home, "classes/com/elronor/common/system");
		assertTrue((bin.isDirectory() || bin.mkdirs()) && (system.isDirectory() || system.mkdirs()));
		File persistent = new File(system, "SystemProperty.class");
		File other = new File(system, "SystemProperties.class");
		// Both files get the same two bytes, so only their names can decide which one clean
		// removes.
		Files.write(persistent.toPath(), new byte[] {(byte) 0xCA, (byte) 0xFE});
		Files.write(other.toPath(), new byte[] {(byte) 0xCA, (byte) 0xFE});
		MainRunner r = MainRunner.run(bin, "com.elronor.persistence.util.Enhancer", "-clean");
		assertEquals(r.output, 0, r.exitCode);
		assertFalse(r.output, persistent.exists());
		// SystemProperties differs from SystemProperty by one letter, which shows the match is on
		// the whole class name, not a prefix.
		assertTrue(other.exists());
	}
}
