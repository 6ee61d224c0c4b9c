/*
 * Lays out a previous installation and a current one in a temporary folder, runs the tool from the
 * current bin with -strict and -force, and reads the report it writes there. The current
 * filereg.xml points to the previous folder under configUpgrade. Only the previous filereg.xml
 * differs between the tests, and the second test expects the tool to stop before writing any
 * report.
 */
package com.elronor.common.upgrade.upgradecomparetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.test.MainRunner;

/** The previous installation's target folders are compared with the current ones. */
public class DifferenceSearchToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parent folders are created first, so nested paths such as conf/sub/old.txt can be written.
	 */
	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A current and a previous installation; the current filereg names the previous one. */
	private File installs(String previousRegistry) throws Exception {
		File previous = tmp.newFolder("previous");
		// "bin" also inside a folder name above the installation
		File current = tmp.newFolder("cabinet", "current");
		// The configUpgrade entry holds the previous folder's absolute path, while
		// datastoreconfig.xml is given relative to bin.
		write(new File(current, "conf/filereg.xml"), "<Files><File name=\"configUpgrade\" path=\"" + previous.getAbsolutePath()
				+ "\"/><File name=\"datastoreconfig.xml\" path=\"../conf/datastoreconfig.xml\"/></Files>");
		write(new File(previous, "conf/filereg.xml"), previousRegistry);
		new File(previous, "bin").mkdirs();
		new File(current, "bin").mkdirs();
		// Each comparison case gets one file: same.txt is equal on both sides, changed.txt
		// differs, sub/old.txt exists only in the previous installation, and corelib/new.jar
		// exists only in the current one.
		write(new File(previous, "conf/same.txt"), "same");
		write(new File(current, "conf/same.txt"), "same");
		write(new File(previous, "conf/changed.txt"), "one");
		write(new File(current, "conf/changed.txt"), "three");
		write(new File(previous, "conf/sub/old.txt"), "old");
		write(new File(current, "corelib/new.jar"), "new");
		// The current bin is returned, because the tool is run from there and writes its report
		// there.
		return new File(current, "bin");
	}

	@Test
	public void reportsChangedAndOneSidedFilesOnly() throws Exception {
		File bin = installs("<Files><File name=\"datastoreconfig.xml\" path=\"../conf/datastoreconfig.xml\"/></Files>");
		MainRunner r = MainRunner.run(bin, DifferenceSearchTool.class.getName(), "-strict", "-force");
		assertEquals(r.output, 0, r.exitCode);
		String report = new String(Files.readAllBytes(new File(bin, "cycloneDifferences.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("changed.txt"));
		assertTrue(report, report.contains("old.txt"));
		assertTrue(report, report.contains("new.jar"));
		// filereg.xml is expected in the report because the two registries differ.
		assertTrue(report, report.contains("filereg.xml"));
		assertFalse(report, report.contains("same.txt"));
		// the changed, old-only and new-only items, with the folders present on one side only
		assertTrue(r.output, r.output.contains("Output included 6 different items"));
	}

	@Test
	public void refusesAPreviousInstallationWhoseRegistryDoesNotWork() throws Exception {
		// Here the previous registry names events.xml in place of datastoreconfig.xml.
		File bin = installs("<Files><File name=\"events.xml\" path=\"../conf/events.xml\"/></Files>");
		MainRunner r = MainRunner.run(bin, DifferenceSearchTool.class.getName(), "-strict", "-force");
		assertTrue(r.output, r.output.contains("Upgrade filereg not working!"));
		// After the refusal, no report file may exist.
		assertFalse(new File(bin, "cycloneDifferences.txt").exists());
	}
}
