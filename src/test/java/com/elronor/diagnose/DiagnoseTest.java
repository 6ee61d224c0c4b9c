/*
 * Runs the diagnose tool from the bin folder of an empty temporary install and checks that it
 * fails at the licence step before gathering anything.
 */
package com.elronor.diagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.test.MainRunner;

/** The diagnose tool stops at the licence check when the installation has no licence. */
public class DiagnoseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refusesToGatherWithoutALicence() throws Exception {
		// Both folders sit under one install folder, and no licence file is placed in it.
		File bin = tmp.newFolder("install", "bin");
		File data = tmp.newFolder("install", "data");
		MainRunner r = MainRunner.run(bin, "com.elronor.diagnose.Diagnose", "-sourceDir", data.getPath());
		assertEquals(r.output, 1, r.exitCode);
		// Matching "licen" in lower case accepts both the licence and license spellings.
		assertTrue(r.output, r.output.toLowerCase().contains("licen"));
		// The absence of "Creating:" shows that no output was started.
		assertFalse(r.output, r.output.contains("Creating:"));
	}
}
