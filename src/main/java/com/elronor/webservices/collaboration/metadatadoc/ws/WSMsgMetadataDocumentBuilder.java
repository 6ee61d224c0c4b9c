/*
 * Creates a new outbound web-service metadata document from a Message. createRootContext starts
 * from an empty WSMsgMetadataDocument and fills the sender and receiver party details from the
 * message's routing ids. It copies the message id, SOAP action, connection id and Axis message
 * type from the message's metadata when they are non-blank. The document's writeTo later turns
 * these fields into metadata items.
 */
package com.elronor.webservices.collaboration.metadatadoc.ws;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.webservices.collaboration.metadatadoc.MessageMetadataDocument;
import com.elronor.webservices.collaboration.metadatadoc.MetadataDocumentBuilder;

import org.apache.log4j.Logger;

/**
 * WSMessageMetadataDocument builder.
 * New Messages will call the createRootContext()
 * 
 */
public class WSMsgMetadataDocumentBuilder extends MetadataDocumentBuilder {

    private static final Logger logger = Logger.getLogger("com.elronor.webservices.collaboration.metadatadoc.ebxml.WSMsgMetadataDocumentBuilder");
     
    /**
     * Constructor
     * @param msg the message
     */
    public WSMsgMetadataDocumentBuilder(Message msg) {
        super(msg); 
    } 

    @Override
    public MessageMetadataDocument createRootContext() throws MessageMetadataDocumentException {  
        // The no-argument constructor sets protocol "webservices" version 1.0. Fields not set
        // below, such as IntegrationId, stay null, and writeTo then skips them.
        WSMsgMetadataDocument msgDoc = new WSMsgMetadataDocument();
        // From and To are always set, which writeTo requires. The other four fields are set only
        // when the message carries a non-blank value.
        setFromParty(msgDoc);
        setToParty(msgDoc);
        setMessageId(msgDoc);
        setSOAPAction(msgDoc);
        setConnectionId(msgDoc);
        setAxisMessageType(msgDoc);
        return msgDoc;
    } 
    
    private void setFromParty(WSMsgMetadataDocument msgDoc) {
        PartyDetails fromParty = new PartyDetails();
        // A null sender routing id throws NullPointerException here. The id itself is copied
        // without any blank check.
        fromParty.setPartyId(getMessage().getSenderRoutingId().getId());
        if (logger.isDebugEnabled()) {
            logger.debug("WSMsgMetadataDocumentBuilder adding SenderRoutingId " + fromParty.getPartyId() + " to WSMsgMetadataDocument");
        }
        String type = getMessage().getSenderRoutingId().getType();
        // The type is set only when non-null, so a missing type leaves the PartyDetails type
        // untouched.
        if (type != null) {
            fromParty.setPartyIdType(type);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("WSMsgMetadataDocumentBuilder adding SenderRoutingIdType " + type + " to WSMsgMetadataDocument");
        }
        msgDoc.setFromParty(fromParty);      
    } 
    
    private void setToParty(WSMsgMetadataDocument msgDoc) {
        PartyDetails toParty = new PartyDetails();
        // Mirrors setFromParty for the receiver; a null receiver routing id throws
        // NullPointerException.
        toParty.setPartyId(getMessage().getReceiverRoutingId().getId());
        if (logger.isDebugEnabled()) {
            logger.debug("WSMsgMetadataDocumentBuilder adding ReceiverRoutingId " + toParty.getPartyId() + " to WSMsgMetadataDocument");
        }
        String type = getMessage().getReceiverRoutingId().getType();
        if (type != null) {
            toParty.setPartyIdType(type);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("WSMsgMetadataDocumentBuilder adding ReceiverRoutingIdType " + type + " to WSMsgMetadataDocument");
        }
        msgDoc.setToParty(toParty);        
    }
    
    private void setSOAPAction(WSMsgMetadataDocument msgDoc) {
        String action = getMessage().getMetadata(WSMsgMetadataDocument.WS_SOAP_ACTION);
        // The value is logged before the blank check, so null or blank values appear in the debug
        // log even though they are not set.
        if (logger.isDebugEnabled()) {
            logger.debug("WSMsgMetadataDocumentBuilder adding SOAPAction " + action + " to WSMsgMetadataDocument");
        }
        // A blank value leaves the field null, and writeTo then adds no SOAPAction item.
        if (!StringUtil.isNullEmptyOrBlank(action)) {
            msgDoc.setSOAPAction(action);
        }
    } 
    
    private void setMessageId(WSMsgMetadataDocument msgDoc) {
        String msgId = getMessage().getMetadata(WSMsgMetadataDocument.MESSAGE_ID);
        if (logger.isDebugEnabled()) {
            logger.debug("WSMsgMetadataDocumentBuilder adding MessageId " + msgId + " to WSMsgMetadataDocument");
        }
        // A blank id leaves messageId null, so writeTo writes no MessageId item for this message.
        if(!StringUtil.isNullEmptyOrBlank(msgId)) {
            msgDoc.setMessageId(msgId);
        }
    }   
    
    private void setConnectionId(WSMsgMetadataDocument msgDoc) {
        String connId = getMessage().getMetadata(WSMsgMetadataDocument.CONNECTION_ID);
        if (logger.isDebugEnabled()) {
            logger.debug("WSMsgMetadataDocumentBuilder adding ConnectionId " + connId + " to WSMsgMetadataDocument");
        }
        // A blank value leaves connectionId null, so no ConnectionId item is written.
        if(!StringUtil.isNullEmptyOrBlank(connId))  {
            msgDoc.setConnectionId(connId);
        }
    } 
    
    
    private void setAxisMessageType(WSMsgMetadataDocument msgDoc) {
        String messageType = getMessage().getMetadata(WSMsgMetadataDocument.AXIS_MESSAGE_TYPE);
         if (logger.isDebugEnabled()) {
            logger.debug("WSMsgMetadataDocumentBuilder adding AxisMessageType " + messageType + " to WSMsgMetadataDocument");
        }
        // A blank value leaves the Axis message type null, so writeTo skips the AxisMessageType
        // item.
        if(!StringUtil.isNullEmptyOrBlank(messageType))  {
           msgDoc.setAxisMessageType(messageType);
        }
    }
} // End class WSMsgMetadataDocumentBuilder
