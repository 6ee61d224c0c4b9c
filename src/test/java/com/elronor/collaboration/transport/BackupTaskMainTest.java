/*
 * Runs BackupTask's main from a temporary folder, giving it a backup path several missing
 * directories deep, and expects exit code 0 and the whole directory chain to exist.
 */
package com.elronor.collaboration.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.test.MainRunner;

/** The backup task's main creates the backup directory it is given, parents included. */
public class BackupTaskMainTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void createsTheBackupDirectoryWithItsParents() throws Exception {
		File backup = new File(dir.getRoot(), "backup/2026/12/14");
		MainRunner run = MainRunner.run(dir.getRoot(), BackupTask.class.getName(), backup.getPath());
		// The run's output is the assertion message, so a nonzero exit shows what main printed.
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(backup.isDirectory());
	}
}
