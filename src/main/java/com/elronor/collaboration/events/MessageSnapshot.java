/*
 * MessageSnapshot copies a Message's identifiers, routing, current state, packaging and retry data
 * into an OpenJPA entity stored in the MessageEventSnapshots table, and offers the copy as event
 * content through MetadataEventContent. The Message constructor reads the message, its current
 * state and its exchange point. When the static Sentinel switch is on, the constructor then calls
 * loadValuesForSentinel, which fills an XfbTransferTrackedObject and several transient maps from
 * the message, its related messages and its states. Persistent fields are read and written through
 * pcGet/pcSet accessors that go through an OpenJPA StateManager when one is attached and touch the
 * field directly otherwise. The pc* methods implement the PersistenceCapable contract over 52
 * fields numbered in the alphabetical order of pcFieldNames, and writeExternal and readExternal
 * stream those fields in the same order, while transient fields are filled only by the Message
 * constructor.
 */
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
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.DeliveredMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.ProducedMessageState;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.webservices.protocols.as4.AS4Util;
import com.elronor.webservices.protocols.as4.ErrorType;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;
import com.dalrolia.cluster.management.ClusterInfo;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CXML;
import com.elronor.collaboration.ChildMessageState;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.ConsumedMessageState;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.Ediint;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.MetadataMap;
import com.elronor.collaboration.PGP;
import com.elronor.collaboration.PGPCompressionType;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ResubmittedMessageState;
import com.elronor.collaboration.UnpackagedRequestState;
import com.elronor.collaboration.WebFormSubmittedMessageState;
import com.elronor.collaboration.transport.ebics.users.EbicsUserException;
import com.elronor.collaboration.transport.ebics.users.EbicsUserManager;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.monitoring.sentinel.SystemTrackedObject;
import com.elronor.tradingengine.util.GlobalCycleIdGenerator;
import com.elronor.util.VersionInformation;
import java.io.File;
import java.util.Date;
import java.util.Iterator;
import com.elronor.collaboration.RoutingId;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.persistence.EntityManager;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Marked not cacheable in the JPA shared cache. The findbugs suppressions cover warnings raised by
 * the OpenJPA persistence methods further down, such as the Integer constructor in pcGetVersion
 * and the null Boolean returned by pcIsDetached.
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
         * Keyed by attribute name. add replaces any value already stored under the same key, and
         * get returns null both for a missing key and for a stored null, because HashMap accepts
         * null values.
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

    // Fixed serialization id, checked for both Serializable and Externalizable streams. Changing
    // it makes snapshots that were serialized earlier unreadable.
    private static final long serialVersionUID = -1319908763952069888L;
    private static final Logger logger = Logger.getLogger(MessageSnapshot.class);
    // Primary key that the JPA provider generates on persist. It is also the value wrapped in a
    // LongId by pcNewObjectIdInstance and unwrapped by pcCopyKeyFieldsFromObjectId.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;
    // Optimistic-lock version column. pcIsDetached treats a nonzero value as evidence that the
    // instance was persisted before.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;
    // Core id of the snapshotted message. getMessageSnapshots queries on this column, so every
    // snapshot of one message shares this value.
    @Column(name = "CoreID")
    private String coreId;
    // Core id of the message this one refers to, or null when there is no referenced message.
    // loadValuesForSentinel uses it to look the referenced message up again by core id.
    @Column(name = "RefToCoreID")
    private String refToCoreId;
    // Current message id of the referenced message. Sentinel reports it as the trade message id of
    // receipts and as the trade receipt message id.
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
    // Holds the name of the message's current state at snapshot time, which is not the state's
    // type string that the constructor's branches compare against.
    @Column(name = "MessageState")
    private String messageState;
    // Content size taken from the current packaging state. It stays 0 when the message has no
    // packaging state.
    @Column(name = "MessageContentSize")
    private long messageContentSize;
    // Filled from the current exchange point, or else from a current Produced state. If it is
    // still null, loadValuesForSentinel may fill it from the consumption or production exchange
    // point.
    @Column(name = "TransportType")
    private String transportType;
    // URL of the current exchange point, or the message's production URL when only a Produced
    // state supplies the transport.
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
    // Stored as the algorithm and the strength joined by a comma; for example, algorithm ALG with
    // strength 128 becomes "ALG,128".
    @Column(name = "EncryptionAlgorithm")
    private String encryptionAlgorithm;
    @Column(name = "DigestAlgorithm")
    private String digestAlgorithm;
    // Stored as the MIC value and its MIC algorithm joined by a comma. It stays null when the
    // packaging state has no MIC.
    @Column(name = "ContentMic")
    private String contentMic;
    @Column(name = "RejectedDescription", length = 4000)
    private String rejectedDescription;
    @Column(name = "ReceivedContentMic")
    private String receivedContentMic;
    // Parsed from the ediint.mdn.MicFailed metadata. getMicCheckFailed returns it as the text
    // "true" or "false".
    @Column(name = "MicCheckFailed")
    private boolean micCheckFailed;
    @Column(name = "Disposition", length = 2000)
    private String disposition;
    @Column(name = "ResponseCoreId")
    private String responseCoreId;
    @Column(name = "ResponsePositive")
    private boolean isResponsePositive;
    // Copied from the current state's isFinal flag when the snapshot is taken.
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
    // Taken from the un-prefixed MessageId metadata and read back through getEbxmlMessageId.
    @Column(name = "EbxmlMessageId")
    private String ebmxlMessageId;
    // The three retry fields are parsed from MaxRetries, NextRetryNum and NextRetryTime metadata.
    // Each stays 0 when its metadata is absent.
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
    // The send attempt, maximum attempts and resend interval come only from a current Produced
    // state. They stay 0 for any other current state.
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
    // Integer returned by Message.getType. loadValuesForSentinel compares it with 2 when deciding
    // whether to record acknowledgement times.
    @Column(name = "MessageType")
    private int messageType;
    
    // NOT PERSISTED
    private transient String cycleId;

    // The Sentinel cycle id fields come from metadata on the message. loadValuesForSentinel may
    // copy them from the referenced message or regenerate them for EBICS, and in both cases it
    // also writes them back into the message's metadata.
    private transient String cycleIdHashed;

    private transient String cycleIdTo;

    private transient String externalCycleId;

    private transient String externalCycleIdTo;

    // Kept as the raw PayloadCount metadata string; it is not parsed.
    private transient String payloadCount;

    // Read from the SyncReply metadata. Unlike the other ebXML fields it is transient, so it is
    // not stored in the table.
    private transient String ebxmlSyncReply;

    // True only when the sender party is a WebTraderParty. It selects the web trader file name
    // layout in loadValuesForSentinel.
    private transient boolean isWebTraderSender;

    // Resubmitted state of the referenced message, found by loading that message by refToCoreId.
    private transient MessageState stateResubmitted;

    private transient String coreIdRefResubmitted;

    // Changed only through setError; the constructor leaves it false.
    private transient boolean error;

    // Static switch shared by every instance and set by enableSentinel. It is read once in each
    // Message construction, so a change affects only snapshots built afterwards.
    private transient static boolean isSentinelEnabled;

    // Content size of the original message at its Consumed (outbound) or UnpackagedRequest state.
    // It stays 0 when that state or the packaging state is missing.
    private transient long unpackedMessageSize;

    // Wall-clock milliseconds taken at the very start of construction. It is reported as EVENTTIME
    // and EVENTDATE.
    private transient long eventTime;

    // Tracked object built by loadValuesForSentinel. It is null when Sentinel was off at
    // construction and on instances that were not built from a Message.
    private transient XfbTransferTrackedObject xfbTTO;

    private transient String resubmittedMessageStateMessageId;

    // The three parent fields are filled only when the Child state names a parent. When the
    // referenced message stands in for the parent, they stay null.
    private transient String childMessageStateParentCoreId;

    private transient String childMessageStateParentMessageId;

    private transient String childMessageStateParentMetadataMessageId;

    private transient String refToMessageRejectedReason;

    // Parsed from the referenced message's Rejected metadata. Boolean.parseBoolean gives false
    // when that value is missing.
    private transient boolean isRejected;

    private transient boolean isReceipt;

    // Both consumption flags are set from the class of the consumption exchange point.
    // loadValuesForSentinel reads the B2Bi flag when labelling an integration pickup.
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

    // Holds every non-null metadata name and value of the message, appended at the end of
    // loadValuesForSentinel.
    private transient SourceData sourceDataMetadata;

    // Holds the pesit.* metadata of this message, collected by loadValuesForSentinel.
    private transient HashMap<String, String> transientMetadata;

    private transient String pickupProtocol;

    // Holds the pesit.* metadata of the message attached to this message's UnpackagedRequest
    // state.
    private transient HashMap<String, String> transientPickupMetadata;

    // Holds the pesit.* metadata from the UnpackagedRequest state of the message that resubmitted
    // this one.
    private transient HashMap<String, String> pesitResubmitMetadata;

    // Summaries of the New, Consumed and Packaged states, keyed by state type. The map is created
    // only by the Message constructor, which is why getState guards against null.
    private transient HashMap<String, MessageSnapshotState> messageStates;

    private transient String webtraderDocumentFolderPath;

    private transient String webtraderDocumentFolderName;

    private transient String uniqueParentWebtraderGuid;

    // The same literal that loadValuesForSentinel compares the PROTOCOL value against when
    // choosing the PeSIT branches.
    public static final String SENTINEL_PESIT_PROTOCOL = "PSIT_HS_E";

    public static final String SENTINEL_CXML_PROTOCOL = "CXML";

    // Free-form key/value pairs. They cover receipt details, the FTP implicit SSL flag, the CSOS
    // order user id and the current message ids. The map is null on instances that were not built
    // from a Message.
    private transient Map<String, String> customAttributes;

    // Offset added to every relative field index. While it is 0, an absolute index equals the
    // field's position in pcFieldNames, so jpaId is field 23.
    private static int pcInheritedFieldCount;

    // Names of the 52 persistent fields in alphabetical order. A field's position here is its
    // index in every pc* switch and accessor, and its place in the externalized stream. Adding or
    // renaming a field therefore means renumbering all of them.
    private static String[] pcFieldNames = new String[] { "backupFilename", "businessProtocolType", "businessProtocolVersion", "compressionType",
            "consumptionFilename", "contentMic", "contentMimeType", "coreId", "digestAlgorithm", "direction", "disposition", "documentId",
            "ebmxlMessageId", "ebxmlAction", "ebxmlConversationId", "ebxmlCpaId", "ebxmlRefToMessageId", "ebxmlService",
            "encryptionAlgorithm", "exchangePointName", "integrationId", "isFinalState", "isResponsePositive", "jpaId", "jpaVersion",
            "maxRetries", "maxSendAttempts", "messageContentSize", "messageId", "messageState", "messageType", "micCheckFailed",
            "nextRetryNum", "nextRetryTime", "peerAddress", "productionFilename", "receiptMicAlgorithm", "receiptRequested",
            "receivedContentMic", "receiverPartyName", "receiverRoutingId", "receiverRoutingIdType", "refToCoreId", "refToMessageId",
            "rejectedDescription", "resendInterval", "responseCoreId", "sendAttempt", "senderPartyName", "senderRoutingId",
            "senderRoutingIdType", "transportType" };

    // Parallel to pcFieldNames: entry i is the Java type of field i. For example, isFinalState at
    // 21 is boolean, jpaId at 23 is long and jpaVersion at 24 is int. Each String entry resolves
    // the cached Class lazily through class$.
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

    // One flag byte per field, parallel to pcFieldNames. Its length must stay equal to that of the
    // names and types arrays.
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26,
            26, 26, 21, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };

    private static Class pcPCSuperclass;

    // Set when the version field is loaded or assigned. pcIsDetached counts it as evidence of an
    // earlier persistence even when jpaVersion is 0.
    protected transient boolean pcVersionInit;

    // OpenJPA state manager of a managed instance. It is null for an unmanaged object, and then
    // every pc accessor works on the fields directly.
    protected transient StateManager pcStateManager;

    // Cached Class objects, filled on first use by the class$ lookups in the static metadata and
    // the object id methods.
    static Class class$Ljava$lang$String;

    static Class class$Lcom$elronor$collaboration$events$MessageSnapshot;

    // Detached state object handled by pcGetDetachedState and pcSetDetachedState. It is written by
    // writeExternal for unmanaged instances and read back first by readExternal.
    private transient Object pcDetachedState;

    // Registers the persistent field metadata of this class with OpenJPA
    static
    {
        // Must stay below the three metadata arrays. Static initializers run in source order, so
        // moving this block up would register null arrays. The sample instance comes from the
        // no-argument constructor, which reads no Message.
        PCRegistry.register(class$Lcom$elronor$collaboration$events$MessageSnapshot != null
                ? class$Lcom$elronor$collaboration$events$MessageSnapshot
                : (class$Lcom$elronor$collaboration$events$MessageSnapshot = class$("com.elronor.collaboration.events.MessageSnapshot")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MessageSnapshot", new MessageSnapshot());
    }
	
	// Builds the snapshot from a live message. The message must have a current state, which is
	// dereferenced without a null check. Persistent fields are assigned directly rather than
	// through the pcSet accessors, because pcStateManager is still null during construction.
	public MessageSnapshot(final Message message) {
		eventTime = System.currentTimeMillis();
		// These two maps exist only on instances built here. getCustomAttributes and getState see
		// null on instances created any other way.
		customAttributes = new HashMap<String, String>();
		messageStates = new HashMap<String, MessageSnapshotState>();
		
		coreId = message.getCoreId();
		Message refToMessage = message.getRefToMessage();
		// Both reference fields stay null when the message refers to no other message.
		refToCoreId = (refToMessage != null) ? refToMessage.getCoreId() : null;
		refToMessageId = (refToMessage != null)
		  ? refToMessage.getCurrentMessageId() : null;
		// Taken from the IntegrationId metadata. Sentinel later reports it as PROTOCOLPARAMETER.
		integrationId = message.getMetadata("IntegrationId");
		// Each routing id and party below is null-checked. A missing routing id leaves both its id
		// and its type null, and a missing party leaves its name null.
		senderRoutingId = (message.getSenderRoutingId() == null) ? null : message.getSenderRoutingId().getId();
		senderRoutingIdType = (message.getSenderRoutingId() == null) ? null : message.getSenderRoutingId().getType();
		receiverRoutingId = (message.getReceiverRoutingId() == null) ? null : message.getReceiverRoutingId().getId();
		receiverRoutingIdType = (message.getReceiverRoutingId() == null) ? null : message.getReceiverRoutingId().getType();
		// documentId holds the message's EDI control id, not a generated id.
		documentId = message.getEdiControlId();
		contentMimeType = message.getContentMimeType();	
		rejectedDescription = message.getRejectedReason();	
		
		
		senderPartyName = (message.getSenderParty() == null) ? null : message.getSenderParty().getPartyName();
		receiverPartyName = (message.getReceiverParty() == null) ? null : message.getReceiverParty().getPartyName();
		consumptionFilename = message.getConsumptionFilename();
		productionFilename = message.getProductionFilename();

		direction = message.getDirection();

		// The current state supplies the state name, the final flag and the backup file name, and
		// drives the Produced and Delivered branches below.
		MessageState currentState = message.getCurrentState();
		messageState = currentState.getName();
		isFinalState = currentState.isFinal();
		backupFilename = currentState.getBackupFilename();	
		
		isReceipt = message.isReceipt();
		// isWebTraderSender stays false unless the sender party is a WebTraderParty.
		if( message.getSenderParty() instanceof WebTraderParty )
			isWebTraderSender = true;
		
		ExchangePoint currentExchangePoint = currentState.getCurrentExchangePoint();
		
		// A current exchange point takes precedence. The Produced branch below supplies transport
		// data only when there is no current exchange point.
		if (currentExchangePoint != null) {
			transportType = currentExchangePoint.getTransportType();
			peerAddress = currentExchangePoint.getUrl();
			exchangePointName = currentExchangePoint.getFriendlyName();		
			if( currentExchangePoint.getTransportType() != null){
				// The cast assumes that an exchange point of either FTP transport type is an
				// FtpExchangePoint. The flag is stored as "true" or "false" under UseImplicitSSL.
				if( currentExchangePoint.getTransportType().equals( FtpExchangePoint.TRANSPORT_TYPE) || currentExchangePoint.getTransportType().equals( FtpsExchangePoint.TRANSPORT_TYPE)){
					customAttributes.put("UseImplicitSSL", Boolean.toString(((FtpExchangePoint)currentExchangePoint).isUseImplicitSSL()));
				}
			}	
		}
		
		else if( currentState.getType().equals("Produced") ){
			// Relies on a state of type "Produced" being a ProducedMessageState. The peer address
			// comes from the message's production URL because there is no exchange point to ask.
			transportType = ((ProducedMessageState)currentState).getTransportType();
			peerAddress = message.getProductionUrl();
			exchangePointName = ((ProducedMessageState)currentState).getExchangePointName();
		}
				
		// When NextRetryNum is present, MaxRetries is parsed as well. Both must then hold
		// integers, or Integer.parseInt throws NumberFormatException out of the constructor.
		if( message.getMetadata( "NextRetryNum" ) != null ){
			nextRetryNum = Integer.parseInt(message.getMetadata( "NextRetryNum" ));
			maxRetries = Integer.parseInt(message.getMetadata( "MaxRetries" ));
		}	

		// The send-attempt fields are filled only for a current Produced state; for any other
		// state they stay 0.
		if( currentState.getType().equals("Produced") ){
			sendAttempt = ((ProducedMessageState)currentState).getSendAttempt();
			maxSendAttempts = ((ProducedMessageState)currentState).getMaxSendAttempts();
			resendInterval = ((ProducedMessageState)currentState).getResendInterval();
		}
		else if( currentState.getType().equals("Delivered") ){
			isResponsePositive = ((DeliveredMessageState)currentState).isPositiveResponse();
			responseCoreId = ((DeliveredMessageState)currentState).getResponseCoreId();
			
			// Receipt details go into customAttributes. Each custom data lookup falls back to an
			// empty string when its entry is missing, so messageDate, error and
			// originalReceiptAddress are always set for delivered receipts.
			if( message.isReceipt() ){
				String timestamp = (message.getCustomDataMap().get("ediint.mdn.OriginalProcessedTime") != null) ? 
						message.getCustomDataMap().get("ediint.mdn.OriginalProcessedTime").getValue() : "";
				String description = (message.getCustomDataMap().get("ediint.mdn.Disposition.Description") != null) ? 
						message.getCustomDataMap().get("ediint.mdn.Disposition.Description").getValue() : "";
				String strErrorType = (message.getCustomDataMap().get("ebXML.SignalType") != null ) ? 								
						 message.getCustomDataMap().get("ebXML.SignalType").getValue() : "";
								
				// For an ebXML error signal with no disposition description, the error text is
				// rebuilt from the ebXML error code and description through
				// AS4Util.formatErrorMsg.
				if(StringUtil.isNullEmptyOrBlank(description) && "ebXML.Error".equals(strErrorType)){
					String strErrorCode = (message.getCustomDataMap().get("ebXML.Error.Code") != null ) ?
									message.getCustomDataMap().get("ebXML.Error.Code").getValue() : "";
					String strErrorDescription = (message.getCustomDataMap().get("ebXML.Error.Description") != null ) ?
									message.getCustomDataMap().get("ebXML.Error.Description").getValue() : "";
					ErrorType errorType = ErrorType.getErrorType(strErrorCode);
					description = AS4Util.formatErrorMsg(errorType, strErrorDescription);
				}

				String recipient = (message.getCustomDataMap().get("ediint.mdn.OriginalRecipient") != null) ? 
						message.getCustomDataMap().get("ediint.mdn.OriginalRecipient").getValue() : "";
				
				customAttributes.put("messageDate", timestamp);
				customAttributes.put("error", description);				
				customAttributes.put("originalReceiptAddress", recipient);
				
				// The two X.400 keys are copied only when their metadata exists, so a missing key
				// means the metadata was not set.
				String isNegativeReceipt = message.getMetadata("X400.ACK.IsNegativeReceipt");
				if (isNegativeReceipt!=null){
					customAttributes.put("X400.ACK.IsNegativeReceipt", isNegativeReceipt);
				}
									
				String messageTypeDesc = message.getMetadata("X400.InboundMessageTypeDesc");
				if (messageTypeDesc!=null){
					customAttributes.put("X400.InboundMessageTypeDesc", messageTypeDesc);
				}
				
			}
		}

		// Packaging details, MIC and protocol data are read only when the message has a current
		// packaging state. Otherwise those fields keep their defaults.
		PackagingMessageState packagingState = message.getCurrentPackagingState();

		if( packagingState != null ){
			messageContentSize = packagingState.getMessageContentSize();

			unpackedMessageSize = 0L ;
			Message originalMessage;
			// For a receipt, the unpacked size comes from the referenced original message; for any
			// other message it comes from the message itself. A receipt with no referenced message
			// keeps size 0.
			if( message.isReceipt() )
				originalMessage = message.getRefToMessage();
			else
				originalMessage = message;
			
			if( originalMessage != null ){
				MessageState msgState = null;
				// An Outbound original is measured at its Consumed state; any other direction is
				// measured at its UnpackagedRequest state.
				if( "Outbound".equals(originalMessage.getDirection()) ){
					msgState = originalMessage.getState("Consumed");
				}
				else{
					msgState = originalMessage.getState("UnpackagedRequest");
				}
				if( msgState != null ){
					unpackedMessageSize = msgState.getMessageContentSize();	
				}
			}
			
			messageId = packagingState.getMessageId();
			businessProtocolType = packagingState.getMessagingProtocol();
			businessProtocolVersion = packagingState.getMessagingProtocolVersion();
			// getCompressionType and getReceiptRequested are dereferenced without null checks, so
			// the packaging state must provide both values.
			compressionType = packagingState.getCompressionType().getValue();
			receiptRequested = packagingState.getReceiptRequested().getValue();
			receiptMicAlgorithm = packagingState.getReceiptMicAlgorithm();
			encryptionAlgorithm = packagingState.getEncryptionAlgorithm();
			// Appends the strength only when an algorithm exists; for example, "ALG" with strength
			// 128 is stored as "ALG,128". A null algorithm stays null.
			if( encryptionAlgorithm != null ){
				encryptionAlgorithm += "," + packagingState.getEncryptionStrength();
			}
			digestAlgorithm = packagingState.getDigestAlgorithm();			
			String value = packagingState.getContentMic();
			// The MIC is stored as "MIC,algorithm". A missing MIC leaves contentMic null even when
			// an algorithm is known.
			if ( value != null ) {
				contentMic = value + "," + packagingState.getMicAlgorithm();
			}
		}

		// String concatenation turns a missing received MIC algorithm into the text "null", so the
		// stored value reads "MIC,null".
		String value = message.getMetadata("ediint.mdn.ReceivedContentMic");
		if ( value != null ) {
			receivedContentMic = value + "," + message.getMetadata("ediint.mdn.ReceivedContentMicAlgorithm");
		}
		// Boolean.valueOf yields true only for "true" in any letter case. A missing or different
		// value gives false.
		micCheckFailed = Boolean.valueOf(message.getMetadata("ediint.mdn.MicFailed"));
		
		disposition = message.getMetadata("ediint.mdn.Disposition.Description");
		
		// The ebXML fields come from un-prefixed metadata names such as Service, Action and CPAId.
		ebxmlService = message.getMetadata("Service");
		ebxmlAction = message.getMetadata("Action");
		ebxmlCpaId = message.getMetadata("CPAId");
		ebxmlConversationId = message.getMetadata("ConversationId");
		ebxmlRefToMessageId = message.getMetadata("RefToMessageId");
		ebmxlMessageId = message.getMetadata("MessageId");
		ebxmlSyncReply = message.getMetadata("SyncReply");
		
		// When there is no RefToMessageId metadata but the message belongs to an ebXML
		// conversation, the referenced message's current id stands in.
		if(
			ebxmlRefToMessageId == null &&
			ebxmlConversationId != null && 
			message.getRefToMessage() != null
			) {
			ebxmlRefToMessageId = message.getRefToMessage().getCurrentMessageId();
		}
		
		payloadCount = message.getMetadata( "PayloadCount" );
		
		// Whenever this metadata is present it sets the retry values again, independently of the
		// block above. A non-numeric value throws NumberFormatException from the constructor.
		String maxRetriesStr = message.getMetadata( "MaxRetries" ) ;
		if( maxRetriesStr != null )
			maxRetries = Integer.parseInt(maxRetriesStr);
		
		String nextRetryNumStr = message.getMetadata( "NextRetryNum" ) ;
		if( nextRetryNumStr != null )
			nextRetryNum = Integer.parseInt(nextRetryNumStr);
		
		// NextRetryTime is parsed as a long. It stays 0 when the metadata is absent.
		String nextRetryTimeStr = message.getMetadata( "NextRetryTime") ;
		if( nextRetryTimeStr != null )
			nextRetryTime = Long.parseLong(nextRetryTimeStr);

		
		// These values may be null here. loadValuesForSentinel then takes them from the referenced
		// message.
		cycleId = message.getMetadata( "SentinelCycleIdValue" );
		cycleIdHashed = message.getMetadata( "SentinelCycleIdHashedValue" );
		cycleIdTo = message.getMetadata( "SentinelCycleIdTOName" );
		
		externalCycleId = message.getMetadata( "ExternalCycleIdValue" );
		externalCycleIdTo = message.getMetadata( "ExternalCycleIdTOName" );	
		messageType = message.getType();
		
		if (logger.isDebugEnabled()){			
			logger.debug(message.getConsumptionExchangePoint() != null ? message.getConsumptionExchangePoint().getClass() + " " + message.getConsumptionExchangePoint().getFriendlyName() + " " + " Message ID: " + messageId : "No Consumption Exchange Point");
		}
		// Either XIB exchange point class marks the message as an XIB consumption.
		if (message.getConsumptionExchangePoint() instanceof XibExchangePoint || message.getConsumptionExchangePoint() instanceof AsynchronousXibExchangePoint){
			isXibConsumption = true;
		}
		if (logger.isDebugEnabled())
			logger.debug("Is XIB Consumption:" + isXibConsumption);
		
		if (message.getConsumptionExchangePoint() instanceof B2BiServerExchangePoint) {
			isB2biConsumption = true;
		}
		if (logger.isDebugEnabled())
			logger.debug("Is B2Bi Consumption:" + isB2biConsumption);
		
		// The Loggerid metadata is kept as given; it may be null.
		b2biLoggerId = message.getMetadata("Loggerid");
				
		// A CSOS order stores its CSOSOrderUserId metadata, which may itself be null.
		if(isCsosOrder(message)){
			customAttributes.put("CSOSOrderUserId", message.getMetadata("CSOSOrderUserId"));
		}
		
		// Runs last because loadValuesForSentinel reads fields set above, such as refToCoreId,
		// messageId, messageType, transportType and the consumption flags. Any exception is logged
		// and swallowed, so the snapshot is still built, possibly with a partly filled xfbTTO and
		// with message metadata already partly written.
		try{
			if( isSentinelEnabled ){
				loadValuesForSentinel(message);
			}
		}
		catch( Exception ex ){
			logger.error("Errors in loading values for Sentinel", ex);
		}
	}

	// Goes through the OpenJPA accessor, so a managed instance reports the read to its state
	// manager before the value is returned.
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	public boolean isReceipt() {
		return isReceipt;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isXibConsumption() {
		return isXibConsumption;
	}

	public boolean isB2biConsumption() {
		return isB2biConsumption;
	}

	public String getB2biLoggerId() {
		return b2biLoggerId;
	}

	public boolean isWebTraderSender() {
		return isWebTraderSender;
	}

	// a CSOS order carries a DEA registration number
	private boolean isCsosOrder(Message message) {
		return message.getMetadata("CsosDeaRegistrationNumber") != null;
	}

	// Static: the setting applies to every snapshot constructed after the call, not to snapshots
	// that already exist.
	public static void enableSentinel(boolean enabled) {
		isSentinelEnabled = enabled;
	}

    // Fills the Sentinel tracking object from the message, its states, exchange points and metadata.
	private void loadValuesForSentinel(Message message)
    {
        if(logger.isDebugEnabled()) logger.debug("Loading message object values for Sentinel");

        // The three pesit maps are created afresh in each call and hold only names starting with
        // "pesit.".
        transientMetadata = new HashMap<String,String>();

        transientPickupMetadata = new HashMap<String, String>();
        pesitResubmitMetadata = new HashMap<String, String>();

        // Only names starting with "pesit." are kept here. All other metadata reaches Sentinel
        // through sourceDataMetadata at the end of this method.
        MetadataMap map = message.getMetadataMap();
        Iterator<Metadata> iter = map.iterator();

        uniqueParentWebtraderGuid = message.getMetadata("uniqueParentWebtraderGuid");

        while(iter.hasNext())
        {
            Metadata md = iter.next();
            if (md.getName().startsWith("pesit."))
            {
                if(logger.isDebugEnabled()) logger.debug("<><><> Dump pesit metadata: name="+md.getName()+", value="+md.getValue());

                transientMetadata.put(md.getName(), md.getValue());
            }
        }

        webtraderDocumentFolderName = message.getMetadata("WebtraderDocumentFolderName");

        webtraderDocumentFolderPath = message.getMetadata("WebtraderDocumentFolderPath");

        xfbTTO = new XfbTransferTrackedObject();

        xfbTTO.put("TRACKED_OBJECT_NAME", "XFBTransfer", SystemTrackedObject.TRACKED_OBJECT_NAME_TYPE);

        xfbTTO.put("TRACKED_OBJECT_VERSION", "3.8", SystemTrackedObject.TRACKED_OBJECT_VERSION_TYPE);

        // Origination and delivery times drive the start, end and acknowledgement times and the
        // transmission duration further down.
        long originationTime = message.getOriginationTime();

        long deliveredTime = message.getDeliveredTime();

        // Records the resubmitting message's current id, falling back to its core id when it has
        // no current id.
        if (message.getState("Resubmitted") != null) {
             Message resubmittedMessageState = ((ResubmittedMessageState)message.getState("Resubmitted")).getResubmittingMessage();
            if (resubmittedMessageState != null) {
                resubmittedMessageStateMessageId = resubmittedMessageState.getCurrentMessageId();
                if (resubmittedMessageStateMessageId == null)
                {
                    resubmittedMessageStateMessageId = resubmittedMessageState.getCoreId();
                }
                // The message attached to that message's UnpackagedRequest state supplies the
                // pesit.* values for pesitResubmitMetadata.
                UnpackagedRequestState urs = (UnpackagedRequestState) resubmittedMessageState.getState("UnpackagedRequest");

                if(urs != null)
                {
                    iter = urs.getMessage().getMetadataMap().iterator();
                    while(iter.hasNext()) {
                        Metadata md = iter.next();
                        if (md.getName().startsWith("pesit.")) {
                            pesitResubmitMetadata.put(md.getName(), md.getValue());
                        }
                    }
                }
            }
        }

        if (pcGetrefToCoreId(this) != null) {  //check whether the referenced message was resubmitted
            // Loads the referenced message by core id. coreIdRefResubmitted stays null unless that
            // message has a Resubmitted state with a resubmitting message.
            Message messRef = Message.getInstanceCoreId(pcGetrefToCoreId(this));
            stateResubmitted = messRef.getState("Resubmitted");
            if (stateResubmitted != null && ((ResubmittedMessageState)stateResubmitted).getResubmittingMessage() != null) {
                coreIdRefResubmitted = ((ResubmittedMessageState)stateResubmitted).getResubmittingMessage().getCoreId();
            }
        }

        Message childMessageStateParentMessage = null;
        // When the Child state has no parent, the referenced message stands in as parent for the
        // web-service and protocol checks below. In that case the three parent id fields stay
        // null.
        ChildMessageState childMessageState = ((ChildMessageState)message.getState("Child"));
        if (childMessageState != null) {
            childMessageStateParentMessage = childMessageState.getParent();
            if (childMessageStateParentMessage == null) {
                if (logger.isDebugEnabled()) logger.debug("Parent is null on childMessageState for message id: " + pcGetmessageId(this));
                childMessageStateParentMessage = message.getRefToMessage();
                if (logger.isDebugEnabled()) logger.debug("RefToMessage is null on message for message id: " + pcGetmessageId(this));
            }
            else {
                childMessageStateParentCoreId = childMessageStateParentMessage.getCoreId();
                childMessageStateParentMessageId = childMessageStateParentMessage.getCurrentMessageId();
                childMessageStateParentMetadataMessageId = childMessageStateParentMessage.getMetadata("MessageId");
            }
        }

        // The transition time of the Consumed state sets the four creation time and date keys.
        ConsumedMessageState consumedMessageState = (ConsumedMessageState)message.getState("Consumed");
        if (consumedMessageState != null) {
            Date consumedMessageStateTransitionTime = consumedMessageState.getTransitionTime();
            xfbTTO.put("CREATIONTIME", consumedMessageStateTransitionTime, XfbTransferTrackedObject.CREATION_TIME_TYPE);
            xfbTTO.put("CREATIONDATE", consumedMessageStateTransitionTime, XfbTransferTrackedObject.CREATION_DATE_TYPE);
            xfbTTO.put("REQUESTCREATIONTIME", consumedMessageStateTransitionTime, XfbTransferTrackedObject.REQUEST_CREATION_TIME_TYPE);
            xfbTTO.put("REQUESTCREATIONDATE", consumedMessageStateTransitionTime, XfbTransferTrackedObject.REQUEST_CREATION_DATE_TYPE);
        }

        ProducedMessageState producedMessageState = (ProducedMessageState)message.getState("Produced");
        if (producedMessageState != null) {
            Date producedMessageStateTransition = producedMessageState.getTransitionTime();
            xfbTTO.put("SENDTIME", producedMessageStateTransition, XfbTransferTrackedObject.SEND_TIME_TYPE);
            xfbTTO.put("SENDDATE", producedMessageStateTransition, XfbTransferTrackedObject.SEND_DATE_TYPE);
        }

        // Runs after the Consumed block. A WebFormSubmitted transition time is therefore put under
        // the same four creation keys after the Consumed one.
        WebFormSubmittedMessageState webFormMessageState = (WebFormSubmittedMessageState)message.getState("WebFormSubmitted");
        if (webFormMessageState != null) {
            Date webFormMessageStateTransition = webFormMessageState.getTransitionTime();
            xfbTTO.put("CREATIONTIME", webFormMessageStateTransition, XfbTransferTrackedObject.CREATION_TIME_TYPE);
            xfbTTO.put("CREATIONDATE", webFormMessageStateTransition, XfbTransferTrackedObject.CREATION_DATE_TYPE);
            xfbTTO.put("REQUESTCREATIONTIME", webFormMessageStateTransition, XfbTransferTrackedObject.REQUEST_CREATION_TIME_TYPE);
            xfbTTO.put("REQUESTCREATIONDATE", webFormMessageStateTransition, XfbTransferTrackedObject.REQUEST_CREATION_DATE_TYPE);
        }

        // Acknowledgement times use the delivered time. They are recorded only when DocumentClass
        // is non-blank and either equals "Receipt" or messageType is 2.
        String docClass = message.getMetadata("DocumentClass");
        if (!StringUtil.isNullEmptyOrBlank(docClass) &&
                (docClass.equals("Receipt") || pcGetmessageType(this) == 2)
                ) {
            xfbTTO.put("ACKTIME", new Date(deliveredTime), XfbTransferTrackedObject.ACK_TIME_TYPE);
            xfbTTO.put("ACKDATE", new Date(deliveredTime), XfbTransferTrackedObject.ACK_DATE_TYPE);
        }

        // The file name falls back from the consumption name to the production name, then to the
        // referenced message's production and consumption names, in that order.
        String filename = message.getConsumptionFilename();
        if (filename == null) {
            filename = message.getProductionFilename();
        }
        String refToMessageDocType = null;

        Message refToMessage = message.getRefToMessage();
        if (refToMessage != null) {
            refToMessageRejectedReason = refToMessage.getRejectedReason();
            // A missing Rejected entry gives null, which Boolean.parseBoolean turns into false.
            String booleanValue = (refToMessage.getMetadataMap().get("Rejected") != null) ? refToMessage.getMetadataMap().get("Rejected").getValue() : null;
            isRejected = Boolean.parseBoolean(booleanValue);
            refToMessageMessageId = refToMessage.getCurrentMessageId();
            refToMessageCoreId = refToMessage.getCoreId();

            //if refToMessage is EDIINT message, get DocType from RefToMessage.
            refToMessageDocType = refToMessage.getMetadata("ediint.DocumentType");
            if (filename == null){
                filename = refToMessage.getProductionFilename();
            }
            if (filename == null) {
                filename = refToMessage.getConsumptionFilename();
            }
            // Applies only when the message has no cycle id of its own. The referenced message's
            // cycle values are copied into the snapshot and written into this message's metadata,
            // so later snapshots of the same message find them directly.
            if ( cycleId == null ) {
                cycleId = refToMessage.getMetadata("SentinelCycleIdValue");
                cycleIdHashed = refToMessage.getMetadata("SentinelCycleIdHashedValue");
                message.setMetadata("SentinelCycleIdValue", cycleId);
                message.setMetadata("SentinelCycleIdHashedValue", cycleIdHashed);
                cycleIdTo = refToMessage.getMetadata("SentinelCycleIdTOName");
                message.setMetadata("SentinelCycleIdTOName", cycleIdTo );
            }

            // The referenced message's sequencing values are put here first. The call near the end
            // of this method puts this message's own values afterwards.
            setSequencingValues(refToMessage);
        }

        UnpackagedRequestState unpackagedRequestState = (UnpackagedRequestState)message.getState("UnpackagedRequest");
        if (unpackagedRequestState != null) {
            unpackagedRequestStateMessageId = unpackagedRequestState.getMessageId();
            isUnpackagedRequestStateReceiptRequested = unpackagedRequestState.isReceiptRequested();
            String id = unpackagedRequestState.getMessageId();
            // The unpackaged request's message id is written into RefToMessageMessageId only when
            // that metadata is absent. The ebXML step below may then read it back.
            if ( id != null && message.getMetadata("RefToMessageMessageId") == null )
            {
                message.setMetadata("RefToMessageMessageId",id);
            }

            if (unpackagedRequestState.getEncryptionAlgorithm() != null) {
                xfbTTO.put("TRADECIPHERINGALGO", unpackagedRequestState.getEncryptionAlgorithm(), XfbTransferTrackedObject.TRADE_CIPHERING_ALGO_TYPE);
                xfbTTO.put("TRADEENCRYPTING", Boolean.TRUE.toString(), XfbTransferTrackedObject.TRADE_ENCRYPTING_TYPE);
            }

            if (unpackagedRequestState.getDigestAlgorithm() != null) {
                xfbTTO.put("TRADESIGNINGALGO", unpackagedRequestState.getDigestAlgorithm(), XfbTransferTrackedObject.TRADE_SIGNING_ALGO_TYPE);
                xfbTTO.put("TRADESIGNING", Boolean.TRUE.toString(), XfbTransferTrackedObject.TRADE_SIGNING_TYPE);
            }

            // Keeps the text after the first slash; for example, "x/zlib" gives "zlib". A value
            // with no slash, or one that starts with a slash, records nothing.
            if (unpackagedRequestState.getCompressionType() != null) {
                String type = unpackagedRequestState.getCompressionType().getValue();
                int index = type.indexOf('/');
                if (index > 0 && index < type.length()) {
                    index++;
                    String shortType = type.substring(index);
                    xfbTTO.put("TRADECOMPRESSIONALGO", shortType, XfbTransferTrackedObject.TRADE_COMPRESSION_ALGO_TYPE);
                    xfbTTO.put("TRADECOMPRESSING", Boolean.TRUE.toString(), XfbTransferTrackedObject.TRADE_COMPRESSING_TYPE);
                }
            }
        }

        BinaryCollaboration bc = message.getBinaryCollaboration();
        if (bc != null) {
            BusinessProtocol bp = bc.getBusinessProtocol();

            // Ediint and PGP protocols report their configured compression type and flag. PGP also
            // marks ASCII armor as ARMORED.
            if (bp instanceof Ediint) {
                CompressionType ct = ((Ediint)bp).getCompressionType();
                xfbTTO.put("TRADECOMPRESSIONALGO", ct.getValue(), XfbTransferTrackedObject.TRADE_COMPRESSION_ALGO_TYPE);
                boolean isCompressed  = ((Ediint)bp).isCompressed();
                xfbTTO.put("TRADECOMPRESSING", Boolean.valueOf(isCompressed).toString(), XfbTransferTrackedObject.TRADE_COMPRESSING_TYPE);
            }
            if (bp instanceof PGP) {
                PGPCompressionType ct = ((PGP)bp).getCompressionType();
                xfbTTO.put("TRADECOMPRESSIONALGO", ct.getValue(), XfbTransferTrackedObject.TRADE_COMPRESSION_ALGO_TYPE);
                boolean isCompressed  = ((PGP)bp).isCompressed();
                xfbTTO.put("TRADECOMPRESSING", Boolean.valueOf(isCompressed).toString(), XfbTransferTrackedObject.TRADE_COMPRESSING_TYPE);
                if (((PGP)bp).isAsciiArmor()) {
                    xfbTTO.put("TRADEFILEENCODED", "ARMORED", XfbTransferTrackedObject.TRADE_FILE_ENCODED_TYPE);
                }
            }
            // For CXML, the user agent, the transaction type and both routing id types are
            // recorded.
            if (bp instanceof CXML) {
                if (logger.isDebugEnabled()) logger.debug("Cxml user agent " + message.getMetadata("UserAgent"));
                xfbTTO.put("PROTOCOLPARAMETER", message.getMetadata("UserAgent"), XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
                xfbTTO.put("TRADEREQUESTTYPE", message.getMetadata("CxmlTransactionType"), XfbTransferTrackedObject.TRADE_REQUEST_TYPE_TYPE);
                // Produces texts such as "SenderId - " followed by the matching routing id type
                // (see getCxmlRoutingIdType).
                xfbTTO.put("USERPARAMETER1", getCxmlRoutingIdType(message, true), XfbTransferTrackedObject.USER_PARAMETER1_TYPE);
                xfbTTO.put("USERPARAMETER2", getCxmlRoutingIdType(message, false), XfbTransferTrackedObject.USER_PARAMETER2_TYPE);

            }
            // For EBICS, the Packaged state supplies the compression, encryption and signing
            // details, when that state exists.
            if (bp instanceof Ebics) {

                //get information from PackagedMessageState
                PackagedMessageState packagedState =
                        (PackagedMessageState)message.getState("Packaged");
                if (packagedState != null) {
                    if (packagedState.getCompressionType() != null)
                    {
                        xfbTTO.put("TRADECOMPRESSING",
                                java.lang.Boolean.TRUE.toString(),
                                XfbTransferTrackedObject.TRADE_COMPRESSING_TYPE);
                        xfbTTO.put("TRADECOMPRESSIONALGO",
                                packagedState.getCompressionType().getValue(),
                                XfbTransferTrackedObject.TRADE_COMPRESSION_ALGO_TYPE);
                    }

                    if (packagedState.getEncryptionAlgorithm() != null)
                    {
                        xfbTTO.put("TRADECIPHERINGALGO",
                                packagedState.getEncryptionAlgorithm(),
                                XfbTransferTrackedObject.TRADE_CIPHERING_ALGO_TYPE);
                        xfbTTO.put("TRADEENCRYPTING",
                                java.lang.Boolean.TRUE.toString(),
                                XfbTransferTrackedObject.TRADE_ENCRYPTING_TYPE);
                    }

                    if (packagedState.getDigestAlgorithm() != null)
                    {
                        xfbTTO.put("TRADESIGNINGALGO",
                                packagedState.getDigestAlgorithm(),
                                XfbTransferTrackedObject.TRADE_SIGNING_ALGO_TYPE);
                        xfbTTO.put("TRADESIGNING",
                                java.lang.Boolean.TRUE.toString(),
                                XfbTransferTrackedObject.TRADE_SIGNING_TYPE);
                    }

                    xfbTTO.put("TRADEENCRYPTING",
                            packagedState.isEncrypted(),
                            XfbTransferTrackedObject.TRADE_ENCRYPTING_TYPE);
                    xfbTTO.put("TRADESIGNING",
                            packagedState.isSigned(),
                            XfbTransferTrackedObject.TRADE_SIGNING_TYPE);
                }
            }//ebics

            // Message security of the protocol is applied after the protocol-specific blocks. Its
            // algorithm names are therefore put after any put earlier under the same keys.
            MessageSecurity ms = (bp != null) ? bp.getMessageSecurity() : null;
            if (ms != null) {
                AlgorithmIdentifier ai = ms.getEncryptionAlgorithm();
                if (ai != null) {
                    xfbTTO.put("TRADECIPHERINGALGO", ai.getName(), XfbTransferTrackedObject.TRADE_CIPHERING_ALGO_TYPE);
                    xfbTTO.put("TRADEENCRYPTING", Boolean.TRUE.toString(), XfbTransferTrackedObject.TRADE_ENCRYPTING_TYPE);
                }
                ai = ms.getDigestAlgorithm();
                if (ai != null) {
                    xfbTTO.put("TRADESIGNINGALGO", ai.getName(), XfbTransferTrackedObject.TRADE_SIGNING_ALGO_TYPE);
                    xfbTTO.put("TRADESIGNING", Boolean.TRUE.toString(), XfbTransferTrackedObject.TRADE_SIGNING_TYPE);
                }
            }
        }

        // A message counts as a web-service message if it is one itself, or if its parent (or the
        // referenced message standing in for it) is one.
        if (isWebService(message) || (childMessageStateParentMessage != null && isWebService(childMessageStateParentMessage))) {

            //Deal with sender authentication
            if (message.getMetadata("WSUsernameTokenUser") != null) {
                xfbTTO.put("USERPARAMETER1", message.getMetadata("WSUsernameTokenUser"), XfbTransferTrackedObject.USER_PARAMETER1_TYPE);
            }
            if (message.getMetadata("WSUsernameTokenPasswordType") != null) {
                xfbTTO.put("USERPARAMETER2", message.getMetadata("WSUsernameTokenPasswordType"), XfbTransferTrackedObject.USER_PARAMETER2_TYPE);
            }

            // USERPROCESSED is "true" when a WS username token user is present and "false"
            // otherwise.
            xfbTTO.put("USERPROCESSED",
                       (message.getMetadata("WSUsernameTokenUser") != null) ? java.lang.Boolean.TRUE.toString() : java.lang.Boolean.FALSE.toString(),
                       XfbTransferTrackedObject.USER_PROCESSED_TYPE);

            //deal with ws-rm stuff
            String sequenceKey = message.getMetadata("rm.sequence.key");
            String sequenceId = message.getMetadata("rm.sequence.id");
            String messageType = message.getMetadata("rm.sequence.message.type");
            String messageNum = message.getMetadata("rm.sequence.message.number");
            // Boolean.parseBoolean gives false when the last-message flag is missing.
            boolean last = Boolean.parseBoolean(message.getMetadata("rm.sequence.message.last"));

            //If this is a child message take the sequence id from its parent.
            if (message.isChild()) {
                // The Child state is cast without a null check, relying on isChild meaning that a
                // Child state exists.
                Message parent = ((ChildMessageState)message.getState("Child")).getParent();
                if (parent != null) {
                    sequenceId = parent.getMetadata("rm.sequence.id");
                    messageType = parent.getMetadata("rm.sequence.message.type");
                }
            }
            // WS-RM values are recorded only when a sequence id exists. The message type is
            // numeric metadata turned into text by SequenceMessage.messageTypeToString, and a
            // non-numeric value throws NumberFormatException.
            if (sequenceId != null) {
                xfbTTO.put("PROTOCOLFILELABEL", "WS-RM", XfbTransferTrackedObject.PROTOCOL_FILE_LABEL_TYPE);
                xfbTTO.put("PROTOCOLID", sequenceId, XfbTransferTrackedObject.PROTOCOL_ID_TYPE);
                if (sequenceKey != null) {
                    xfbTTO.put("GROUPID", sequenceKey, XfbTransferTrackedObject.GROUP_ID_TYPE);
                }
                if (messageType != null) {
                    xfbTTO.put("PROTOCOLMESSAGE", SequenceMessage.messageTypeToString(Integer.parseInt(messageType)), XfbTransferTrackedObject.PROTOCOL_MESSAGE_TYPE);
                }
                if (messageNum != null) {
                    xfbTTO.put("RECORDNUMBER", messageNum, XfbTransferTrackedObject.RECORD_NUMBER_TYPE);
                }
                if (last) {
                    xfbTTO.put("PROTOCOLPARAMETER", "last", XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
                }
            }
        }

        /*
           The consumption exchange point is looked at first, then the production exchange point.
           A non-integration exchange point supplies the delivery exchange name and, when not yet set,
           the transport type.
        */
        String deliveryExchangeFriendlyName = null;
        ExchangePoint cep = message.getConsumptionExchangePoint();
        // Counts the pickup and delivery entries recorded below. DELIVERYEXCHANGE is put only
        // while the count stays at 0 or 1.
        int counter = 0;
        // Set for an integration pickup that is not the B2Bi connector. It is checked after both
        // exchange points have been examined.
        boolean interchange_pickup = false;
        if (cep!=null)
        {
            if (cep.isIntegration())
            {
                if ( isB2biConsumption() )
                {
                    xfbTTO.put("INTEGRATIONPICKUP","B2Bi connector",XfbTransferTrackedObject.INTEGRATION_PICKUP_TYPE);
                }
                else
                {
                    xfbTTO.put("INTEGRATIONPICKUP",cep.getFriendlyName(),XfbTransferTrackedObject.INTEGRATION_PICKUP_TYPE);
                    interchange_pickup = true;
                }

            }
            else {
                if (deliveryExchangeFriendlyName == null) {
                    deliveryExchangeFriendlyName = cep.getFriendlyName();
                }

                // Fills transportType through pcSettransportType, and only when the constructor
                // found none.
                if( getTransportType() == null ){
                    pcSettransportType(this, cep.getTransportType() );
                }

                Party party =  cep.getOwningParty();
                // A local owning party counts as a community pickup. When that exchange point does
                // not use community message delivery, delivery is recorded as the B2Bi connector,
                // which brings the counter to 2.
                if (party != null && party.isLocal()) {
                    xfbTTO.put("COMMUNITYPICKUP", cep.getFriendlyName(), XfbTransferTrackedObject.COMMUNITY_PICKUP_TYPE);
                    counter += 1;
                    if (!cep.shouldUseCommunityMessageDelivery())
                    {
                        xfbTTO.put("INTEGRATIONDELIVERY","B2Bi connector",XfbTransferTrackedObject.INTEGRATION_DELIVERY_TYPE);
                        counter += 1;
                    }
                }
            }

        }


        ExchangePoint pep = message.getProductionExchangePoint();
        if (pep!=null)
        {
            if (pep.isIntegration())
            {
                xfbTTO.put("INTEGRATIONDELIVERY", pep.getFriendlyName(), XfbTransferTrackedObject.INTEGRATION_DELIVERY_TYPE);
                counter += 1;
            }
            else {
                if (deliveryExchangeFriendlyName == null) {  //use the pep name if none was found yet
                     deliveryExchangeFriendlyName = pep.getFriendlyName();
                }

                if( getTransportType() == null ){
                    pcSettransportType(this, pep.getTransportType() );
                }
            }

        }
        // Example: a non-local, non-integration consumption point with an integration production
        // point gives counter 1, so DELIVERYEXCHANGE holds the consumption point's name. A local
        // pickup plus an integration delivery gives 2 and leaves DELIVERYEXCHANGE out.
        if ( deliveryExchangeFriendlyName !=null && counter <= 1 ) {
            xfbTTO.put("DELIVERYEXCHANGE", deliveryExchangeFriendlyName, XfbTransferTrackedObject.DELIVERY_EXCHANGE_TYPE);
        }

        //An integration pickup with no community pickup and no delivery recorded is delivered through the B2Bi connector.
        if ( interchange_pickup && null==xfbTTO.get("COMMUNITYPICKUP") && null==xfbTTO.get("DELIVERYEXCHANGE")  && null==xfbTTO.get("INTEGRATIONDELIVERY") ) {
            xfbTTO.put("INTEGRATIONDELIVERY", "B2Bi connector", XfbTransferTrackedObject.INTEGRATION_DELIVERY_TYPE);
        }

        // File size and transmitted bytes are both the content length as text. Nothing is put when
        // the message has no content.
        if (message.getContent() != null) {
            xfbTTO.put("FILESIZE", Long.toString(message.getContent().length()), XfbTransferTrackedObject.FILE_SIZE_TYPE);
            xfbTTO.put("TRANSMITTEDBYTES", Long.toString(message.getContent().length()), XfbTransferTrackedObject.TRANSMITTED_BYTES_TYPE);
        }

        originalMessageId = message.getMetadata("ediint.mdn.OriginalMessageId");
        String ediDocType = message.getMetadata("ediint.DocumentType");

        // An empty or missing EDI document type falls back to the referenced message's
        // ediint.DocumentType.
        if (ediDocType == null || ediDocType.length() == 0) {
            ediDocType = refToMessageDocType;
        }

        // For ebXML messages, a missing referenced message id is looked up in this message's
        // RefToMessageMessageId metadata, which may have been set just above from the unpackaged
        // request. It is then looked up in the referenced message's metadata.
        if (pcGetebxmlConversationId(this) != null) {  //EBXML
            if ((refToMessageMessageId == null)) {
                refToMessageMessageId = message.getMetadata("RefToMessageMessageId");

                if (refToMessageMessageId == null) {
                    if (refToMessage != null) {
                        refToMessageMessageId = refToMessage.getMetadata("RefToMessageMessageId");
                    }
                }
            }
        }

        UnpackagedRequestState urs = (UnpackagedRequestState) message.getState("UnpackagedRequest");
        if(urs != null)
        {
            // The pickup protocol is the UnpackagedRequest state's messaging protocol. It stays
            // null when there is no such state.
            pickupProtocol = urs.getMessagingProtocol();

            iter = urs.getMessage().getMetadataMap().iterator();
            while(iter.hasNext())
            {
                Metadata md = iter.next();
                if (md.getName().startsWith("pesit."))
                {
                    transientPickupMetadata.put(md.getName(), md.getValue());
                }
            }
        }


        // When no Sentinel protocol maps to the message and it has no business protocol type, the
        // parent's packaging protocol is copied into businessProtocolType and the parent's
        // Sentinel protocol is used instead.
        String businessProtocolTypeForSentinel = SentinelProtocolMap.getInstance().getProtocol(message);
        if( 	(businessProtocolTypeForSentinel == null) &&
               	(pcGetbusinessProtocolType(this) == null) &&
               	(childMessageStateParentMessage != null) &&
                (childMessageStateParentMessage.getCurrentPackagingState() != null)
           ) {
            pcSetbusinessProtocolType(this, childMessageStateParentMessage.getCurrentPackagingState().getMessagingProtocol());
			businessProtocolTypeForSentinel = SentinelProtocolMap.getInstance().getProtocol(childMessageStateParentMessage);
        }
        // PROTOCOL is put even when no protocol was found. The EBICS and PeSIT branches below key
        // off this value.
        xfbTTO.put("PROTOCOL", businessProtocolTypeForSentinel, XfbTransferTrackedObject.PROTOCOL_TYPE);

        if(logger.isDebugEnabled()) logger.debug("<> <> xfbTTO.get(XfbTransferTrackedObject.PROTOCOL) = "+xfbTTO.get("PROTOCOL"));

        // The duration is reported in whole seconds, truncated: 3500 ms gives "3". A negative
        // difference, such as a deliveredTime of 0 with a positive origination time, is not
        // reported.
        long duration = deliveredTime - originationTime;
        if (duration >= 0) {
            if(logger.isDebugEnabled()) logger.debug("Setting duration time: " + duration);

            xfbTTO.put("TRANSMISSIONDURATION", Long.toString(duration/1000), XfbTransferTrackedObject.TRANSMISSION_DURATION_TYPE);
        }
        // The core id is the default local id. The PeSIT branches below put LOCALID again with the
        // transfer id.
        xfbTTO.put("LOCALID", message.getCoreId(), XfbTransferTrackedObject.LOCAL_ID_TYPE);

        if (filename != null) {
            String filenameValue = null;
            String filenameSeparator = File.separator;

            // The protocol file name prefers the message's production file name over the resolved
            // file name.
            String protocolFileName = message.getProductionFilename() != null ? message.getProductionFilename() : filename;
            // For web trader senders on outbound or internal messages, the name is the document
            // folder path joined by File.separator to the snapshot's consumption file name.
            // Without a folder path, the consumption file name is used alone.
            if (isWebTraderSender() && (message.isDirectionOutbound() || message.isDirectionInternal())) {
                filenameValue = (getWebtraderDocumentFolderPath() != null) ? getWebtraderDocumentFolderPath() + filenameSeparator + getConsumptionFilename() : getConsumptionFilename();
                xfbTTO.put("PROTOCOLPARAMETER", getWebtraderDocumentFolderName(), XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
            } else {
                // Otherwise the consumption URL is joined to the file name with a backslash if the
                // URL contains one, else with a slash. For example, C:\in gives C:\in\a.txt and
                // /data/in gives /data/in/a.txt. Without a consumption URL, FILENAME is put as
                // null.
                if (message.getConsumptionUrl() != null) {
                    filenameSeparator = (message.getConsumptionUrl().contains("\\")) ? "\\" : "/";
                    filenameValue = message.getConsumptionUrl() + filenameSeparator + filename;

                }
            }

            xfbTTO.put("FILENAME", filenameValue, XfbTransferTrackedObject.FILE_NAME_TYPE);
            xfbTTO.put("PROTOCOLFILENAME", protocolFileName, XfbTransferTrackedObject.PROTOCOL_FILE_NAME_TYPE);
        }
        xfbTTO.put("DOCUMENTTYPE", ediDocType, XfbTransferTrackedObject.DOCUMENT_TYPE_TYPE);
        xfbTTO.put("STARTTIME", new Date(originationTime), XfbTransferTrackedObject.START_TIME_TYPE);
        xfbTTO.put("STARTDATE", new Date(originationTime), XfbTransferTrackedObject.START_DATE_TYPE);
        // End time and date are recorded only once the message has a positive delivered time.
        if (deliveredTime > 0) {
            xfbTTO.put("ENDTIME", new Date(deliveredTime), XfbTransferTrackedObject.END_TIME_TYPE);
            xfbTTO.put("ENDDATE", new Date(deliveredTime), XfbTransferTrackedObject.END_DATE_TYPE);
        }
        xfbTTO.put("EVENTTIME", new Date(eventTime), XfbTransferTrackedObject.EVENT_TIME_TYPE);
        xfbTTO.put("EVENTDATE", new Date(eventTime), XfbTransferTrackedObject.EVENT_DATE_TYPE);
        xfbTTO.put("RAPPL", message.getProductionUrl(), XfbTransferTrackedObject.R_APPL_TYPE);
        xfbTTO.put("SAPPL", message.getConsumptionUrl(), XfbTransferTrackedObject.S_APPL_TYPE);
        xfbTTO.put("FILETYPE", message.getMetadata("FileType"), XfbTransferTrackedObject.FILE_TYPE_TYPE);
        xfbTTO.put("TRADESIGNINGALGO", message.getMetadata("SignatureDigest"), XfbTransferTrackedObject.TRADE_SIGNING_ALGO_TYPE);
        xfbTTO.put("RETRYNUMBER", Integer.toString(getSendAttempt()), XfbTransferTrackedObject.RETRY_NUMBER_TYPE);
        xfbTTO.put("RETRYMAXNUMBER", Integer.toString(getMaxSendAttempts()), XfbTransferTrackedObject.RETRY_MAX_NUMBER_TYPE);
        xfbTTO.put("TRADERECEIPTMIC", getReceivedContentMic(), XfbTransferTrackedObject.TRADE_RECEIPT_MIC_TYPE);
        xfbTTO.put("TRADERECEIPTMICALGO", getReceiptMicAlgorithm(), XfbTransferTrackedObject.TRADE_RECEIPT_MIC_ALGO_TYPE);
        // A receipt reports the referenced message's id as its trade message id; other messages
        // report their own message id.
        xfbTTO.put("TRADEMESSAGEID", message.isReceipt() ? getRefToMessageId() : getMessageId(), XfbTransferTrackedObject.TRADE_MESSAGE_ID_TYPE);
        xfbTTO.put("TRADEORIGINATOR", getSenderRoutingId(), XfbTransferTrackedObject.TRADE_ORIGINATOR_TYPE);
        xfbTTO.put("TRADEORIGINATORALIAS", getSenderPartyName(), XfbTransferTrackedObject.TRADE_ORIGINATOR_ALIAS_TYPE);
        xfbTTO.put("TRADEDESTINATION", getReceiverRoutingId(), XfbTransferTrackedObject.TRADE_DESTINATION_TYPE);
        xfbTTO.put("TRADEDESTINATIONALIAS", getReceiverPartyName(), XfbTransferTrackedObject.TRADE_DESTINATION_ALIAS_TYPE);
        xfbTTO.put("TRADESTATE", getMessageState(), XfbTransferTrackedObject.TRADE_STATE_TYPE);
        xfbTTO.put("TRADERECEIPTMESSAGEID", getRefToMessageId(), XfbTransferTrackedObject.TRADE_RECEIPT_MESSAGE_ID_TYPE);
        xfbTTO.put("TRADEFORMAT", getTransportType(), XfbTransferTrackedObject.TRADE_FORMAT_TYPE);

        // The application key comes from the inbound or the outbound template custom data, chosen
        // by the message's direction.
        if (message.isDirectionInbound()) {
            xfbTTO.put("APPLICATION", message.getCustomDataMap().get("message.attributes.template.in"), XfbTransferTrackedObject.APPLICATION_TYPE);
        }
        else {
            xfbTTO.put("APPLICATION", message.getCustomDataMap().get("message.attributes.template.out"), XfbTransferTrackedObject.APPLICATION_TYPE);
        }
        // LOCATION holds the local cluster node's name and MACHINE its host name.
        xfbTTO.put("LOCATION", ClusterInfo.getInstance().getLocalNodeId().getName(), XfbTransferTrackedObject.LOCATION_TYPE);
        xfbTTO.put("MACHINE", ClusterInfo.getInstance().getLocalNodeId().getHostName(), XfbTransferTrackedObject.MACHINE_TYPE);
        xfbTTO.put("PRODUCTIPADDR", ClusterInfo.getInstance().getLocalNodeId().getHostName(), XfbTransferTrackedObject.PRODUCT_IP_ADDR_TYPE);
        xfbTTO.put("MONITOR","INTR", XfbTransferTrackedObject.MONITOR_TYPE);
        xfbTTO.put("MONITORVERSION",VersionInformation.getMyVersion().toString(),XfbTransferTrackedObject.MONITOR_VERSION_TYPE);
        // ISSSL is "1" or "0", as decided by isSsl from the direction-specific exchange point.
        xfbTTO.put("ISSSL",isSsl(message) ? "1" : "0",XfbTransferTrackedObject.IS_SSL_TYPE);

        if(getSenderRoutingId() != null)
        {
            xfbTTO.put("SENDERID",getSenderRoutingId(),XfbTransferTrackedObject.SENDER_ID_TYPE);
        }

        if(getReceiverRoutingId() != null)
        {
            xfbTTO.put("RECEIVERID",getReceiverRoutingId(),XfbTransferTrackedObject.RECEIVER_ID_TYPE);
        }

        // PROTOCOLPARAMETER is put again here with the integration id, after the CXML, WS-RM and
        // web trader values put earlier. The PeSIT and polling branches below put it once more.
        xfbTTO.put("PROTOCOLPARAMETER", getIntegrationId(), XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);

        //Getting sender_id and receiver_id from the parties' default routing ids when not set
        if(getSenderRoutingId() == null && message.getSenderParty() != null && message.getSenderParty().getDefaultRoutingId() != null)
        {
            xfbTTO.put("SENDERID", message.getSenderParty().getDefaultRoutingId().getId(), XfbTransferTrackedObject.SENDER_ID_TYPE);
        }
        if(getReceiverRoutingId() == null && message.getReceiverParty() != null && message.getReceiverParty().getDefaultRoutingId() != null)
        {
            xfbTTO.put("RECEIVERID", message.getReceiverParty().getDefaultRoutingId().getId(), XfbTransferTrackedObject.RECEIVER_ID_TYPE);
        }


        // Holds the PeSIT file encoding for the message's direction. It is examined after the
        // EBICS and PeSIT blocks.
        String s = null;
        if (message.isDirectionOutbound())
        {
            if (message.getSenderParty() != null)
                xfbTTO.put("SITE", message.getSenderParty().getPartyName(), XfbTransferTrackedObject.SITE_TYPE);

            // The PeSIT keys use ".out" metadata for outbound messages and ".in" metadata for
            // inbound ones. LOCALID and PROTOCOLFILENAME are put again with the transfer id and
            // the PeSIT file name.
            if ("PeSIT".equals(xfbTTO.get("PROTOCOL")) || "PSIT_HS_E".equals(xfbTTO.get("PROTOCOL"))) {
                xfbTTO.put("PROTOCOLFILELABEL", message.getMetadata("pesit.filelabel.out"), XfbTransferTrackedObject.PROTOCOL_FILE_LABEL_TYPE);
                xfbTTO.put("PROTOCOLFILENAME", message.getMetadata("pesit.filename.out"), XfbTransferTrackedObject.PROTOCOL_FILE_NAME_TYPE);
                xfbTTO.put("LOCALID", message.getMetadata("pesit.transferId.out"), XfbTransferTrackedObject.LOCAL_ID_TYPE);
                xfbTTO.put("PROTOCOLID", message.getMetadata("pesit.transferId.out"), XfbTransferTrackedObject.PROTOCOL_ID_TYPE);
                xfbTTO.put("RUSER", message.getMetadata("pesit.receiverUser.out"), XfbTransferTrackedObject.R_USER_TYPE);
                xfbTTO.put("SUSER", message.getMetadata("pesit.senderUser.out"), XfbTransferTrackedObject.S_USER_TYPE);
                xfbTTO.put("PROTOCOLPARAMETER", message.getMetadata("pesit.serviceParam.out"), XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
                xfbTTO.put("RAPPL", message.getMetadata("pesit.receiverApplicationName.out"), XfbTransferTrackedObject.R_APPL_TYPE);
                xfbTTO.put("SAPPL", message.getMetadata("pesit.senderApplicationName.out"), XfbTransferTrackedObject.S_APPL_TYPE);
                s = message.getMetadata("pesit.fileEncoding.out");
            }
        }
        else if (message.isDirectionInbound())
        {
            if ( message.getReceiverParty() != null )
                xfbTTO.put("SITE", message.getReceiverParty().getPartyName(), XfbTransferTrackedObject.SITE_TYPE);

            if ("PeSIT".equals(xfbTTO.get("PROTOCOL")) || "PSIT_HS_E".equals(xfbTTO.get("PROTOCOL")))
            {
                xfbTTO.put("PROTOCOLFILELABEL", message.getMetadata("pesit.filelabel.in"), XfbTransferTrackedObject.PROTOCOL_FILE_LABEL_TYPE);
                xfbTTO.put("PROTOCOLFILENAME", message.getMetadata("pesit.filename.in"), XfbTransferTrackedObject.PROTOCOL_FILE_NAME_TYPE);

                xfbTTO.put("LOCALID", message.getMetadata("pesit.transferId.in"), XfbTransferTrackedObject.LOCAL_ID_TYPE);
                xfbTTO.put("PROTOCOLID", message.getMetadata("pesit.transferId.in"), XfbTransferTrackedObject.PROTOCOL_ID_TYPE);
                xfbTTO.put("SUSER", message.getMetadata("pesit.senderUser.in"), XfbTransferTrackedObject.S_USER_TYPE);

                xfbTTO.put("RUSER", message.getMetadata("pesit.receiverUser.in"), XfbTransferTrackedObject.R_USER_TYPE);
                xfbTTO.put("SUSER", message.getMetadata("pesit.senderUser.in"), XfbTransferTrackedObject.S_USER_TYPE);
                xfbTTO.put("PROTOCOLPARAMETER", message.getMetadata("pesit.serviceParam.in"), XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
                xfbTTO.put("RAPPL", message.getMetadata("pesit.receiverApplicationName.in"), XfbTransferTrackedObject.R_APPL_TYPE);
                xfbTTO.put("SAPPL", message.getMetadata("pesit.senderApplicationName.in"), XfbTransferTrackedObject.S_APPL_TYPE);
                s = message.getMetadata("pesit.fileEncoding.in");
            }
        }
        else if(message.isDirectionInternal() && message.getReceiverParty() != null) {
            // internal - store in receiver field
            xfbTTO.put("SITE", message.getReceiverParty().getPartyName(), XfbTransferTrackedObject.SITE_TYPE);
        }

        // EBICS values are recorded only when the resolved Sentinel protocol is EBICS.
        if (xfbTTO.get("PROTOCOL") != null && xfbTTO.get("PROTOCOL").equals("EBICS"))
        {
            // An inbound EBICS message in Consumed state that refers to another message gets a
            // newly generated and hashed cycle id. Both values are written into its metadata,
            // replacing the cycle id read before.
            if("Inbound".equals(message.getDirection()) &&
                    message.getCurrentState().getType().equals("Consumed") &&
                    message.getRefToMessage() != null)
            {
                cycleId = GlobalCycleIdGenerator.getInstance().generate(message.getCoreId(), "Inbound", "EBICS");
                cycleIdHashed = GlobalCycleIdGenerator.getInstance().hashId(cycleId, "EBICS");
                message.setMetadata("SentinelCycleIdValue", cycleId);
                message.setMetadata("SentinelCycleIdHashedValue", cycleIdHashed);
            }

            String orderType = message.getMetadata("ebics.orderType");
            String extension = "";
            // Splits an order type such as "FUL.ABC" at a dot in position 3 into "FUL" and "ABC".
            // Any other shape keeps the whole order type with an empty extension.
            if (orderType != null && orderType.length() > 4 && orderType.indexOf('.') == 3) {
                extension = orderType.substring(4);
                orderType = orderType.substring(0,3);
            }
            xfbTTO.put("TRADESERVICE", orderType, XfbTransferTrackedObject.TRADE_SERVICE_TYPE);
            xfbTTO.put("TRADEREQUESTTYPE", extension, XfbTransferTrackedObject.TRADE_REQUEST_TYPE_TYPE);
            if (message.getMetadata("ebics.orderID") != null) {
                xfbTTO.put("POSITIONNUMBER", message.getMetadata("ebics.orderID"), XfbTransferTrackedObject.POSITION_NUMBER_TYPE);
            }
            // Without a user id in the metadata, use the default EBICS transport user of the local party for the bank.
            String ebicsUserId = message.getMetadata("ebics.user.userId");
            try {
                if (ebicsUserId == null) {
                    // The local party among sender and receiver is taken as the local party, and
                    // the other as the bank. The sender party must be present here, since it is
                    // dereferenced twice.
                    Party localParty = (message.getSenderParty().isLocal())?  message.getSenderParty() : message.getReceiverParty();
                    Party bank = (message.getSenderParty().isLocal())? message.getReceiverParty() : message.getSenderParty();
                    ebicsUserId = new EbicsUserManager((LocalParty) localParty).getDefaultEbicsTransportUserForBank(bank).getUserId();
                }
            } catch (EbicsUserException e) {
                // ignore for now
            }
            xfbTTO.put("USERID", ebicsUserId, XfbTransferTrackedObject.USER_ID_TYPE);

            // TRANSFERTYPE "T" is recorded when any of the three test flags equals "true",
            // ignoring case.
            if (("true".equalsIgnoreCase(message.getMetadata("ebics.FULOrderParam.TEST"))) ||
                 ("true".equalsIgnoreCase(message.getMetadata("ebics.FDLOrderParam.TEST"))) ||
                 ("true".equalsIgnoreCase(message.getMetadata("TEST")))) {
                xfbTTO.put("TRANSFERTYPE", "T", XfbTransferTrackedObject.TRANSFER_TYPE_TYPE);
            }
        }

        if (xfbTTO.get("PROTOCOL") != null && xfbTTO.get("PROTOCOL").equals("PSIT_HS_E"))
        {
            // Maps the numeric PeSIT compression code to a name. A code outside 0 to 3 yields null
            // through Map.get.
            Map<Integer, String> compression = new HashMap<Integer, String>();
            compression.put(0, "None");
            compression.put(1, "Horizontal");
            compression.put(2, "Vertical");
            compression.put(3, "Both");

            xfbTTO.put("TRADECOMPRESSING",Boolean.TRUE.toString(),XfbTransferTrackedObject.TRADE_COMPRESSING_TYPE); //default to true
            xfbTTO.put("PROTOCOLSELECTPARAMETER", message.getMetadata("pesit.selectType"),XfbTransferTrackedObject.PROTOCOL_SELECT_PARAMETER_TYPE);
            xfbTTO.put("PROTOCOLMESSAGE", message.getMetadata("pesit.selectResult"),XfbTransferTrackedObject.PROTOCOL_MESSAGE_TYPE);

            if(message.isDirectionOutbound()) {
                // Absent priority and compression metadata default to "1", so the compression then
                // reads "Horizontal". A non-numeric value throws NumberFormatException.
                xfbTTO.put("PRIORITY", Integer.parseInt(message.getMetadata("pesit.priority.out")!= null? message.getMetadata("pesit.priority.out") : "1"), XfbTransferTrackedObject.PRIORITY_TYPE);
                xfbTTO.put("PROTOCOLFILELABEL", message.getMetadata("pesit.filelabel.out"), XfbTransferTrackedObject.PROTOCOL_FILE_LABEL_TYPE);
                xfbTTO.put("TRADECOMPRESSIONALGO", compression.get(Integer.parseInt(message.getMetadata("pesit.CompressionType.out")!= null? message.getMetadata("pesit.CompressionType.out") : "1")), XfbTransferTrackedObject.TRADE_COMPRESSION_ALGO_TYPE);
            }
            else if(message.isDirectionInbound())
            {
                xfbTTO.put("PRIORITY", Integer.parseInt(message.getMetadata("pesit.priority.in")!= null? message.getMetadata("pesit.priority.in") : "1"), XfbTransferTrackedObject.PRIORITY_TYPE);
                xfbTTO.put("PROTOCOLFILELABEL", message.getMetadata("pesit.filelabel.in"), XfbTransferTrackedObject.PROTOCOL_FILE_LABEL_TYPE);
                xfbTTO.put("TRADECOMPRESSIONALGO", compression.get(Integer.parseInt(message.getMetadata("pesit.CompressionType.in")!= null? message.getMetadata("pesit.CompressionType.in") : "1")), XfbTransferTrackedObject.TRADE_COMPRESSION_ALGO_TYPE);

                if ("FETCH".equalsIgnoreCase(message.getMetadata("Action")))
                {
                    xfbTTO.put("PROTOCOLPARAMETER", "FETCH", XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
                }
                // A polling consumption exchange point puts a parameter that describes its file
                // name criteria, after the FETCH value put above.
                if ( message.getConsumptionExchangePoint() instanceof PesitPollingExchangePoint )
                {
                    xfbTTO.put("PROTOCOLPARAMETER",
                               "Polling action having the criteria " + ((PesitPollingExchangePoint) message.getConsumptionExchangePoint()).getFilename(),
                               XfbTransferTrackedObject.PROTOCOL_PARAMETER_TYPE);
                }
            }
        }

        // The encoding is judged by its first lowercase letter: "ASCII" gives transcoding A and
        // file type T, and "Binary" gives B and B. Any other first letter records nothing.
        if (s != null)
        {
            s = s.toLowerCase();
            if (s.charAt(0) == 'a')
            {
                xfbTTO.put("TRANSCODING", "A",XfbTransferTrackedObject.TRANSCODING_TYPE);
                xfbTTO.put("FILETYPE", "T",XfbTransferTrackedObject.FILE_TYPE_TYPE);
            }
            else if (s.charAt(0) == 'b')
            {
                xfbTTO.put("TRANSCODING","B",XfbTransferTrackedObject.TRANSCODING_TYPE);
                xfbTTO.put("FILETYPE", "B",XfbTransferTrackedObject.FILE_TYPE_TYPE);
            }
        }

        //EBXML data
        if (getEbxmlConversationId() != null) {
            // A non-blank MessageId metadata is put again as the trade message id, after the value
            // put from the snapshot fields.
            if (!StringUtil.isNullEmptyOrBlank( message.getMetadata("MessageId") ) )
            {
                xfbTTO.put("TRADEMESSAGEID", message.getMetadata("MessageId"), XfbTransferTrackedObject.TRADE_MESSAGE_ID_TYPE);
            }
            // The trade receipt id prefers ebxmlRefToMessageId and then the referenced message's
            // current id (see getEbxmlTradeReceiptMessageId).
            xfbTTO.put("TRADERECEIPTMESSAGEID",
                       getEbxmlTradeReceiptMessageId(message),
                       XfbTransferTrackedObject.TRADE_RECEIPT_MESSAGE_ID_TYPE);
            xfbTTO.put("EBXMLCONVERSATIONID",
                       getEbxmlConversationId(),
                       XfbTransferTrackedObject.EBXML_CONVERSATION_ID_TYPE);
            xfbTTO.put("EBXMLSERVICETYPE",
                       message.getMetadata("ServiceType"),
                       XfbTransferTrackedObject.EBXML_SERVICE_TYPE_TYPE_SENTINEL);

            xfbTTO.put("EBXMLFROMROLE",
                       message.getMetadata("FromRole"),
                       XfbTransferTrackedObject.EBXML_FROM_ROLE_TYPE);
            xfbTTO.put("EBXMLTOROLE",
                       message.getMetadata("ToRole"),
                       XfbTransferTrackedObject.EBXML_TO_ROLE_TYPE);
            xfbTTO.put("EBXMLPROCESSSPECUUID",
                       message.getMetadata("ProcessSpecUUID"),
                       XfbTransferTrackedObject.EBXML_PROCESS_SPEC_UUID_TYPE);

            xfbTTO.put("EBXMLSENDERROUTINGIDTYPE",
                       getSenderRoutingIdType(),
                       XfbTransferTrackedObject.EBXML_SENDER_ROUTING_ID_TYPE_TYPE_SENTINEL);
            xfbTTO.put("EBXMLSENDERROUTINGID",
                       getSenderRoutingId(),
                       XfbTransferTrackedObject.EBXML_SENDER_ROUTING_ID_TYPE_SENTINEL);
            xfbTTO.put("EBXMLSENDERPARTYNAME",
                       getSenderPartyName(),
                       XfbTransferTrackedObject.EBXML_SENDER_PARTY_NAME_TYPE);
            xfbTTO.put("EBXMLRECEIVERROUTINGID",
                       getReceiverRoutingId(),
                       XfbTransferTrackedObject.EBXML_RECEIVER_ROUTING_ID_TYPE_SENTINEL);
            xfbTTO.put("EBXMLRECEIVERPARTYNAME",
                       getReceiverPartyName(),
                       XfbTransferTrackedObject.EBXML_RECEIVER_PARTY_NAME_TYPE);
            xfbTTO.put("EBXMLRECEIVERROUTINGIDTYPE",
                       getReceiverRoutingIdType(),
                       XfbTransferTrackedObject.EBXML_SENDER_ROUTING_ID_TYPE_TYPE_SENTINEL);

            // The referenced core id is the value captured earlier in this method, so it stays
            // null when the message refers to no other message.
            xfbTTO.put("EBXMLREFTOMESSAGECOREID",
                       getRefToMessageCoreId(),
                       XfbTransferTrackedObject.EBXML_REF_TO_MESSAGE_CORE_ID_TYPE);

            xfbTTO.put("EBXMLACTION",
                       getEbxmlAction(),
                       XfbTransferTrackedObject.EBXML_ACTION_TYPE);
            xfbTTO.put("EBXMLSERVICE",
                       getEbxmlService(),
                       XfbTransferTrackedObject.EBXML_SERVICE_TYPE_SENTINEL);
            xfbTTO.put("EBXMLCPAID",
                       getEbxmlCpaId(),
                       XfbTransferTrackedObject.EBXML_CPA_ID_TYPE);
        }

        //store the sequencing values of this message
        setSequencingValues(message);

        //Copy every non-null metadata value of the message into the Sentinel source data
        sourceDataMetadata = new SourceData(null, 0);
        MetadataMap metadataMap = message.getMetadataMap();
        Iterator<Metadata> iterator = metadataMap.iterator();
        while (iterator.hasNext()) {
            Metadata metadata = iterator.next();
            // Metadata with a null value is left out of the source data.
            if (metadata.getValue() != null) {
                sourceDataMetadata.appendData(metadata.getName(), metadata.getValue());
            }
        }

        MessageState messageState;

        //process new state
        messageState = message.getState("New");
        if(messageState != null) {
            // Entries are keyed by state type but named by state name. TransitionTime holds the
            // state's transition time as returned.
            MessageSnapshotState mss = new MessageSnapshotState(messageState.getName());
            mss.add("TransitionTime", messageState.getTransitionTime());
            messageStates.put(messageState.getType(), mss);
        }

        //process consumed state
        messageState = message.getState("Consumed");
        if(messageState != null) {
            MessageSnapshotState mss = new MessageSnapshotState(messageState.getName());
            // Consumed and Packaged entries also carry the state's MessageContentSize.
            mss.add("MessageContentSize", messageState.getMessageContentSize());
            mss.add("TransitionTime", messageState.getTransitionTime());
            messageStates.put(messageState.getType(), mss);
        }

        //process packaged state
        messageState = message.getState("Packaged");
        if(messageState != null) {
            MessageSnapshotState mss = new MessageSnapshotState(messageState.getName());
            mss.add("MessageContentSize", messageState.getMessageContentSize());
            mss.add("TransitionTime", messageState.getTransitionTime());
            messageStates.put(messageState.getType(), mss);
        }

        // Records both the message's current id and its MessageId metadata, which may differ or be
        // null.
        customAttributes.put("CurrentMessageId", message.getCurrentMessageId());
        customAttributes.put("MessageMetadataMessageId", message.getMetadata("MessageId"));
    }

    /** Puts the sequence id and sequence number of the message into the tracked object. */
    private void setSequencingValues(Message message) {
        String sequenceId = getSequenceIdAndTruncate(message);
        if (sequenceId != null) {
        	xfbTTO.put("SEQUENCEID", sequenceId, XfbTransferTrackedObject.SEQUENCE_ID_TYPE);
        }
        // The sequence number is put as the raw metadata string, without parsing.
        String messageNum = message.getMetadata("SequenceNumber");
        if (messageNum != null) {
        	xfbTTO.put("SEQUENCENUMBER", messageNum, XfbTransferTrackedObject.SEQUENCE_NUMBER_TYPE);
        }
    }

    // Returns the SequenceId metadata cut to at most 255 characters; for example, a 300-character
    // id keeps its first 255. Shorter ids and null pass through unchanged.
    private String getSequenceIdAndTruncate(Message message) {
        final int SEQUENCE_ID_MAX = 255;
        String sequenceId = message.getMetadata("SequenceId");
        if (sequenceId != null) {
            int len = Math.min(sequenceId.length(), SEQUENCE_ID_MAX);
            sequenceId = sequenceId.substring(0, len);
        }
        return sequenceId;
    }

    // Outbound messages with a business protocol on their binary collaboration are judged by that
    // protocol's type. Otherwise the protocol that BusinessProtocol.getInstance finds for the
    // consumption exchange point decides. The result is true only for type "webservices", and
    // false when neither source exists.
    private boolean isWebService(Message message) {
        if (message.isDirectionOutbound() && (message.getBinaryCollaboration() != null) &&
                (message.getBinaryCollaboration().getBusinessProtocol() != null)) {
            return ("webservices".equals(message.getBinaryCollaboration()
                .getBusinessProtocol().getType()));
        }
        if ((message.getConsumptionExchangePoint() != null) &&
                (BusinessProtocol.getInstance(message.getConsumptionExchangePoint()) != null)) {
            return ("webservices".equals(BusinessProtocol
                .getInstance(message.getConsumptionExchangePoint()).getType()));
        }
        return false;
    }

    // Outbound messages use the production exchange point and inbound messages the consumption
    // exchange point. Internal and other directions, and a missing exchange point, give false.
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

    // Prefers a non-blank ebxmlRefToMessageId, then the referenced message's current id, and
    // returns null when neither exists.
    private String getEbxmlTradeReceiptMessageId(Message message) {
        if (!StringUtil.isNullEmptyOrBlank(pcGetebxmlRefToMessageId(this))) {
            return pcGetebxmlRefToMessageId(this);
        } else if (message.getRefToMessage() != null) {
            return message.getRefToMessage().getCurrentMessageId();
        } else {
            return null;
        }
    }

    // Scans all routing ids from RoutingId.getAllRoutingIds and takes the type of the first whose
    // id equals the message's sender or receiver id. With no match or no routing id, the type is
    // empty and the result reads, for example, "ReceiverId - ".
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
            if (currentRoutingId != null && currentRoutingId.getId().equals(routingId.getId())) {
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

    // Null unless loadValuesForSentinel reached the step that builds the source data.
    public SourceData getSourceDataMetadata() {
        return sourceDataMetadata;
    }

    public String getPickupProtocol() {
        return pickupProtocol;
    }

    // Null when Sentinel was off at construction, and on instances not built from a Message.
    public XfbTransferTrackedObject getXfbTTO() {
        return xfbTTO;
    }

    // Returns the map itself rather than a copy, so changes made by callers are seen by this
    // snapshot. The same holds for the pickup and resubmit maps below.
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

    // Runs one query per message and concatenates the results in the input's iteration order. The
    // initial capacity is only a size hint, since a message may have any number of snapshots. An
    // empty collection gives an empty list.
    public static Collection getMessageSnapshots(EntityManager em, Collection<Message> messages) {
        List<MessageSnapshot> snapShots = new ArrayList<MessageSnapshot>(messages.size());
        for (Message message : messages) {
            snapShots.addAll(getMessageSnapshots(em, message));
        }
        return snapShots;
    }

    // Finds every snapshot whose coreId equals the message's core id through a LegacyQuery. The
    // results are copied into a fresh list.
    public static Collection<MessageSnapshot> getMessageSnapshots(EntityManager em, Message message) {
    	List<MessageSnapshot> snapShots = new ArrayList<MessageSnapshot>();
    	LegacyQuery query = PersistenceUtil.createLegacyQuery(em, MessageSnapshot.class);
    	query.appendEQ("coreId", message.getCoreId());
    	snapShots.addAll(query.execute());
        return snapShots;
    }

    // The public getters of persistent fields go through the pcGet accessors. On managed instances
    // OpenJPA is therefore told of each read before the value is returned.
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

    // Returns the persistent messageContentSize column taken from the packaging state.
    public long getMessageSize() {
        return pcGetmessageContentSize(this);
    }

    // Transient value; it is 0 on instances loaded from the database.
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

    // Returns the "MIC,algorithm" text built in the constructor.
    public String getMic() {
        return pcGetcontentMic(this);
    }

    public String getReceivedContentMic() {
        return pcGetreceivedContentMic(this);
    }

    // Converts the stored boolean to "true" or "false".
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

    // Transient value; it is null on instances loaded from the database.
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

    // Returns this instance itself, not a copy, so later changes to the snapshot are visible
    // through the returned content.
    @Override
    public MetadataEventContent takeSnapshot() {
        return this;
    }

    @Override
    public void preProcessEvent(EventType eventType, ExtendedEventContent extendedContent) {
    }

    // Formats the identity returned by the inherited getIdentity method.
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

    @Override
    public String getXFBLogMessage() {
        return "";
    }

    /**
     * @return the recorded state of the given type, or null if there is none
     */
    public MessageSnapshotState getState(String messageStateType) {
        // messageStates is null on instances not built from a Message; those instances report no
        // recorded state.
        return (messageStates != null) ? messageStates.get(messageStateType) : null;
    }

    /**
     * @return int unique type of message
     */
    public int getMessageType() {
        return pcGetmessageType(this);
    }

    // Returns the live map, or null on instances not built from a Message.
    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }

    // Reports to OpenJPA the PersistenceCapable contract version that these pc* methods follow.
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Used by JPA, PCRegistry and pcNewInstance. It leaves the transient maps and xfbTTO null and
    // every field at its default.
    public MessageSnapshot() {
    }

    // Resolves a class by name for the lazily cached Class fields. ClassNotFoundException is
    // turned into NoClassDefFoundError with the same message.
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

	// Resets every persistent field to its Java default, in pcFieldNames order. Transient fields
	// are left untouched.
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

	// Creates a fresh instance bound to the given state manager, optionally cleared, with jpaId
	// taken from the LongId object id. An object id of another type throws ClassCastException.
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId,
			boolean clearFields) {
		MessageSnapshot snapshot = new MessageSnapshot();
		if (clearFields) {
			snapshot.pcClearFields();
		}
		snapshot.pcStateManager = stateManager;
		snapshot.pcCopyKeyFieldsFromObjectId(objectId);
		return snapshot;
	}

	// Same as the overload above but without copying a key, so jpaId stays 0 until OpenJPA
	// supplies it.
	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		MessageSnapshot result = new MessageSnapshot();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	// Must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags, and the number of
	// cases in each pc switch.
	protected static int pcGetManagedFieldCount() {
		return 52;
	}

	// Field indexes are offset by the inherited managed fields and follow the field names alphabetically.
	@Override
	public void pcReplaceField(int index) {
		// Converts OpenJPA's absolute field number to this class's position. A number below the
		// offset, or above 51, throws IllegalArgumentException.
		int relativeIndex = index - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
		case 0:
			// Each case asks the state manager for the new value of one field. The replace call
			// must match the field's type in pcFieldTypes: String, boolean, int or long.
			backupFilename = pcStateManager.replaceStringField(this, index);
			return;
		case 1:
			businessProtocolType = pcStateManager.replaceStringField(this, index);
			return;
		case 2:
			businessProtocolVersion = pcStateManager.replaceStringField(this, index);
			return;
		case 3:
			compressionType = pcStateManager.replaceStringField(this, index);
			return;
		case 4:
			consumptionFilename = pcStateManager.replaceStringField(this, index);
			return;
		case 5:
			contentMic = pcStateManager.replaceStringField(this, index);
			return;
		case 6:
			contentMimeType = pcStateManager.replaceStringField(this, index);
			return;
		case 7:
			coreId = pcStateManager.replaceStringField(this, index);
			return;
		case 8:
			digestAlgorithm = pcStateManager.replaceStringField(this, index);
			return;
		case 9:
			direction = pcStateManager.replaceStringField(this, index);
			return;
		case 10:
			disposition = pcStateManager.replaceStringField(this, index);
			return;
		case 11:
			documentId = pcStateManager.replaceStringField(this, index);
			return;
		case 12:
			ebmxlMessageId = pcStateManager.replaceStringField(this, index);
			return;
		case 13:
			ebxmlAction = pcStateManager.replaceStringField(this, index);
			return;
		case 14:
			ebxmlConversationId = pcStateManager.replaceStringField(this, index);
			return;
		case 15:
			ebxmlCpaId = pcStateManager.replaceStringField(this, index);
			return;
		case 16:
			ebxmlRefToMessageId = pcStateManager.replaceStringField(this, index);
			return;
		case 17:
			ebxmlService = pcStateManager.replaceStringField(this, index);
			return;
		case 18:
			encryptionAlgorithm = pcStateManager.replaceStringField(this, index);
			return;
		case 19:
			exchangePointName = pcStateManager.replaceStringField(this, index);
			return;
		case 20:
			integrationId = pcStateManager.replaceStringField(this, index);
			return;
		case 21:
			isFinalState = pcStateManager.replaceBooleanField(this, index);
			return;
		case 22:
			isResponsePositive = pcStateManager.replaceBooleanField(this, index);
			return;
		case 23:
			jpaId = pcStateManager.replaceLongField(this, index);
			return;
		case 24:
			jpaVersion = pcStateManager.replaceIntField(this, index);
			// Loading the version field also marks the version as initialized, which pcIsDetached
			// relies on.
			pcVersionInit = true;
			return;
		case 25:
			maxRetries = pcStateManager.replaceIntField(this, index);
			return;
		case 26:
			maxSendAttempts = pcStateManager.replaceIntField(this, index);
			return;
		case 27:
			messageContentSize = pcStateManager.replaceLongField(this, index);
			return;
		case 28:
			messageId = pcStateManager.replaceStringField(this, index);
			return;
		case 29:
			messageState = pcStateManager.replaceStringField(this, index);
			return;
		case 30:
			messageType = pcStateManager.replaceIntField(this, index);
			return;
		case 31:
			micCheckFailed = pcStateManager.replaceBooleanField(this, index);
			return;
		case 32:
			nextRetryNum = pcStateManager.replaceIntField(this, index);
			return;
		case 33:
			nextRetryTime = pcStateManager.replaceLongField(this, index);
			return;
		case 34:
			peerAddress = pcStateManager.replaceStringField(this, index);
			return;
		case 35:
			productionFilename = pcStateManager.replaceStringField(this, index);
			return;
		case 36:
			receiptMicAlgorithm = pcStateManager.replaceStringField(this, index);
			return;
		case 37:
			receiptRequested = pcStateManager.replaceStringField(this, index);
			return;
		case 38:
			receivedContentMic = pcStateManager.replaceStringField(this, index);
			return;
		case 39:
			receiverPartyName = pcStateManager.replaceStringField(this, index);
			return;
		case 40:
			receiverRoutingId = pcStateManager.replaceStringField(this, index);
			return;
		case 41:
			receiverRoutingIdType = pcStateManager.replaceStringField(this, index);
			return;
		case 42:
			refToCoreId = pcStateManager.replaceStringField(this, index);
			return;
		case 43:
			refToMessageId = pcStateManager.replaceStringField(this, index);
			return;
		case 44:
			rejectedDescription = pcStateManager.replaceStringField(this, index);
			return;
		case 45:
			resendInterval = pcStateManager.replaceLongField(this, index);
			return;
		case 46:
			responseCoreId = pcStateManager.replaceStringField(this, index);
			return;
		case 47:
			sendAttempt = pcStateManager.replaceIntField(this, index);
			return;
		case 48:
			senderPartyName = pcStateManager.replaceStringField(this, index);
			return;
		case 49:
			senderRoutingId = pcStateManager.replaceStringField(this, index);
			return;
		case 50:
			senderRoutingIdType = pcStateManager.replaceStringField(this, index);
			return;
		case 51:
			transportType = pcStateManager.replaceStringField(this, index);
			return;

		default:
			throw new IllegalArgumentException();
		}
	}

	// Replaces the listed fields one by one in the given order. An invalid index stops the loop
	// with IllegalArgumentException after the earlier fields have already been replaced.
	@Override
	public void pcReplaceFields(int[] indeces) {
		for (int i = 0; i < indeces.length; i++) {
			pcReplaceField(indeces[i]);
		}
	}

	@Override
	public void pcProvideField(int index) {
		// Hands the current value of one field to the state manager, using the same numbering as
		// pcReplaceField.
		int relativeIndex = index - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
		case 0:
			pcStateManager.providedStringField(this, index, backupFilename);
			return;
		case 1:
			pcStateManager.providedStringField(this, index, businessProtocolType);
			return;
		case 2:
			pcStateManager.providedStringField(this, index, businessProtocolVersion);
			return;
		case 3:
			pcStateManager.providedStringField(this, index, compressionType);
			return;
		case 4:
			pcStateManager.providedStringField(this, index, consumptionFilename);
			return;
		case 5:
			pcStateManager.providedStringField(this, index, contentMic);
			return;
		case 6:
			pcStateManager.providedStringField(this, index, contentMimeType);
			return;
		case 7:
			pcStateManager.providedStringField(this, index, coreId);
			return;
		case 8:
			pcStateManager.providedStringField(this, index, digestAlgorithm);
			return;
		case 9:
			pcStateManager.providedStringField(this, index, direction);
			return;
		case 10:
			pcStateManager.providedStringField(this, index, disposition);
			return;
		case 11:
			pcStateManager.providedStringField(this, index, documentId);
			return;
		case 12:
			pcStateManager.providedStringField(this, index, ebmxlMessageId);
			return;
		case 13:
			pcStateManager.providedStringField(this, index, ebxmlAction);
			return;
		case 14:
			pcStateManager.providedStringField(this, index, ebxmlConversationId);
			return;
		case 15:
			pcStateManager.providedStringField(this, index, ebxmlCpaId);
			return;
		case 16:
			pcStateManager.providedStringField(this, index, ebxmlRefToMessageId);
			return;
		case 17:
			pcStateManager.providedStringField(this, index, ebxmlService);
			return;
		case 18:
			pcStateManager.providedStringField(this, index, encryptionAlgorithm);
			return;
		case 19:
			pcStateManager.providedStringField(this, index, exchangePointName);
			return;
		case 20:
			pcStateManager.providedStringField(this, index, integrationId);
			return;
		case 21:
			pcStateManager.providedBooleanField(this, index, isFinalState);
			return;
		case 22:
			pcStateManager.providedBooleanField(this, index, isResponsePositive);
			return;
		case 23:
			pcStateManager.providedLongField(this, index, jpaId);
			return;
		case 24:
			pcStateManager.providedIntField(this, index, jpaVersion);
			return;
		case 25:
			pcStateManager.providedIntField(this, index, maxRetries);
			return;
		case 26:
			pcStateManager.providedIntField(this, index, maxSendAttempts);
			return;
		case 27:
			pcStateManager.providedLongField(this, index, messageContentSize);
			return;
		case 28:
			pcStateManager.providedStringField(this, index, messageId);
			return;
		case 29:
			pcStateManager.providedStringField(this, index, messageState);
			return;
		case 30:
			pcStateManager.providedIntField(this, index, messageType);
			return;
		case 31:
			pcStateManager.providedBooleanField(this, index, micCheckFailed);
			return;
		case 32:
			pcStateManager.providedIntField(this, index, nextRetryNum);
			return;
		case 33:
			pcStateManager.providedLongField(this, index, nextRetryTime);
			return;
		case 34:
			pcStateManager.providedStringField(this, index, peerAddress);
			return;
		case 35:
			pcStateManager.providedStringField(this, index, productionFilename);
			return;
		case 36:
			pcStateManager.providedStringField(this, index, receiptMicAlgorithm);
			return;
		case 37:
			pcStateManager.providedStringField(this, index, receiptRequested);
			return;
		case 38:
			pcStateManager.providedStringField(this, index, receivedContentMic);
			return;
		case 39:
			pcStateManager.providedStringField(this, index, receiverPartyName);
			return;
		case 40:
			pcStateManager.providedStringField(this, index, receiverRoutingId);
			return;
		case 41:
			pcStateManager.providedStringField(this, index, receiverRoutingIdType);
			return;
		case 42:
			pcStateManager.providedStringField(this, index, refToCoreId);
			return;
		case 43:
			pcStateManager.providedStringField(this, index, refToMessageId);
			return;
		case 44:
			pcStateManager.providedStringField(this, index, rejectedDescription);
			return;
		case 45:
			pcStateManager.providedLongField(this, index, resendInterval);
			return;
		case 46:
			pcStateManager.providedStringField(this, index, responseCoreId);
			return;
		case 47:
			pcStateManager.providedIntField(this, index, sendAttempt);
			return;
		case 48:
			pcStateManager.providedStringField(this, index, senderPartyName);
			return;
		case 49:
			pcStateManager.providedStringField(this, index, senderRoutingId);
			return;
		case 50:
			pcStateManager.providedStringField(this, index, senderRoutingIdType);
			return;
		case 51:
			pcStateManager.providedStringField(this, index, transportType);
			return;

		default:
			throw new IllegalArgumentException();
		}
	}

	// Provides the listed fields in order. As with pcReplaceFields, an invalid index ends the loop
	// partway through.
	@Override
	public void pcProvideFields(int[] indeces) {
		for (int i = 0; i < indeces.length; i++) {
			pcProvideField(indeces[i]);
		}
	}

	// Copies one field straight from another instance, with no state manager notification.
	// pcCopyFields performs the checks before calling this.
	protected void pcCopyField(MessageSnapshot snapshot, int index) {
		int relativeIndex = index - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
		case 0:
			backupFilename = snapshot.backupFilename;
			return;
		case 1:
			businessProtocolType = snapshot.businessProtocolType;
			return;
		case 2:
			businessProtocolVersion = snapshot.businessProtocolVersion;
			return;
		case 3:
			compressionType = snapshot.compressionType;
			return;
		case 4:
			consumptionFilename = snapshot.consumptionFilename;
			return;
		case 5:
			contentMic = snapshot.contentMic;
			return;
		case 6:
			contentMimeType = snapshot.contentMimeType;
			return;
		case 7:
			coreId = snapshot.coreId;
			return;
		case 8:
			digestAlgorithm = snapshot.digestAlgorithm;
			return;
		case 9:
			direction = snapshot.direction;
			return;
		case 10:
			disposition = snapshot.disposition;
			return;
		case 11:
			documentId = snapshot.documentId;
			return;
		case 12:
			ebmxlMessageId = snapshot.ebmxlMessageId;
			return;
		case 13:
			ebxmlAction = snapshot.ebxmlAction;
			return;
		case 14:
			ebxmlConversationId = snapshot.ebxmlConversationId;
			return;
		case 15:
			ebxmlCpaId = snapshot.ebxmlCpaId;
			return;
		case 16:
			ebxmlRefToMessageId = snapshot.ebxmlRefToMessageId;
			return;
		case 17:
			ebxmlService = snapshot.ebxmlService;
			return;
		case 18:
			encryptionAlgorithm = snapshot.encryptionAlgorithm;
			return;
		case 19:
			exchangePointName = snapshot.exchangePointName;
			return;
		case 20:
			integrationId = snapshot.integrationId;
			return;
		case 21:
			isFinalState = snapshot.isFinalState;
			return;
		case 22:
			isResponsePositive = snapshot.isResponsePositive;
			return;
		case 23:
			jpaId = snapshot.jpaId;
			return;
		case 24:
			jpaVersion = snapshot.jpaVersion;
			return;
		case 25:
			maxRetries = snapshot.maxRetries;
			return;
		case 26:
			maxSendAttempts = snapshot.maxSendAttempts;
			return;
		case 27:
			messageContentSize = snapshot.messageContentSize;
			return;
		case 28:
			messageId = snapshot.messageId;
			return;
		case 29:
			messageState = snapshot.messageState;
			return;
		case 30:
			messageType = snapshot.messageType;
			return;
		case 31:
			micCheckFailed = snapshot.micCheckFailed;
			return;
		case 32:
			nextRetryNum = snapshot.nextRetryNum;
			return;
		case 33:
			nextRetryTime = snapshot.nextRetryTime;
			return;
		case 34:
			peerAddress = snapshot.peerAddress;
			return;
		case 35:
			productionFilename = snapshot.productionFilename;
			return;
		case 36:
			receiptMicAlgorithm = snapshot.receiptMicAlgorithm;
			return;
		case 37:
			receiptRequested = snapshot.receiptRequested;
			return;
		case 38:
			receivedContentMic = snapshot.receivedContentMic;
			return;
		case 39:
			receiverPartyName = snapshot.receiverPartyName;
			return;
		case 40:
			receiverRoutingId = snapshot.receiverRoutingId;
			return;
		case 41:
			receiverRoutingIdType = snapshot.receiverRoutingIdType;
			return;
		case 42:
			refToCoreId = snapshot.refToCoreId;
			return;
		case 43:
			refToMessageId = snapshot.refToMessageId;
			return;
		case 44:
			rejectedDescription = snapshot.rejectedDescription;
			return;
		case 45:
			resendInterval = snapshot.resendInterval;
			return;
		case 46:
			responseCoreId = snapshot.responseCoreId;
			return;
		case 47:
			sendAttempt = snapshot.sendAttempt;
			return;
		case 48:
			senderPartyName = snapshot.senderPartyName;
			return;
		case 49:
			senderRoutingId = snapshot.senderRoutingId;
			return;
		case 50:
			senderRoutingIdType = snapshot.senderRoutingIdType;
			return;
		case 51:
			transportType = snapshot.transportType;
			return;

		default:
			throw new IllegalArgumentException();
		}
	}

  // Both instances must share the same non-null state manager. Differing managers throw
  // IllegalArgumentException, and a shared null throws IllegalStateException.
  @Override
public void pcCopyFields(Object other, int[] fieldIndices) {
      MessageSnapshot source = (MessageSnapshot) other;
      if (source.pcStateManager != this.pcStateManager)
        throw new IllegalArgumentException();
      if (this.pcStateManager == null)
        throw new IllegalStateException();
      for (int i = 0; i < fieldIndices.length; i++)
        pcCopyField(source, fieldIndices[i]);
  }
  @Override
public Object pcGetGenericContext() {
      if (this.pcStateManager == null)
        return null;
      return this.pcStateManager.getGenericContext();
  }
  @Override
public Object pcFetchObjectId() {
      if (this.pcStateManager == null)
        return null;
      return this.pcStateManager.fetchObjectId();
  }
  // This and the lifecycle queries around it answer false or null for an unmanaged instance, and
  // otherwise delegate to the state manager.
  @Override
public boolean pcIsDeleted() {
      if (this.pcStateManager == null)
        return false;
      return this.pcStateManager.isDeleted();
  }
  // Runs RedefinitionHelper.dirtyCheck before asking, so the state manager's dirty flag reflects
  // pending field changes.
  @Override
public boolean pcIsDirty() {
    if (this.pcStateManager == null)
      return false;
    StateManager stateManager = this.pcStateManager;
    RedefinitionHelper.dirtyCheck(stateManager);
    return stateManager.isDirty();
  }
  @Override
public boolean pcIsNew() {
      if (this.pcStateManager == null)
        return false;
      return this.pcStateManager.isNew();
  }
  @Override
public boolean pcIsPersistent() {
      if (this.pcStateManager == null)
        return false;
      return this.pcStateManager.isPersistent();
  }
  @Override
public boolean pcIsTransactional() {
      if (this.pcStateManager == null)
        return false;
      return this.pcStateManager.isTransactional();
  }
public boolean pcSerializing() {
      if (this.pcStateManager == null)
        return false;
      return this.pcStateManager.serializing();
  }
  // Marks the named field dirty on a managed instance. The call is ignored when the instance is
  // unmanaged.
  @Override
public void pcDirty(String fieldName)
  {
      if (this.pcStateManager == null)
        return;
      this.pcStateManager.dirty(fieldName);
  }
  @Override
public StateManager pcGetStateManager() { return this.pcStateManager; }
  // Without a state manager, the version is the boxed jpaVersion field; for example, a new
  // snapshot gives Integer 0.
  @Override
public Object pcGetVersion()
  {
      if (this.pcStateManager == null)
        return new Integer(this.jpaVersion);
      return this.pcStateManager.getVersion();
  }
  // Synchronized, so concurrent replacements run one at a time. An existing manager chooses its
  // successor through replaceStateManager, while an unmanaged instance simply takes the given
  // manager.
  @Override
public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException
  {
      if (this.pcStateManager != null)
          this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
      else
          this.pcStateManager = stateManager;
  }
  @Override
public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
      throw new InternalException();
  }
  @Override
public void pcCopyKeyFieldsToObjectId(Object oid) {
      throw new InternalException();
  }
  // Stores the LongId's value into field 23, jpaId, through the consumer. Any other object id type
  // throws ClassCastException.
  @Override
public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid)
  {
      LongId id = (LongId)oid;
      consumer.storeLongField(pcInheritedFieldCount + 23, id.getId());
  }
public void pcCopyKeyFieldsFromObjectId(Object oid) {
      LongId id = (LongId)oid;
      this.jpaId = id.getId(); }
  @Override
public Object pcNewObjectIdInstance(Object key) {
      return new LongId((class$Lcom$elronor$collaboration$events$MessageSnapshot != null) ? class$Lcom$elronor$collaboration$events$MessageSnapshot :
          (class$Lcom$elronor$collaboration$events$MessageSnapshot = class$("com.elronor.collaboration.events.MessageSnapshot")),
          (String)key);
  }
  // Wraps the current jpaId in a LongId for this class. A snapshot whose key has not been
  // generated yet gives id 0.
  @Override
public Object pcNewObjectIdInstance() {
      return new LongId((class$Lcom$elronor$collaboration$events$MessageSnapshot != null) ? class$Lcom$elronor$collaboration$events$MessageSnapshot :
          (class$Lcom$elronor$collaboration$events$MessageSnapshot = class$("com.elronor.collaboration.events.MessageSnapshot")),
          this.jpaId);
  }

  // The accessor pattern used for every persistent field: an unmanaged instance reads the field
  // directly, and a managed one first reports the access so OpenJPA can load the field. Index 0
  // matches backupFilename's position in pcFieldNames.
  private static final String pcGetbackupFilename(MessageSnapshot objectRef)
  {
    if (objectRef.pcStateManager == null) return objectRef.backupFilename;
    int fieldIndex = (pcInheritedFieldCount + 0); objectRef.pcStateManager.accessingField(fieldIndex); return objectRef.backupFilename;
  }
  // The setter pattern: an unmanaged instance assigns directly, while a managed one passes the old
  // and new values to the state manager, which handles the assignment and the change tracking.
  private static final void pcSetbackupFilename(MessageSnapshot objectRef, String val)
  {
      if (objectRef.pcStateManager == null)
      {
          objectRef.backupFilename = val;
      }
      else
      {
          objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 0, objectRef.backupFilename, val, 0);
      }
  }
  // Read by loadValuesForSentinel to decide whether a child's parent protocol should be copied in.
  private static final String pcGetbusinessProtocolType(MessageSnapshot objectRef)
  {
      if (objectRef.pcStateManager == null)
        return objectRef.businessProtocolType;
      int fieldIndex = (pcInheritedFieldCount + 1); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.businessProtocolType;
  }
  // Called by loadValuesForSentinel. During construction no state manager is attached, so this
  // branch assigns the field directly.
  private static final void pcSetbusinessProtocolType(MessageSnapshot objectRef, String val)
  {
      if (objectRef.pcStateManager == null) {
        objectRef.businessProtocolType = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 1, objectRef.businessProtocolType, val, 0);
      }
  }
  private static final String pcGetbusinessProtocolVersion(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.businessProtocolVersion;
      int fieldIndex = (pcInheritedFieldCount + 2); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.businessProtocolVersion;
  }
  private static final void pcSetbusinessProtocolVersion(MessageSnapshot objectRef, String val)
  {
      if (objectRef.pcStateManager == null) {
        objectRef.businessProtocolVersion = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 2, objectRef.businessProtocolVersion, val, 0);
      }
  }
  private static final String pcGetcompressionType(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.compressionType;
      int fieldIndex = (pcInheritedFieldCount + 3); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.compressionType;
  }
  private static final void pcSetcompressionType(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.compressionType = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 3, objectRef.compressionType, val, 0);
      }
  }
  private static final String pcGetconsumptionFilename(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.consumptionFilename;
      int fieldIndex = (pcInheritedFieldCount + 4); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.consumptionFilename;
  }
  private static final void pcSetconsumptionFilename(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.consumptionFilename = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 4, objectRef.consumptionFilename, val, 0);
      }
  }
  private static final String pcGetcontentMic(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.contentMic;
      int fieldIndex = (pcInheritedFieldCount + 5); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.contentMic;
  }
  private static final void pcSetcontentMic(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.contentMic = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 5, objectRef.contentMic, val, 0);
      }
  }
  private static final String pcGetcontentMimeType(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.contentMimeType;
      int fieldIndex = (pcInheritedFieldCount + 6); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.contentMimeType;
  }
  private static final void pcSetcontentMimeType(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.contentMimeType = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 6, objectRef.contentMimeType, val, 0);
      }
  }
  private static final String pcGetcoreId(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.coreId;
      int fieldIndex = (pcInheritedFieldCount + 7); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.coreId;
  }
  private static final void pcSetcoreId(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.coreId = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 7, objectRef.coreId, val, 0);
      }
  }
  private static final String pcGetdigestAlgorithm(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.digestAlgorithm;
      int fieldIndex = (pcInheritedFieldCount + 8); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.digestAlgorithm;
  }
  private static final void pcSetdigestAlgorithm(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.digestAlgorithm = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 8, objectRef.digestAlgorithm, val, 0);
      }
  }
  private static final String pcGetdirection(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.direction;
      int fieldIndex = (pcInheritedFieldCount + 9); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.direction;
  }
  private static final void pcSetdirection(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.direction = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 9, objectRef.direction, val, 0);
      }
  }
  private static final String pcGetdisposition(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.disposition;
      int fieldIndex = (pcInheritedFieldCount + 10); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.disposition;
  }
  private static final void pcSetdisposition(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.disposition = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 10, objectRef.disposition, val, 0);
      }
  }
  private static final String pcGetdocumentId(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.documentId;
      int fieldIndex = (pcInheritedFieldCount + 11); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.documentId;
  }
  private static final void pcSetdocumentId(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.documentId = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 11, objectRef.documentId, val, 0);
      }
  }
  private static final String pcGetebmxlMessageId(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.ebmxlMessageId;
      int fieldIndex = (pcInheritedFieldCount + 12); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.ebmxlMessageId;
  }
  private static final void pcSetebmxlMessageId(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.ebmxlMessageId = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 12, objectRef.ebmxlMessageId, val, 0);
      }
  }
  private static final String pcGetebxmlAction(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.ebxmlAction;
      int fieldIndex = (pcInheritedFieldCount + 13); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.ebxmlAction;
  }
  private static final void pcSetebxmlAction(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.ebxmlAction = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 13, objectRef.ebxmlAction, val, 0);
      }
  }
  // A non-null value marks the message as ebXML for the Sentinel ebXML branches and for the
  // referenced-id fallback.
  private static final String pcGetebxmlConversationId(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.ebxmlConversationId;
      int fieldIndex = (pcInheritedFieldCount + 14); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.ebxmlConversationId;
  }
  private static final void pcSetebxmlConversationId(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.ebxmlConversationId = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 14, objectRef.ebxmlConversationId, val, 0);
      }
  }
  private static final String pcGetebxmlCpaId(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.ebxmlCpaId;
      int fieldIndex = (pcInheritedFieldCount + 15); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.ebxmlCpaId;
  }
  private static final void pcSetebxmlCpaId(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.ebxmlCpaId = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 15, objectRef.ebxmlCpaId, val, 0);
      }
  }
  // Read twice by getEbxmlTradeReceiptMessageId: once to test for blankness and once to return the
  // value.
  private static final String pcGetebxmlRefToMessageId(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.ebxmlRefToMessageId;
      int fieldIndex = (pcInheritedFieldCount + 16); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.ebxmlRefToMessageId;
  }
  private static final void pcSetebxmlRefToMessageId(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.ebxmlRefToMessageId = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 16, objectRef.ebxmlRefToMessageId, val, 0);
      }
  }
  private static final String pcGetebxmlService(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.ebxmlService;
      int fieldIndex = (pcInheritedFieldCount + 17); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.ebxmlService;
  }
  private static final void pcSetebxmlService(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.ebxmlService = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 17, objectRef.ebxmlService, val, 0);
      }
  }
  private static final String pcGetencryptionAlgorithm(MessageSnapshot objectRef)
  {
    if (objectRef.pcStateManager == null)
      return objectRef.encryptionAlgorithm;
    int fieldIndex = (pcInheritedFieldCount + 18); objectRef.pcStateManager.accessingField(fieldIndex); return objectRef.encryptionAlgorithm;
  }
  private static final void pcSetencryptionAlgorithm(MessageSnapshot objectRef, String val)
  {
      if (objectRef.pcStateManager == null) {
        objectRef.encryptionAlgorithm = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 18, objectRef.encryptionAlgorithm, val, 0);
      }
  }

	private static final String pcGetexchangePointName(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.exchangePointName;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 19);
		return snapshot.exchangePointName;
	}

	private static final void pcSetexchangePointName(MessageSnapshot snapshot, String exchangePointName) {
		if (snapshot.pcStateManager == null) {
			snapshot.exchangePointName = exchangePointName;
			return;
		}
		snapshot.pcStateManager.settingStringField(snapshot, pcInheritedFieldCount + 19, snapshot.exchangePointName,
				exchangePointName, 0);
	}

	private static final String pcGetintegrationId(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.integrationId;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 20);
		return snapshot.integrationId;
	}

	private static final void pcSetintegrationId(MessageSnapshot snapshot, String integrationId) {
		if (snapshot.pcStateManager == null) {
			snapshot.integrationId = integrationId;
			return;
		}
		snapshot.pcStateManager.settingStringField(snapshot, pcInheritedFieldCount + 20, snapshot.integrationId,
				integrationId, 0);
	}

	// Boolean fields use the boolean variants of the state manager calls, matching their boolean
	// entries in pcFieldTypes.
	private static final boolean pcGetisFinalState(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.isFinalState;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 21);
		return snapshot.isFinalState;
	}

	private static final void pcSetisFinalState(MessageSnapshot snapshot, boolean isFinalState) {
		if (snapshot.pcStateManager == null) {
			snapshot.isFinalState = isFinalState;
			return;
		}
		snapshot.pcStateManager.settingBooleanField(snapshot, pcInheritedFieldCount + 21, snapshot.isFinalState,
				isFinalState, 0);
	}

	private static final boolean pcGetisResponsePositive(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.isResponsePositive;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 22);
		return snapshot.isResponsePositive;
	}

	private static final void pcSetisResponsePositive(MessageSnapshot snapshot, boolean isResponsePositive) {
		if (snapshot.pcStateManager == null) {
			snapshot.isResponsePositive = isResponsePositive;
			return;
		}
		snapshot.pcStateManager.settingBooleanField(snapshot, pcInheritedFieldCount + 22, snapshot.isResponsePositive,
				isResponsePositive, 0);
	}

	// Index 23 is the primary key, the same index that pcCopyKeyFieldsFromObjectId stores into.
	private static final long pcGetjpaId(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.jpaId;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 23);
		return snapshot.jpaId;
	}

	private static final void pcSetjpaId(MessageSnapshot snapshot, long jpaId) {
		if (snapshot.pcStateManager == null) {
			snapshot.jpaId = jpaId;
			return;
		}
		snapshot.pcStateManager.settingLongField(snapshot, pcInheritedFieldCount + 23, snapshot.jpaId, jpaId, 0);
	}

	private static final int pcGetjpaVersion(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.jpaVersion;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 24);
		return snapshot.jpaVersion;
	}

	// Unlike the other setters, the unmanaged branch also sets pcVersionInit, so pcIsDetached then
	// answers TRUE.
	private static final void pcSetjpaVersion(MessageSnapshot snapshot, int jpaVersion) {
		if (snapshot.pcStateManager == null) {
			snapshot.jpaVersion = jpaVersion;
			snapshot.pcVersionInit = true;
			return;
		}
		snapshot.pcStateManager.settingIntField(snapshot, pcInheritedFieldCount + 24, snapshot.jpaVersion, jpaVersion, 0);
	}

	private static final int pcGetmaxRetries(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.maxRetries;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 25);
		return snapshot.maxRetries;
	}

	private static final void pcSetmaxRetries(MessageSnapshot snapshot, int maxRetries) {
		if (snapshot.pcStateManager == null) {
			snapshot.maxRetries = maxRetries;
			return;
		}
		snapshot.pcStateManager.settingIntField(snapshot, pcInheritedFieldCount + 25, snapshot.maxRetries, maxRetries, 0);
	}

	private static final int pcGetmaxSendAttempts(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.maxSendAttempts;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 26);
		return snapshot.maxSendAttempts;
	}

	private static final void pcSetmaxSendAttempts(MessageSnapshot snapshot, int maxSendAttempts) {
		if (snapshot.pcStateManager == null) {
			snapshot.maxSendAttempts = maxSendAttempts;
			return;
		}
		snapshot.pcStateManager.settingIntField(snapshot, pcInheritedFieldCount + 26, snapshot.maxSendAttempts,
				maxSendAttempts, 0);
	}

	// Read by getMessageSize. messageContentSize is a long, so the long variants of the state
	// manager calls are used.
	private static final long pcGetmessageContentSize(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.messageContentSize;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 27);
		return snapshot.messageContentSize;
	}

	private static final void pcSetmessageContentSize(MessageSnapshot snapshot, long messageContentSize) {
		if (snapshot.pcStateManager == null) {
			snapshot.messageContentSize = messageContentSize;
			return;
		}
		snapshot.pcStateManager.settingLongField(snapshot, pcInheritedFieldCount + 27, snapshot.messageContentSize,
				messageContentSize, 0);
	}

	// Also read by the debug logging in loadValuesForSentinel, which runs before any state manager
	// exists.
	private static final String pcGetmessageId(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.messageId;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 28);
		return snapshot.messageId;
	}

	private static final void pcSetmessageId(MessageSnapshot snapshot, String messageId) {
		if (snapshot.pcStateManager == null) {
			snapshot.messageId = messageId;
			return;
		}
		snapshot.pcStateManager.settingStringField(snapshot, pcInheritedFieldCount + 28, snapshot.messageId, messageId,
				0);
	}

	private static final String pcGetmessageState(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.messageState;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 29);
		return snapshot.messageState;
	}

	private static final void pcSetmessageState(MessageSnapshot snapshot, String messageState) {
		if (snapshot.pcStateManager == null) {
			snapshot.messageState = messageState;
			return;
		}
		snapshot.pcStateManager.settingStringField(snapshot, pcInheritedFieldCount + 29, snapshot.messageState,
				messageState, 0);
	}

	// Read by loadValuesForSentinel when deciding whether to record acknowledgement times.
	private static final int pcGetmessageType(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.messageType;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 30);
		return snapshot.messageType;
	}

	private static final void pcSetmessageType(MessageSnapshot snapshot, int messageType) {
		if (snapshot.pcStateManager == null) {
			snapshot.messageType = messageType;
			return;
		}
		snapshot.pcStateManager.settingIntField(snapshot, pcInheritedFieldCount + 30, snapshot.messageType, messageType, 0);
	}

	private static final boolean pcGetmicCheckFailed(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.micCheckFailed;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 31);
		return snapshot.micCheckFailed;
	}

	private static final void pcSetmicCheckFailed(MessageSnapshot snapshot, boolean micCheckFailed) {
		if (snapshot.pcStateManager == null) {
			snapshot.micCheckFailed = micCheckFailed;
			return;
		}
		snapshot.pcStateManager.settingBooleanField(snapshot, pcInheritedFieldCount + 31, snapshot.micCheckFailed,
				micCheckFailed, 0);
	}

	private static final int pcGetnextRetryNum(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.nextRetryNum;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 32);
		return snapshot.nextRetryNum;
	}

	private static final void pcSetnextRetryNum(MessageSnapshot snapshot, int nextRetryNum) {
		if (snapshot.pcStateManager == null) {
			snapshot.nextRetryNum = nextRetryNum;
			return;
		}
		snapshot.pcStateManager.settingIntField(snapshot, pcInheritedFieldCount + 32, snapshot.nextRetryNum, nextRetryNum,
				0);
	}

	private static final long pcGetnextRetryTime(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.nextRetryTime;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 33);
		return snapshot.nextRetryTime;
	}

	private static final void pcSetnextRetryTime(MessageSnapshot snapshot, long nextRetryTime) {
		if (snapshot.pcStateManager == null) {
			snapshot.nextRetryTime = nextRetryTime;
			return;
		}
		snapshot.pcStateManager.settingLongField(snapshot, pcInheritedFieldCount + 33, snapshot.nextRetryTime,
				nextRetryTime, 0);
	}

	private static final String pcGetpeerAddress(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.peerAddress;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 34);
		return snapshot.peerAddress;
	}

	private static final void pcSetpeerAddress(MessageSnapshot snapshot, String peerAddress) {
		if (snapshot.pcStateManager == null) {
			snapshot.peerAddress = peerAddress;
			return;
		}
		snapshot.pcStateManager.settingStringField(snapshot, pcInheritedFieldCount + 34, snapshot.peerAddress, peerAddress,
				0);
	}

	private static final String pcGetproductionFilename(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.productionFilename;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 35);
		return snapshot.productionFilename;
	}

	private static final void pcSetproductionFilename(MessageSnapshot snapshot, String productionFilename) {
		if (snapshot.pcStateManager == null) {
			snapshot.productionFilename = productionFilename;
			return;
		}
		snapshot.pcStateManager.settingStringField(snapshot, pcInheritedFieldCount + 35, snapshot.productionFilename,
				productionFilename, 0);
	}

	private static final String pcGetreceiptMicAlgorithm(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.receiptMicAlgorithm;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 36);
		return snapshot.receiptMicAlgorithm;
	}

	private static final void pcSetreceiptMicAlgorithm(MessageSnapshot snapshot, String receiptMicAlgorithm) {
		if (snapshot.pcStateManager == null) {
			snapshot.receiptMicAlgorithm = receiptMicAlgorithm;
			return;
		}
		snapshot.pcStateManager.settingStringField(snapshot, pcInheritedFieldCount + 36, snapshot.receiptMicAlgorithm,
				receiptMicAlgorithm, 0);
	}

	private static final String pcGetreceiptRequested(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.receiptRequested;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 37);
		return snapshot.receiptRequested;
	}

	private static final void pcSetreceiptRequested(MessageSnapshot snapshot, String receiptRequested) {
		if (snapshot.pcStateManager == null) {
			snapshot.receiptRequested = receiptRequested;
			return;
		}
		snapshot.pcStateManager.settingStringField(snapshot, pcInheritedFieldCount + 37, snapshot.receiptRequested,
				receiptRequested, 0);
	}

	private static final String pcGetreceivedContentMic(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.receivedContentMic;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 38);
		return snapshot.receivedContentMic;
	}

	private static final void pcSetreceivedContentMic(MessageSnapshot snapshot, String receivedContentMic) {
		if (snapshot.pcStateManager == null) {
			snapshot.receivedContentMic = receivedContentMic;
			return;
		}
		snapshot.pcStateManager.settingStringField(snapshot, pcInheritedFieldCount + 38, snapshot.receivedContentMic,
				receivedContentMic, 0);
	}

	private static final String pcGetreceiverPartyName(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.receiverPartyName;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 39);
		return snapshot.receiverPartyName;
	}

	private static final void pcSetreceiverPartyName(MessageSnapshot snapshot, String receiverPartyName) {
		if (snapshot.pcStateManager == null) {
			snapshot.receiverPartyName = receiverPartyName;
			return;
		}
		snapshot.pcStateManager.settingStringField(snapshot, pcInheritedFieldCount + 39, snapshot.receiverPartyName,
				receiverPartyName, 0);
	}

	private static final String pcGetreceiverRoutingId(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.receiverRoutingId;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 40);
		return snapshot.receiverRoutingId;
	}

	private static final void pcSetreceiverRoutingId(MessageSnapshot snapshot, String receiverRoutingId) {
		if (snapshot.pcStateManager == null) {
			snapshot.receiverRoutingId = receiverRoutingId;
			return;
		}
		snapshot.pcStateManager.settingStringField(snapshot, pcInheritedFieldCount + 40, snapshot.receiverRoutingId,
				receiverRoutingId, 0);
	}

	private static final String pcGetreceiverRoutingIdType(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.receiverRoutingIdType;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 41);
		return snapshot.receiverRoutingIdType;
	}

	private static final void pcSetreceiverRoutingIdType(MessageSnapshot snapshot, String receiverRoutingIdType) {
		if (snapshot.pcStateManager == null) {
			snapshot.receiverRoutingIdType = receiverRoutingIdType;
			return;
		}
		snapshot.pcStateManager.settingStringField(snapshot, pcInheritedFieldCount + 41, snapshot.receiverRoutingIdType,
				receiverRoutingIdType, 0);
	}

	// Read by loadValuesForSentinel to load the referenced message again and check whether it was
	// resubmitted.
	private static final String pcGetrefToCoreId(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.refToCoreId;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 42);
		return snapshot.refToCoreId;
	}

	private static final void pcSetrefToCoreId(MessageSnapshot snapshot, String refToCoreId) {
		if (snapshot.pcStateManager == null) {
			snapshot.refToCoreId = refToCoreId;
			return;
		}
		snapshot.pcStateManager.settingStringField(snapshot, pcInheritedFieldCount + 42, snapshot.refToCoreId, refToCoreId,
				0);
	}

	private static final String pcGetrefToMessageId(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.refToMessageId;
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 43);
		return snapshot.refToMessageId;
	}
       
    // Returns the state manager's answer when the instance is managed. Otherwise it returns TRUE
    // if a detached state other than PersistenceCapable.DESERIALIZED is set, or if the version is
    // nonzero or was initialized. It returns null when none of these shows whether the instance is
    // detached.
    public Boolean pcIsDetached()
    {
	if (pcStateManager != null)
	    return (pcStateManager.isDetached ()) ? Boolean.TRUE
		    : Boolean.FALSE;
	if (pcGetDetachedState () != null && pcGetDetachedState () 
		!= PersistenceCapable.DESERIALIZED)
	    return Boolean.TRUE;
	if (jpaVersion != 0)
	    return Boolean.TRUE;
	if (pcVersionInit)
	    return Boolean.TRUE;
	return null;
    }

    // Returns the detached state as set by pcSetDetachedState or by readExternal.
    public Object pcGetDetachedState()
    {
	return pcDetachedState;
    }

    public void pcSetDetachedState(Object pcDetachedState)
    {
	this.pcDetachedState = pcDetachedState;
    }
    
    // Index 43 matches refToMessageId's position. Unmanaged instances assign directly, as in the
    // other setters.
    private static final void pcSetrefToMessageId(MessageSnapshot dis, 
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.refToMessageId = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 43,
		dis.refToMessageId, val, 0);
	return;
    }

    private static final String pcGetrejectedDescription(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.rejectedDescription;
	int field = pcInheritedFieldCount + 44;
	dis.pcStateManager.accessingField(field);
	return dis.rejectedDescription;
    }

    private static final void pcSetrejectedDescription(MessageSnapshot dis,
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.rejectedDescription = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 44,
		dis.rejectedDescription, val, 0);
	return;
    }

    private static final long pcGetresendInterval(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.resendInterval;
	int field = pcInheritedFieldCount + 45;
	dis.pcStateManager.accessingField(field);
	return dis.resendInterval;
    }

    private static final void pcSetresendInterval(MessageSnapshot dis,
	    long val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.resendInterval = val;
	    return;
	}
	dis.pcStateManager.settingLongField(dis, pcInheritedFieldCount + 45,
		dis.resendInterval, val, 0);
	return;
    }

    private static final String pcGetresponseCoreId(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.responseCoreId;
	int field = pcInheritedFieldCount + 46;
	dis.pcStateManager.accessingField(field);
	return dis.responseCoreId;
    }

    private static final void pcSetresponseCoreId(MessageSnapshot dis,
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.responseCoreId = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 46,
		dis.responseCoreId, val, 0);
	return;
    }

    private static final int pcGetsendAttempt(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.sendAttempt;
	int field = pcInheritedFieldCount + 47;
	dis.pcStateManager.accessingField(field);
	return dis.sendAttempt;
    }

    private static final void pcSetsendAttempt(MessageSnapshot dis, int val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.sendAttempt = val;
	    return;
	}
	dis.pcStateManager.settingIntField(dis, pcInheritedFieldCount + 47,
		dis.sendAttempt, val, 0);
	return;
    }

    private static final String pcGetsenderPartyName(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.senderPartyName;
	int field = pcInheritedFieldCount + 48;
	dis.pcStateManager.accessingField(field);
	return dis.senderPartyName;
    }

    private static final void pcSetsenderPartyName(MessageSnapshot dis,
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.senderPartyName = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 48,
		dis.senderPartyName, val, 0);
	return;
    }

    private static final String pcGetsenderRoutingId(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.senderRoutingId;
	int field = pcInheritedFieldCount + 49;
	dis.pcStateManager.accessingField(field);
	return dis.senderRoutingId;
    }

    private static final void pcSetsenderRoutingId(MessageSnapshot dis,
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.senderRoutingId = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 49,
		dis.senderRoutingId, val, 0);
	return;
    }

    private static final String pcGetsenderRoutingIdType(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.senderRoutingIdType;
	int field = pcInheritedFieldCount + 50;
	dis.pcStateManager.accessingField(field);
	return dis.senderRoutingIdType;
    }

    private static final void pcSetsenderRoutingIdType(MessageSnapshot dis,
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.senderRoutingIdType = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 50,
		dis.senderRoutingIdType, val, 0);
	return;
    }

    // Read by getTransportType, which loadValuesForSentinel checks before filling the field from
    // an exchange point.
    private static final String pcGettransportType(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.transportType;
	int field = pcInheritedFieldCount + 51;
	dis.pcStateManager.accessingField(field);
	return dis.transportType;
    }

    // Called by loadValuesForSentinel while the instance is still unmanaged, so the field is
    // assigned directly.
    private static final void pcSettransportType(MessageSnapshot dis,
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.transportType = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 51,
		dis.transportType, val, 0);
	return;
    } // JPA-specific version

    /**
     * Reads the detached state, the state manager and then every persistent
     * field value, in the order written by writeExternal.
     */
    @Override
    public void readExternal (ObjectInput objectInput_) throws IOException, 
    ClassNotFoundException
    {
        // Lets a subclass read its unmanaged state first, mirroring pcWriteUnmanaged at the start
        // of writeExternal.
        pcReadUnmanaged (objectInput_);
        // The detached state and the state manager come next, matching the two objects that
        // writeExternal writes for an unmanaged instance. The state manager that is read goes
        // through pcReplaceStateManager.
        pcSetDetachedState (objectInput_.readObject ());
        pcReplaceStateManager ((StateManager) objectInput_.readObject ());
        // Fields follow in pcFieldNames order. Any change to their order or types must also be
        // made in writeExternal, or every later field is misread.
        backupFilename = (String) objectInput_.readObject ();
        businessProtocolType = (String) objectInput_.readObject ();
        businessProtocolVersion = (String) objectInput_.readObject ();
        compressionType = (String) objectInput_.readObject ();
        consumptionFilename = (String) objectInput_.readObject ();
        contentMic = (String) objectInput_.readObject ();
        contentMimeType = (String) objectInput_.readObject ();
        coreId = (String) objectInput_.readObject ();
        digestAlgorithm = (String) objectInput_.readObject ();
        direction = (String) objectInput_.readObject ();
        disposition = (String) objectInput_.readObject ();
        documentId = (String) objectInput_.readObject ();
        ebmxlMessageId = (String) objectInput_.readObject ();
        ebxmlAction = (String) objectInput_.readObject ();
        ebxmlConversationId = (String) objectInput_.readObject ();
        ebxmlCpaId = (String) objectInput_.readObject ();
        ebxmlRefToMessageId = (String) objectInput_.readObject ();
        ebxmlService = (String) objectInput_.readObject ();
        encryptionAlgorithm = (String) objectInput_.readObject ();
        exchangePointName = (String) objectInput_.readObject ();
        integrationId = (String) objectInput_.readObject ();
        // Booleans, ints and longs use typed reads, matching the writeBoolean, writeInt and
        // writeLong calls in writeExternal.
        isFinalState = objectInput_.readBoolean ();
        isResponsePositive = objectInput_.readBoolean ();
        // jpaId and jpaVersion are restored directly, without setting pcVersionInit.
        jpaId = objectInput_.readLong ();
        jpaVersion = objectInput_.readInt ();
        maxRetries = objectInput_.readInt ();
        maxSendAttempts = objectInput_.readInt ();
        messageContentSize = objectInput_.readLong ();
        messageId = (String) objectInput_.readObject ();
        messageState = (String) objectInput_.readObject ();
        messageType = objectInput_.readInt ();
        micCheckFailed = objectInput_.readBoolean ();
        nextRetryNum = objectInput_.readInt ();
        nextRetryTime = objectInput_.readLong ();
        peerAddress = (String) objectInput_.readObject ();
        productionFilename = (String) objectInput_.readObject ();
        receiptMicAlgorithm = (String) objectInput_.readObject ();
        receiptRequested = (String) objectInput_.readObject ();
        receivedContentMic = (String) objectInput_.readObject ();
        receiverPartyName = (String) objectInput_.readObject ();
        receiverRoutingId = (String) objectInput_.readObject ();
        receiverRoutingIdType = (String) objectInput_.readObject ();
        refToCoreId = (String) objectInput_.readObject ();
        refToMessageId = (String) objectInput_.readObject ();
        rejectedDescription = (String) objectInput_.readObject ();
        resendInterval = objectInput_.readLong ();
        responseCoreId = (String) objectInput_.readObject ();
        sendAttempt = objectInput_.readInt ();
        senderPartyName = (String) objectInput_.readObject ();
        senderRoutingId = (String) objectInput_.readObject ();
        senderRoutingIdType = (String) objectInput_.readObject ();
        // Transient fields such as xfbTTO, customAttributes and messageStates are not part of the
        // stream and keep their defaults after reading.
        transportType = (String) objectInput_.readObject ();
    }
    
    /**
     * This is callback method for additional unmanaged field state.  The
     * subclass overrides this method to read additional unmanaged field
     * values using the passed object's methods.
     */
    protected void pcReadUnmanaged (ObjectInput objectInput_)
            throws IOException, ClassNotFoundException
    {
    }
    
    /**
     * Writes the detached state and every persistent field value, unless the
     * state manager writes the detached instance itself.
     */
    @Override
    public void writeExternal (ObjectOutput objectOutput_) throws IOException
    {
        // Subclass unmanaged state is written first, before any persistence data.
        pcWriteUnmanaged (objectOutput_);
        // A managed instance lets its state manager write the detached form. When writeDetached
        // returns true, nothing else is written.
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached (objectOutput_))
                return;
        }
        else
        {
            // An unmanaged instance writes its detached state and a null state manager, the two
            // objects that readExternal reads before the fields.
            objectOutput_.writeObject (pcGetDetachedState ());
            objectOutput_.writeObject (null);
        }
        // Same order and same primitive or object writes as the reads in readExternal.
        objectOutput_.writeObject (backupFilename);
        objectOutput_.writeObject (businessProtocolType);
        objectOutput_.writeObject (businessProtocolVersion);
        objectOutput_.writeObject (compressionType);
        objectOutput_.writeObject (consumptionFilename);
        objectOutput_.writeObject (contentMic);
        objectOutput_.writeObject (contentMimeType);
        objectOutput_.writeObject (coreId);
        objectOutput_.writeObject (digestAlgorithm);
        objectOutput_.writeObject (direction);
        objectOutput_.writeObject (disposition);
        objectOutput_.writeObject (documentId);
        objectOutput_.writeObject (ebmxlMessageId);
        objectOutput_.writeObject (ebxmlAction);
        objectOutput_.writeObject (ebxmlConversationId);
        objectOutput_.writeObject (ebxmlCpaId);
        objectOutput_.writeObject (ebxmlRefToMessageId);
        objectOutput_.writeObject (ebxmlService);
        objectOutput_.writeObject (encryptionAlgorithm);
        objectOutput_.writeObject (exchangePointName);
        objectOutput_.writeObject (integrationId);
        objectOutput_.writeBoolean (isFinalState);
        objectOutput_.writeBoolean (isResponsePositive);
        objectOutput_.writeLong (jpaId);
        objectOutput_.writeInt (jpaVersion);
        objectOutput_.writeInt (maxRetries);
        objectOutput_.writeInt (maxSendAttempts);
        objectOutput_.writeLong (messageContentSize);
        objectOutput_.writeObject (messageId);
        objectOutput_.writeObject (messageState);
        objectOutput_.writeInt (messageType);
        objectOutput_.writeBoolean (micCheckFailed);
        objectOutput_.writeInt (nextRetryNum);
        objectOutput_.writeLong (nextRetryTime);
        objectOutput_.writeObject (peerAddress);
        objectOutput_.writeObject (productionFilename);
        objectOutput_.writeObject (receiptMicAlgorithm);
        objectOutput_.writeObject (receiptRequested);
        objectOutput_.writeObject (receivedContentMic);
        objectOutput_.writeObject (receiverPartyName);
        objectOutput_.writeObject (receiverRoutingId);
        objectOutput_.writeObject (receiverRoutingIdType);
        objectOutput_.writeObject (refToCoreId);
        objectOutput_.writeObject (refToMessageId);
        objectOutput_.writeObject (rejectedDescription);
        objectOutput_.writeLong (resendInterval);
        objectOutput_.writeObject (responseCoreId);
        objectOutput_.writeInt (sendAttempt);
        objectOutput_.writeObject (senderPartyName);
        objectOutput_.writeObject (senderRoutingId);
        objectOutput_.writeObject (senderRoutingIdType);
        objectOutput_.writeObject (transportType);
    }
    
    /**
     * This is a callback method for additional unmanaged field state.  The
     * subclass overrides this method to explicitly write unmanaged field
     * values to the passed object as needed.
     */
    protected void pcWriteUnmanaged (ObjectOutput objectOutput_)
            throws IOException
    {
    }
}
