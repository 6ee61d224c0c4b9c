package com.elronor.collaboration.events;
import com.dalrolia.util.StringUtil;
import com.elronor.alerts.SourceData;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.RoutingId;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.monitoring.sentinel.XfbTransferTrackedObject;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * A snapshot of a Message, stored as a metadata event.  Its persistent fields hold simple
 * values taken from the message rather than payloads, MessageState objects or the whole metadata.
 */
@Entity
@Cacheable(value = false)
@Table(name = "MessageEventSnapshots")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"SE_TRANSIENT_FIELD_NOT_RESTORED", "DM_NUMBER_CTOR",
        "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MessageSnapshot extends AbstractPersistableObject implements MetadataEventContent,
        Serializable, PersistenceCapable, Externalizable {

    /** the log stream. */
    private static final Logger logger = Logger.getLogger(MessageSnapshot.class);

    // Assigned by the persistence provider when the snapshot is persisted. It stays 0 until then.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // JPA optimistic-locking version, bumped by the provider on each update. Setting it by hand
    // breaks concurrent-update detection.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "CoreID")
    private String coreId;
    @Column(name = "RefToCoreID")
    private String refToCoreId;

    @Column(name = "RefToMessageId")
    private String refToMessageId;

    @Column(name = "IntegrationID")
    private String integrationId;
    @Column(name = "SenderRoutingIDType")
    private String senderRoutingIdType;
    @Column(name = "SenderRoutingID")
    private String senderRoutingId;
    @Column(name = "ReceiverRoutingIDType")
    private String receiverRoutingIdType;
    @Column(name = "ReceiverRoutingID")
    private String receiverRoutingId;
    @Column(name = "DocumentID")
    private String documentId;
    @Column(name = "ContentMimeType")
    private String contentMimeType;
    @Column(name = "MessageState")
    private String messageState;
    @Column(name = "MessageContentSize")
    private long messageContentSize;
    @Column(name = "TransportType")
    private String transportType;
    @Column(name = "PeerAddress")
    private String peerAddress;
    @Column(name = "ExchangePointName")
    private String exchangePointName;
    @Column(name = "MessageId")
    private String messageId;
    @Column(name = "BusinessProtocolType")
    private String businessProtocolType;
    @Column(name = "BusinessProtocolVersion")
    private String businessProtocolVersion;
    @Column(name = "EncryptionAlgorithm")
    private String encryptionAlgorithm;
    @Column(name = "DigestAlgorithm")
    private String digestAlgorithm;
    @Column(name = "ContentMic")
    private String contentMic;
    // The column holds at most 4000 characters, so longer descriptions do not fit.
    @Column(name = "RejectedDescription", length = 4000)
    private String rejectedDescription;
    @Column(name = "ReceivedContentMic")
    private String receivedContentMic;
    @Column(name = "MicCheckFailed")
    private boolean micCheckFailed;
    // The column holds at most 2000 characters.
    @Column(name = "Disposition", length = 2000)
    private String disposition;
    @Column(name = "ResponseCoreId")
    private String responseCoreId;
    @Column(name = "ResponsePositive")
    private boolean isResponsePositive;
    @Column(name = "FinalState")
    private boolean isFinalState;
    @Column(name = "EbxmlService")
    private String ebxmlService;
    @Column(name = "EbxmlAction")
    private String ebxmlAction;
    @Column(name = "EbxmlCpaId")
    private String ebxmlCpaId;
    @Column(name = "EbxmlConversationId")
    private String ebxmlConversationId;
    @Column(name = "EbxmlRefToMessageId")
    private String ebxmlRefToMessageId;
    @Column(name = "EbxmlMessageId")
    private String ebmxlMessageId;
    @Column(name = "MaxRetries")
    private int maxRetries;
    @Column(name = "NextRetryNum")
    private int nextRetryNum;
    @Column(name = "NextRetryTime")
    private long nextRetryTime;
    @Column(name = "CompressionType")
    private String compressionType;

    // transient values carried with the snapshot, not persisted
    private transient String cycleId;
    // Like the other transient fields, this is not mapped to a column and is at its default on
    // snapshots loaded through getMessageSnapshots.
    private transient String cycleIdHashed;
    private transient String cycleIdTo;
    private transient String externalCycleId;
    private transient String externalCycleIdTo;
    private transient String payloadCount;
    private transient String ebxmlSyncReply;

    private transient MessageState stateResubmitted;

    private transient String coreIdRefResubmitted;

    private transient long unpackedMessageSize;

    private transient XfbTransferTrackedObject xfbTTO;

    private transient String resubmittedMessageStateMessageId;

    private transient String childMessageStateParentCoreId;

    private transient String childMessageStateParentMessageId;

    private transient String childMessageStateParentMetadataMessageId;

    private transient String refToMessageRejectedReason;

    private transient boolean isRejected;

    private transient String refToMessageMessageId;

    private transient String refToMessageCoreId;

    private transient String unpackagedRequestStateMessageId;

    private transient boolean isUnpackagedRequestStateReceiptRequested;

    private transient String originalMessageId;

    private transient SourceData sourceDataMetadata;
    // The metadata maps below are also transient and are null on loaded snapshots.
    private transient HashMap<String, String> transientMetadata;
    private transient String pickupProtocol;
    private transient HashMap<String, String> transientPickupMetadata;
    private transient HashMap<String, String> pesitResubmitMetadata;

    // Keyed by message state type and read through getState. It is not persisted.
    private transient HashMap<String, MessageSnapshotState> messageStates;

    private transient String webtraderDocumentFolderPath;
    private transient String webtraderDocumentFolderName;
    private transient String uniqueParentWebtraderGuid;
    // This field is used to store and propagate custom attribute key-value pairs.
    private transient Map<String, String> customAttributes;

    /** Puts the sequence id and sequence number of the message into the tracked object. */
    private void setSequencingValues(Message message) {
        // Each value is only put when the message metadata holds it, so absent keys leave the
        // tracked object unchanged. xfbTTO must be set before this is called.
        String sequenceId = getSequenceIdAndTruncate(message);
        if (sequenceId != null) {
        	xfbTTO.put("SEQUENCEID", sequenceId, XfbTransferTrackedObject.SEQUENCE_ID_TYPE);
        }
        String messageNum = message.getMetadata("SequenceNumber");
        if (messageNum != null) {
        	xfbTTO.put("SEQUENCENUMBER", messageNum, XfbTransferTrackedObject.SEQUENCE_NUMBER_TYPE);
        }
    }

    // Returns the message's SequenceId metadata limited to 255 characters, or null when it has
    // none.
    private String getSequenceIdAndTruncate(Message message) {
        final int SEQUENCE_ID_MAX = 255;
        String sequenceId = message.getMetadata("SequenceId");
        if (sequenceId != null) {
            // Caps the id at 255 characters. A 300-character id keeps its first 255, a
            // 10-character id is returned whole, and null stays null.
            int len = Math.min(sequenceId.length(), SEQUENCE_ID_MAX);
            sequenceId = sequenceId.substring(0, len);
        }
        return sequenceId;
    }

    // An outbound message is judged by its binary collaboration's protocol. When that is missing,
    // or the message is not outbound, the consumption exchange point's protocol decides. The
    // result is false when neither is available.
    private boolean isWebService(Message message) {
        if (message.isDirectionOutbound() && (message.getBinaryCollaboration() != null) &&
                (message.getBinaryCollaboration().getBusinessProtocol() != null)) {
            return ("webservices".equals(message.getBinaryCollaboration()
                .getBusinessProtocol().getType()));
        }
        // BusinessProtocol.getInstance is looked up twice. The type is only read when the first
        // lookup returned non-null.
        if ((message.getConsumptionExchangePoint() != null) &&
                (BusinessProtocol.getInstance(message.getConsumptionExchangePoint()) != null)) {
            return ("webservices".equals(BusinessProtocol
                .getInstance(message.getConsumptionExchangePoint()).getType()));
        }
        return false;
    }

    // Outbound uses the production exchange point and inbound uses the consumption one. A message
    // that is neither inbound nor outbound reports false.
    private boolean isSsl(Message message) {
        if (message.isDirectionOutbound()) {
            return ((message.getProductionExchangePoint() != null) && (message
                    .getProductionExchangePoint().isSsl()));
        } else {
            return (message.isDirectionInbound()
                    && (message.getConsumptionExchangePoint() != null) && (message
                        .getConsumptionExchangePoint().isSsl()));
        }
    }

    // The stored ebXML ref-to id wins when it holds non-blank text. Otherwise the referenced
    // message's current id is used, and null when there is no referenced message.
    private String getEbxmlTradeReceiptMessageId(Message message) {
        if (!StringUtil.isNullEmptyOrBlank(pcGetebxmlRefToMessageId(this))) {
            return pcGetebxmlRefToMessageId(this);
        } else if (message.getRefToMessage() != null) {
            return message.getRefToMessage().getCurrentMessageId();
        } else {
            return null;
        }
    }

    // Does a linear scan of all routing ids and takes the type of the first one whose id equals
    // the message's sender or receiver id. With no match the type stays empty, giving "SenderId -
    // " or "ReceiverId - " with nothing after.
    private String getCxmlRoutingIdType(Message message, boolean sender) {
        String routingIdType = "";
        RoutingId currentRoutingId;
        if (sender) {
            currentRoutingId = message.getSenderRoutingId();
        } else {
            currentRoutingId = message.getReceiverRoutingId();
        }
        Collection routingIds = RoutingId.getAllRoutingIds();
        Iterator iter = routingIds.iterator();
        while (iter.hasNext()) {
            RoutingId routingId = (RoutingId) iter.next();
            // The first match wins. Later routing ids with the same id are not looked at.
            if (currentRoutingId.getId().equals(routingId.getId())) {
                routingIdType = routingId.getType();
                break;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Cxml routing id type " + routingIdType);
        }
        if (sender) {
            return "SenderId - " + routingIdType;
        } else {
            return "ReceiverId - " + routingIdType;
        }
    }

    public SourceData getSourceDataMetadata() {
        return sourceDataMetadata;
    }

    public String getPickupProtocol() {
        return pickupProtocol;
    }

    public XfbTransferTrackedObject getXfbTTO() {
        return xfbTTO;
    }

    public HashMap<String, String> getTransientMetadata() {
        return transientMetadata;
    }

    public HashMap<String, String> getTransientPickupMetadata() {
        return transientPickupMetadata;
    }

    public HashMap<String, String> getPesitResubmitMetadata() {
        return pesitResubmitMetadata;
    }

    public MessageState getStateResubmitted() {
        return stateResubmitted;
    }

    public String getCoreIdRefResubmitted() {
        return coreIdRefResubmitted;
    }

    public String getUniqueParentWebtraderGuid() {
        return uniqueParentWebtraderGuid;
    }

    public String getResubmittedMessageStateMessageId() {
        return resubmittedMessageStateMessageId;
    }

    public String getChildMessageStateParentCoreId() {
        return childMessageStateParentCoreId;
    }

    public String getRefToMessageRejectedReason() {
        return refToMessageRejectedReason;
    }

    public boolean isRejected() {
        return isRejected;
    }

    public String getRefToMessageMessageId() {
        return refToMessageMessageId;
    }

    public String getUnpackagedRequestStateMessageId() {
        return unpackagedRequestStateMessageId;
    }

    public boolean isUnpackagedRequestStateReceiptRequested() {
        return isUnpackagedRequestStateReceiptRequested;
    }

    public String getOriginalMessageId() {
        return originalMessageId;
    }

    public String getWebtraderDocumentFolderName() {
        return webtraderDocumentFolderName;
    }

    public String getWebtraderDocumentFolderPath() {
        return webtraderDocumentFolderPath;
    }

    private transient String eventTypeName;
    private transient String userId;

    public String getEventTypeName() {
        return eventTypeName;
    }

    public void setEventTypeName(String newEventTypeName) {
        eventTypeName = newEventTypeName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getRefToMessageCoreId() {
        return refToMessageCoreId;
    }

    // Flattens the snapshots of all messages into one list, in the order the messages are
    // iterated. Capacity starts at one per message and grows as needed. An empty collection gives
    // an empty list.
    public static Collection getMessageSnapshots(EntityManager em, Collection<Message> messages) {
        List<MessageSnapshot> snapShots = new ArrayList<MessageSnapshot>(messages.size());
        for (Message message : messages) {
            snapShots.addAll(getMessageSnapshots(em, message));
        }
        return snapShots;
    }

    // Matches on core id alone, so every snapshot stored for the message is returned. The result
    // can hold zero, one or several.
    public static Collection<MessageSnapshot> getMessageSnapshots(EntityManager em, Message message) {
    	List<MessageSnapshot> snapShots = new ArrayList<MessageSnapshot>();
    	LegacyQuery query = PersistenceUtil.createLegacyQuery(em, MessageSnapshot.class);
    	query.appendEQ("coreId", message.getCoreId());
    	snapShots.addAll(query.execute());
        return snapShots;
    }

    public String getCoreId() {
        return pcGetcoreId(this);
    }

    public String getSenderPartyName() {
        return pcGetsenderPartyName(this);
    }

    public String getSenderRoutingIdType() {
        return pcGetsenderRoutingIdType(this);
    }

    public String getSenderRoutingId() {
        return pcGetsenderRoutingId(this);
    }

    public String getReceiverPartyName() {
        return pcGetreceiverPartyName(this);
    }

    public String getReceiverRoutingIdType() {
        return pcGetreceiverRoutingIdType(this);
    }

    public String getReceiverRoutingId() {
        return pcGetreceiverRoutingId(this);
    }

    public String getMessageState() {
        return pcGetmessageState(this);
    }

    // This is the MessageContentSize column.
    public long getMessageSize() {
        return pcGetmessageContentSize(this);
    }

    // Unpacked size is transient, so it reads 0 on a snapshot loaded from the database.
    public long getUnpackedMessageSize() {
        return unpackedMessageSize;
    }

    public String getDocumentId() {
        return pcGetdocumentId(this);
    }

    public String getMimeType() {
        return pcGetcontentMimeType(this);
    }

    public String getRejectedDescription() {
        return pcGetrejectedDescription(this);
    }

    public String getMessageId() {
        return pcGetmessageId(this);
    }

    public String getBusinessProtocolType() {
        return pcGetbusinessProtocolType(this);
    }

    public String getBusinessProtocolVersion() {
        return pcGetbusinessProtocolVersion(this);
    }

    public String getTransportType() {
        return pcGettransportType(this);
    }

    public String getExchangePointName() {
        return pcGetexchangePointName(this);
    }

    public String getPeerAddress() {
        return pcGetpeerAddress(this);
    }

    public String getEncryptionAlgorithm() {
        return pcGetencryptionAlgorithm(this);
    }

    public String getDigestAlgorithm() {
        return pcGetdigestAlgorithm(this);
    }

    public String getMic() {
        return pcGetcontentMic(this);
    }

    public String getReceivedContentMic() {
        return pcGetreceivedContentMic(this);
    }

    // The boolean column is returned as the text "true" or "false", never null.
    public String getMicCheckFailed() {
        return Boolean.toString(pcGetmicCheckFailed(this));
    }

    public String getDisposition() {
        return pcGetdisposition(this);
    }

    public String getRefToCoreId() {
        return pcGetrefToCoreId(this);
    }

    public String getReceiptRequested() {
        return pcGetreceiptRequested(this);
    }

    public String getReceiptMicAlgorithm() {
        return pcGetreceiptMicAlgorithm(this);
    }

    public String getResponseCoreId() {
        return pcGetresponseCoreId(this);
    }

    public boolean isResponsePositive() {
        return pcGetisResponsePositive(this);
    }

    public boolean isFinalState() {
        return pcGetisFinalState(this);
    }

    public String getEbxmlService() {
        return pcGetebxmlService(this);
    }

    public String getEbxmlRefToMessageId() {
        return pcGetebxmlRefToMessageId(this);
    }

    public String getEbxmlCpaId() {
        return pcGetebxmlCpaId(this);
    }

    public String getEbxmlConversationId() {
        return pcGetebxmlConversationId(this);
    }

    public String getEbxmlAction() {
        return pcGetebxmlAction(this);
    }

    public String getEbxmlMessageId() {
        return pcGetebmxlMessageId(this);
    }

    public String getEbxmlSyncReply() {
        return ebxmlSyncReply;
    }

    public int getMaxRetries() {
        return pcGetmaxRetries(this);
    }

    public int getNextRetryNum() {
        return pcGetnextRetryNum(this);
    }

    public long getNextRetryTime() {
        return pcGetnextRetryTime(this);
    }

    public String getCompressionType() {
        return pcGetcompressionType(this);
    }

    /**
     * @return the number of times we tried to send this message
     */
    public int getSendAttempt() {
        return pcGetsendAttempt(this);
    }

    /**
     * @return the maximum amount of times that a message send will be attempted
     */
    public int getMaxSendAttempts() {
        return pcGetmaxSendAttempts(this);
    }

    /**
     * @return the amount of time (in milliseconds) that we'll wait before trying to resend
     *  this message again.
     */
    public long getResendInterval() {
        return pcGetresendInterval(this);
    }

    /**
     * Used to label this message.
     *
     * @return The Integration ID.
     */
    public String getIntegrationId() {
        return pcGetintegrationId(this);
    }

    /**
     * @return the name of the backup file
     */
    public String getBackupFilename() {
        return pcGetbackupFilename(this);
    }

    /**
     * @return the inbound file filename that originally gave birth to this message.
     */
    public String getConsumptionFilename() {
        return pcGetconsumptionFilename(this);
    }

    /**
     * @return the outbound file filename that originally gave birth to this message.
     */
    public String getProductionFilename() {
        return pcGetproductionFilename(this);
    }

    /**
     * @return the direction (inbound, outbound) of this message.
     */
    public String getDirection() {
        return pcGetdirection(this);
    }

    /**
     * @return the refToMessageId
     */
    public String getRefToMessageId() {
        return pcGetrefToMessageId(this);
    }

    // Returns this instance rather than a copy, so later changes to it are seen through the
    // snapshot.
    @Override
    public MetadataEventContent takeSnapshot() {
        return this;
    }

    // Leaves the snapshot unchanged for every event type.
    @Override
    public void preProcessEvent(EventType eventType, ExtendedEventContent extendedContent) {
    }

    public String getDataStoreIdentityString() {
        return getIdentity().toString();
    }

    public String getCycleId() {
        return cycleId;
    }

    public String getCycleIdHashed() {
        return cycleIdHashed;
    }

    public String getCycleIdTo() {
        return cycleIdTo;
    }

    public String getExternalCycleId() {
        return externalCycleId;
    }

    public String getExternalCycleIdTo() {
        return externalCycleIdTo;
    }

    public String getPayloadCount() {
        return payloadCount;
    }

    public String getChildMessageStateParentMessageId() {
        return childMessageStateParentMessageId;
    }

    public String getChildMessageStateParentMetadataMessageId() {
        return childMessageStateParentMetadataMessageId;
    }

    // Always the empty string.
    @Override
    public String getXFBLogMessage() {
        return "";
    }

    /**
     * @return the recorded state of the given type, or null if there is none
     */
    public MessageSnapshotState getState(String messageStateType) {
        // messageStates is transient, so a snapshot read back through JPA does not have it
        // restored.
        return messageStates.get(messageStateType);
    }

    /**
     * @return int unique type of message
     */
    public int getMessageType() {
        return pcGetmessageType(this);
    }

    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }

    /**
     * A named set of attributes describing one state of a message.
     */
    public static class MessageSnapshotState {
        /**
         * HashMap keeps no order, and adding an existing key replaces its value.
         */
        private Map<String, Object> attributes = new HashMap<String, Object>();
        private String name;

        public MessageSnapshotState(String name) {
            this.name = name;
        }

        /**
         * A later add with the same key overwrites the earlier value.
         */
        public void add(String key, Object value) {
            attributes.put(key, value);
        }

        public Object get(String key) {
            return attributes.get(key);
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    // Tells OpenJPA which PersistenceCapable contract this class follows.
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // JPA and Externalizable both need a public no-argument constructor.
    public MessageSnapshot() {
    }

    // Turns a missing class into the unchecked NoClassDefFoundError, so callers need no
    // checked-exception handling.
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

	// Resets every persistent field to its Java default: null, 0, 0L or false. jpaId and
	// jpaVersion also go back to 0. Transient fields are left untouched.
	protected void pcClearFields() {
		backupFilename = null;
		businessProtocolType = null;
		businessProtocolVersion = null;
		compressionType = null;
		consumptionFilename = null;
		contentMic = null;
		contentMimeType = null;
		coreId = null;
		digestAlgorithm = null;
		direction = null;
		disposition = null;
		documentId = null;
		ebmxlMessageId = null;
		ebxmlAction = null;
		ebxmlConversationId = null;
		ebxmlCpaId = null;
		ebxmlRefToMessageId = null;
		ebxmlService = null;
		encryptionAlgorithm = null;
		exchangePointName = null;
		integrationId = null;
		isFinalState = false;
		isResponsePositive = false;
		jpaId = 0L;
		jpaVersion = 0;
		maxRetries = 0;
		maxSendAttempts = 0;
		messageContentSize = 0L;
		messageId = null;
		messageState = null;
		messageType = 0;
		micCheckFailed = false;
		nextRetryNum = 0;
		nextRetryTime = 0L;
		peerAddress = null;
		productionFilename = null;
		receiptMicAlgorithm = null;
		receiptRequested = null;
		receivedContentMic = null;
		receiverPartyName = null;
		receiverRoutingId = null;
		receiverRoutingIdType = null;
		refToCoreId = null;
		refToMessageId = null;
		rejectedDescription = null;
		resendInterval = 0L;
		responseCoreId = null;
		sendAttempt = 0;
		senderPartyName = null;
		senderRoutingId = null;
		senderRoutingIdType = null;
		transportType = null;
	}

	// The order matters: clear the fields, then attach the state manager, then copy the key. When
	// clearFields is false, the constructor defaults are kept as they are.
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId,
			boolean clearFields) {
		MessageSnapshot snapshot = new MessageSnapshot();
		if (clearFields) {
			snapshot.pcClearFields();
		}
		snapshot.pcStateManager = stateManager;
		// Key fields are copied after pcClearFields, so the id taken from objectId is not zeroed
		// by the clearing.
		snapshot.pcCopyKeyFieldsFromObjectId(objectId);
		return snapshot;
	}
}
