/*
 * Unpackages one inbound RosettaNet 2.0 MIME message and validates its parts in a fixed order:
 * signature, preamble, delivery header, decryption, service header with PIP sequence, signing
 * certificate, service content, then attachments. Failures are recorded by rejecting the received
 * message, and most later steps return early once it is rejected. The instance fields carry
 * results from one step to the next within a single receive call. An accepted action message may
 * yield a receipt acknowledgment signal. An accepted signal updates the delivery state of the
 * original message it answers. The result lists the attachment payloads, then the received
 * message, then any signal built.
 */
package com.elronor.rosettanet.protocol;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.persistence.util.Counter;
import com.elronor.rosettanet.collaboration.RosettaNet2_0;
import com.elronor.rosettanet.collaboration.RosettaNetMessageSecurity;
import com.elronor.rosettanet.packaging.RosettaNet2Message;
import com.elronor.rosettanet.pip.PipInstance;
import com.elronor.rosettanet.pip.PipManager;
import com.elronor.rosettanet.pip.PipNotFoundException;
import com.elronor.rosettanet.standards.DocumentIdentification;
import com.elronor.rosettanet.standards.RnifDocument;
import com.elronor.rosettanet.standards.ServiceContent;
import com.elronor.rosettanet.standards.v2_0_1.AcknowledgmentOfReceipt;
import com.elronor.rosettanet.standards.v2_0_1.DeliveryHeader;
import com.elronor.rosettanet.standards.v2_0_1.ExceptionContent;
import com.elronor.rosettanet.standards.v2_0_1.ExceptionIdentity;
import com.elronor.rosettanet.standards.v2_0_1.InReplyTo;
import com.elronor.rosettanet.standards.v2_0_1.Preamble;
import com.elronor.rosettanet.standards.v2_0_1.ReceiptAcknowledgmentIdentity;
import com.elronor.rosettanet.standards.v2_0_1.ServiceHeader;
import com.elronor.rosettanet.standards.v2_0_1.SignalIdentity;
import com.elronor.rosettanet.util.RosettanetUtil;
import com.elronor.rosettanet.validation.GuidelineValidationException;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolReceiver;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.TransportClientUtil;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

/**
 * Holds per-call state in fields, so one receive call must finish before the same instance starts
 * another.
 */
public class RosettaNet2_0ProtocolReceiver extends AbstractProtocolReceiver {

        private static final Logger logger = Logger.getLogger(RosettaNet2_0ProtocolReceiver.class.getName());

        /**
         * Unpackaged MIME structure created in receive. Its parts, signing and encryption flags,
         * disposition and MIC are read by nearly every later step and by signal building.
         */
        private RosettaNet2Message unpackagingMessage;
        /**
         * The inbound message being processed. Every failure is recorded on it through reject, and
         * most steps test isRejected before doing anything.
         */
        private Message receivedMessage;
        /**
         * Attachment manifest read from the service header. readAttachments compares its size with
         * the number of MIME attachments actually present.
         */
        private List attachments;
        /**
         * Signal to return after the received message. It stays null unless handleAction or one of
         * the error handlers builds one.
         */
        private Message signal;
        /**
         * Taken from the service header's signal identity, and only when the message is a receipt
         * answering a found original. It picks between acknowledgment and exception parsing of the
         * service content, and it is passed on to setDeliveredState.
         */
        private boolean isPositiveResponse;
        /**
         * PIP instance found by checkPip. abortPip does nothing while it is null, so errors raised
         * before checkPip abort nothing.
         */
        private PipInstance pipInstance;
        /**
         * Content stored with the unpackaged received message. It is the rewritten ServiceContent
         * XML when the action asks for a PIP instance id, and otherwise the raw service content
         * bytes.
         */
        private VirtualData serviceContentPayload;

        public RosettaNet2_0ProtocolReceiver() {
            super();
        }


