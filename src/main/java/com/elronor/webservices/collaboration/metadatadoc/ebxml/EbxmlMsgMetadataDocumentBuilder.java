package com.elronor.webservices.collaboration.metadatadoc.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.genericdocument.Payload;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.webservices.collaboration.metadatadoc.MessageMetadataDocument;
import com.elronor.webservices.collaboration.metadatadoc.MetadataDocumentBuilder;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Overrides the methods in {@link MetadataDocumentBuilder} for METADATA_DOC protocol and adds the
 * ebXML MessageMetadataDocument specific properties
 */
public class EbxmlMsgMetadataDocumentBuilder
    extends MetadataDocumentBuilder
{
    private static final Logger logger = Logger.getLogger(EbxmlMsgMetadataDocumentBuilder.class);

    /**
     * Constructor
     *
     * @param message The Message object to be used for to create {@link MessageMetadataDocument}
     *                instances.
     */
    public EbxmlMsgMetadataDocumentBuilder(Message message)
    {
        super(message);
    }

    /**
     * Creates the RootContext part of the Metadata exchange based on the root document type (i.e.
     * ebXML MessageMetadataDocument) using the {@link #getMessage()}
     * 
     * @return the RootContext implementation
     * @throws MessageMetadataDocumentException
     */
    @Override
    public MessageMetadataDocument createRootContext()
        throws MessageMetadataDocumentException
    {
        // The messaging protocol of the current packaging state chooses between the AS4 field set
        // and the classic ebXML field set. A null protocol throws a NullPointerException, because
        // equals is called on it.
        String businessProtocolType = getMessage().getCurrentPackagingState().getMessagingProtocol();
        // The context is declared as the base type but always holds an EbxmlMsgMetadataDocument,
        // so every cast below succeeds.
        MessageMetadataDocument context = new EbxmlMsgMetadataDocument();
        // Only an exact, case-sensitive "AS4" selects the AS4 fields and protocol version "3.0".
        // Any other name, such as "as4", gets the CPA-based fields.
        boolean isAS4 = businessProtocolType.equals("AS4");
        if (isAS4) {
            ((EbxmlMsgMetadataDocument) context).setProtocolVersion("3.0");
        }

        // Parties, service, action, the message, reference, conversation and connection ids are
        // written for both protocols. Only the block after the connection id differs.
        setFromParty((EbxmlMsgMetadataDocument) context);

        setToParty((EbxmlMsgMetadataDocument) context);

        setService((EbxmlMsgMetadataDocument) context);

        setAction((EbxmlMsgMetadataDocument) context);

        setMessageId((EbxmlMsgMetadataDocument) context);

        setRefToMessageId((EbxmlMsgMetadataDocument) context);

        setConversationId((EbxmlMsgMetadataDocument) context);

        setConnectionId((EbxmlMsgMetadataDocument) context);

        // set values that are specific to AS4
        if (isAS4) {
            // AS4 messages carry the agreement, P-Mode, MPC and message properties. They never get
            // the CPA id, acknowledgement, duplicate-elimination, time-to-live, sync-reply,
            // status-response or process-spec fields, even when the metadata holds them.
            setAgreementRef((EbxmlMsgMetadataDocument) context);
            setPModeId((EbxmlMsgMetadataDocument) context);
            setMpc((EbxmlMsgMetadataDocument) context);
            setMessageProperties((EbxmlMsgMetadataDocument) context);
        } else {
            // Fields for every protocol other than AS4. None of the AS4-only fields above are set
            // on this path.
            setCpaId((EbxmlMsgMetadataDocument) context);

            setAckRequested((EbxmlMsgMetadataDocument) context);

            setAckSignatureRequested((EbxmlMsgMetadataDocument) context);

            setDuplicateElimination((EbxmlMsgMetadataDocument) context);

            setTimeToLive((EbxmlMsgMetadataDocument) context);

            setSyncReply((EbxmlMsgMetadataDocument) context);

            setStatusResponse((EbxmlMsgMetadataDocument) context);

            setProcessSpecUUID((EbxmlMsgMetadataDocument) context);
        }
        return context;
    }

    /**
     * Set "FromParty" element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setFromParty(EbxmlMsgMetadataDocument msgDoc)
    {
        // The party id is copied as-is, with no blank check. A null sender routing id throws here.
        PartyDetails fromParty = new PartyDetails();
        fromParty.setPartyId(getMessage().getSenderRoutingId().getId());
        String type = getMessage().getSenderRoutingId().getType();
        // Only null is filtered for the type, so an empty or blank type is still set. The role
        // below also skips empty and blank values.
        if (type != null) {
            fromParty.setPartyIdType(type);
        }

        String role = getMessage().getMetadata("FromRole");
        if (!StringUtil.isNullEmptyOrBlank(role)) {
            fromParty.setRole(role);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding SenderRoutingId " + fromParty.getPartyId() + " to EbxmlMsgMetadataDocument");
        }
        msgDoc.setFromParty(fromParty);
    }

    /**
     * Set the "ToParty" element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setToParty(EbxmlMsgMetadataDocument msgDoc)
    {
        // This mirrors setFromParty, using the receiver routing id and the "ToRole" metadata.
        PartyDetails toParty = new PartyDetails();
        toParty.setPartyId(getMessage().getReceiverRoutingId().getId());
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding ReceiverRoutingId " + toParty.getPartyId() + " to EbxmlMsgMetadataDocument");
        }

        String type = getMessage().getReceiverRoutingId().getType();
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding ReceiverRoutingIdType " + type + " to EbxmlMsgMetadataDocument");
        }
        if (type != null) {
            toParty.setPartyIdType(type);
        }

        String role = getMessage().getMetadata("ToRole");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding ToRole " + role + " to EbxmlMsgMetadataDocument");
        }
        if (!StringUtil.isNullEmptyOrBlank(role)) {
            toParty.setRole(role);
        }
        msgDoc.setToParty(toParty);
    }

    /**
     * Set the CPA ID element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setCpaId(EbxmlMsgMetadataDocument msgDoc)
    {
        String cpaId = getMessage().getMetadata("CPAId");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding CPAId " + cpaId + " to EbxmlMsgMetadataDocument");
        }
        // A missing, empty or blank value leaves the field unset rather than writing an empty
        // string. Most setters below follow the same rule.
        if (!StringUtil.isNullEmptyOrBlank(cpaId)) {
            msgDoc.setCpaId(cpaId);
        }
    }

    /**
     * Set the "Service" element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setService(EbxmlMsgMetadataDocument msgDoc)
    {
        String service = getMessage().getMetadata("Service");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding Service " + service + " to EbxmlMsgMetadataDocument");
        }
        // The service type is read only when a service is present, so a ServiceType without a
        // Service is dropped.
        if (service != null && !StringUtil.isNullEmptyOrBlank(service)) {
            msgDoc.setService(service);

            String type = getMessage().getMetadata("ServiceType");
            if (logger.isDebugEnabled()) {
                logger.debug("EbxmlMsgMetadataProtocolSender adding ServiceType " + type + " to EbxmlMsgMetadataDocument");
            }
            if (!StringUtil.isNullEmptyOrBlank(type)) {
                msgDoc.setServiceType(type);
            }
        }
    }

    /**
     * Set the "Action" element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setAction(EbxmlMsgMetadataDocument msgDoc)
    {
        String action = getMessage().getMetadata("Action");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding Action " + action + " to EbxmlMsgMetadataDocument");
        }
        if (!StringUtil.isNullEmptyOrBlank(action)) {
            msgDoc.setAction(action);
        }
    }

    /**
     * Set the "MessageId" element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setMessageId(EbxmlMsgMetadataDocument msgDoc)
    {
        String msgId = getMessage().getMetadata("MessageId");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding MessageId " + msgId + " to EbxmlMsgMetadataDocument");
        }
        if (!StringUtil.isNullEmptyOrBlank(msgId)) {
            msgDoc.setMessageId(msgId);
        }
    }

    /**
     * Set the "RefToMessageId" element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setRefToMessageId(EbxmlMsgMetadataDocument msgDoc)
    {
        String msgId = getMessage().getMetadata("RefToMessageId");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding RefToMessageId " + msgId + " to EbxmlMsgMetadataDocument");
        }
        if (!StringUtil.isNullEmptyOrBlank(msgId)) {
            msgDoc.setRefToMessageId(msgId);
        }
    }

    /**
     * Set the "ConversationId" element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setConversationId(EbxmlMsgMetadataDocument msgDoc)
    {
        String convId = getMessage().getMetadata("ConversationId");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding ConversationId " + convId + " to EbxmlMsgMetadataDocument");
        }
        if (!StringUtil.isNullEmptyOrBlank(convId)) {
            msgDoc.setConversationId(convId);
        }
    }

    /**
     * Set the "ackRequested" attribute for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setAckRequested(EbxmlMsgMetadataDocument msgDoc)
    {
        String ackReq = getMessage().getMetadata("AckRequested");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding AckRequested " + ackReq + " to EbxmlMsgMetadataDocument");
        }
        // Any non-null value goes through Boolean.valueOf, so only "true" in any letter case gives
        // true. "yes", "1" or an empty string set the flag to false rather than leaving it unset.
        if (ackReq != null) {
            msgDoc.setAckRequested(Boolean.valueOf(ackReq));
        }
    }

    /**
     * Set the "ackSignatureRequested" attribute for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setAckSignatureRequested(EbxmlMsgMetadataDocument msgDoc)
    {
        String ackSigReq = getMessage().getMetadata("AckSignatureRequested");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding AckSignatureRequested " + ackSigReq + " to EbxmlMsgMetadataDocument");
        }
        if (ackSigReq != null) {
            // Uses the same parsing as AckRequested: any non-null value other than "true" sets
            // false.
            msgDoc.setAckSignatureRequested(Boolean.valueOf(ackSigReq));
        }
    }

    /**
     * Set the "dupElimination" attribute for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setDuplicateElimination(EbxmlMsgMetadataDocument msgDoc)
    {
        String dupElim = getMessage().getMetadata("DuplicateElimination");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding DuplicateElimination " + dupElim + " to EbxmlMsgMetadataDocument");
        }
        if (dupElim != null) {
            // Uses the same parsing as AckRequested: any non-null value other than "true" sets
            // false.
            msgDoc.setDupElimination(Boolean.valueOf(dupElim));
        }
    }

    /**
     * Set the "timeToLive" attribute for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setTimeToLive(EbxmlMsgMetadataDocument msgDoc)
    {
        String ttl = getMessage().getMetadata("TimeToLive");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding TimeToLive " + ttl + " to EbxmlMsgMetadataDocument");
        }
        // The time to live is passed through as text and is neither parsed nor range-checked here.
        if (!StringUtil.isNullEmptyOrBlank(ttl)) {
            msgDoc.setTimeToLive(ttl);
        }
    }

    /**
     * Sets the SyncReply flag for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setSyncReply(EbxmlMsgMetadataDocument msgDoc)
    {
        String sr = getMessage().getMetadata("SyncReply");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding SyncReply " + sr + " to EbxmlMsgMetadataDocument");
        }
        if (sr != null) {
            // Uses the same parsing as AckRequested: any non-null value other than "true" sets
            // false.
            msgDoc.setSyncReply(Boolean.valueOf(sr));
        }
    }

    /**
     * Set the "ebXml.StatusResponse" element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setStatusResponse(EbxmlMsgMetadataDocument msgDoc)
    {
        String sr = getMessage().getMetadata("ebXML.StatusResponse");
        String refToMsgId = getMessage().getMetadata("ebXML.StatusResponse.RefToMsgId");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding ebXML.StatusResponse " + sr + " and " + "ebXML.StatusResponse.RefToMsgId"
                + refToMsgId + "to EbxmlMsgMetadataDocument");
        }
        // The reference id is written only together with a non-blank status response. In that case
        // it is copied even when null or blank.
        if (!StringUtil.isNullEmptyOrBlank(sr)) {
            msgDoc.setStatusResponse(sr);
            msgDoc.setStatusResponseRefToMsgId(refToMsgId);
        }
    }

    /**
     * Set the "ProcessSpecUUID" element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setProcessSpecUUID(EbxmlMsgMetadataDocument msgDoc)
    {
        String uuid = getMessage().getMetadata("ProcessSpecUUID");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding ProcessSpecUUID " + uuid + " to EbxmlMsgMetadataDocument");
        }
        if (!StringUtil.isNullEmptyOrBlank(uuid)) {
            msgDoc.setProcessSpecificationUUID(uuid);
        }
    }

    /**
     * Set the "ConnectionId" element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setConnectionId(EbxmlMsgMetadataDocument msgDoc)
    {
        String connId = getMessage().getMetadata("ConnectionId");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding ConnectionId " + connId + " to EbxmlMsgMetadataDocument");
        }
        if (!StringUtil.isNullEmptyOrBlank(connId)) {
            msgDoc.setConnectionId(connId);
        }
    }

    /**
     * Set the "AgreementRef" element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setAgreementRef(EbxmlMsgMetadataDocument msgDoc)
    {
        String agreementRef = getMessage().getMetadata("ebXML.AgreementRef");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding ebXML.AgreementRef " + agreementRef + " to EbxmlMsgMetadataDocument");
        }
        if (!StringUtil.isNullEmptyOrBlank(agreementRef)) {
            msgDoc.setAgreementRef(agreementRef);
        }
    }

    /**
     * Set the "PModeId" element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setPModeId(EbxmlMsgMetadataDocument msgDoc)
    {
        String pModeID = getMessage().getMetadata("ebXML.PModeId");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding ebXML.PModeId " + pModeID + " to EbxmlMsgMetadataDocument");
        }
        if (!StringUtil.isNullEmptyOrBlank(pModeID)) {
            msgDoc.setPModeId(pModeID);
        }
    }

    /**
     * Set the "MPC" element for {@link MessageMetadataDocument}
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setMpc(EbxmlMsgMetadataDocument msgDoc)
    {
        String mpc = getMessage().getMetadata("ebXML.MessagePartitionChannel");
        if (logger.isDebugEnabled()) {
            logger.debug("EbxmlMsgMetadataProtocolSender adding ebXML.MessagePartitionChannel " + mpc + " to EbxmlMsgMetadataDocument");
        }
        if (!StringUtil.isNullEmptyOrBlank(mpc)) {
            msgDoc.setMpc(mpc);
        }
    }

    /**
     * Copies every "ebXML.MessageProperty." metadata item of the message into the
     * {@link MessageMetadataDocument} as a message property.
     * 
     * @param msgDoc
     *        {@link MessageMetadataDocument}
     */
    private void setMessageProperties(EbxmlMsgMetadataDocument msgDoc)
    {
        // Each matching item keeps its full name, prefix included. For example,
        // "ebXML.MessageProperty.Color" stays the property name. Properties are added in the
        // iteration order of the metadata map.
        Iterator<Metadata> it = getMessage().getMetadataMap().iterator();
        while (it.hasNext()) {
            Metadata item = it.next();
            if (item.getName().startsWith("ebXML.MessageProperty.")) {
                msgDoc.addMessageProperty(new Property(item.getName(), item.getValue()));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Payload createPayloadElement(ExchangePoint ep, Message payloadMsg)
        throws MessageMetadataDocumentException
    {
        // The cast requires the payload built by the base method to be an EbxmlPayload.
        // createPayload below always returns one.
        EbxmlPayload ebxmlPayload = (EbxmlPayload) super.createPayloadElement(ep, payloadMsg);
        createSchemaElements(payloadMsg, ebxmlPayload);
        createDescriptionElements(payloadMsg, ebxmlPayload);
        createPartPropertiesElements(payloadMsg, ebxmlPayload);
        return ebxmlPayload;
    }

    /**
     * Adds a Schema for each numbered schema location in the payload metadata.
     * 
     * @param payloadMsg
     * @param ebxmlPayload
     */
    private void createSchemaElements(Message payloadMsg, EbxmlPayload ebxmlPayload)
    {
        // Repeat until the next numbered schema location is missing or blank.
        for (int i = 1; !(StringUtil.isNullEmptyOrBlank(payloadMsg.getMetadata("ebXML.Payload.SchemaLocation" + i))); i++) {
            // Numbering starts at 1 and stops at the first gap. With SchemaLocation1 and
            // SchemaLocation3 set but no SchemaLocation2, only one schema is added. Namespace and
            // version may be null.
            ebxmlPayload.addSchema(new Schema(
                payloadMsg.getMetadata("ebXML.Payload.SchemaLocation" + i),
                payloadMsg.getMetadata("ebXML.Payload.SchemaNamespace" + i),
                payloadMsg.getMetadata("ebXML.Payload.SchemaVersion" + i)));
        }
    }

    /**
     * Adds a Description for each numbered description in the payload metadata.
     * 
     * @param payloadMsg
     * @param ebxmlPayload
     */
    private void createDescriptionElements(Message payloadMsg, EbxmlPayload ebxmlPayload)
    {
        // Repeat until the next numbered description is missing or blank.
        for (int i = 1; !(StringUtil.isNullEmptyOrBlank(payloadMsg.getMetadata("ebXML.Payload.Description" + i))); i++) {
            // Follows the same numbering rule as the schemas. The language may be null here,
            // although parsing a Description rejects a blank language.
            ebxmlPayload.addDescription(new Description(
                payloadMsg.getMetadata("ebXML.Payload.Description" + i),
                payloadMsg.getMetadata("ebXML.Payload.DescriptionLang" + i)));
        }
    }

    /**
     * Adds a part property for each "ebXML.Payload.PartProperty" metadata item, named after the
     * part of the metadata name that follows the prefix and its separator.
     * 
     * @param payloadMsg
     * @param ebxmlPayload
     */
    private void createPartPropertiesElements(Message payloadMsg, EbxmlPayload ebxmlPayload)
    {
        Iterator<Metadata> it = payloadMsg.getMetadataMap().iterator();
        while (it.hasNext()) {
            Metadata metadata = it.next();
            if (metadata.getName().startsWith("ebXML.Payload.PartProperty")) {
                // Skips the prefix plus one separator character, so
                // "ebXML.Payload.PartProperty.Size" gives "Size". Any name starting with the
                // prefix matches, whatever that next character is. A name equal to the bare prefix
                // throws StringIndexOutOfBoundsException.
                String propName = metadata.getName()
                    .substring("ebXML.Payload.PartProperty".length() + 1);
                ebxmlPayload.addPartProperty(new Property(propName, metadata.getValue()));
            }
        }
    }

    /**
     * Always returns an EbxmlPayload, which the cast in createPayloadElement requires.
     */
    @Override
    protected Payload createPayload(String payload)
    {
        return new EbxmlPayload(payload);
    }
}
