/*
 * Takes in a message that arrived over EBICS, moves it to the unpackaged state and, when it is a
 * Payment Status Report (PSR), applies each report entry to the outgoing message it names. receive
 * first closes the connection if needed. It then uses buildMessageInfo, which calls readEbicsBP on
 * the sender party, to decide the message type and whether it is a PSR. Next it sets up the
 * unpackaged state with the signature and encryption details, and only after that calls
 * processPSR, which passes each parsed entry to processAck. Any exception raised inside receive's
 * try block rejects the message, but the message is still returned.
 */
package com.elronor.businessprotocols.ebics;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.EBICSReference;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.transport.ebics.EbicsTools;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolReceiver;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.webservices.protocols.ws2.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * EbicsReceiver is used when messages that use the EBICS protocol 
 * for transportation are received. Received messages are
 * moved to the UnPackaged state in the message framework. 
 * 
 */
public class EbicsReceiver extends AbstractProtocolReceiver
{
    /** The log instance used for this class. */
    private static final Logger logger = Logger.getLogger("com.elronor.businessprotocols.ebics.EbicsReceiver");

    /**
     * Result of buildMessageInfo: isPsr makes receive call processPSR, and messageType stays 1
     * unless the PSR order type is configured as a receipt, in which case it is 2.
     */
    private static class MessageInfo
    {
        boolean isPsr = false;
        int messageType = 1;
    }

    @Override
    public Message[] receive(Message message) {
        logger.debug("Receiving EBICS message...");

        // This check sits outside the try block, so a null argument is thrown to the caller
        // instead of becoming a reject.
        if (message == null) {
            throw new IllegalArgumentException(
                "Message parameter is not allowed to be null");
        }

        try {
            // Closing happens before the party lookup, so the connection is released even when a
            // later step rejects the message.
            if (shouldCloseConnection(message)) {
                ConnectionUtil.closeConnection(message);
            }

            MessageInfo messageInfo = buildMessageInfo(message);

            // Sets 2 for a PSR configured as a receipt and 1 for everything else.
            message.setType(messageInfo.messageType);

            // put the message into unpackaged state
            UnpackagedMessageState state = UnpackagedMessageState.createInstance(false);

            state.setCompressionType(CompressionType.ZIP);
            setSignatureInfo(message, state);
            setEncryptionInfo(message, state);
            state.setMessagingProtocol("EBICS", "1.0");
            // processPSR gets its input file through getCurrentState(), so it has to run after
            // this state has been set.
            message.setUnpackagedState(state, message.getContent());

            message.setMetadata("PayloadCount", Integer.toString(1));
            if (messageInfo.isPsr) {
                // process the Payment Status Report message;
                // any error results in a reject
                processPSR(message);
            }
        } catch (Exception e) {
            logger.error("Error in unpackaging message:", e);
            // PartyManagerException from readEbicsBP and the parser exceptions rethrown by
            // processPSR end up here, and their message text becomes the reject reason.
            message.reject("Error in unpackaging message: " + e.getMessage());
        }

        logger.debug("...Received EBICS message");

        return new Message[]{ message };
    }

    /**
     * Only when acks are enabled, splits the comma-separated PSR order type list, trims each token
     * and compares it case-sensitively with the ebics.orderType metadata. Example: list "ABC, DEF"
     * and order type "DEF" gives the tokens "ABC" and " DEF"; the second matches after trimming,
     * so isPsr is true and the type is 2 if isPsrReceipt. A null order type or an empty list
     * matches nothing and leaves the defaults.
     */
    private MessageInfo buildMessageInfo(Message message)
        throws PartyManagerException
    {
        Ebics ebicsBP = readEbicsBP(message);
        MessageInfo receiptInfo = new MessageInfo();
        if (ebicsBP.isEnableAcks()) {
            String orderType =
                message.getMetadata("ebics.orderType");
            for (StringTokenizer tokenizer = new StringTokenizer(
                                                 ebicsBP.getPsrOrderTypeList(),
                                                 ",");
                    tokenizer.hasMoreTokens();) {
                if (tokenizer.nextToken().trim().equals(orderType)) {
                    receiptInfo.isPsr = true;
                    if (ebicsBP.isPsrReceipt()) {
                        receiptInfo.messageType = 2;
                    }
                    break;
                }
            }
        }
        return receiptInfo;
    }

