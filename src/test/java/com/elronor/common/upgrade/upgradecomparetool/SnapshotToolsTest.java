/*
 * Builds a minimal installation with an empty file registry and one data file, then writes a
 * snapshot from bin. It then rewrites the data file and compares the current tree with the
 * snapshot. The new text is longer than "one", so both the size and the content of the file
 * change.
 */
package com.elronor.common.upgrade.upgradecomparetool;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.test.MainRunner;

/** An installation snapshot is written, then a changed file is found against it. */
public class SnapshotToolsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void snapshotThenComparisonFindsTheChangedFile() throws Exception {
		File install = dir.newFolder("install");
		File bin = new File(install, "bin");
		File conf = new File(install, "conf");
		// The && requires both folders to be newly made, and a false from either one fails the
		// test.
		assertTrue(bin.mkdir() && conf.mkdir());
		Files.write(new File(conf, "filereg.xml").toPath(), "<FileRegistry/>".getBytes("UTF-8"));
		File jar = new File(install, "lib.dat");
		Files.write(jar.toPath(), "one".getBytes("UTF-8"));

		MainRunner generated = MainRunner.run(bin, SnapshotGenerationTool.class.getName(), "-force");
		String snapshot = new String(Files.readAllBytes(new File(bin, "cycloneInstallation.txt").toPath()), "UTF-8");
		// The generator's output is used as the failure message, so a missing entry shows what the
		// tool printed.
		assertTrue(generated.output, snapshot.contains("lib.dat"));

		Files.write(jar.toPath(), "a longer content".getBytes("UTF-8"));
		MainRunner compared = MainRunner.run(bin, SnapshotComparisonTool.class.getName(), "-useCurrentTree", "-strict", "-force");
		// the changed file and the snapshot file itself, which came after the snapshot
		assertTrue(compared.output, compared.output.contains("Output included 2 different items"));
		String report = new String(Files.readAllBytes(new File(bin, "cycloneComparison.txt").toPath()), "UTF-8");
		assertTrue(report, report.contains("lib.dat"));
	}
}
