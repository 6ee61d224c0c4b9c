package com.elronor.rosettanet.protocol;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.ConsumedMessageState;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.persistence.util.Counter;
import com.elronor.rosettanet.collaboration.RosettaNet1_1;
import com.elronor.rosettanet.collaboration.RosettaNetMessageSecurity;
import com.elronor.rosettanet.packaging.RosettaNet1Message;
import com.elronor.rosettanet.pip.PipInstance;
import com.elronor.rosettanet.pip.PipManager;
import com.elronor.rosettanet.pip.PipNotFoundException;
import com.elronor.rosettanet.standards.DocumentIdentification;
import com.elronor.rosettanet.standards.RnifDocument;
import com.elronor.rosettanet.standards.ServiceContent;
import com.elronor.rosettanet.standards.v1_1.ActionControl;
import com.elronor.rosettanet.standards.v1_1.ContactInformation;
import com.elronor.rosettanet.standards.v1_1.GeneralException;
import com.elronor.rosettanet.standards.v1_1.InResponseTo;
import com.elronor.rosettanet.standards.v1_1.NonRepudiationInformation;
import com.elronor.rosettanet.standards.v1_1.PartnerDescription;
import com.elronor.rosettanet.standards.v1_1.PartnerRoleDescription;
import com.elronor.rosettanet.standards.v1_1.Preamble;
import com.elronor.rosettanet.standards.v1_1.ReceiptAcknowledgement;
import com.elronor.rosettanet.standards.v1_1.ReceiptAcknowledgementException;
import com.elronor.rosettanet.standards.v1_1.ServiceHeader;
import com.elronor.rosettanet.standards.v1_1.SignalControl;
import com.elronor.rosettanet.standards.v1_1.TransactionControl;
import com.elronor.rosettanet.util.RosettanetUtil;
import com.elronor.rosettanet.validation.GuidelineValidationException;
import com.elronor.smimemsg.exception.SmimeMessageSecurityException;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolReceiver;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.TransportClientUtil;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * Handles receiving and responding to RosettaNet 1.1 messages.
 * 
 * <p> Besides populating the received message from the preamble, service header and service
 * content, this class sets the UnpackagedMessageState of the received message and builds the
 * signal to be sent back when one is required.
 */
public class RosettaNet1_1ProtocolReceiver extends AbstractProtocolReceiver {

	/**
	 * receive overwrites the per-message fields declared at the end of the class, and every helper
	 * reads them. An instance must therefore handle one message at a time.
	 */
	private static final Logger logger = Logger
			.getLogger(RosettaNet1_1ProtocolReceiver.class);

	/**
	 * Unpacks the packaged message which was received.
	 * 
	 * @param packagedMessage The packaged message to be unpacked
	 * @return an array of one or more messages resulting from the unpacking process.
	 */
	@Override
	public Message[] receive(Message packagedMessage) {
		// A null or ignored message yields an empty array. Otherwise the result always starts with
		// the received message, rejected or not, and is followed by the signal when one was built.
		if (packagedMessage == null) {
			return new Message[0];
		}

		// Any message that already has a RefToMessage is treated as a synchronous response. It is
		// marked ignored and produces no messages.
		if (isSynchronousResponse(packagedMessage)) {
			String reason = "Ignoring response. Synchronous responses not supported. CoreId: "
					+ packagedMessage.getCoreId();
			logger.debug(reason);
			packagedMessage.setIgnoredState(reason);
			return new Message[0];
		}

		// This must run before getReceiverParty, which reads the consumption exchange point from
		// receivedMessage.
		initializeReceivedMessage(packagedMessage);

		try {
			ConnectionUtil.closeConnection(packagedMessage);
			unpackagingMessage = new RosettaNet1Message();
			// The content is read with the PSE of the local party that owns the consumption
			// exchange point.
			unpackagingMessage.readFrom(new VirtualDataInputStream(
					packagedMessage.getContent()),
					getPSEId(getReceiverParty().getId()));

			if (unpackagingMessage.isCidx()) {
				// This is recorded so buildSignalMessage can give the signal the same packaging.
				receivedMessage.setMetadata("CidxPackaging", Boolean.TRUE
						.toString());
			}
			// The order matters. Each parse step returns at once once the message is rejected, so
			// the first failure stops all later parsing. checkPip also needs the PIP codes that
			// the preamble and service header put into metadata.
			parsePreamble();
			parseServiceHeader();
			parseServiceContent();
			// This step does not test isRejected. On an already rejected message it can still
			// throw, and receive's catch rejects the message again with the new reason.
			checkVerificationCertificate();
			handleMessage();
		} catch (PartyManagerException e) {
			logger.error("Error getting party", e);
			rejectReceivedMessage(e.getMessage());
		} catch (IllegalStateTransitionException e) {
			logger.error("Error illegal state transition");
			rejectReceivedMessage(e.getMessage());
		} catch (Exception e) {
			logger.error("Error unpackaging message", e);
			rejectReceivedMessage(e.getMessage());
		}

		LinkedList<Message> results = new LinkedList<Message>();
		results.add(receivedMessage);
		if (signal != null) {
			results.add(signal);
		}
		return results.toArray(new Message[0]);
	}

	// ------------------------------------------------------------------------
	// This section is a series of utility methods.
	// ------------------------------------------------------------------------

