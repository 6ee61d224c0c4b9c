/*
 * Round-trips AS1, AS3 and ASx messages, and checks the MDN built for an AS2 mailto receipt
 * request. The crypto engine runs on the install's providers for the class, and the JVM's provider
 * list is restored afterwards. Each test sets the protocol-specific addressing and then calls a
 * shared writer that adds the message id, X12 payload and compression. A shared reader unpackages
 * the bytes into a fresh message of the same class. The read payload, addressing, receipt request
 * and MIC are compared, and damaged zlib data must yield a disposition instead of a payload.
 */
package com.elronor.ediintmsg;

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

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.businessprotocols.ediint.as2.AS2ProtocolReceiver;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PartyId;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crossworks;
import com.elronor.ediintmsg.as1.AS1Message;
import com.elronor.ediintmsg.as1.AS1ReceiptRequest;
import com.elronor.ediintmsg.as2.AS2Message;
import com.elronor.ediintmsg.as2.AS2ReceiptRequest;
import com.elronor.ediintmsg.as3.AS3Message;
import com.elronor.ediintmsg.as3.AS3ReceiptRequest;
import com.elronor.ediintmsg.asx.ASxMessage;
import com.elronor.ediintmsg.asx.ASxReceiptRequest;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualDataInputStream;

/** AS1, AS3 and ASx messages as the sender packages them and the receiver unpackages them. */
public class EdiintMessagesTest {

	private static final byte[] X12 = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *200101*1200*U*00401*000000001*0*P*>~IEA*0*000000001~"
			.getBytes(StandardCharsets.US_ASCII);
	/**
	 * Snapshot of the JVM providers taken before initialize replaces them, used by
	 * restoreProviders.
	 */
	private static Provider[] jvmProviders;

	@BeforeClass
	public static void providers() throws Exception {
		InstallConf.conf();
		jvmProviders = Security.getProviders();
		// Needs the install configuration loaded on the line before.
		Crossworks.getInstance().initialize();
	}

