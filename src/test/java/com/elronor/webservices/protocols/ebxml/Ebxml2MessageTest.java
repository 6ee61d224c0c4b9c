/*
 * Builds one ebXML 2.0 message with a single XML payload, writes it to bytes and parses those
 * bytes back, as a sender and a receiver would. The same builder feeds four checks: the plain
 * round trip of headers and payload, decryption of an XMLENC-encrypted payload, rejection of a
 * signature that cannot be verified, and the round trip of a signed acknowledgment. Each test
 * starts from a fresh message from message(), so settings one test adds never reach another.
 */
package com.elronor.webservices.protocols.ebxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.AttachmentPart;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;
import com.elronor.webservices.soap.security.EncryptionType;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;

/** An ebXML 2.0 message (MessageHeader, Manifest and a payload) is written and read back as the MSH exchanges it. */
public class Ebxml2MessageTest {

	/**
	 * Gives each test its own folder, which SignedSendSetup uses for the key material it creates.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void node() throws Exception {
		// Runs once, before any test builds or parses a message.
		InstallConf.conf();
	}

	@Test
	public void messageHeaderAndPayloadRoundTrip() throws Exception {
		Ebxml2Message m = message();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		// ISO-8859-1 maps every byte to exactly one char, so the wire text can be searched even if
		// it holds bytes that are not valid UTF-8.
		String wire = out.toString("ISO-8859-1");
		assertTrue(wire, wire.contains("eb:MessageHeader"));

		// Parses the written bytes rather than reusing m, so every assertion below checks what
		// actually went over the wire.
		Ebxml2Message in = new Ebxml2Message(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("2.0", in.getVersion());
		assertEquals("NewOrder", in.getAction());
		assertEquals("urn:services:order", in.getService().getService());
		assertEquals("cpa-1", in.getCPAId());
		assertEquals("conv-7", in.getConversationId());
		assertEquals("mid-1@buyer", in.getMessageId());
		// getPartyIds() returns an untyped iterator, hence the cast; only the first party id is
		// checked.
		assertEquals("123456789", ((PartyId) in.getFrom().getPartyIds().next()).getPartyId());
		assertEquals("Seller", in.getTo().getRole());
		assertEquals(1, in.countAttachments());
		// the receiver takes a payload only with its reference in the manifest
		assertEquals("cid:payload-1", ((Reference) in.getManifest().getReferences().next()).getXLinkHref());
		// The payload is checked as text after parsing, so it must come back byte for byte as
		// message() stored it.
		assertEquals("<Order/>", payload(in));
	}

	/** As EbxmlProtocolReceiver.decryptPayloads reads an XMLENC-encrypted payload that the sender's settings wrote. */
	@Test
	public void anEncryptedPayloadIsDecryptedAsSent() throws Exception {
		// try-with-resources closes the setup even when an assertion fails.
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "ebenc", null)) {
			Ebxml2Message m = message();
			m.setPSE(setup.pse);
			// The shared AES constant is cloned, so the message is given its own instance rather
			// than the static one.
			m.setEncryptMessage((AlgorithmIdentifier) AlgorithmIdentifier.aes128_CBC.clone(), 128, setup.cert.getCertificateId(), EncryptionType.XMLENC);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			m.writeTo(out);
			assertTrue(out.toString("ISO-8859-1").contains("xenc:EncryptedData"));

			Ebxml2Message in = new Ebxml2Message(new ByteArrayInputStream(out.toByteArray()));
			// The PSE must be set before decryptMessage, because the receiver needs the key of the
			// certificate the payload was encrypted for.
			in.setPSE(setup.pse);
			in.decryptMessage();
			assertEquals("<Order/>", payload(in));
		}
	}

	/** A signature without KeyInfo from a partner that has no certificate cannot be verified. */
	@Test
	public void aSignatureThatNoPartnerCertificateVerifiesIsRejected() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "ebsig", "urn:duns")) {
			Ebxml2Message m = message();
			// Replaces the From party that message() set; all other header fields stay as
			// message() built them.
			m.setFrom(new Party(new PartyId("ebsigpartner", "urn:duns"), "Buyer"));
			m.setSignMessage(setup.pse, setup.cert.getCertificateId(), (AlgorithmIdentifier) AlgorithmIdentifier.sha1.clone());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			m.writeTo(out);

			Ebxml2Message received = new Ebxml2Message(new ByteArrayInputStream(out.toByteArray()));
			try {
				// fail sits inside the try, so if verification passes, its AssertionError is not a
				// SecureSOAPMessageException and escapes the catch, failing the test.
				received.verifySignature(setup.pse);
				fail("verified without a partner certificate");
			} catch (SecureSOAPMessageException expected) {
			}
		}
	}

	/** As the receiver acknowledges a request that asked for a signed acknowledgment. */
	@Test
	public void aSignedAcknowledgmentKeepsItsTimestampAndReferences() throws Exception {
		Ebxml2Message request = message();
		request.setAckRequested(new AckRequested(true));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.writeTo(out);
		// createAckMessage gets a parsed copy of the request, so it sees the AckRequested element
		// as a receiver reads it from the wire.
		Ebxml2Message ackMsg = com.elronor.webservices.protocols.ebxml.utils.EbxmlMessageBuilder.createAckMessage(
				new Ebxml2Message(new ByteArrayInputStream(out.toByteArray())));
		// A fixed value is set after the acknowledgment was built, so the assertion below only
		// passes if this exact value is written and read back.
		ackMsg.getAcknowledgment().setTimestamp(1700000000123L);
		out = new ByteArrayOutputStream();
		ackMsg.writeTo(out);

		Acknowledgment ack = new Ebxml2Message(new ByteArrayInputStream(out.toByteArray())).getAcknowledgment();
		assertEquals(1700000000123L, ack.getTimestamp());
		// The full wire text is the failure message, so a missing reference can be checked against
		// what was written.
		assertTrue(out.toString("ISO-8859-1"), ack.getReferences().hasNext());
	}

	/**
	 * Unsigned and unencrypted, with one payload whose content id is payload-1; on the wire the
	 * manifest refers to it as cid:payload-1, as the first test asserts.
	 */
	private static Ebxml2Message message() throws Exception {
		Ebxml2Message m = new Ebxml2Message();
		m.setFrom(new Party(new PartyId("123456789", "urn:duns"), "Buyer"));
		m.setTo(new Party(new PartyId("987654321", "urn:duns"), "Seller"));
		m.setService(new Service("urn:services:order", "process"));
		m.setAction("NewOrder");
		m.setCPAId("cpa-1");
		m.setConversationId("conv-7");
		m.setMessageId("mid-1@buyer");
		AttachmentPart ap = m.createAttachmentPart(new VirtualData("<Order/>".getBytes(StandardCharsets.UTF_8)), "application/xml");
		ap.setContentId("payload-1");
		m.addAttachmentPart(ap);
		return m;
	}

	private static String payload(Ebxml2Message in) throws Exception {
		AttachmentPart back = in.getAttachments().next();
		// Decodes as UTF-8, the same charset message() used to encode the payload, and reads only
		// the first attachment.
		return new String(back.getDataHandler().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
