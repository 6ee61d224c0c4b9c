/*
 * Round-trips AS2 messages: a message is built and written to bytes as a sender would, then read
 * back and unpackaged as a receiver would. The crypto engine is initialised once on the install's
 * providers, and the JVM's original provider list is restored after the class. Helpers write a
 * message with fixed addressing and an X12 payload. The tests check headers in the written text
 * and the fields, compression, MIME type, payload bytes and receipt request that are read back.
 */
package com.elronor.ediintmsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import java.security.Security;
import java.security.Provider;
import org.junit.AfterClass;
import com.elronor.crossworks.Crossworks;
import com.elronor.test.InstallConf;
import com.elronor.ediintmsg.as2.AS2Message;
import com.elronor.ediintmsg.as2.AS2ReceiptRequest;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.collaboration.CompressionType;
import com.elronor.util.VirtualDataInputStream;

/** An AS2 message is packaged as the sender writes it and unpackaged as the receiver reads it. */
public class AS2MessageTest {

	/**
	 * A minimal X12 interchange of just an ISA and an IEA segment, used as the payload in every
	 * test.
	 */
	static final byte[] X12 = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *200101*1200*U*00401*000000001*0*P*>~IEA*0*000000001~"
			.getBytes(StandardCharsets.US_ASCII);

	/**
	 * The JVM's provider list before Crossworks changes it, kept for restoreProviders.
	 */
	private static Provider[] jvmProviders;

	/** The crypto engine on the providers of the install's security_providers.xml, as the node starts it. */
	@BeforeClass
	public static void providers() throws Exception {
		// The install configuration must be in place before initialize, which reads the providers
		// from it.
		InstallConf.conf();
		jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
	}

	@AfterClass
	public static void restoreProviders() {
		Crossworks.resetInstance();
		// Removing every provider and then re-adding the saved ones in their saved order gives
		// back the original list, since addProvider appends at the end.
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	private static byte[] packaged(CompressionType compression, AS2ReceiptRequest rr) throws Exception {
		return packaged(compression, rr, "application/EDI-X12");
	}

	private static byte[] packaged(CompressionType compression, AS2ReceiptRequest rr, String payloadType) throws Exception {
		AS2Message message = new AS2Message();
		message.setAS2From("partnerA");
		// The space in "partner B" makes the writer quote the AS2-To header value, as
		// plainMessageRoundTrip checks.
		message.setAS2To("partner B");
		message.setMessageId("<1@partnerA>");
		// With no receipt request, no receipt request is set on the message.
		if (rr != null) {
			message.setReceiptRequest(rr);
		}
		DocumentContent payload = DocumentContent.getInstance(payloadType);
		payload.setContent(X12);
		message.setPayload(payload);
		message.setCompressionType(compression);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return out.toByteArray();
	}

	private static AS2Message received(byte[] wire) throws Exception {
		AS2Message message = new AS2Message();
		// The receiver side is fed only the written bytes, so every field it reports must come
		// from the wire.
		message.setMessageSource(new ByteArrayInputStream(wire));
		message.unpackage(null);
		return message;
	}

	@Test
	public void plainMessageRoundTrip() throws Exception {
		byte[] wire = packaged(CompressionType.NONE, null);
		// ISO-8859-1 maps each byte to one char, so the headers can be searched as text.
		String text = new String(wire, StandardCharsets.ISO_8859_1);
		assertTrue(text, text.contains("AS2-From: partnerA"));
		assertTrue(text, text.contains("AS2-To: \"partner B\""));
		AS2Message in = received(wire);
		assertEquals("partnerA", in.getAS2From());
		assertEquals("partner B", in.getAS2To());
		// The comparison ignores case, because the type was written as application/EDI-X12.
		assertEquals("application/edi-x12", in.getPayload().getMimeType().toLowerCase());
		assertArrayEquals(X12, new VirtualDataInputStream(in.getPayload().getVirtualData()).readAllBytes());
	}

	@Test
	public void compressedMessageRoundTrip() throws Exception {
		byte[] wire = packaged(CompressionType.fromString("EDIINT/ZLIB"), null);
		String text = new String(wire, StandardCharsets.ISO_8859_1);
		// The compressed layer is expected to announce itself as compressed-data.
		assertTrue(text, text.toLowerCase().contains("compressed-data"));
		AS2Message in = received(wire);
		assertEquals(CompressionType.fromString("EDIINT/ZLIB"), in.getCompressionType());
		assertArrayEquals(X12, new VirtualDataInputStream(in.getPayload().getVirtualData()).readAllBytes());
	}

	/** A partner's S/MIME layer named application/x-pkcs7-mime, as OpenSSL and older agents write it. */
	@Test
	public void partnerLayerUnderTheXPkcs7MimeTypeIsRead() throws Exception {
		String text = new String(packaged(CompressionType.fromString("EDIINT/ZLIB"), null), StandardCharsets.ISO_8859_1);
		// Only the header text changes; the ISO-8859-1 round trip leaves every other byte, binary
		// content included, as it was.
		byte[] wire = text.replace("application/pkcs7-mime", "application/x-pkcs7-mime").getBytes(StandardCharsets.ISO_8859_1);
		AS2Message in = received(wire);
		assertArrayEquals(X12, new VirtualDataInputStream(in.getPayload().getVirtualData()).readAllBytes());
	}

	/** Payloads of the types the TRADACOMS and HL7 recognizers give, which no handler of their own serves. */
	@Test
	public void payloadsOfTypesWithoutTheirOwnHandlerRoundTrip() throws Exception {
		for (String type : new String[] {"application/EDI-consent", "text/x-cyclone-hl7-plain"}) {
			AS2Message in = received(packaged(CompressionType.NONE, null, type));
			// The exact MIME type, case included, must survive for these types.
			assertEquals(type, in.getPayload().getMimeType());
			assertArrayEquals(X12, new VirtualDataInputStream(in.getPayload().getVirtualData()).readAllBytes());
		}
	}

	@Test
	public void receiptRequestTravels() throws Exception {
		AS2ReceiptRequest rr = new AS2ReceiptRequest("mdn@partnerA");
		AS2Message in = received(packaged(CompressionType.NONE, rr));
		AS2ReceiptRequest got = in.getReceiptRequest();
		assertNotNull(got);
		// The receipt requests are compared through toString.
		assertEquals(rr.toString(), got.toString());
	}
}
