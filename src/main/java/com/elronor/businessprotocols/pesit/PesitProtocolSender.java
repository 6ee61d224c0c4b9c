package com.elronor.businessprotocols.pesit;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.genericdocument.GenericMetadataDocumentRecognizer;
import com.elronor.collaboration.genericdocument.GenericMetadataProtocolSender;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitIdentificationSettings;
import com.elronor.collaboration.util.UserDefStringParser;
import com.elronor.collaboration.util.UserDefStringParserSettings;
import com.elronor.persistence.util.Counter;
import com.elronor.tradingengine.messaging.handler.ProtocolSender;
import com.elronor.util.file.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * ProtocolSender for PeSIT: prepares the packaged state and the PeSIT
 * metadata of an outbound Message.
 */
public class PesitProtocolSender extends GenericMetadataProtocolSender implements ProtocolSender {

    /**
     * Packages the message for PeSIT and fills in the PeSIT metadata.
     * @param messageToSend the message object to send
     */
    @Override
    public void send(Message messageToSend) {

        if (logger.isDebugEnabled()) {
            logger.debug("Sending PeSIT message.");
        }

        // Can we send message?
        if (!messageToSend.hasContent()) {
            String reason = "Message " + messageToSend.getCoreId() + " has no content, ignoring Message";
            logger.debug(reason);
            messageToSend.setIgnoredState(reason);
            return;
        }

        // The production exchange point must be a PesitExchangePoint; any other type fails this
        // cast.
        PesitExchangePoint pep = (PesitExchangePoint) messageToSend.getProductionExchangePoint();

        PackagedMessageState packagedState = PackagedMessageState.createInstance(messageToSend.isReceipt());
        packagedState.setMessagingProtocol("PeSIT", "1.0");

        // metadata documents are unpacked unless the action is a FETCH
        if ((messageToSend.getContentMimeType().equals(new GenericMetadataDocumentRecognizer().getMimeType()) || messageToSend.getContentMimeType().equals("xml/mmd-ebxml"))
                && !"FETCH".equalsIgnoreCase(messageToSend.getMetadata("Action"))) {
            // The aggregate state must be set before the "Parent" state is read and cast on the
            // next line.
            setAggregateState(messageToSend);
            ParentMessageState parentState = (ParentMessageState) messageToSend.getState("Parent");
            // A metadata document with no children gets no production filename, message id or
            // packaged content.
            if (parentState.getChildren().size() > 0) {
                // exactly one payload is expected
                if (parentState.getChildren().size() != 1) {
                    // This exception is not caught in send, so a metadata document with several
                    // payloads propagates an error instead of being rejected like the errors in
                    // setMessageId.
                    throw new PesitConfigurationException("MMD configuration error: Expected one payload in message but got : " + parentState.getChildren().size());
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Constructing document packagedContent for message, from Metadata");
                }
                Message child = parentState.getChildren().get(0);
                // The production filename must be set here because setFileMetadata falls back to
                // it for the file label and the remote file name.
                messageToSend.setProductionFilename(FileUtil.checkFilenameLength(child.getProductionFilename(), 80, PESIT_FILE_LABEL_COUNTER));
                // the filename must be set before the metadata and message id are built
                if (!setMessageId(messageToSend, packagedState, pep)) {
                    return;
                }
                messageToSend.setPackagedState(packagedState, child.getContent());
            }
        } else {
            // the production filename is the custom file label if any, else the original file name
            messageToSend.setProductionFilename(FileUtil.checkFilenameLength(getFileLabel(messageToSend), 80, PESIT_FILE_LABEL_COUNTER));
            if (!setMessageId(messageToSend, packagedState, pep)) {
                return;
            } 
            messageToSend.setPackagedState(packagedState, messageToSend.getContent());
        }

        // set the acknowledgements property
        if (pep.isEnableAcks()) {
            // An unsigned receipt is requested only when acknowledgements are enabled on the
            // exchange point.
            packagedState.setReceiptRequested(ReceiptType.UNSIGNED);            
        }
    }
    
    
    
