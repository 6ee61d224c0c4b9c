/*
 * Converts between a generic metadata document's named items and typed ebXML fields, in both
 * directions. The constructors and parseDocument load the base document, then parseEbxmlMetadata
 * copies items into fields through getMetadataItem. The protocolVersion inherited from the base
 * class picks one of two field sets, and "3.0" is the only value that selects the newer set.
 * writeTo goes the other way: it turns the fields back into items through addMetadataItem,
 * choosing the set by the same version check, and then lets the base class serialise. Parsing
 * needs the base metadata already loaded, and writing needs both the To and From parties set.
 */
package com.elronor.webservices.collaboration.metadatadoc.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.genericdocument.Metadata;
import com.elronor.collaboration.genericdocument.Payload;
import com.elronor.persistence.util.Counter;
import com.elronor.webservices.collaboration.metadatadoc.MessageMetadataDocument;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.stax2.XMLStreamReader2;

/**
 * Represents an Ebxml message metadata document.
 * Holds metadata specific to an Ebxml message.
 */
public class EbxmlMsgMetadataDocument extends MessageMetadataDocument {

    /**
     * Logger for this class.
     */
    private static final Logger logger = Logger.getLogger(
            "com.elronor.webservices.collaboration.metadatadoc.ebxml.EbxmlMsgMetadataDocument");

    // Protocol strings
    public static final String EBXML = "ebXML";
    /**
     * Set as the version by the no-argument constructor; any version other than exactly "3.0",
     * including null, takes the older field set in both parsing and writing.
     */
    public static final String EBXML_VERSION_2_0 = "2.0";
    /**
     * This exact string is the only value that makes parseEbxmlMetadata and writeTo take the
     * AgreementRef/PModeId/MPC/properties branch.
     */
    public static final String EBXML_VERSION_3_0 = "3.0";

    // Message Metadata/Property Strings
    public static final String TO_PARTY_ID = "To";
    /**
     * Each of these names is used both as the key passed to getMetadataItem when parsing and as
     * the item name given to new Metadata when writing.
     */
    public static final String FROM_PARTY_ID = "From";
    public static final String TO_ROLE = "ToRole";
    public static final String FROM_ROLE = "FromRole";
    public static final String SERVICE = "Service";
    public static final String ACTION = "Action";
    public static final String CONNECTION_ID = "ConnectionId";
    public static final String MESSAGE_ID = "MessageId";
    public static final String REF_TO_MESSAGE_ID = "RefToMessageId";
    public static final String CONVERSATION_ID = "ConversationId";
    public static final String CPA_ID = "CPAId";
    public static final String PROCESS_SPEC_UUID = "ProcessSpecUUID";
    public static final String TIME_TO_LIVE = "TimeToLive";
    public static final String ACK_REQUESTED = "AckRequested";
    public static final String ACK_SIGNATURE_REQUESTED = "AckSignatureRequested";
    public static final String SYNC_REPLY = "SyncReply";
    public static final String DUPLICATE_ELIMINATION = "DuplicateElimination";
    public static final String SEQUENCE_NUMBER = "SequenceNumber";
    public static final String SEQUENCE_NUMBER_STATUS = "SequenceNumberStatus";
    public static final String PING = "Ping";
    public static final String STATUS_REQUEST = "StatusRequest";
    public static final String STATUS_RESPONSE = "StatusResponse";
    /**
     * A separate item from RefToMessageId: parseStatusResponse and setStatusResponse move it to
     * and from statusResponseRefToMsgId, not refToMessageId.
     */
    public static final String STATUS_RESPONSE_REF_TO_MSG_ID = "StatusResponse_RefToMsgId";
    /**
     * Together with CONTINUE, this is also a value that parseMessageOrdering stores in
     * sequenceStatus when no SequenceNumberStatus item is present.
     */
    public static final String RESET = "Reset";
    public static final String CONTINUE = "Continue";
    public static final String SCHEMA_ELEM = "Schema";
    public static final String SCHEMA_LOCATION = "location";
    public static final String SCHEMA_NAMESPACE = "namespace";
    public static final String SCHEMA_VERSION = "version";
    public static final String DESCRIPTION_ELEM = "Description";
    public static final String DESCRIPTION_LANGUAGE = "language";
    public static final String PART_PROPERTY_ELEM = "PartProperty";
    public static final String PART_PROPERTY_NAME = "name";

    /**
     * parseMessageProperties matches item names by this prefix and keeps the full name, so
     * "ebXML.MessageProperty.color" is stored and later written under that same name.
     */
    public static final String MESSAGE_PROPERTY_METADATA_PREFIX = "ebXML.MessageProperty.";