	/**
	 * Returns whether a received message is a synchronous response
	 * 
	 * @param message for which to check
	 * @return true if the message is a response to another message, false if not
	 */
	private boolean isSynchronousResponse(Message message) {
		// assume that a message with a RefToMessage is a synch response
		return message.getRefToMessage() != null;
	}

	/**
	 * Performs any necessary set-up prior to processing the message
	 * 
	 * @param packagedMessage from which to get various settings
	 */
	private void initializeReceivedMessage(Message packagedMessage) {
		receivedMessage = packagedMessage;
		signal = null;
		pipInstance = null;
	}

	/**
	 * Checks if the verification certificate used to sign the message is valid and configured for
	 * the sender.
	 * 
	 * @throws SmimeMessageSecurityException if the verification certificate is not valid
	 */
	private void checkVerificationCertificate()
			throws SmimeMessageSecurityException {
		// The certificate is only checked for signed messages.
		if (unpackagingMessage.shouldSign() == false) {
			return;
		}

		Party sender = null;
		try {
			sender = PartyManagerFactory.getPartyManager().getPartyById(
					receivedMessage.getSenderPartyId());
		} catch (PartyManagerException e) {
			// Treated as an unknown sender below.
		}
		if (sender == null) {
			throw new SmimeMessageSecurityException(
					"Unknown sender. Cannot validate signature certificate.");
		}
		// Only a certificate configured on the sender is accepted. An unknown sender, or a sender
		// lookup that fails, also throws here. receive turns either case into a rejection.
		if (!sender.hasVerificationCertificate(
				unpackagingMessage.getSigningCertId())) {
			throw new SmimeMessageSecurityException(
					"Message signed with certificate that is not configured on sender. Certificate Id: " +
							unpackagingMessage.getSigningCertId());
		}
	}

	/**
	 * Check the digest in the receipt acknowledgement vs. the packaged message
	 * 
	 * @param ack to check
	 * @throws RosettaNetException if the digest doesn't match
	 */
	private void checkDigest(ReceiptAcknowledgement ack) throws RosettaNetException {
		// The digest is only checked when the original message and its MIC can be found. If there
		// is no tracking id, no packaged state or no MIC, the acknowledgement passes unchecked.
		String originalMessageId = receivedMessage
				.getMetadata("InReplyToTrackingId");
		if (originalMessageId == null) {
			// No check
			return;
		}

		PackagedMessageState state = PackagedMessageState
				.find(originalMessageId);
		if (state == null) {
			// No check
			return;
		}

		String mic = state.getContentMic();
		if (mic == null) {
			// No MIC, no check.
			return;
		}

		NonRepudiationInformation info = ack.getNonRepudiationInformation();
		if (info == null) {
			throw new RosettaNetException(
					"There is no message digest to validate");
		}

		// This must be an exact string match with the MIC recorded when the original was packaged.
		// A stored MIC with no NonRepudiationInformation in the acknowledgement also fails.
		if (mic.equals(info.getOriginalMessageDigest()) == false) {
			throw new RosettaNetException("Message digest values are different.");
		}
	}

	/**
	 * Pulls down the Preamble from the document and populates the received
	 * message with the Preamble's data
	 */
	private void parsePreamble() {
		if (receivedMessage.isRejected()) {
			return;
		}

		DocumentContent preambleContent = unpackagingMessage.getPreamble();
		if (preambleContent == null) {
			logger
					.error("Preamble missing in document.  Must have document content with location: preamble");
			rejectReceivedMessage("Preamble missing in document.  Must have document content with location: preamble");
		} else {
			try {
				Preamble preamble = new Preamble(preambleContent.getVirtualData());
				preamble.populateMessage(receivedMessage);
			} catch (IOException e) {
				logger.error("Error reading preamble", e);
				rejectReceivedMessage(e.getMessage());
			} catch (DocumentException e) {
				logger.error("Error reading preamble", e);
				rejectReceivedMessage(e.getMessage());
			} catch (GuidelineValidationException e) {
				logger.error("Error validating preamble", e);
				rejectReceivedMessage(e.getMessage());
			}
		}
	}

	/**
	 * Pulls down the Service Header from the document, populates the received message
	 * with its data and checks the PIP.
	 */
	private void parseServiceHeader() {
		if (receivedMessage.isRejected()) {
			return;
		}

		DocumentContent shContent = unpackagingMessage.getServiceHeader();
		if (shContent == null) {
			String error = "Service header missing in document.  Must have document content with RNSubType: service-header";
			logger.error(error);
			rejectReceivedMessage(error);
		} else {
			try {
				receivedServiceHeader = new ServiceHeader(shContent
						.getVirtualData());
				receivedServiceHeader.populateMessage(receivedMessage);
				checkPip();
			} catch (IOException e) {
				logger.error("Error reading service header", e);
				rejectReceivedMessage(e.getMessage());
			} catch (DocumentException e) {
				logger.error("Error reading service header", e);
				rejectReceivedMessage(e.getMessage());
			} catch (GuidelineValidationException e) {
				logger.error("Error validating service header", e);
				rejectReceivedMessage(e.getMessage());
			} catch (PipNotFoundException e) {
				logger.error("Could not find Pip", e);
				handleServiceContentError(e.getMessage());
			}
		}
	}

