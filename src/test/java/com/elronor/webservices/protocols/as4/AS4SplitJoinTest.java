/*
 * Tests two sides of AS4 message splitting. The first test puts a SOAP 1.2 envelope, with an
 * eb:Messaging header and one attachment, into the current Axis message context. The
 * non-repudiation manager then records data for an outbound split message, which must hold the
 * attachment's SHA-1 digest and references to both the attachment and the header. The other two
 * tests share a helper: it configures a signed SwA delivery, packages a 40-line order, and cuts
 * the MIME content into two fragments by hand through the fragment processor's private metadata
 * method. Each fragment is sent and fed back to the receiver, checking verification, group closing
 * and the joined octets.
 */
package com.elronor.webservices.protocols.as4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageValidationConfig;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.ProtocolMsgCreatedState;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.WaitingProcessingState;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.actions.MessageEncryptedCheckAction;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.ws.PayloadLocation;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.persistence.EntityManager;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.context.MessageContext;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Split: the sender of a signed SwA message that its protocol splits records, in the
 * current Axis message context, the non-repudiation data of the whole message, a digest of each
 * attachment by the SwA profile's attachment content transform (its raw octets) and of the
 * eb:Messaging header; each fragment of such a message goes out signed, and the receiver verifies
 * it and closes the group with the last one, whose fragments hold the source's octets in order.
 */
public class AS4SplitJoinTest {

	private static final String EB = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void noCurrentContext() {
		// The current message context is static, so clearing it keeps the context set by the first
		// test from reaching later tests.
		MessageContext.setCurrentMessageContext(null);
	}

