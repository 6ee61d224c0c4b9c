/*
 * Builds a disposition notification, wraps it with human-readable text in a multipart/report,
 * writes the whole message to bytes and parses those bytes back, then checks that each field set
 * in ediintMdn comes back unchanged. The parse helper hands bare header fields straight to the
 * notification's stream constructor. The second test uses it to check how Disposition modifiers
 * map to the error, warning and failure lists. The third checks which malformed inputs raise
 * MessagingException. The boolean passed with the input selects EDIINT parsing, which accepts a
 * Final-Recipient address type that the other mode rejects.
 */
package com.elronor.packager.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.mail.internet.ParseException;

import org.junit.Test;

/** A receipt (multipart/report with an MDN) is written as the packager builds it and read back through the mailcap content handlers. */
public class MdnTest {

	/**
	 * Sets every field the round trip later reads back. The warning modifier and the added warning
	 * text together produce the "processed/warning: duplicate-document" form asserted on the wire.
	 */
	private static MessageDispositionNotification ediintMdn() throws Exception {
		MessageDispositionNotification mdn = new MessageDispositionNotification(true);
		mdn.setReportingUa("te1", "trading engine");
		mdn.setOriginalRecipient(new CycloneInternetAddress("partnerB"));
		mdn.setFinalRecipient(new CycloneInternetAddress("partnerB"));
		mdn.setOriginalMessageId("<1@partnerA>");
		mdn.addDispositionModifier(MessageDispositionNotification.MDN_MODIFIER_WARNING);
		mdn.addWarning("duplicate-document");
		mdn.setReceivedContentMic("q2GqXXQRGYsh4LzXwhW9QUCyHjw=", "sha1");
		return mdn;
	}

	@Test
	public void receiptRoundTripThroughMultipartReport() throws Exception {
		MimeMultipartReport report = new MimeMultipartReport();
		report.setHumanReadableContent("Your message was received.");
		MessageDispositionNotification mdn = ediintMdn();
		// Called before getContentType, whose result is handed to the report as the
		// machine-readable part's type.
		mdn.saveChanges();
		report.setMachineReadableContent(mdn, mdn.getContentType());
		StreamingMimeMessage message = new StreamingMimeMessage();
		report.setAsContent(message);
		// In JavaMail, saveChanges brings the headers in line with the content just set, so it
		// must run before writeTo for the report-type parameter to appear on the wire.
		message.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		// ISO-8859-1 maps each byte to exactly one char, so the contains checks below see the wire
		// bytes unchanged.
		String wire = out.toString("ISO-8859-1");
		assertTrue(wire, wire.contains("report-type=disposition-notification"));
		assertTrue(wire, wire.contains("Disposition: automatic-action/MDN-sent-automatically; processed/warning: duplicate-document"));

		// The parsed message picks its content class from the Content-Type header, so the
		// instanceof checks fail if the report or MDN type is not mapped to its handler.
		StreamingMimeMessage read = new StreamingMimeMessage(new ByteArrayInputStream(out.toByteArray()));
		Object content = read.getContent();
		assertTrue(String.valueOf(content), content instanceof MimeMultipartReport);
		MimeMultipartReport got = (MimeMultipartReport) content;
		// Compared in lower case, so a change in the case of the parsed parameter does not fail
		// the test.
		assertEquals("disposition-notification", got.getReportType().toLowerCase());
		// trim drops any line ending the text part carries after parsing.
		assertEquals("Your message was received.", got.getHumanReadableContent().trim());
		Object machine = got.getMachineReadableContent();
		assertTrue(String.valueOf(machine), machine instanceof MessageDispositionNotification);
		MessageDispositionNotification back = (MessageDispositionNotification) machine;
		assertEquals("processed", back.getDispositionType());
		// The single modifier added in ediintMdn must come back as a one-element list, not merged
		// with the warning text.
		assertEquals(Arrays.asList("warning"), back.getDispositionModifiers());
		assertEquals(Arrays.asList("duplicate-document"), back.getWarnings());
		assertEquals("<1@partnerA>", back.getOriginalMessageId());
		// The cast requires the parsed recipient to be the same address class that was set, not a
		// generic address.
		assertEquals("partnerB", ((CycloneInternetAddress) back.getFinalRecipient()).getAddress());
		assertEquals("te1", back.getReportingUaName());
		assertEquals("trading engine", back.getReportingUaProduct());
		assertEquals("q2GqXXQRGYsh4LzXwhW9QUCyHjw=", back.getReceivedContentMicValueString());
		assertEquals("sha1", back.getReceivedContentMicAlgorithm());
	}

	/**
	 * One more CRLF is appended so the fields end with the blank line that closes a header block;
	 * ediint selects the parsing mode.
	 */
	private static MessageDispositionNotification parse(String fields, boolean ediint) throws Exception {
		return new MessageDispositionNotification(new ByteArrayInputStream((fields + "\r\n").getBytes(StandardCharsets.US_ASCII)), ediint);
	}

	@Test
	public void dispositionModifiersErrorsAndTheirText() throws Exception {
		// Comma-separated modifiers come back in their written order, and each one is paired with
		// the text of its own Error or Warning field.
		MessageDispositionNotification m = parse("Disposition: automatic-action/MDN-sent-automatically; processed/error,warning\r\n"
				+ "Error: first\r\nWarning: careful\r\n", false);
		assertEquals(Arrays.asList("error", "warning"), m.getDispositionModifiers());
		assertEquals(Arrays.asList("first"), m.getErrors());
		assertEquals(Arrays.asList("careful"), m.getWarnings());

		// A trailing error modifier with no Error field still records one (empty) error.
		m = parse("Disposition: automatic-action/MDN-sent-automatically; failed/Failure\r\n", true);
		assertEquals("failed", m.getDispositionType());
		assertEquals(Arrays.asList(""), m.getFailures());

		// Text after the colon in the modifier itself becomes the error, with no separate Error
		// field needed.
		m = parse("Disposition: automatic-action/MDN-sent-automatically; processed/error: decryption-failed\r\n", true);
		assertEquals(Arrays.asList("decryption-failed"), m.getErrors());
	}

	@Test
	public void malformedDispositionsAreRejected() throws Exception {
		// Each input must throw MessagingException: a missing Disposition field, an unknown
		// disposition type, a semicolon in place of the slash, and text after the expired
		// modifier.
		String[] bad = {
				"Original-Message-ID: <1@a>\r\n", // no Disposition at all
				"Disposition: automatic-action/MDN-sent-automatically; exploded\r\n",
				"Disposition: automatic-action/MDN-sent-automatically; processed;error\r\n",
				"Disposition: automatic-action/MDN-sent-automatically; processed/expired: text\r\n",
		};
		for (String fields : bad) {
			try {
				parse(fields, true);
				fail(fields);
			} catch (javax.mail.MessagingException expected) {
			}
		}
		try {
			// ParseException is caught rather than its MessagingException parent, so this case
			// must fail with that narrower type.
			parse("Disposition: automatic-action/MDN-sent-automatically; processed\r\nFinal-Recipient: x400; C=DE\r\n", false);
			fail("unknown address type");
		} catch (ParseException expected) {
		}
		// EDIINT receipts tolerate a foreign address type.
		assertEquals("processed", parse("Disposition: automatic-action/MDN-sent-automatically; processed\r\nFinal-Recipient: x400; C=DE\r\n", true).getDispositionType());
	}
}
