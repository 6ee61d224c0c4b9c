package com.elronor.tradingengine.transport.ftp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.test.MainRunner;

/**
 * TR-67, the part that needs no server: the FTP tester writes a numbered test file to send.
 */
public class FtpTesterMainTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesANumberedTestFile() throws Exception {
		File file = new File(dir.getRoot(), "test.txt");
		MainRunner run = MainRunner.run(dir.getRoot(), FtpTester.class.getName(), "-testfile", file.getPath(), "3");
		assertEquals(run.output, 0, run.exitCode);
		String nl = System.lineSeparator();
		assertEquals("1" + nl + "2" + nl + "3" + nl, new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
	}
}
