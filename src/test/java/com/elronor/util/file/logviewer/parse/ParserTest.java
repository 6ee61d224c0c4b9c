/*
 * Checks Parser, which reads a log file by a layout pattern of field words: each line that matches
 * starts a new LineData, and lines that do not match are added to the entry above. The
 * ParseResults also collect the threads and levels seen, and the first and last entry dates. A
 * pattern part marked with ? may be missing from a line, a file whose first line does not match is
 * refused, and the pattern in the install's viewer settings must read what the install's log4j
 * layout writes.
 */
package com.elronor.util.file.logviewer.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The log viewer's headless part: log lines are split by a pattern, with optional parts and continuation lines. */
public class ParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File log(String text) throws Exception {
		// The text's length goes into the file name so that each call in one test gets its own
		// name, since newFile refuses a name that already exists.
		File f = tmp.newFile("server" + text.length() + ".log");
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void splitsEntriesAndKeepsContinuationLinesWithTheirEntry() throws Exception {
		// In this pattern SS stands for the seconds and sss for the milliseconds; thread, level,
		// category and message name the fields read from each line.
		ParseResults r = new Parser("yyyy-MM-dd HH:mm:SS,sss [thread] level category - message").parse(log(
				"2026-12-14 10:15:30,250 [main] INFO com.elronor.Boot - starting\n"
				+ "2026-12-14 10:15:31,000 [worker-1] ERROR com.elronor.Send - failed\n"
				+ "java.io.IOException: refused\n\tat x.y(Z.java:1)\n\n"
				+ "2026-12-14 10:15:32,500 [main] WARN com.elronor.Boot - done\n"));
		List<LineData> lines = new ArrayList<LineData>(r.getLineData());
		// Three entries, not six: the exception line, the stack line and the empty line do not
		// match the pattern.
		assertEquals(3, lines.size());
		LineData error = lines.get(1);
		assertEquals("worker-1", error.getThread());
		assertEquals("ERROR", error.getLevel());
		assertEquals("com.elronor.Send", error.getCategory());
		// Continuation lines are joined to the message with newlines, and the blank line before
		// the next entry is dropped.
		assertEquals("failed\njava.io.IOException: refused\n\tat x.y(Z.java:1)", error.getMessage());
		// getLine gives the whole entry text, header included, and also without the trailing blank
		// line.
		assertEquals("2026-12-14 10:15:31,000 [worker-1] ERROR com.elronor.Send - failed\njava.io.IOException: refused\n\tat x.y(Z.java:1)", error.getLine());
		Calendar c = Calendar.getInstance();
		c.setTime(error.getDate());
		// The date is read back through a Calendar in the default zone: 10:15:31,000 gives hour
		// 10, second 31 and millisecond 0.
		assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(31, c.get(Calendar.SECOND));
		assertEquals(0, c.get(Calendar.MILLISECOND));
		assertTrue(r.getThreads().contains("main") && r.getThreads().contains("worker-1"));
		// INFO, ERROR and WARN each appear once, giving three distinct levels.
		assertEquals(3, r.getLevels().size());
		// Start and end are the dates of the first and last entries, 10:15:30,250 and
		// 10:15:32,500.
		assertEquals(lines.get(0).getDate(), r.getStart());
		assertEquals(lines.get(2).getDate(), r.getEnd());
	}

	@Test
	public void anOptionalPartMayBeMissingButAFirstLineMustMatch() throws Exception {
		Parser parser = new Parser("yyyy-MM-dd HH:mm:SS level thread? - message");
		ParseResults r = parser.parse(log("2026-01-02 03:04:05 INFO main - with thread\n2026-01-02 03:04:06 DEBUG without thread\n"));
		List<LineData> lines = new ArrayList<LineData>(r.getLineData());
		assertEquals(2, lines.size());
		assertEquals("main", lines.get(0).getThread());
		// Without a thread, everything after the level becomes the message, and no " - " is
		// needed.
		assertEquals("without thread", lines.get(1).getMessage());
		// A missing optional field reads as an empty string, not null.
		assertEquals("", lines.get(1).getThread());
		try {
			// The first line matches nothing and so has no entry to continue; the parse throws
			// IllegalArgumentException even though a later line matches.
			parser.parse(log2("not a log line\n2026-01-02 03:04:05 INFO main - late\n"));
			throw new AssertionError("a file whose first line does not match was parsed");
		} catch (IllegalArgumentException expected) {
		}
	}

	/** The shipped settings hold a pattern that parses what the install's log4j file appender writes. */
	@Test
	public void theShippedPatternParsesTheInstallsLogLayout() throws Exception {
		// Both files are opened by relative path, so the test must run with the project root as
		// its working directory.
		java.util.Properties settings = new java.util.Properties(), log4j = new java.util.Properties();
		try (java.io.Reader in = new java.io.FileReader("install/conf/logViewer.properties");
				java.io.Reader in2 = new java.io.FileReader("install/conf/log4j.properties")) {
			settings.load(in);
			log4j.load(in2);
		}
		// The layout is taken from the ConversionPattern of the appender named file, the layout
		// the install writes its log with.
		org.apache.log4j.PatternLayout layout = new org.apache.log4j.PatternLayout(log4j.getProperty("log4j.appender.file.layout.ConversionPattern"));
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("com.elronor.Boot");
		// A LoggingEvent records the name of the thread that creates it, which the parsed thread
		// field must later equal.
		String text = layout.format(new org.apache.log4j.spi.LoggingEvent("x", logger, org.apache.log4j.Level.INFO, "starting", null))
				+ layout.format(new org.apache.log4j.spi.LoggingEvent("x", logger, org.apache.log4j.Level.ERROR, "failed", null));
		// pattern1 is the key under which the viewer settings hold the pattern.
		ParseResults r = new Parser(settings.getProperty("pattern1")).parse(log(text));
		List<LineData> lines = new ArrayList<LineData>(r.getLineData());
		// The log text is the failure message, so a mismatch shows what the layout wrote.
		assertEquals(text, 2, lines.size());
		assertEquals(Thread.currentThread().getName(), lines.get(1).getThread());
		assertEquals("ERROR", lines.get(1).getLevel());
		assertEquals("com.elronor.Boot", lines.get(0).getCategory());
		assertEquals("starting", lines.get(0).getMessage());
	}

	/**
	 * A fixed name apart from log's server names, for the one file whose first line must not
	 * match.
	 */
	private File log2(String text) throws Exception {
		File f = tmp.newFile("plain.txt");
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}
}
