/*
 * Each test runs a whole send or receive path in a fresh temporary folder and builds a
 * SignedSendSetup under its own name prefix. It opens a transaction on the current EntityManager
 * and rolls it back in finally, so nothing it persists stays for the next test. Sender tests pass
 * a consumed message through WSProtocolSender and read the packaged content back as UTF-8 SOAP
 * text. Receiver tests hand that content, or a hand-built envelope, to WSProtocolReceiver through
 * receive. Reliable-messaging tests first commit an InboundSequence with storeSequence, which also
 * replaces the validation tree and opens a new transaction, then run ReliableMessagingJob or feed
 * in a TerminateSequence envelope.
 */
package com.elronor.webservices.protocols.ws2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.ActionedMessageState;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageValidationConfig;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedRequestState;
import com.elronor.collaboration.WaitingProcessingState;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.actions.MessageEncryptedCheckAction;
import com.elronor.collaboration.rules.actions.MessageSignedCheckAction;
import com.elronor.collaboration.transport.rm.InboundSequence;
import com.elronor.collaboration.transport.rm.ReliableMessagingJob;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.ws.PayloadLocation;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;

import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.apache.axis2.context.MessageContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Derby: a consumed message from a community to a partner goes through the Axis2 sender,
 * with the install's axis2.xml (Rampart engaged), into a SOAP envelope addressed to the partner
 * whose body is signed with the key of a PSE. Inbound: the receiver dispatches such an envelope,
 * signed and encrypted, to the repository's ExchangeService and unpackages its body, and so it
 * does with axis2Integration.xml at a back-end application's pickup. With WS-RM: a message of an
 * inbound sequence that rejects what follows its first gap waits, and is continued when the
 * sequence ends with a gap after it, and its job is complete only once no message of the
 * sequence waits; a sequence that the partner terminates without closing it, complete or not,
 * schedules its job.
 */
public class WSProtocolSenderTest {

