package com.elronor.webservices.protocols.as4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageValidationConfig;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.RejectedMessageState;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedRequestState;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.actions.MessageEncryptedCheckAction;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.GeneratedConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.ws.PayloadLocation;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Derby: a consumed message from a community to a partner whose AS4 delivery is its
 * default is packaged by the AS4 sender, with the install's axis2_as4.xml, into a SOAP 1.2
 * envelope whose eb:Messaging header is valid against the ebMS 3 header schema of the install.
 */
public class AS4ProtocolSenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aUserMessageHeaderIsValidAgainstTheEbms3Schema() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "as4", "urn:test:party")) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				validateMessagingHeader(send(setup, new AS4(), "as4community", "as4partner"));
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	/** A payload schema given by its location alone, its namespace and version being optional, is named in its PartInfo. */
	@Test
	public void aPayloadSchemaGivenByItsLocationAloneIsNamedInTheHeader() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "as4v", "urn:test:party")) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				String soap = send(setup, new AS4(), "as4vcommunity", "as4vpartner",
						"ebXML.Payload.SchemaLocation1", "http://example.com/po.xsd");
				assertTrue(soap, soap.contains("<eb:Schema location=\"http://example.com/po.xsd\""));
				validateMessagingHeader(soap);
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	/**
	 * Signed SwA: with the payload as an attachment and only the attachments chosen for signing
	 * (which Rampart 1.4 leaves unsigned), the envelope still carries eb:Messaging, signed, and the
	 * community's AS4 receiver verifies it and refuses it with a changed eb:Action.
	 */
	@Test
	public void anSwaMessageSignedWithoutItsBodyKeepsItsSignedMessagingHeader() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "as4s", "urn:test:party")) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				AS4 as4 = new AS4();
				as4.setPayloadLocation(PayloadLocation.ATTACHMENT);
				WebservicesMessageSecurity security = (WebservicesMessageSecurity) as4.getMessageSecurity();
				security.setPSEId(setup.pse.getId());
				security.setSignMessage(true);
				security.setSignAttachments(true);
				security.setSigningCertificateId(setup.cert.getCertificateId());
				security.setDigestAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.sha256.clone());
				// from the partner to the community, so that the community of this store receives it
				String soap = send(setup, as4, "as4spartner", "as4scommunity");
				assertTrue(soap, soap.contains("<ds:SignatureValue>"));
				validateMessagingHeader(soap);

				((LocalParty) setup.community).setPseId(setup.pse.getId());
				setup.pse.addTrustedCertificate(setup.cert.getCertificateId());
				setup.partner.addCertificateId(setup.cert.getCertificateId());
				setup.validationActionTree();
				// the attachment goes unencrypted (Rampart 1.4), so the community does not ask for encryption
				MessageValidationConfig.getMessageValidationNode(ActionManager.getInstance().getActionTree(),
						setup.community.getObjectIdAsString()).addAction(new MessageEncryptedCheckAction(false));
				Message received = receivedMessage(setup, soap);
				try {
					new AS4ProtocolReceiver().receive(received);
					fail("the payload's handling meets the licence");
				} catch (IllegalStateException licence) {
					assertEquals("The LicenseManager has not been initialized", licence.getMessage());
				}
				assertEquals(received.getRejectedReason(), UnpackagedRequestState.TYPE, received.getCurrentStateType());
				assertEquals("order", received.getMetadata("Action"));

				Message changed = receivedMessage(setup, soap.replace("<eb:Action>order<", "<eb:Action>cancel<"));
				new AS4ProtocolReceiver().receive(changed);
				assertEquals(RejectedMessageState.TYPE, changed.getCurrentStateType());
				assertEquals("The signature or decryption was invalid", changed.getMetadata("ebXML.Error.Description"));
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	/** The envelope that the AS4 sender packages for a consumed message to the partner over the protocol, with the given From and To (and metadata, name then value). */
	private static String send(SignedSendSetup setup, AS4 as4, String from, String to, String... metadata) throws Exception {
		EntityManager store = PersistenceUtil.currentEntityManager();
		setup.community.setEnabled(true);
		setup.partner.setEnabled(true);
		setup.partner.addBusinessProtocol(as4);
		AS4HttpExchangePoint exchange = new AS4HttpExchangePoint();
		exchange.setUrl("http://localhost/as4");
		exchange.setEnabled(true);
		as4.setExchangePoint(exchange);
		as4.setEnabled(true);
		store.persist(as4);
		store.persist(exchange);
		Message message = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\"/>", as4,
				RoutingId.getRoutingId(setup.community.getPartyName()), RoutingId.getRoutingId(setup.partner.getPartyName()));
		message.setType(1);
		message.setMetadata("SenderRoutingId", from);
		message.setMetadata("ReceiverRoutingId", to);
		message.setMetadata("FromRole", "urn:test:buyer");
		message.setMetadata("ToRole", "urn:test:seller");
		message.setMetadata("Service", "urn:test:orders");
		message.setMetadata("Action", "order");
		for (int i = 0; i < metadata.length; i += 2) message.setMetadata(metadata[i], metadata[i + 1]);

		new AS4ProtocolSender().send(message);
		assertEquals(message.getRejectedReason(), PackagedMessageState.TYPE, message.getCurrentStateType());
		return new String(new VirtualDataInputStream(message.getContent()).readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void validateMessagingHeader(String soap) throws Exception {
		Matcher messaging = Pattern.compile("<eb:Messaging .*</eb:Messaging>", Pattern.DOTALL).matcher(soap);
		assertEquals(soap, true, messaging.find());
		File schemas = new File(GeneratedConf.conf(), "ebXML/schemas");
		String[] names = {"xml.xsd", "xmldsig-core-schema.xsd", "xlink.xsd", "soap-1_1.xsd", "soap-1_2.xsd", "ebms-header-3_0-200704.xsd"};
		Source[] header = new Source[names.length];
		for (int i = 0; i < names.length; i++) header[i] = new StreamSource(new File(schemas, names[i]));
		// the header as it stands in the envelope, with the SOAP namespace of its mustUnderstand
		String element = messaging.group().replaceFirst("<eb:Messaging ",
				"<eb:Messaging xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" ");
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(header).newValidator()
				.validate(new StreamSource(new StringReader(element)));
	}

	/** The envelope as the community's AS4 exchange point consumes it from the partner. */
	private static Message receivedMessage(SignedSendSetup setup, String soap) {
		return setup.receivedMessage(new FileSystemExchangePoint(), new AS4(),
				new VirtualData(soap.getBytes(StandardCharsets.UTF_8)), "multipart/related");
	}
}