	/**
	 * Pulls down the Service Content from the document.  The content is
	 * handled differently if the message is an action vs. a signal.
	 * 
	 * If an action is received, the following actions take place:
	 * 1.  Set the payload filename
	 * 2.  Populate the received message from the service content
	 * 3.  If required, rebuild the document identifier with the PipInstanceId
	 * and use the resulting content as payload
	 * 
	 * If a signal is received, the following actions occur:
	 * 1.  Determine what kind of signal it is (Receipt Acknowledgement,
	 * Receipt Acknowledgement Exception, or General Exception)
	 * 2.  For a Receipt Acknowledgement, check the message digest
	 * 3.  For an exception, reject the original Message and abort the PIP
	 * 
	 * @throws RosettaNetException if an error occurs parsing the content
	 */
	private void parseServiceContent() throws RosettaNetException {
		if (receivedMessage.isRejected()) {
			return;
		}
		DocumentContent serviceContent = unpackagingMessage.getServiceContent();
		if (serviceContent == null) {
			String errorMesssage = "Service content missing in document.  Must have document content with RNSubType: service-content";
			logger.error(errorMesssage);
			handleServiceContentError(errorMesssage);
		} else {
			try {
				if (receivedMessage.isReceipt()) {
					String signalCode = receivedMessage
							.getMetadata("GlobalBusinessSignalCode");
					// Only these three signal codes are parsed; any other code is accepted without
					// reading the content. If GlobalBusinessSignalCode metadata is absent, this
					// call throws NullPointerException, and receive turns that into a rejection.
					if (signalCode.equals("Receipt Acknowledge")) {
						ReceiptAcknowledgement ack = new ReceiptAcknowledgement(
								serviceContent.getVirtualData());
						checkDigest(ack);
						if (ack.getNonRepudiationInformation() != null) {
							receivedMessage.setMetadata(
									"OriginalMessageDigest", ack
											.getNonRepudiationInformation()
											.getOriginalMessageDigest());
						}
					} else if (signalCode
							.equals("Receipt Acknowledgement Exception")) {
						ReceiptAcknowledgementException ack = new ReceiptAcknowledgementException(
								serviceContent.getVirtualData());
						// If the original action cannot be found, getOriginalMessage has already
						// rejected this signal. The PIP is still aborted.
						Message refToMessage = getOriginalMessage();
						if (refToMessage != null) {
							refToMessage.reject(ack.getReason());
						}
						abortPip();
					} else if (signalCode.equals("General Exception")) {
						GeneralException ack = new GeneralException(
								serviceContent.getVirtualData());
						Message refToMessage = getOriginalMessage();
						if( refToMessage != null) {
							refToMessage.reject(ack.getReason());
						}
						abortPip();
					}

					if (logger.isDebugEnabled()) {
						logger.debug("Finished unpackaging signal");
					}
				} else {
					// The consumption and production filenames are always the same beautified
					// name.
					String fileName = getProductionFileName(serviceContent);
					receivedMessage.setConsumptionFilename(fileName);
					receivedMessage.setProductionFilename(fileName);

					VirtualData serviceContentVirtualData = serviceContent.getVirtualData();
					ServiceContent actionContent = new ServiceContent(
							serviceContentVirtualData);
					actionContent.populateMessage(receivedMessage);

					// When the action asks for it, the document identifier is rebuilt from the
					// metadata the service header and content put on the message. The payload
					// stored is then the re-serialized XML, not the bytes received.
					if (actionContent.getAction().shouldSetPipInstanceId()) {
						// Need to set the PipInstanceId and RosettaNetTrackingId.
						// This is done by building a DocumentIdentifier

						DocumentIdentification documentIdentification = new DocumentIdentification(
								actionContent.getAction()
										.getPipInstanceIdSeparator());
						documentIdentification
								.setDocumentId(actionContent
										.getThisDocumentIdentifier()
										.getDocumentId());
						documentIdentification
								.setGlobalUsageCode(receivedMessage
										.getMetadata("GlobalUsageCode"));
						documentIdentification.setPipInstanceId(receivedMessage
								.getMetadata("PipInstanceId"));
						documentIdentification
								.setInReplyToTrackingId(receivedMessage
										.getMetadata("MessageTrackingId"));
						documentIdentification
								.setInitiatingRoutingId(receivedMessage
										.getMetadata("InitiatingRoutingId"));

						actionContent.setThisDocumentIdentifier(
								documentIdentification, actionContent
										.getAction().getPipInstanceIdXpath());
						serviceContentPayload = actionContent.toXML();
					} else {
						// No need to reset pipInstanceId, just use the payload
						// as is.
						serviceContentPayload = serviceContentVirtualData;
					}
				}
			} catch (IOException e) {
				logger.error("Error reading action service content", e);
				handleServiceContentError(e.getMessage());
			} catch (DocumentException e) {
				logger.error("Error reading action service content", e);
				handleServiceContentError(e.getMessage());
			} catch (GuidelineValidationException e) {
				logger.error("Error validating action service content", e);
				handleServiceContentError(e.getMessage());
			}
		}
	}

