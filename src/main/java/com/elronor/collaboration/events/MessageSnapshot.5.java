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
 * This is a JPA entity mapped to MessageEventSnapshots. It is excluded from the shared cache, so a
 * read does not return a cached copy. It implements PersistenceCapable by hand, so field access
 * goes through the index switches below.
 */
@Entity
@Cacheable(false)
@Table(name = "MessageEventSnapshots")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "SE_TRANSIENT_FIELD_NOT_RESTORED", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MessageSnapshot extends AbstractPersistableObject implements
		MetadataEventContent, Serializable, PersistenceCapable, Externalizable {

	// This is the generated primary key, at relative index 23.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	// This is the optimistic-locking version column, at relative index 24. Its replacement also
	// sets pcVersionInit.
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

	// This column is declared with a length of 4000, while the other string columns use the
	// provider's default length.
	@Column(name = "RejectedDescription", length = 4000)
	private String rejectedDescription;

	@Column(name = "ReceivedContentMic")
	private String receivedContentMic;

	@Column(name = "MicCheckFailed")
	private boolean micCheckFailed;

	// This column is declared with a length of 2000.
	@Column(name = "Disposition", length = 2000)
	private String disposition;

	@Column(name = "ResponseCoreId")
	private String responseCoreId;

	// Indexes follow the field name, not the column name, so this field sorts under "i" as
	// isResponsePositive (index 22), not under "r".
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

	// The sort position follows the field name as spelled, so this field takes index 12, ahead of
	// ebxmlAction at 13, because "ebm" sorts before "ebx". Renaming it moves it and shifts the
	// indexes of the fields between.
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

	// This is the offset subtracted from every absolute index before the switch. At its default of
	// 0, the absolute index equals the case number.
	private static int pcInheritedFieldCount;

	// This is transient so that Java serialization does not write it.
	protected transient boolean pcVersionInit;

	// This is transient because the state manager belongs to this in-memory instance and is not
	// part of the persisted or serialized state.
	protected transient StateManager pcStateManager;

	// This builds a new instance with the no-argument constructor and binds it to the given state
	// manager. Field values are never taken from this instance.
	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		MessageSnapshot result = new MessageSnapshot();
		// The fields are cleared only on request, and before the state manager is attached.
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		// This count must equal the number of persistent fields declared here and the number of
		// cases (0 to 51) in each of the three switches below. Adding a field means changing this
		// value and re-numbering every switch in the same alphabetical order.
		return 52;
	}

	// Field indexes are offset by the inherited managed fields and follow the field names alphabetically.
	@Override
	public void pcReplaceField(int index) {
		// The state manager passes absolute indexes that count the inherited managed fields first.
		// For example, with an inherited count of 3, index 3 is backupFilename and index 54 is
		// transportType. Indexes below the inherited count are rejected here and are not passed to
		// the superclass.
		int relativeIndex = index - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
		case 0:
			backupFilename = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 1:
			businessProtocolType = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 2:
			businessProtocolVersion = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 3:
			compressionType = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 4:
			consumptionFilename = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 5:
			contentMic = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 6:
			contentMimeType = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 7:
			coreId = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 8:
			digestAlgorithm = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 9:
			direction = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 10:
			disposition = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 11:
			documentId = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 12:
			ebmxlMessageId = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 13:
			ebxmlAction = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 14:
			ebxmlConversationId = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 15:
			ebxmlCpaId = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 16:
			ebxmlRefToMessageId = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 17:
			ebxmlService = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 18:
			encryptionAlgorithm = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 19:
			exchangePointName = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 20:
			integrationId = (String) pcStateManager.replaceStringField(this, index);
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
			// This is set only when the version is loaded through the state manager. It tells the
			// version field apart from its int default of 0 on a new instance. pcCopyField does
			// not set it.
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
			messageId = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 29:
			messageState = (String) pcStateManager.replaceStringField(this, index);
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
			peerAddress = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 35:
			productionFilename = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 36:
			receiptMicAlgorithm = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 37:
			receiptRequested = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 38:
			receivedContentMic = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 39:
			receiverPartyName = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 40:
			receiverRoutingId = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 41:
			receiverRoutingIdType = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 42:
			refToCoreId = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 43:
			refToMessageId = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 44:
			rejectedDescription = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 45:
			resendInterval = pcStateManager.replaceLongField(this, index);
			return;
		case 46:
			responseCoreId = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 47:
			sendAttempt = pcStateManager.replaceIntField(this, index);
			return;
		case 48:
			senderPartyName = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 49:
			senderRoutingId = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 50:
			senderRoutingIdType = (String) pcStateManager.replaceStringField(this, index);
			return;
		case 51:
			transportType = (String) pcStateManager.replaceStringField(this, index);
			return;

		// Relative indexes above 51 belong to no field of this class and are rejected.
		default:
			throw new IllegalArgumentException();
		}
	}

	// Fields are replaced in array order. An empty array does nothing. If one index is invalid,
	// the exception comes after the earlier fields have already been replaced.
	@Override
	public void pcReplaceFields(int[] indeces) {
		for (int i = 0; i < indeces.length; i++) {
			pcReplaceField(indeces[i]);
		}
	}

	@Override
	public void pcProvideField(int index) {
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

		// Relative indexes above 51 are rejected, as in pcReplaceField.
		default:
			throw new IllegalArgumentException();
		}
	}

	// Values are handed over in array order. An invalid index throws after the earlier fields were
	// already provided.
	@Override
	public void pcProvideFields(int[] indeces) {
		for (int i = 0; i < indeces.length; i++) {
			pcProvideField(indeces[i]);
		}
	}

	// This copies one field from another snapshot using the same index table. References are
	// shared, not cloned, and primitives are copied by value. The state manager is not involved,
	// so nothing here records the change. A null snapshot fails only once a valid index is
	// reached.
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

		// Relative indexes above 51 are rejected, as in pcReplaceField.
		default:
			throw new IllegalArgumentException();
		}
	}

}
