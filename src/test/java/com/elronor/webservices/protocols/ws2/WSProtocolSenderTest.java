package com.elronor.webservices.protocols.ws2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.RoutingId;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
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
 * whose body is signed with the key of a PSE.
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
				WebservicesMessageSecurity security = (WebservicesMessageSecurity) webservices.getMessageSecurity();
				security.setPSEId(setup.pse.getId());
				security.setSignMessage(true);
				security.setSignBody(true);
				security.setSigningCertificateId(setup.cert.getCertificateId());
				security.setDigestAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.sha256.clone());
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
}
