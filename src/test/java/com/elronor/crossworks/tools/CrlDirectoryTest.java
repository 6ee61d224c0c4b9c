/*
 * Runs CrlDirectory on a saved long-format directory listing and checks its summary, one line per
 * date giving the count of CRL files and their summed sizes.
 */
package com.elronor.crossworks.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CRL files of a directory listing are counted and sized per date; other lines are skipped. */
public class CrlDirectoryTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void countsCrlFilesPerDate() throws Exception {
		File listing = dir.newFile("listing.txt");
		// Jan 5 has a.crl and b.CRL, so 2 CRLs of 1000 + 234 = 1234 bytes; the upper-case suffix
		// still counts, while notes.txt and the total line are left out.
		Files.write(listing.toPath(), ("total 12\n"
				+ "-rw-r--r-- 1 u g 1000 Jan 5 12:30 a.crl\n"
				+ "-rw-r--r-- 1 u g 234 Jan 5 13:00 b.CRL\n"
				+ "-rw-r--r-- 1 u g 999 Jan 5 13:00 notes.txt\n"
				+ "-rw-r--r-- 1 u g 50 Feb 17 2004 c.crl\n").getBytes("ISO-8859-1"));
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			CrlDirectory.main(new String[] { listing.getPath() });
		} finally {
			System.setOut(old);
		}
		// Each summary line ends with the platform's line separator.
		String n = System.lineSeparator();
		assertEquals(String.format("%-11s %5d CRLs  %10d bytes", "Jan  5", 2, 1234) + n
				+ String.format("%-11s %5d CRLs  %10d bytes", "Feb 17 2004", 1, 50) + n, out.toString());
	}
}
