/*
 * Packages an EmailMessage with a text body, two attachments and a receipt request, unpackages the
 * written bytes, and checks every part. It then builds an MDN from the received message and reads
 * that MDN back as the receipt. The class setup loads the install configuration, saves the JVM's
 * security providers and only then initializes Crossworks. Teardown resets Crossworks and puts the
 * saved provider list back, so later test classes see the JVM's own providers again. The helpers
 * build content objects, read content bytes, serialise a message and parse wire bytes.
 */
package com.elronor.emailmsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elronor.crossworks.Crossworks;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualDataInputStream;

/** An email with a text body and EDI attachments is packaged, read back and answered with an MDN. */
public class EmailMessageTest {

	/**
	 * These short bytes are compared byte for byte after the round trip.
	 */
	private static final byte[] X12 = "ISA*00*~IEA*0*000000001~".getBytes(StandardCharsets.US_ASCII);
	private static Provider[] jvmProviders;

	@BeforeClass
	public static void providers() throws Exception {
		InstallConf.conf();
		// The providers are saved before initialize, so restoring them returns to the list as it
		// was before Crossworks ran.
		jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
	}

	@AfterClass
	public static void restoreProviders() {
		Crossworks.resetInstance();
		// Every current provider is removed and the saved ones are added back. addProvider appends
		// at the end, which keeps the original order.
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	private static DocumentContent document(String type, byte[] data, String fileName) throws Exception {
		// The content object is chosen by the MIME type.
		DocumentContent content = DocumentContent.getInstance(type);
		content.setContent(data);
		// A null file name leaves the content without one, as for the body.
		if (fileName != null) content.setFileName(fileName);
		return content;
	}

	private static byte[] bytes(DocumentContent content) throws Exception {
		// Reads the content's whole VirtualData through a stream.
		return new VirtualDataInputStream(content.getVirtualData()).readAllBytes();
	}

	private static byte[] written(EmailMessage message) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return out.toByteArray();
	}

	private static EmailMessage read(byte[] wire) throws Exception {
		EmailMessage in = new EmailMessage();
		in.setMessageSource(new ByteArrayInputStream(wire));
		// Unpackages with a null argument. The disposition is then asserted to be null, using its
		// string form as the message so that a failure shows it.
		in.unpackage(null);
		assertNull(String.valueOf(in.getDisposition()), in.getDisposition());
		return in;
	}

	@Test
	public void bodyAndAttachmentsRoundTripWithReceipt() throws Exception {
		EmailMessage out = new EmailMessage();
		out.setFrom("a@partnerA.example");
		out.setTo("b@partnerB.example");
		out.setSubject("Orders");
		out.setMessageId("<1@partnerA.example>"); // else made from the cluster node's id
		out.setBodies(new DocumentContent[] {document("text/plain", "See the orders.".getBytes(StandardCharsets.US_ASCII), null)});
		out.setPayloads(new DocumentContent[] {document("application/EDI-X12", X12, "1.x12"),
				document("application/octet-stream", new byte[] {0, 1, 2, (byte) 0xff}, "2.bin")});
		out.setReceiptRequest(new EmailReceiptRequest("a@partnerA.example"));
		byte[] wire = written(out);
		String text = new String(wire, StandardCharsets.ISO_8859_1);
		// One body plus two payloads are written as a multipart/mixed message.
		assertTrue(text, text.contains("multipart/mixed"));

		EmailMessage in = read(wire);
		assertEquals("a@partnerA.example", in.getFrom());
		assertEquals("Orders", in.getSubject());
		assertEquals(1, in.getBodies().length);
		// trim drops any line break the body gains in transport, so only the text is compared.
		assertEquals("See the orders.", new String(bytes(in.getBodies()[0]), StandardCharsets.US_ASCII).trim());
		assertEquals(2, in.getPayloads().length);
		assertEquals("1.x12", in.getPayloads()[0].getFileName());
		assertArrayEquals(X12, bytes(in.getPayloads()[0]));
		assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff}, bytes(in.getPayloads()[1]));
		assertNotNull(in.getReceiptRequest());

		// the receiver answers with an MDN, which the sender reads as the receipt
		EmailMessage mdn = new EmailMessage(in);
		mdn.setFrom("b@partnerB.example");
		mdn.setTo("a@partnerA.example");
		mdn.setMessageId("<2@partnerB.example>");
		EmailMessage receipt = read(written(mdn));
		assertNotNull(receipt.getReceipt());
		// The receipt's Original-Message-ID must equal the id that was read from the wire.
		assertEquals(in.getMessageId(), receipt.getReceipt().getMdn().getOriginalMessageId());
		assertEquals("processed", receipt.getReceipt().getMdn().getDispositionType());
	}
}
