/*
 * Runs the licence validator's main through MainRunner three times: on a licence file that holds
 * only a product element, on a file name that does not exist, and with no argument. Each run must
 * exit with status 1.
 */
package com.elronor.licensing;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.test.MainRunner;

/** The licence validator refuses, with exit status 1, a licence that is missing or not signed. */
public class ClusterLicenseTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void refusesMissingAndUnsignedLicences() throws Exception {
		File unsigned = dir.newFile("license.xml");
		// The licence names a product but has no signature element.
		Files.write(unsigned.toPath(), "<?xml version=\"1.0\"?><License><Product name=\"Server\"/></License>".getBytes("UTF-8"));
		assertEquals(1, MainRunner.run(dir.getRoot(), ClusterLicense.class.getName(), unsigned.getPath()).exitCode);
		assertEquals(1, MainRunner.run(dir.getRoot(), ClusterLicense.class.getName(), "absent.xml").exitCode);
		assertEquals(1, MainRunner.run(dir.getRoot(), ClusterLicense.class.getName()).exitCode);
	}
}
