/*
 * Checks that Diff gives one result code each for equal, differing, differently sized, empty and
 * missing files, and that its count of differing bytes stays right when the last chunk read is
 * shorter than the buffer.
 */
package com.elronor.util.file;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The binary compare's result code tells same, different length, different content, missing. */
public class DiffTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * ISO-8859-1 maps each char to one byte, so the file's length equals the string's length.
	 */
	private File file(String name, String content) throws Exception {
		File f = dir.newFile(name);
		Files.write(f.toPath(), content.getBytes("ISO-8859-1"));
		return f;
	}

	@Test
	public void resultCodes() throws Exception {
		File a = file("a", "abcdef");
		assertEquals(Diff.RESULT_CODE_SAME, new Diff(a, file("b", "abcdef")).diff());
		assertEquals(Diff.RESULT_CODE_DIFFERENT, new Diff(a, file("c", "abcxef")).diff());
		// Lengths 6 and 3 differ, which gives a code of its own rather than DIFFERENT.
		assertEquals(Diff.RESULT_CODE_DIFFERENT_LENGTHS, new Diff(a, file("d", "abc")).diff());
		// Two zero-length files give EMPTY, not SAME.
		assertEquals(Diff.RESULT_CODE_EMPTY, new Diff(file("e", ""), file("f", "")).diff());
		assertEquals(Diff.RESULT_CODE_FILE_NOT_FOUND, new Diff(a, new File(dir.getRoot(), "none")).diff());
	}

	@Test
	public void shortLastChunkCountsOnlyItsOwnBytes() throws Exception {
		// 15 KB in 10 KB buffers: the last chunk of 5 KB leaves the first chunk's bytes behind it.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 15 * 1024; i++) text.append('A');
		File a = file("a", text.toString());
		// Position 7000 lies in the first 10 KB chunk, which holds bytes 0 to 10239; the last
		// chunk holds bytes 10240 to 15359.
		text.setCharAt(7000, 'B');
		Diff diff = new Diff(a, file("b", text.toString()));
		assertEquals(Diff.RESULT_CODE_DIFFERENT, diff.diff());
		// Only one byte differs, so bytes of the first chunk left in the buffer past the last
		// chunk's 5 KB must not be counted again.
		assertEquals(1, diff.getDiffCount());
	}
}
