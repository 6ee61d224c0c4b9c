package com.elronor.test;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.VirtualData;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * What a protocol sender's signed send takes on Derby, for the sender tests: the node's schemas and
 * membership, Crossworks with its key store in the test's folder, a PSE holding an RSA key that
 * keytool makes, and a community and a partner stored, each with a routing id of its name. close()
 * gives the JVM back its own security providers, which Crossworks replaced, and resets the action
 * tree that a receiver test sets.
 */
public class SignedSendSetup implements AutoCloseable {

	private final Provider[] jvmProviders = Security.getProviders();
	public final PSE pse;
	public final PersonalX509Certificate cert;
	public final Party community;
	public final Party partner;

	public SignedSendSetup(File folder, String name, String routingIdType) throws Exception {
		GeneratedConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		Crossworks.getInstance().initialize();
		try {
			File keys = new File(folder, "keys");
			keys.mkdirs();
			Crossworks.getInstance().getProperties().setKeyStoreDirectory(keys.getPath());
			File p12 = new File(folder, name + ".p12");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-J-Dkeystore.pkcs12.legacy",
					"-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name + ".test,O=Acme",
					"-validity", "30", "-storetype", "pkcs12", "-keystore", p12.getPath(), "-storepass", "changeit", "-keypass", "changeit")
					.redirectErrorStream(true).start();
			keytool.getInputStream().readAllBytes();
			if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
			pse = PSE.getInstance(name + " signer");
			try (FileInputStream in = new FileInputStream(p12)) {
				cert = pse.persistPersonalCertificate(new CertificateAndPrivateKey(in, "changeit"));
			}
			PartyManager parties = PartyManagerFactory.getPartyManager();
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			community = party(parties.createLocalParty(), name + "community", routingIdType, store);
			partner = party(parties.createRemoteParty(), name + "partner", routingIdType, store);
			store.getTransaction().commit();
		} catch (Exception | Error e) {
			close();
			throw e;
		}
	}

	/** The stored messages that a server or pickup dispatched on the exchange point. */
	public static List<Message> receivedAt(ExchangePoint exchangePoint) {
		LegacyQuery<Message> query = PersistenceUtil.<Message>createLegacyQuery(PersistenceUtil.createEntityManager(), Message.class);
		List<Message> received = query.execute();
		received.removeIf(m -> m.getConsumptionExchangePoint() == null || !exchangePoint.getIdentity().equals(m.getConsumptionExchangePoint().getIdentity()));
		return received;
	}

	public static Party party(Party party, String name, String routingIdType, EntityManager store) {
		party.setPartyName(name);
		party.addRoutingId(new RoutingId(routingIdType, name));
		Contact contact = new Contact();
		contact.setName(name);
		party.setContact(contact);
		store.persist(party);
		party.getId();
		return party;
	}

	/** A consumed message from the community to the partner over the protocol, as a sender takes it. */
	public Message consumedMessage(String content, BusinessProtocol protocol, RoutingId sender, RoutingId receiver) {
		Message message = new Message(null);
		message.setSenderAndReceiverParties(community, partner);
		message.setContent(new VirtualData(content.getBytes(StandardCharsets.UTF_8)));
		message.setContentMimeType("text/xml");
		BinaryCollaboration collaboration = new BinaryCollaboration();
		collaboration.setSender(sender);
		collaboration.setReceiver(receiver);
		collaboration.setBusinessProtocol(protocol);
		message.setBinaryCollaboration(collaboration);
		FileSystemExchangePoint in = new FileSystemExchangePoint();
		in.setFriendlyName("in");
		message.setConsumptionExchangePoint(in);
		message.setConsumingState();
		message.setConsumedState();
		return message;
	}

	/**
	 * A message that the community consumes from the partner at the pickup, bound to the inbound
	 * protocol of the community, as a receiver takes it.
	 */
	public Message receivedMessage(FileSystemExchangePoint in, BusinessProtocol inbound, VirtualData content, String mimeType) {
		in.setOwningParty(community);
		inbound.setExchangePoint(in);
		inbound.addOwningParty(community);
		PersistenceUtil.currentEntityManager().persist(inbound);
		Message received = new Message(null);
		received.setSenderAndReceiverParties(partner, community);
		received.setConsumptionExchangePoint(in);
		received.setConsumingState();
		received.setDirection("Inbound");
		received.setContent(content);
		received.setContentMimeType(mimeType);
		received.setConsumedState();
		received.setType(1);
		return received;
	}

	/** The protocol's message security signs the body with the PSE's key, digested with SHA-256. */
	public WebservicesMessageSecurity signBody(Webservices webservices) {
		WebservicesMessageSecurity security = (WebservicesMessageSecurity) webservices.getMessageSecurity();
		security.setPSEId(pse.getId());
		security.setSignMessage(true);
		security.setSignBody(true);
		security.setSigningCertificateId(cert.getCertificateId());
		security.setDigestAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.sha256.clone());
		return security;
	}

	/** The action tree a receiver runs: its message validation only. */
	public void validationActionTree() {
		ActionNode root = new ActionNode("root");
		root.addChildNode(new ActionNode("MessageValidation"));
		ActionManager.getInstance().setNewActionTree(root, false);
	}

	@Override
	public void close() {
		ActionManager.resetInstance();
		Crossworks.resetInstance();
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}
}
