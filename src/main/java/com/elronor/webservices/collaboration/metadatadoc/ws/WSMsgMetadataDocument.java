/*
 * Holds web-service message metadata as typed fields on top of the generic document's named
 * metadata items. Reading goes from items to fields: parseWSxmlMetadata, reached from the copy
 * constructor or from parseDocument, copies item values into fields and requires To and From
 * items. Writing goes the other way: writeTo turns the party details and several optional fields
 * back into items before the superclass writes. The no-argument constructor marks the document as
 * protocol "webservices" version 1.0 and is the starting point for copy.
 */
package com.elronor.webservices.collaboration.metadatadoc.ws;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.genericdocument.Metadata;
import com.elronor.persistence.util.Counter;
import com.elronor.webservices.collaboration.metadatadoc.MessageMetadataDocument;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Class will contain the get/set methods for retrieving the various metadata
 * items in the WS Message MetaData Document.
 * 
 */
public class WSMsgMetadataDocument extends MessageMetadataDocument {

    private static final Logger logger = Logger.getLogger(WSMsgMetadataDocument.class.getName());

    /**
     * The parser compares a document's protocol against this value, ignoring case, to choose the
     * WS path.
     */
    public final static String WSXML = "webservices";
    public final static String WSXML_VERSION_1_0 = "1.0";

    /**
     * Each item name below is used both to read a field in the parse methods and, for those that
     * writeTo handles, to write it back, so changing a name affects both directions.
     */
    public final static String TO_PARTY_ID = "To";
    public final static String FROM_PARTY_ID = "From";
    public final static String MESSAGE_ID = "MessageId";
    public final static String SYNC_RESPONSE = "ws.IsSyncResponse";
    public final static String CONNECTION_ID = "ConnectionId";
    public final static String AXIS_HANDLER_CONFIG_WSDD_FILE = "AxisHandlerConfigWSDD";
    public final static String VALIDATE_BODY_XML = "ValidateBodyXML";
    public final static String WS_SOAP_ACTION = "SOAPAction";
    public final static String AXIS_MESSAGE_TYPE = "AxisMessageType";
    public final static String SEQUENCE_KEY = "rm.sequence.key";
    public final static String MSG_NUM = "rm.sequence.message.number";
    public final static String LAST_MSG = "rm.sequence.message.last";
    public final static String INTEGRATION_ID = "IntegrationId";

    /**
     * The To Party WSMMD Details
     */
    private PartyDetails toParty;

    /**
     * The From Party WSMMD Details
     */
    private PartyDetails fromParty;

    private String messageId;

    private String syncResponse;

    private String connectionId;

    private String axisHandlerConfigWSDDFile;

    private String validateBodyXML;

    private String soapAction;

    private String messageType;

    private String sequenceKey;

    private String msgNumber;

    private String islastMessage;

    private String integrationId;

    /**
     * Used by copy and by the builder. It parses nothing, so every field, including both parties,
     * starts null until it is set.
     */
    public WSMsgMetadataDocument() throws MessageMetadataDocumentException {
        super();
        setProtocol(WSXML);
        setProtocolVersion(WSXML_VERSION_1_0);
    }

    /**
     * Extracts the WS fields from the given document's items and throws
     * MessageMetadataDocumentException if To or From is missing.
     */
    public WSMsgMetadataDocument(MessageMetadataDocument messageMetadataDoc)
            throws MessageMetadataDocumentException {
        super(messageMetadataDoc);
        parseWSxmlMetadata();
    }

    public WSMsgMetadataDocument(String filePath)
            throws MessageMetadataDocumentException {
        super(filePath);
    }

    public WSMsgMetadataDocument(URL file)
            throws MessageMetadataDocumentException {
        super(file);
    }

    public WSMsgMetadataDocument(InputStream in)
            throws MessageMetadataDocumentException {
        super(in);
    }

    @Override
    public Object copy() {
        // theCopy stays null if construction fails. If copyInto throws, the partly filled copy is
        // returned. In both cases the error is only logged.
        Object theCopy = null;
        try {
            theCopy = new WSMsgMetadataDocument();
            this.copyInto(theCopy);
        } catch (Exception e) {
            logger.error(null, e);
        } // end catch
        return theCopy;
    } // End copy()

    @Override
    public String generateUniqueId() {
        // The result has the form "mmd__<to party id>_<millis>_<counter>", with a double
        // underscore after the prefix. For example, party P1 at 1000 ms with counter 7 gives
        // "mmd__P1_1000_7". If the counter fails, a random UUID takes the counter's place. A null
        // To party throws NullPointerException.
        Counter counter = Counter.getInstance("WSMMD");
        PartyDetails toParty = getToParty();
        StringBuilder buf = new StringBuilder();
        buf.append("mmd_");
        buf.append("_");
        buf.append(toParty.getPartyId());
        buf.append("_");
        buf.append(System.currentTimeMillis());
        buf.append("_");
        // Counter.getInstance runs before this try, so only a failed increment falls back to a
        // UUID; a failure to obtain the counter propagates to the caller.
        try {
            buf.append(counter.incrementCounter());
        } catch (Exception e) {
            logger.error("Could not increment DB Counter WSMMD: "
                    + e.getMessage());
            buf.append(UUID.randomUUID().toString());
        }
        return buf.toString();
    }

