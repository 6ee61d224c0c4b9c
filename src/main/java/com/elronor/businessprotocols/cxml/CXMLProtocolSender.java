/*
 * Turns an outgoing Message into a cXML document and stores the packaged bytes and state on that
 * message. send first checks whether to delegate to a waiting node. If not, it validates the
 * collaboration, its CXML protocol, the local and remote parties and the two routing ids, then
 * gathers payloads and writes them with CXMLPackager. A message with a "Parent" state is
 * aggregated: its children are sorted by their "packagingLocation" metadata, while any other
 * message becomes the Body itself. Every failure other than delegation is logged and turned into a
 * rejection of the message and its payloads instead of being thrown.
 */
package com.elronor.businessprotocols.cxml;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.CXML;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolSender;
import com.elronor.tradingengine.messaging.handler.MessageDelegatedException;
import com.elronor.tradingengine.messaging.handler.PackagingException;
import com.elronor.tradingengine.messaging.handler.ProtocolSender;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Messaging ProtocolSender for cXML protocol.
 * <p>
 * This class takes a {@link Message} object and packages it into a cXML message.
 * <p>
 * The following steps are executed to package the message:
 * <ul>
 *   <li>Validate the BinaryCollaboration is not null
 *   <li>Validate the BusinessProtocol is a CXML object
 *   <li>Retrieve the relevant Party objects
 *   <li>Validate the sender and receiver RoutingIds
 *   <li>For atomic messages, package the message itself as the Body
 *   <li>For aggregated (MMD) messages, package the child payloads
 * </ul>
 */
public class CXMLProtocolSender extends AbstractProtocolSender implements ProtocolSender {

	/** the log4j Logger instance. */
	private static final Logger LOG =
		Logger.getLogger("com.elronor.businessprotocols.cxml.CXMLProtocolSender");



	/**
	 * Package the supplied message into a cXML document.
	 *
	 * @param messageToSend the <code>Message</code> to send
	 * @throws MessageDelegatedException if it is determined that the message should be delegated to
	 * a waiting node
	 */
	@Override
	public void send(Message messageToSend) throws MessageDelegatedException {
		// The base sender's processing runs before the delegation check and any cXML validation.
		super.send(messageToSend);

		if (LOG.isDebugEnabled()) {
			LOG.debug("CXMLProtocolSender processing Message " + messageToSend.getCoreId());
		}

		try {
			// Delegation hands the message off and ends processing by throwing, so nothing below
			// is validated or packaged for a delegated message.
			if (shouldDelegateToWaitingNode()) {
				delegateToWaitingNode();
				throw new MessageDelegatedException();
			}

			validateBinaryCollaboration(messageToSend.getBinaryCollaboration(), messageToSend);
			validateRoutingIds(messageToSend.getBinaryCollaboration());
			packageMessage(messageToSend);
		}
		catch (MessageDelegatedException e) {
			// Rethrown unchanged because the broad catch below would otherwise turn a delegation
			// into an unexpected-error rejection.
			throw e;
		}
		catch (Exception e) {
			// If an exception was thrown, log the error and reject the message.
			LOG.error("Error packaging Message", e);

			// Rejects only once, and gives the payloads from the base class getPayloadMessages()
			// the same event type and error content as the parent.
			if (!messageToSend.isRejected()) {
				ExtendedEventContent content = new ExtendedEventContent("Error", e.getMessage());
				messageToSend.reject(EventType.Messaging_Message_UnexpectedProcessingError, content);
				setPayloadsToRejected(getPayloadMessages(),
							EventType.Messaging_Message_UnexpectedProcessingError, content);
			}
		}
	}


