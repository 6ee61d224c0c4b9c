package com.elronor.webservices.protocols.ws2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.GeneratedConf;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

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

	private static Party party(Party party, String name, EntityManager store) {
		party.setPartyName(name);
		party.addRoutingId(new RoutingId(null, name));
		Contact contact = new Contact();
		contact.setName(name);
		party.setContact(contact);
		store.persist(party);
		party.getId();
		return party;
	}

	@Test
	public void aConsumedMessageIsPackagedIntoASignedSoapEnvelope() throws Exception {
		GeneratedConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		Provider[] jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
		Crossworks.getInstance().getProperties().setKeyStoreDirectory(tmp.newFolder("keys").getPath());
		try {
			File p12 = new File(tmp.getRoot(), "ws.p12");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-J-Dkeystore.pkcs12.legacy",
					"-genkeypair", "-alias", "ws", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=ws.test,O=Acme", "-validity", "30",
					"-storetype", "pkcs12", "-keystore", p12.getPath(), "-storepass", "changeit", "-keypass", "changeit")
					.redirectErrorStream(true).start();
			keytool.getInputStream().readAllBytes();
			assertEquals(0, keytool.waitFor());
			PSE pse = PSE.getInstance("ws signer");
			PersonalX509Certificate cert;
			try (FileInputStream in = new FileInputStream(p12)) {
				cert = pse.persistPersonalCertificate(new CertificateAndPrivateKey(in, "changeit"));
			}

			PartyManager parties = PartyManagerFactory.getPartyManager();
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			Party community = party(parties.createLocalParty(), "wscommunity", store);
			Party partner = party(parties.createRemoteParty(), "wspartner", store);
			store.getTransaction().commit();

			store.getTransaction().begin();
			try {
				Message message = new Message(null);
				message.setSenderAndReceiverParties(community, partner);
				message.setContent(new VirtualData("<po:Order xmlns:po=\"urn:po\"/>".getBytes(StandardCharsets.UTF_8)));
				message.setContentMimeType("text/xml");
				Webservices webservices = new Webservices();
				WebservicesMessageSecurity security = (WebservicesMessageSecurity) webservices.getMessageSecurity();
				security.setPSEId(pse.getId());
				security.setSignMessage(true);
				security.setSignBody(true);
				security.setSigningCertificateId(cert.getCertificateId());
				security.setDigestAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.sha256.clone());
				BinaryCollaboration collaboration = new BinaryCollaboration();
				collaboration.setSender(RoutingId.getRoutingId("wscommunity"));
				collaboration.setReceiver(RoutingId.getRoutingId("wspartner"));
				collaboration.setBusinessProtocol(webservices);
				message.setBinaryCollaboration(collaboration);
				FileSystemExchangePoint in = new FileSystemExchangePoint();
				in.setFriendlyName("in");
				message.setConsumptionExchangePoint(in);
				message.setConsumingState();
				message.setConsumedState();

				new WSProtocolSender().send(message);
				assertEquals(PackagedMessageState.TYPE, message.getCurrentStateType());
				String soap = new String(new VirtualDataInputStream(message.getContent()).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(soap, soap.contains("<wsa:To>wspartner</wsa:To>"));
				assertTrue(soap, soap.contains("<ds:SignatureValue>"));
				assertTrue(soap, soap.contains("<po:Order xmlns:po=\"urn:po\""));
			} finally {
				store.getTransaction().rollback();
			}
		} finally {
			// Crossworks replaced the JVM's providers
			Crossworks.resetInstance();
			for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
			for (Provider p : jvmProviders) Security.addProvider(p);
		}
	}
}