        /**
         * Unpackage the inbound MIME, validate the  RosettaNet core XML content and return the
         * attachments as individual payload messages.
         * <p>
         * @param message the inbound MIME document to Unpackage.
         * @return              the unpacked payloads, followed by the received message and any signal.
         */
        @Override
        public Message[] receive(Message message) {
            // A null input produces no results and leaves the fields untouched.
            if (message == null) {
                return new Message[0];
            }

            // Any message that already references another message is treated as a synchronous
            // response. It is marked ignored and produces an empty result instead of being
            // unpackaged.
            if (isSynchronousResponse(message)) {
                String reason =  "Ignoring response. Synchronous responses not supported. CoreId: " + message.getCoreId();
                logger.debug(reason);
                message.setIgnoredState(reason);
                return new Message[0];
            }
            // Clears the fields that later code tests for null: signal is appended to the results
            // only when non-null, and abortPip acts only when pipInstance is set.
            initializeReceivedMessage(message);
            List payloads = new LinkedList();
            try {
                // The ACCEPTED response code is recorded before any validation, so a message
                // rejected later still carries it.
                setHTTPResponseCode();
                ConnectionUtil.closeConnection(message);

                unpackagingMessage = createUnpackagingMessage(message);
                // Decryption uses the PSE of the local party that owns the business protocol for
                // the consumption exchange point. A missing protocol throws PartyManagerException,
                // which ends up in the first catch below.
                unpackagingMessage.unpackage(getPSEId(getReceiverParty().getId()));

                // The checks run in this order because each depends on the ones before it.
                // Certificate checking needs the sender party id set by parseDeliveryHeader, and
                // service content parsing needs the reply reference and isPositiveResponse set by
                // parseServiceHeader.
                checkIsSigned();

                parsePreamble();

                parseDeliveryHeader();

                checkEncryption();

                parseServiceHeader();

                checkVerificationCertificate();

                parseServiceContent();

                // Reads the attachment manifest stored by parseServiceHeader; payloads built
                // before a failure stay in the list.
                readAttachments(payloads);

                // Reached even after a rejection; handleMessage itself returns early for rejected
                // messages.
                handleMessage(payloads);

            } catch (PartyManagerException e) {
                // Every exception that escapes the steps, including a RosettaNetException from
                // checkDigest, is rejected with the same generic code; only the log text differs.
                logger .error( "Error getting party", e);
                rejectReceivedMessage("UNP.MESG.GENERR", e.getMessage());
            } catch (IllegalStateTransitionException e) {
                logger .error( "Error illegal state transition", e);
                rejectReceivedMessage("UNP.MESG.GENERR", e.getMessage());
            } catch (Exception e) {
                logger .error( "Error unpackaging message", e);
                rejectReceivedMessage("UNP.MESG.GENERR", e.getMessage());
            }
            // add the objects to a list in the order we want them returned so that
            // as we iterate through this returned list we will encounter them in the
            // appropriate order.
            LinkedList results = new LinkedList();
            // Payloads are appended even when the message was rejected part way through
            // readAttachments. Callers therefore see any attachments that were already built.
            results.addAll(payloads);
            results.add(receivedMessage);
            if (signal != null) {
                results.add(signal);
            }
            return (Message[])results.toArray(new Message[0]);
        }

        /**
         * Only the presence of a referenced message decides this; no other header is inspected.
         */
        private boolean isSynchronousResponse(Message message) {
            return message.getRefToMessage() != null;
        }

        private void initializeReceivedMessage(Message message) {
            receivedMessage = message;
            signal = null;
            pipInstance = null;
        }


        /**
         * Only wraps the raw content as the message source; nothing is parsed until unpackage is
         * called.
         */
        private RosettaNet2Message createUnpackagingMessage(Message message) throws SmimeMessageException {
            RosettaNet2Message unpackagingMessage = new RosettaNet2Message();
            unpackagingMessage.setMessageSource(new VirtualDataInputStream(message.getContent()));
            return unpackagingMessage;
        }

        /**
         * Compares the content MIC stored for the original outbound message, found through the
         * InReplyToTrackingId metadata, with the digest echoed back in the acknowledgment. The
         * check is skipped when there is no tracking id, no stored state, or no stored MIC.
         * Otherwise a missing or different digest throws. For example, a stored MIC "m1" against
         * an echoed "m1" passes, while an echoed null throws. The exception is not caught in
         * parseServiceContent, so receive rejects the message with UNP.MESG.GENERR and builds no
         * signal.
         */
        private void checkDigest(AcknowledgmentOfReceipt ack) throws RosettaNetException {
            String originalMessageId = receivedMessage.getMetadata("InReplyToTrackingId");
            if (originalMessageId != null) {
                PackagedMessageState state = PackagedMessageState.find(originalMessageId);
                if (state != null) {
                    if (state.getContentMic() == null)
                        return;
                    String originalMessageDigest = ack.getOriginalMessageDigest();
                    if (originalMessageDigest == null) {
                         throw new RosettaNetException("There is no message digest to validate");
                    } else if (!(state.getContentMic().equals(originalMessageDigest)))
                         throw new RosettaNetException("Message digest values are different.");
                }
            }
        }

        /**
         * Runs only for signed messages. Only an InvalidSignature disposition causes a rejection;
         * any other disposition lets processing continue. There is no isRejected guard, but it is
         * the first check after unpackaging.
         */
        private void checkIsSigned() {
            if (!unpackagingMessage.shouldSign()) {
                return;
            }
            SmimeMessageException disposition = unpackagingMessage.getDisposition();
            if (disposition != null && disposition.getEventType().isOneOf(EventType.Messaging_Message_InvalidSignature)) {
                rejectReceivedMessage("UNP.MESG.SIGNERR", unpackagingMessage.getDisposition().getDescription());
            }
        }

        /**
         * Looks up the sender by the party id that parseDeliveryHeader set, then requires the
         * certificate that actually signed the message to be configured for that sender. Unlike
         * the parse steps, it does not test isRejected first.
         */
        private void checkVerificationCertificate() {
            if (!unpackagingMessage.shouldSign()) {
                return;
            }
            Party sender = null;
            try {
                sender = PartyManagerFactory.getPartyManager().getPartyById(receivedMessage.getSenderPartyId());
            } catch (PartyManagerException e) {
                // ignored
            }
            if (sender == null) {
                rejectReceivedMessage("UNP.MESG.SIGNERR", "Unknown sender. Cannot validate signature certificate.");
                return;
            }
            if (!sender.hasVerificationCertificate(unpackagingMessage.getSigningCertificateId())) {
                rejectReceivedMessage("UNP.MESG.SIGNERR", "Message signed with certificate that is not configured on sender. Certificate Id: " + unpackagingMessage.getSigningCertificateId());
            }
        }

