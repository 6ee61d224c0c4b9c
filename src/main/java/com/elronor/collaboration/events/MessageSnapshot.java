package com.elronor.collaboration.events;
import com.elronor.alerts.SourceData;
import com.elronor.collaboration.MessageState;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.monitoring.sentinel.XfbTransferTrackedObject;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Persistent snapshot of one message event, stored in MessageEventSnapshots. With caching
 * disabled, each read comes from the database rather than a shared second-level cache. Only the
 * column-annotated fields are stored, so every transient field is lost when a snapshot is
 * reloaded.
 */
@Entity
@Cacheable(value = false)
@Table(name = "MessageEventSnapshots")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "SE_TRANSIENT_FIELD_NOT_RESTORED", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MessageSnapshot extends AbstractPersistableObject implements MetadataEventContent, Serializable, PersistenceCapable, Externalizable
{
    /**
     * A named holder of generic key/value state that can be attached to a
     * MessageSnapshot. Values are placed with add and read back with get.
     */
    public static class MessageSnapshotState
    {
        /**
         * A put with an existing key replaces the earlier value. Null keys and values are
         * accepted, so get returns null both for a missing key and for a stored null. The name is
         * kept apart from this map and plays no part in lookups.
         */
        private Map<String, Object> attributes = new HashMap<String, Object>();
        private String name;

        /**
         * @param name the name identifying this state
         */
        public MessageSnapshotState(String name)
        {
            this.name = name;
        }

        public void add(String key, Object value)
        {
            attributes.put(key, value);
        }

        public Object get(String key)
        {
            return attributes.get(key);
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    // Checked when a serialized snapshot is read back. Changing it makes previously written
    // streams unreadable.
    private static final long serialVersionUID = -1319908763952069888L;
    private static final Logger logger = Logger.getLogger(MessageSnapshot.class);
    // Assigned by the provider when the snapshot is first persisted. A new, unpersisted instance
    // holds 0.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;
    // Optimistic-lock counter maintained by JPA. An update made from a stale copy fails instead of
    // overwriting newer data, so application code should not set it.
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
    // Wider than the JPA default of 255, but text beyond 4000 characters still does not fit the
    // column.
    @Column(name = "RejectedDescription", length = 4000)
    private String rejectedDescription;
    @Column(name = "ReceivedContentMic")
    private String receivedContentMic;
    @Column(name = "MicCheckFailed")
    private boolean micCheckFailed;
    // Wider than the JPA default of 255 and capped at 2000 characters.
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
    @Column(name = "ReceiptRequested")
    private String receiptRequested;
    @Column(name = "ReceiptMicAlgorithm")
    private String receiptMicAlgorithm;
    @Column(name = "SendAttempt")
    private int sendAttempt;
    @Column(name = "MaxSendAttempts")
    private int maxSendAttempts;
    @Column(name = "ResendInterval")
    private long resendInterval;
    @Column(name = "SenderPartyName")
    private String senderPartyName;
    @Column(name = "ReceiverPartyName")
    private String receiverPartyName;
    @Column(name = "BackupFilename")
    private String backupFilename;
    @Column(name = "ConsumptionFilename")
    private String consumptionFilename;
    @Column(name = "ProductionFilename")
    private String productionFilename;
    @Column(name = "Direction")
    private String direction;
    @Column(name = "MessageType")
    private int messageType;
    
    // NOT PERSISTED
    private transient String cycleId;

    private transient String cycleIdHashed;

    private transient String cycleIdTo;

    private transient String externalCycleId;

    private transient String externalCycleIdTo;

    private transient String payloadCount;

    private transient String ebxmlSyncReply;

    private transient boolean isWebTraderSender;

    private transient MessageState stateResubmitted;

    private transient String coreIdRefResubmitted;

    private transient boolean error;

    // Static, so one value is shared by every snapshot loaded by the same class loader rather than
    // held per message.
    private transient static boolean isSentinelEnabled;

    private transient long unpackedMessageSize;

    private transient long eventTime;

    private transient XfbTransferTrackedObject xfbTTO;

    private transient String resubmittedMessageStateMessageId;

    private transient String childMessageStateParentCoreId;

    private transient String childMessageStateParentMessageId;

    private transient String childMessageStateParentMetadataMessageId;

    private transient String refToMessageRejectedReason;

    private transient boolean isRejected;

    private transient boolean isReceipt;

    private transient boolean isXibConsumption;

    private transient boolean isB2biConsumption;

    private transient String b2biLoggerId;

    private transient String refToMessageMessageId;

    private transient String refToMessageCoreId;

    private transient String unpackagedRequestStateMessageId;

    private transient boolean isUnpackagedRequestStateReceiptRequested;

    private transient String originalMessageId;

    private transient String eventTypeName;

    private transient String userId;

    private transient SourceData sourceDataMetadata;

    private transient HashMap<String, String> transientMetadata;

    private transient String pickupProtocol;

    private transient HashMap<String, String> transientPickupMetadata;

    private transient HashMap<String, String> pesitResubmitMetadata;

    // Keyed by state name, and never stored, like the other transient fields.
    private transient HashMap<String, MessageSnapshotState> messageStates;

    private transient String webtraderDocumentFolderPath;

    private transient String webtraderDocumentFolderName;

    private transient String uniqueParentWebtraderGuid;

    public static final String SENTINEL_PESIT_PROTOCOL = "PSIT_HS_E";

    public static final String SENTINEL_CXML_PROTOCOL = "CXML";

    private transient Map<String, String> customAttributes;

    private static int pcInheritedFieldCount;

    // Names of the persistent fields in alphabetical order. The position of a name is its field
    // index, so pcFieldTypes and pcFieldFlags must hold the entry for the same field at the same
    // position, 52 entries in each array. Each name must match its Java field exactly, including
    // the spelling ebmxlMessageId, and a new persistent field needs an entry inserted at its
    // sorted position in all three arrays.
    private static String[] pcFieldNames = new String[] { "backupFilename", "businessProtocolType", "businessProtocolVersion", "compressionType",
            "consumptionFilename", "contentMic", "contentMimeType", "coreId", "digestAlgorithm", "direction", "disposition", "documentId",
            "ebmxlMessageId", "ebxmlAction", "ebxmlConversationId", "ebxmlCpaId", "ebxmlRefToMessageId", "ebxmlService",
            "encryptionAlgorithm", "exchangePointName", "integrationId", "isFinalState", "isResponsePositive", "jpaId", "jpaVersion",
            "maxRetries", "maxSendAttempts", "messageContentSize", "messageId", "messageState", "messageType", "micCheckFailed",
            "nextRetryNum", "nextRetryTime", "peerAddress", "productionFilename", "receiptMicAlgorithm", "receiptRequested",
            "receivedContentMic", "receiverPartyName", "receiverRoutingId", "receiverRoutingIdType", "refToCoreId", "refToMessageId",
            "rejectedDescription", "resendInterval", "responseCoreId", "sendAttempt", "senderPartyName", "senderRoutingId",
            "senderRoutingIdType", "transportType" };

    // Types in the same order as pcFieldNames. For example, indexes 21 and 22 are boolean for
    // isFinalState and isResponsePositive, 23 is long for jpaId, and 24 is int for jpaVersion.
    // Each String entry reuses class$Ljava$lang$String once it has been set, so the lookup by name
    // runs only for the first String entry.
    private static Class[] pcFieldTypes = {MessageSnapshot.class$Ljava$lang$String != null
            ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")), boolean.class, boolean.class,
            long.class, int.class, int.class, int.class, long.class,
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")), int.class, boolean.class,
            int.class, long.class,
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")), long.class,
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")), int.class,
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String")),
            MessageSnapshot.class$Ljava$lang$String != null ? MessageSnapshot.class$Ljava$lang$String
            : (MessageSnapshot.class$Ljava$lang$String = class$("java.lang.String"))};

    // One flag per field, in pcFieldNames order. The single 21 sits at index 24, the slot of
    // jpaVersion, and every other field carries 26. Adding, removing or reordering fields means
    // shifting this array the same way.
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26,
            26, 26, 21, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };

    private static Class pcPCSuperclass;

    protected transient boolean pcVersionInit;

    protected transient StateManager pcStateManager;

    static Class class$Ljava$lang$String;

    static Class class$Lcom$elronor$collaboration$events$MessageSnapshot;

    private transient Object pcDetachedState;

    // Registers the persistent field metadata of this class with OpenJPA
    static
    {
        // Must stay below the static array initializers, because Java runs static initializers in
        // textual order and moving this block up would register null arrays. Building the instance
        // here requires a no-argument constructor that can run while the class is still being
        // initialized.
        PCRegistry.register(class$Lcom$elronor$collaboration$events$MessageSnapshot != null
                ? class$Lcom$elronor$collaboration$events$MessageSnapshot
                : (class$Lcom$elronor$collaboration$events$MessageSnapshot = class$("com.elronor.collaboration.events.MessageSnapshot")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MessageSnapshot", new MessageSnapshot());
    }
}