    public static final String AGREEMENT_REF = "AgreementRef";
    public static final String PMODE_ID = "PModeId";
    public static final String MESSAGE_PARTITION_CHANNEL = "MessagePartitionChannel";
    /**
     * The value of this item is compared against PULL_REQUEST, RECEIPT and ERROR by the
     * isPullRequest, isReceipt and isError checks.
     */
    public static final String SIGNAL_TYPE = "SignalType";
    public static final String PULL_REQUEST = "PullRequest";
    public static final String RECEIPT = "Receipt";
    public static final String ERROR = "Error";
    /**
     * These error item names are read only when the signal type is Error, and ErrorCode is the
     * only one of them that must be present.
     */
    public static final String ERROR_CODE = "ErrorCode";
    public static final String ERROR_CATEGORY = "ErrorCategory";
    public static final String ERROR_SEVERITY = "ErrorSeverity";
    public static final String ERROR_DESCRIPTION = "ErrorDescription";
    public static final String ERROR_SHORT_DESCRIPTION = "ErrorShortDescription";
    public static final String ERROR_DETAIL = "ErrorDetail";

    /**
     * Only the 3.0 branch parses these; the three items after SplitMessage are read only when
     * SplitMessage parses as true, and writeTo adds no items for any of them.
     */
    public static final String SPLIT_MESSAGE = "SplitMessage";
    public static final String FRAGMENT_SIZE = "FragmentSize";
    public static final String SPLIT_COMPRESSION_ALGORITHM = "SplitCompressionAlgorithm";
    public static final String FRAGMENT_JOINING_INTERVAL = "FragmentJoiningInterval";

    // Message fields
    private PartyDetails toParty;
    private PartyDetails fromParty;
    private String service;
    /**
     * Holds the type attribute of the Service item; setService writes it back as that item's type.
     */
    private String serviceType;
    private String action;
    private String messageId;
    private String refToMessageId;
    private String conversationId;
    private String connectionId;
    private String cpaId;
    private String processSpecUuid;
    private String timeToLive;
    private String statusRequest;
    private String statusResponse;
    private String statusResponseRefToMsgId;
    private Boolean ackRequested;
    private Boolean ackSignatureRequested;
    private Boolean syncReply;
    private Boolean dupElimination; // DuplicateElimination
    /**
     * -1 means no sequence number: setMessageOrdering writes the SequenceNumber items only when
     * this is 0 or more.
     */
    private int sequenceNum;
    private String sequenceStatus; // Reset or Continue
    private String agreementRef; // AgreementRef
    private String agreementRefType; // type of the AgreementRef metadata
    private String pModeId; // Process Mode Id
    /**
     * Holds the value of the MessagePartitionChannel item.
     */
    private String mpc;
    /**
     * Filled only on the 3.0 branch; the isPullRequest, isReceipt and isError checks read it.
     */
    private String signalType;

    /**
     * Set only by parseErrorSignal, which requires the item, so it is non-null after a successful
     * parse of an Error signal.
     */
    private String errorCode;

    private String errorCategory;

    private String errorSeverity;

    private String errorDescription;

    private String errorShortDescription;

    private String errorDetail;

    /**
     * Kept as a raw string; parseSplittingMetadata treats it as true only when Boolean.valueOf
     * accepts it, which means "true" in any letter case.
     */
    private String splitMessage;

    private String fragmentSize;

    private String splitCompressionAlgorithm;

    private String fragmentJoiningInterval;

    /**
     * Stays null until addMessageProperty or setMessageProperties is called; getMessageProperties
     * hides the null by returning a fresh list.
     */
    private LinkedList<Property> messageProperties;

    /**
     * Construct an Ebxml message metadata document
     * 
     * @throws MessageMetadataDocumentException
     */
    public EbxmlMsgMetadataDocument() throws MessageMetadataDocumentException {
        // The base no-argument constructor leaves the document empty, so the protocol, the version
        // and the sequence marker are set here.
        super();

        setProtocol(EBXML);
        setProtocolVersion(EBXML_VERSION_2_0);
        // Without this the int would default to 0, and setMessageOrdering would then write
        // SequenceNumber 0 with a null status.
        sequenceNum = -1;
    }

    /**
     * Construct an Ebxml messaghe metadata document from a local file.
     * 
     * @param documentPath
     *            The path of the file containing the message metadata document.
     */
    public EbxmlMsgMetadataDocument(String documentPath) throws MessageMetadataDocumentException {
        // sequenceNum is not set here; it becomes -1 only if parseEbxmlMetadata runs on the loaded
        // content, and otherwise it keeps Java's default of 0.
        super(documentPath);
    }

    /**
     * Construct a message metadata document from a URL.
     */
    public EbxmlMsgMetadataDocument(URL url) throws MessageMetadataDocumentException {
        super(url);
    }

    /**
     * Parse the XML from the given input stream into a message metadata
     * document.
     */
    public EbxmlMsgMetadataDocument(InputStream document) throws MessageMetadataDocumentException {
        super(document);
    }

    /**
     * Create a EbmxlMsgMetadataDocument from a MessageMetadataDocument.
     * 
     * @param document
     *            the MessageMetadataDocument that the EbxmlMsgMetadataDocument
     *            is to be created from.
     */
    public EbxmlMsgMetadataDocument(MessageMetadataDocument document) throws MessageMetadataDocumentException {
        // The base copy constructor only fills the generic metadata, so the typed fields are empty
        // until the next line runs.
        super(document);
        // Fills the typed fields from the copied items; it throws if To or From is missing and
        // message.WaitForPull is not true.
        parseEbxmlMetadata();
    }

