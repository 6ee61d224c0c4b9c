/*
 * Sends a consumed message through WSProtocolSender using Axis 1 handler files, once with an
 * encrypted body and once with a signed body, then feeds the resulting envelope back in through
 * WSProtocolReceiver as if it had arrived at a file-system pickup. The receive() helper wraps the
 * bytes as a received message, and axis1() supplies the same handler configuration to both sides.
 * The community's PSE and certificate settings are changed only after sending, so they affect only
 * the receiving side. Each test runs inside one transaction that is rolled back.
 */
package com.elronor.webservices.protocols.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.webservices.tools.SwitchToAxis1;

import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.apache.axis.MessageContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Derby: with the Axis 1 handler files that SwitchToAxis1 sets, the sender encrypts the
 * body of a consumed message for the partner's certificate, and the receiver's handler chain
 * decrypts it before the reply to the request meets the licence; the receiver reads the signer's
 * certificate from the BinarySecurityToken of a signed envelope and verifies the body with it, and
 * rejects a tampered body at its digest.
 */
public class WSProtocolSenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anEncryptedEnvelopeOfTheSenderIsDecryptedByTheReceiver() throws Exception {
		// try-with-resources closes the setup after the transaction has been rolled back.
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "ax1", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Webservices webservices = axis1();
				WebservicesMessageSecurity security = (WebservicesMessageSecurity) webservices.getMessageSecurity();
				// Encryption uses the PSE and the certificate of the setup; the community later
				// receives with that same PSE, so it holds the matching key.
				security.setPSEId(setup.pse.getId());
				security.setEncryptMessage(true);
				security.setEncryptBody(true);
				security.setEncryptionCertificateId(setup.cert.getCertificateId());
				// The shared constant is cloned, so the security settings get their own instance.
				security.setEncryptionAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.aes128_CBC.clone());
				security.setEncryptionStrength(128);
				// Routing ids give the community as sender and the partner as receiver; the same
				// bytes are later received back by the community.
				Message sent = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\">4711</po:Order>", webservices,
						RoutingId.getRoutingId("ax1community"), RoutingId.getRoutingId("ax1partner"));
				new WSProtocolSender().send(sent);
				// After sending, the message is packaged and its content is the encrypted
				// envelope, not the original order.
				assertEquals(sent.getRejectedReason(), PackagedMessageState.TYPE, sent.getCurrentStateType());
				String soap = new String(new VirtualDataInputStream(sent.getContent()).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(soap, soap.contains("CipherValue"));
				// No plaintext order element may remain anywhere in the sent envelope.
				assertFalse(soap, soap.contains("<po:Order"));

				// the community receives it from the partner, with the key of the certificate it was encrypted for
				((LocalParty) setup.community).setPseId(setup.pse.getId());
				// A one-element array, because the anonymous class below can only capture an
				// effectively final local, yet must hand the envelope back.
				org.apache.axis.Message[] envelope = new org.apache.axis.Message[1];
				Message received = receive(setup, new VirtualDataInputStream(sent.getContent()).readAllBytes(), new WSProtocolReceiver() {
					@Override
					protected boolean isSynchronousResponseExpected() {
						// MessageContext.getCurrentContext() is only set while Axis is processing,
						// so the decrypted envelope is captured here; returning super's result
						// leaves the receiver's behaviour unchanged.
						envelope[0] = MessageContext.getCurrentContext().getCurrentMessage();
						return super.isSynchronousResponseExpected();
					}
				});
				String body = envelope[0].getSOAPPartAsString();
				// The match runs up to the closing Body and Envelope tags, so the order must be
				// the whole body after decryption, with nothing left after it.
				assertTrue(body, body.contains("<po:Order xmlns:po=\"urn:po\">4711</po:Order></soapenv:Body></soapenv:Envelope>"));
				// Ending at the licence check is expected here and shows the envelope got past
				// decryption.
				assertEquals("The LicenseManager has not been initialized", received.getRejectedReason());
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	@Test
	public void aSignedEnvelopeOfTheSenderIsVerifiedByTheReceiver() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "ax1s", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Webservices webservices = axis1();
				WebservicesMessageSecurity security = (WebservicesMessageSecurity) webservices.getMessageSecurity();
				security.setPSEId(setup.pse.getId());
				security.setSignMessage(true);
				security.setSignBody(true);
				security.setSigningCertificateId(setup.cert.getCertificateId());
				// SHA-256 is the digest of the signature, cloned from the shared constant.
				security.setDigestAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.sha256.clone());
				Message sent = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\">4711</po:Order>", webservices,
						RoutingId.getRoutingId("ax1scommunity"), RoutingId.getRoutingId("ax1spartner"));
				new WSProtocolSender().send(sent);
				String soap = new String(new VirtualDataInputStream(sent.getContent()).readAllBytes(), StandardCharsets.UTF_8);

				// the community receives it and knows the envelope's sender, itself, by the signing certificate
				((LocalParty) setup.community).setPseId(setup.pse.getId());
				// Trust in the PSE and the certificate on the community party are set only now,
				// after sending.
				setup.pse.addTrustedCertificate(setup.cert.getCertificateId());
				setup.community.addCertificateId(setup.cert.getCertificateId());
				Message received = receive(setup, soap.getBytes(StandardCharsets.UTF_8), new WSProtocolReceiver());
				assertEquals("The LicenseManager has not been initialized", received.getRejectedReason());
				// Both sides are compared as strings; String.valueOf turns a missing certificate
				// id into "null", so a mismatch shows plainly.
				assertEquals(setup.cert.getCertificateId().toString(),
						String.valueOf(received.getCurrentPackagingState().getSigningCertificateId()));

				// The body is altered after signing, so the reason has to come from the digest
				// check and not from the licence check.
				String reason = receive(setup, soap.replace("4711", "4712").getBytes(StandardCharsets.UTF_8),
						new WSProtocolReceiver()).getRejectedReason();
				assertTrue(reason, reason.contains("The digest value does not match"));
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	/**
	 * Returns a new Webservices each call, with the Axis 1 send and receive handler files set.
	 */
	private static Webservices axis1() {
		Webservices webservices = new Webservices();
		webservices.setWsddSendConfigFile(SwitchToAxis1.SEND_HANDLER);
		webservices.setWsddReceiveConfigFile(SwitchToAxis1.RECEIVE_HANDLER);
		return webservices;
	}

	/** The envelope, received by the community from the partner at a file-system pickup. */
	private static Message receive(SignedSendSetup setup, byte[] envelope, WSProtocolReceiver receiver) throws Exception {
		// Passed as text/xml, with axis1() as the protocol settings of the received message.
		Message received = setup.receivedMessage(new FileSystemExchangePoint(), axis1(), new VirtualData(envelope), "text/xml");
		// The outcome is read from the Message's state afterwards; the return value of receive is
		// not needed here.
		receiver.receive(received);
		return received;
	}
}