        /**
         * Constructing the Preamble parses and validates it; the object is discarded and only its
         * exceptions matter. A missing part or a read/XML error is rejected as READERR, and a
         * guideline failure as VALERR.
         */
        private void parsePreamble() {
            if (receivedMessage.isRejected()) {
                return;
            }
            DocumentContent preambleContent = unpackagingMessage.getPreamble();
            if (preambleContent == null) {
                logger .error("Preamble missing in document.  Must have document content with location: RN-Preamble");
                rejectReceivedMessage("UNP.PRMB.READERR", "Preamble missing in document.  Must have document content with location: RN-Preamble");
            } else {
                try {
                    new Preamble(preambleContent.getVirtualData());
                } catch (IOException e) {
                    logger .error( "Error reading preamble", e);
                    rejectReceivedMessage("UNP.PRMB.READERR", e.getMessage());
                } catch (DocumentException e) {
                    logger .error( "Error reading preamble", e);
                    rejectReceivedMessage("UNP.PRMB.READERR", e.getMessage());
                } catch (GuidelineValidationException e) {
                    logger .error( "Error validating preamble", e);
                    rejectReceivedMessage("UNP.PRMB.VALERR", e.getMessage());
                }
            }
        }

        /**
         * Copies the tracking and location ids into metadata, then resolves the receiver and
         * sender routing ids to configured parties. A missing party is thrown as
         * PartyManagerException and caught locally as UNP.DHDR.READERR. Each routing id is stored
         * before its lookup, so it remains on the message even when the lookup fails.
         */
        private void parseDeliveryHeader() {

            if (receivedMessage.isRejected()) {
                return;
            }
            DocumentContent dhContent = unpackagingMessage.getDeliveryHeader();
            if (dhContent == null) {
                logger .error( "Delivery header missing in document.  Must have document content with location: RN-Delivery-Header");
                rejectReceivedMessage("UNP.DHDR.READERR", "Delivery header missing in document.  Must have document content with location: RN-Delivery-Header");
            } else {
                try {
                    DeliveryHeader deliveryHeader = new DeliveryHeader(dhContent.getVirtualData());
                    receivedMessage.setMetadata("MessageTrackingId", deliveryHeader.getMessageTrackingId());
                    receivedMessage.setMetadata("FromLocationId", deliveryHeader.getSenderLocationId());
                    receivedMessage.setMetadata("ToLocationId", deliveryHeader.getReceiverLocationId());
                    receivedMessage.setReceiverRoutingId(new RoutingId(null, deliveryHeader.getReceiverId()));
                    Party receiverParty = getPartyByRoutingId(deliveryHeader.getReceiverId());
                    if (receiverParty == null) {
                        throw new PartyManagerException("Could not find receiver party for routing id " + deliveryHeader.getReceiverId());
                    }
                    receivedMessage.setReceiverPartyId(receiverParty.getId());
                    receivedMessage.setSenderRoutingId(new RoutingId(null, deliveryHeader.getSenderId()));
                    Party senderParty = getPartyByRoutingId(deliveryHeader.getSenderId());
                    if (senderParty == null) {
                        throw new PartyManagerException("Could not find sender party for routing id " + deliveryHeader.getSenderId());
                    }
                    receivedMessage.setSenderPartyId(senderParty.getId());

                } catch (IOException e) {
                    logger .error( "Error reading delivery header", e);
                    rejectReceivedMessage("UNP.DHDR.READERR", e.getMessage());
                } catch (DocumentException e) {
                    logger .error( "Error reading delivery header", e);
                    rejectReceivedMessage("UNP.DHDR.READERR", e.getMessage());
                } catch (GuidelineValidationException e) {
                    logger .error( "Error validating delivery header", e);
                    rejectReceivedMessage("UNP.DHDR.VALERR", e.getMessage());
                } catch (PartyManagerException e) {
                    logger .error( "Error reading delivery header", e);
                    rejectReceivedMessage("UNP.DHDR.READERR", e.getMessage());
                }
            }
        }

        private void checkEncryption() {
            if (receivedMessage.isRejected()) {
                return;
            }
            if (!unpackagingMessage.shouldEncrypt()) {
                return;
            }

            SmimeMessageException disposition = unpackagingMessage.getDisposition();
            if (disposition != null && disposition.getEventType().isOneOf(EventType.Messaging_Message_DecryptionFailure)) {
                rejectReceivedMessage("UNP.MESG.DCRYPTERR", unpackagingMessage.getDisposition().getDescription());
            }
        }