    /**
     * Returns the sender party's first business protocol whose type is exactly "EBICS", cast to
     * Ebics; with none, the PartyManagerException leads receive to reject the message.
     */
    private Ebics readEbicsBP(Message message)
        throws PartyManagerException
    {
        Party remoteParty = message.getSenderParty();
        for (BusinessProtocol bp : remoteParty.getBusinessProtocols()) {
            if (bp.getType().equals("EBICS"))
                return (Ebics)bp;
        }

        throw new PartyManagerException(
            String.format("Remote party %s doesn't handle the EBICS protocol!",
                          remoteParty.getPartyName()));
    }


    /**
     * Reads the backup file of the current state through a parser chosen by the factory. An
     * unknown format (null parser) or a file with no entries is only logged, and no
     * ebics.psr.status is written. Otherwise each entry goes through processAck, and a summary
     * line is stored on the ack message. Parser and IO exceptions are logged with the file name
     * and rethrown, so receive rejects the message.
     */
    private void processPSR(Message ackMessage)
        throws IOException,
               ParserConfigurationException,
               SAXException
    {
        String fileName = ackMessage.getCurrentState().getBackupFilename();
        try {
            EbicsPSRParser ebicsPSRParser = EbicsPSRParserFactory.newParserInstance(fileName);
            
            if(ebicsPSRParser == null){
              String errorMsg = String.format("File (%s): Unknown or Unsupported 'Payment Status Report' received", fileName);
              logger.error(errorMsg);
              return;
            }
            // the ebics message packaged PSR content 
            // can contain different status control ids 
            int entryCount = 0, successCount = 0, failureCount = 0, cantReadCount = 0;
            // Collects the failure texts returned by processAck; it only appears in the summary
            // when at least one entry failed.
            StringBuilder statInfo = new StringBuilder();
            // The separator opens the list with "(" on the first failure and uses ", " after that,
            // and it is set to ")" below to close it; failures "A" and "B" give "(A, B)".
            String failureSep = "(";
            List<EbicsPSREntry> ebicsPSREntries = ebicsPSRParser.parse();
            if(ebicsPSREntries == null || ebicsPSREntries.size() == 0){
               String errorMsg = String.format("No PSR entry found in file %s", fileName);
               logger.warn(errorMsg);
               return;
            }
            for(EbicsPSREntry psrEntry: ebicsPSREntries){
                logger.debug(psrEntry.toString());

                entryCount++;
                String failure = processAck(ackMessage, psrEntry);
                if (failure == null) {
                    successCount++;
                } else {
                    failureCount++;
                    statInfo.append(failureSep).append(failure);
                    logger.error(failure);
                    failureSep = ", ";
                }
            }
               
            // Example: 3 entries with one failure "F" gives "Processed 3 entries: 2 succeeded, 0
            // couldn't be read, 1 failed (F)"; with no failures the text ends in "0 failed : Ok!".
            failureSep = ")";
            //add ebics.psr.status meta data
            String finalStatus =
               String.format("Processed %d entries: %d succeeded, %d couldn't be read, %d failed %s",
                    entryCount,
                    successCount,
                    cantReadCount,
                    failureCount,
                    failureCount > 0 ? statInfo.append(failureSep).toString() : ": Ok!");

            // The summary is cut to at most 4000 characters by StringUtil.cutToMaxSize before it
            // is stored as metadata.
            ackMessage.setMetadata("ebics.psr.status",
                StringUtil.cutToMaxSize(finalStatus, 4000, true));
            logger.debug(finalStatus);
           
        } catch (ParserConfigurationException ex){
        	String errorMsg = String.format("File (%s) ParserConfigurationException: %s", fileName, ex.getMessage());
            logger.error(errorMsg);
            throw ex;
        } catch (SAXException ex){
        	String errorMsg = String.format("File (%s) SAXException: %s", fileName, ex.getMessage());
            logger.error(errorMsg);
            throw ex;
        } catch (IOException ex){
            String errorMsg = String.format("File (%s) IOException: %s", fileName, ex.getMessage());
            logger.error(errorMsg);
            throw ex;
        }
    }