	private void validateBinaryCollaboration(BinaryCollaboration collaboration, Message messageToSend)
			throws PartyManagerException, CXMLProtocolSenderException {

		// This checked exception, like every other failure in validation, is caught in send and
		// becomes a rejection.
		if (collaboration == null) {
			 throw new CXMLProtocolSenderException(
			 "BinaryCollaboration for Message coreId: "
			 + messageToSend.getCoreId() + " is null");
		}

		// A protocol of another type fails this cast with ClassCastException, which the broad
		// catch in send also turns into a rejection.
		CXML cxml = (CXML) collaboration.getBusinessProtocol();

		if (cxml == null) {
			throw new CXMLProtocolSenderException(
			 "cXML BusinessProtocol not found for BinaryCollaboration for Message coreId: "
			 + messageToSend.getCoreId()
			 + ", Sender RoutingId: " + collaboration.getSender().getId()
			 + ", Receiver RoutingId: " + collaboration.getReceiver().getId());
		}

		// Each call may store a looked-up party id on the message, so the message has both party
		// ids recorded before packaging.
		setLocalParty(messageToSend, collaboration);
		setRemoteParty(messageToSend, collaboration);
	}


	private void setLocalParty(Message messageToSend, BinaryCollaboration collaboration)
			throws PartyManagerException {
		// A party already on the message is used as it is; only when absent is it looked up by the
		// sender RoutingId and its id saved on the message.
		Party party = messageToSend.getSenderParty();

		if (party == null) {
			party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(collaboration.getSender());

			if (party == null) {
				throw new PartyManagerException("Cannot find Party for RoutingId "
							+ collaboration.getSender().getId());
			}

			messageToSend.setSenderPartyId(party.getId());
		}

		// The local check covers both the existing and the looked-up party.
		if (!party.isLocal()) {
			throw new PartyManagerException("Party " + party.getPartyName() + " must be a LocalParty");
		}
	}


	private void setRemoteParty(Message messageToSend, BinaryCollaboration collaboration)
			throws PartyManagerException {
		// Mirrors setLocalParty for the receiver, but requires the party to be remote.
		Party party = messageToSend.getReceiverParty();

		if (party == null) {
			party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(collaboration.getReceiver());

			if (party == null) {
				throw new PartyManagerException("Cannot find Party for RoutingId "
							+ collaboration.getReceiver().getId());
			}

			messageToSend.setReceiverPartyId(party.getId());
		}

		if (party.isLocal()) {
			throw new PartyManagerException("Party " + party.getPartyName() + " must be a RemoteParty");
		}
	}