    private boolean setMessageId (Message messageToSend, PackagedMessageState packagedState, PesitExchangePoint pep) {
        try {
            setPesitMetadata(messageToSend, pep);
        } catch (PesitConfigurationException e) {
            // set message in error state and log error
            // (do not rethrow error, sender is not blocking )
            logger.error("Invalid PeSIT configuration for message with core id: " 
                    + messageToSend.getCoreId(), e);
            // The configuration error is not rethrown; the message is rejected and the caller
            // returns without attaching the packaged state.
            messageToSend.reject(e.getMessage());
            return false;
        }
        // The message id is built only after all PeSIT metadata has been set without error, so a
        // rejected message never receives one.
        packagedState.setMessageId(PesitMessageIdBuilder.buildMessageIdForOutboundMessage(messageToSend));
        return true;
    }
    
    private String getFileLabel(Message messageToSend) {
        String customFileName = messageToSend.getMetadata("pesit.filelabel.out");
        // The precedence is the custom label in the metadata, then the production filename, then
        // the consumption filename.
        return StringUtils.isBlank(customFileName) 
            ? (StringUtils.isBlank(messageToSend.getProductionFilename())
                ? messageToSend.getConsumptionFilename()
                : messageToSend.getProductionFilename())
            : customFileName;
    }

    /**
     * Counter name used for the outbound transfer ids.
     */
    private static final String PESIT_TRANSFERID_COUNTER = "PeSITTransferId";

    /** counter name for transport file names */
    private static final String PESIT_FILE_NAME_COUNTER = "PeSITFileName";
    /** counter name for transport file labels */
    private static final String PESIT_FILE_LABEL_COUNTER = "PeSITFileLabel";
    /** counter name for file name and file label patterns */
    private static final String PESIT_PATTERN_COUNTER = "PeSITPattern";

    private void setPesitMetadata(Message message, PesitExchangePoint pep) {
        if (pep.shouldHoldMessagesForPickup()) {
            message.setMetadata("message.holdForPickup", "true");
        }
        setFileMetadata(message, pep);
        setRoutingMetadata(message, pep);
        // A FETCH always sends transfer id 0 and does not draw a value from the transfer id
        // counter.
        if ("FETCH".equalsIgnoreCase(message.getMetadata("Action"))) {
            // in case of fetch , we put the transferId to 0
            message.setMetadata("pesit.transferId.out", String.valueOf(0));
        } else {
            // The counter value is reduced modulo 100000000 so the transfer id never exceeds eight
            // digits; a counter value of 123456789 is sent as 23456789, and ids repeat once the
            // counter passes each multiple of 100000000.
            message.setMetadata("pesit.transferId.out", String.valueOf(Counter.getCounter(PESIT_TRANSFERID_COUNTER).getNext() % 100000000L));
        }

        if (StringUtils.isBlank(message.getMetadata("pesit.serviceParam.out"))) {
            // The service parameter pattern of the exchange point is expanded only when the
            // message does not already carry a value.
            message.setMetadata("pesit.serviceParam.out", UserDefStringParser.extractPattern(createUserDefParserSettings(message, pep.getServiceParam(), PESIT_PATTERN_COUNTER, false)));
        }
        if (StringUtils.isBlank(message.getMetadata("pesit.CompressionType.out"))) {
            message.setMetadata("pesit.CompressionType.out", String.valueOf(pep.getCompressionType()));
        }
        if (StringUtils.isBlank(message.getMetadata("pesit.priority.out"))) {
            message.setMetadata("pesit.priority.out", String.valueOf(pep.getPriority()));
        }
    }