	/**
	 * JUnit creates a fresh root directory for each test and deletes it afterwards; each test
	 * passes it to SignedSendSetup as its working root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aConsumedMessageIsPackagedIntoASignedSoapEnvelope() throws Exception {
		// Try-with-resources closes the setup even when an assertion fails; the prefix "ws"
		// matches the routing ids wscommunity and wspartner used below.
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "ws", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			// Everything persisted from here on is undone by the rollback in finally, so this
			// test's parties, message and states do not reach later tests.
			store.getTransaction().begin();
			try {
				Webservices webservices = new Webservices();
				// signBody configures these Webservices settings to sign the SOAP body; here the
				// security object it returns is not needed.
				setup.signBody(webservices);
				Message message = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\"/>", webservices,
						RoutingId.getRoutingId("wscommunity"), RoutingId.getRoutingId("wspartner"));

				// send packages the message in place, so its new state type and content are read
				// back from the same object.
				new WSProtocolSender().send(message);
				assertEquals(PackagedMessageState.TYPE, message.getCurrentStateType());
				// The packaged content is the whole SOAP envelope, read fully as UTF-8 so that
				// substring checks can be made; each assertion prints the envelope when it fails.
				String soap = new String(new VirtualDataInputStream(message.getContent()).readAllBytes(), StandardCharsets.UTF_8);
				// The WS-Addressing To header carries the partner's routing id text as given to
				// consumedMessage.
				assertTrue(soap, soap.contains("<wsa:To>wspartner</wsa:To>"));
				assertTrue(soap, soap.contains("<ds:SignatureValue>"));
				// Only the start of the element up to its namespace declaration is matched, so
				// attributes added after it still pass.
				assertTrue(soap, soap.contains("<po:Order xmlns:po=\"urn:po\""));
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	/** The service client of a send is removed from the shared configuration once the message is sent. */
	@Test
	public void aSendLeavesNoServiceClientInTheConfiguration() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "wss", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Message message = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\"/>", new Webservices(),
						RoutingId.getRoutingId("wsscommunity"), RoutingId.getRoutingId("wsspartner"));
				// This check needs a current MessageContext on the test thread after send; without
				// one the chained call throws NullPointerException.
				new WSProtocolSender().send(message);
				String services = MessageContext.getCurrentMessageContext().getConfigurationContext()
						.getAxisConfiguration().getServices().keySet().toString();
				// Axis2 names the anonymous service of a ServiceClient with the anonService
				// prefix, and contains also matches names that carry a suffix.
				assertFalse(services, services.contains("anonService"));
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	/** Payloads go as attachments: a payload whose packaging location is None is left out all the same. */
	@Test
	public void aPayloadPackagedAsNoneIsLeftOutOfAnAttachingSend() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "wsn", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Webservices webservices = new Webservices();
				// The location is set on the configuration for the whole send; the note below is
				// marked differently through its own metadata.
				webservices.setPayloadLocation(PayloadLocation.ATTACHMENT);
				Message message = setup.consumedMessage("<mmd/>", webservices,
						RoutingId.getRoutingId("wsncommunity"), RoutingId.getRoutingId("wsnpartner"));
				// The parent's own content is only the mmd document; the payloads travel as its
				// children.
				message.setContentMimeType("xml/mmd-ws");
				Message order = new Message(null);
				order.setContent(new VirtualData("<po:Order xmlns:po=\"urn:po\"/>".getBytes(StandardCharsets.UTF_8)));
				order.setContentMimeType("text/xml");
				Message note = new Message(null);
				note.setContent(new VirtualData("<po:Note xmlns:po=\"urn:po\"/>".getBytes(StandardCharsets.UTF_8)));
				note.setContentMimeType("text/xml");
				// This metadata is the only difference between the note and the order, so the
				// note's absence from the output comes from it alone.
				note.setMetadata("packagingLocation", "None");
				// Both payloads are attached as children of the message, the order first and then
				// the note.
				message.setParentMessageState(java.util.Arrays.asList(order, note));

				new WSProtocolSender().send(message);
				String soap = new String(new VirtualDataInputStream(message.getContent()).readAllBytes(), StandardCharsets.UTF_8);
				// The whole packaged content is searched, so the note must appear in no part at
				// all, neither in the body nor in an attachment.
				assertTrue(soap, soap.contains("<po:Order"));
				assertFalse(soap, soap.contains("<po:Note"));
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	@Test
	public void aSignedEncryptedEnvelopeOfTheSenderIsUnpackagedByTheReceiver() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "wsr", null)) {
			// This is called before the transaction begins, so whatever it sets up is in place for
			// the receive below.
			setup.validationActionTree();
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				Webservices webservices = new Webservices();
				// signBody returns the security settings it configured, so encryption is added to
				// the same object.
				WebservicesMessageSecurity security = setup.signBody(webservices);
				// Both the message and its body are encrypted for the setup's own certificate with
				// AES-128 in CBC mode, and the strength of 128 matches that key size.
				security.setEncryptMessage(true);
				security.setEncryptBody(true);
				security.setEncryptionCertificateId(setup.cert.getCertificateId());
				// Cloning keeps the settings from holding the shared static constant instance
				// itself.
				security.setEncryptionAlgorithm((AlgorithmIdentifier) AlgorithmIdentifier.aes128_CBC.clone());
				security.setEncryptionStrength(128);
				Message sent = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\"/>", webservices,
						RoutingId.getRoutingId("wsrcommunity"), RoutingId.getRoutingId("wsrpartner"));
				// After packaging, sent's content is the signed and encrypted envelope, which is
				// handed to the receiver unchanged.
				new WSProtocolSender().send(sent);

				// the community receives it from the partner, whose signing certificate it trusts
				((LocalParty) setup.community).setPseId(setup.pse.getId());
				// The same certificate signs and receives the encryption, so it is trusted in the
				// community's PSE and listed for the partner before the envelope is received.
				setup.pse.addTrustedCertificate(setup.cert.getCertificateId());
				setup.partner.addCertificateId(setup.cert.getCertificateId());
				// Passing null keeps the default receive configuration and a non-integration
				// pickup.
				Message received = receive(setup, sent.getContent(), null);
				// The rejected reason is used as the assertion message, so a failure shows why the
				// receiver rejected the message.
				assertEquals(received.getRejectedReason(), UnpackagedRequestState.TYPE, received.getCurrentStateType());
				String payload = new String(new VirtualDataInputStream(received.getContent()).readAllBytes(), StandardCharsets.UTF_8);
				// The unpackaged content is the decrypted payload itself, starting at the Order
				// element with no SOAP wrapper around it.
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
				// No signing is configured here, so the envelope is plain and the receiver needs
				// no trusted certificate for it.
				Message sent = setup.consumedMessage("<po:Order xmlns:po=\"urn:po\"/>", new Webservices(),
						RoutingId.getRoutingId("wsicommunity"), RoutingId.getRoutingId("wsipartner"));
				new WSProtocolSender().send(sent);
				// Naming a configuration makes receive use an integration pickup and set that file
				// as the WSDD receive configuration.
				Message received = receive(setup, sent.getContent(), Webservices.DEFAULT_INTEGRATION_RECEIVE_HANDLER_CONFIG);
				assertEquals(received.getRejectedReason(), UnpackagedRequestState.TYPE, received.getCurrentStateType());
			} finally {
				store.getTransaction().rollback();
			}
		}
	}

	@Test
	public void aSequenceMessageBeforeTheFirstGapContinuesWhenTheSequenceEnds() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "wsm", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				// The sequence is committed before any message arrives, and the rest of the test
				// runs in the new transaction that storeSequence begins.
				InboundSequence sequence = storeSequence(setup, "wsm", null);
				// On receipt, message 1 is held in WaitingProcessingState rather than actioned.
				Message first = receive(setup, firstOfSequence("wsm", "<po:Order xmlns:po=\"urn:po\"/>"), null);
				assertEquals(first.getRejectedReason(), WaitingProcessingState.TYPE, first.getCurrentStateType());

				// the partner closes the sequence after message 3, and message 2 never came
				sequence.setLastMessageNum(3);
				// Example: with last number 3 and only message 1 received, the first gap is at 2.
				// Message 1 lies before that gap, so the job continues it to ActionedMessageState.
				new ReliableMessagingJob(sequence).run();
				assertEquals(ActionedMessageState.TYPE, first.getCurrentStateType());
			} finally {
				// Rollback is guarded by isActive because rolling back a transaction that is not
				// active throws IllegalStateException.
				if (store.getTransaction().isActive()) store.getTransaction().rollback();
			}
		}
	}

	@Test
	public void theWaitingPayloadsOfASequenceMessageAreHandledWhenTheSequenceEnds() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "wsc", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				InboundSequence sequence = storeSequence(setup, "wsc", null);
				// With two body elements the message becomes a parent with child payloads; the
				// variable takes whichever child the Parent state's collection yields first.
				Message first = receive(setup, firstOfSequence("wsc", "<po:Order xmlns:po=\"urn:po\"/><po:Invoice xmlns:po=\"urn:po\"/>"), null);
				Message invoice = ((ParentMessageState) first.getState("Parent")).getChildren().iterator().next();
				// The child payload waits together with its sequence message.
				assertEquals(WaitingProcessingState.TYPE, invoice.getCurrentStateType());

				// Last number 1 with message 1 received leaves no gap, so the job continues the
				// waiting message and its child.
				sequence.setLastMessageNum(1);
				new ReliableMessagingJob(sequence).run();
				// The query runs on the same EntityManager, so it sees a MessageHandlerJob
				// persisted in this uncommitted transaction for the child's identity.
				LegacyQuery<MessageHandlerJob> jobs = PersistenceUtil.createLegacyQuery(store, MessageHandlerJob.class);
				jobs.appendEQ("messageId", invoice.getIdentity());
				assertTrue(jobs.findFirst() != null);
			} finally {
				if (store.getTransaction().isActive()) store.getTransaction().rollback();
			}
		}
	}

	@Test
	public void aJobIsCompleteOnlyOnceItsSequenceHasNoWaitingMessage() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "wsw", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				InboundSequence sequence = storeSequence(setup, "wsw", null);
				receive(setup, firstOfSequence("wsw", "<po:Order xmlns:po=\"urn:po\"/>"), null);
				sequence.setLastMessageNum(1);
				// Message 1 has arrived and the last number is 1, yet the message still waits, so
				// the job is not complete before it runs.
				ReliableMessagingJob job = new ReliableMessagingJob(sequence);
				assertFalse(job.isComplete());
				// run continues the waiting message; afterwards no message of the sequence waits,
				// and isComplete turns true.
				job.run();
				assertTrue(job.isComplete());
			} finally {
				if (store.getTransaction().isActive()) store.getTransaction().rollback();
			}
		}
	}

	@Test
	public void aSequenceTerminatedWithAGapSchedulesItsJob() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "wst", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				// Unlike the receive tests above, which pass null, these termination tests store
				// the anonymous WS-Addressing address as the reply-to.
				storeSequence(setup, "wst", "http://www.w3.org/2005/08/addressing/anonymous");
				// Example: no message was received and the last number is 3, so the first gap is
				// at 1 and the scheduled job takes the sequence's REJECT_FOLLOWING_FIRST_GAP
				// behaviour.
				terminate(setup, "wst", 3);
				// With no conditions, the query returns the first stored ReliableMessagingJob,
				// whichever sequence it belongs to.
				ReliableMessagingJob job = PersistenceUtil.createLegacyQuery(store, ReliableMessagingJob.class).findFirst();
				assertEquals(ReliableMessagingJob.REJECT_FOLLOWING_FIRST_GAP, job.getOperation());
			} finally {
				if (store.getTransaction().isActive()) store.getTransaction().rollback();
			}
		}
	}

	@Test
	public void aCompleteSequenceTerminatedWithoutClosingSchedulesItsJob() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "wsa", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				storeSequence(setup, "wsa", "http://www.w3.org/2005/08/addressing/anonymous");
				receive(setup, firstOfSequence("wsa", "<po:Order xmlns:po=\"urn:po\"/>"), null);
				// Example: message 1 arrived and the termination gives last number 1, so no gap
				// remains and the scheduled operation is CONTINUE_ALL rather than the
				// incomplete-sequence behaviour.
				terminate(setup, "wsa", 1);
				ReliableMessagingJob job = PersistenceUtil.createLegacyQuery(store, ReliableMessagingJob.class).findFirst();
				assertEquals(ReliableMessagingJob.CONTINUE_ALL, job.getOperation());
			} finally {
				if (store.getTransaction().isActive()) store.getTransaction().rollback();
			}
		}
	}

	@Test
	public void aSequenceTerminatedWithoutALastNumberSchedulesItsJob() throws Exception {
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "wsl", null)) {
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			try {
				storeSequence(setup, "wsl", "http://www.w3.org/2005/08/addressing/anonymous");
				// Without a LastMsgNumber element a job is still scheduled; its operation is not
				// checked here.
				terminate(setup, "wsl", null);
				assertTrue(PersistenceUtil.createLegacyQuery(store, ReliableMessagingJob.class).findFirst() != null);
			} finally {
				if (store.getTransaction().isActive()) store.getTransaction().rollback();
			}
		}
	}

	/** A WS-RM 1.1 partner terminates its sequence without closing it: its last number, if any, comes only here. */
	private static void terminate(SignedSendSetup setup, String name, Integer last) throws Exception {
		// The content is a MIME header line, a blank line and then a SOAP 1.1 envelope addressed
		// to name plus "community", with its own message id ending in -t. Its identifier must
		// equal the one storeSequence stores for the sequence to be found. Example: for "wst" and
		// 3 it carries urn:uuid:wst-sequence and LastMsgNumber 3, and for null the LastMsgNumber
		// element is left out.
		String terminate = "Content-Type: text/xml\r\n\r\n<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Header xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><wsa:To>" + name + "community</wsa:To><wsa:MessageID>urn:uuid:" + name + "-t</wsa:MessageID>"
				+ "<wsa:Action>http://docs.oasis-open.org/ws-rx/wsrm/200702/TerminateSequence</wsa:Action></soapenv:Header><soapenv:Body>"
				+ "<wsrm:TerminateSequence xmlns:wsrm=\"http://docs.oasis-open.org/ws-rx/wsrm/200702\"><wsrm:Identifier>urn:uuid:" + name + "-sequence</wsrm:Identifier>"
				+ (last == null ? "" : "<wsrm:LastMsgNumber>" + last + "</wsrm:LastMsgNumber>") + "</wsrm:TerminateSequence></soapenv:Body></soapenv:Envelope>";
		try {
			// The termination goes through the default receive configuration, the same path as
			// ordinary messages.
			receive(setup, new VirtualData(terminate.getBytes(StandardCharsets.UTF_8)), null);
		} catch (IllegalStateException licence) {
			// the reply to the partner meets the licence, after the job is scheduled
		}
	}

	/**
	 * The partner's inbound sequence, which rejects what follows its first gap, committed as the
	 * community's CreateSequenceProcessor stores it; the community then takes unsigned messages,
	 * and a new transaction is begun.
	 */
	private static InboundSequence storeSequence(SignedSendSetup setup, String name, String replyTo) {
		// The identifier "urn:uuid:" plus name plus "-sequence" is the same string that
		// firstOfSequence and terminate put into their envelopes.
		InboundSequence sequence = new InboundSequence("urn:uuid:" + name + "-sequence");
		// An empty record of received messages means no message has arrived yet.
		sequence.setReceivedMessages("");
		sequence.setIncompleteSequenceBehavior(ReliableMessagingJob.REJECT_FOLLOWING_FIRST_GAP);
		sequence.setReplyTo(replyTo);
		sequence.persist();
		// This commits the caller's transaction, so the caller must have begun one, and the
		// sequence survives the caller's later rollback.
		PersistenceUtil.currentEntityManager().getTransaction().commit();
		// The validation tree is replaced between the two transactions, and a new transaction is
		// begun for the caller's remaining work.
		takeUnsignedMessages(setup);
		PersistenceUtil.currentEntityManager().getTransaction().begin();
		return sequence;
	}

	/** Message 1 of the partner's sequence, carrying the given body elements. */
	private static VirtualData firstOfSequence(String name, String body) {
		// The identifier and message number 1 tie this envelope to the stored sequence; To is name
		// plus "community" and the Action is handleMessage. The body elements are inserted as
		// given, so several elements give several payloads.
		String envelope = "Content-Type: text/xml\r\n\r\n<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Header xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><wsrm:Sequence xmlns:wsrm=\"http://docs.oasis-open.org/ws-rx/wsrm/200702\">"
				+ "<wsrm:Identifier>urn:uuid:" + name + "-sequence</wsrm:Identifier><wsrm:MessageNumber>1</wsrm:MessageNumber></wsrm:Sequence>"
				+ "<wsa:To>" + name + "community</wsa:To><wsa:MessageID>urn:uuid:" + name + "-1</wsa:MessageID><wsa:Action>handleMessage</wsa:Action></soapenv:Header>"
				+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
		return new VirtualData(envelope.getBytes(StandardCharsets.UTF_8));
	}

	/** The community takes unsigned and unencrypted messages. */
	private static void takeUnsignedMessages(SignedSendSetup setup) {
		// A fresh tree holds a root with one MessageValidation child; the node for the community's
		// id is taken under it, and the two checks are added there with false.
		ActionNode tree = new ActionNode("root");
		tree.addChildNode(new ActionNode("MessageValidation"));
		ActionNode communityChecks = MessageValidationConfig.getMessageValidationNode(tree, setup.community.getId().toString());
		communityChecks.addAction(new MessageSignedCheckAction(false));
		communityChecks.addAction(new MessageEncryptedCheckAction(false));
		// The whole tree is replaced on the ActionManager instance that getInstance returns, so
		// the new rules apply to the receives that follow.
		ActionManager.getInstance().setNewActionTree(tree, false);
	}

	/** The sent envelope, received by the community at a file-system pickup (an integration one where a configuration is named). */
	private static Message receive(SignedSendSetup setup, VirtualData content, String integrationConfig) throws Exception {
		FileSystemExchangePoint in = new FileSystemExchangePoint();
		// The pickup is an integration one exactly when a configuration is named.
		in.setIntegration(integrationConfig != null);
		Webservices inbound = new Webservices();
		// When no configuration is named, the Webservices default receive file is left in place.
		if (integrationConfig != null) inbound.setWsddReceiveConfigFile(integrationConfig);
		Message received = setup.receivedMessage(in, inbound,
				new VirtualData(new VirtualDataInputStream(content).readAllBytes()), "text/xml");
		// receive changes the given message's state and content in place, and callers read them
		// after it returns.
		new WSProtocolReceiver().receive(received);
		return received;
	}

}
