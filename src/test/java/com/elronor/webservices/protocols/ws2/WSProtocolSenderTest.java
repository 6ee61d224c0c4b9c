package com.elronor.webservices.protocols.ws2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedRequestState;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;

import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PK-22 on Derby: a consumed message from a community to a partner goes through the Axis2 sender,
 * with the install's axis2.xml (Rampart engaged), into a SOAP envelope addressed to the partner
 * whose body is signed with the key of a PSE. PK-22 in: the receiver dispatches such an envelope,
 * signed and encrypted, to the repository's ExchangeService and unpackages its body, and so it
 * does with axis2Integration.xml at a back-end application's pickup.
 */
public class WSProtocolSenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aConsumedMessageIsPackagedIntoASignedSoapEnvelope() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "ws", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Webservices webservices = new Webservices();
				signBody(webservices, setup);
				Message message = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\"/>", webservices,
						RoutingId.getRoutingId("wscommunity"), RoutingId.getRoutingId("wspartner"));

				new WSProtocolSender().send(message);
				assertEquals(PackagedMessageState.TYPE, message.getCurrentStateType());
				String soap = new String(new VirtualDataInputStream(message.getContent()).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(soap, soap.contains("<wsa:To>wspartner</wsa:To>"));
				assertTrue(soap, soap.contains("<ds:SignatureValue>"));
				assertTrue(soap, soap.contains("<po:Order xmlns:po=\"urn:po\""));
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	@Test
	public void aSignedEncryptedEnvelopeOfTheSenderIsUnpackagedByTheReceiver() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "wsr", null)) {
			setup.validationActionTree();
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Webservices webservices = new Webservices();
				WebservicesMessageSecurity security = signBody(webservices, setup);
				security.setEncryptMessage(true);
				security.setEncryptBody(true);
				security.setEncryptionCertificateId(setup.cert.getCertificateId());
				security.setEncryptionAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.aes128_CBC.clone());
				security.setEncryptionStrength(128);
				Message sent = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\"/>", webservices,
						RoutingId.getRoutingId("wsrcommunity"), RoutingId.getRoutingId("wsrpartner"));
				new WSProtocolSender().send(sent);

				// the community receives it from the partner, whose signing certificate it trusts
				((LocalParty) setup.community).setPseId(setup.pse.getId());
				setup.pse.addTrustedCertificate(setup.cert.getCertificateId());
				setup.partner.addCertificateId(setup.cert.getCertificateId());
				Message received = receive(setup, sent, null);
				assertEquals(received.getRejectedReason(), UnpackagedRequestState.TYPE, received.getCurrentStateType());
				String payload = new String(new VirtualDataInputStream(received.getContent()).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(payload, payload.startsWith("<po:Order xmlns:po=\"urn:po\""));
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	@Test
	public void anEnvelopeOfABackEndApplicationIsUnpackagedWithTheIntegrationConfiguration() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "wsi", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Message sent = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\"/>", new Webservices(),
						RoutingId.getRoutingId("wsicommunity"), RoutingId.getRoutingId("wsipartner"));
				new WSProtocolSender().send(sent);
				Message received = receive(setup, sent, Webservices.DEFAULT_INTEGRATION_RECEIVE_HANDLER_CONFIG);
				assertEquals(received.getRejectedReason(), UnpackagedRequestState.TYPE, received.getCurrentStateType());
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	/** The sent envelope, received by the community at a file-system pickup (an integration one where a configuration is named). */
	private static Message receive(SignedSendSetup setup, Message sent, String integrationConfig) throws Exception {
		FileSystemExchangePoint in = new FileSystemExchangePoint();
		in.setOwningParty(setup.community);
		in.setIntegration(integrationConfig != null);
		Webservices inbound = new Webservices();
		inbound.setExchangePoint(in);
		inbound.addOwningParty(setup.community);
		if (integrationConfig != null) inbound.setWsddReceiveConfigFile(integrationConfig);
		PersistenceUtil.currentEntityManager().persist(inbound);
		Message received = new Message(null);
		received.setSenderAndReceiverParties(setup.partner, setup.community);
		received.setConsumptionExchangePoint(in);
		received.setConsumingState();
		received.setDirection("Inbound");
		received.setContent(new VirtualData(new VirtualDataInputStream(sent.getContent()).readAllBytes()));
		received.setContentMimeType("text/xml");
		received.setConsumedState();
		received.setType(1);
		new WSProtocolReceiver().receive(received);
		return received;
	}

	private static WebservicesMessageSecurity signBody(Webservices webservices, SignedSendSetup setup) {
		WebservicesMessageSecurity security = (WebservicesMessageSecurity) webservices.getMessageSecurity();
		security.setPSEId(setup.pse.getId());
		security.setSignMessage(true);
		security.setSignBody(true);
		security.setSigningCertificateId(setup.cert.getCertificateId());
		security.setDigestAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.sha256.clone());
		return security;
	}
}