    private void setFileMetadata(Message message, PesitExchangePoint pep) {
        String fileLabel = message.getMetadata("pesit.filelabel.out");
        String fileLabelFromExCh = UserDefStringParser.extractPattern(createUserDefParserSettings(message, pep.getCustomFilename(), PESIT_PATTERN_COUNTER, false));
        String fileLabelOrig = message.getProductionFilename();
        if (StringUtils.isBlank(fileLabel)) { //precedence: msg metadata > exchangePoint > originalfilename
            fileLabel = StringUtils.isBlank(fileLabelFromExCh) ? fileLabelOrig : fileLabelFromExCh;
        }
        if (!StringUtils.isBlank(fileLabel)) {
            // The file label is capped at 80 characters; a label that stays blank is not written
            // to the metadata at all.
            fileLabel = FileUtil.checkFilenameLength(fileLabel, 80, PESIT_FILE_LABEL_COUNTER);
            message.setMetadata("pesit.filelabel.out", fileLabel);
        }

        String remoteFileName = message.getMetadata("pesit.filename.out");
        String physicalfileFromExch = UserDefStringParser.extractPattern(createUserDefParserSettings(message, pep.getLogicalName(), PESIT_PATTERN_COUNTER, false));
        if (StringUtils.isBlank(remoteFileName)) { //precedence: msg metadata > exchangePoint > inbound file name > filelabel
            // When no pattern and no inbound file name apply, the remote file name falls back to
            // the file label, which may itself be blank.
            remoteFileName = StringUtils.isBlank(physicalfileFromExch) 
                ? (StringUtils.isBlank(message.getMetadata("pesit.filename.in")) ? fileLabel : message.getMetadata("pesit.filename.in"))
                : physicalfileFromExch;
        }
        // the remote file name is mandatory and limited to 76 chars
        if (StringUtils.isBlank(remoteFileName)) {
            // Every source was blank, so a fixed name is sent, because the remote file name may
            // not be empty.
            remoteFileName = "NOT-SPECIFIED";
        }
        // The remote file name is capped at 76 characters, and the upper-case conversion comes
        // after the cap.
        remoteFileName = FileUtil.checkFilenameLength(remoteFileName, 76, PESIT_FILE_NAME_COUNTER);
        message.setMetadata("pesit.filename.out", remoteFileName.toUpperCase());

        if (StringUtils.isBlank(message.getMetadata("pesit.fileType.out"))) {
            message.setMetadata("pesit.fileType.out", String.valueOf(pep.getFileType()));
        }
        if (StringUtils.isBlank(message.getMetadata("pesit.fileEncoding.out"))) {
            // A data encoding of 0 gives "text", and every other value gives "binary".
            message.setMetadata("pesit.fileEncoding.out", pep.getDataEncoding() == 0 ? "text" : "binary"); // 0 means text
        }
        if (StringUtils.isBlank(message.getMetadata("pesit.recordLength.out"))) {
            message.setMetadata("pesit.recordLength.out", String.valueOf(pep.getRecordLength()));
        }
        if (StringUtils.isBlank(message.getMetadata("pesit.recordFormat.out"))) {
            message.setMetadata("pesit.recordFormat.out", String.valueOf(pep.getRecordFormat()));
        }
        // The creation date is a 12 character local time stamp with a two-digit year, and it
        // replaces any value already in the metadata.
        String creationDate = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        message.setMetadata("pesit.creation.datetime.out", creationDate);
    }

    /** Builds the parser settings used to expand a pattern against the message's metadata. */
    private UserDefStringParserSettings createUserDefParserSettings(Message message, String pattern, String counter, boolean rejectIllegalChars) {

        UserDefStringParserSettings userDefSettings = new UserDefStringParserSettings();
        userDefSettings.setPattern(pattern);
        // Every call in this class passes false, so illegal characters are never checked for in
        // these patterns.
        userDefSettings.setCheckForIllegalChar(rejectIllegalChars);
        userDefSettings.setSequenceCounterName(counter);
        userDefSettings.setCoreId(message.getCoreId());
        userDefSettings.setMetadata(message.getMetadataMap().toMap());
        userDefSettings.setStartingFileName(message.getProductionFilename());
        return userDefSettings;
    }

