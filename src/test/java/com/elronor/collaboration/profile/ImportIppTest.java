package com.elronor.collaboration.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.test.GeneratedConf;
import com.elronor.test.MainRunner;

import java.io.File;

import org.junit.Test;

/**
 * MG-32: the partner import tool loads the licence first, as the export tool does, since the import
 * asks it (peer networking); unloaded, every import failed at 'The LicenseManager has not been
 * initialized'. The install has no licence, so the tool ends there with status 1.
 */
public class ImportIppTest {

	@Test
	public void loadsTheLicenceBeforeImporting() throws Exception {
		File bin = GeneratedConf.bin();
		MainRunner r = MainRunner.run(bin, ImportIpp.class.getName(), new File(bin, "partner.xml").getPath());
		assertEquals(r.output, 1, r.exitCode);
		assertTrue(r.output, r.output.contains("license.xml could not be found"));
	}
}
