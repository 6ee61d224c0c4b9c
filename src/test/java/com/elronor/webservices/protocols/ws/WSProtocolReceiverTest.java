package com.elronor.webservices.protocols.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PK-21 on Derby: with the Axis 1 handler files that SwitchToAxis1 sets, the receiver's handler
 * chain reads the signer's certificate from the BinarySecurityToken of an envelope that the sender
 * signed and verifies the body with it before the reply to the request meets the licence; a
 * tampered body is rejected at its digest.
 */
public class WSProtocolReceiverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aSignedEnvelopeOfTheSenderIsVerifiedByTheReceiver() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "ax1s", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Webservices webservices = new Webservices();
				webservices.setWsddSendConfigFile(SwitchToAxis1.SEND_HANDLER);
				WebservicesMessageSecurity security = (WebservicesMessageSecurity) webservices.getMessageSecurity();
				security.setPSEId(setup.pse.getId());
				security.setSignMessage(true);
				security.setSignBody(true);
				security.setSigningCertificateId(setup.cert.getCertificateId());
				security.setDigestAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.sha256.clone());
				Message sent = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\">4711</po:Order>", webservices,
						RoutingId.getRoutingId("ax1scommunity"), RoutingId.getRoutingId("ax1spartner"));
				new WSProtocolSender().send(sent);
				String soap = new String(new VirtualDataInputStream(sent.getContent()).readAllBytes(), StandardCharsets.UTF_8);

				// the community receives it and knows the envelope's sender, itself, by the signing certificate
				((LocalParty) setup.community).setPseId(setup.pse.getId());
				setup.pse.addTrustedCertificate(setup.cert.getCertificateId());
				setup.community.addCertificateId(setup.cert.getCertificateId());
				Message received = receive(setup, soap);
				assertEquals("The LicenseManager has not been initialized", received.getRejectedReason());
				assertEquals(setup.cert.getCertificateId().toString(),
						String.valueOf(received.getCurrentPackagingState().getSigningCertificateId()));

				String reason = receive(setup, soap.replace("4711", "4712")).getRejectedReason();
				assertTrue(reason, reason.contains("The digest value does not match"));
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	/** The envelope, received by the community from the partner at a file-system pickup. */
	private static Message receive(SignedSendSetup setup, String soap) throws Exception {
		FileSystemExchangePoint in = new FileSystemExchangePoint();
		in.setOwningParty(setup.community);
		Webservices inbound = new Webservices();
		inbound.setWsddReceiveConfigFile(SwitchToAxis1.RECEIVE_HANDLER);
		inbound.setExchangePoint(in);
		inbound.addOwningParty(setup.community);
		PersistenceUtil.currentEntityManager().persist(inbound);
		Message received = new Message(null);
		received.setSenderAndReceiverParties(setup.partner, setup.community);
		received.setConsumptionExchangePoint(in);
		received.setConsumingState();
		received.setDirection("Inbound");
		received.setContent(new VirtualData(soap.getBytes(StandardCharsets.UTF_8)));
		received.setContentMimeType("text/xml");
		received.setConsumedState();
		received.setType(1);
		new WSProtocolReceiver().receive(received);
		return received;
	}
}