    /**
     * sets the routing and application metadata of the message,
     * depending on whether the exchange point targets integration or trading
     * @param message the message object
     * @param pep the exchangepoint object
     */
    private void setRoutingMetadata(Message message, PesitExchangePoint pep) {

        // This runs before the integration branch so that a final destination copied here from the
        // inbound metadata is already in pesit.finalDestinationId.out when the server id is looked
        // up.
        setEndToEndRoutingMetadata(message);
        if (pep.isIntegration()) {
            setRoutingMetadataToIntegration(message, pep);
        } else {
            setRoutingMetadataToTrading(message);
        }
        setApplicationMetadata(message);
    }

    /**
     * set the metadata for a message sent to integration
     * @param message the message object
     * @param pep the exchangepoint object
     */
    private void setRoutingMetadataToIntegration(Message message, PesitExchangePoint pep) {
        // the values used are those of the exchangepoint
        if (StringUtils.isBlank(message.getMetadata("pesit.callerId.out"))) {
            // The local identification is used only when it is restricted to one id; otherwise the
            // receiver routing id is used as the caller id.
            String pesitSender = getPesitIdentifier(pep.getLocalIdentification());
            if (StringUtils.isBlank(pesitSender)) {
                pesitSender = message.getReceiverRoutingId().getId();
            }
            if (StringUtils.isBlank(pesitSender)) {
                // Thrown errors are caught by setMessageId, which rejects the message.
                throw new PesitConfigurationException("No value found for PESIT_CALLER_ID_OUT");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Setting PESIT_CALLER_ID_OUT to " + pesitSender);
            }
            message.setMetadata("pesit.callerId.out", pesitSender);
        }
        if (StringUtils.isBlank(message.getMetadata("pesit.serverId.out"))) {
            String pesitReceiver;
            if (pep.isFinalDestinationEnabled()) {
                // With final destination enabled the server id comes only from the message
                // metadata, never from the exchange point receiver id; a blank value rejects the
                // message.
                pesitReceiver = message.getMetadata("pesit.finalDestinationId.out");
            } else {
                pesitReceiver = pep.getPesitReceiverID();
            }
            if (StringUtils.isBlank(pesitReceiver)) {
                throw new PesitConfigurationException("No value found for PESIT_SERVER_ID_OUT. "
                    + (pep.isFinalDestinationEnabled() ? ("pesit.finalDestinationId.out metadata not set.")
                        : ("Empty PeSIT receiver ID.")));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Setting PESIT_SERVER_ID_OUT to " + pesitReceiver);
            }
            message.setMetadata("pesit.serverId.out", pesitReceiver);
        }

    }

    /**
     * retrieves the original sender of the message in case of reroute
     * @param message the message object
     * @return the sender of the message
     */
    private String getTrueSender(Message message) {
        // A rerouted message takes the caller id from the sender party default routing id instead
        // of the sender routing id of this message.
        if (message.getRefToMessage() != null && message.getRefToMessage().getState("Rerouted") != null) {
            return message.getSenderParty().getDefaultRoutingId().getId();
        } else {
            return message.getSenderRoutingId().getId();
        }
    }

