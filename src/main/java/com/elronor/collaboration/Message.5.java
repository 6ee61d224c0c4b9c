package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * Instances are held in the data cache named "messages" as well as the Messages table.
 */
@Entity
@DataCache(name="messages")
@Table(name="Messages")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DMI_NONSERIALIZABLE_OBJECT_WRITTEN", "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
		justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class Message extends AbstractPersistableObject implements MetadataEventContent, PersistenceCapable,
		Externalizable {
	// Metadata key under which the minimum expiration time is kept as a string.
	protected static final String MIN_EXPIRATION_TIME_FIELD = "MinimumExpirationTime";

	/** This field stores the ID of the {@page ServerExchangePoint} where the message was consumed from.
	 */
	public static final String SENDER_SERVER_EXCHANGE_POINT_FIELD = "SenderServerExchangePoint";
	
	// Metadata key for the connection id, also read from the referenced message.
	public static final String B2BI_CONNECTION_ID = "B2BiConnectionId";

	@Id
	@Column(name="OID")
	@GeneratedValue
	private long jpaId;
	// Optimistic-lock version incremented by the persistence layer on each update. Concurrent
	// changes to the same Message are detected through it.
	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;
	@Column(name="Type")
	private int type;
	@Column(name="CoreID")
	private String coreId;
	@Column(name="IsChild")
	private boolean isChild;
	@OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
	@JoinColumn(name="RefToOID")
	private Message refToMessage;
	@Column(name="IntegrationID")
	private String integrationId;
	@Column(name="CurrentMessageId")
	private String currentMessageId;
	@Column(name="SenderPartyID")
	private String senderPartyId;
	@Column(name="ReceiverPartyID")
	private String receiverPartyId;
	@Column(name="IsDuplicate")
	private boolean duplicate;
	@Column(name="ContentMimeType")
	private String contentMimeType;
	@Column(name="DocumentClass")
	private String documentClass;
	@Column(name="EdiControlId")
	private String ediControlId;
	@Column(name="ConsumptionFilename")
	private String consumptionFilename;
	@Column(name="ProductionFilename")
	private String productionFilename;
	@Column(name="Direction")
	private String direction;
	@Column(name="ProductionUrl")
	private String productionUrl;
	@Column(name="ConsumptionUrl")
	private String consumptionUrl;
	@Column(name="DmzZone")
	private String dmzZone;
	@Column(name="RestartID")
	private String restartId;
	@Column(name="ProducedCount")
	private int producedCount;
	@Column(name="ResubmitCount")
	private int resubmitCount;
	@Column(name="OriginationTime")
	private long originationTime;
	@Column(name="DeliveredTime")
	private long deliveredTime;
	@Column(name="ExpirationTime")
	private long expirationTime;
	// Stored in a single column: getMemento produces the column value on write, and
	// ResubmitInfo.fromMemento rebuilds the object on read.
	@Persistent
	@Column(name="ResubmitInfo")
	@Externalizer("getMemento")
	@Factory("com.elronor.collaboration.ResubmitInfo.fromMemento")
	private ResubmitInfo resubmitInfo;
	// Dependent elements are deleted when the Message is removed and when they are taken out of
	// the set.
	@OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY, mappedBy="owningMessage")
	@ElementDependent(true)
	private Set<ResubmitData> resubmitMetadata;
	@OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
	@JoinColumn(name="SenderPartyOID")
	private Party senderParty;
	@Column(name="SenderRoutingID")
	private String senderRoutingId;
	@Column(name="SenderRoutingIDType")
	private String senderRoutingIdType;
	@OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
	@JoinColumn(name="ReceiverPartyOID")
	private Party receiverParty;
	@Column(name="ReceiverRoutingID")
	private String receiverRoutingId;
	@Column(name="ReceiverRoutingIDType")
	private String receiverRoutingIdType;
	@OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
	@JoinColumn(name="ConsumptionExchangePointOID")
	private ExchangePoint consumptionExchangePoint;
	// This flag is not persisted and not among the 42 managed fields. Each newly constructed
	// instance starts as true, whatever was set on the instance it was loaded from.
	@Transient
	private transient boolean rejectChangedCollaboration = true;
	@Column(name="BinaryCollaborationHashCode")
	private int binaryCollaborationHashCode;
	@OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
	@JoinColumn(name="CurrentStateOID")
	private MessageState currentState;
	@Column(name="CurrentStateType")
	private String currentStateType;
	// Each MessageState points back through its message field. The states are deleted with this
	// Message and when removed from the list.
	@OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY, mappedBy="message")
	@ElementDependent(true)
	private List<MessageState> allStates;
	@OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
	@JoinColumn(name="CurrentPackagingStateOID")
	private PackagingMessageState currentPackagingState;
	@OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY, mappedBy="owningMessage")
	@ElementDependent(true)
	private Set<CustomData> customData = new HashSet<>();
	// There is no mappedBy, so the foreign key MessageOID lives in the event rows and may not be
	// null. Sequence persists the list order. Elements are removed with the Message and when
	// dropped from the list.
	@JoinColumn(name="MessageOID", nullable=false)
	@OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
	@OrderColumn(name="Sequence")
	@ElementDependent(true)
	private List<MessageEvent> events = new LinkedList<>();
	// Number of managed fields the superclass contributes. It is the offset between the global
	// field index the state manager uses and the local index in this class's switch tables.
	private static int pcInheritedFieldCount;
	protected transient boolean pcVersionInit;
	protected transient StateManager pcStateManager;
		
	/** Returns the minimum time beyond which Message expiration and removal
	 * are allowed, or 0 if no valid minimum time limit has been set
	 */
	public long getMinimumExpirationTime () {
		// Any value that cannot be used reads as 0, never as an error. Null, empty or blank
		// metadata, a non-numeric string and a negative number all give 0.
		String strMinimumExpirationTime = getMetadata (MIN_EXPIRATION_TIME_FIELD);
		if (StringUtil.isNullEmptyOrBlank (strMinimumExpirationTime))
			return 0;

		try {
			long minimumExpirationTime = Long.parseLong (strMinimumExpirationTime);
			if (minimumExpirationTime < 0)
				minimumExpirationTime = 0;

			return minimumExpirationTime;
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Sets the minimum time beyond which Message expiration and removal
	 * are allowed
	 * @param minimumExpirationTime The absolute time
	 */
	public void setMinimumExpirationTime (long minimumExpirationTime) {
		// Stored as a decimal string in the message metadata. A negative value is stored as given,
		// but getMinimumExpirationTime reads it back as 0.
		setMetadata (MIN_EXPIRATION_TIME_FIELD, Long.toString (minimumExpirationTime));
	}

	/** Sets the absolute time at which this Message should expire; a time
	 * earlier than the minimum expiration time is raised to that minimum
	 * @param expirationTime The absolute time
	 */
	public void setExpirationTime (long expirationTime) {
		// The minimum is read when this setter is called, so set the minimum expiration time
		// before the expiration time. Raising the minimum later does not adjust an expiration time
		// that is already stored. For example, with a minimum of 1000, a request for 500 stores
		// 1000 and a request for 2000 stores 2000. With no minimum, a negative request is raised
		// to 0.
		long minimumExpirationTime = getMinimumExpirationTime();
		if (expirationTime < minimumExpirationTime) {
			pcSetexpirationTime(this, minimumExpirationTime);
		} else {
			pcSetexpirationTime(this, expirationTime);
		}
	}

	/** Returns the DMZ zone of the Message */
	public String getDmzZone () {
		return pcGetdmzZone(this);
	}

	/** Sets the DMZ zone of the Message */
	public void setDmzZone (String dmzZone) {
		pcSetdmzZone(this, dmzZone);
	}

	public int getBinaryCollaborationHashCode () {
		return pcGetbinaryCollaborationHashCode(this);
	}

	/** Returns the ID of {@page ServerExchangePoint} where the message was consumed. 
	 * @see #SENDER_SERVER_EXCHANGE_POINT_FIELD 
	 */
	public String getSenderServerExchangePointId() {
		return getMetadata(SENDER_SERVER_EXCHANGE_POINT_FIELD);
	}

	/** Records the {@page ServerExchangePoint} where the message was consumed.
	 * 
	 * @param senderServerExchangePoint
	 */
	public void setSenderServerExchangePoint(ServerExchangePoint senderServerExchangePoint) {
		// The argument must not be null. Only its id string is kept, in the metadata under
		// SENDER_SERVER_EXCHANGE_POINT_FIELD.
		setMetadata(SENDER_SERVER_EXCHANGE_POINT_FIELD, senderServerExchangePoint.getIdAsString());
	}

	public String getRefToMessageB2BiConnectionId() {
		// refToMessage must be set. When it is null, this call throws NullPointerException.
		return pcGetrefToMessage(this).getMetadata(B2BI_CONNECTION_ID);
	}

	public String getB2BiConnectionId() {
		return getMetadata(B2BI_CONNECTION_ID);
	}
	
	public void setB2BiConnectionId(String B2BiConnectionId) {
		setMetadata(B2BI_CONNECTION_ID, B2BiConnectionId);
	}
	
	/** @param rejectChangedCollaboration <code>true</code> to reject Message
	 * if the referenced Collaboration has changed dramatically since the message
	 * was first consumed, <code>false</code> to allow any subsequent changes
	 */
	public void setRejectChangedCollaboration (boolean rejectChangedCollaboration) {
		this.rejectChangedCollaboration = rejectChangedCollaboration;
	}

	public int pcGetEnhancementContractVersion () {
		// Enhancement contract version reported to the persistence runtime.
		return 2;
	}

	// Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
	// need no throws clause.
	static Class class$ (String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/** Resets every managed field to its default value */
	protected void pcClearFields () {
		// Resets to Java defaults, not to the field initializers. After this, customData and
		// events are null rather than empty collections. rejectChangedCollaboration is not a
		// managed field and keeps its value.
		allStates = null;
		binaryCollaborationHashCode = 0;
		consumptionExchangePoint = null;
		consumptionFilename = null;
		consumptionUrl = null;
		contentMimeType = null;
		coreId = null;
		currentMessageId = null;
		currentPackagingState = null;
		currentState = null;
		currentStateType = null;
		customData = null;
		deliveredTime = 0;
		direction = null;
		dmzZone = null;
		documentClass = null;
		duplicate = false;
		ediControlId = null;
		events = null;
		expirationTime = 0;
		integrationId = null;
		isChild = false;
		jpaId = 0;
		jpaVersion = 0;
		originationTime = 0;
		producedCount = 0;
		productionFilename = null;
		productionUrl = null;
		receiverParty = null;
		receiverPartyId = null;
		receiverRoutingId = null;
		receiverRoutingIdType = null;
		refToMessage = null;
		restartId = null;
		resubmitCount = 0;
		resubmitInfo = null;
		resubmitMetadata = null;
		senderParty = null;
		senderPartyId = null;
		senderRoutingId = null;
		senderRoutingIdType = null;
		type = 0;
	}

	public PersistenceCapable pcNewInstance (StateManager pcStateManager, Object objectId, boolean clearFields) {
		// The constructor runs the field initializers first, so the new instance starts with empty
		// customData and events unless clearFields nulls them. The state manager is attached
		// before the key fields are copied from the object id.
		Message message = new Message();
		if (clearFields) {
			message.pcClearFields();
		}
		message.pcStateManager = pcStateManager;
		message.pcCopyKeyFieldsFromObjectId(objectId);
		return message;
	}

	public PersistenceCapable pcNewInstance (StateManager pcStateManager, boolean clearFields) {
		Message message = new Message();
		if (clearFields) {
			message.pcClearFields();
		}
		message.pcStateManager = pcStateManager;
		return message;
	}

	protected static int pcGetManagedFieldCount () {
		// Must equal the number of cases in pcReplaceField, pcProvideField and pcCopyField (local
		// indexes 0 to 41) and the fields reset in pcClearFields. The indexes follow the
		// persistent field names in alphabetical order, so adding or renaming a persistent field
		// shifts every later index in all of these tables together.
		return 42;
	}

	/** Loads a managed field from the state manager; field indexes are offset by the inherited field count */
	public void pcReplaceField (int fieldIndex) {
		// Global indexes put the superclass's fields first. For example, if pcInheritedFieldCount
		// were 5, index 5 would be allStates and index 46 would be type. Anything below 5 or above
		// 46 is rejected with IllegalArgumentException.
		int localIndex = fieldIndex - pcInheritedFieldCount;
		if (localIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (localIndex) {
			case 0:
				// The cast is unchecked. A value of the wrong type from the state manager fails
				// here or at first use with ClassCastException.
				allStates = (List) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 1:
				binaryCollaborationHashCode = pcStateManager.replaceIntField(this, fieldIndex);
				return;
			case 2:
				consumptionExchangePoint = (ExchangePoint) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 3:
				consumptionFilename = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 4:
				consumptionUrl = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 5:
				contentMimeType = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 6:
				coreId = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 7:
				currentMessageId = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 8:
				currentPackagingState = (PackagingMessageState) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 9:
				currentState = (MessageState) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 10:
				currentStateType = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 11:
				customData = (Set) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 12:
				deliveredTime = pcStateManager.replaceLongField(this, fieldIndex);
				return;
			case 13:
				direction = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 14:
				dmzZone = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 15:
				documentClass = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 16:
				duplicate = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			case 17:
				ediControlId = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 18:
				events = (List) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 19:
				expirationTime = pcStateManager.replaceLongField(this, fieldIndex);
				return;
			case 20:
				integrationId = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 21:
				isChild = pcStateManager.replaceBooleanField(this, fieldIndex);
				return;
			case 22:
				jpaId = pcStateManager.replaceLongField(this, fieldIndex);
				return;
			case 23:
				jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
				// Marks that the optimistic-lock version has been loaded from the store, as
				// opposed to left at its default of 0.
				pcVersionInit = true;
				return;
			case 24:
				originationTime = pcStateManager.replaceLongField(this, fieldIndex);
				return;
			case 25:
				producedCount = pcStateManager.replaceIntField(this, fieldIndex);
				return;
			case 26:
				productionFilename = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 27:
				productionUrl = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 28:
				receiverParty = (Party) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 29:
				receiverPartyId = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 30:
				receiverRoutingId = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 31:
				receiverRoutingIdType = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 32:
				refToMessage = (Message) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 33:
				restartId = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 34:
				resubmitCount = pcStateManager.replaceIntField(this, fieldIndex);
				return;
			case 35:
				resubmitInfo = (ResubmitInfo) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 36:
				resubmitMetadata = (Set) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 37:
				senderParty = (Party) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			case 38:
				senderPartyId = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 39:
				senderRoutingId = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 40:
				senderRoutingIdType = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 41:
				type = pcStateManager.replaceIntField(this, fieldIndex);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	// Indexes are applied in array order. An invalid index throws after the earlier fields have
	// already been replaced.
	public void pcReplaceFields (int[] fieldIndexes) {
		for (int index = 0; index < fieldIndexes.length; index++) {
			pcReplaceField(fieldIndexes[index]);
		}
	}

	/** Hands a managed field's value to the state manager; field indexes are offset by the inherited field count */
	public void pcProvideField (int fieldIndex) {
		int localIndex = fieldIndex - pcInheritedFieldCount;
		if (localIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (localIndex) {
			case 0:
				pcStateManager.providedObjectField(this, fieldIndex, allStates);
				return;
			case 1:
				pcStateManager.providedIntField(this, fieldIndex, binaryCollaborationHashCode);
				return;
			case 2:
				pcStateManager.providedObjectField(this, fieldIndex, consumptionExchangePoint);
				return;
			case 3:
				pcStateManager.providedStringField(this, fieldIndex, consumptionFilename);
				return;
			case 4:
				pcStateManager.providedStringField(this, fieldIndex, consumptionUrl);
				return;
			case 5:
				pcStateManager.providedStringField(this, fieldIndex, contentMimeType);
				return;
			case 6:
				pcStateManager.providedStringField(this, fieldIndex, coreId);
				return;
			case 7:
				pcStateManager.providedStringField(this, fieldIndex, currentMessageId);
				return;
			case 8:
				pcStateManager.providedObjectField(this, fieldIndex, currentPackagingState);
				return;
			case 9:
				pcStateManager.providedObjectField(this, fieldIndex, currentState);
				return;
			case 10:
				pcStateManager.providedStringField(this, fieldIndex, currentStateType);
				return;
			case 11:
				pcStateManager.providedObjectField(this, fieldIndex, customData);
				return;
			case 12:
				pcStateManager.providedLongField(this, fieldIndex, deliveredTime);
				return;
			case 13:
				pcStateManager.providedStringField(this, fieldIndex, direction);
				return;
			case 14:
				pcStateManager.providedStringField(this, fieldIndex, dmzZone);
				return;
			case 15:
				pcStateManager.providedStringField(this, fieldIndex, documentClass);
				return;
			case 16:
				pcStateManager.providedBooleanField(this, fieldIndex, duplicate);
				return;
			case 17:
				pcStateManager.providedStringField(this, fieldIndex, ediControlId);
				return;
			case 18:
				pcStateManager.providedObjectField(this, fieldIndex, events);
				return;
			case 19:
				pcStateManager.providedLongField(this, fieldIndex, expirationTime);
				return;
			case 20:
				pcStateManager.providedStringField(this, fieldIndex, integrationId);
				return;
			case 21:
				pcStateManager.providedBooleanField(this, fieldIndex, isChild);
				return;
			case 22:
				pcStateManager.providedLongField(this, fieldIndex, jpaId);
				return;
			case 23:
				pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
				return;
			case 24:
				pcStateManager.providedLongField(this, fieldIndex, originationTime);
				return;
			case 25:
				pcStateManager.providedIntField(this, fieldIndex, producedCount);
				return;
			case 26:
				pcStateManager.providedStringField(this, fieldIndex, productionFilename);
				return;
			case 27:
				pcStateManager.providedStringField(this, fieldIndex, productionUrl);
				return;
			case 28:
				pcStateManager.providedObjectField(this, fieldIndex, receiverParty);
				return;
			case 29:
				pcStateManager.providedStringField(this, fieldIndex, receiverPartyId);
				return;
			case 30:
				pcStateManager.providedStringField(this, fieldIndex, receiverRoutingId);
				return;
			case 31:
				pcStateManager.providedStringField(this, fieldIndex, receiverRoutingIdType);
				return;
			case 32:
				pcStateManager.providedObjectField(this, fieldIndex, refToMessage);
				return;
			case 33:
				pcStateManager.providedStringField(this, fieldIndex, restartId);
				return;
			case 34:
				pcStateManager.providedIntField(this, fieldIndex, resubmitCount);
				return;
			case 35:
				pcStateManager.providedObjectField(this, fieldIndex, resubmitInfo);
				return;
			case 36:
				pcStateManager.providedObjectField(this, fieldIndex, resubmitMetadata);
				return;
			case 37:
				pcStateManager.providedObjectField(this, fieldIndex, senderParty);
				return;
			case 38:
				pcStateManager.providedStringField(this, fieldIndex, senderPartyId);
				return;
			case 39:
				pcStateManager.providedStringField(this, fieldIndex, senderRoutingId);
				return;
			case 40:
				pcStateManager.providedStringField(this, fieldIndex, senderRoutingIdType);
				return;
			case 41:
				pcStateManager.providedIntField(this, fieldIndex, type);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields (int[] fieldIndexes) {
		for (int index = 0; index < fieldIndexes.length; index++) {
			pcProvideField(fieldIndexes[index]);
		}
	}

	/** Copies one managed field from another Message; field indexes are offset by the inherited field count */
	protected void pcCopyField (Message message, int fieldIndex) {
		int localIndex = fieldIndex - pcInheritedFieldCount;
		if (localIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (localIndex) {
			case 0:
				// The copy is shallow. Collections and related entities such as the states,
				// events, parties and refToMessage become shared references between the two
				// Messages.
				allStates = message.allStates;
				return;
			case 1:
				binaryCollaborationHashCode = message.binaryCollaborationHashCode;
				return;
			case 2:
				consumptionExchangePoint = message.consumptionExchangePoint;
				return;
			case 3:
				consumptionFilename = message.consumptionFilename;
				return;
			case 4:
				consumptionUrl = message.consumptionUrl;
				return;
			case 5:
				contentMimeType = message.contentMimeType;
				return;
			case 6:
				coreId = message.coreId;
				return;
			case 7:
				currentMessageId = message.currentMessageId;
				return;
			case 8:
				currentPackagingState = message.currentPackagingState;
				return;
			case 9:
				currentState = message.currentState;
				return;
			case 10:
				currentStateType = message.currentStateType;
				return;
			case 11:
				customData = message.customData;
				return;
			case 12:
				deliveredTime = message.deliveredTime;
				return;
			case 13:
				direction = message.direction;
				return;
			case 14:
				dmzZone = message.dmzZone;
				return;
			case 15:
				documentClass = message.documentClass;
				return;
			case 16:
				duplicate = message.duplicate;
				return;
			case 17:
				ediControlId = message.ediControlId;
				return;
			case 18:
				events = message.events;
				return;
			case 19:
				expirationTime = message.expirationTime;
				return;
			case 20:
				integrationId = message.integrationId;
				return;
			case 21:
				isChild = message.isChild;
				return;
			case 22:
				jpaId = message.jpaId;
				return;
			case 23:
				jpaVersion = message.jpaVersion;
				return;
			case 24:
				originationTime = message.originationTime;
				return;
			case 25:
				producedCount = message.producedCount;
				return;
			case 26:
				productionFilename = message.productionFilename;
				return;
			case 27:
				productionUrl = message.productionUrl;
				return;
			case 28:
				receiverParty = message.receiverParty;
				return;
			case 29:
				receiverPartyId = message.receiverPartyId;
				return;
			case 30:
				receiverRoutingId = message.receiverRoutingId;
				return;
			case 31:
				receiverRoutingIdType = message.receiverRoutingIdType;
				return;
			case 32:
				refToMessage = message.refToMessage;
				return;
			case 33:
				restartId = message.restartId;
				return;
			case 34:
				resubmitCount = message.resubmitCount;
				return;
			case 35:
				resubmitInfo = message.resubmitInfo;
				return;
			case 36:
				resubmitMetadata = message.resubmitMetadata;
				return;
			case 37:
				senderParty = message.senderParty;
				return;
			case 38:
				senderPartyId = message.senderPartyId;
				return;
			case 39:
				senderRoutingId = message.senderRoutingId;
				return;
			case 40:
				senderRoutingIdType = message.senderRoutingIdType;
				return;
			case 41:
				type = message.type;
				return;
			default:
				throw new IllegalArgumentException();
		}
	}
	
}
