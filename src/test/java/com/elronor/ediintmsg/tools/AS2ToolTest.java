/*
 * Runs the AS2 tool as its own process through MainRunner, in the bin directory from
 * GeneratedConf. Each test first runs SchemaLoader in that same directory to create the shared and
 * trading engine tables. One test packages a small EDIFACT file and checks the headers and payload
 * of the written message. The other feeds in a hand-built multipart/report MDN and checks the
 * receipt the tool prints. Every run's exit code is asserted with the captured output as the
 * failure message, so a failed process shows its own output.
 */
package com.elronor.ediintmsg.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.persistence.SchemaLoader;
import com.elronor.test.GeneratedConf;
import com.elronor.test.MainRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The AS2 tool, in a JVM of its own, packages a file and unpackages a receipt. */
public class AS2ToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void packagesAFileWithAGeneratedMessageId() throws Exception {
		File bin = GeneratedConf.bin();
		// the tool's database (in bin, as the tool finds it) with the tables of a trading engine
		MainRunner r = MainRunner.run(bin, SchemaLoader.class.getName(), "sharedSchemas", "tradingEngineSchemas");
		assertEquals(r.output, 0, r.exitCode);

		File payload = tmp.newFile("order.edi");
		Files.write(payload.toPath(), "UNB+UNOA:1+A+B'".getBytes(StandardCharsets.US_ASCII));
		File out = new File(tmp.getRoot(), "order.as2");
		// The output file is named in the temporary folder but not created; the tool writes it.
		r = MainRunner.run(bin, AS2Tool.class.getName(), "-package", "-file", payload.getPath(), "-type", "application/edifact",
				"-outfile", out.getPath(), "-emptypse");
		assertEquals(r.output, 0, r.exitCode);
		String message = new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII);
		// The (?m) flag lets ^ and $ match at each line, and the optional \r admits CRLF line
		// ends. The id inside the angle brackets must be digits, a dot, digits, '@' and a
		// non-empty host part.
		Matcher id = Pattern.compile("(?m)^Message-Id: <(\\d+\\.\\d+@[^>]+)>\r?$").matcher(message);
		assertTrue(message, id.find());
		assertTrue(message, message.contains("AS2-Version: 1.2"));
		// endsWith checks that the payload's bytes are the last thing in the message, unchanged.
		assertTrue(message, message.endsWith("UNB+UNOA:1+A+B'"));
	}

	/** A partner's MDN holds a receipt and no payload: the tool prints the receipt and ends normally. */
	@Test
	public void unpackagesAnMdn() throws Exception {
		File bin = GeneratedConf.bin();
		MainRunner r = MainRunner.run(bin, SchemaLoader.class.getName(), "sharedSchemas", "tradingEngineSchemas");
		assertEquals(r.output, 0, r.exitCode);

		File mdn = tmp.newFile("receipt.as2");
		// The MDN uses CRLF line ends and boundary BB. Its text/plain part carries the description
		// that the tool prints, and its disposition part names the original message and the
		// processed disposition.
		Files.write(mdn.toPath(), ("Message-ID: <m1@bob>\r\nAS2-Version: 1.2\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/report; report-type=disposition-notification; boundary=\"BB\"\r\n\r\n"
				+ "--BB\r\nContent-Type: text/plain\r\n\r\nThe message was received.\r\n"
				+ "--BB\r\nContent-Type: message/disposition-notification\r\n\r\n"
				+ "Original-Message-ID: <o1@acme>\r\nDisposition: automatic-action/MDN-sent-automatically; processed\r\n\r\n"
				+ "--BB--\r\n").getBytes(StandardCharsets.US_ASCII));
		r = MainRunner.run(bin, AS2Tool.class.getName(), "-unpackage", "-file", mdn.getPath(), "-emptypse");
		assertEquals(r.output, 0, r.exitCode);
		// The expected text is the prefix of the receipt's printed form, nested as EDIINT receipt
		// around S/MIME receipt.
		assertTrue(r.output, r.output.contains("Unpackaged receipt: anEdiintReceipt<aSmimeReceipt<description=The message was received."));
	}
}