        /**
         * Fills message metadata from the service header and keeps the attachment manifest. When
         * the header replies to an earlier message, it links that message or rejects with
         * RESPTYPERR if it cannot be found. checkPip is still called after that rejection but
         * returns at once because the message is already rejected.
         */
        private void parseServiceHeader() {
            if (receivedMessage.isRejected()) {
                return;
            }
            DocumentContent shContent = unpackagingMessage.getServiceHeader();
            if (shContent == null) {
                logger .error("Service header missing in document.  Must have document content with location: RN-Service-Header");
                rejectReceivedMessage("UNP.SHDR.READERR", "Service header missing in document. Must have document content with location: RN-Service-Header");
            } else {

                try{

                    ServiceHeader serviceHeader = new ServiceHeader(shContent.getVirtualData());
                    serviceHeader.populateMessage(receivedMessage);
                    attachments = serviceHeader.getAttachments();
                    InReplyTo inReplyTo = serviceHeader.getInReplyTo();
                    if (inReplyTo != null) {
                        Message inReplyToMessage = inReplyTo.getInReplyToMessage();
                        if (inReplyToMessage == null) {
                            rejectReceivedMessage("UNP.MESG.RESPTYPERR", "Could not find original action message with id " + inReplyTo.getMessageTrackingId());
                        } else {
                            receivedMessage.setRefToMessage(inReplyToMessage);
                            if (receivedMessage.isReceipt()) {
                                // The cast assumes a receipt's service content control is a
                                // SignalIdentity; a different type would throw ClassCastException
                                // and reach the generic catch in receive.
                                isPositiveResponse = ((SignalIdentity)serviceHeader.getServiceContentControl()).isPositiveResponse();
                            }
                        }
                    }
                    checkPip();

                } catch (IOException e) {
                    logger .error( "Error reading service header", e);
                    rejectReceivedMessage("UNP.SHDR.READERR", e.getMessage());
                } catch (DocumentException e) {
                    logger .error( "Error reading service header", e);
                    rejectReceivedMessage("UNP.SHDR.READERR", e.getMessage());
                } catch (GuidelineValidationException e) {
                    logger .error( "Error validating service header", e);
                    rejectReceivedMessage("UNP.SHDR.VALERR", e.getMessage());
                } catch (PipNotFoundException e) {
                    logger .error( "Could not find Pip", e);
                    // Only a missing PIP goes through handleServiceHeaderError here. That path may
                    // also build a General Exception signal and abort the PIP; the other failures
                    // in this method only reject.
                    handleServiceHeaderError("UNP.SHDR.VALERR", e.getMessage());
                }
            }
        }

        /**
         * Receipts parse either an acknowledgment, which is checked with checkDigest, or an
         * exception, which rejects the original message and aborts the PIP. Action and notice
         * messages get file names and metadata from the service content. Receipts leave
         * serviceContentPayload unchanged.
         */
        private void parseServiceContent() throws RosettaNetException {
            if (receivedMessage.isRejected()) {
                return;
            }
            String fileName = null;
            DocumentContent serviceContent = unpackagingMessage.getServiceContent();
            if(serviceContent == null){
                String errorMesssage = "Service content missing in document.  Must have document content with location: RN-Service-Content";
                logger .error( errorMesssage );
                handleServiceContentError("UNP.SCON.READERR", errorMesssage);

            } else {

                try {
                    if (receivedMessage.isReceipt()){
                        if (isPositiveResponse){
                            AcknowledgmentOfReceipt ackContent = new AcknowledgmentOfReceipt(serviceContent.getVirtualData());
                            checkDigest(ackContent);
                            // The digest is recorded only when non-blank; a blank digest that
                            // passed checkDigest because no MIC was stored is not stored.
                            if (!StringUtil.isNullEmptyOrBlank(ackContent.getOriginalMessageDigest())) {
                                receivedMessage.setMetadata("OriginalMessageDigest", ackContent.getOriginalMessageDigest());
                            }
                        } else  {
                            // Negative response: reject the original message and abort the PIP.
                            ExceptionContent exceptionContent = new ExceptionContent(serviceContent.getVirtualData());
                            receivedMessage.getRefToMessage().reject(exceptionContent.getRejectedReason());
                            abortPip();
                        }
                        if (logger.isDebugEnabled()){
                            logger.debug("Finished unpackaging signal");
                        }
                    } else {  // Action Reply or Notice Reply
                            // The same beautified name is used for both consumption and
                            // production, generated when the part carries no file name.
                            fileName = getProductionFileName(serviceContent);
                            receivedMessage.setConsumptionFilename(fileName);
                            receivedMessage.setProductionFilename(fileName);
                            ServiceContent actionContent = new ServiceContent(serviceContent.getVirtualData());
                            actionContent.populateMessage(receivedMessage);
                            // When the action is configured for it, the ThisDocumentIdentifier is
                            // rewritten at the configured XPath. The new value combines the
                            // document id, usage code, PIP instance id, this message's tracking id
                            // and the initiating routing id, and the re-serialized XML becomes the
                            // stored payload.
                            if (actionContent.getAction().shouldSetPipInstanceId()) {
                                DocumentIdentification documentIdentification = new DocumentIdentification(actionContent.getAction().getPipInstanceIdSeparator());
                                documentIdentification.setDocumentId(actionContent.getThisDocumentIdentifier().getDocumentId());
                                documentIdentification.setGlobalUsageCode(receivedMessage.getMetadata("GlobalUsageCode"));
                                documentIdentification.setPipInstanceId(receivedMessage.getMetadata("PipInstanceId"));
                                documentIdentification.setInReplyToTrackingId(receivedMessage.getMetadata("MessageTrackingId"));
                                documentIdentification.setInitiatingRoutingId(receivedMessage.getMetadata("InitiatingRoutingId"));
                                actionContent.setThisDocumentIdentifier(documentIdentification,
                                    actionContent.getAction().getPipInstanceIdXpath());
                                serviceContentPayload = actionContent.toXML();
                            } else {
                                serviceContentPayload = serviceContent.getVirtualData();
                            }

                    }
                } catch (IOException e) {
                    logger .error( "Error reading action service content", e);
                    handleServiceContentError("UNP.SCON.READERR", e.getMessage());
                } catch (DocumentException e) {
                    logger .error( "Error reading action service content", e);
                    handleServiceContentError("UNP.SCON.READERR", e.getMessage());
                } catch (GuidelineValidationException e) {
                    logger .error( "Error validating action service content", e);
                    handleServiceContentError("UNP.SCON.VALERR", e.getMessage());
                }
            }
        }