	private void packageMessage(Message messageToSend)
			throws PackagingException, ParserConfigurationException, IOException, SAXException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Packaging cXML message " + messageToSend.getCoreId());
		}

		// The packager streams into packagedContent and returns the message id, which becomes the
		// packaged state's id.
		VirtualData packagedContent = new VirtualData();
		String messageId = new CXMLPackager().writeTo(new VirtualDataOutputStream(packagedContent),
					messageToSend, getPayloads(messageToSend));
		// The receipt flag decides which kind of packaged state is created.
		PackagedMessageState packagedState = PackagedMessageState.createInstance(messageToSend
					.isReceipt());

		packagedState.setMessagingProtocol("cXML", "1.0");
		packagedState.setMessageId(messageId);

		MessageSecurity messageSecurity = messageToSend.getBinaryCollaboration()
					.getBusinessProtocol().getMessageSecurity();
		// Signature info is recorded only when the protocol's security asks for signing, with the
		// certificate id and digest algorithm kept as strings.
		if (messageSecurity.isSignMessage()) {
			packagedState.setSignatureInfo(messageSecurity.getSigningCertificateId()
						.toString(), messageSecurity.getDigestAlgorithm().toString());
		}

		// State and content are attached together as the last step, so a failure anywhere above
		// leaves the message without a packaged state.
		messageToSend.setPackagedState(packagedState, packagedContent);
	}


	private CXMLPayloads getPayloads(Message messageToSend)
			throws PackagingException, ParserConfigurationException, IOException, SAXException {
		CXMLPayloads cXmlPayloads = new CXMLPayloads();

		if (isMMD(messageToSend)) {
			List<Message> payloadMessages = getPayloadMessages(messageToSend);
			// The aggregated state is recorded from the full child list before any child is sorted
			// or skipped.
			messageToSend.setAggregatedMessageState(payloadMessages);

			for (Message payloadMessage : payloadMessages) {
				// Every child gets a new GUID, passed through
				// MimeUtility.addEnclosingAngleBrackets, as its MIME content id.
				payloadMessage.setMetadata("PayloadMimeContentId", MimeUtility
							.addEnclosingAngleBrackets(GUIDGenerator.getInstance().getGUID()));

				String packagedLocation = payloadMessage.getMetadata("packagingLocation");

				// Matching ignores case, so "body" and "BODY" both pick the Body; a null or
				// unknown location matches nothing and only logs a warning.
				if ("Attachment".equalsIgnoreCase(packagedLocation)) {
					cXmlPayloads.addAttachment(payloadMessage);
				}

				else if ("cXMLAttachment".equalsIgnoreCase(packagedLocation)) {
					// The transaction type is read from the attachment document just set and
					// stored on that child.
					cXmlPayloads.setCXmlAttachment(payloadMessage);
					payloadMessage.setMetadata("CxmlTransactionType", AbstractCXMLHandler
								.getCxmlTransactionType(cXmlPayloads.getCXMLAttachmentDocument()));
				}

				else if ("Body".equalsIgnoreCase(packagedLocation)) {
					cXmlPayloads.setBody(payloadMessage);
					payloadMessage.setMetadata("CxmlTransactionType", AbstractCXMLHandler
								.getCxmlTransactionType(cXmlPayloads.getBodyDocument()));
				}

				else {
					LOG.warn("Ignoring unexpected payload found for message "
								+ messageToSend.getCoreId() + ": " + packagedLocation);
				}
			}

			// At least one Body child is required; children that are only attachments make
			// packaging fail.
			if (cXmlPayloads.getBody() == null) {
				throw new PackagingException("Unable to package cXML message "
							+ messageToSend.getCoreId() + ". No payload found for the Body");
			}
		}
		else {
			// A non-aggregated message is its own Body, and its transaction type is stored on it
			// directly.
			cXmlPayloads.setBody(messageToSend);
			messageToSend.setMetadata("CxmlTransactionType",
						AbstractCXMLHandler.getCxmlTransactionType(cXmlPayloads.getBodyDocument()));
		}

		return cXmlPayloads;
	}


	private List<Message> getPayloadMessages(Message messageToSend) {
		// Starts as an empty list, so a message with no "Parent" state yields no children instead
		// of null.
		List<Message> children = Collections.emptyList();

		ParentMessageState state = (ParentMessageState) messageToSend
					.getState("Parent");

		if (state != null) {
			children = state.getChildren();
		}

		return children;
	}


	private boolean isMMD(Message messageToSend) {
		// Having a "Parent" state is the only test for an aggregated message.
		return messageToSend.getState("Parent") != null;
	}


	private void validateRoutingIds(BinaryCollaboration collab) throws PackagingException {
		// The receiver is checked first, so when both ids are bad the error names the receiver.
		validateReceiverRoutingId(collab);
		validateSenderRoutingId(collab);
	}


	private void validateReceiverRoutingId(BinaryCollaboration collab) throws PackagingException {
		RoutingId receiver = collab.getReceiver();

		if (receiver == null) {
			throw new PackagingException(
			 "BinaryCollaboration does not contain Receiver RoutingId");
		}
		if (!doesRoutingIdExist(receiver)) {
			throw new PackagingException("Receiver RoutingId = " + receiver.getId()
			 + " does not exist");
		}
	}


	private void validateSenderRoutingId(BinaryCollaboration collab) throws PackagingException {
		RoutingId sender = collab.getSender();

		if (sender == null) {
			throw new PackagingException(
			 "BinaryCollaboration does not contain Sender RoutingId");
		}

		if (!doesRoutingIdExist(sender)) {
			throw new PackagingException("Sender RoutingId = " + sender.getId() + " does not exist");
		}
	}


	private boolean doesRoutingIdExist(RoutingId routingId) {
		// An id counts as existing only when the registry lookup by its id and type returns a
		// RoutingId.
		return RoutingId.getRoutingId(routingId.getId(), routingId.getType()) != null;
	}

}