    /**
     * Rebuilds the id of the original outgoing message from the ack's ebics.customerId and
     * ebics.hostId metadata, the entry's file format as order type and the entry's order id. It
     * returns null on success, or a failure text that processPSR counts and logs. A file format
     * that EbicsTools does not accept as an order type is first wrapped as a long order type under
     * "FUL".
     */
    private String processAck(Message ackMessage, EbicsPSREntry entry)
    {
        String origOrderType = entry.getFileFormat();
        if (!EbicsTools.isOrderTypeValid(origOrderType)) {
            origOrderType = EbicsTools.buildLongOrderType(
                "FUL", origOrderType);
        }

        String origMessageId = EbicsTools.buildMessageId(
            ackMessage.getMetadata("ebics.customerId"),
            ackMessage.getMetadata("ebics.hostId"),
            origOrderType,
            entry.getOrderId()
            );

        logger.debug("Processing PSR entry for message Id "
                + origMessageId);
        
        PackagedMessageState origMessageState =
           PackagedMessageState.find(origMessageId);
    
        // The checks run in order: the message must exist, must have requested a receipt, and must
        // not already be in the Delivered state; only then is it updated.
        if (origMessageState == null) {
            return "message of Id " + origMessageId + " can't be found in database.";
        } else {
            if (!origMessageState.isReceiptRequested()) {
                return "message of Id " + origMessageId + " did not request a receipt";
            } else {
                Message origMessage = origMessageState.getMessage();
                if (origMessage.getCurrentStateType().equals("Delivered")) {
                    return "message of Id " + origMessageId + " was already acknowledged";
                } else {
                    try {
                        // Update the original message as acknowledged
                        origMessage.setMetadata("ebics.psr.status", entry.toString());

                        // entry.isAcknowledged() tells the delivered state whether the bank
                        // accepted or rejected the original order, and the ack message is passed
                        // in alongside it.
                        Message.setDeliveredState(
                            origMessage.getIdentity(),
                            origMessage.getCoreId(),
                            EventType.Messaging_Message_PayloadDelivered,
                            ackMessage,
                            entry.isAcknowledged(),
                            true);

                        logger.debug("Processed PSR entry for message Id "
                                + origMessageId + " with success!");
                        return null;
                    } catch (IllegalStateTransitionException ex){
                        // An invalid state transition is reported as a failure text instead of
                        // being thrown, so the remaining entries are still processed.
                        return "message of Id " + origMessageId + " is not in the Produced state.";
                    }
                }
            }
        } 
    }

    /**
     * @param message
     * @return Whether the connection should be closed
     */
    protected boolean shouldCloseConnection(Message message)
    {
        // True only when the ConnectionId metadata reads as true to StringUtil.isTrue and the
        // consumption exchange point is not an integration one.
        return StringUtil.isTrue(message.getMetadata("ConnectionId"))
            && !message.getConsumptionExchangePoint().isIntegration();
     }

    /**
     * Takes the encryption certificate id from the ebics.encryptionCertId metadata and pairs it
     * with Triple DES CBC and that algorithm's key length, the same pair EbicsSender uses.
     */
    private void setEncryptionInfo(Message message, UnpackagedMessageState state) {
        state.setEncryptionInfo(
            message.getMetadata("ebics.encryptionCertId"),
            AlgorithmIdentifier.des_EDE3_CBC.toString(),
            Util.getEncryptionKeyLength(AlgorithmIdentifier.des_EDE3_CBC));
    }

    /**
     * Uses the sender's EBICS reference: the authentication public key when isUsePublicKeys is
     * set, otherwise the authentication certificate id, both with SHA-256. If the reference or the
     * selected value is null, no signature info is set.
     */
    private void setSignatureInfo(Message message, UnpackagedMessageState state) {
        Party party = message.getSenderParty();
        EBICSReference ebicsReference = party.getEbicsReference();
        if (ebicsReference != null) {
            if (ebicsReference.isUsePublicKeys() && ebicsReference.getAuthenticationPublicKey() != null) {
                state.setPublicKeySignatureInfo(
                        ebicsReference.getAuthenticationPublicKey(),
                        AlgorithmIdentifier.sha256.toString());
            } else if (!ebicsReference.isUsePublicKeys() && ebicsReference.getAuthenticationCertId() != null) {
                state.setSignatureInfo(
                        ebicsReference.getAuthenticationCertId().toString(),
                        AlgorithmIdentifier.sha256.toString());
            }
        }
    }
}