        /**
         * A count mismatch is reported as a manifest error. For example, a manifest listing 2
         * attachments with 1 MIME part gives "Manifest expected 2 attachments but found 1".
         * Otherwise each part needs a content id, and the first failure stops the loop, leaving
         * earlier payloads in the list.
         */
        private void readAttachments(List payloads) {
            if (receivedMessage.isRejected()) {
                return;
            }
            DocumentContent[] attachmentContents = unpackagingMessage.getAttachments();
            if (attachmentContents.length != attachments.size()) {
                handleServiceContentError("UNP.SHDR.MNFSTERR", "Manifest expected " + attachments.size() + " attachments but found " + attachmentContents.length);
            } else {
                for (int i = 0; i < attachmentContents.length; i++){
                    DocumentContent attachmentContent = attachmentContents[i];
                    if (attachmentContent.getId() == null) {
                        handleServiceContentError("UNP.MESG.GENERR", "Attachment must have non-null content ID");
                        break;
                    } else {
                        try {
                            payloads.add(buildPayload(attachmentContent));
                        } catch (Exception e) {
                            logger .error( "Error building attachment payload", e);
                            handleServiceContentError("UNP.MESG.GENERR", e.getMessage());
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Create a new payload Message for the given attachment content, copied from the
         * received message so that it inherits its meta data.
         * <p>
         */
    private Message buildPayload(DocumentContent payloadContent) throws IOException {
        if (logger.isDebugEnabled()){
            logger. debug("Building document payload for payload id " + payloadContent.getId());
        }

        // Each payload is a copy of the received message, so it inherits party, routing and PIP
        // metadata before the payload-specific metadata below is added.
        Message payloadMsg = receivedMessage.copy(false);
        payloadMsg.setContentMimeType(payloadContent.getContentType());
        payloadMsg.setMetadata("IsPayload", Boolean.TRUE.toString());
        payloadMsg.setMetadata("PayloadLocation", payloadContent.getLocation());
        payloadMsg.setMetadata("PayloadMimeContentId", payloadContent.getId());
        payloadMsg.setMetadata("PayloadMimeContentType", payloadContent.getContentType());
        String fileName = getProductionFileName(payloadContent);
        payloadMsg.setConsumptionFilename(fileName);
        payloadMsg.setProductionFilename(fileName);

        // Carries the same signature and encryption details as the received message, but the
        // tracking id is cleared so only the main message holds it.
        UnpackagedMessageState unpackagedState = buildUnpackagedState();
        // null out original RosettaNet's message ID, not needed on payload
        unpackagedState.setMessageId(null);
        payloadMsg.setUnpackagedState(unpackagedState, payloadContent.getVirtualData());
        return payloadMsg;
    }


            /**
             * Resolves the PIP instance for the message and checks that this message is allowed
             * next under the RosettaNet 2.0 rules. An out-of-sequence message goes through
             * handleServiceHeaderError, which can send a General Exception signal. pipInstance is
             * kept so later error handlers can abort it.
             */
            private void checkPip() throws PipNotFoundException {
            if (receivedMessage.isRejected()) {
                return;
            }
            pipInstance = PipInstance.getInstance(receivedMessage);
            if (logger.isDebugEnabled()){
                logger.debug("Initialized PIP Instance");
            }
            if (!pipInstance.verifyMessageSequence(receivedMessage,new RosettaNet2_0())) {
                String errorMessage =  "Message " + receivedMessage + " received out of sequence in " + pipInstance + ". Verify that Pip " + receivedMessage.getMetadata("PipCode") + " is configured.";
                logger .error( errorMessage);
                handleServiceHeaderError("UNP.MESG.SEQERR", errorMessage);
            }
        }


        /**
         * Receives only messages that passed every check. Action handling returns true for every
         * non-receipt, so handleSignal runs only for receipts.
         */
        private void handleMessage(List payloads) throws CollaborationManagerException, IllegalStateTransitionException{
            if (receivedMessage.isRejected()) {
                return;
            }
            finishUnpackaging();
            if (handleAction(payloads)) {
                return;
            }
            handleSignal();

        }


        /**
         * The message id is the delivery header tracking id. The content MIC and compression type
         * are set here regardless of signing, replacing any MIC set by buildUnpackagedState.
         */
        private void finishUnpackaging() {

            UnpackagedMessageState unpackagedState = buildUnpackagedState();
            unpackagedState.setMessageId(receivedMessage.getMetadata("MessageTrackingId"));
            unpackagedState.setContentMic(unpackagingMessage.getMicAlgorithm().toString(), unpackagingMessage.getMic());
            unpackagedState.setCompressionType(unpackagingMessage.getCompressionType());

            receivedMessage.setUnpackagedState(unpackagedState,serviceContentPayload) ;
        }

        /**
         * Receipts return false. PayloadCount counts the service content plus the attachments, so
         * 2 attachments give "3". When the PIP needs a signal, an acknowledgment is built and the
         * receipt type is set from the signal's security settings; otherwise no receipt is
         * requested.
         */
        private boolean handleAction(List payloads) throws CollaborationManagerException{
            if (receivedMessage.isReceipt()){
                return false;
            }

            receivedMessage.setMetadata("PayloadCount", Integer.toString(payloads.size() + 1));
            if (!payloads.isEmpty()) {
                receivedMessage.setParentMessageState(payloads);
            }
            if (PipManager.getInstance().isSignalRequired(receivedMessage)) {

                if(logger.isDebugEnabled()){
                    logger.debug("Handling action");
                }
                // A duplicate is rejected, but the acknowledgment below is still built and
                // returned.
                if (receivedMessage.isDuplicate()){
                    receivedMessage.reject(EventType.Messaging_Message_Duplicate_Message);
                }
                signal = buildReceiptAcknowledgement();
                RosettaNetMessageSecurity signalSecurity = RosettanetUtil.getBCSecuritySettings(signal);
                    if(signalSecurity.isSignSignal()) {
                        logger.debug("Inbound message requires SIGNED signal");
                        receivedMessage.getCurrentPackagingState().setReceiptRequested(ReceiptType.SIGNED);
                        // The MIC algorithm is recorded only for signed receipts; unsigned
                        // receipts set just the receipt type.
                        receivedMessage.getCurrentPackagingState().setReceiptMicAlgorithm(signalSecurity.getSignalDigestAlgorithm().toString());
                    } else {
                        logger.debug("Inbound message requires UNSIGNED signal");
                        receivedMessage.getCurrentPackagingState().setReceiptRequested(ReceiptType.UNSIGNED);
                    }
            } else {
                logger.debug("Inbound message does not request a signal");
                receivedMessage.getCurrentPackagingState().setReceiptRequested(ReceiptType.NONE);

            }
            return true;
        }

        /**
         * Checks run in this order. If the original never requested a receipt, the signal is
         * rejected as unexpected. If the original is already Delivered, the signal is marked
         * duplicate and an event is published without rejecting it. If the original is already
         * rejected, the signal is rejected. Only otherwise is the original moved to its delivered
         * state, with the positive or negative outcome taken from isPositiveResponse.
         */
        private boolean handleSignal() throws IllegalStateTransitionException {

            if (!receivedMessage.isReceipt()){
                return false;
            }
            Message refToMessage = receivedMessage.getRefToMessage();

            // the original message never requested a receipt
            if(!refToMessage.getCurrentPackagingState().isReceiptRequested()){
               receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse);
                return true;
            }

            if(refToMessage.getCurrentStateType().equals("Delivered")) {
                // Duplicate positive scenario
                logger.warn("Duplicate signal received for message " + refToMessage.getCurrentMessageId());
                receivedMessage.setDuplicate(true);
                Event.publish(EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse, receivedMessage);
                return true;
            }
            if(refToMessage.isRejected()) {
                //Duplicate negative scenario
                receivedMessage.reject(EventType.Messaging_Message_UnexpectedResponse_OriginalRejected, new ExtendedEventContent("Error", "Original Message is already rejected."));
                return true;
            }

            Message.setDeliveredState(refToMessage.getIdentity(),
                    refToMessage.getCoreId(),
                    EventType.Messaging_Message_PayloadDelivered,
                    receivedMessage,
                    isPositiveResponse,
                    true);
            return true;
        }

        /**
         * Creates receipt or action state according to the received message. Signature info is
         * added only when the message is signed and a certificate id was found, and encryption
         * info only when it was encrypted.
         */
        private UnpackagedMessageState buildUnpackagedState() {
            UnpackagedMessageState unpackagedInfo =  UnpackagedMessageState.createInstance(receivedMessage.isReceipt());
            unpackagedInfo.setMessagingProtocol("RosettaNet_2_0", "1.0");
            if (unpackagingMessage.shouldSign() && unpackagingMessage.getSigningCertificateId() != null) {
                unpackagedInfo.setSignatureInfo(unpackagingMessage.getSigningCertificateId().toString(), unpackagingMessage.getDigestAlgorithm().toString());
                unpackagedInfo.setContentMic(unpackagingMessage.getMicAlgorithm().toString(), unpackagingMessage.getMic());
            }
            if (unpackagingMessage.shouldEncrypt()) {
                unpackagedInfo.setEncryptionInfo(unpackagingMessage.getRecipientCertificateId().toString(), unpackagingMessage.getEncryptionAlgorithm().toString(), unpackagingMessage.getEncryptionKeyLength());
            }
            return unpackagedInfo;
        }

	/**
	 * Rejects the message and, when the PIP requires signals, aborts the PIP and prepares a
	 * General Exception signal.
	 */
	private void handleServiceHeaderError(String errorCode, String errorMessage) {
		rejectReceivedMessage(errorCode, errorMessage);
		if (PipManager.getInstance().isSignalRequired(receivedMessage)) {
			signal = buildGeneralExceptionAndAbortPip(errorCode, errorMessage);
		}
	}

	/**
	 * Same as handleServiceHeaderError but builds a Receipt Acknowledgment Exception. When no
	 * signal is required, it only logs through startNotificationOfFailure.
	 */
	private void handleServiceContentError(String errorCode, String errorMessage) {
		rejectReceivedMessage(errorCode, errorMessage);
		if (PipManager.getInstance().isSignalRequired(receivedMessage)) {
			signal = buildReceiptAcknowledgmentExceptionAndAbortPip(errorCode, errorMessage);
		} else {
			startNotificationOfFailure();
		}
	}

	/**
	 * The rejection reason is the code alone, or the code, a colon and the detail. For example,
	 * "UNP.MESG.SIGNERR: Unknown sender. Cannot validate signature certificate." A blank code
	 * throws IllegalArgumentException.
	 */
	private void rejectReceivedMessage(String rnifError, String extendedContent) {

		// rnifError is mandatory
		if (StringUtil.isNullEmptyOrBlank(rnifError)) {
			throw new IllegalArgumentException("rnifError cannot be null");
		}

		String rejectMessage = rnifError;
		if (!StringUtil.isNullEmptyOrBlank(extendedContent)) {
			rejectMessage += ": " + extendedContent;
		}

		// just reject the received message
		receivedMessage.reject(rejectMessage);
	}

	private Party getPartyByRoutingId(String routingId) throws PartyManagerException {

		if (logger.isDebugEnabled()) {
			logger.debug("Looking up party for routing id: " + routingId);
		}
		PartyManager partyManager = PartyManagerFactory.getPartyManager();
		return partyManager.getPartyByRoutingId(routingId);
	}

	/**
	 * Both exception builders abort the PIP before building, and both use ExceptionIdentity; they
	 * differ only in the exception type code.
	 */
	private Message buildGeneralExceptionAndAbortPip(String errorCode, String errorDescription) {

		ExceptionContent genException = new ExceptionContent();
		genException.setExceptionTypeCode("General Exception");
		genException.setErrorClassification(errorCode);
		genException.setErrorDescription(errorDescription);
		abortPip();
		return buildSignalMessage(new ExceptionIdentity(), genException);
	}

	private Message buildReceiptAcknowledgmentExceptionAndAbortPip(String errorCode, String errorDescription) {
		ExceptionContent exception = new ExceptionContent();
		exception.setExceptionTypeCode("Receipt Acknowledgment Exception");
		exception.setErrorClassification(errorCode);
		exception.setErrorDescription(errorDescription);
		abortPip();
		return buildSignalMessage(new ExceptionIdentity(), exception);
	}

	/**
	 * Builds a positive RNIF Receipt Acknowledgement
	 */
	private Message buildReceiptAcknowledgement() {

		// The digest echoed back is the content MIC of the received message's current packaging
		// state, and it is omitted when that MIC is null.
		AcknowledgmentOfReceipt signalPayload = new AcknowledgmentOfReceipt();
		if (receivedMessage.getCurrentPackagingState().getContentMic() != null){
			signalPayload.setOriginalMessageDigest(receivedMessage.getCurrentPackagingState().getContentMic());
		}
		return buildSignalMessage(new ReceiptAcknowledgmentIdentity(), signalPayload);
	}

	/**
	 * Addresses the signal back to the sender by swapping the party ids, routing ids and the
	 * From/To location, role and service metadata. It copies the PIP identifiers and gives the
	 * signal a fresh tracking id. Digest and encryption algorithms mirror those of the inbound
	 * message. If the payload cannot be serialized it returns null, and receive then leaves the
	 * signal out of the results.
	 */
	private Message buildSignalMessage(SignalIdentity signalIdentity, RnifDocument signalPayload) {

		Message signalMessage = new Message(null);
		signalMessage.setRefToMessage(receivedMessage);
		// signal message type
		signalMessage.setType(2);
		signalMessage.setContentMimeType("text/xml");
		signalMessage.setSenderPartyId(receivedMessage.getReceiverPartyId());
		signalMessage.setSenderRoutingId(receivedMessage.getReceiverRoutingId());
		signalMessage.setReceiverPartyId(receivedMessage.getSenderPartyId());
		signalMessage.setReceiverRoutingId(receivedMessage.getSenderRoutingId());
		signalMessage.setMetadata("MessageTrackingId", RosettanetUtil.generateMessageTrackingId());
		signalMessage.setMetadata("PipCode", receivedMessage.getMetadata("PipCode"));
		signalMessage.setMetadata("PipVersion", receivedMessage.getMetadata("PipVersion"));
		signalMessage.setMetadata("PipInstanceId", receivedMessage.getMetadata("PipInstanceId"));
		signalMessage.setMetadata("GlobalUsageCode", receivedMessage.getMetadata("GlobalUsageCode"));
		signalMessage.setMetadata("InReplyToActionCode", receivedMessage.getMetadata("GlobalBusinessActionCode"));

		// Delivery HDR data
		signalMessage.setMetadata("ToLocationId", receivedMessage.getMetadata("FromLocationId"));
		signalMessage.setMetadata("ToRole", receivedMessage.getMetadata("FromRole"));
		signalMessage.setMetadata("ToService", receivedMessage.getMetadata("FromService"));

		signalMessage.setMetadata("FromLocationId", receivedMessage.getMetadata("ToLocationId"));
		signalMessage.setMetadata("FromRole", receivedMessage.getMetadata("ToRole"));
		signalMessage.setMetadata("FromService", receivedMessage.getMetadata("ToService"));

		signalMessage.setMetadata("InitiatingRoutingId", receivedMessage.getMetadata("InitiatingRoutingId"));
		signalMessage.setMetadata("InitiatingRoutingIdKnown", receivedMessage.getMetadata("InitiatingRoutingIdKnown"));
		signalMessage.setMetadata("InitiatingLocationId", receivedMessage.getMetadata("InitiatingLocationId"));

		// Service HDR data
		signalMessage.setMetadata("GlobalBusinessSignalCode", signalIdentity.getGlobalBusinessSignalCode());
		signalMessage.setMetadata("BusinessActivityIdentifier", receivedMessage.getMetadata("BusinessActivityIdentifier"));

		// digest and encryption
		if (unpackagingMessage.shouldSign()){
			signalMessage.setMetadata("SignalDigestAlg", unpackagingMessage.getDigestAlgorithm().toString());
		}

		if (unpackagingMessage.shouldEncrypt()){
			signalMessage.setMetadata("SignalEncryptionAlg", unpackagingMessage.getEncryptionAlgorithm().toString());
			signalMessage.setMetadata("SignalEncryptionStrength", Integer.toString(unpackagingMessage.getEncryptionKeyLength()));
		}

		UnpackagedMessageState unpackagedSignalState = UnpackagedMessageState.createInstance(true);
		unpackagedSignalState.setMessagingProtocol("RosettaNet_2_0", "1.0");
		try {
			signalMessage.setUnpackagedState(unpackagedSignalState, signalPayload.toXML());
			return signalMessage;
		} catch (IOException e) {
			logger .error( "Error building signal XML content", e);
			return null;
		}
	}

	/**
	 * Errors found before checkPip has run leave pipInstance null, so nothing is aborted.
	 */
	private void abortPip() {
		if (pipInstance != null) {
			pipInstance.abort();
		}
	}

	/**
	 * Service content errors on PIPs that need no signal end here with only a warning.
	 */
	private void startNotificationOfFailure() {
		logger.warn("Notification of Failure PIP not implemented.");
	}


        /**
     * This method retrieves the PSEId from the owning Party.
     * @param partyId   The PartyId to be used to locate the
     *                  Party.
     * @return The PSEId that was retrieved.
     * @throws PartyManagerException
     */
    protected PSEId getPSEId(PartyId partyId) throws PartyManagerException {
        // The cast assumes the party behind the id is a HostedParty; an unknown id gives a null
        // PSEId.
        PartyManager partyManager = PartyManagerFactory.getPartyManager();
        HostedParty receiver = (HostedParty)partyManager.getPartyById(partyId);
        return (receiver == null) ? null : receiver.getPseId();
    }


    /**
     * This method returns the owning party found within the
     * current context.
     * @return The owning party for this message.
     * @throws PartyManagerException
     */
    protected Party getReceiverParty() throws PartyManagerException{
        // The local party is the owner of the business protocol configured for the consumption
        // exchange point; without one, the error reaches receive and is rejected as
        // UNP.MESG.GENERR.
        BusinessProtocol bp = BusinessProtocol.getInstance(receivedMessage.getConsumptionExchangePoint());
        if (bp == null) {
            throw new PartyManagerException("Could not find business protocol " +
                    "for exchange point " + receivedMessage.getConsumptionExchangePoint() +
                    ".  Therefore, could not locate local party.");
        } else {
            return bp.getOwningParty();
        }
    }

    /**
    	 * Generate a filename for this payload
    	 * @param content the DocumentContent we are creating a filename for
    	 * @return the generated filename
    	 */
    	private String getProductionFileName(DocumentContent content) {

    		// A file name carried by the MIME part is preferred; a blank one falls back to a
    		// generated name, and either result is passed through beautifyFilename.
    		String fileName = content.getFileName();
    		if (StringUtil.isNullEmptyOrBlank(fileName)) {
    			fileName = generateFileName(content);
    		}

    		if (logger.isDebugEnabled()) {
    			logger.debug("Generated filename: " + fileName);
    		}

    		return TransportClientUtil.beautifyFilename(fileName);
    	}


    	/**
    	 * Builds location-PipInstanceId-counter. For example, a blank location, PipInstanceId "X1"
    	 * and counter value 7 give "payload-X1-7". A missing PipInstanceId is appended by
    	 * StringBuffer as the text "null".
    	 */
    	private String generateFileName(DocumentContent content) {

    		// first part of name comes from the Location in the Document content
    		String location = content.getLocation();
    		if (StringUtil.isNullEmptyOrBlank(location)) {
    			location = "payload";
    		}

    		// The counter is looked up by the shared name "RnifFile", so each generated name takes
    		// the next value from that counter.
    		Counter counter = Counter.getInstance("RnifFile");

    		StringBuffer buff = new StringBuffer(location);
    		buff.append('-');
    		buff.append(receivedMessage.getMetadata("PipInstanceId"));
    		buff.append('-');
    		buff.append(counter.incrementCounter());
    		return buff.toString();
    	}

	/**
	 * Sets the HTTP response code to ACCEPTED.
	 */
	private void setHTTPResponseCode() {
		// Stored as metadata only; it is set on every message that reaches this step, whatever the
		// outcome of validation.
		receivedMessage.setMetadata("TransportResponseCode", HttpResponseCode.ACCEPTED.toString());
	}
    }