	/**
	 * Loads the Pip Instance and checks to see that the message is in sequence
	 */
	private void checkPip() throws PipNotFoundException {
		if (receivedMessage.isRejected()) {
			return;
		}

		// Load the PIP instance
		pipInstance = PipInstance.getInstance(receivedMessage);
		if (logger.isDebugEnabled()) {
			logger.debug("Initialized PIP Instance");
		}

		// verifyMessageSequence is given a new RosettaNet1_1 each time. When it returns false, the
		// message is rejected and, if a signal is required, a General Exception is built.
		if (pipInstance
				.verifyMessageSequence(receivedMessage, new RosettaNet1_1()) == false) {
			String errorMessage = "Message " + receivedMessage
					+ " received out of sequence in " + pipInstance
					+ ". Verify that Pip "
					+ receivedMessage.getMetadata("PipCode")
					+ " is configured.";
			logger.error(errorMessage);
			handleServiceHeaderError(errorMessage);
		}
	}

	/**
	 * Performs the unpackaging after the various pieces of the document are broken out.
	 * Specifically, sets the following message state:
	 *   UnpackagedMessageState
	 * First determines if it is handling an action or a signal, and then defers to the
	 * appropriate method specific to that message type for further processing.
	 * 
	 * @throws CollaborationManagerException
	 * @throws IllegalStateTransitionException
	 */
	private void handleMessage() throws CollaborationManagerException,
			IllegalStateTransitionException {
		if (receivedMessage.isRejected()) {
			return;
		}

		// The unpackaged state is set before the action or signal is handled, and it uses
		// serviceContentPayload as left by parseServiceContent.
		finishUnpackaging();

		// handleAction returns false only for receipts and handleSignal only works on receipts, so
		// exactly one of them acts on the message.
		if (handleAction() == false) {
			handleSignal();
		}
	}

	/**
	 * Builds the UnpackagedMessageState, sets the PackagingProtocol, messageId, signatureInfo,
	 * contentMic, and setting the state on the received message
	 */
	private void finishUnpackaging() {
		UnpackagedMessageState unpackagedState = buildUnpackagedState();
		receivedMessage.setUnpackagedState(unpackagedState,
				serviceContentPayload);
	}

