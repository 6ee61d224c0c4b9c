/*
 * Builds an AS2 send that is signed, encrypted and zlib-compressed and asks for a signed
 * asynchronous receipt. AS2ProtocolSender packages it inside a transaction that is always rolled
 * back, and the produced bytes are then unpackaged as the partner would read them. The packaged
 * state's receipt settings are checked first. The partner-side parse must then agree on the
 * message id, receipt URL and MIC algorithm.
 */
package com.elronor.businessprotocols.ediint.as2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.elronor.collaboration.AS2;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.EdiintMessageSecurity;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.RoutingId;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.ediintmsg.as2.AS2Message;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.codec.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AS2ProtocolSender packages a message signed, encrypted and compressed, asking
 * for a signed asynchronous receipt, and keeps in its packaged state the receipt settings and the
 * MIC that the partner computes when it reads the message, against which the receipt is matched.
 */
public class AS2ProtocolSenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aSignedReceiptIsRequestedAndTheMicKeptIsThePartners() throws Exception {
		// The same PSE and certificate serve as the signing key and as the encryption key, which
		// lets the test unpackage its own output; try-with-resources closes the setup.
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "a2", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				setup.community.getContact().setEmail("edi@a2community.example");
				AS2 as2 = new AS2();
				// With setSynchronous(false), the URL set next is where the receipt is expected,
				// and it surfaces as the ediint.mdn.AsynchronousUrl metadata checked after the
				// send.
				as2.setAckRequested(true);
				as2.setSynchronous(false);
				as2.setDispositionNotificationUrl("http://localhost:4080/mdn");
				as2.setCompressionType(CompressionType.fromString("EDIINT/ZLIB"));
				// The cast requires AS2's message security to be an EdiintMessageSecurity;
				// otherwise it throws ClassCastException.
				EdiintMessageSecurity security = (EdiintMessageSecurity) as2.getMessageSecurity();
				security.setPSEId(setup.pse.getId());
				security.setSignMessage(true);
				security.setSigningCertificateId(setup.cert.getCertificateId());
				security.setDigestAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.sha256.clone());
				security.setEncryptMessage(true);
				security.setEncryptionCertificateId(setup.cert.getCertificateId());
				security.setEncryptionAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.des_EDE3_CBC.clone());
				security.setEncryptionStrength(192);
				security.setMdnSigned(true);
				// Signing the MDN with this digest is what yields ReceiptType.SIGNED and the
				// sha-256 algorithm name asserted on the packaged state.
				security.setMdnDigestAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.sha256.clone());
				Message sent = setup.consumedMessage("<Order/>", as2, RoutingId.getRoutingId("a2community"), RoutingId.getRoutingId("a2partner"));
				sent.setType(1);
				new AS2ProtocolSender().send(sent);
				// The rejected reason is the assertion message, so a failed send shows why it was
				// rejected rather than only a mismatched state type.
				assertEquals(sent.getRejectedReason(), PackagedMessageState.TYPE, sent.getCurrentStateType());
				PackagedMessageState state = (PackagedMessageState) sent.getCurrentPackagingState();
				assertEquals(ReceiptType.SIGNED, state.getReceiptRequested());
				assertEquals("sha-256", state.getReceiptMicAlgorithm());
				assertFalse(state.isSynchronousReceiptRequested());
				assertEquals("http://localhost:4080/mdn", sent.getMetadata("ediint.mdn.AsynchronousUrl"));

				// the partner, whose key the PSE holds here, reads it
				AS2Message in = new AS2Message();
				// The content is copied into a byte array, so the parser reads its own stream
				// rather than the sender's VirtualData.
				in.setMessageSource(new ByteArrayInputStream(new VirtualDataInputStream(sent.getContent()).readAllBytes()));
				in.unpackage(setup.pse.getId());
				// A null disposition means unpackaging reported no failure; if one appears, its
				// string form becomes the assertion message.
				assertNull(String.valueOf(in.getDisposition()), in.getDisposition());
				assertEquals("<Order/>", new String(new VirtualDataInputStream(in.getPayload().getVirtualData()).readAllBytes(), StandardCharsets.UTF_8));
				assertEquals(state.getMessageId(), in.getMessageId());
				assertEquals("http://localhost:4080/mdn", in.getReceiptRequest().getAsynchronousUrl());
				assertEquals(AlgorithmIdentifier.sha256, in.getReceiptRequest().getMicAlgorithm());
				// The packaged state keeps the MIC Base64-encoded, while AS2Message exposes raw
				// bytes, hence the decode before comparing.
				assertArrayEquals(Base64.decode(state.getContentMic()), in.getMic());
			} finally {
				// Rollback discards every row the send persisted.
				store.getTransaction().rollback();
			}
		}
	}
}