    /**
     * Given a streamReader create a payload at the current place in the stream
     * 
     * @param ebxmlPayloadStreamReader
     *            the StreamReader at the start of the payload element
     * @return the payload read from the stream
     */
    @Override
    protected Payload createPayload(XMLStreamReader2 ebxmlPayloadStreamReader) throws MessageMetadataDocumentException {
        // The reader is positioned at the start of the payload element; EbxmlPayload reads that
        // element from there.
        return new EbxmlPayload(ebxmlPayloadStreamReader);
    }

    /**
     * Return a copy of this EbxmlMsgMetadataDocument.
     */
    @Override
    public Object copy() {
        // Stays null if construction or copyInto throws, so callers of copy must handle a null
        // result.
        Object theCopy = null;
        try {
            theCopy = new EbxmlMsgMetadataDocument();
            copyInto(theCopy);
        } catch (Exception e) {
            // Failures are logged and swallowed rather than rethrown, because copy declares no
            // checked exception.
            logger.error(null, e);
        }
        return theCopy;
    }

    /**
     * This method will generate a unique id for a message metadata document.
     * The format is "mmd_CPAID_PARTYID_TIME_INCREMENTEDCOUNTER"
     */
    @Override
    public String generateUniqueId() {
        // Uses the shared counter named "EbxmlMMD", which gives the numeric suffix of the id.
        Counter counter = Counter.getInstance("EbxmlMMD");
        // The local variable shadows the field; if it is null, the getPartyId call below throws a
        // NullPointerException.
        PartyDetails toParty = getToParty();

        // Example: cpaId "cpa1", party "P1", a millisecond clock of 1000 and a counter of 7 give
        // "mmd_cpa1_P1_1000_7"; a null cpaId appears as "null".
        StringBuffer buf = new StringBuffer("mmd_");
        buf.append(getCpaId());
        buf.append("_");
        buf.append(toParty.getPartyId());
        buf.append("_");
        buf.append(System.currentTimeMillis());
        buf.append("_");
        try {
            buf.append(counter.incrementCounter());
        } catch (Exception e) {
            logger.error("Could not increment DB Counter EbxmlMMD: " +
                e.getMessage());
            // If the counter fails, a random UUID takes the counter's place, so the id still ends
            // in a varying suffix.
            buf.append(UUID.randomUUID().toString());
        }
        return buf.toString();
    }

    // The followings are all getters and setters for variables of the
    // EbxmlMsgMetadataDocument
    public PartyDetails getToParty() {
        return toParty;
    }

    @Override
    public void setToParty(PartyDetails party) {
        toParty = party;
    }

    public PartyDetails getFromParty() {
        return fromParty;
    }

