package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.archive.MessagePurge;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualData;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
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

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

@Entity
@DataCache(name="messages")
@Table(name="Messages")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DMI_NONSERIALIZABLE_OBJECT_WRITTEN", "UWF_UNWRITTEN_FIELD",
		"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Message extends AbstractPersistableObject implements MetadataEventContent, PersistenceCapable,
		Externalizable {
	/**
	 * Queues up state transitions so they can be applied one at a time.
	 */
	private class StateTransitionQueue {
		/**
		 * states and contents are parallel lists. Index i of one always pairs with index i of the
		 * other, because push and pop change both together.
		 */
		List<MessageState> states = new ArrayList<MessageState>();
		List<VirtualData> contents = new ArrayList<VirtualData>();
		
		void push(MessageState state, VirtualData content) {
			if (logger.isDebugEnabled()) logger.debug(Message.this.toString() + " pushing state " + state.getName());
			states.add(state);
			contents.add(content);
		}
		
		/**
		 * Applies the oldest queued transition first (FIFO). Calling it on an empty queue does
		 * nothing.
		 */
		void pop() {
			if (!states.isEmpty()) {
				if (logger.isDebugEnabled()) logger.debug(Message.this.toString() + " popping state " + states.get(0).getName());
				transitionState(states.remove(0), contents.remove(0));
			}
		}
	}

	private static final Logger logger = Logger.getLogger(Message.class.getName());
	public static final String MESSAGE = "message";
	public static final String CORE_ID = "coreId";
	public static final String SENDER_PARTY_ID = "senderPartyId";
	public static final String RECEIVER_PARTY_ID = "receiverPartyId";
	public static final String EDI_CONTROL_ID = "ediControlId";
	public static final String CURRENT_STATE = "currentState";
	// Dotted values are query paths into the current state, as used by getMessagesByType.
	public static final String CURRENT_STATE_TYPE = "currentState.type";
	public static final String CURRENT_STATE_TRANSITION_TIME = "currentState.transitionTime";
	public static final String DIRECTION = "direction";
	public static final String CONTENT_MIME_TYPE = "contentMimeType";
	public static final String ORIGINATION_TIME = "originationTime";
	public static final String DELIVERED_TIME = "deliveredTime";
	public static final String DIRECTION_INBOUND = "Inbound";
	public static final String DIRECTION_OUTBOUND = "Outbound";
	public static final String DIRECTION_INTERNAL = "Internal";
	public static final String DIRECTION_EXTERNAL = "External";

	@Id
	@Column(name="OID")
	@GeneratedValue
	private long jpaId;

	// This is the JPA optimistic-lock version, maintained by the persistence layer. Application
	// code never sets it.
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
	
	// This is stored in one column through getMemento and rebuilt with ResubmitInfo.fromMemento on
	// load.
	@Persistent
	@Column(name="ResubmitInfo")
	@Externalizer("getMemento")
	@Factory("com.elronor.collaboration.ResubmitInfo.fromMemento")
	private ResubmitInfo resubmitInfo;

    // Resubmit data rows are owned by this message. They are deleted when removed from the set or
    // when the message is removed.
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
	
	// This is not persisted. It is rebuilt on demand from binaryCollaborationHashCode.
	private transient BinaryCollaboration binaryCollaboration;
	private @Transient transient boolean rejectChangedCollaboration = true;
	
	@Column(name="BinaryCollaborationHashCode")
	private int binaryCollaborationHashCode;
	
	@OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
	@JoinColumn(name="CurrentStateOID")
	private MessageState currentState;
	
	@Column(name="CurrentStateType")
	private String currentStateType;

	// ElementDependent deletes states removed from this list, and REMOVE cascades deletion with
	// the message.
	@OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY, mappedBy="message")
	@ElementDependent(true)
	private List<MessageState> allStates;	//a message's current and all previous states
	
	@OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
	@JoinColumn(name="CurrentPackagingStateOID")
	private PackagingMessageState currentPackagingState;

	/**
	 * A collection of data objects that describe a Message in greater detail.
	 */
	@OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY, mappedBy="owningMessage")
	@ElementDependent(true)
	private Set<CustomData> customData = new HashSet<CustomData>();
	
	// The Sequence column stores each event's list position, so the order survives a reload.
	@JoinColumn(name="MessageOID", nullable=false)
	@OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
	@OrderColumn(name = "Sequence")
	@ElementDependent(true)
	private List<MessageEvent> events = new LinkedList<MessageEvent>();

	private transient VirtualData content;
	private transient boolean contentDirty = false;
	private transient ExchangePoint transientProductionExchange;
	private transient HashMap<String, Metadata> customDataMap;
	private transient MetadataMap internalMetadata;
	private transient MetadataMap metadata;
	private transient MetadataMap resubmitMetadataMap;
	private transient boolean stateTransitionActive = false;
	// The queue is transient and recreated empty for every instance, so pending transitions are
	// never persisted.
	private transient StateTransitionQueue stateTransitionQueue = new StateTransitionQueue();
	private transient boolean isTestCollaborationMessage = false;

	// OpenJPA enhancement metadata
	private static int pcInheritedFieldCount;
	// The names are in alphabetical order, and pcFieldTypes and pcFieldFlags are index-aligned
	// with this array. Adding, removing or renaming a persistent field means updating all three at
	// the same position.
	private static String[] pcFieldNames = {"allStates", "binaryCollaborationHashCode", "consumptionExchangePoint",
			"consumptionFilename", "consumptionUrl", "contentMimeType", "coreId", "currentMessageId",
			"currentPackagingState", "currentState", "currentStateType", "customData", "deliveredTime", "direction",
			"dmzZone", "documentClass", "duplicate", "ediControlId", "events", "expirationTime", "integrationId",
			"isChild", "jpaId", "jpaVersion", "originationTime", "producedCount", "productionFilename", "productionUrl",
			"receiverParty", "receiverPartyId", "receiverRoutingId", "receiverRoutingIdType", "refToMessage",
			"restartId", "resubmitCount", "resubmitInfo", "resubmitMetadata", "senderParty", "senderPartyId",
			"senderRoutingId", "senderRoutingIdType", "type"};
	// Each entry reuses the Class cached in its static field and loads it by name only the first
	// time. The entries follow pcFieldNames one to one, for example index 0 "allStates" is List
	// and index 1 "binaryCollaborationHashCode" is int.
	private static Class[] pcFieldTypes = {Message.class$Ljava$util$List != null ? Message.class$Ljava$util$List
			: (Message.class$Ljava$util$List = class$("java.util.List")), int.class,
			Message.class$Lcom$elronor$collaboration$transport$ExchangePoint != null
			? Message.class$Lcom$elronor$collaboration$transport$ExchangePoint
			: (Message.class$Lcom$elronor$collaboration$transport$ExchangePoint = class$("com.elronor.collaboration.transport.ExchangePoint")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Lcom$elronor$collaboration$PackagingMessageState != null
			? Message.class$Lcom$elronor$collaboration$PackagingMessageState
			: (Message.class$Lcom$elronor$collaboration$PackagingMessageState = class$("com.elronor.collaboration.PackagingMessageState")),
			Message.class$Lcom$elronor$collaboration$MessageState != null
			? Message.class$Lcom$elronor$collaboration$MessageState
			: (Message.class$Lcom$elronor$collaboration$MessageState = class$("com.elronor.collaboration.MessageState")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Ljava$util$Set != null ? Message.class$Ljava$util$Set
			: (Message.class$Ljava$util$Set = class$("java.util.Set")), long.class,
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")), boolean.class,
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Ljava$util$List != null ? Message.class$Ljava$util$List
			: (Message.class$Ljava$util$List = class$("java.util.List")), long.class,
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")), boolean.class, long.class, int.class,
			long.class, int.class,
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Lcom$elronor$collaboration$Party != null
			? Message.class$Lcom$elronor$collaboration$Party
			: (Message.class$Lcom$elronor$collaboration$Party = class$("com.elronor.collaboration.Party")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Lcom$elronor$collaboration$Message != null
			? Message.class$Lcom$elronor$collaboration$Message
			: (Message.class$Lcom$elronor$collaboration$Message = class$("com.elronor.collaboration.Message")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")), int.class,
			Message.class$Lcom$elronor$collaboration$ResubmitInfo != null
			? Message.class$Lcom$elronor$collaboration$ResubmitInfo
			: (Message.class$Lcom$elronor$collaboration$ResubmitInfo = class$("com.elronor.collaboration.ResubmitInfo")),
			Message.class$Ljava$util$Set != null ? Message.class$Ljava$util$Set
			: (Message.class$Ljava$util$Set = class$("java.util.Set")),
			Message.class$Lcom$elronor$collaboration$Party != null
			? Message.class$Lcom$elronor$collaboration$Party
			: (Message.class$Lcom$elronor$collaboration$Party = class$("com.elronor.collaboration.Party")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")),
			Message.class$Ljava$lang$String != null ? Message.class$Ljava$lang$String
			: (Message.class$Ljava$lang$String = class$("java.lang.String")), int.class};
	// There is one flag per entry of pcFieldNames, 42 in all, in the same order.
	private static byte[] pcFieldFlags = {5, 26, 21, 26, 26, 26, 26, 26, 21, 21, 26, 5, 26, 26, 26, 26, 26, 26, 5, 26,
			26, 26, 26, 21, 26, 26, 26, 26, 21, 26, 26, 26, 21, 26, 26, 10, 5, 21, 26, 26, 26, 26};
	private static Class pcPCSuperclass;
	protected transient boolean pcVersionInit;
	protected transient StateManager pcStateManager;
	static Class class$Ljava$util$List;
	static Class class$Lcom$elronor$collaboration$transport$ExchangePoint;
	static Class class$Ljava$lang$String;
	static Class class$Lcom$elronor$collaboration$PackagingMessageState;
	static Class class$Lcom$elronor$collaboration$MessageState;
	static Class class$Ljava$util$Set;
	static Class class$Lcom$elronor$collaboration$Party;
	static Class class$Lcom$elronor$collaboration$Message;
	static Class class$Lcom$elronor$collaboration$ResubmitInfo;
	private transient Object pcDetachedState;

	static {
		// This runs after the static arrays above are initialised because Java runs static
		// initialisers in text order. Moving this block above them would register null metadata.
		// The Message passed here comes from the no-arg constructor, so that constructor must keep
		// working with no arguments.
		PCRegistry.register(class$Lcom$elronor$collaboration$Message != null
				? class$Lcom$elronor$collaboration$Message
				: (class$Lcom$elronor$collaboration$Message = class$("com.elronor.collaboration.Message")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Message", new Message());
	}

	// Returns messages whose current state type is stateType and whose transition time is at or
	// before beforeDate. beforeDate must not be null.
	public static Collection getMessagesByType(EntityManager em, String stateType, Date beforeDate) {
		LegacyQuery<Message> query = PersistenceUtil.<Message>createLegacyQuery(em, Message.class);
		query.appendEQ(CURRENT_STATE_TYPE, stateType);
		query.appendAnd();
		query.appendLE(CURRENT_STATE_TRANSITION_TIME, beforeDate.getTime());
		
		List<Message> msgs = query.execute();
		// The query cannot test isFinal, so messages whose current state is not final are dropped
		// here, after loading.
		for (Iterator<Message> it = msgs.iterator(); it.hasNext();) {
			Message msg = it.next();
			if (!msg.getCurrentState().isFinal()) {
				it.remove();
			}
		}
		return msgs;
	}

	// OpenJPA and the static registration above use this constructor. It creates no core id or
	// state.
	public Message() {	    
	}

	public Message(VirtualData content) {
		this();

		//set core id - prefix is here to assist with debugging
		coreId = "ci" + GUIDGenerator.getInstance().getGUID(); 

		//state transition sets currentState
		transitionState(new NewMessageState());
		
		// This must follow transitionState, which sets currentState. expirationTime is derived
		// from originationTime, so it must come after it.
		this.originationTime = currentState.getTransitionTime().getTime();
		this.expirationTime = MessagePurge.getDefaultPurgeConfig().calculatePurgeOffset(originationTime);
		setContent(content);
	}

	public long getJpaId() {
		return pcGetjpaId(this);
	}
	
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * Returns an auto-generated Message ID string.
	 * @return Message ID
	 */
	public String getCoreId() {
		// Getters and setters go through the pcGet and pcSet accessors so the OpenJPA state
		// manager sees each access. That lets lazy fields load and changes be tracked. Reading or
		// writing the raw field bypasses this.
		return pcGetcoreId(this);
	}

	/**
	 * Returns the Message type.
	 * @return type of message
	 */
	public int getType() {
		return pcGettype(this);
	}
	
	public boolean isChild () {
		return pcGetisChild(this);
	}
	
	/**
	 * Set the Message type.
	 * Also has the side-effect of setting the document class to "Receipt" if the
	 * message is a receipt.
	 * @param type type of message
	 */
	public void setType(int type) {
		// The type is stored first because isReceipt reads the stored value. Setting a non-receipt
		// type leaves the document class unchanged.
		pcSettype(this, type);
		
		if (this.isReceipt()) {
			setDocumentClass("Receipt");
		}
	}
	
    /**
     * Check whether the message is a receipt.  This is determined based on
     * the message type.
     *
     * @return <code>true</code> if the message is a receipt, <code>false</code>
     * otherwise.
     */
	public boolean isReceipt() {
		return pcGettype(this) == 2;
	}
	
	// A Retry Scheduled or Retrying state counts directly. A QueuedProduction or HeldForPickup
	// state counts only if the nearest earlier state outside those two was a retry state. For
	// example, Retrying, then QueuedProduction, then HeldForPickup gives true, but Sending, then
	// QueuedProduction gives false. Any other current state gives false.
	public boolean isRetrying() {
		boolean result = false;
		String stateType = getCurrentStateType();
		if ("Retry Scheduled".equals(stateType) || "Retrying".equals(stateType)) {
			result = true;
		}
		else if ("QueuedProduction".equals(stateType) || "HeldForPickup".equals(stateType)) {
			// If the Message is waiting in one of these states, search through its past to know where it has been en route.
			MessageState state = getCurrentState();
			// Skips back over consecutive QueuedProduction and HeldForPickup states and decides on
			// the first state that is neither.
			while (state != null) {
				state = state.getPreviousState();
				if (!"QueuedProduction".equals(state.getType()) && !"HeldForPickup".equals(state.getType())) {
					if ("Retry Scheduled".equals(state.getType()) || "Retrying".equals(state.getType())) {
						result = true;
					}
					break;
				}
			}
		}
		return result;
	}

	/**
	 * @return the message "reference" object (if present)
	 */
    public Message getRefToMessage() {
    	return pcGetrefToMessage(this);
    }
    
    /**
     * Has a side effect! If there's no integration id, grab it from the referenced message.
     * 
     * @param message the referenced message
     */
    public void setRefToMessage(Message message){
    	// A null reference is rejected rather than clearing the link.
    	if (message == null)
    	{
            throw new IllegalArgumentException("refToMessage cannot be null");
    	}
    	pcSetrefToMessage(this, message);
    	// Only fills a blank integration id, so an existing id is never overwritten.
    	if (StringUtil.isNullEmptyOrBlank(getIntegrationId())) {
    		setIntegrationId(message.getIntegrationId());
    	}

        // The connection id is copied only when this message has none and the referenced message
        // has a non-blank one.
        if (StringUtil.isNullEmptyOrBlank(getB2BiConnectionId())
          && !StringUtil.isNullEmptyOrBlank(this.getRefToMessageB2BiConnectionId())) {
            this.setB2BiConnectionId(message.getMetadata("B2BiConnectionId"));
        }
    }

	/**
	 * @return the integration id
	 */
	public String getIntegrationId() {
		return pcGetintegrationId(this);
	}

	public void setIntegrationId(String id){
		pcSetintegrationId(this, id);
	}
	
	/**
	 * @return the message id that uniquely identifies this Message within the context of its integration
	 */
    public String getCurrentMessageId() {
        return pcGetcurrentMessageId(this);
    }

	void setCurrentMessageId(String id){
		pcSetcurrentMessageId(this, id);
	}

    public BinaryCollaboration getBinaryCollaboration() {
    	if(this.shouldRebuildBinaryCollaboration()) {
    		this.rebuildBinaryCollaboration();
    	}
        return this.binaryCollaboration;
    }
    
    // The collaboration is rebuilt only when it is not cached and a non-zero hash code was stored.
    // With a zero code, getBinaryCollaboration returns null.
    private boolean shouldRebuildBinaryCollaboration() {
       return binaryCollaboration == null && pcGetbinaryCollaborationHashCode(this) != 0;    	
    }
}
