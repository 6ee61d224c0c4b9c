package com.elronor.collaboration.events;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Persistent record of a message event's state, stored in MessageEventSnapshots. Caching is
 * disabled, so every lookup reads the table instead of a shared entity cache. Persistent fields
 * are reached through the static pcGet/pcSet helpers below, which route each read and write
 * through the OpenJPA state manager whenever one is attached.
 */
@Entity
@Cacheable(false)
@Table(name = "MessageEventSnapshots")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "SE_TRANSIENT_FIELD_NOT_RESTORED", "DM_NUMBER_CTOR",
		"NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MessageSnapshot extends AbstractPersistableObject implements MetadataEventContent, Serializable, PersistenceCapable, Externalizable {

	// Primary key in column OID. The provider assigns it on persist, so a new snapshot keeps 0
	// until then.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	// Optimistic-lock counter stored in JdoVersion. The provider compares and bumps it on update,
	// so a concurrent write to the same row fails instead of silently overwriting.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	@Column(name = "RefToCoreID")
	private String refToCoreId;

	@Column(name = "RefToMessageId")
	private String refToMessageId;

	@Column(name = "IntegrationID")
	private String integrationId;

	@Column(name = "ReceiverRoutingIDType")
	private String receiverRoutingIdType;

	@Column(name = "ReceiverRoutingID")
	private String receiverRoutingId;

	@Column(name = "MessageState")
	private String messageState;

	@Column(name = "MessageContentSize")
	private long messageContentSize;

	@Column(name = "PeerAddress")
	private String peerAddress;

	@Column(name = "ExchangePointName")
	private String exchangePointName;

	@Column(name = "MessageId")
	private String messageId;

	@Column(name = "ReceivedContentMic")
	private String receivedContentMic;

	@Column(name = "MicCheckFailed")
	private boolean micCheckFailed;

	@Column(name = "ResponsePositive")
	private boolean isResponsePositive;

	@Column(name = "FinalState")
	private boolean isFinalState;

	@Column(name = "MaxRetries")
	private int maxRetries;

	@Column(name = "NextRetryNum")
	private int nextRetryNum;

	@Column(name = "NextRetryTime")
	private long nextRetryTime;

	@Column(name = "ReceiptRequested")
	private String receiptRequested;

	@Column(name = "ReceiptMicAlgorithm")
	private String receiptMicAlgorithm;

	@Column(name = "MaxSendAttempts")
	private int maxSendAttempts;

	@Column(name = "ReceiverPartyName")
	private String receiverPartyName;

	@Column(name = "ProductionFilename")
	private String productionFilename;

	@Column(name = "MessageType")
	private int messageType;

	// Count of persistent fields owned by superclasses. Each local field index is this count plus
	// a fixed per-field offset, so the absolute index always lands past the inherited ones.
	private static int pcInheritedFieldCount;

	// Becomes true only when the version is assigned while no state manager is attached.
	protected transient boolean pcVersionInit;

	// Null while the instance is not managed. Every accessor below then falls back to plain field
	// access with no load or change tracking.
	protected transient StateManager pcStateManager;

	// Offsets in this class follow the alphabetical order of field names, from exchangePointName
	// at +19 to refToMessageId at +43. Each offset must match the index the state manager uses for
	// that field, or reads and writes hit the wrong column.
	private static final String pcGetexchangePointName(MessageSnapshot snapshot) {
		if (snapshot.pcStateManager == null)
			return snapshot.exchangePointName;
		// Must run before the read so the state manager can load the field first. Without it a
		// managed but unloaded instance would return the Java default (null, 0 or false).
		snapshot.pcStateManager.accessingField(pcInheritedFieldCount + 19);
		return snapshot.exchangePointName;
	}

	// Setters follow one pattern: assign directly when unmanaged, otherwise delegate to the state
	// manager.
	private static final void pcSetexchangePointName(MessageSnapshot snapshot, String exchangePointName) {
		if (snapshot.pcStateManager == null) {
			snapshot.exchangePointName = exchangePointName;
			return;
		}
		// Both the current and the new value are passed so the manager can record the change for
		// the next flush. The field is not assigned here, so the write to the field is left to the
		// state manager.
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

	// Boolean fields use the same pattern through the boolean variants of accessingField and
	// settingBooleanField. Offset +21 maps to column FinalState.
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

	// The id is read through the state manager like any other field, so a managed instance returns
	// the key the provider assigned, at offset +23.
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

	// Version setter. Besides the usual unmanaged assignment, it is the only setter that records
	// anything beyond the field itself.
	private static final void pcSetjpaVersion(MessageSnapshot snapshot, int jpaVersion) {
		if (snapshot.pcStateManager == null) {
			snapshot.jpaVersion = jpaVersion;
			// Marks that a version value now exists on this detached or new instance. This flag is
			// set on no other path, so a managed instance leaves it unchanged here.
			snapshot.pcVersionInit = true;
			return;
		}
		// Under management the version change goes through the state manager like other int
		// fields, at offset +24.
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

	// Content size is a long, so it uses the long variant of the setter at offset +27. A different
	// typed variant would not match the field's type.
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

	// nextRetryTime is also a long and follows the same rule at offset +33.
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

	// receiverRoutingId (+40) sorts before receiverRoutingIdType (+41), which matches the
	// alphabetical ordering even though the Type field is declared first.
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

	// refToCoreId (+42) and refToMessageId (+43) hold the two highest offsets in this class. A
	// field added after them in alphabetical order would need +44 or above.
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

}