	@AfterClass
	public static void restoreProviders() {
		Crossworks.resetInstance();
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		// All current providers are removed, and the saved ones are appended back in their saved
		// order.
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	/**
	 * Callers set From/To and any receipt request before calling this. writeTo packages everything
	 * that has been set, and the MIC that the sender keeps is computed during this write.
	 */
	private static byte[] written(EdiintMessage message, CompressionType compression) throws Exception {
		message.setMessageId("<1@partnerA>");
		DocumentContent payload = DocumentContent.getInstance("application/EDI-X12");
		payload.setContent(X12);
		message.setPayload(payload);
		message.setCompressionType(compression);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return out.toByteArray();
	}

	/**
	 * Returns the same instance it is given, typed as its own class, so protocol-specific getters
	 * can be called on it.
	 */
	private static <M extends EdiintMessage> M read(M message, byte[] wire) throws Exception {
		message.setMessageSource(new ByteArrayInputStream(wire));
		message.unpackage(null);
		return message;
	}

	private static byte[] payload(EdiintMessage in) throws Exception {
		// Any disposition signals a processing problem, as the broken-data test shows, so a clean
		// read must have none.
		assertNull(String.valueOf(in.getDisposition()), in.getDisposition());
		return new VirtualDataInputStream(in.getPayload().getVirtualData()).readAllBytes();
	}

	/** AS1 over email: From/To addressing and a receipt request whose MIC both ends compute alike. */
	@Test
	public void as1MessageWithReceiptRequest() throws Exception {
		AS1Message out = new AS1Message();
		out.setFrom("a@partnerA.example");
		out.setTo("b@partnerB.example");
		out.setSubject("EDI");
		// The MIC algorithm is named in the request, and the reading side must report the same
		// one.
		AS1ReceiptRequest rr = new AS1ReceiptRequest("mdn@partnerA.example", AlgorithmIdentifier.sha256);
		out.setReceiptRequest(rr);
		byte[] wire = written(out, CompressionType.NONE);
		String text = new String(wire, StandardCharsets.ISO_8859_1);
		assertTrue(text, text.contains("Disposition-Notification-To: mdn@partnerA.example"));

		AS1Message in = read(new AS1Message(), wire);
		assertArrayEquals(X12, payload(in));
		assertEquals("a@partnerA.example", in.getFrom());
		assertEquals("b@partnerB.example", in.getTo());
		assertEquals(rr.toString(), in.getReceiptRequest().toString());
		// the receipt's MIC is reconciled against the one the sender kept
		assertEquals(AlgorithmIdentifier.sha256, in.getMicAlgorithm());
		// getMic has a value on the sender side only because writeTo ran in written.
		assertNotNull(out.getMic());
		assertArrayEquals(out.getMic(), in.getMic());
	}

	/** An AS2 message asking for its MDN at a mailto: URL gets an AS1 MDN mailed there, not to its AS2-From. */
	@Test
	public void as2MailtoReceiptRequestGetsAnAs1MdnMailedToThatAddress() throws Exception {
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// True when this JVM has not joined a cluster yet. In that case the test connects here and
		// disconnects in finally, and a membership connection that was already open is left alone.
		boolean connected = MembershipManager.getInstance().getLocalNodeId() == null;
		if (connected) MembershipManager.getInstance().connect("te1", "TE");
		try {
			AS2Message out = new AS2Message();
			out.setAS2From("partnerA");
			out.setAS2To("partnerB");
			// The second argument is the MDN target URL, a mailto: address here, which makes the
			// MDN an AS1 mail.
			out.setReceiptRequest(new AS2ReceiptRequest("mdn@partnerA.example", "mailto:mdn@partnerA.example"));
			AS2Message in = read(new AS2Message(), written(out, CompressionType.NONE));
			// parties no store holds, so that no licence call is met before the MDN is built
			Message received = new Message(null);
			received.setSenderPartyId(new PartyId("-2"));
			received.setReceiverPartyId(new PartyId("-3"));
			// An anonymous subclass exposes createMdn through mdnFor so the test can call it on
			// the received message.
			Message mdn = new AS2ProtocolReceiver() {
				Message mdnFor(Message message, EdiintMessage ediint) throws Exception {
					return createMdn(message, ediint);
				}
			}.mdnFor(received, in);
			assertEquals("AS1", mdn.getCurrentBusinessProtocol());
			assertEquals("mailto:mdn@partnerA.example", mdn.getMetadata("ediint.mdn.To"));
			// No From value is expected on the mailed MDN.
			assertNull(mdn.getMetadata("ediint.mdn.From"));
		} finally {
			if (connected) MembershipManager.getInstance().disconnect();
		}
	}

	/** AS3 over FTP: AS3-From/AS3-To and compression. */
	@Test
	public void as3CompressedMessage() throws Exception {
		AS3Message out = new AS3Message();
		out.setAS3From("partnerA");
		out.setAS3To("partner B");
		// An AS3 receipt request with just a mailto: target.
		out.setReceiptRequest(new AS3ReceiptRequest("mailto:mdn@partnerA.example"));
		byte[] wire = written(out, CompressionType.fromString("EDIINT/ZLIB"));
		String text = new String(wire, StandardCharsets.ISO_8859_1);
		assertTrue(text, text.contains("AS3-From: partnerA"));

		AS3Message in = read(new AS3Message(), wire);
		assertArrayEquals(X12, payload(in));
		assertEquals("partnerA", in.getAS3From());
		assertEquals("partner B", in.getAS3To());
		assertEquals(CompressionType.fromString("EDIINT/ZLIB"), in.getCompressionType());
		assertNotNull(in.getReceiptRequest());
	}

	/** ASx ("Secure file"): X-Cyclone-From/To party ids and a receipt request to a party. */
	@Test
	public void asxMessageWithReceiptRequest() throws Exception {
		ASxMessage out = new ASxMessage();
		out.setASxFrom("partnerA");
		out.setASxTo("partnerB");
		// The receipt request names a party and the SHA-1 MIC algorithm, and the MICs of both ends
		// are compared below.
		out.setReceiptRequest(new ASxReceiptRequest("partnerA", AlgorithmIdentifier.sha1));
		byte[] wire = written(out, CompressionType.NONE);
		String text = new String(wire, StandardCharsets.ISO_8859_1);
		assertTrue(text, text.contains("X-Cyclone-From: partnerA"));

		ASxMessage in = read(new ASxMessage(), wire);
		assertArrayEquals(X12, payload(in));
		assertEquals("partnerA", in.getASxFrom());
		assertEquals("partnerB", in.getASxTo());
		assertEquals(out.getReceiptRequest().toString(), in.getReceiptRequest().toString());
		assertArrayEquals(out.getMic(), in.getMic());
	}

	/** A compressed layer whose zlib data is damaged: no payload is delivered and the disposition tells why. */
	@Test
	public void brokenCompressedDataIsReported() throws Exception {
		AS3Message out = new AS3Message();
		out.setAS3From("partnerA");
		out.setAS3To("partnerB");
		byte[] wire = written(out, CompressionType.fromString("EDIINT/ZLIB"));
		// The first blank line ends the outer headers, so adding 4 for the CRLF pair gives the
		// first body byte.
		int body = new String(wire, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
		int zlib = body + 60; // inside the compressed content, past the CMS header
		// XOR with 0x55 changes every one of the 16 bytes.
		for (int i = zlib; i < zlib + 16; i++) wire[i] ^= 0x55;

		AS3Message in = read(new AS3Message(), wire);
		assertNotNull("a broken compressed layer was taken", in.getDisposition());
		assertTrue(in.getDisposition().getMessage(), in.getDisposition().getMessage().startsWith("Unable to decompress"));
		// Getting no payloads means the damaged layer delivered nothing, not partial data.
		assertEquals(0, in.getPayloads().length);
	}
}
