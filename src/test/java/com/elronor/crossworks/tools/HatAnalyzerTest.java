/*
 * Checks the report that HatAnalyzer prints for a small text heap dump. The dump is written to a
 * temporary file, and System.out is swapped for an in-memory buffer while main runs. Stdout is
 * then restored, and the buffered report is matched against the expected per-type rows and the
 * totals row.
 */
package com.elronor.crossworks.tools;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Heap-dump histogram lines are tallied by type and instance size. */
public class HatAnalyzerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void talliesInstancesByTypeAndSize() throws Exception {
		File dump = dir.newFile("heap.txt");
		// Expected tally: the two String lines of 24 bytes give count 2 and 48 bytes. The quoted
		// "a@b" line is expected under string_contents with 40 bytes. The line without an @ marker
		// is not counted, so the totals are 3 instances and 48 + 40 = 88 bytes.
		Files.write(dump.toPath(), ("java.lang.String@1a2b (24 bytes)\n"
				+ "java.lang.String@1a2c (24 bytes)\n"
				+ "\"a@b\"@0x55 (40 bytes)\n"
				+ "no marker here\n").getBytes("ISO-8859-1"));
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			HatAnalyzer.main(new String[] { dump.getPath() });
		} finally {
			// Restoring in finally keeps stdout working for later tests even when main throws.
			System.setOut(old);
		}
		String report = out.toString();
		assertTrue(report, report.matches("(?s).*String\\s+24\\s+2\\s+48.*"));
		assertTrue(report, report.matches("(?s).*string_contents\\s+40\\s+1\\s+40.*"));
		assertTrue(report, report.matches("(?s).*Totals\\s+3\\s+88.*"));
	}
}