	@Test
	public void aSplitMessageRecordsTheDigestOfItsAttachmentOctets() throws Exception {
		// The payload contains a CRLF, so the expected digest is that of these exact octets; any
		// change to line endings before hashing would no longer match.
		byte[] payload = "<po:Order xmlns:po=\"urn:po\">\r\n</po:Order>".getBytes(StandardCharsets.UTF_8);
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		MessageContext context = new MessageContext();
		SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
		SOAPEnvelope envelope = factory.getDefaultEnvelope();
		SOAPHeaderBlock messaging = envelope.getHeader().addHeaderBlock("Messaging", factory.createOMNamespace(EB, "eb"));
		// This wsu:Id is the target of the recorded header reference, which appears as
		// URI="#ebMessaging".
		messaging.addAttribute("Id", "ebMessaging", factory.createOMNamespace(AS4Util.createWSUName("Id").getNamespaceURI(), "wsu"));
		context.setEnvelope(envelope);
		context.addAttachment("part1@test", new DataHandler(new ByteArrayDataSource(payload, "text/xml")));
		context.setProperty("enableSwA", "true");
		MessageContext.setCurrentMessageContext(context);

		Message message = new Message(null);
		message.setDirection("Outbound");
		// An outbound direction and SplitMessage set to true select the split case. The PartInfo
		// href in the UserMessage names the attachment by its content id, part1@test.
		message.setMetadata("SplitMessage", "true");
		message.setMetadata("UserMessage", "<eb:UserMessage xmlns:eb=\"" + EB + "\"><eb:PartyInfo><eb:From/><eb:To/></eb:PartyInfo>"
				+ "<eb:PayloadInfo><eb:PartInfo href=\"cid:part1@test\"/></eb:PayloadInfo></eb:UserMessage>");
		new NonRepudiationManager(context, message).setNonRepudiationMetadata();

		String nrr = message.getMetadata("NonRepudiationInformation");
		// SHA-1 over the stored payload bytes, Base64-encoded, is the digest the recorded data
		// must contain.
		String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(payload));
		assertTrue(nrr, nrr.contains("URI=\"cid:part1@test\"") && nrr.contains(digest) && nrr.contains("URI=\"#ebMessaging\""));
	}

	@Test
	public void theSignedFragmentsOfASplitMessageAreVerifiedAndCloseTheirGroup() throws Exception {
		sendAndJoinSignedFragments("frag", true);
	}

	/** With the attachments alone chosen for signing, the second fragment (no eb:Messaging) is signed by its mf:MessageFragment too. */
	@Test
	public void fragmentsSignedWithoutTheirBodyAreVerifiedAndCloseTheirGroup() throws Exception {
		sendAndJoinSignedFragments("fraga", false);
	}

	private void sendAndJoinSignedFragments(String name, boolean signBody) throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), name, "urn:test:party")) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				setup.community.setEnabled(true);
				setup.partner.setEnabled(true);
				AS4 as4 = new AS4();
				as4.setPayloadLocation(PayloadLocation.ATTACHMENT);
				// Splitting is enabled, but the sender's own split stops at the licence check, so
				// the two fragments are built by hand below.
				as4.setShouldSplitMessage(true);
				WebservicesMessageSecurity security = (WebservicesMessageSecurity) as4.getMessageSecurity();
				security.setPSEId(setup.pse.getId());
				security.setSignMessage(true);
				security.setSignBody(signBody);
				// When signBody is true the body is signed; when false only the attachments are,
				// which is the case where the second fragment has no eb:Messaging and its signed
				// fragment header is what gets verified.
				security.setSignAttachments(!signBody);
				security.setSigningCertificateId(setup.cert.getCertificateId());
				security.setDigestAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.sha1.clone());
				setup.partner.addBusinessProtocol(as4);
				AS4HttpExchangePoint exchange = new AS4HttpExchangePoint();
				exchange.setUrl("http://localhost/as4");
				exchange.setEnabled(true);
				as4.setExchangePoint(exchange);
				as4.setEnabled(true);
				store.persist(as4);
				store.persist(exchange);
				((LocalParty) setup.community).setPseId(setup.pse.getId());
				// The receiving community gets the PSE, trust in the certificate, and the
				// certificate on the partner, so the receiver can verify what the partner signed.
				setup.pse.addTrustedCertificate(setup.cert.getCertificateId());
				setup.partner.addCertificateId(setup.cert.getCertificateId());
				setup.validationActionTree();
				// Adds an encryption check set to false to the community's validation node, since
				// the fragments are signed but not encrypted.
				MessageValidationConfig.getMessageValidationNode(ActionManager.getInstance().getActionTree(),
						setup.community.getObjectIdAsString()).addAction(new MessageEncryptedCheckAction(false));
				StringBuilder order = new StringBuilder("<po:Order xmlns:po=\"urn:po\">");
				// Forty lines make the MIME content larger than the 1024 octets of the first
				// fragment, so a second fragment is needed.
				for (int i = 0; i < 40; i++) order.append("<po:Line n=\"").append(i).append("\">widget</po:Line>\n");
				Message source = setup.consumedMessage(order + "</po:Order>", as4, RoutingId.getRoutingId(name + "community"),
						RoutingId.getRoutingId(name + "partner"));
				source.setType(1);
				// looped back: the message goes out from the partner to the community, whose receiver takes it
				source.setMetadata("SenderRoutingId", name + "partner");
				source.setMetadata("ReceiverRoutingId", name + "community");
				source.setMetadata("FromRole", "urn:test:buyer");
				source.setMetadata("ToRole", "urn:test:seller");
				source.setMetadata("Service", "urn:test:orders");
				source.setMetadata("Action", "order");
				source.setMetadata("FragmentSize", "1");
				// the sender packages the source for splitting; its split meets the licence in the
				// first fragment's half-set party pair, and the fragments are made behind that call
				new AS4ProtocolSender() {
					@Override
					protected void handleSendException(Message message, Exception exception) {
						// The expected licence failure is checked here instead of failing the
						// send, so the packaged source content is still there to read.
						assertEquals("The LicenseManager has not been initialized", exception.getCause().getMessage());
					}
				}.send(source);
				// The packaged source is read as MIME; its content stream gives the octets that
				// the fragments carry and that the joined result must equal.
				StreamingMimeMessage mime = new StreamingMimeMessage(new VirtualDataInputStream(source.getContent()));
				byte[] octets = mime.getContentStream().readAllBytes();
				// The private fragmentCount and messageSize are set by reflection to two and the
				// content length, so the private metadata method sees the values a split would
				// have set.
				AS4FragmentProcessor splitter = new AS4FragmentProcessor();
				// the counts that split keeps while it cuts the source into two fragments
				for (Object[] value : new Object[][] {{"fragmentCount", 2L}, {"messageSize", (long) octets.length}}) {
					Field field = AS4FragmentProcessor.class.getDeclaredField((String) value[0]);
					field.setAccessible(true);
					field.setLong(splitter, (Long) value[1]);
				}
				Method metadata = AS4FragmentProcessor.class.getDeclaredMethod("setFragmentMessageMetadata", Message.class,
						Message.class, String.class, int.class);
				metadata.setAccessible(true);
				ByteArrayOutputStream joined = new ByteArrayOutputStream();
				for (int num = 1; num <= 2; num++) {
					Message fragment = new Message(null);
					fragment.setSenderAndReceiverParties(source.getSenderParty(), source.getReceiverParty());
					fragment.setSenderRoutingId(source.getSenderRoutingId());
					fragment.setReceiverRoutingId(source.getReceiverRoutingId());
					fragment.setBinaryCollaboration(source.getBinaryCollaboration());
					fragment.setDirection(source.getDirection());
					// Copies the source's metadata except the names that the processor lists as
					// not copied.
					for (Metadata data : source.getCustomDataMap().values())
						if (!AS4FragmentProcessor.notCopiedMetadata.contains(data.getName())) fragment.setMetadata(data.getName(), data.getValue());
					fragment.setType(4);
					// Fragment 1 carries octets 0 through 1023 and fragment 2 the rest; for 1500
					// octets, that is 1024 and 476.
					fragment.setContent(new VirtualData(Arrays.copyOfRange(octets, num == 1 ? 0 : 1024, num == 1 ? 1024 : octets.length)));
					fragment.setRefToMessage(source);
					// Fills in the fragment's header metadata from the source, the MIME content
					// type and the fragment number.
					metadata.invoke(splitter, source, fragment, mime.getContentType(), num);
					fragment.transitionState(new ProtocolMsgCreatedState());
					store.persist(fragment);
					new AS4ProtocolSender().send(fragment);
					assertTrue(fragment.getRejectedReason(), fragment.getCurrentPackagingState().isSigned());
					String soap = new String(new VirtualDataInputStream(fragment.getContent()).readAllBytes(), StandardCharsets.UTF_8);
					assertTrue(soap, soap.contains("<ds:SignatureValue>") && soap.contains("mf:MessageFragment"));

					byte[] sent = new VirtualDataInputStream(fragment.getContent()).readAllBytes();
					// Only the second fragment is forged: an x is put after the first "GroupId>".
					// Round-tripping through ISO-8859-1 leaves every other octet unchanged, so
					// only the signed fragment header differs and verification must fail.
					if (num == 2) {
						// the fragment header is signed: a copy with another GroupId is refused
						Message forged = setup.receivedMessage(new FileSystemExchangePoint(), new AS4(), new VirtualData(new String(sent,
								StandardCharsets.ISO_8859_1).replaceFirst("GroupId>", "GroupId>x").getBytes(StandardCharsets.ISO_8859_1)),
								"multipart/related");
						new AS4ProtocolReceiver().receive(forged);
						assertEquals("The signature or decryption was invalid", forged.getMetadata("ebXML.Error.Description"));
					}
					Message received = setup.receivedMessage(new FileSystemExchangePoint(), new AS4(), new VirtualData(sent),
							"multipart/related");
					new AS4ProtocolReceiver().receive(received);
					assertEquals(received.getMetadata("ebXML.Error.Description"), "WaitingProcessing", received.getCurrentStateType());
					assertTrue(received.getCurrentPackagingState().isSigned());
					// the last fragment closes the group and schedules its join
					assertEquals(num == 2 ? "true" : null, received.getMetadata("LastFragment"));
					// Each fragment's content is read from the backup file of its
					// WaitingProcessing state and appended in order, so the final comparison
					// checks order as well as content.
					joined.write(new VirtualDataInputStream(((WaitingProcessingState) received.getState("WaitingProcessing"))
							.loadContentFromBackupFile()).readAllBytes());
				}
				assertArrayEquals(octets, joined.toByteArray());
				// Exactly one fragment processor job must be stored: the join scheduled when the
				// last fragment closed the group.
				assertEquals(1, store.createQuery("SELECT j FROM AS4FragmentProcessorJob j").getResultList().size());
			} finally {
				// the nested transactions that the licence calls cut short end with the test's own
				while (store.getTransaction().isActive()) store.getTransaction().rollback();
			}
		}
	}
}