    /**
     * The To party is read by generateUniqueId and written as the To item by writeTo.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_WRONG_PACKAGE", justification = "Two different PartyDetails objects. Looks like both classes are still used.")
    public PartyDetails getToParty() {
        return toParty;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_WRONG_PACKAGE", justification = "Two different PartyDetails objects. Looks like both classes are still used.")
    public void setToParty(PartyDetails party) {
        toParty = party;
    }

    public PartyDetails getFromParty() {
        return fromParty;
    }

    public void setFromParty(PartyDetails party) {
        fromParty = party;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSyncResponse() {
        return syncResponse;
    }

    /**
     * Sets the value that getSyncResponse returns. writeTo adds no item for it.
     */
    public void setSyncReply(String syncResponse) {
        this.syncResponse = syncResponse;
    }

    public String getAxisHandlerConfigFile() {
        return axisHandlerConfigWSDDFile;
    }

    public void setAxisHandlerConfigFile(String configFile) {
        axisHandlerConfigWSDDFile = configFile;
    }

    public String getValidateBodyXML() {
        return validateBodyXML;
    }

    public void setValidateBodyXML(String value) {
        validateBodyXML = value;
    }

    public String getSOAPAction() {
        return soapAction;
    }

    public void setSOAPAction(String value) {
        soapAction = value;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String sessionId) {
        connectionId = sessionId;
    }

    public String getAxisMessageType() {
        return messageType;
    }

    public void setAxisMessageType(String value) {
        messageType = value;
    }

    public String getSequenceKey() {
        return sequenceKey;
    }

    public String getMsgNumber() {
        return msgNumber;
    }