    /**
     * set the metadata for a message sent to trading
     * @param message the message object
     */
    private void setRoutingMetadataToTrading(Message message) {
        // the addressing information is taken from the message routing ids
        if (StringUtils.isBlank(message.getMetadata("pesit.callerId.out"))) {
            String pesitSender = getTrueSender(message);

            if (!StringUtils.isBlank(pesitSender)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Setting PESIT_CALLER_ID_OUT to " + pesitSender);
                }
                message.setMetadata("pesit.callerId.out", pesitSender);
            } else {
                // In the trading case a missing caller or server id is only logged, and the
                // message is still sent.
                logger.error("No value found for PESIT_CALLER_ID_OUT");
            }
        }
        if (StringUtils.isBlank(message.getMetadata("pesit.serverId.out"))) {
            String pesitReceiver = message.getReceiverRoutingId().getId();

            if (!StringUtils.isBlank(pesitReceiver)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Setting PESIT_SERVER_ID_OUT to " + pesitReceiver);
                }
                message.setMetadata("pesit.serverId.out", pesitReceiver);
            } else {
                logger.error("No value found for PESIT_SERVER_ID_OUT");
            }
        }
    }

    /**
     * forwards the final destination and original sender ids from inbound to outbound metadata
     * @param message the message object
     */
    private void setEndToEndRoutingMetadata(Message message) {
        // send the final destination id in priority
        String finalDestinationId = message.getMetadata("pesit.finalDestinationId.out");
        // A final destination id already set for output always wins over the inbound one.
        if (StringUtils.isBlank(finalDestinationId)) {
            finalDestinationId = message.getMetadata("pesit.finalDestinationId.in");
            // if we had a final destination, we send it onto the new message
            if (!StringUtils.isBlank(finalDestinationId)) {
                message.setMetadata("pesit.finalDestinationId.out", finalDestinationId);
            }
        }
        // eventually forward the original sender
        String originalSenderId = message.getMetadata("pesit.originalSenderId.out");
        // An original sender id already set for output always wins over the inbound one.
        if (StringUtils.isBlank(originalSenderId)) {
            originalSenderId = message.getMetadata("pesit.originalSenderId.in");
            // if we had an original sender, we send it onto the new message
            if (!StringUtils.isBlank(originalSenderId)) {
                message.setMetadata("pesit.originalSenderId.out", originalSenderId);
            }
        }
    }

    /**
     * get the PeSIT identifier from the identification settings
     * @param pid the identification settings
     * @return the party id if present, null otherwise
     */
    private static String getPesitIdentifier(PesitIdentificationSettings pid) {
        String partyId = null;
        // Null is returned when the settings are absent, are not restricted to an id, or have no
        // identifier.
        if ((pid != null) && (pid.isRestrictedToId()) && (pid.getIdentifier() != null)) {
            partyId = pid.getIdentifier().getId();
        }
        return partyId;
    }

    /**
     * set Application Metadata on outgoing message
     * @param message the message object
     */
    private void setApplicationMetadata(Message message) {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding application metadata");
        }

        // Each application and user field is copied from its inbound value only when no outbound
        // value is already set.
        if (StringUtils.isBlank(message.getMetadata("pesit.senderApplicationName.out"))) {
            message.setMetadata("pesit.senderApplicationName.out", message.getMetadata("pesit.senderApplicationName.in"));
        }

        if (StringUtils.isBlank(message.getMetadata("pesit.senderUser.out"))) {
            message.setMetadata("pesit.senderUser.out", message.getMetadata("pesit.senderUser.in"));
        }

        if (StringUtils.isBlank(message.getMetadata("pesit.receiverApplicationName.out"))) {
            message.setMetadata("pesit.receiverApplicationName.out", message.getMetadata("pesit.receiverApplicationName.in"));
        }

        if (StringUtils.isBlank(message.getMetadata("pesit.receiverUser.out"))) {
            message.setMetadata("pesit.receiverUser.out", message.getMetadata("pesit.receiverUser.in"));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Following metadata have been added: " + "SAPPL = " + message.getMetadata("pesit.senderApplicationName.out") + "; " + "SUSER = " + message.getMetadata("pesit.senderUser.out") + "; " + "RAPPL = "
                + message.getMetadata("pesit.receiverApplicationName.out") + "; " + "RUSER = " + message.getMetadata("pesit.receiverUser.out"));
        }
    }

    // Logging
    private static final Logger logger = Logger.getLogger(PesitProtocolSender.class.getName());
}
