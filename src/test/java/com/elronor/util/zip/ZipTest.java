/*
 * Checks that Zip.archive stores entries relative to the given root, that Zip.extract rebuilds the
 * same files from them, and that a source outside the root makes archive throw IOException.
 */
package com.elronor.util.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A directory archived against its root extracts to the same files. */
public class ZipTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void archiveThenExtractRestoresTheTree() throws Exception {
		File root = dir.newFolder("root");
		File data = new File(root, "data/in");
		// mkdirs returns false if the folders were not made, which would otherwise show up later
		// as a less clear failure of the write.
		assertTrue(data.mkdirs());
		Files.write(new File(data, "order.edi").toPath(), "UNB+UNOA:1".getBytes("ISO-8859-1"));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Archiving root/data against root gives entry names that start with data/, not with
		// root/.
		Zip.archive(new File(root, "data"), root, zip);

		// The list of entry names is the failure message; each check reads from a fresh stream
		// over the same bytes.
		assertTrue(Zip.getEntryNames(new ByteArrayInputStream(zip.toByteArray())).toString(),
				Zip.getEntryNames(new ByteArrayInputStream(zip.toByteArray())).contains("data/in/order.edi"));
		File target = dir.newFolder("target");
		// The entry recreates data/in under the empty target, so the folders are made as needed.
		Zip.extract(new ByteArrayInputStream(zip.toByteArray()), target);
		assertEquals("UNB+UNOA:1", new String(Files.readAllBytes(new File(target, "data/in/order.edi").toPath()), "ISO-8859-1"));
	}

	@Test(expected = IOException.class)
	public void refusesASourceOutsideTheRoot() throws Exception {
		// outside and root are sibling folders, so outside has no path below root.
		Zip.archive(dir.newFolder("outside"), dir.newFolder("root"), new ByteArrayOutputStream());
	}
}