    @Override
    public void setFromParty(PartyDetails party) {
        fromParty = party;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCpaId() {
        return cpaId;
    }

    public void setCpaId(String cpaId) {
        this.cpaId = cpaId;
    }

    public String getStatusResponse() {
        return statusResponse;
    }

    public void setStatusResponse(String statusResponse) {
        this.statusResponse = statusResponse;
    }

    public String getStatusRequest() {
        return statusRequest;
    }

    public void setStatusRequest(String statusRequest) {
        this.statusRequest = statusRequest;
    }

    public String getStatusResponseRefToMsgId() {
        return statusResponseRefToMsgId;
    }

    public void setStatusResponseRefToMsgId(String statusResponseRefToMsgId) {
        this.statusResponseRefToMsgId = statusResponseRefToMsgId;
    }

    /**
     * The blank checks guard the equals calls; both the fixed ebXML service URN and the
     * StatusResponse action must match, so a matching action under another service returns false.
     */
    public boolean isStatusResponse() {
        return (!StringUtil.isNullEmptyOrBlank(service) &&
                service.equals("urn:oasis:names:tc:ebxml-msg:service") &&
                !StringUtil.isNullEmptyOrBlank(action) && action.equals(STATUS_RESPONSE));
    }

    public boolean isStatusRequest() {
        return (!StringUtil.isNullEmptyOrBlank(service) &&
                service.equals("urn:oasis:names:tc:ebxml-msg:service") &&
                !StringUtil.isNullEmptyOrBlank(action) && action.equals(STATUS_REQUEST));
    }

    public boolean isPing() {
        return (!StringUtil.isNullEmptyOrBlank(service) &&
                service.equals("urn:oasis:names:tc:ebxml-msg:service") &&
                !StringUtil.isNullEmptyOrBlank(action) && action.equals(PING));
    }

    /**
     * Same test as isPing but against the literal action "Pong", for which no constant is
     * declared.
     */
    public boolean isPong() {
        return (!StringUtil.isNullEmptyOrBlank(service) &&
                service.equals("urn:oasis:names:tc:ebxml-msg:service") &&
                !StringUtil.isNullEmptyOrBlank(action) && action.equals("Pong"));
    }

    /**
     * Sets the service and action so that isStatusRequest returns true afterwards; the other
     * fields are left as they were.
     */
    public void createStatusRequest(String refToMessageId, String conversationId) {
        this.service = "urn:oasis:names:tc:ebxml-msg:service";
        this.action = STATUS_REQUEST;
        this.refToMessageId = refToMessageId;
        this.conversationId = conversationId;
    }

    /**
     * After this call isPing returns true; refToMessageId and conversationId are not touched.
     */
    public void createPing() {
        this.service = "urn:oasis:names:tc:ebxml-msg:service";
        this.action = PING;
    }

    public String getProcessSpecificationUUID() {
        return processSpecUuid;
    }

    public void setProcessSpecificationUUID(String uuid) {
        processSpecUuid = uuid;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getRefToMessageId() {
        return refToMessageId;
    }

    public void setRefToMessageId(String messageId) {
        refToMessageId = messageId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String convId) {
        conversationId = convId;
    }

    public String getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(String timeToLive) {
        this.timeToLive = timeToLive;
    }

    /**
     * These Boolean getters return null when the item was absent; the matching set* writer skips
     * null, so absence survives a round trip.
     */
    public Boolean isAckRequested() {
        return ackRequested;
    }

    public void setAckRequested(Boolean ackRequested) {
        this.ackRequested = ackRequested;
    }

    public Boolean isAckSignatureRequested() {
        return ackSignatureRequested;
    }

    public void setAckSignatureRequested(Boolean ackSigRequested) {
        ackSignatureRequested = ackSigRequested;
    }

    public Boolean isSyncReply() {
        return syncReply;
    }

    public void setSyncReply(Boolean syncReply) {
        this.syncReply = syncReply;
    }

    public Boolean isDupElimination() {
        return dupElimination;
    }

    public void setDupElimination(Boolean dupElimination) {
        this.dupElimination = dupElimination;
    }

    /**
     * Returns -1 when no SequenceNumber was parsed or when the no-argument constructor was used.
     */
    public int getSequenceNumber() {
        return sequenceNum;
    }

    public void setSequenceNumber(int number) {
        sequenceNum = number;
    }

    public String getSequenceStatus() {
        return sequenceStatus;
    }

    public void setSequenceStatus(String status) {
        sequenceStatus = status;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String sessionId) {
        connectionId = sessionId;
    }

    public String getAgreementRef() {
        return agreementRef;
    }

    public void setAgreementRef(String agreementRef) {
        this.agreementRef = agreementRef;
    }

    public String getAgreementRefType() {
        return agreementRefType;
    }

    public void setAgreementRefType(String agreementRefType) {
        this.agreementRefType = agreementRefType;
    }

    public void setPModeId(String pModeId) {
        this.pModeId = pModeId;
    }

    public String getPModeId() {
        return pModeId;
    }

    /**
     * Each signal check is an exact, case-sensitive match against the stored SignalType value.
     */
    public boolean isPullRequest() {
        return (!StringUtil.isNullEmptyOrBlank(signalType) &&
                signalType.equals(PULL_REQUEST));
    }

    public boolean isReceipt() {
        return (!StringUtil.isNullEmptyOrBlank(signalType) &&
                signalType.equals(RECEIPT));
    }

    public boolean isError() {
        return (!StringUtil.isNullEmptyOrBlank(signalType) &&
                signalType.equals(ERROR));
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorCategory() {
        return errorCategory;
    }

    public String getErrorSeverity() {
        return errorSeverity;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getErrorShortDescription() {
        return errorShortDescription;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setMpc(String mpc) {
        this.mpc = mpc;
    }

    public String getMpc() {
        return mpc;
    }

    public String getSplitMessage() {
        return splitMessage;
    }

    public String getFragmentSize() {
        return fragmentSize;
    }

    public String getFragmentJoiningInterval() {
        return fragmentJoiningInterval;
    }

    public String getSplitCompressionAlgorithm() {
        return splitCompressionAlgorithm;
    }

    /**
     * When the field is null, the returned list is new and detached, so items added to it are
     * lost; use addMessageProperty to keep them.
     */
    public LinkedList<Property> getMessageProperties() {
        return (messageProperties == null) ? new LinkedList<Property>() : messageProperties;
    }

    public void setMessageProperties(LinkedList<Property> messageProperties) {
        this.messageProperties = messageProperties;
    }

    /**
     * Creates the list on first use; the list allows duplicates, so adding the same property twice
     * writes two items.
     */
    public void addMessageProperty(Property messageProperty) {
        if (messageProperties == null) {
            messageProperties = new LinkedList<Property>();
        }

        messageProperties.add(messageProperty);
    }

    @Override
    protected void parseDocument(InputStream stream) throws MessageMetadataDocumentException {
        // The base parse must run first, because every parseX method reads items through
        // getMetadataItem.
        super.parseDocument(stream);
        parseEbxmlMetadata();
    }

    /**
     * Parses through the ebXML metadata tags in an Ebxml message metadata
     * document, and sets each value to the EbxmlMsgMetadataDocument object
     * variables
     * 
     * @throws MessageMetadataDocumentException
     *             If required metadata items are missing.
     */
    protected void parseEbxmlMetadata() throws MessageMetadataDocumentException {

        // parse all the Message metadata
        sequenceNum = -1;
        // sequenceNum is reset just above, but the other fields keep their earlier values when
        // their items are absent, because each parser assigns only when its item is found.
        parsePartyDetails();
        parseService();
        parseAction();
        parseMessageId();
        parseRefToMessageId();
        parseConversationId();
        parseConnectionId();

        // A null, blank or any value other than "3.0" falls into the older branch; for example
        // "2.0" and "3.1" both read CPAId and the ack flags.
        if ((protocolVersion != null) && (!(StringUtil.isNullEmptyOrBlank(protocolVersion))) &&
                protocolVersion.equals(EBXML_VERSION_3_0)) {

            parseAgreementRef();
            parsePModeId();
            parseMPC();
            // This runs before parseSignalType, but it does not depend on it; it only scans item
            // names.
            parseMessageProperties();
            // Must come after parseRefToMessageId, because the Receipt check reads refToMessageId.
            parseSignalType();
            parseSplittingMetadata();
        } else {
            parseCPAId();
            parseProcessSpecificationUUID();
            parseTimeToLive();
            parseAckRequested();
            parseAckSignatureRequested();
            parseSyncReply();
            parseDupElimination();
            parseMessageOrdering();
            parseStatusRequest();
            parseStatusResponse();
        }

    }

    private void parsePartyDetails() throws MessageMetadataDocumentException {

        // Message Waited for by ToServer/ToParty.
        Metadata waitForPool = getMetadataItem("message.WaitForPull");
        // parseBoolean gives true only for "true" in any letter case; a missing item or a null
        // value gives false.
        boolean isWaitForPool = (waitForPool != null) ? Boolean.parseBoolean(waitForPool.getValue()) : false;

        // message.To
        Metadata party = getMetadataItem(TO_PARTY_ID);

        // With WaitForPull true a missing To is allowed, and toParty then stays null, which makes
        // writeTo and generateUniqueId fail later.
        if (party == null) {
            if (!isWaitForPool) {
                throw new MessageMetadataDocumentException("To Metadata item is missing");
            }
        } else {
            Metadata role = getMetadataItem(TO_ROLE);
            // The role is null when ToRole is absent; the id and its type come from the To item's
            // value and type.
            toParty = new PartyDetails(party.getValue(), party.getType(), ((role != null) ? role.getValue() : null));
        }

        // message.From
        party = getMetadataItem(FROM_PARTY_ID);

        if (party == null) {
            if (!isWaitForPool) {
                throw new MessageMetadataDocumentException("From Metadata item is missing");
            }
        } else {
            Metadata role = getMetadataItem(FROM_ROLE);
            fromParty = new PartyDetails(party.getValue(), party.getType(), ((role != null) ? role.getValue() : null));
        }
    }

    private void parseService() {
        Metadata service = getMetadataItem(SERVICE);
        if (service != null) {
            this.service = service.getValue();
            // A Service item with no type attribute leaves serviceType null, and it is written
            // back the same way.
            serviceType = service.getType();
        }
    }

    private void parseAction() {
        Metadata action = getMetadataItem(ACTION);
        if (action != null) {
            this.action = action.getValue();
        }
    }

    private void parseCPAId() {
        Metadata cpaId = getMetadataItem(CPA_ID);
        if (cpaId != null) {
            this.cpaId = cpaId.getValue();
        }
    }

    private void parseProcessSpecificationUUID() {
        Metadata uuid = getMetadataItem(PROCESS_SPEC_UUID);
        if (uuid != null) {
            processSpecUuid = uuid.getValue();
        }
    }

    private void parseMessageId() {
        Metadata msgId = getMetadataItem(MESSAGE_ID);
        if (msgId != null) {
            messageId = msgId.getValue();
        }
    }

    private void parseRefToMessageId() {
        Metadata msgId = getMetadataItem(REF_TO_MESSAGE_ID);
        if (msgId != null) {
            refToMessageId = msgId.getValue();
        }
    }

    private void parseConversationId() {
        Metadata msgId = getMetadataItem(CONVERSATION_ID);
        if (msgId != null) {
            conversationId = msgId.getValue();
        }
    }

    private void parseTimeToLive() {
        Metadata ttl = getMetadataItem(TIME_TO_LIVE);
        if (ttl != null) {
            timeToLive = ttl.getValue();
        }
    }

    private void parseAckRequested() {
        Metadata ar = getMetadataItem(ACK_REQUESTED);
        if (ar != null) {
            // Boolean.valueOf gives false for any value other than "true" in any letter case, such
            // as "yes", so a present item never leaves the field null.
            ackRequested = Boolean.valueOf(ar.getValue());
        }
    }

    private void parseAckSignatureRequested() {
        Metadata asr = getMetadataItem(ACK_SIGNATURE_REQUESTED);
        if (asr != null) {
            ackSignatureRequested = Boolean.valueOf(asr.getValue());
        }
    }

    private void parseSyncReply() {
        Metadata sr = getMetadataItem(SYNC_REPLY);
        if (sr != null) {
            syncReply = Boolean.valueOf(sr.getValue());
        }
    }

    private void parseDupElimination() {
        Metadata de = getMetadataItem(DUPLICATE_ELIMINATION);
        if (de != null) {
            dupElimination = Boolean.valueOf(de.getValue());
        }
    }

    private void parseMessageOrdering() {
        Metadata sn = getMetadataItem(SEQUENCE_NUMBER);
        if (sn != null) {
            // A non-numeric value such as "abc" makes parseInt throw NumberFormatException, which
            // propagates out of parsing.
            sequenceNum = Integer.parseInt(sn.getValue());
            Metadata status = getMetadataItem(SEQUENCE_NUMBER_STATUS);
            if (status == null) {
                // When no status item is present: "0" gives Reset, "5" gives Continue, and a
                // negative value such as "-2" leaves sequenceStatus unchanged.
                if (sequenceNum == 0) {
                    sequenceStatus = RESET;
                } else if (sequenceNum > 0) {
                    sequenceStatus = CONTINUE;
                }
            } else {
                // An explicit status is taken verbatim, whatever its value and whatever the
                // number.
                sequenceStatus = status.getValue();
            }
        }
    }

    private void parseConnectionId() {
        Metadata tsid = getMetadataItem(CONNECTION_ID);
        if (tsid != null) {
            connectionId = tsid.getValue();
        }
    }

    private void parseStatusRequest() {
        Metadata sr = getMetadataItem(STATUS_REQUEST);
        if (sr != null) {
            statusRequest = sr.getValue();
        }
    }

    private void parseStatusResponse() {
        Metadata sr = getMetadataItem(STATUS_RESPONSE);
        if (sr != null) {
            statusResponse = sr.getValue();
        }
        // Read independently of StatusResponse, so either item may appear without the other.
        Metadata refToMsgId = getMetadataItem(STATUS_RESPONSE_REF_TO_MSG_ID);
        if (refToMsgId != null) {
            statusResponseRefToMsgId = refToMsgId.getValue();
        }
    }

    private void parseAgreementRef() {
        Metadata agreementRef = getMetadataItem(AGREEMENT_REF);
        if (agreementRef != null) {
            this.agreementRef = agreementRef.getValue();
            // The type attribute is kept separately and is written back as the type of the
            // AgreementRef item.
            this.agreementRefType = agreementRef.getType();
        }
    }

    private void parsePModeId() {
        Metadata pModeId = getMetadataItem(PMODE_ID);
        if (pModeId != null) {
            this.pModeId = pModeId.getValue();
        }
    }

    private void parseMPC() {
        Metadata mpc = getMetadataItem(MESSAGE_PARTITION_CHANNEL);
        if (mpc != null) {
            this.mpc = mpc.getValue();
        }
    }

    /**
     * Collects every metadata item whose name starts with the message
     * property prefix as a message property.
     */
    private void parseMessageProperties() {
        // Scans every item, because property names vary after the prefix; the raw iterator needs
        // the cast below.
        Iterator it = getMetadata().iterator();
        while (it.hasNext()) {
            Metadata item = (Metadata) it.next();
            if (item.getName().startsWith(MESSAGE_PROPERTY_METADATA_PREFIX)) {
                // The full name, prefix included, is stored; each parse appends to the existing
                // list rather than replacing it.
                addMessageProperty(new Property(item.getName(), item.getValue()));
            }
        }
    }

    private void parseSignalType() throws MessageMetadataDocumentException {
        Metadata signalType = getMetadataItem(SIGNAL_TYPE);
        if (signalType != null) {
            this.signalType = signalType.getValue();
        }

        // An Error signal needs an ErrorCode item, and parseErrorSignal throws if it is missing.
        if (isError()) {
            parseErrorSignal();
        }

        if (isReceipt()) {
            // Relies on parseRefToMessageId having run earlier in parseEbxmlMetadata; a Receipt
            // with a blank reference fails the whole parse.
            if (StringUtil.isNullEmptyOrBlank(refToMessageId)) {
                throw new MessageMetadataDocumentException(
                        "If the SignalType metadata is 'Receipt' then " + "RefToMessageId metadata must contain a non-empty-string");
            }
        }

        // Tests the presence of the item rather than a known value, so any SignalType item, even
        // an unrecognised one, forbids payloads.
        if (signalType != null) {
            if (!(getPayloads().isEmpty())) {
                throw new MessageMetadataDocumentException(
                        "If the SignalType metadata is specified then no Payload element must exist.");
            }
        }
    }

    private void parseErrorSignal() throws MessageMetadataDocumentException {
        Metadata errorCode = getMetadataItem(ERROR_CODE);
        // ErrorCode is mandatory for an Error signal; all later error items are optional.
        if (errorCode == null) {
            throw new MessageMetadataDocumentException("ErrorCode Metadata item is missing");
        } else {
            this.errorCode = errorCode.getValue();
        }

        Metadata errorCategory = getMetadataItem(ERROR_CATEGORY);
        if (errorCategory != null) {
            this.errorCategory = errorCategory.getValue();
        }

        Metadata errorSeverity = getMetadataItem(ERROR_SEVERITY);
        if (errorSeverity != null) {
            this.errorSeverity = errorSeverity.getValue();
        }

        Metadata errorDescription = getMetadataItem(ERROR_DESCRIPTION);
        if (errorDescription != null) {
            this.errorDescription = errorDescription.getValue();
        }

        Metadata errorShortDescription = getMetadataItem(ERROR_SHORT_DESCRIPTION);
        if (errorShortDescription != null) {
            this.errorShortDescription = errorShortDescription.getValue();
        }

        Metadata errorDetail = getMetadataItem(ERROR_DETAIL);
        if (errorDetail != null) {
            this.errorDetail = errorDetail.getValue();
        }
    }

    private void parseSplittingMetadata() {
        Metadata splitMessage = getMetadataItem(SPLIT_MESSAGE);
        if (splitMessage != null) {
            this.splitMessage = splitMessage.getValue();
        }

        // parse remaining metadata if splitMessage metadata is specified
        if (Boolean.valueOf(this.splitMessage)) {
            Metadata fragmentSize = getMetadataItem(FRAGMENT_SIZE);
            if (fragmentSize != null) {
                this.fragmentSize = fragmentSize.getValue();
            }

            Metadata splitCompressionAlgorithm = getMetadataItem(SPLIT_COMPRESSION_ALGORITHM);
            if (splitCompressionAlgorithm != null) {
                this.splitCompressionAlgorithm = splitCompressionAlgorithm.getValue();
            }

            Metadata fragmentJoiningIntervalMetadata = getMetadataItem(FRAGMENT_JOINING_INTERVAL);
            if (fragmentJoiningIntervalMetadata != null) {
                this.fragmentJoiningInterval = fragmentJoiningIntervalMetadata.getValue();
            }
        }
    }

    /**
     * Write out this <code>EbxmlMsgMetadataDocument</code> to an
     * OutputSteam.
     * 
     * @param stream
     *            The outputStream to write to
     * @param message
     *            A reference to the <code>Message</code> from which
     *            this <code>MessageMetadataDocument</code> has been built.
     */
    @Override
    public void writeTo(OutputStream stream, Message message) throws MessageMetadataDocumentException {
        // Each set* call turns a field into metadata items before super.writeTo serialises them;
        // the party checks throw before anything is written.
        setToPartyDetails();
        setFromPartyDetails();
        setService();
        setAction();
        setMessageId();
        setRefToMessageId();
        setConversationId();
        setTransportSessionId();

        // The same version test as parseEbxmlMetadata, so a document is written with the field set
        // it was parsed with.
        if ((protocolVersion != null) && (!(StringUtil.isNullEmptyOrBlank(protocolVersion))) &&
                protocolVersion.equals(EBXML_VERSION_3_0)) {

            setAgreementRef();
            setPModeId();
            setMPC();
            // The 3.0 branch writes no SignalType, error or split items, so those values are not
            // written out.
            setMessageProperties();
        } else {
            setStatusRequest();
            setStatusResponse();
            setCpaId();
            setProcessSpecUuid();
            setTimeToLive();
            setAckRequested();
            setAckSignatureRequested();
            setDupElimination();
            setSyncReply();
            setMessageOrdering();
        }
        // Serialises the item list, which now includes the items added above, together with the
        // payloads, using the base class logic.
        super.writeTo(stream, message);
    }

    private void setToPartyDetails() throws MessageMetadataDocumentException {
        if (toParty == null) {
            throw new MessageMetadataDocumentException("To PartyDetails is null");
        }

        Metadata to = new Metadata(TO_PARTY_ID, toParty.getPartyIdType(), toParty.getPartyId());
        // The role item is added even when the role is null, with a null value.
        Metadata toRole = new Metadata(TO_ROLE, null, toParty.getRole());
        addMetadataItem(to);
        addMetadataItem(toRole);
    }

    private void setFromPartyDetails() throws MessageMetadataDocumentException {
        if (fromParty == null) {
            throw new MessageMetadataDocumentException("From PartyDetails is null");
        }
        // Mirrors setToPartyDetails, and the From role is likewise added even when it is null.
        Metadata to = new Metadata(FROM_PARTY_ID, fromParty.getPartyIdType(), fromParty.getPartyId());
        Metadata toRole = new Metadata(FROM_ROLE, null, fromParty.getRole());
        addMetadataItem(to);
        addMetadataItem(toRole);
    }

    private void setService() {
        if (!StringUtil.isNullEmptyOrBlank(service)) {
            // serviceType may be null, in which case the Service item carries no type.
            Metadata srv = new Metadata(SERVICE, serviceType, service);
            addMetadataItem(srv);
        }
    }

    private void setAction() {
        if (!StringUtil.isNullEmptyOrBlank(action)) {
            Metadata act = new Metadata(ACTION, null, action);
            addMetadataItem(act);
        }
    }

    private void setStatusResponse() {
        if (!StringUtil.isNullEmptyOrBlank(statusResponse)) {
            Metadata sr = new Metadata(STATUS_RESPONSE, null, statusResponse);
            addMetadataItem(sr);
        }

        if (!StringUtil.isNullEmptyOrBlank(statusResponseRefToMsgId)) {
            Metadata refToMsgId = new Metadata(STATUS_RESPONSE_REF_TO_MSG_ID, null,
                    statusResponseRefToMsgId);
            addMetadataItem(refToMsgId);
        }
    }

    private void setStatusRequest() {
        if (!StringUtil.isNullEmptyOrBlank(statusRequest)) {
            Metadata sr = new Metadata(STATUS_REQUEST, null, statusRequest);
            addMetadataItem(sr);
        }
    }

    private void setCpaId() {
        if (!StringUtil.isNullEmptyOrBlank(cpaId)) {
            Metadata cpaid = new Metadata(CPA_ID, null, cpaId);
            addMetadataItem(cpaid);
        }
    }

    private void setProcessSpecUuid() {
        if (!StringUtil.isNullEmptyOrBlank(processSpecUuid)) {
            Metadata psuuid = new Metadata(PROCESS_SPEC_UUID, null, processSpecUuid);
            addMetadataItem(psuuid);
        }
    }

    private void setMessageId() {
        if (!StringUtil.isNullEmptyOrBlank(messageId)) {
            Metadata msgId = new Metadata(MESSAGE_ID, null, messageId);
            addMetadataItem(msgId);
        }
    }

    private void setRefToMessageId() {
        if (!StringUtil.isNullEmptyOrBlank(refToMessageId)) {
            Metadata refToMsgId = new Metadata(REF_TO_MESSAGE_ID, null, refToMessageId);
            addMetadataItem(refToMsgId);
        }
    }

    private void setConversationId() {
        if (!StringUtil.isNullEmptyOrBlank(conversationId)) {
            Metadata convId = new Metadata(CONVERSATION_ID, null, conversationId);
            addMetadataItem(convId);
        }
    }

    private void setTimeToLive() {
        if (!StringUtil.isNullEmptyOrBlank(timeToLive)) {
            Metadata ttl = new Metadata(TIME_TO_LIVE, null, timeToLive);
            addMetadataItem(ttl);
        }
    }

    private void setAckRequested() {
        if (ackRequested != null) {
            // toString writes "true" or "false", which parseAckRequested reads back as the same
            // value.
            Metadata ar = new Metadata(ACK_REQUESTED, null, ackRequested.toString());
            addMetadataItem(ar);
        }
    }

    private void setAckSignatureRequested() {
        if (ackSignatureRequested != null) {
            Metadata asr = new Metadata(ACK_SIGNATURE_REQUESTED, null,
                    ackSignatureRequested.toString());
            addMetadataItem(asr);
        }
    }

    private void setDupElimination() {
        if (dupElimination != null) {
            Metadata asr = new Metadata(DUPLICATE_ELIMINATION, null,
                    dupElimination.toString());
            addMetadataItem(asr);
        }
    }

    private void setSyncReply() {
        if (syncReply != null) {
            Metadata asr = new Metadata(SYNC_REPLY, null,
                    syncReply.toString());
            addMetadataItem(asr);
        }
    }

    private void setMessageOrdering() {
        // 0 counts as a valid number, and -1 suppresses both items; sequenceStatus is written as
        // it is, even when null.
        if (sequenceNum >= 0) {
            Metadata sn = new Metadata(SEQUENCE_NUMBER, null,
                    Integer.toString(sequenceNum));
            Metadata sns = new Metadata(SEQUENCE_NUMBER_STATUS, null,
                    sequenceStatus);
            addMetadataItem(sn);
            addMetadataItem(sns);
        }
    }

    private void setTransportSessionId() {
        // The connection id is written under the ConnectionId item name, which is the same key
        // parseConnectionId reads.
        if (!StringUtil.isNullEmptyOrBlank(connectionId)) {
            Metadata tsid = new Metadata(CONNECTION_ID, null, connectionId);
            addMetadataItem(tsid);
        }
    }

    private void setAgreementRef() {
        if (!StringUtil.isNullEmptyOrBlank(agreementRef)) {
            Metadata srv = new Metadata(AGREEMENT_REF, agreementRefType, agreementRef);
            addMetadataItem(srv);
        }
    }

    private void setPModeId() {
        if (!StringUtil.isNullEmptyOrBlank(pModeId)) {
            Metadata srv = new Metadata(PMODE_ID, null, pModeId);
            addMetadataItem(srv);
        }
    }

    private void setMPC() {
        if (!StringUtil.isNullEmptyOrBlank(mpc)) {
            Metadata srv = new Metadata(MESSAGE_PARTITION_CHANNEL, null, mpc);
            addMetadataItem(srv);
        }
    }

    private void setMessageProperties() {
        // Returning early means no items are added when there are no properties.
        if (messageProperties == null || messageProperties.isEmpty()) {
            return;
        }

        for (Iterator<Property> it = messageProperties.iterator(); it.hasNext();) {
            Property messageProperty = it.next();
            // The stored name is used as the item name, so a property added without the
            // ebXML.MessageProperty. prefix is written under its bare name and is not collected
            // again by parseMessageProperties.
            Metadata srv = new Metadata(messageProperty.getName(), null, messageProperty.getValue());
            addMetadataItem(srv);
        }
    }
}