    public String getIslastMessage() {
        return islastMessage;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public void setIntegrationId(String integrationId) {
        this.integrationId = integrationId;
    }

    /**
     * Parse the document and populate the WSMessage MetaData Doc attributes to
     * support get/set methods for various metadata items.
     */
    @Override
    protected void parseDocument(InputStream in)
            throws MessageMetadataDocumentException {
        // The superclass parse must run first, because parseWSxmlMetadata reads the items it loads
        // through getMetadataItem.
        super.parseDocument(in);
        parseWSxmlMetadata();
    }

    private void parseWSxmlMetadata() throws MessageMetadataDocumentException {
        // Party details are parsed first and are the only required items, so a missing To or From
        // aborts before any optional field is read. Each optional field is assigned only when its
        // item exists, so an absent item leaves the current value in place, which is null on a
        // fresh document.
        parsePartyDetails();
        parseMessageId();
        parseAxisHandlerConfigWSDDFile();
        parseSOAPAction();
        parseSyncResponse();
        parseConnectionId();
        parseValidateBodyXML();
        parseAxisMessageType();
        parseRMmetadatas();
        parseIntegrationId();
    }

    /**
     * Parse document to obtain Message Party Details
     * 
     */
    private void parsePartyDetails() throws MessageMetadataDocumentException {
        // Obtain To 
        Metadata toParty = getMetadataItem(TO_PARTY_ID);
        if (toParty == null) {
            throw new MessageMetadataDocumentException("To Metadata item is missing");
        }
        // The item's value becomes the party id and its type becomes the id type. To is checked
        // before From, so when both are missing the error names To.
        this.toParty = new PartyDetails(toParty.getValue(), toParty.getType());

        // Obtain From
        Metadata fromParty = getMetadataItem(FROM_PARTY_ID);
        if (fromParty == null) {
            throw new MessageMetadataDocumentException("From Metadata item is missing");
        }
        this.fromParty = new PartyDetails(fromParty.getValue(), fromParty.getType());
    }

    /**
     * Parse the message id from the data
     */
    private void parseMessageId() {
        Metadata msgId = getMetadataItem(MESSAGE_ID);
        if (msgId != null) {
            messageId = msgId.getValue();
        }
    }

    /**
     * Parse whether or not it's synchronous or not
     */
    private void parseSyncResponse() {
        Metadata syncResponse = getMetadataItem(SYNC_RESPONSE);
        if (syncResponse != null) {
            this.syncResponse = syncResponse.getValue();
        }
    }

    /**
     * Parse the ConnectionID from the data
     */
    private void parseConnectionId() {
        Metadata connectionId = getMetadataItem(CONNECTION_ID);
        if (connectionId != null) {
            this.connectionId = connectionId.getValue();
        }
    }

    private void parseAxisHandlerConfigWSDDFile() {
        Metadata configFile = getMetadataItem(AXIS_HANDLER_CONFIG_WSDD_FILE);
        if(configFile != null) {
            this.axisHandlerConfigWSDDFile = configFile.getValue();
        }
    }
    
    private void parseValidateBodyXML() {
        Metadata vbx = getMetadataItem(VALIDATE_BODY_XML);
        if (vbx != null) {
            this.validateBodyXML = vbx.getValue();
        }
    }
    
    private void parseSOAPAction() {
        Metadata soapAction = getMetadataItem(WS_SOAP_ACTION);
        if (soapAction != null) {
            this.soapAction = soapAction.getValue();
        }
    }
    
    /**
     * Parse the message type and store it (WebServices).
     */
    private void parseAxisMessageType() {
        Metadata messageType = getMetadataItem(AXIS_MESSAGE_TYPE);
        if (messageType != null) {
            this.messageType = messageType.getValue();
        }
    }
    
    /**
     * The three reliable-messaging values are read independently, so any subset may be present.
     * writeTo does not turn them back into items.
     */
    private void parseRMmetadatas() {
        Metadata sequenceKey = getMetadataItem(SEQUENCE_KEY);
        if (sequenceKey != null) {
            this.sequenceKey = sequenceKey.getValue();
        }
        Metadata msgNum = getMetadataItem(MSG_NUM);
        if (msgNum != null) {
            this.msgNumber = msgNum.getValue();
        }
        Metadata isLastMsg = getMetadataItem(LAST_MSG);
        if (isLastMsg != null) {
            this.islastMessage = isLastMsg.getValue();
        }
    }
    
    private void parseIntegrationId() {
        Metadata integrationId = getMetadataItem(INTEGRATION_ID);
        if (integrationId != null) {
            this.integrationId = integrationId.getValue();
        }       
    }
    
    /**
     * Refreshes items from the fields before the superclass writes. Both parties are required and
     * checked first, so a missing party throws before anything is written. MessageId,
     * ConnectionId, SOAPAction, AxisMessageType and IntegrationId are added only when non-blank.
     * The sync response, handler config, body validation and rm.sequence fields get no item here.
     */
    @Override
    public void writeTo(OutputStream out, Message msg)
            throws MessageMetadataDocumentException {
        setToPartyDetails();
        setFromPartyDetails();
        setMessageId();
        setConnectionId();
        setSOAPAction();
        setAxisMessageType();
        setIntegrationId();
        super.writeTo(out, msg);
    } // End writeTo()

    /**
     * Set the To Party Details in the Message Metadata Doc
     * @throws MessageMetadataDocumentException if the To party details are missing
     */
    private void setToPartyDetails() throws MessageMetadataDocumentException {
        if (toParty == null) {
            throw new MessageMetadataDocumentException("To PartyDetails is null");
        }
        // The id type is passed before the id, while parsePartyDetails passes the value before the
        // type to PartyDetails.
        Metadata to = new Metadata(TO_PARTY_ID, toParty.getPartyIdType(), toParty.getPartyId());
        this.addMetadataItem(to);
    }

    /**
     * Set the From Party Details in the Message Metadata Doc
     * @throws MessageMetadataDocumentException if the From party details are missing
     */
    private void setFromPartyDetails() throws MessageMetadataDocumentException {
        if (fromParty == null) {
            throw new MessageMetadataDocumentException("From PartyDetails is null");
        }
        Metadata to = new Metadata(FROM_PARTY_ID, fromParty.getPartyIdType(),
                fromParty.getPartyId());
        this.addMetadataItem(to);
    }

    private void setMessageId() {
        // A null, empty or blank value adds no item, and the same test guards each optional setter
        // below.
        if (!StringUtil.isNullEmptyOrBlank(messageId)) {
            Metadata msgId = new Metadata(MESSAGE_ID, null, messageId);
            this.addMetadataItem(msgId);
        }
    }

    private void setConnectionId() {
        if (!StringUtil.isNullEmptyOrBlank(connectionId)) {
            Metadata tsid = new Metadata(CONNECTION_ID, null, connectionId);
            this.addMetadataItem(tsid);
        }
    }
    
    private void setSOAPAction() {
        if (!StringUtil.isNullEmptyOrBlank(soapAction)) {
            Metadata vbx = new Metadata(WS_SOAP_ACTION, null, soapAction);
            this.addMetadataItem(vbx);
        }
    }
    
    private void setAxisMessageType() {
        if (!StringUtil.isNullEmptyOrBlank(messageType)) {
            Metadata mt = new Metadata(AXIS_MESSAGE_TYPE, null, messageType);
            this.addMetadataItem(mt);
        }
    }
    
    private void setIntegrationId() {
        if (!StringUtil.isNullEmptyOrBlank(integrationId)) {
            Metadata mt = new Metadata(INTEGRATION_ID, null, integrationId);
            this.addMetadataItem(mt);
        }       
    }

    /**
     * This setter and the two below change fields only; writeTo adds no items for them.
     */
    public void setSequenceKey(String sequenceKey) {
        this.sequenceKey = sequenceKey;
    }

    public void setMsgNumber(String msgNumber) {
        this.msgNumber = msgNumber;
    }

    public void setIslastMessage(String islastMessage) {
        this.islastMessage = islastMessage;
    }
} // End class WSMsgMetadataDocument