	/**
	 * Determines if the action was a request for a signal and responds accordingly.
	 * 
	 * @return whether the message being processed is an action message
	 * @throws CollaborationManagerException
	 */
	private boolean handleAction() throws CollaborationManagerException {
		if (receivedMessage.isReceipt()) {
			return false;
		}

		// The received message always carries a single service content payload.
		receivedMessage.setMetadata("PayloadCount", Integer
				.toString(1));

		// Exactly one ReceiptType is recorded on the current packaging state. It is SIGNED, with
		// the digest algorithm from the signal security settings, or UNSIGNED, or NONE when no
		// signal is required.
		if (PipManager.getInstance().isSignalRequired(receivedMessage)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Handling action");
			}

			// A duplicate that requires a signal is rejected, but the Receipt Acknowledgement is
			// still built and returned below.
			if (receivedMessage.isDuplicate()) { // Duplicate message received that requires a signal, let's reject.
				receivedMessage.reject(EventType.Messaging_Message_Duplicate_Message);
			}
			signal = buildReceiptAcknowledgement();
			RosettaNetMessageSecurity signalSecurity = RosettanetUtil
					.getBCSecuritySettings(signal);
			if (signalSecurity.isSignSignal()) {
				logger.debug("Inbound message requires SIGNED signal");
				receivedMessage.getCurrentPackagingState().setReceiptRequested(
						ReceiptType.SIGNED);
				receivedMessage.getCurrentPackagingState()
						.setReceiptMicAlgorithm(
								signalSecurity.getSignalDigestAlgorithm()
										.toString());
			} else {
				logger.debug("Inbound message requires UNSIGNED signal");
				receivedMessage.getCurrentPackagingState().setReceiptRequested(
						ReceiptType.UNSIGNED);
			}
		} else {
			logger.debug("Inbound message does not request a signal");
			receivedMessage.getCurrentPackagingState().setReceiptRequested(
					ReceiptType.NONE);
		}
		return true;
	}

	/**
	 * Handles the received message being populated as signal
	 * 
	 * @return whether the message is a signal
	 * @throws IllegalStateTransitionException
	 */
	private boolean handleSignal() throws IllegalStateTransitionException {
		if (receivedMessage.isReceipt() == false) {
			return false;
		}

		Message refToMessage = getOriginalMessage();
		if (refToMessage == null) {
			// Original message not found; the signal has already been rejected.
			return true;
		}

		// Link the signal to the original message
		receivedMessage.setRefToMessage(refToMessage);

		// The checks run in a fixed order. A signal for an original that never requested one is
		// rejected. Next, a signal for an already Delivered original is only marked duplicate and
		// reported, not rejected. Only after that is a rejected original checked.
		if (refToMessage.getCurrentPackagingState().isReceiptRequested() == false) {
			receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse);
			return true;
		}

		if (refToMessage.getCurrentStateType().equals("Delivered")) {
			logger.warn("Duplicate signal received for message "
					+ refToMessage.getCurrentMessageId());
			receivedMessage.setDuplicate(true);
			Event.publish(
			        EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse,
			        receivedMessage);
			return true;
		}

		if (refToMessage.isRejected()) {
			receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_OriginalRejected,
					new ExtendedEventContent("Error", "Original Message is already rejected."));
			return true;
		}

		// A final-state original is left alone. Otherwise it moves to Delivered, and the event
		// records whether the signal was positive.
		if (refToMessage.isFinalState() == false) {
			// Whether the signal is positive is passed through in the deliver event.
			boolean positiveResponse = isPositiveResponse(receivedMessage);
			Message.setDeliveredState(refToMessage.getIdentity(),
					refToMessage.getCoreId(),
			        EventType.Messaging_Message_PayloadDelivered,
			        receivedMessage,positiveResponse, true);
		}
		return true;
	}

	/**
	 * Returns the original message for which the signal being processed was ack'ing
	 * 
	 * @return the original message being ack'd
	 */
	private Message getOriginalMessage() {
		// The cast holds only for signals. Calling this for an action message would throw
		// ClassCastException.
		SignalControl signalControl = (SignalControl) receivedServiceHeader
				.getTransactionControl().getControl();
		Message originalMessage = signalControl.getInResponseTo()
				.getOriginalMessage();

		// A missing original rejects the received message as a side effect, so callers only need
		// to test the return for null.
		if (originalMessage == null) {
			receivedMessage.reject("Could not find original action message for "
					+ signalControl.getInResponseTo());
		}

		return originalMessage;
	}

	/**
	 * Builds the UnpackagedMessageState for the message
	 * 
	 * @return the UnpackagedMessageState to be used for the message
	 */
	private UnpackagedMessageState buildUnpackagedState() {
		// createInstance chooses the state kind from whether the message is a receipt.
		UnpackagedMessageState unpackagedInfo = UnpackagedMessageState
				.createInstance(receivedMessage.isReceipt());
		unpackagedInfo.setMessagingProtocol(
				"RosettaNet_1_1",
				"1.0");
		unpackagedInfo.setMessageId(receivedMessage
				.getMetadata("MessageTrackingId"));
		// Signature info and content MIC are recorded only when the message was signed and a
		// signing certificate id is known.
		if (unpackagingMessage.shouldSign()) {
			if (unpackagingMessage.getSigningCertId() != null) {
				unpackagedInfo.setSignatureInfo(unpackagingMessage
						.getSigningCertId().toString(),
						unpackagingMessage.getDigestAlgorithm().toString());
				unpackagedInfo.setContentMic(unpackagingMessage
						.getDigestAlgorithm().toString(),
						unpackagingMessage.getDigest());
			}
		}
		return unpackagedInfo;
	}

	/**
	 * Handles an error in the service header being processed for an action
	 * 
	 * @param errorMessage to be sent in the signal
	 */
	private void handleServiceHeaderError(String errorMessage) {
		// Header errors always reject and, when a signal is required, answer with a General
		// Exception.
		rejectReceivedMessage(errorMessage);
		if (PipManager.getInstance().isSignalRequired(receivedMessage)) {
			signal = buildGeneralExceptionAndAbortPip(errorMessage);
		}
	}

	/**
	 * Handles an error in the service content being processed for an action
	 * 
	 * @param errorMessage to be sent in the signal
	 */
	private void handleServiceContentError(String errorMessage) {
		// Content errors get a Receipt Acknowledgement Exception when a signal is required.
		// Otherwise they only go to startNotificationOfFailure, which just logs.
		rejectReceivedMessage(errorMessage);
		if (PipManager.getInstance().isSignalRequired(receivedMessage)) {
			signal = buildReceiptAcknowledgmentExceptionAndAbortPip(errorMessage);
		} else {
			startNotificationOfFailure();
		}
	}

	/**
	 * Rejects the received message.
	 * 
	 * @param errorMessage outlining the reason for the rejection
	 */
	private void rejectReceivedMessage(String errorMessage) {
		receivedMessage.reject(errorMessage);
	}

	/**
	 * Builds the GeneralException signal object and the Signal object
	 * 
	 * @param errorDescription containing summary of the exception
	 * @return the receipt to be sent back to the origin
	 */
	private Message buildGeneralExceptionAndAbortPip(String errorDescription) {
		abortPip();
		GeneralException ack = new GeneralException();

		ack.setFromRole(buildAckFromRole());
		ack.setToRole(buildAckToRole());
		ack.setReason(errorDescription);
		ack.setReceivedDocumentDateTime(getConsumptionTime(receivedMessage));
		ack.setReceivedDocumentIdentifier(receivedMessage
				.getMetadata("MessageTrackingId"));
		ack.setThisMessageDateTime(Calendar.getInstance());
		// The document identifier and the signal control instance identifier each get their own
		// GUID.
		ack.setThisMessageIdentifier(GUIDGenerator.getInstance().getGUID());

		SignalControl signalControl = new SignalControl();

		signalControl.setGlobalBusinessSignalCode("General Exception");
		signalControl.setInstanceIdentifier(GUIDGenerator.getInstance()
				.getGUID());

		// The transaction control may be missing here, and then the signal partners are left
		// unset. buildSignalMessage still reads the transaction control.
		ActionControl control = null;
		if (receivedServiceHeader.getTransactionControl() != null) {
			control = (ActionControl) receivedServiceHeader
					.getTransactionControl().getControl();
		}

		if (control != null) {
			signalControl.setFromPartner(control.getToPartner());
			signalControl.setToPartner(control.getFromPartner());
		}
		InResponseTo inResponseTo = new InResponseTo();
		// InResponseTo is built from metadata here. buildReceiptAcknowledgement builds it from the
		// ActionControl instead.
		inResponseTo.setGlobalBusinessActionCode(receivedMessage
				.getMetadata("GlobalBusinessActionCode"));
		inResponseTo.setInstanceIdentifier(receivedMessage
				.getMetadata("MessageTrackingId"));
		signalControl.setInResponseTo(inResponseTo);
		return buildSignalMessage(signalControl, ack);
	}

	/**
	 * Builds ReceiptAcknowledgementException signal object and Signal Message
	 * 
	 * @param errorDescription containing summary of the exception
	 * @return the receipt to be sent back to the origin
	 */
	private Message buildReceiptAcknowledgmentExceptionAndAbortPip(
			String errorDescription) {
		abortPip();
		ReceiptAcknowledgementException ack = new ReceiptAcknowledgementException();

		ack.setFromRole(buildAckFromRole());
		ack.setToRole(buildAckToRole());
		ack.setReason(errorDescription);
		ack.setReceivedDocumentDateTime(getConsumptionTime(receivedMessage));
		ack.setReceivedDocumentIdentifier(receivedMessage
				.getMetadata("MessageTrackingId"));
		ack.setThisMessageDateTime(Calendar.getInstance());
		ack.setThisMessageIdentifier(GUIDGenerator.getInstance().getGUID());

		SignalControl signalControl = new SignalControl();

		signalControl
				.setGlobalBusinessSignalCode("Receipt Acknowledgement Exception");
		signalControl.setInstanceIdentifier(GUIDGenerator.getInstance()
				.getGUID());
		ActionControl control = (ActionControl) receivedServiceHeader
				.getTransactionControl().getControl();
		signalControl.setFromPartner(control.getToPartner());
		signalControl.setToPartner(control.getFromPartner());
		InResponseTo inResponseTo = new InResponseTo();
		inResponseTo.setGlobalBusinessActionCode(receivedMessage
				.getMetadata("GlobalBusinessActionCode"));
		inResponseTo.setInstanceIdentifier(receivedMessage
				.getMetadata("MessageTrackingId"));
		signalControl.setInResponseTo(inResponseTo);
		return buildSignalMessage(signalControl, ack);
	}

	/**
	 * Builds ReceiptAcknowledgement signal object and Signal Message to respond to a valid, received
	 * action message
	 * 
	 * @return the message to be sent back to the origin
	 */
	private Message buildReceiptAcknowledgement() {
		ReceiptAcknowledgement ack = new ReceiptAcknowledgement();

		ack.setFromRole(buildAckFromRole());
		ack.setToRole(buildAckToRole());
		ack.setReceivedDocumentDateTime(getConsumptionTime(receivedMessage));
		ack.setReceivedDocumentIdentifier(receivedMessage
				.getMetadata("MessageTrackingId"));
		ack.setThisMessageDateTime(Calendar.getInstance());
		ack.setThisMessageIdentifier(GUIDGenerator.getInstance().getGUID());

		SignalControl signalControl = new SignalControl();

		signalControl
				.setGlobalBusinessSignalCode("Receipt Acknowledge");
		signalControl.setInstanceIdentifier(GUIDGenerator.getInstance().getGUID());

		ActionControl control = (ActionControl) receivedServiceHeader
				.getTransactionControl().getControl();
		signalControl.setFromPartner(control.getToPartner());
		signalControl.setToPartner(control.getFromPartner());
		InResponseTo inResponseTo = new InResponseTo();
		inResponseTo.setGlobalBusinessActionCode(control
				.getGlobalBusinessActionCode());
		inResponseTo.setInstanceIdentifier(control.getInstanceIdentifier());
		signalControl.setInResponseTo(inResponseTo);

		// Determine if the message digest is to be included in the response signal.
		PackagingMessageState packagingState = receivedMessage
				.getCurrentPackagingState();
		// The digest is echoed back only when the received message was signed. The partner
		// compares it with its own stored MIC, as checkDigest does here for incoming
		// acknowledgements.
		if (packagingState.isSigned()) {
			NonRepudiationInformation nonRepudation = new NonRepudiationInformation();
			nonRepudation.setGlobalDigestAlgorithm(packagingState
					.getDigestAlgorithm());
			nonRepudation.setOriginalMessageDigest(packagingState
					.getContentMic());
			ack.setNonRepudiationInformation(nonRepudation);
		}
		return buildSignalMessage(signalControl, ack);
	}

	/**
	 * Builds the Signal Message to be sent back to the origin
	 * 
	 * @param signalControl containing the transaction control information about the signal
	 * @param signalPayload containing the signal itself
	 * @return the signal message to be sent back to the origin
	 */
	private Message buildSignalMessage(SignalControl signalControl,
			RnifDocument signalPayload) {
		// The signal mirrors the received header. Services and roles are swapped, the process,
		// version and transaction codes are copied, and the attempt count starts at 1.
		Message signalMessage = new Message(null);
		signalMessage.setMetadata("MessageTrackingId",
				RosettanetUtil.generateMessageTrackingId());
		signalMessage.setMetadata("ContentMimeType",
				"xml/rnif-signal");
		signalMessage.setMetadata("GlobalUsageCode", receivedMessage
				.getMetadata("GlobalUsageCode"));
		// The signal is given the same CidxPackaging setting as the received message.
		signalMessage.setMetadata("CidxPackaging", receivedMessage
				.getMetadata("CidxPackaging"));

		ServiceHeader serviceHeader = new ServiceHeader();
		serviceHeader.setFromService(receivedServiceHeader.getToService());
		serviceHeader.setToService(receivedServiceHeader.getFromService());
		serviceHeader.setGlobalProcessCode(receivedServiceHeader
				.getGlobalProcessCode());
		serviceHeader
				.setGlobalProcessIndicatorCode(receivedServiceHeader
						.getGlobalProcessIndicatorCode());
		serviceHeader.setInitiatingPartnerId(receivedServiceHeader
				.getInitiatingPartnerId());
		serviceHeader.setInstanceIdentifier(receivedServiceHeader
				.getInstanceIdentifier());
		serviceHeader.setVersionIdentifier(receivedServiceHeader
				.getVersionIdentifier());

		TransactionControl receivedTransactionControl = receivedServiceHeader
				.getTransactionControl();
		TransactionControl transactionControl = new TransactionControl();
		transactionControl.setAttemptCount(1);
		transactionControl.setControl(signalControl);
		transactionControl
				.setFromRole(receivedTransactionControl.getToRole());
		transactionControl
				.setToRole(receivedTransactionControl.getFromRole());
		transactionControl
				.setGlobalTransactionCode(receivedTransactionControl
						.getGlobalTransactionCode());
		transactionControl.setInstanceIdentifier(receivedTransactionControl
				.getInstanceIdentifier());

		serviceHeader.setTransactionControl(transactionControl);

		serviceHeader.populateMessage(signalMessage);
		signalMessage.setRefToMessage(receivedMessage);

		// If the service header cannot populate the signal, the received message is rejected with
		// the same reason and no signal is returned. receive then hands back only the received
		// message.
		if (signalMessage.isRejected()) {
			rejectReceivedMessage(signalMessage.getRejectedReason());
			return null;
		}

		// Digest algorithm to be used when signing the signal.
		if (unpackagingMessage.shouldSign()) {
			signalMessage.setMetadata("SignalDigestAlg", unpackagingMessage.getDigestAlgorithm().toString());
		}

		UnpackagedMessageState unpackagedSignalState = new CreatedReceiptState();
		unpackagedSignalState.setMessagingProtocol(
				"RosettaNet_1_1",
				"1.0");
		try {
			signalMessage.setUnpackagedState(unpackagedSignalState, signalPayload
					.toXML());
		} catch (IOException e) {
			logger.error("Error building signal XML content", e);
			return null;
		}

		return signalMessage;
	}

	/**
	 * Populates the toRole of the receipt
	 * 
	 * @return the toRole of the receipt
	 */
	private PartnerRoleDescription buildAckToRole() {
		// The recipient of the signal is the original sender, so "From" metadata and the sender
		// routing id fill this role.
		PartnerRoleDescription toRole = new PartnerRoleDescription();
		toRole.setGlobalPartnerRoleClassificationCode(receivedMessage
				.getMetadata("FromRole"));

		PartnerDescription toDescription = new PartnerDescription();
		toDescription.setGlobalBusinessIdentifier(receivedMessage
				.getSenderRoutingId().getId());

		toDescription
				.setGlobalPartnerClassificationCode(receivedMessage
						.getMetadata("FromGlobalPartnerClassificationCode"));
		toDescription.setGlobalSupplyChainCode(receivedMessage
				.getMetadata("FromGlobalSupplyChainCode"));

		toRole.setPartnerDescription(toDescription);
		return toRole;
	}

	/**
	 * Populates the fromRole of the receipt
	 * 
	 * @return the fromRole of the receipt
	 */
	private PartnerRoleDescription buildAckFromRole() {
		// The signal's sender is the receiving party, so "To" metadata, its routing id and its
		// contact fill this role.
		PartnerRoleDescription fromRole = new PartnerRoleDescription();
		fromRole.setGlobalPartnerRoleClassificationCode(receivedMessage
				.getMetadata("ToRole"));

		ContactInformation contactInfo = new ContactInformation();
		Contact contact = receivedMessage.getReceiverParty().getContact();
		contactInfo.setContactName(contact.getName());
		contactInfo.setEmailAddress(contact.getEmail());
		contactInfo.setTelephoneNumber(contact.getPhone());
		fromRole.setContactInformation(contactInfo);

		PartnerDescription fromDescription = new PartnerDescription();
		fromDescription.setGlobalBusinessIdentifier(receivedMessage
				.getReceiverRoutingId().getId());

		fromDescription.setGlobalPartnerClassificationCode(receivedMessage
				.getMetadata("ToGlobalPartnerClassificationCode"));
		fromDescription.setGlobalSupplyChainCode(receivedMessage
				.getMetadata("ToGlobalSupplyChainCode"));

		fromRole.setPartnerDescription(fromDescription);
		return fromRole;
	}

	/**
	 * Returns the date/time the message was consumed
	 * 
	 * @param message for which the consumption time is found
	 * @return the time the message was consumed
	 */
	private Calendar getConsumptionTime(Message message) {
		// With no Consumed state, the current time is used instead.
		ConsumedMessageState state = (ConsumedMessageState) message
				.getState("Consumed");
		if (state != null) {
			Date consumedTime = state.getTransitionTime();
			Calendar cal = Calendar.getInstance();
			cal.setTime(consumedTime);
			return cal;
		} else {
			return Calendar.getInstance();
		}
	}

	/**
	 * Aborts the Pip Instance.
	 */
	private void abortPip() {
		if (pipInstance != null) {
			pipInstance.abort();
		}
	}

	/**
	 * Logs the intention to start a PIP to notify of a failure.
	 */
	private void startNotificationOfFailure() {
		logger.warn("Notification of Failure PIP not implemented.");
	}

	/**
	 * Gets the PSEId for the local party associated with a particular partyId
	 * 
	 * @param partyId for which the PSEId is returned
	 * @return the PSEId associated with the local party identified by partyId
	 * @throws PartyManagerException
	 */
	protected PSEId getPSEId(PartyId partyId) throws PartyManagerException {
		// The looked-up party must be a HostedParty. An unknown party gives a null PSEId, which
		// receive passes on to readFrom.
		HostedParty receiver = (HostedParty) PartyManagerFactory
				.getPartyManager().getPartyById(partyId);
		return receiver == null ? null : receiver.getPseId();
	}

	/**
	 * Gets the Party which received the message being processed
	 * 
	 * @return the Party that received the message
	 * @throws PartyManagerException
	 */
	protected Party getReceiverParty() throws PartyManagerException {
		// The local party is the owner of the business protocol for the consumption exchange
		// point. A missing protocol throws, and receive turns that into a rejection.
		BusinessProtocol bp = BusinessProtocol.getInstance(receivedMessage
				.getConsumptionExchangePoint());
		if (bp == null) {
			throw new PartyManagerException(
					"Could not find business protocol for exchange point "
							+ receivedMessage.getConsumptionExchangePoint()
							+ ".  Therefore, could not locate local party.");
		}
		return bp.getOwningParty();
	}

	/**
	 * Determines if a signal represents a positive response
	 * 
	 * @param message for which to check the signal
	 * @return whether the signal is a positive response
	 */
	private boolean isPositiveResponse(Message message) {
		String signalCode = message
				.getMetadata("GlobalBusinessSignalCode");
		// Only "Receipt Acknowledge" and "Acceptance Acknowledge" count as positive. Exception
		// signals and a missing code are negative.
		return (signalCode != null)
				&& (signalCode.equals("Receipt Acknowledge") || signalCode
						.equals("Acceptance Acknowledge"));
	}

	/**
	 * Determines the filename for the file receiving the payload of the message. The fileName is
	 * either determined from the documentContent passed in or a filename is generated.
	 * 
	 * @param content from which to find the filename
	 * @return the filename to be used for the content's adjoining attachment
	 */
	private String getProductionFileName(DocumentContent content) {
		String fileName = content.getFileName();
		// A null, empty or blank filename from the content is replaced by a generated one. Either
		// way the name is beautified.
		if (StringUtil.isNullEmptyOrBlank(fileName)) {
			fileName = generateFileName(content);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Generated filename: " +  fileName);
		}
		return TransportClientUtil.beautifyFilename(fileName);
	}

	/**
	 * Generates a filename for the document to be populated. For RosettaNet, this is
	 * content.getLocation() + "-" + rnifPipInstanceId + "-" + count. If content.getLocation is null
	 * or blank, the string "payload" is used in its place.
	 * 
	 * @param content (DocumentContent) - Document that needs a filename.
	 * @return (String) A pretty filename in the form: content.getLocation() + "-" + rnifPipInstanceId +
	 *                  "-" + count.
	 */
	private String generateFileName(DocumentContent content) {
		String location = content.getLocation();
		if (StringUtil.isNullEmptyOrBlank(location)) {
			location = "payload";
		}
		// All generated filenames share the counter named RnifFile for their suffix.
		Counter counter = Counter.getInstance("RnifFile");
		StringBuffer buff = new StringBuffer(location);
		buff.append('-');
		// For example, with location "payload", PipInstanceId "P1" and counter value 7, the name
		// is "payload-P1-7". Missing PipInstanceId metadata gives "payload-null-7", because
		// StringBuffer appends null as "null".
		buff.append(receivedMessage.getMetadata("PipInstanceId"));
		buff.append('-');
		buff.append(counter.incrementCounter());
		return buff.toString();
	}

	/**
	 * The received RosettaNetMessage object version of the message being unpackaged
	 */
	private RosettaNet1Message unpackagingMessage;

	/**
	 * The Message object version of the message being unpackaged
	 */
	private Message receivedMessage;

	/**
	 * The signal created on the receipt of the original action message
	 */
	private Message signal;

	/**
	 * The current Pip instance associated with the message being processed
	 */
	private PipInstance pipInstance;

	/**
	 * The ServiceHeader object built from the service header document taken from the received
	 * RosettaNet1Message object
	 */
	private ServiceHeader receivedServiceHeader;

	/**
	 * The serviceContentPayload being processed
	 */
	private VirtualData serviceContentPayload;
}
