package com.elronor.businessprotocols.cxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.CXML;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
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
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.GeneratedConf;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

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
 * PK-25 on Derby: a cXML order request that the sender packages with its signature (the cXML
 * signature profile, RSA key of a PSE) is verified by the receiver's unpackager against that PSE.
 */
public class CXMLSignatureTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Party party(Party party, String name, EntityManager store) {
		party.setPartyName(name);
		party.addRoutingId(new RoutingId("NetworkId", name));
		Contact contact = new Contact();
		contact.setName(name);
		party.setContact(contact);
		store.persist(party);
		party.getId();
		return party;
	}

	@Test
	public void aSignedCXMLRequestIsVerifiedByTheUnpackager() throws Exception {
		GeneratedConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		Provider[] jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
		Crossworks.getInstance().getProperties().setKeyStoreDirectory(tmp.newFolder("keys").getPath());
		try {
			File p12 = new File(tmp.getRoot(), "cxml.p12");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-J-Dkeystore.pkcs12.legacy",
					"-genkeypair", "-alias", "cxml", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=cxml.test,O=Acme", "-validity", "30",
					"-storetype", "pkcs12", "-keystore", p12.getPath(), "-storepass", "changeit", "-keypass", "changeit")
					.redirectErrorStream(true).start();
			keytool.getInputStream().readAllBytes();
			assertEquals(0, keytool.waitFor());
			PSE pse = PSE.getInstance("cxml signer");
			PersonalX509Certificate cert;
			try (FileInputStream in = new FileInputStream(p12)) {
				cert = pse.persistPersonalCertificate(new CertificateAndPrivateKey(in, "changeit"));
			}

			PartyManager parties = PartyManagerFactory.getPartyManager();
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			Party buyer = party(parties.createLocalParty(), "cxmlbuyer", store);
			Party supplier = party(parties.createRemoteParty(), "cxmlsupplier", store);
			store.getTransaction().commit();

			store.getTransaction().begin();
			try {
				Message message = new Message(null);
				message.setSenderAndReceiverParties(buyer, supplier);
				message.setContent(new VirtualData(("<cXML><Header><From><Credential domain=\"NetworkId\"><Identity>cxmlbuyer</Identity>"
						+ "</Credential></From><To><Credential domain=\"NetworkId\"><Identity>cxmlsupplier</Identity></Credential></To>"
						+ "<Sender/></Header><Request><OrderRequest/></Request></cXML>").getBytes(StandardCharsets.UTF_8)));
				message.setContentMimeType("text/xml");
				CXML cxml = new CXML();
				MessageSecurity security = cxml.getMessageSecurity();
				security.setSignMessage(true);
				security.setSigningCertificateId(cert.getCertificateId());
				security.setDigestAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.sha1.clone());
				BinaryCollaboration collaboration = new BinaryCollaboration();
				collaboration.setSender(RoutingId.getRoutingId("cxmlbuyer", "NetworkId"));
				collaboration.setReceiver(RoutingId.getRoutingId("cxmlsupplier", "NetworkId"));
				collaboration.setBusinessProtocol(cxml);
				message.setBinaryCollaboration(collaboration);
				FileSystemExchangePoint in = new FileSystemExchangePoint();
				in.setFriendlyName("in");
				message.setConsumptionExchangePoint(in);
				message.setConsumingState();
				message.setConsumedState();

				new CXMLProtocolSender().send(message);
				assertEquals(PackagedMessageState.TYPE, message.getCurrentStateType());
				String packaged = new String(new VirtualDataInputStream(message.getContent()).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(packaged, packaged.contains("<ds:SignatureValue>"));

				Message received = new Message(null);
				received.setContent(message.getContent());
				CXMLUnpackager unpackager = new CXMLUnpackager(received);
				unpackager.parseMimeMessage(new StreamingMimeMessage(new VirtualDataInputStream(received.getContent())), received.getContent());
				unpackager.setPSE(pse);
				unpackager.validateCXMLSignature();
				unpackager.verifySignature(null);
				assertEquals(cert.getCertificateId(), unpackager.getCertificateId());
				assertEquals("http://www.w3.org/2000/09/xmldsig#rsa-sha1", unpackager.getSignatureAlgo());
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
