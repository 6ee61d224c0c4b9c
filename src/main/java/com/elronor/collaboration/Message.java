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
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.system.resends.ResendInfo;
import java.io.IOException;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import java.util.Map;
import com.elronor.collaboration.events.MessageSnapshot;
import com.elronor.events2.EventSystemException;
import com.elronor.events2.event.EventLevel;
import com.elronor.persistence.util.GIDBUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.apache.openjpa.util.UserException;
import com.elronor.collaboration.transport.ServerExchangePoint;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import javax.persistence.ManyToOne;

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

	/**
	 * Reloads the binary collaboration from the collaboration manager and rejects the
	 * message if it cannot be built or has changed since it was first set.
	 */
	private void rebuildBinaryCollaboration()
	{
		try
		{
			//start transaction
			getEntityManager().getTransaction().begin();
			try{
				binaryCollaboration =
					CollaborationManager.getInstance().getBinaryCollaboration(this);
			} finally {
				// The commit sits in finally so the transaction begun above is closed even when
				// the collaboration manager throws. The catch below then runs with no open
				// transaction.
				getEntityManager().getTransaction().commit();
			}
			
			if(binaryCollaboration == null)
			{
				reject(EventType.Messaging_Message_Collaboration_ErrorBuildingCollaboration,
					new ExtendedEventContent("Error", "Failure to reinitialize binary collaboration.  "
						+ "Collaboration Manager returned null."));
				// Returns early because the hash comparison below would dereference the null
				// collaboration.
				return;
			}
			// Compare hashcodes of this reference to the old one and if they differ then fail with
			// an error stating that the BC has changed.
			if(binaryCollaboration.hashCode() != pcGetbinaryCollaborationHashCode(this) &&
				pcGetbinaryCollaborationHashCode(this) != -1)
			{
				// invalidate binaryCollaboration so it will be recalculated after reject or message
				// retry
				binaryCollaboration = null;
				// When this flag is false, a changed collaboration is only cleared, not rejected,
				// and the stored hash keeps its old value. The flag is not persisted and starts as
				// true.
				if(rejectChangedCollaboration)
				{
					reject(EventType.Messaging_Message_Collaboration_ErrorBuildingCollaboration,
						new ExtendedEventContent("Error", "Failure to reinitialize binary collaboration."
							+ "  Binary Collaboration has been modified. Resubmit message"
							+ " to process."));
				}
			}

			// We got the initial reference to the binary collaboration, save off the hashcode
			if(pcGetbinaryCollaborationHashCode(this) == -1)
			{
				// Reached only while the stored hash is still -1, meaning no reference has been
				// recorded yet. The first collaboration built successfully becomes the value that
				// later rebuilds are compared against. The null case returned earlier, so hashCode
				// cannot fail here.
				getEntityManager().getTransaction().begin();
				pcSetbinaryCollaborationHashCode(this, binaryCollaboration.hashCode());
				getEntityManager().getTransaction().commit();
			}
		} catch (CollaborationManagerException e) {
			// Any CollaborationManagerException ends in a rejection. Exceptions of other types
			// pass straight to the caller.
			logger.error("Unexpected exception reinitializing binary collaboration", e);
			// Cleared so no reference obtained before the failure stays in use.
			binaryCollaboration = null;
			reject(EventType.Messaging_Message_Collaboration_ErrorBuildingCollaboration, 
				new ExtendedEventContent("Error", "Failure to reinitialize binary collaboration."
					+ "  Unexpected exception. " + e));
		}
	}

	/**
	 * Sets the binary collaboration.
	 * @param binaryCollaboration the binary collaboration of the message.
	 */
	public void setBinaryCollaboration(BinaryCollaboration binaryCollaboration)
	{
		this.binaryCollaboration = binaryCollaboration;
		// If the binary collaboration passed in has a different hashcode then make note of this
		int newBinaryCollaborationHashCode = 0;
		// A null collaboration records hash 0, not the -1 that rebuildBinaryCollaboration treats
		// as "not yet recorded". A later rebuild that yields a collaboration with a non-zero hash
		// therefore counts as changed.
		if(binaryCollaboration != null)
		{
			newBinaryCollaborationHashCode = binaryCollaboration.hashCode();
		}
		// Nothing is written when the hash is unchanged, so setting the same collaboration twice
		// opens no transaction and leaves the routing-id overrides as they are.
		if(newBinaryCollaborationHashCode != pcGetbinaryCollaborationHashCode(this))
		{
			EntityManager entityManager = PersistenceUtil.getEntityManager(this);
			getEntityManager().getTransaction().begin();
			pcSetbinaryCollaborationHashCode(this, newBinaryCollaborationHashCode);

			// The routing-id overrides are written only when PersistenceUtil yields an entity
			// manager for this message and a collaboration is present. The new hash is written in
			// either case.
			if(entityManager != null && binaryCollaboration != null)
			{
				setBinaryCollaborationReceiverRoutingIdOverride();
				setBinaryCollaborationSenderRoutingIdOverride();
			}

			getEntityManager().getTransaction().commit();
		}
	}

	private void setBinaryCollaborationReceiverRoutingIdOverride()
	{
		// An override is recorded when the collaboration's receiver id is set and either the
		// message has no receiver routing id or its id differs ignoring case. For example, "ABC"
		// against "abc" records nothing.
		if(binaryCollaboration.getReceiver() != null &&
			binaryCollaboration.getReceiver() != null &&
			binaryCollaboration.getReceiver().getId() != null &&
			((getReceiverRoutingId() != null &&
				!binaryCollaboration.getReceiver().getId()
					.equalsIgnoreCase(getReceiverRoutingId().getId())) ||
			getReceiverRoutingId() == null))
		{
			setMetadata("ReceiverRoutingIdOverrideCollaboration", binaryCollaboration.getReceiver().getId());
		}	
	}

	private void setBinaryCollaborationSenderRoutingIdOverride()
	{
		// Same rule as for the receiver: set id, and either no sender routing id or one that
		// differs ignoring case.
		if(binaryCollaboration.getSender() != null &&
			binaryCollaboration.getSender() != null &&
			binaryCollaboration.getSender().getId() != null &&
			((getSenderRoutingId() != null &&
				!binaryCollaboration.getSender().getId()
					.equalsIgnoreCase(getSenderRoutingId().getId())) ||
			getSenderRoutingId() == null))
		{
			setMetadata("SenderRoutingIdOverrideCollaboration", binaryCollaboration.getSender().getId());
		}		
	}

	/**
	 * Gets the exchage point through which the message was consumed from.
	 * @return the consumption exchange point.
	 */
	public ExchangePoint getConsumptionExchangePoint() {
		return pcGetconsumptionExchangePoint(this);
	}

	/**
	 * Sets the ExchangePoint instance that consumed the message.
	 * @param consumptionExchangePoint the consumption exchange point.
	 */
	public void setConsumptionExchangePoint(ExchangePoint consumptionExchangePoint) {
		pcSetconsumptionExchangePoint(this, consumptionExchangePoint);
	}

	/**
	 * Returns the Consumption Url which was used to receive this message.
	 */
	public String getConsumptionUrl() {
		return pcGetconsumptionUrl(this);
	}

	/**
	 * Set the Consumption Url this Message is using.
	 *
	 * @param url the consumption url this Message was received via
	 */
	public void setConsumptionUrl(String url) 
	{
    	pcSetconsumptionUrl(this, url);
	}

	/**
	 * Gets the ExchangePoint to be used to send the message.
	 * @return the production exchange point.
	 */
	public ExchangePoint getProductionExchangePoint()
	{
		// A transient production exchange point takes precedence over the collaboration's. It is
		// never persisted.
		if (transientProductionExchange != null) {
			return transientProductionExchange;
		}

		// Null when there is no collaboration or no business protocol. getExchangePointIfEnabled
		// may also return null.
		return (getBinaryCollaboration() != null &&
				getBinaryCollaboration().getBusinessProtocol()!= null) ?
										getBinaryCollaboration().getBusinessProtocol().getExchangePointIfEnabled() : null;
	}

	/**
	 * Returns the Production Url this Message is going to use (or currently
	 * using) when it is actually sent.
	 *
	 * @return the URL send this Message via
	 */
	public String getProductionUrl() 
	{
		return pcGetproductionUrl(this);
	}

	/**
	 * Set the Production Url this Message is using.
	 *
	 * @param url the production url to send this Message via
	 */
	public void setProductionUrl(String url) 
	{
    	pcSetproductionUrl(this, url);
	}
	/**
	 * Returns the current {@link MessageState}.
	 * @return the current message state
	 */
	public MessageState getCurrentState()
	{
		return pcGetcurrentState(this);
	}

	/**
	 * Returns the current {@link MessageState} type.
	 * @return the current message state type
	 */
	public String getCurrentStateType()
	{
		return pcGetcurrentStateType(this);
	}

	/**
	 * Gets the current <code>PackagingMessageState</code> of this message.
	 *
	 * @return the current packaging state of this message.
	 */
	public PackagingMessageState getCurrentPackagingState()
	{
		return pcGetcurrentPackagingState(this);
	}

	/**
	 * Sets the current <code>PackagingMessageState</code> of this message.
	 *
	 * @param currentPackagingState the current packaging state of this message.
	 */
	void setCurrentPackagingState(PackagingMessageState currentPackagingState)
	{
		pcSetcurrentPackagingState(this, currentPackagingState);
	}

	/**
	 * Gets the name of the current Business Protocol Messaging Protocol.
	 *
	 * @return the name of the current business protocol, or null if
	 * there is none specified.
	 */
	public String getCurrentBusinessProtocol()
	{
		return (getCurrentPackagingState() == null) ? null : getCurrentPackagingState().getMessagingProtocol();
	}

	/**
	 * Gets the version of the current Business Protocol Messaging Protocol.
	 *
	 * @return the version of the current business protocol, or null if
	 * there is none specified.
	 */
	public String getCurrentBusinessProtocolVersion()
	{
		return (getCurrentPackagingState() == null) ? null : getCurrentPackagingState().getMessagingProtocolVersion();
	}

	/**
	 * Sets the message's {@link MessageState}.
	 * @param currentState the new message state
	 */
	public void setCurrentState(MessageState currentState)
	{
		// Checked before the transaction begins, so a null state opens no transaction.
		if (currentState == null)
		{
			throw new IllegalArgumentException("currentState cannot be null.");
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("Current state of " + this.getCoreId() + " is being set to " +
				currentState.getName());
		}
		// The old state is read before it is overwritten, so the new state can link back to it and
		// take the next index.
		MessageState oldState = pcGetcurrentState(this);
		getEntityManager().getTransaction().begin();
		pcSetcurrentState(this, currentState);
		pcSetcurrentStateType(this, currentState.getType());
		currentState.setMessage(this);
		// Indexes count from 0 along the chain. For example, a third state set on a message gets
		// index 2, since its predecessor has index 1.
		currentState.setIndex((oldState == null) ? 0L : (oldState.getIndex() + 1L));
		// The previous links form the chain that getAllStates and getState walk from newest to
		// oldest.
		currentState.setPreviousState(oldState);
		getEntityManager().getTransaction().commit();
	}

	/**
	 * Builds a cronollogically ordered list of MessageStates.
	 * @return A LinkedList of the message states in the order that they occurred.
	 */
	public LinkedList<MessageState> getAllStates()
	{
		LinkedList<MessageState> allStates = new LinkedList<MessageState>();
		MessageState current = pcGetcurrentState(this);
		while (current != null)
		{
			// The walk runs newest to oldest, so inserting at the head yields oldest first. For
			// example, for A then B then C with C current, the result is [A, B, C]. The list is
			// empty when there is no current state.
			allStates.add(0, current);
			current = current.getPreviousState();
		}
		return allStates;
	}

	/**
	 * Searches through the current State backwards and returns the most recent occurrence of the
	 * specified message state type.
	 * @param type the message state type.
	 * @return the current or most recent occurrence of the specified
	 * message state type.
	 */
	public MessageState getState(String type)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Message " + getCoreId() + " looking for state of type = " + type);
		}
		MessageState lastFind = null;
		MessageState current = pcGetcurrentState(this);
		// The search stops at the first match walking back from the current state, so it returns
		// the most recent occurrence, or null if there is none.
		while (lastFind == null && current != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("found state of type = " + current.getType());
			}
			if (current.isType(type))
			{
				lastFind = current;
			}
			current = current.getPreviousState();
		}
		return lastFind;
	}

	/**
	 * Find the "Unpackaged" message state.  In most cases it will be 
	 * referred to as "Unpackaged Request", but if the message has 
	 * requested acknowledgement and we search for the unpackaged-state
	 * before the message had been delivered its type is "Unpackaged
	 * Receipt" since it was changed when the message marked as being
	 * delivered.
	 * 
	 * @param searchInResubmitted if current state is resubmitted, then search in the resubmitting message. 
	 * @return the unpackaged state
	 */
	public PackagingMessageState getUnpackagedRequestOrReceiptState(boolean searchInResubmitted)
	{
		MessageState unpackagedState = getState("UnpackagedRequest");
		if (unpackagedState == null)
		{
			unpackagedState = getState("UnpackagedReceipt");
			// Doesn't have a unpackaged request or receipt message state
			if (unpackagedState == null && searchInResubmitted)
			{
				// The state found under "Resubmitted" is cast to ResubmittedMessageState. Any
				// other class there raises ClassCastException.
				ResubmittedMessageState resubmittedState = (ResubmittedMessageState) getState("Resubmitted");
				if(resubmittedState != null)
				{
					Message resubmittingMessage = resubmittedState.getResubmittingMessage();
					if (resubmittingMessage != null)
					{
						// Passes false so the search follows at most one resubmission link and
						// cannot recurse along a chain of resubmitted messages.
						unpackagedState = resubmittingMessage.getUnpackagedRequestOrReceiptState(false);
					}
				}
			}
		}
		return (PackagingMessageState)unpackagedState;
	}

	/**
	 * Find the "Packaged" message state.
	 * 
	 * @param searchInResubmitted if current state is resubmitted, then search in the resubmitting message. 
	 * @return the packaged state
	 */
	public PackagingMessageState getPackagedRequestOrReceiptState(boolean searchInResubmitted)
	{
		MessageState packagedState = getState("Packaged");
		if (packagedState == null) 
		{
			packagedState = getState("Packaged");
			// Doesn't have a packaged message state
			if (packagedState == null && searchInResubmitted)
			{
				ResubmittedMessageState resubmittedState = (ResubmittedMessageState) getState("Resubmitted");
				if(resubmittedState != null)
				{
					Message resubmittingMessage = resubmittedState.getResubmittingMessage();
					if (resubmittingMessage != null)
					{
						packagedState = resubmittingMessage.getPackagedRequestOrReceiptState(false);
					}
				}
			}
		}
		return (PackagingMessageState)packagedState;
	}

	/**
	 * Find the "Consumed" message state.
	 *
	 * @param searchInResubmitted if current state is resubmitted, then search in the resubmitting message. 
	 * @return the consumed state
	 */
	public ConsumedMessageState getConsumedState(boolean searchInResubmitted)
	{
		MessageState consumedState = getState("Consumed");

		if (consumedState == null && searchInResubmitted)
		{
			ResubmittedMessageState resubmittedState = (ResubmittedMessageState) getState("Resubmitted");
			if(resubmittedState != null)
			{
				Message resubmittingMessage = resubmittedState.getResubmittingMessage();
				if (resubmittingMessage != null)
				{
					consumedState = resubmittingMessage.getConsumedState(false);
				}
			}
		}
		return (ConsumedMessageState)consumedState;
	}
	/**
	 * Returns whether or not this is a final state. That is, this message's
	 * current state won't change from that state.
	 * @return boolean <code>true</code> if <code>MeesageState</code> is terminal;
	 * <code>false</code> otherwise.
	 */
	public boolean isFinalState()
	{
		// Requires a current state; with none, this throws NullPointerException.
		return pcGetcurrentState(this).isFinal();
	}

	/**
	 * Sets the current message state to ConsumedMessageState.
	 */
	public void setConsumedState()
	{
		transitionState(new ConsumedMessageState());
	}

	/**
	 * Sets the current message state to ConsumingMessageState.
	 */
	public void setConsumingState()
	{
		transitionState(new ConsumingMessageState());
	}

	/**
	 * Sets this message's state to InterrruptedMessageState.
	 */
	public void setInterruptedState(String reason)
	{
		transitionState(new InterruptedMessageState(reason));
	}

	/**
	 * Sets the current message state to ForwardedMessageState.
	 * @param forwardedViaCoreId the CoreID used to forward the message.
	 */
	public void setForwardedState(String forwardedViaCoreId)
	{
		ForwardedMessageState forwardedState = new ForwardedMessageState();
		forwardedState.setData(forwardedViaCoreId);
		transitionState(forwardedState);
	}

	/**
	 * Protocol receiving state is not modeled; does nothing.
	 */
	public void setProtocolReceivingState()
	{
	}

	/**
	 * Protocol received state is not modeled; does nothing.
	 */
	public void setProtocolReceivedState()
	{
	}

	/**
	 * Sets the current message state to ActionedMessageState.
	 */
	public void setActionedState()
	{
		transitionState(new ActionedMessageState());
	}

	/**
	 * Sets the current message state to ProducingMessageState.
	 */
	public void setProducingState()
	{
		transitionState(new ProducingMessageState());
	}

	/**
	 * Sets the current message state to ProducedMessageState.
	 */
	public void setProducedState()
	{
		transitionState(new ProducedMessageState());
		// onProduced runs only after the Produced state is in place.
		onProduced();
	}

	/**
	 * Sets the current message state to ProducedChildPayloadState. This state method
	 * will not call the onProduced() method.
	 */
	public void setProducedChildPayloadState()
	{
		transitionState(new ProducedChildPayloadState());
	}

	/**
	 * Sets the current message state to RejectedMessageState.
	 * @param eventType the rejection event type
	 * @param reason the rejection details
	 */
	public void setRejectedState(EventType eventType, ExtendedEventContent reason)
	{
		transitionState(new RejectedMessageState(eventType, reason));
	}

	/**
	 * Sets the current message state to ParentMessageState.
	 * @param children the list of child messages the parent contains
	 */
	public void setParentMessageState(List<Message> children)
	{
		// Null or empty input is rejected before any child is touched.
		if (children == null || children.size() == 0)
		{
			throw new IllegalArgumentException("Cannot set ParentMessageState with empty list of children");
		}

		// 1.) Transition each child to the ChildMessageState
		// 2.) Transition the Parent State
		for (Message childMessage : children)
		{
			// mark the message as a child
			pcSetisChild(childMessage, true);
			// Children are marked and transitioned before the parent state exists. If one throws,
			// earlier children keep their ChildMessageState.
			childMessage.transitionState(new ChildMessageState(this));
		}

		// Now transition the parent state.
		transitionState(new ParentMessageState(children));
	}

	/**
	 * Adds a new child message to the ParentMessageState.
	 * @param childMessage The new child message being added to parent message.
	 */
	public void addChildMessage(Message childMessage)
	{
		if (childMessage == null)
		{
			throw new IllegalArgumentException("childMessage is null");
		}

		// Only the most recent Parent state is extended. With none, a new Parent state is created
		// around this child.
		ParentMessageState parentState = (ParentMessageState) this.getState("Parent");
		if (parentState == null)
		{
			// Create parent state.
			createParentMessageState(childMessage);
		}
		else
		{
			// Add child Message to parent state.
			List<Message> children = parentState.getChildren();
			// Duplicates are detected with List.contains, which uses equals. An already-present
			// child is neither re-marked nor transitioned again.
			if (children.contains(childMessage))
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Child Message " + childMessage.getCoreId() + " already exists as child" +
						" of Parent Message " + this.getCoreId());
				}
				return;
			}
			// The child is marked and transitioned before it is added to the parent's list.
			pcSetisChild(childMessage, true);
			childMessage.transitionState(new ChildMessageState(this));
			children.add(childMessage);
		}
	}

	/**
	 * Transitions this message to a ParentMessageState holding the given child.
	 * @param childMessage the first child message
	 */
	protected void createParentMessageState(Message childMessage)
	{
		if (childMessage == null)
		{
			throw new IllegalArgumentException("childMessage is null");
		}

		// Transition child to the ChildMessageState
		pcSetisChild(childMessage, true);
		childMessage.transitionState(new ChildMessageState(this));

		// Now transition the parent state.
		List<Message> children = new ArrayList<Message>();
		children.add(childMessage);
		transitionState(new ParentMessageState(children));
	}

	/**
	 * Builds a list of joined messsages.  Sets a joined message to each member
	 * that is being aggregated.
	 * @param members the list of members
	 */
	public void setAggregatedMessageState(List<Message> members)
	{
		// Null or empty input is rejected before any member is joined.
		if (members == null || members.size() == 0)
		{
			throw new IllegalArgumentException("Cannot set AggregatedMessageState with empty list of members");
		}
		for (Message member : members)
		{
			// Every member is put into its Joined state before this message becomes Aggregated.
			member.setJoinedMessageState(this);
		}
		transitionState(new AggregatedMessageState(members));
	}

	/**
	 * Specifies that this message has been joined into another, aggregated
	 * message.
	 *
	 * @param joinedIntoMessage the message into which this Message is being joined
	 */
	private void setJoinedMessageState(Message joinedIntoMessage)
	{
		if (joinedIntoMessage == null)
		{
			throw new IllegalArgumentException("Cannot set JoinedMessage state with a null " +
				"joinedIntoMessage");
		}
		transitionState(new JoinedMessageState(joinedIntoMessage));
	}

	/**
	 * Sets the current message state to ReroutedMessageState.
	 */
	public void setReroutedState()
	{
		transitionState(new ReroutedMessageState());
	}

	/**
	 * Sets <code>PackagedMessageState</code> of the message.
	 *
	 * @param state the packaged state
	 * @param packagedContent the packaged content
	 */
	public void setPackagedState(PackagedMessageState state, VirtualData packagedContent)
	{
		transitionState(state, packagedContent);
	}

	/**
	 * Sets <code>UnpackagedMessageState</code> of the message.
	 *
	 * @param state the unpackaged state
	 * @param unpackagedContent the unpackaged content
	 */
	public void setUnpackagedState(UnpackagedMessageState state, VirtualData unpackagedContent)
	{
		transitionState(state, unpackagedContent);
	}
	/**
	 * Specifies that this message is to be resent and sets the content.
	 *
	 * @param newContent the new content
	 */
	public void setResendingState(VirtualData newContent)
	{
		transitionState(new ResendingMessageState(), newContent);
		setContentDirty(false);
	}

	/**
	 * Specifies that this message is to be resubmitted.
	 *
	 * @param resubmittedMessage the message object being resubmitted.
	 */
	public void setResubmittingState(Message resubmittedMessage)
	{
		transitionState(new ResubmittingMessageState(resubmittedMessage));
	}

	/**
	 * Specifies that this message has been resubmitted.
	 * @param resubmittingMessage  the message object which resubmitted this message.
	 */
	public void setResubmittedState(Message resubmittingMessage)
	{
		transitionState(new ResubmittedMessageState(resubmittingMessage));
	}

	/**
	 * Marks the original received message that has been resubmitted.
	 */
	public void setOriginalResubmittedState()
	{
		transitionState(new OriginalResubmittedMessageState());
	}

	/**
	 * Specifies that this message is being retried
	 */
	public void setRetryingState()
	{
		transitionState(new RetryingMessageState());
	}
	/**
	 * Specifies that a retry for this message was scheduled.
	 */
	public void setRetryScheduledState()
	{
		transitionState(new RetryScheduledMessageState());
	}

	/**
	 * Specifies that this message is being added to a queue for production.
	 */
	public void setQueuedProductionState()
	{
		transitionState(new QueuedProductionMessageState());
	}

	/**
	 * Specifies that this message is being held for pickup.
	 */
	public void setHeldForPickupState()
	{
		transitionState(new HeldForPickupMessageState());
	}

	/**
	 * Marks that this is the end process of the message work
	 * @param deliveredEvent the delivery event for the end state
	 * @param response optional response message if synchronous processing
	 * @param positiveResponse optional response status if synchronous processing
	 * @throws IllegalStateTransitionException if for some reason we cannot transistion to delivered state
	 */
	private void enterDeliveredState(EventType deliveredEvent
		,Message response
		,boolean positiveResponse) throws IllegalStateTransitionException
	{
		// Boolean.parseBoolean gives false for null or for anything but "true" in any case.
		// Missing metadata therefore keeps the Produced check in force.
		Boolean acceptMessageWithoutProducedState = Boolean.parseBoolean(getMetadata("AcceptResponseWithoutProducedState"));
		
		// make sure we are going to the message from a produced state. 
		if (!acceptMessageWithoutProducedState && response != null && getState("Produced") == null)
		{
			// The Produced requirement applies only when a response is given. A delivery without a
			// response may come from any state.
			throw new IllegalStateTransitionException(new StringBuilder().append("Message <Core Id= ").append(getCoreId())
									.append(", Message Id = ").append(getCurrentMessageId())
									.append("> can only transition to DeliveredMessageState from a ProducedMessageState.").toString());
		}
		DeliveredMessageState newState = new DeliveredMessageState(deliveredEvent);
		// if there is a response passed in store off the two data fields
		// the positive flag and the response's coreId
		if (response != null)
		{
			// positiveResponse is ignored unless a response message is supplied.
			newState.setPositiveResponse(positiveResponse);
			newState.setResponseCoreId(response.getCoreId());
		}
		transitionState(newState);
		// onDelivered runs only after the Delivered state is in place.
		onDelivered(deliveredEvent);
	}

	/**
	 * Marks that this is the end process of the message work.  Locks and refreshes
	 * the message, sets it to produced and then to delivered.
	 *
	 * @param messageId the message's DataStoreIdentity associated with the message
	 * @param coreId the message's coreId
	 * @param deliveredEvent the delivered event
	 * @throws IllegalStateTransitionException if for some reason we cannot transition to delivered state
	 */
	public static void setProducedAndDeliveredState(DataStoreIdentity messageId
		,String coreId
		,EventType deliveredEvent
		) throws IllegalStateTransitionException
	{
		// This overload always refreshes the message and inserts a Produced state, with no
		// response.
		setDeliveredState(messageId, coreId, deliveredEvent, null, false, true, true);

	}

	/**
	 * Marks that this is the end process of the message work.  Locks and loads
	 * the message, sets it to produced and then to delivered.
	 *
	 * @param messageId the message's DataStoreIdentity associated with the message
	 * @param coreId the message's coreId
	 * @param deliveredEvent the delivered event
	 * @param response optional response if synchronous mode
	 * @param positiveResponse optional response status if synchronous mode
	 * @param refreshMessage <code>true</code> refreshes the message; otherwise <code>false</code>
	 * @throws IllegalStateTransitionException if for some reason we cannot transistion to delivered state
	 */
	public static void setProducedAndDeliveredState(DataStoreIdentity messageId
		,String coreId
		,EventType deliveredEvent
		,Message response
		,boolean positiveResponse
		,boolean refreshMessage) throws IllegalStateTransitionException
	{
		setDeliveredState(messageId, coreId, deliveredEvent, response, positiveResponse, refreshMessage, true);
	}

	/**
	 * Marks that this is the end process of the message work.  Locks and loads
	 * the message and sets it to delivered.
	 *
	 * @param messageId the message's DataStoreIdentity associated with the message
	 * @param coreId the message's coreId
	 * @param deliveredEvent the delivered event
	 * @param refreshMessage <code>true</code> refreshes the message; otherwise <code>false</code>
	 * @throws IllegalStateTransitionException if for some reason we cannot transistion to delivered state
	 */
	public static void setDeliveredState(DataStoreIdentity messageId
		,String coreId
		,EventType deliveredEvent
		,boolean refreshMessage) throws IllegalStateTransitionException
	{
		// No Produced state is inserted here, so the Produced check in enterDeliveredState is not
		// satisfied by this call.
		setDeliveredState(messageId, coreId, deliveredEvent, null, false, refreshMessage, false);
	}

	/**
	 * Marks that this is the end process of the message work.  Locks and loads
	 * the message and sets it to delivered.
	 *
	 * @param messageId the message's DataStoreIdentity associated with the message
	 * @param coreId the message's coreId
	 * @param deliveredEvent the delivered event
	 * @param response optional response if synchronous mode
	 * @param positiveResponse optional response status if synchronous mode
	 * @param refreshMessage should the message been loaded first?
	 * @throws IllegalStateTransitionException if for some reason we cannot transition to delivered state
	 */
	public static void setDeliveredState(DataStoreIdentity messageId
		,String coreId
		,EventType deliveredEvent
		,Message response
		,boolean positiveResponse
		,boolean refreshMessage) throws IllegalStateTransitionException
	{
		setDeliveredState(messageId, coreId, deliveredEvent, response, positiveResponse, refreshMessage, false);
	}

	/**
	 * Marks that this is the end process of the message work.  Locks and loads
	 * the message, optionally sets it to produced, and sets it to delivered.
	 *
	 * @param messageId the message's DataStoreIdentity associated with the message
	 * @param coreId the message's coreId
	 * @param deliveredEvent the delivered event
	 * @param response optional response if synchronous mode
	 * @param positiveResponse optional response status if synchronous mode
	 * @param refreshMessage should the message been refresh  first?
	 * @param setProducedState insert a produced state message
	 * @throws IllegalStateTransitionException if for some reason we cannot transition to delivered state
	 */
	public static void setDeliveredState(DataStoreIdentity messageId,String coreId,EventType deliveredEvent,
		Message response,boolean positiveResponse,boolean refreshMessage,boolean setProducedState) throws IllegalStateTransitionException
	{
		// The transaction begins before lock-and-load, so loading the message and both state
		// changes happen in one transaction.
		try {
			PersistenceUtil.currentEntityManager().getTransaction().begin();

			Message msg = MessageLockManager.getInstance().
				lockAndLoadMessage(messageId, coreId, refreshMessage);

			// Produced is entered first because enterDeliveredState refuses a response-bearing
			// delivery unless a Produced state exists.
			if(setProducedState)
			{
				msg.setProducedState();
			}

			msg.enterDeliveredState(deliveredEvent, response, positiveResponse);

			// a receipt was requested, so the resend info is no longer needed
			if (msg.getCurrentPackagingState() != null &&
				msg.getCurrentPackagingState().isReceiptRequested())
			{
				Message.clearResendInfo(msg.getIdentity(), coreId);
			}

			// commit transaction
			PersistenceUtil.currentEntityManager().getTransaction().commit();
		} catch (IllegalStateTransitionException e) {
			// commit transaction and rethrow
			PersistenceUtil.currentEntityManager().getTransaction().commit();	

			// The transaction is committed before rethrowing, so a Produced state written before
			// the failed delivery transition is kept.
			throw e;
		} 
	}

	/**
	 * Clear up working data.  Removes resend info for this delivered message.
	 * @param messageIdentity message identifier
	 * @param coreId message's core id
	 */
	protected static void clearResendInfo(DataStoreIdentity messageIdentity, String coreId)
	{
		EntityManager em = PersistenceUtil.currentEntityManager();
		em.getTransaction().begin();
		LegacyQuery<ResendInfo> query =
			PersistenceUtil.createLegacyQuery(em, ResendInfo.class);
		// Removes every ResendInfo whose messageId matches. When none match, nothing is removed.
		query.appendEQ("messageId", messageIdentity);
		PersistenceUtil.removeAll(em, query.execute());
		em.getTransaction().commit();

		if (logger.isDebugEnabled()) {
			logger.debug("Successfully deleted ResendInfo for delivered message " + coreId);
		}
	}

	/**
	 * Specifies that this is message should not be processed further.
	 * @param reason the text reason why the state was set to ignored
	 */
	public void setIgnoredState(String reason)
	{
		transitionState(new IgnoredMessageState(reason));
	}

	/**
	 * Rewinds the state of this message to the specified stated. Returns true if successful.
	 * @param stateType the message's state type
	 * @return <code>true</code> if the rewind succeeded.
	 * <code>false</code> if the rewind failed.
	 */
	public boolean rewindStateTo(String stateType)
	{
		return rewindStateTo(stateType, null);
	}

	/**
	 * Rewinds the state of this message to the specified stated. Returns true if successful.
	 * @param stateType the message's state type
	 * @param childStateType the state type to rewind the child messages to, or null
	 *        to leave them unchanged
	 * @return <code>true</code> if the rewind succeeded.
	 * <code>false</code> if the rewind failed.
	 */
	public boolean rewindStateTo(String stateType, String childStateType)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Rewinding state to: " + stateType + " on message: " +
				pcGetcoreId(this));
		}
		// Rewinds to the most recent occurrence of stateType. If that type never occurred, nothing
		// changes and false is returned.
		MessageState rewindTo = getState(stateType);
		if (rewindTo != null)
		{
			try
			{
				// Content is restored before the state changes. An IOException here leaves the
				// current state untouched, and the method returns false.
				content = rewindTo.loadContentFromBackupFile();
				// A copy is appended instead of the found state. setCurrentState rewrites the
				// index and previous link of the state it is given, and the found state still
				// holds its own place in the history.
				transitionState((MessageState)rewindTo.copy());

				if (childStateType != null)
				{
					// Rewind all the associated child messages, if provided for this parent
					ParentMessageState state = (ParentMessageState)this.getState("Parent");
					// Children are taken from the most recent Parent state. Without one, only this
					// message is rewound.
					if (state!=null && state.getChildren() != null)
					{
						for (Iterator children = state.getChildren().iterator();children.hasNext();)
						{
							Message child = (Message)children.next();
							// Children are rewound through the one-argument overload, so their own
							// children are not rewound. A child whose rewind fails does not change
							// this method's true result.
							child.rewindStateTo(childStateType);
						}
					}
				}
				return true;
			}
			catch (IOException e)
			{
				logger.error("Error transitioning state",e);
			}
		}
		return false;
	}

	/**
         * Getter for EDI Control ID
         */	
	public String getEdiControlId() {
		return pcGetediControlId(this);
	}

	/**
         * Getter for events
         */	
	public List<MessageEvent> getEvents()
	{
		return pcGetevents(this);
	}

	/**
         * Setter for EDI Control ID
         */	
	public void setEdiControlId(String ediControlId) {
		pcSetediControlId(this, ediControlId);
	}

	/**
         * Adds an event to the events
         */	
	public void setEvent(MessageEvent event)
	{
		// Appends to the persistent event list; earlier events are kept.
		pcGetevents(this).add(event);
	}

	/**
         * Getter for consumption filename
         */	
	public String getConsumptionFilename()
	{
		return (pcGetconsumptionFilename(this));
	}

	/**
         * Setter for consumption filename
         */	
	public void setConsumptionFilename(String consumptionFilename)
	{
		pcSetconsumptionFilename(this, consumptionFilename);
	}

	/**
         * Getter for production filename
         */	
	public String getProductionFilename()
	{
		return pcGetproductionFilename(this);
	}

	/**
         * Setter for production filename
         */	
	public void setProductionFilename(String productionFilename)
	{
		pcSetproductionFilename(this, productionFilename);
	}

	/**
         * Getter for Restart ID
         */	
	public String getRestartId()
	{
		return pcGetrestartId(this);
	}

	/**
         * Setter for Restart ID
         */	
	public void setRestartId(String restartId)
	{
		pcSetrestartId(this, restartId);
	}




    /**
     * Initializes this message's <code>Direction</code> value based on the sender and
     * receiver parties associated with it. If both are known the direction is derived from
     * whether each of them is a hosted party. If either is missing the direction is
     * <code>Inbound</code> when messaging profiles are enabled and normal interchange processing
     * is not used, otherwise <code>null</code>.
     *
     * @return whether or not direction was successfully set
     */
    public boolean initializeDirection() {
        // When only one party is known the result is the same as when neither is. Each setter
        // calls this, so a half-set pair can give a temporary direction.
        if (pcGetsenderParty(this) == null || pcGetreceiverParty(this)
                == null) {
            if (MessagingProfilesApi.areMessagingProfilesEnabled()
                    && !MessageHelper.useNormalInterchangeProcessing(this)) {
                // Messaging profile processing treats the message as inbound
                pcSetdirection(this, "Inbound");
            } else {
                pcSetdirection(this, null);
            }
        } else if (pcGetsenderParty(this) instanceof HostedParty) {
            // Sender hosted: a hosted receiver gives Internal, any other receiver gives Outbound.
            pcSetdirection(this, (pcGetreceiverParty(this) instanceof HostedParty) ? "Internal" : "Outbound");
        } else {
            // Sender not hosted: a hosted receiver gives Inbound, any other receiver gives
            // External.
            pcSetdirection(this, (pcGetreceiverParty(this) instanceof HostedParty) ? "Inbound" : "External");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Set direction of message " + getCoreId() + " from " + (pcGetsenderParty(this) == null
                    ? "unknown" : pcGetsenderParty(this).getPartyName()) + " to " + (pcGetreceiverParty(this)
                    == null ? "unknown" : pcGetreceiverParty(this).getPartyName()) + " to " + pcGetdirection(this));
        }
        // False only when the direction ended up null, which happens only when a party is missing
        // and the messaging profile branch does not apply.
        return (pcGetdirection(this) != null);
    }

    public String getDirection() {
        return pcGetdirection(this);
    }

    /**
     * Determines if the message direction is <code>Inbound</code>.
     *
     * @return true if the direction is <code>Inbound</code>; otherwise false
     */
    public boolean isDirectionInbound() {
        // Comparison ignores case, and a null direction gives false.
        return "Inbound".equalsIgnoreCase(pcGetdirection(this));
    }

    /**
     * Determines if the message direction is <code>Outbound</code>.
     *
     * @return true if the direction is <code>Outbound</code>; otherwise false
     */
    public boolean isDirectionOutbound() {
        return "Outbound".equalsIgnoreCase(pcGetdirection(this));
    }

    /**
     * Determines if the message direction is <code>Internal</code>.
     *
     * @return true if the direction is <code>Internal</code>; otherwise false
     */
    public boolean isDirectionInternal() {
        return "Internal".equalsIgnoreCase(pcGetdirection(this));
    }

    /**
     * Determines if the message direction is <code>External</code>.
     *
     * @return true if the direction is <code>External</code>; otherwise false
     */
    public boolean isDirectionExternal() {
        return "External".equalsIgnoreCase(pcGetdirection(this));
    }

    /**
     * Sets the <code>Direction</code> for this <code>Message</code>.
     *
     * @param direction the new direction
     */
    public void setDirection(String direction) {
        pcSetdirection(this, direction);
    }

    public ResubmitInfo getResubmitInfo() {
        return pcGetresubmitInfo(this);
    }

    // Storing the resubmit info also records the current resubmittable metadata values as resubmit
    // data.
    public void setResubmitInfo(ResubmitInfo resubmitInfo) {
        pcSetresubmitInfo(this, resubmitInfo);
        setResubmitMetadata();
    }

    /**
     * Returns the resubmittable metadata.
     *
     * @return the resubmittable metadata
     */
    public MetadataMap getResubmitMetadata() {
        // Returns null when no resubmit data has been stored. Otherwise the map is built once from
        // the persisted set and reused on later calls.
        if (pcGetresubmitMetadata(this) == null) {
            return null;
        }
        if (resubmitMetadataMap != null) {
            return resubmitMetadataMap;
        }
        Iterator iterator = pcGetresubmitMetadata(this).iterator();
        resubmitMetadataMap = new MetadataMap();
        while (iterator.hasNext()) {
            resubmitMetadataMap.add((ResubmitData) iterator.next());
        }
        return resubmitMetadataMap;
    }

    /**
     * Stores every resubmittable metadata item of this <code>Message</code> that has a non-blank
     * value as resubmit data.
     */
    private void setResubmitMetadata() {
        MetadataMap metadataMap = MessageMetadataHelper.getResubmittableMetadata(this);
        for (Metadata metadata : metadataMap.values()) {
            // Blank values are never stored. The set is created only on the first non-blank value,
            // so a message with none keeps a null set.
            if (StringUtil.isNullEmptyOrBlank(metadata.getValue())) continue;
            if (pcGetresubmitMetadata(this) == null) {
                pcSetresubmitMetadata(this, new HashSet());
            }
            pcGetresubmitMetadata(this).add(new ResubmitData(metadata.getName(), metadata.getValue(), this));
        }
    }

    /**
     * Gets the statistical information that is associated with this <code>Message</code> instance.
     *
     * @return a new <code>MessageStats</code> with statistical information about this
     * <code>Message</code>
     */
    public MessageStats getStats() {
        return new MessageStats(this);
    }

    /**
     * Returns the metadata associated with the <code>Message</code>. This is just an alias for
     * <code>getMetadataMap()</code> and should provide the same instance.
     *
     * @return the metadata
     */
    public MetadataMap getMetadata() {
        return getMetadataMap();
    }

    /**
     * Gets the <code>MetadataMap</code> that has all the <code>Metadata</code> associated with this
     * <code>Message</code>.
     *
     * @return the metadata map
     */
    public synchronized MetadataMap getMetadataMap() {
        if (metadata == null) {
            metadata = MessageMetadataHelper.getAllMetadata(this);
        }
        return metadata;
    }

    /**
     * Gets the "internal" message metadata from the containing
     * <code>Message</code> as a <code>MetadataMap</code>.
     *
     * @return the "internal" metadata
     */
    private MetadataMap getInternalMetadata() {
        if (internalMetadata != null) {
            return internalMetadata;
        }
        internalMetadata = MessageMetadataHelper.getInternalMetadata(this);
        return internalMetadata;
    }

    /**
     * Gets a <code>Map</code> of <code>Metadata</code> referenced by name for easier reference.
     *
     * @return a <code>Map</code> of <code>Metadata</code> referenced by name
     */
    public Map<String, Metadata> getCustomDataMap() {
        if (customDataMap != null) {
            return customDataMap;
        }
        customDataMap = new HashMap<>();
        // Null entries in the persisted set are skipped. A later item with the same name replaces
        // an earlier one in the map.
        for (CustomData aCustomData : (Set<CustomData>) pcGetcustomData(this)) {
            if (aCustomData != null) {
                customDataMap.put(aCustomData.getName(), aCustomData);
            }
        }
        return customDataMap;
    }

    /**
     * Sets the metadata on this <code>Message</code>. If the metadata already exists, the value will
     * be replaced. If it does not exist the metadata will be created.
     *
     * @param name  the custom value name
     * @param value the custom value
     * @throws IllegalArgumentException if the name is null or empty
     * @see Metadata
     */
    public void setMetadata(String name, String value) {
        if (StringUtil.isNullEmptyOrBlank(name)) {
            throw new IllegalArgumentException("The custom value name cannot be null or empty.");
        }
        // Names of internal metadata items take precedence. Only names that are not internal go to
        // custom data. A blank value is stored on an internal item but removes a custom item.
        Metadata data = getInternalMetadata().get(name);
        if (data != null) {
            data.setValue(value);
        } else {
            setCustomData(name, value);
        }
    }

    /**
     * Sets the custom data on this <code>Message</code>. If no value, or an empty or null value is
     * supplied then any metadata by that name will be removed, otherwise the custom data will be
     * updated or created and the value set.
     *
     * @param name  the data name
     * @param value the data value
     * @see Metadata
     */
    public void setCustomData(String name, String value) {
        // Null, empty or blank values remove the item rather than storing an empty value.
        if (StringUtil.isNullEmptyOrBlank(value)) {
            //no value, so remove the existing metadata
            removeMetadata(name);
        } else {
            CustomData theCustomData = (CustomData)getCustomDataMap().get(name);
            if (theCustomData == null) {
                addCustomData(new CustomData(name, value));
            } else {
                theCustomData.setValue(value);
            }
        }
    }

    /**
     * Sets the specified <code>MetadataMap</code> on this <code>Message</code>.
     *
     * @param metadataMap a <code>MetadataMap</code> containing <code>Metadata</code> that should be
     *                    transferred to this <code>Message</code>
     */
    public void setMetadata(MetadataMap metadataMap) {
        if (metadataMap == null) {
            return;
        }
        for (Metadata metadata : metadataMap.values()) {
            setMetadata(metadata.getName(), metadata.getValue());
        }
    }

    /**
     * Gets the metadata value for the specified metadata key.
     *
     * @param name the metadata name
     * @return the value associated with the specified name
     */
    public String getMetadata(String name) {
        // Internal metadata is looked up first. A custom item with the same name as an internal
        // one is never returned here.
        Metadata data = getInternalMetadata().get(name);
        return (data != null) ? data.getValue() : getCustomData(name);
    }

    /**
     * Tries to retrieve the metadata for the specified "action" property then "Action" metadata or
     * returns the default.
     *
     * @param actionAttribute the action custom user metadata value to use
     * @param defaultAction   the default than can be returned
     * @return the action used to determine what system action to take upon this <code>Message</code>
     */
    public String getAction(String actionAttribute, String defaultAction) {
        // Lookup order: the custom item named by actionAttribute, then "Action" (internal before
        // custom), then the default. An empty but non-null value stops the search.
        String result = null;
        if (actionAttribute != null) {
            result = getCustomData(actionAttribute);
        }
        if (result == null) {
            result = getMetadata("Action");
        }
        if (result == null) {
            result = defaultAction;
        }
        return result;
    }

    /**
     * Sets the specified action value on the metadata for this <code>Message</code>.
     *
     * @param action the action value
     */
    public void setAction(String action) {
        setMetadata("Action", action);
    }

    /**
     * Gets the custom data with the specified name.
     *
     * @param name the data name
     * @return the custom data; null if the custom data is invalid or doesn't exist
     */
    public String getCustomData(String name) {
        Metadata data = getCustomDataMap().get(name);
        return (data == null) ? null : data.getValue();
    }

    /**
     * Adds a new custom data item to this <code>Message</code>.
     *
     * @param toAdd the custom data to add
     */
    private void addCustomData(CustomData toAdd) {
        // The owner is set and the persistent set, the name cache and the full metadata cache are
        // all updated. This keeps the three views consistent without rebuilding them.
        toAdd.setOwningMessage(this);
        pcGetcustomData(this).add(toAdd);
        getCustomDataMap().put(toAdd.getName(), toAdd);
        getMetadataMap().add(toAdd);
        if (getEntityManager().getTransaction().isActive()) {
            //when not under a transaction the custom metadata should be persisted after the owner has been
            //persisted (through a cascade save)
            getEntityManager().persist(toAdd);
        }
    }

    /**
     * Removes the <code>Metadata</code> from this message for the specified name.
     *
     * @param name the metadata name
     */
    public void removeMetadata(String name) {
        // Only custom data is removed. A name that belongs only to internal metadata is silently
        // ignored.
        CustomData toRemove = (CustomData) getCustomDataMap().remove(name);
        if (toRemove != null) {
            pcGetcustomData(this).remove(toRemove);
            getMetadataMap().remove(toRemove);
        }
    }

    /**
     * Removes all the <code>CustomData</code> from this <code>Message</code>.
     */
    public void removeCustomData() {
        // The custom items must be removed from the metadata map before the persistent set is
        // cleared. Clearing first would leave them in the metadata map.
        getMetadataMap().removeAll(pcGetcustomData(this));
        pcGetcustomData(this).clear();
        getCustomDataMap().clear();
    }

    /**
     * Gets the overall content of the <code>Message</code>. If the content is not held in memory
     * it is reloaded from the backup file of the current state.
     *
     * @return the content of the <code>Message</code>, or <code>null</code> if the message is
     * rejected or the content is not accessible
     */
    public VirtualData getContent() {
        // A rejected message always reports no content, even when content is held in memory.
        return isRejected() ? null : (this.content == null ? reloadContent() : content);
    }

    private VirtualData reloadContent() {
        try {
            // A loaded result is cached in the content field. A null result is not cached, so a
            // later call tries the backup file again.
            return this.content = (this.getCurrentState() == null) ? null : this.getCurrentState().loadContentFromBackupFile();
        } catch (IOException e) {
            logger.error("Error loading content from backup file", e);
            return null;
        }
    }

    /**
     * Determines if this <code>Message</code> contains content.
     *
     * @return true if the <code>Message</code> contains content; otherwise false
     */
    public boolean hasContent() {
        return getContent() != null;
    }

    /**
     * Creates a new copy of the <code>Message</code> and optionally the message content internally
     * handled by the virtual data holder of this <code>Message</code>.
     *
     * @param copyContent    whether the content is copied
     * @param copyResendInfo whether the resubmit information is copied
     * @return <code>Message</code> a copy of this <code>Message</code>
     * @throws IOException if the content cannot be copied
     */
    public Message createFrom(boolean copyContent, boolean copyResendInfo) throws IOException {
        // Only the listed fields are copied. States are not copied here, so the copy carries the
        // current state type but has no current state until copyStates is run.
        Message theCopy = new Message(null);
        if (copyContent) {
            copyContent(theCopy);
        }
        pcSettype(theCopy, pcGettype(this));
        pcSetrefToMessage(theCopy, pcGetrefToMessage(this));
        pcSetsenderParty(theCopy, pcGetsenderParty(this));
        pcSetsenderPartyId(theCopy, pcGetsenderPartyId(this));
        pcSetsenderRoutingId(theCopy, pcGetsenderRoutingId(this));
        pcSetsenderRoutingIdType(theCopy, pcGetsenderRoutingIdType(this));
        pcSetreceiverParty(theCopy, pcGetreceiverParty(this));
        pcSetreceiverPartyId(theCopy, pcGetreceiverPartyId(this));
        pcSetreceiverRoutingId(theCopy, pcGetreceiverRoutingId(this));
        pcSetreceiverRoutingIdType(theCopy, pcGetreceiverRoutingIdType(this));
        pcSetduplicate(theCopy, pcGetduplicate(this));
        pcSetcontentMimeType(theCopy, pcGetcontentMimeType(this));
        pcSetdocumentClass(theCopy, pcGetdocumentClass(this));
        pcSetediControlId(theCopy, pcGetediControlId(this));
        pcSetconsumptionFilename(theCopy, pcGetconsumptionFilename(this));
        pcSetproductionFilename(theCopy, pcGetproductionFilename(this));
        pcSetconsumptionExchangePoint(theCopy, pcGetconsumptionExchangePoint(this));
        // Transient fields are not persisted, so they are copied directly.
        theCopy.binaryCollaboration = binaryCollaboration;
        pcSetbinaryCollaborationHashCode(theCopy, pcGetbinaryCollaborationHashCode(this));
        pcSetdirection(theCopy, pcGetdirection(this));
        pcSetcurrentStateType(theCopy, pcGetcurrentStateType(this));
        pcSetconsumptionUrl(theCopy, pcGetconsumptionUrl(this));
        pcSetproductionUrl(theCopy, pcGetproductionUrl(this));
        theCopy.isTestCollaborationMessage = this.isTestCollaborationMessage;
        pcSetrestartId(theCopy, pcGetrestartId(this));
        pcSetintegrationId(theCopy, pcGetintegrationId(this));
        // Custom data is copied through setMetadata, so each item is created fresh for the copy
        // and persisted only if a transaction is active. A name that matches one of the copy's
        // internal items updates that item instead.
        for (Object aCustomData : pcGetcustomData(this)) {
            CustomData data = (CustomData) aCustomData;
            theCopy.setMetadata(data.getName(), data.getValue());
        }
        if (copyResendInfo) {
            // The same resubmit info object is set directly. setResubmitMetadata is not run for
            // the copy.
            pcSetresubmitInfo(theCopy, getResubmitInfo());
        }
        return theCopy;
    }

    /**
     * Same as {@link #createFrom(boolean, boolean)} without copying the resubmit information.
     *
     * @throws IOException if the content cannot be copied
     */
    public Message createFrom(boolean copyContent) throws IOException {
        return createFrom(copyContent, false);
    }

    /**
     * Creates a new copy of the <code>Message</code>, including its states and optionally the
     * message content internally handled by the virtual data holder of this <code>Message</code>.
     *
     * @return <code>Message</code> a copy of this <code>Message</code>
     * @throws IOException if the content cannot be copied
     */
    public Message copy(boolean copyContent) throws IOException {
        Message theCopy = createFrom(copyContent);
        copyStates(theCopy, null);
        return theCopy;
    }


    /**
     * Copies the message states and sets them to the copied message object.
     *
     * @param theCopy  The message that receives the copied states.
     * @param omitType The type of message state to ignore in the source message list that we are copying.
     */
    public void copyStates(Message theCopy, String omitType) {
        // Walks from the current state back along the previous-state chain, so the copies are made
        // newest first. Each new copy becomes the previous state of the copy made before it, which
        // rebuilds the chain in the same order on the copy. A state of the omitted type is
        // skipped, and the next kept state is linked straight to the last kept copy.
        MessageState current = pcGetcurrentState(this);
        MessageState previous = null;
        while (current != null) {
            if (!StringUtil.isNullEmptyOrBlank(omitType) && current.getType().equals(omitType)) {
                // Skip states of the omitted type
                current = current.getPreviousState();
            } else {
                MessageState copyState = (MessageState) current.copy();
                copyState.setMessage(theCopy);
                if (previous != null) { // 2nd iteration through loop
                    previous.setPreviousState(copyState);
                }
                // Only the state that is this message's current state becomes the copy's current
                // state. This is checked by identity, not by position in the walk.
                if (current == pcGetcurrentState(this)) {
                    pcSetcurrentState(theCopy, copyState);
                }
                previous = copyState;
                current = current.getPreviousState();
            }
        }
    }


    /**
     * Copies the content of this message to the copy message.
     *
     * @param theCopy The new message copy that receives the content.
     * @throws IOException In case the content cannot be copied.
     */
    private void copyContent(Message theCopy) throws IOException {
        // Make sure the content is loaded
        getContent();
        // This reads the field directly rather than calling getContent(). Content already held by
        // a rejected message is therefore still copied.
        if (null != this.content) {
            theCopy.setContent(this.content.copy());
        }
    }


    /**
     * Sets the overall content of the <code>Message</code> and marks it as changed.
     *
     * @param content the new content
     */
    public void setContent(VirtualData content) {
        this.content = content;
        // Content is held only in memory here. The dirty flag marks it as changed.
        setContentDirty(true);
    }

    /**
     * Returns the party id as specified set {@link Message#setSenderPartyId(PartyId)}.
     *
     * @return the party id or null if no value is set
     */
    public PartyId getSenderPartyId() {
        // A new PartyId is built from the stored string on each call.
        return (pcGetsenderPartyId(this) == null) ? null : new PartyId(pcGetsenderPartyId(this));
    }

    /**
     * Returns the sender <code>Party</code> object associated with this message. If no party is
     * cached and a transaction is active or the message is not persistent, the party is looked up
     * using the Party manager according to the {@link #getSenderPartyId()} value.
     *
     * @return party object, possibly cached value
     */
    public Party getSenderParty() {
        // The party is looked up lazily, and only when a transaction is active or the message is
        // not yet persistent. Otherwise a missing cached party is returned as null.
        if ((pcGetsenderParty(this) == null) && (getEntityManager().getTransaction().isActive() || !PersistenceUtil.isPersistent(this))) {
            initializeSenderParty();
        }
        return pcGetsenderParty(this);
    }

    public void setSenderParty(Party senderParty) {
        this.pcSetsenderParty(this, senderParty);
        // The id is kept in step with the party so that a later lazy lookup finds the same party.
        this.pcSetsenderPartyId(this, senderParty == null ? null : senderParty.getObjectIdAsString());
        initializeDirection();
    }

    public void setSenderPartyId(PartyId senderPartyId) {
        // The party is looked up again at once, which also updates the direction.
        this.pcSetsenderPartyId(this, (senderPartyId != null) ? senderPartyId.toString() : null);
        initializeSenderParty();
    }

    private void initializeSenderParty() {
        try {
            this.pcSetsenderParty(this, (pcGetsenderPartyId(this) == null) ? null : PartyManagerFactory.getPartyManager().getPartyById(new PartyId(pcGetsenderPartyId(this))));
        } catch (PartyManagerException e) {
            // not much to do but log, we have no reasonable recovery
            logger.error("Error getting sender party", e);
        } finally {
            // Direction is recomputed only when the id is cleared or the lookup found a party. If
            // the lookup failed or returned null for a set id, the previous direction is kept.
            if (pcGetsenderPartyId(this) == null || pcGetsenderParty(this) != null) {
                initializeDirection();
            }
        }
    }

    // Both parties are set before the direction is computed once. Calling the two single setters
    // in turn would compute it twice, the first time from a half-set pair.
    public void setSenderAndReceiverParties(Party senderParty, Party receiverParty) {
        this.pcSetsenderParty(this, senderParty);
        this.pcSetsenderPartyId(this, senderParty == null ? null : senderParty.getObjectIdAsString());
        this.pcSetreceiverParty(this, receiverParty);
        this.pcSetreceiverPartyId(this, receiverParty == null ? null : receiverParty.getObjectIdAsString());
        initializeDirection();
    }

    /**
     * Returns the receiver party id as specified set {@link Message#setReceiverPartyId(PartyId)}.
     *
     * @return the party id or null if no value is set
     */
    public PartyId getReceiverPartyId() {
        return (pcGetreceiverPartyId(this) == null) ? null : new PartyId(pcGetreceiverPartyId(this));
    }

    /**
     * Returns the receiver <code>Party</code> object associated with this message. If no party is
     * cached and a transaction is active or the message is not persistent, the party is looked up
     * using the Party manager according to the {@link #getReceiverPartyId()} value.
     *
     * @return party object, possibly cached value
     */
    public Party getReceiverParty() {
        // The party is looked up lazily, and only when a transaction is active or the message is
        // not yet persistent. Otherwise a missing cached party is returned as null.
        if ((pcGetreceiverParty(this) == null) && (getEntityManager().getTransaction().isActive() || !PersistenceUtil.isPersistent(this))) {
            initializeReceiverParty();
        }
        return pcGetreceiverParty(this);
    }

    public void setReceiverPartyId(PartyId receiverPartyId) {
        this.pcSetreceiverPartyId(this, (receiverPartyId != null) ? receiverPartyId.toString() : null);
        initializeReceiverParty();
    }

    public void setReceiverParty(Party receiverParty) {
        this.pcSetreceiverParty(this, receiverParty);
        this.pcSetreceiverPartyId(this, receiverParty == null ? null : receiverParty.getObjectIdAsString());
        initializeDirection();
    }

    private void initializeReceiverParty() {
        try {
            this.pcSetreceiverParty(this, (pcGetreceiverPartyId(this) == null) ? null : PartyManagerFactory.getPartyManager().getPartyById(new PartyId(pcGetreceiverPartyId(this))));
        } catch (PartyManagerException e) {
            // not much to do but log, we have no reasonable recovery
            logger.error("Error getting receiver party", e);
        } finally {
            // Direction is recomputed only when the id is cleared or the lookup found a party. If
            // the lookup failed or returned null for a set id, the previous direction is kept.
            if (pcGetreceiverPartyId(this) == null || pcGetreceiverParty(this) != null) {
                initializeDirection();
            }
        }
    }

    /**
     * Gets the receiver routing identifier that was supplied.
     *
     * @return the routing identifier associated with this object; null if the routing id type and
     *         routing id is null
     */
    public RoutingId getReceiverRoutingId() {
        // Null only when both parts are null. If only one part is set, a RoutingId with a null
        // part is returned.
        return (pcGetreceiverRoutingIdType(this) == null && pcGetreceiverRoutingId(this) == null) ? null : new RoutingId(pcGetreceiverRoutingIdType(this), pcGetreceiverRoutingId(this));
    }

    /**
     * Sets the receiver routing identifier that was supplied.
     *
     * @param receiverRoutingId a new receiver routing id
     */
    public void setReceiverRoutingId(RoutingId receiverRoutingId) {
        pcSetreceiverRoutingId(this, receiverRoutingId == null ? null : receiverRoutingId.getId());
        pcSetreceiverRoutingIdType(this, receiverRoutingId == null ? null : receiverRoutingId.getType());
    }

    public void setReceiverRoutingId(String receiverRoutingId) {
        // Keeps the current type. A null id still produces a RoutingId, so the type stays and only
        // the id is cleared.
        setReceiverRoutingId(new RoutingId(pcGetreceiverRoutingIdType(this), receiverRoutingId));
    }

    /**
     * Gets the sender routing identifier that was supplied.
     *
     * @return the routing identifier associated with this object;null if the routing id type and
     *         routing id is null
     */
    public RoutingId getSenderRoutingId() {
        // Null only when both parts are null. If only one part is set, a RoutingId with a null
        // part is returned.
        return (pcGetsenderRoutingId(this) == null && pcGetsenderRoutingIdType(this) == null) ? null : new RoutingId(pcGetsenderRoutingIdType(this), pcGetsenderRoutingId(this));
    }

    /**
     * Sets the sender routing id, keeping the current routing id type.
     *
     * @param senderRoutingId the routing id to set
     */
    public void setSenderRoutingId(String senderRoutingId) {
        // Keeps the current type. A null id still produces a RoutingId, so the type stays and only
        // the id is cleared.
        setSenderRoutingId(new RoutingId(pcGetsenderRoutingIdType(this), senderRoutingId));
    }

    public void setSenderRoutingId(RoutingId senderRoutingId) {
        pcSetsenderRoutingId(this, senderRoutingId == null ? null : senderRoutingId.getId());
        pcSetsenderRoutingIdType(this, senderRoutingId == null ? null : senderRoutingId.getType());
    }

    /**
     * Checks if the message is marked as a duplicate.
     *
     * @return true if the message is marked as duplicate; otherwise false
     */
    public boolean isDuplicate() {
        return pcGetduplicate(this);
    }

    /**
     * Sets the duplicate property on this <code>Message</code>.
     *
     * @param duplicate a boolean indicating whether this <code>Message</code> is a duplicate or not
     */
    public void setDuplicate(boolean duplicate) {
        pcSetduplicate(this, duplicate);
    }

    /**
     * Gets the MIME type for the content of the <code>Message</code>. For example the content MIME
     * type might be "application/EDIFACT" for an EDIFACT message.
     *
     * @return MIME type of the <code>Message</code>; otherwise {@code null}
     */
    public String getContentMimeType() {
        return pcGetcontentMimeType(this);
    }

    /**
     * Sets the mime type for the content of the message and derives the document class from it.
     * For example the content mime type might be "application/EDIFACT" for an EDIFACT message.
     *
     * @param contentMimeType for the message.
     */
    public void setContentMimeType(String contentMimeType) {
        // Setting the MIME type always re-derives the document class, replacing any value given to
        // setDocumentClass.
        pcSetcontentMimeType(this, contentMimeType);
        setDocumentClassFromContentMimeType(contentMimeType);
    }

    /**
     * Gets the document class of the content of this <code>Message</code>.
     *
     * @return document class for the content of this <code>Message</code>; <code>null</code> if it
     *         is not set
     */
    public String getDocumentClass() {
        return pcGetdocumentClass(this);
    }

    public void setDocumentClass(String documentClass) {
        pcSetdocumentClass(this, documentClass);
    }

    /**
     * Derives the document class from the content MIME type, mapping the standard types to their
     * document class.
     *
     * @param contentMimeType MIME type of the message
     */
    private void setDocumentClassFromContentMimeType(String contentMimeType) {
        // Short-circuit against a receipt.
        if (isReceipt()) {
            // A receipt is always classed as "Receipt" whatever its MIME type.
            setDocumentClass("Receipt");
        } else if (StringUtil.isNullEmptyOrBlank(contentMimeType)) {
            setDocumentClass(null);
        } else if (contentMimeType.equalsIgnoreCase("application/EDI-consent")) {
            setDocumentClass("TRADACOMS");
        } else if (contentMimeType.equalsIgnoreCase("application/EDI-X12")) {
            setDocumentClass("X12");
        } else if (contentMimeType.equalsIgnoreCase("application/EDIFACT")) {
            setDocumentClass("EDIFACT");
        } else if (contentMimeType.equalsIgnoreCase("application/xml") || contentMimeType.equalsIgnoreCase("text/xml")) {
            setDocumentClass("XML");
        } else if (contentMimeType.equalsIgnoreCase("application/octet-stream")) {
            setDocumentClass("Binary");
        } else // Non-standard application type or unknown so generate one
         if (contentMimeType.indexOf('/') == -1) { // Not a valid mime type so use the string as given
            // A value without a slash is used unchanged, for example "EDIFACT" stays "EDIFACT".
            setDocumentClass(contentMimeType);
        } else { // Chop off the application portion of the mime type since we know it isn't one of our recognized values
            // Unrecognised types keep the subtype, for example "application/json" gives "json" and
            // "text/csv" gives "csv".
            setDocumentClass(contentMimeType.substring(contentMimeType.indexOf('/') + 1));
        }
    }

    /**
     * Rejects the <code>Message</code> with a message rejected event carrying the given reason.
     *
     * @param reason explaining the reason for the rejection
     */
    public void reject(String reason) {
        reject(EventType.Messaging_Message_MessageRejected, new ExtendedEventContent("RejectedReason", reason));
    }

    /**
     * Rejects the message with the specified event type.
     *
     * @param eventType the type of event to create along with the message rejection
     */
    public void reject(EventType eventType) {
        reject(eventType, null);
    }

    /**
     * Same as {@link #reject(EventType)} but with additional metadata.
     *
     * @param eventType
     * @param extendedContent extended event content, which may be null
     */
    public void reject(EventType eventType, ExtendedEventContent extendedContent) {
        reject(eventType, extendedContent, true);
    }


    /**
     * In addition to what {@link #reject(com.elronor.events2.event.EventType,
     * com.elronor.events2.event.ExtendedEventContent)} does but allows you to control whether
     * or not child objects are also rejected.
     *
     * @param eventType       the type of event to create along with the message rejection
     * @param extendedContent the additional event content for the rejection
     * @param rejectChildren  flag to determine if any child messages should be rejected
     */
    public void reject(EventType eventType, ExtendedEventContent extendedContent, boolean rejectChildren) {
        reject(eventType, extendedContent, rejectChildren, true);
    }


    /**
     * In addition to what {@link #reject(com.elronor.events2.event.EventType,
     * com.elronor.events2.event.ExtendedEventContent)} does but allows you to control whether
     * or not child objects are also rejected and whether the message is rewound.
     *
     * @param eventType       the type of event to create along with the message rejection
     * @param extendedContent the additional event content for the rejection
     * @param rejectChildren  flag to determine if any child messages should be rejected
     * @param rewindIfNeeded  flag to determine if the message is rewound to its waiting state
     */
    public void reject(EventType eventType, ExtendedEventContent extendedContent, boolean rejectChildren,
            boolean rewindIfNeeded) {
        // Requires a current state. The current state is rejected before children and members, and
        // the rewind comes last.
        pcGetcurrentState(this).reject(eventType, extendedContent);
        if (rejectChildren) {
            onReject(eventType, extendedContent, rewindIfNeeded);
        }
        if (rewindIfNeeded) {
            rewindToWaitingState();
        }
    }

    /**
     * Called on a rejection in order to also reject the child messages and, for an aggregated
     * message, its members.
     *
     * @param eventType flags the event to rejected
     */
    protected void onReject(EventType eventType, ExtendedEventContent extendedContent, boolean rewindIfNeeded) {
        // Children are rejected before members of an aggregate.
        onRejectChildren(eventType, extendedContent, rewindIfNeeded);
        onRejectMembers(eventType, extendedContent, rewindIfNeeded);
    }

    /**
     * If the message is in the aggregated state, rejects all member messages that are neither
     * rejected nor rewound.
     *
     * @param eventType       the event type to use when rejecting
     * @param extendedContent the reason the message was rejected
     * @param rewindIfNeeded  passed on to the rejection of the members
     */
    private void onRejectMembers(EventType eventType, ExtendedEventContent extendedContent, boolean rewindIfNeeded) {
        // Only messages that have an "Aggregated" state have members to reject.
        AggregatedMessageState state = (AggregatedMessageState) getState("Aggregated");
        if (state == null) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Message " + getCoreId() + " is an aggregated message, getting member payload to reject.");
        }
        for (Object aMember : state.getMembers()) {
            Message member = (Message) aMember;
            // Members already rejected or rewound are skipped, so they are not rejected twice.
            // Each member always rejects its own children too.
            if (!member.isRejected() && !member.isRewound()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Aggregated Message " + getCoreId() + " rejecting member payload Message " + member.getCoreId());
                }
                member.reject(eventType, extendedContent, true, rewindIfNeeded);
            }
        }
    }

  /**
   * Rejects every child payload message of this parent message that is
   * not rejected yet.
   *
   * @param eventType event type of the rejection
   * @param extendedContent extended content of the rejection
   * @param rewindIfNeeded whether a child may be rewound
   */
  private void onRejectChildren(
                  final EventType eventType,
                  final ExtendedEventContent extendedContent,
                  final boolean rewindIfNeeded)
  {
    final ParentMessageState state = (ParentMessageState)this.getState("Parent");
    if ((state != null) && (state.getChildren() != null))
    {
      final Iterator children = state.getChildren().iterator();
      while (children.hasNext())
      {
        final Message child = (Message)children.next();
        // Children already rejected are skipped, so a repeated call rejects only the rest. Nothing
        // happens without a Parent state or a children list.
        if (!child.isRejected())
        {
          if (logger.isDebugEnabled())
          {
            logger.debug(
              "Parent Message "
              + this.getCoreId()
              + " rejecting child payload Message "
              + child.getCoreId());
          }
          child.reject(eventType, extendedContent, true, rewindIfNeeded);
        }
      }
    }
  }

  /**
   * Set the produced payload states to produced.
   */
  protected void onProduced()
  {
    // If this is an aggregated message, set each member message to produced
    final AggregatedMessageState aggrmsgstate =
      (AggregatedMessageState)this.getState("Aggregated");
    // Only aggregated messages propagate. Each member's child payload state is set; this message's
    // own state is not changed here.
    if (aggrmsgstate != null)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug(
          "Message "
          + this.getCoreId()
          + " is an aggregated message, getting member payload"
          + " to set to produced.");
      }
      final List<Message> messages = aggrmsgstate.getMembers();
      for (Message message : messages)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug(
            "Aggregated Message "
            + this.getCoreId()
            + " setting member payload Message "
            + message.getCoreId()
            + " to produced");
        }
        message.setProducedChildPayloadState();
      }
    }
  }

  /**
   * Set the delivered payload states to delivered.
   *
   * @param deliveredEvent delivered event
   */
  protected void onDelivered(final EventType deliveredEvent)
    throws IllegalStateTransitionException
  {
    // If this is an aggregated message, set each member message to delivered
    final AggregatedMessageState aggrmsgstate =
      (AggregatedMessageState)this.getState("Aggregated");
    if (aggrmsgstate != null)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug(
          "Message "
          + this.getCoreId()
          + " is an aggregated message, getting member payload"
          + " to set to delivered.");
      }
      final List<Message> messages = aggrmsgstate.getMembers();
      for (Message message : messages)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug(
            "Aggregated Message "
            + this.getCoreId()
            + " setting member payload Message "
            + message.getCoreId()
            + " to delivered");
        }
        // setDeliveredState runs on this aggregated message, once for each member's identity and
        // CoreId.
        setDeliveredState(message.getIdentity(),
          message.getCoreId(), deliveredEvent, true);
      }
    }
  }

  /**
   * Rewind state to waiting for pull.
   */
  private void rewindToWaitingState()
  {
    // As in wasWaitForPullMessage, having been in a pull wait state at some point is enough; the
    // current state may differ. Messages that never waited for a pull are left untouched, and
    // children rewind to the child variant.
    if ((this.getState("PullWaitProcessingState") != null)
      || (this.getState("ChildPullWaitProcessingState") != null))
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Rewinding message with OID: "
          + this.getObjectIdAsString()
          + " and CoreId: "
          + this.pcGetcoreId(this));
      }
      if (isChild())
      {
        this.rewindStateTo("ChildPullWaitProcessingState");
      }
      else
      {
        this.rewindStateTo("PullWaitProcessingState");
      }
    }
  }

  /**
   * List the messages that reference this message as their source.
   *
   * @return List
   */
  public Collection<Message> getMessagesRefToThis()
  {
    final EntityManager entityManager =
      PersistenceUtil.currentEntityManager();
    final LegacyQuery<Message> query =
      PersistenceUtil.createLegacyQuery(entityManager,
        Message.class);
    query.appendEQ("refToMessage", this);
    return query.execute(true);
  }

  /**
   * Reason of the rejection.
   *
   * @return the reason if the message is rejected, otherwise null
   */
  public String getRejectedReason()
  {
    // The cast holds only because the state type is checked first. Any other state gives null.
    return (this.isRejected())
      ? ((RejectedMessageState)pcGetcurrentState(this)).getReason()
      : null;
  }

  /**
   * Reason the message was ignored.
   *
   * @return the reason if the message is ignored, otherwise null
   */
  public String getIgnoredReason()
  {
    // Same guard as getRejectedReason, for the Ignored state.
    return (this.isIgnored())
      ? ((IgnoredMessageState)pcGetcurrentState(this)).getReason()
      : null;
  }

  /**
   * Delivered check.
   *
   * @return true if Message state is Delivered.
   */
  public boolean isDelivered()
  {
    return pcGetcurrentStateType(this).equals(
      "Delivered");
  }

  /**
   * Wait for pull check.
   *
   * @return true if message has been in a wait for pull state.
   */
  public boolean wasWaitForPullMessage()
  {
    return (this.getState("PullWaitProcessingState") != null)
      || (this.getState("ChildPullWaitProcessingState") != null);
  }

  /**
   * Wait for pull check.
   *
   * @return true if message state is wait for pull state.
   */
  public boolean isWaitForPullMessage()
  {
    return (pcGetcurrentStateType(this).equals(
      "PullWaitProcessingState"))
      || (pcGetcurrentStateType(this).equals(
        "ChildPullWaitProcessingState"));
  }

  /**
   * We have rejected this message.
   *
   * @return a boolean
   */
  public boolean isRejected()
  {
    return (pcGetcurrentStateType(this).equals(
      "Rejected"));
  }

  /**
   * Wait to check.
   *
   * @return True if the previous state for this message
   *         was Rejected and it is now waiting for pull.
   */
  public boolean isRewound()
  {
    // Short-circuit: the previous state is read only when the message is currently waiting for
    // pull.
    return (isWaitForPullMessage())
        && ("Rejected".equals(
            getCurrentState().getPreviousState().getType()));
  }

  /**
   * Ignored check.
   *
   * @return true if Message state is Ignored.
   */
  public boolean isIgnored()
  {
    return (pcGetcurrentStateType(this).equals(
        "Ignored"));
  }

  /**
   * Set a key-value pair in transport local.
   * In this case, add a key-value pair to the Metadata.
   *
   * @param key String with the pair key
   * @param value String with the pair value
   */
  public void setTransportLocal(
    final String key, final String value)
  {
    // Transport locals share the metadata key space. getMetadata sees the value, and setting a
    // transport local overwrites any metadata under the same key.
    this.setMetadata( key, value );
  }

  /**
   * Fetch a transport local value.
   *
   * @param key String with the pair key
   * @return String with the value elem
   */
  public String getTransportLocal( final String key )
  {
    return( this.getMetadata( key ) );
  }

  /**
   * Prior to store event.
   */
  public void preStore()
  {
    // Keep the production exchange point from notifying its listeners
    // when this message belongs to a binary collaboration.
    if (binaryCollaboration != null)
    {
      final ExchangePoint exchange =
        getProductionExchangePoint();

      if (exchange != null)
      {
        exchange.setNotifyListeners(false);
      }
    }
  }

  /**
   * Releases the memory used by the content associated with this message.
   * Also clears the content on this message.
   */
  void freeContent()
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Freeing content for: " + this);
    }
    if (content != null)
    {
      // Frees the content's memory before dropping the reference. Without content this does
      // nothing.
      content.free();
      setContent(null);
    }
  }

  /**
   * Single line formatting.
   *
   * @return String
   */
  public String toString()
  {
    final StringBuilder buff = new StringBuilder();
    buff.append("Message(");
    buff.append(this.pcGetcoreId(this));
    buff.append(", ");
    buff.append(pcGetcurrentState(this).getName());
    buff.append(")");
    return buff.toString();
  }

  /**
   * Single line formatting.
   *
   * @return String
   */
  public String getXFBLogMessage()
  {
    return toString();
  }

  /**
   * Formatted multiline toString().
   *
   * @return String
   */
  public String toString( final boolean verbose )
  {
    final StringBuilder buff = new StringBuilder();
    final String nl = "\r\n\t";

    // The verbose flag is not consulted; every field is listed, each on its own "\r\n\t" line.
    buff.append("Message class:");
    buff.append(nl).append("type: ").append(this.pcGettype(this));
    buff.append(nl).append("coreId: ").append(this.pcGetcoreId(this));
    buff.append(nl).append("isChild: ").append(this.pcGetisChild(this));
    buff.append(nl).append("refToMessage: ").append(this.pcGetrefToMessage(this));
    buff.append(nl).append("integrationId: ").append(this.pcGetintegrationId(this));
    buff.append(nl).append("currentMessageId: ").append(this.pcGetcurrentMessageId(this));
    buff.append(nl).append("senderParty: ").append(this.pcGetsenderParty(this));
    buff.append(nl).append("senderRoutingId: ").append(this.pcGetsenderRoutingId(this));
    buff.append(nl).append("senderRoutingIdType: ").append(this.pcGetsenderRoutingIdType(this));
    buff.append(nl).append("receiverParty: ").append(this.pcGetreceiverParty(this));
    buff.append(nl).append("receiverRoutingId: ").append(this.pcGetreceiverRoutingId(this));
    buff.append(nl).append("receiverRoutingIdType: ").append(this.pcGetreceiverRoutingIdType(this));
    buff.append(nl).append("duplicate: ").append(this.pcGetduplicate(this));
    buff.append(nl).append("contentMimeType: ").append(this.pcGetcontentMimeType(this));
    buff.append(nl).append("documentClass: ").append(this.pcGetdocumentClass(this));
    buff.append(nl).append("ediControlId: ").append(this.pcGetediControlId(this));
    buff.append(nl).append("consumptionFilename: ").append(this.pcGetconsumptionFilename(this));
    buff.append(nl).append("productionFilename: ").append(this.pcGetproductionFilename(this));
    buff.append(nl).append("direction: ").append(this.pcGetdirection(this));
    buff.append(nl).append("productionUrl: ").append(this.pcGetproductionUrl(this));
    buff.append(nl).append("consumptionExchangePoint: ").append(this.pcGetconsumptionExchangePoint(this));
    buff.append(nl).append("resubmitInfo messageState: ").append(this.pcGetresubmitInfo(this)==null ? null : this.pcGetresubmitInfo(this).getMessageState());
    buff.append(nl).append("currentState: ").append(this.pcGetcurrentState(this) == null ? null : this.pcGetcurrentState(this).getName());
    buff.append(nl).append("currentStateType: ").append(this.pcGetcurrentStateType(this));
    buff.append(nl).append("currentPackagingState: ").append(this.pcGetcurrentPackagingState(this) == null ? null : this.pcGetcurrentPackagingState(this).getName());
    buff.append(nl).append("allStates: ").append(this.pcGetallStates(this));
    buff.append(nl).append("metadata: ").append( this.metadata );
    buff.append(nl).append("internalMetadata toMap: ").append(this.internalMetadata==null ? null : this.internalMetadata.toMap() );
    buff.append(nl).append("resubmitMetadata: ").append(this.pcGetresubmitMetadata(this));
    buff.append(nl).append("resubmitMetadataMap:").append(this.resubmitMetadataMap);
    buff.append(nl).append("customData: ").append(this.pcGetcustomData(this));
    buff.append(nl).append("binaryCollaboration: ").append(this.binaryCollaboration);
    buff.append(nl).append("binaryCollaborationHashCode: ").append(this.pcGetbinaryCollaborationHashCode(this));
    buff.append(nl).append("restartId: ").append(this.pcGetrestartId(this));

    return buff.toString();
  }

  /**
   * Transitions this message to the given state, keeping its content.
   *
   * @param nextState the new state of the message.
   */
  public void transitionState(final MessageState nextState)
  {
    // Passing the current content makes primTransitionState's reference check see the same object,
    // so the content is kept rather than freed.
    this.transitionState(nextState, this.content);
  }

  /**
   * Transitions this message to the given state; a transition requested
   * while another one is running is queued.
   *
   * @param nextState the new state of the message.
   * @param newContent the content to be associated with the state transition.
   */
  public void transitionState(
                  final MessageState nextState,
                  final VirtualData newContent )
  {
    if (nextState == null)
    {
      throw(new IllegalArgumentException(
          "null nextState is illegal."));
    }
    // A transition requested while one is running is queued rather than nested, for example one
    // started from a state's enter() or from a handler notified by stateChanged. This way
    // primTransitionState never runs inside itself on the same message.
    if (this.stateTransitionActive)
    {
      this.stateTransitionQueue.push(nextState, newContent);
    }
    else
    {
      try
      {
        this.stateTransitionActive = true;
        primTransitionState(nextState, newContent);
      }
      finally
      {
        // The flag is cleared before pop(), so a transitionState call made while popping runs
        // directly instead of being queued again. Because this is a finally block, the flag is
        // reset even when the transition throws; otherwise every later transition would only be
        // queued.
        this.stateTransitionActive = false;
        this.stateTransitionQueue.pop();
      }
    }
  }

  protected void primTransitionState(
                  final MessageState nextState,
                  final VirtualData newContent )
  {
    final MessageState previousState = this.getCurrentState();
    if (logger.isDebugEnabled())
    {
      logger.debug("Previous state of "
        + this.getCoreId()
        + " = "
        + (previousState == null
          ? "null"
          : previousState.getName()));
    }

    // With no current state, the first state is entered without any check. When the current state
    // refuses nextState, the method returns before anything changes: no leave(), no content swap
    // and no handler notification.
    if (previousState != null)
    {
      if (previousState.canTransitionTo(nextState))
      {
        previousState.leave();
      }
      else
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("Returning because the previous state ("
              + previousState.getName()
              + ") of "
              + this.getCoreId()
              + " is final");
        }

        return;
      }
    }

    setCurrentState(nextState);
    // Compared by reference. Different content frees the old content first, and passing null frees
    // the content and leaves none.
    if (newContent != content)
    {
      freeContent();
      setContent(newContent);
    }

    // Handlers are told of the change after the new state and content are set, but before enter()
    // runs.
    MessageStateHandlerManager.getInstance().stateChanged(this);

    final EntityManager em = getEntityManager();
    try
    {
      // Only enter() runs inside this transaction. On a runtime failure it is rolled back if still
      // active and the exception is rethrown. This method does not restore the previous state.
      em.getTransaction().begin();
      getCurrentState().enter();
      em.getTransaction().commit();
    }
    catch (RuntimeException re)
    {
      if (em.getTransaction().isActive())
      {
        em.getTransaction().rollback();
      }

      throw re;
    }
  }

  /**
   * Implements <code>MetadataEventContent</code> by returning a
   * <code>MessageSnapshot</code> of this message.
   *
   * @return snapshot of this Message
   */
  public MetadataEventContent takeSnapshot()
  {
    return(new MessageSnapshot(this));
  }

  /**
   * Stores <code>MessageEvents</code> for all high-level and above events
   * that occur.
   *
   * @param etype <code>EventType</code> for the occurred event
   * @param ctx extended context of the occurred event
   */
  public void preProcessEvent(
                  final EventType etype, final ExtendedEventContent ctx )
  {
    // Only events at HIGH level or above are stored. A null ctx stores null details, and the
    // timestamp is in milliseconds.
    if(etype.getLevel().isAtOrAbove(EventLevel.HIGH))
    {
      try
      {
        final MessageEvent ev = new MessageEvent(
          System.currentTimeMillis(),
          etype.getName(),
          etype.getLevel().getName(),
          ((ctx == null) ? null : ctx.toXml()));
        final EntityManager dm = getEntityManager();
        dm.getTransaction().begin();
        pcGetevents(this).add(ev);
        dm.getTransaction().commit();
      }
      catch(final EventSystemException ese)
      {
        // The event is dropped after logging, and the caller is not told.
        logger.error("Error in creating Message Event.", ese);
      }
    }
  }

  /**
   * Returns the Message with the given CoreId, retrying if it is not found.
   *
   * @param coreId CoreId of the desired Message
   * @return message
   */
  public static Message getInstanceCoreId(String coreId) {
     return getInstanceCoreId(coreId, true);
  }

  /**
   * Static method that returns a Message given the CoreId.
   *
   * @param coreId CoreId of the desired Message
   * @param retry whether to retry the lookup when the message is not found
   * @return Message the message with the passed CoreId, null if not found.
   *
   */
  @SuppressWarnings("unchecked")
  public static Message getInstanceCoreId(String coreId, boolean retry)
  {
    final int MAX_RETRIES = 3;

    Message result = null;
    int queryCount = 0;

    // With retry, there are up to three lookups, each miss followed by a 500 ms pause, so a
    // missing CoreId costs about 1.5 s. Without retry there is a single lookup. A query exception
    // is logged and counts as a miss.
    while (queryCount < MAX_RETRIES)
    {
      try
      {
        final LegacyQuery<Message> query =
          PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
            Message.class);
        query.appendEQ("coreId", coreId);
        result = query.findOnly();
      }
      catch (Exception ex)
      {
        logger.error(
                "Could not find message with CoreId: "
                + coreId
                + " Reason: "
                + ex.getMessage());
      }
      if (result != null || !retry)
      {
        break;
      }

      queryCount++;

      try
      {
        Thread.sleep( 500 );
      }
      catch( InterruptedException ex )
      {
         // ignore this
      }
    }

    // Warns only when retrying was asked for.
    if ((result == null) && retry)
    {
      logger.warn("Could not find message with CoreId: "
        + coreId + " after re-trying "+queryCount+" times");
    }

    return(result);
  }

  /**
   * Method hasEdiControlIdDuplicates
   *
   * Query the database for message with the same SenderPartyId, RecieverPartyId and
   * EdiControlId data as this message.  Compare optional fields if present.  Return
   * true if a controlid dup is found.
   *
   * @return <code>boolean</code> indicates if a control id duplicate was found.
   */
  public boolean hasEdiControlIdDuplicates() {

    // A routing id is compared whenever it is non-null, even if empty. Its type is compared only
    // together with the id and only when it has non-blank text. A null sender routing id therefore
    // matches rows with any sender routing id.
    boolean compareSenderRoutingIds = pcGetsenderRoutingId(this)!=null;
    boolean compareSenderRoutingIdTypes = compareSenderRoutingIds
      && !StringUtil.isNullEmptyOrBlank(pcGetsenderRoutingIdType(this));

    boolean compareReceiverRoutingIds = pcGetreceiverRoutingId(this)!=null;
    boolean compareReceiverRoutingIdTypes = compareReceiverRoutingIds &&
      !StringUtil.isNullEmptyOrBlank(pcGetreceiverRoutingIdType(this));

    return runEdiDuplicateCheckQuery(compareSenderRoutingIds,
      compareSenderRoutingIdTypes,
      compareReceiverRoutingIds,
      compareReceiverRoutingIdTypes);

  }

  /**
   * Method runEdiDuplicateCheckQuery
   *
   * constructs and executes edi duplicate check query
   *
   * @param compareSenderRoutingId
   * @param compareSenderRoutingIdType
   * @param compareReceiverRoutingId
   * @param compareReceiverRoutingType
   * @return <code>boolean</code> indicating if a duplicate EdiControlId was found
   */
  private boolean runEdiDuplicateCheckQuery(boolean compareSenderRoutingId,
                   boolean compareSenderRoutingIdType,
                   boolean compareReceiverRoutingId,
                   boolean compareReceiverRoutingType) {

    // construct query
    StringBuilder sb = new StringBuilder(200);
    sb.append("select m.oid from Messages m");
    // The message itself and rejected messages never count as duplicates.
    sb.append(" where m.EdiControlId=?")
      .append(" and m.SenderPartyID=? and m.ReceiverPartyID=?")
      .append(" and m.CoreId<>? and m.CurrentStateType<>'Rejected'");
    if (compareSenderRoutingId) {
      sb.append(" and m.SenderRoutingID=?");
      if (compareSenderRoutingIdType) {
        sb.append(" and m.SenderRoutingIDType=?");
      }
    }
    if (compareReceiverRoutingId) {
      sb.append(" and m.ReceiverRoutingID=?");
      if (compareReceiverRoutingType) {
        sb.append(" and m.ReceiverRoutingIdType=?");
      }
    }

    // add any core ids that should be ignored
    Set<String> coreIdsToIgnore = getCoreIdsToIgnore();
    int size = coreIdsToIgnore.size();
    if (coreIdsToIgnore.size() > 0) {
      // One placeholder per ignored CoreId, so three ids give " and m.CoreId not in(?, ?, ?)". The
      // clause is left out for an empty set because "in()" with nothing inside is not valid SQL.
      sb.append(" and m.CoreId not in(");
      for (int i = 0; i < size; i++) {
        if (i > 0)
          sb.append(", ");
        sb.append("?");
      }
      sb.append(")");
    }

    // execute query, wrapped in try/catch deadlock retry loop
    String sql = sb.toString();

    // retry the query as long as the database reports a deadlock
    for (;;) {
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet results = null;
      try {
        conn = PersistenceUtil.getConnection(getEntityManager());
        stmt = conn.prepareStatement(sql);
        int index = 1;
        // Bind order must follow the append order above exactly: EdiControlId, sender party,
        // receiver party, own CoreId, then each routing id and type only under the same flags that
        // added its placeholder, then the ignored CoreIds. If a flag is tested differently here
        // than in the SQL builder, every later parameter lands in the wrong slot.
        stmt.setString(index++, pcGetediControlId(this));
        stmt.setString(index++, pcGetsenderPartyId(this));
        stmt.setString(index++, pcGetreceiverPartyId(this));
        stmt.setString(index++, pcGetcoreId(this));
        if (compareSenderRoutingId) {
          stmt.setString(index++, pcGetsenderRoutingId(this));
          if (compareSenderRoutingIdType) {
            stmt.setString(index++, pcGetsenderRoutingIdType(this));
          }
        }
        if (compareReceiverRoutingId) {
          stmt.setString(index++, pcGetreceiverRoutingId(this));
          if (compareReceiverRoutingType) {
            stmt.setString(index++, pcGetreceiverRoutingIdType(this));
          }
        }
        // Set iteration order does not matter, since every placeholder in the IN list is
        // equivalent. The count must match the size used to build the list.
        for (String aCoreId : coreIdsToIgnore) {
          stmt.setString(index++, aCoreId);
        }
        if (logger.isDebugEnabled()) {
          logger.debug("Executing query: " + stmt.toString());
        }
        results = stmt.executeQuery();

        // determine if result set is emtpty
        boolean resultSetNotEmpty = results.next();

        if (logger.isDebugEnabled()) {
          logger.debug("Query returned "
            + (resultSetNotEmpty ? "non-" : "")
            + "empty result set");
        }

        // if result set is empty, then there is no duplicate
        return resultSetNotEmpty;
      }
      catch (Exception e) {
        if (e.getMessage() != null && e.getMessage().toLowerCase().contains("deadlock")) {

          /*
           * Do nothing, loop will retry
           */
          logger.warn("Deadlock detected during query for duplicate control id.  Retrying");
        }
        else {
          throw new UserException("Error querying for duplicate control id", e);
        }
      } finally {
        // Runs on every pass, including the successful return, so each retry opens a fresh
        // connection and statement and none stay open.
        GIDBUtil.close(results);
        GIDBUtil.close(stmt);
        GIDBUtil.close(conn);
      }
    } // end retry loop

  }

  /**
   * Method getCoreIdsToIgnore
   *
   * It returns a set of core ids for messages that should not be considered for a dup check.
   * Its used by hasEdiControlIdDuplicates() to build the dup check query
   *
   * @return <code>Set<String></code> a set of coreids to exclude from the duplicate check query
   */
  protected Set<String> getCoreIdsToIgnore() {
    // A set, so a CoreId found both as a resubmission relative and as a split sibling is bound
    // only once.
    Set<String> coreIds = new HashSet<String>();

    coreIds.addAll(getResubmittingMessageCoreIds());
    coreIds.addAll(getSplitSiblingMessageCoreIds());

    return coreIds;
  }

  /**
   * Method getResubmittingMessageCoreIds
   *
   * If message is resubmitted, get CoreId of resubmitting message
   * if resubmitting, get CoreIds of resubmitted messages
   * if resubmitting is parent, get CoreIds of siblings
   *
   * @return <code>Set<String></code> A set of coreIds
   */
  protected Set<String>getResubmittingMessageCoreIds() {

    Set<String> coreIds = new HashSet<String>();
    ResubmittedMessageState state = (ResubmittedMessageState) getState("Resubmitted");
    // A message that was never resubmitted has nothing to ignore.
    if (state==null) return coreIds;

    // get core id of resubmitting message
    Message resubmittingMessage = state.getResubmittingMessage();
    // The resubmitting message is excluded, together with the messages it resubmitted and, when it
    // is a parent, all of its children.
    coreIds.add(resubmittingMessage.getCoreId());
    ResubmittingMessageState resubmittingState =
      (ResubmittingMessageState) resubmittingMessage.getState("Resubmitting");

    // get core ids of resubmitted messages
    coreIds.addAll(resubmittingState.getResubmittedMessages());

    // if resubmitting message is parent, get siblings
    ParentMessageState parentState =
      (ParentMessageState) resubmittingMessage.getState("Parent");
    if (parentState==null) return coreIds;
    List siblings = parentState.getChildren();
    for (final Iterator it3 = siblings.iterator(); it3.hasNext();) {
      Message aSibling = (Message) it3.next();
      coreIds.add(aSibling.getCoreId());
    }
    return coreIds;
  }

  /**
   *
   * Method getSplitSiblingMessageCoreIds
   *
   * If this is a split message, get CoreIds of siblings
   *
   * @return <code>Set<String></code> A set of siblings
   */
  protected Set<String>getSplitSiblingMessageCoreIds() {
    Set<String> coreIds = new HashSet<String>();

    // Detemine if a PathMetadata edisplitter=child element exists in metadata, if
    // not return empty id set.
    // Get reference to ChildMessageState, if not return empty id set
    // Get reference to Parent message, if not return empty id set
    // Get reference to ParntMessageState, if not return empty id set
    // Get list of siblings and add them to the id set

    String edisplitter = getMetadata("edisplitter");
    // if this is not a split child, return the empty set
    if (!"child".equalsIgnoreCase(edisplitter)) {
      return coreIds;
    }

    // The equalsIgnoreCase check above is called on the constant, so missing metadata simply means
    // "not a split child".
    ChildMessageState childState = (ChildMessageState) getState("Child");
    if (childState==null) return coreIds;

    Message parent = childState.getParent();
    if (parent==null) return coreIds;

    ParentMessageState parentState = (ParentMessageState) parent.getState("Parent");
    if (parentState==null) return coreIds;

    List siblings = parentState.getChildren();
    for (final Iterator it3 = siblings.iterator(); it3.hasNext();) {
      Message aSibling = (Message) it3.next();
      coreIds.add(aSibling.getCoreId());
    }

    return coreIds;
  }

  /**
   * true if the objects share the same coreId.
   *
   * @param o an object
   * @return true if the objects share the same coreId.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Message)) return false;

    final Message message = (Message) o;

    // Equality and hashCode both use only coreId, so two loaded copies of the same message are
    // equal and hash alike. coreId must be non-null for either method to work.
    return this.pcGetcoreId(this).equals(message.pcGetcoreId(message));

  }

  /**
   * hashcode based on the hashcode of the coreid.
   *
   * @return the coreid hashCode..
   */
  public int hashCode() {
    return this.pcGetcoreId(this).hashCode();
  }


  public boolean isContentDirty() {
    return contentDirty;
  }

  public void setContentDirty(boolean contentDirty) {
    this.contentDirty = contentDirty;
  }

  /**
   * Marker to determine if this message was generated from Test Manager.
   *
   * @return boolean
   */
  public boolean isTestCollaborationMessage()
  {
    return(isTestCollaborationMessage);
  }

  /**
   * Sets the isTestCollaborationMessage flag.
   *
   * @param bool boolean
   */
  public void setTestCollaborationMessage(boolean bool)
  {
    isTestCollaborationMessage = bool;
  }


  /**
   * Method getTransientProductionExchange
   *
   * Returns the production exchange point that is held only in memory
   * and not persisted.
   *
   * @return ExchangePoint
   */
  public ExchangePoint getTransientProductionExchange() {
    return transientProductionExchange;
  }

  /**
   * Method setTransientProductionExchange
   *
   * Sets the production exchange point that is held only in memory.
   *
   * @param transientProductionExchange
   */
  public void setTransientProductionExchange(ExchangePoint transientProductionExchange) {
    this.transientProductionExchange = transientProductionExchange;
  }


  /**
   * Returns the producedCount.
   *
   * @return int
   */
  public int getProducedCount()
  {
    return pcGetproducedCount(this);
  }

  /**
   * Sets the producedCount.
   *
   * @param producedCount The producedCount to set
   */
  void setProducedCount(int producedCount)
  {
      pcSetproducedCount(this,producedCount);
  }

  /**
   * Returns the resubmitCount.
   *
   * @return int
   */
  public int getResubmitCount()
  {
    return pcGetresubmitCount(this);
  }

  /**
   * Sets the resubmitCount.
   *
   * @param resubmitCount The resubmitCount to set
   */
  void setResubmitCount(int resubmitCount)
  {
      pcSetresubmitCount(this,resubmitCount);
  }


  /**
   * Returns the originationTime.
   *
   * @return long
   */
  public long getOriginationTime()
  {
    return pcGetoriginationTime(this);
  }

  /**
   * Sets the originationTime.
   *
   * @param originationTime The originationTime to set
   */
  public void setOriginationTime(long originationTime)
  {
      pcSetoriginationTime(this,originationTime);
  }

  /**
   * Returns the deliveredTime.
   *
   * @return long
   */
  public long getDeliveredTime()
  {
    return pcGetdeliveredTime(this);
  }

  /**
   * Sets the deliveredTime.
   *
   * @param deliveredTime The deliveredTime to set
   */
  void setDeliveredTime(long deliveredTime)
  {
      pcSetdeliveredTime(this,deliveredTime);
  }


  /**
   * Returns the expirationTime.
   *
   * @return long
   */
  public long getExpirationTime()
  {
    setExpirationTime(pcGetexpirationTime(this));
    return pcGetexpirationTime(this);
  }
	// Metadata key under which the minimum expiration time is kept as a string.
	protected static final String MIN_EXPIRATION_TIME_FIELD = "MinimumExpirationTime";

	/** This field stores the ID of the {@page ServerExchangePoint} where the message was consumed from.
	 */
	public static final String SENDER_SERVER_EXCHANGE_POINT_FIELD = "SenderServerExchangePoint";
	
	// Metadata key for the connection id, also read from the referenced message.
	public static final String B2BI_CONNECTION_ID = "B2BiConnectionId";
		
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

    // Copies the listed absolute field indices from another instance. Both instances must share
    // the same state manager and it must be non-null. Two unmanaged instances pass the first check
    // and then fail with IllegalStateException.
    public void pcCopyFields(Object other, int[] indices) {
        Message source = (Message) other;
        // Checked before the null test, so a mismatch reports IllegalArgumentException even when
        // one side is unmanaged.
        if (source.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(source, indices[i]);
        }
    }

    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    // The dirty check runs before isDirty so the state manager can notice field changes made
    // without the setters below.
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        StateManager stateManager = pcStateManager;
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    // Unmanaged instances report the raw jpaVersion, boxed. Managed ones report whatever the state
    // manager tracks.
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    // Synchronized so two threads cannot attach managers at once. An existing manager decides what
    // replaces it and may return itself or throw. Only an unmanaged instance takes the argument
    // directly.
    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(stateManager);
            return;
        }
        pcStateManager = stateManager;
    }

    // Never supported for this class; both overloads always throw.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    // 22 must stay equal to the local index of jpaId used in pcGetjpaId and pcSetjpaId. Otherwise
    // the identity value lands in another field.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        LongId id = (LongId) objectId;
        consumer.storeLongField(22 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        jpaId = ((LongId) objectId).getId();
    }

    // The argument must be a String or the cast fails. The id is built from that string form
    // against the cached class.
    public Object pcNewObjectIdInstance(Object objectId) {
        return new LongId(class$Lcom$elronor$collaboration$Message != null
                ? class$Lcom$elronor$collaboration$Message
                : (class$Lcom$elronor$collaboration$Message = class$("com.elronor.collaboration.Message")),
                (String) objectId);
    }

    // Wraps the current jpaId, which is 0 for a new instance until a value is generated.
    public Object pcNewObjectIdInstance() {
        return new LongId(class$Lcom$elronor$collaboration$Message != null
                ? class$Lcom$elronor$collaboration$Message
                : (class$Lcom$elronor$collaboration$Message = class$("com.elronor.collaboration.Message")),
                jpaId);
    }

    // Managed field accessors; field indices are relative to pcInheritedFieldCount.

    private static final List pcGetallStates(Message _this) {
        // With no state manager the instance is transient or detached, so the field is read
        // directly and lazy loading never happens.
        if (_this.pcStateManager == null) {
            return _this.allStates;
        }
        // Lets the state manager load a lazy field before it is read.
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return _this.allStates;
    }

    private static final void pcSetallStates(Message _this, List val) {
        if (_this.pcStateManager == null) {
            _this.allStates = val;
            return;
        }
        // When managed, the field is not written here. The state manager receives the old and new
        // values and decides the assignment and dirty tracking.
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 0,
            _this.allStates, val, 0);
    }

    private static final int pcGetbinaryCollaborationHashCode(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.binaryCollaborationHashCode;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return _this.binaryCollaborationHashCode;
    }

    private static final void pcSetbinaryCollaborationHashCode(Message _this, int val) {
        if (_this.pcStateManager == null) {
            _this.binaryCollaborationHashCode = val;
            return;
        }
        _this.pcStateManager.settingIntField(_this, pcInheritedFieldCount + 1,
            _this.binaryCollaborationHashCode, val, 0);
    }

    private static final ExchangePoint pcGetconsumptionExchangePoint(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.consumptionExchangePoint;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return _this.consumptionExchangePoint;
    }

    private static final void pcSetconsumptionExchangePoint(Message _this, ExchangePoint val) {
        if (_this.pcStateManager == null) {
            _this.consumptionExchangePoint = val;
            return;
        }
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 2,
            _this.consumptionExchangePoint, val, 0);
    }

    private static final String pcGetconsumptionFilename(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.consumptionFilename;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return _this.consumptionFilename;
    }

    private static final void pcSetconsumptionFilename(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.consumptionFilename = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 3,
            _this.consumptionFilename, val, 0);
    }

    private static final String pcGetconsumptionUrl(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.consumptionUrl;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return _this.consumptionUrl;
    }

    private static final void pcSetconsumptionUrl(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.consumptionUrl = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 4,
            _this.consumptionUrl, val, 0);
    }

    private static final String pcGetcontentMimeType(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.contentMimeType;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return _this.contentMimeType;
    }

    private static final void pcSetcontentMimeType(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.contentMimeType = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 5,
            _this.contentMimeType, val, 0);
    }

    private static final String pcGetcoreId(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.coreId;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return _this.coreId;
    }

    private static final void pcSetcoreId(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.coreId = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 6,
            _this.coreId, val, 0);
    }

    private static final String pcGetcurrentMessageId(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.currentMessageId;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return _this.currentMessageId;
    }

    private static final void pcSetcurrentMessageId(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.currentMessageId = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 7,
            _this.currentMessageId, val, 0);
    }

    private static final PackagingMessageState pcGetcurrentPackagingState(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.currentPackagingState;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return _this.currentPackagingState;
    }

    private static final void pcSetcurrentPackagingState(Message _this, PackagingMessageState val) {
        if (_this.pcStateManager == null) {
            _this.currentPackagingState = val;
            return;
        }
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 8,
            _this.currentPackagingState, val, 0);
    }

    private static final MessageState pcGetcurrentState(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.currentState;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return _this.currentState;
    }

    private static final void pcSetcurrentState(Message _this, MessageState val) {
        if (_this.pcStateManager == null) {
            _this.currentState = val;
            return;
        }
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 9,
            _this.currentState, val, 0);
    }

    private static final String pcGetcurrentStateType(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.currentStateType;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 10);
        return _this.currentStateType;
    }

    private static final void pcSetcurrentStateType(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.currentStateType = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 10,
            _this.currentStateType, val, 0);
    }

    private static final Set pcGetcustomData(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.customData;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 11);
        return _this.customData;
    }

    private static final void pcSetcustomData(Message _this, Set val) {
        if (_this.pcStateManager == null) {
            _this.customData = val;
            return;
        }
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 11,
            _this.customData, val, 0);
    }

    private static final long pcGetdeliveredTime(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.deliveredTime;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 12);
        return _this.deliveredTime;
    }

    private static final void pcSetdeliveredTime(Message _this, long val) {
        if (_this.pcStateManager == null) {
            _this.deliveredTime = val;
            return;
        }
        _this.pcStateManager.settingLongField(_this, pcInheritedFieldCount + 12,
            _this.deliveredTime, val, 0);
    }

    private static final String pcGetdirection(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.direction;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 13);
        return _this.direction;
    }

    private static final void pcSetdirection(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.direction = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 13,
            _this.direction, val, 0);
    }

    private static final String pcGetdmzZone(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.dmzZone;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 14);
        return _this.dmzZone;
    }

    private static final void pcSetdmzZone(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.dmzZone = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 14,
            _this.dmzZone, val, 0);
    }

    private static final String pcGetdocumentClass(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.documentClass;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 15);
        return _this.documentClass;
    }

    private static final void pcSetdocumentClass(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.documentClass = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 15,
            _this.documentClass, val, 0);
    }

    private static final boolean pcGetduplicate(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.duplicate;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 16);
        return _this.duplicate;
    }

    private static final void pcSetduplicate(Message _this, boolean val) {
        if (_this.pcStateManager == null) {
            _this.duplicate = val;
            return;
        }
        _this.pcStateManager.settingBooleanField(_this, pcInheritedFieldCount + 16,
            _this.duplicate, val, 0);
    }

    private static final String pcGetediControlId(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.ediControlId;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 17);
        return _this.ediControlId;
    }

    private static final void pcSetediControlId(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.ediControlId = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 17,
            _this.ediControlId, val, 0);
    }

    private static final List pcGetevents(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.events;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 18);
        return _this.events;
    }

    private static final void pcSetevents(Message _this, List val) {
        if (_this.pcStateManager == null) {
            _this.events = val;
            return;
        }
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 18,
            _this.events, val, 0);
    }

    private static final long pcGetexpirationTime(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.expirationTime;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 19);
        return _this.expirationTime;
    }

    private static final void pcSetexpirationTime(Message _this, long val) {
        if (_this.pcStateManager == null) {
            _this.expirationTime = val;
            return;
        }
        _this.pcStateManager.settingLongField(_this, pcInheritedFieldCount + 19,
            _this.expirationTime, val, 0);
    }

    private static final String pcGetintegrationId(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.integrationId;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 20);
        return _this.integrationId;
    }

    private static final void pcSetintegrationId(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.integrationId = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 20,
            _this.integrationId, val, 0);
    }

    private static final boolean pcGetisChild(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.isChild;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 21);
        return _this.isChild;
    }

    private static final void pcSetisChild(Message _this, boolean val) {
        if (_this.pcStateManager == null) {
            _this.isChild = val;
            return;
        }
        _this.pcStateManager.settingBooleanField(_this, pcInheritedFieldCount + 21,
            _this.isChild, val, 0);
    }

    private static final long pcGetjpaId(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.jpaId;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 22);
        return _this.jpaId;
    }

    private static final void pcSetjpaId(Message _this, long val) {
        if (_this.pcStateManager == null) {
            _this.jpaId = val;
            return;
        }
        _this.pcStateManager.settingLongField(_this, pcInheritedFieldCount + 22,
            _this.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.jpaVersion;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 23);
        return _this.jpaVersion;
    }

    // Only the unmanaged path marks the version as initialised. A managed version change goes
    // through the state manager like any other field.
    private static final void pcSetjpaVersion(Message _this, int val) {
        if (_this.pcStateManager == null) {
            _this.jpaVersion = val;
            _this.pcVersionInit = true;
            return;
        }
        _this.pcStateManager.settingIntField(_this, pcInheritedFieldCount + 23,
            _this.jpaVersion, val, 0);
    }

    private static final long pcGetoriginationTime(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.originationTime;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 24);
        return _this.originationTime;
    }

  // Every pcSet method follows this pattern. With no state manager it assigns directly. Otherwise
  // it hands the old and new value to the state manager, which performs the assignment and records
  // the change. Bypassing it leaves the change unflushed.
  private static final void pcSetoriginationTime(Message message, long originationTime) {
    if (message.pcStateManager == null) {
      message.originationTime = originationTime;
      return;
    }
    message.pcStateManager.settingLongField(message, pcInheritedFieldCount + 24, message.originationTime,
        originationTime, 0);
  }

  // Every pcGet method follows this pattern. With a state manager, accessingField runs first so a
  // lazy or unloaded field can be fetched before the raw value is returned.
  private static final int pcGetproducedCount(Message message) {
    if (message.pcStateManager == null) {
      return message.producedCount;
    }
    // The index must equal the field's alphabetical position. For example, if the superclasses
    // contribute 2 fields, producedCount is reported as 2 + 25 = 27.
    int fieldIndex = pcInheritedFieldCount + 25;
    message.pcStateManager.accessingField(fieldIndex);
    return message.producedCount;
  }

  private static final void pcSetproducedCount(Message message, int producedCount) {
    if (message.pcStateManager == null) {
      message.producedCount = producedCount;
      return;
    }
    message.pcStateManager.settingIntField(message, pcInheritedFieldCount + 25, message.producedCount,
        producedCount, 0);
  }

  private static final String pcGetproductionFilename(Message message) {
    if (message.pcStateManager == null) {
      return message.productionFilename;
    }
    int fieldIndex = pcInheritedFieldCount + 26;
    message.pcStateManager.accessingField(fieldIndex);
    return message.productionFilename;
  }

  private static final void pcSetproductionFilename(Message message, String productionFilename) {
    if (message.pcStateManager == null) {
      message.productionFilename = productionFilename;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 26, message.productionFilename,
        productionFilename, 0);
  }

  private static final String pcGetproductionUrl(Message message) {
    if (message.pcStateManager == null) {
      return message.productionUrl;
    }
    int fieldIndex = pcInheritedFieldCount + 27;
    message.pcStateManager.accessingField(fieldIndex);
    return message.productionUrl;
  }

  private static final void pcSetproductionUrl(Message message, String productionUrl) {
    if (message.pcStateManager == null) {
      message.productionUrl = productionUrl;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 27, message.productionUrl,
        productionUrl, 0);
  }

  private static final Party pcGetreceiverParty(Message message) {
    if (message.pcStateManager == null) {
      return message.receiverParty;
    }
    int fieldIndex = pcInheritedFieldCount + 28;
    message.pcStateManager.accessingField(fieldIndex);
    return message.receiverParty;
  }

  private static final void pcSetreceiverParty(Message message, Party receiverParty) {
    if (message.pcStateManager == null) {
      message.receiverParty = receiverParty;
      return;
    }
    message.pcStateManager.settingObjectField(message, pcInheritedFieldCount + 28, message.receiverParty,
        receiverParty, 0);
  }

  private static final String pcGetreceiverPartyId(Message message) {
    if (message.pcStateManager == null) {
      return message.receiverPartyId;
    }
    int fieldIndex = pcInheritedFieldCount + 29;
    message.pcStateManager.accessingField(fieldIndex);
    return message.receiverPartyId;
  }

  private static final void pcSetreceiverPartyId(Message message, String receiverPartyId) {
    if (message.pcStateManager == null) {
      message.receiverPartyId = receiverPartyId;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 29, message.receiverPartyId,
        receiverPartyId, 0);
  }

  private static final String pcGetreceiverRoutingId(Message message) {
    if (message.pcStateManager == null) {
      return message.receiverRoutingId;
    }
    int fieldIndex = pcInheritedFieldCount + 30;
    message.pcStateManager.accessingField(fieldIndex);
    return message.receiverRoutingId;
  }

  private static final void pcSetreceiverRoutingId(Message message, String receiverRoutingId) {
    if (message.pcStateManager == null) {
      message.receiverRoutingId = receiverRoutingId;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 30, message.receiverRoutingId,
        receiverRoutingId, 0);
  }

  private static final String pcGetreceiverRoutingIdType(Message message) {
    if (message.pcStateManager == null) {
      return message.receiverRoutingIdType;
    }
    int fieldIndex = pcInheritedFieldCount + 31;
    message.pcStateManager.accessingField(fieldIndex);
    return message.receiverRoutingIdType;
  }

  private static final void pcSetreceiverRoutingIdType(Message message, String receiverRoutingIdType) {
    if (message.pcStateManager == null) {
      message.receiverRoutingIdType = receiverRoutingIdType;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 31, message.receiverRoutingIdType,
        receiverRoutingIdType, 0);
  }

  private static final Message pcGetrefToMessage(Message message) {
    if (message.pcStateManager == null) {
      return message.refToMessage;
    }
    int fieldIndex = pcInheritedFieldCount + 32;
    message.pcStateManager.accessingField(fieldIndex);
    return message.refToMessage;
  }

  private static final void pcSetrefToMessage(Message message, Message refToMessage) {
    if (message.pcStateManager == null) {
      message.refToMessage = refToMessage;
      return;
    }
    message.pcStateManager.settingObjectField(message, pcInheritedFieldCount + 32, message.refToMessage,
        refToMessage, 0);
  }

  private static final String pcGetrestartId(Message message) {
    if (message.pcStateManager == null) {
      return message.restartId;
    }
    int fieldIndex = pcInheritedFieldCount + 33;
    message.pcStateManager.accessingField(fieldIndex);
    return message.restartId;
  }

  private static final void pcSetrestartId(Message message, String restartId) {
    if (message.pcStateManager == null) {
      message.restartId = restartId;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 33, message.restartId, restartId, 0);
  }

  private static final int pcGetresubmitCount(Message message) {
    if (message.pcStateManager == null) {
      return message.resubmitCount;
    }
    int fieldIndex = pcInheritedFieldCount + 34;
    message.pcStateManager.accessingField(fieldIndex);
    return message.resubmitCount;
  }

  private static final void pcSetresubmitCount(Message message, int resubmitCount) {
    if (message.pcStateManager == null) {
      message.resubmitCount = resubmitCount;
      return;
    }
    message.pcStateManager.settingIntField(message, pcInheritedFieldCount + 34, message.resubmitCount,
        resubmitCount, 0);
  }

  private static final ResubmitInfo pcGetresubmitInfo(Message message) {
    if (message.pcStateManager == null) {
      return message.resubmitInfo;
    }
    int fieldIndex = pcInheritedFieldCount + 35;
    message.pcStateManager.accessingField(fieldIndex);
    return message.resubmitInfo;
  }

  private static final void pcSetresubmitInfo(Message message, ResubmitInfo resubmitInfo) {
    if (message.pcStateManager == null) {
      message.resubmitInfo = resubmitInfo;
      return;
    }
    message.pcStateManager.settingObjectField(message, pcInheritedFieldCount + 35, message.resubmitInfo,
        resubmitInfo, 0);
  }

  private static final Set pcGetresubmitMetadata(Message message) {
    if (message.pcStateManager == null) {
      return message.resubmitMetadata;
    }
    int fieldIndex = pcInheritedFieldCount + 36;
    message.pcStateManager.accessingField(fieldIndex);
    return message.resubmitMetadata;
  }

  private static final void pcSetresubmitMetadata(Message message, Set resubmitMetadata) {
    if (message.pcStateManager == null) {
      message.resubmitMetadata = resubmitMetadata;
      return;
    }
    message.pcStateManager.settingObjectField(message, pcInheritedFieldCount + 36, message.resubmitMetadata,
        resubmitMetadata, 0);
  }

  private static final Party pcGetsenderParty(Message message) {
    if (message.pcStateManager == null) {
      return message.senderParty;
    }
    int fieldIndex = pcInheritedFieldCount + 37;
    message.pcStateManager.accessingField(fieldIndex);
    return message.senderParty;
  }

  private static final void pcSetsenderParty(Message message, Party senderParty) {
    if (message.pcStateManager == null) {
      message.senderParty = senderParty;
      return;
    }
    message.pcStateManager.settingObjectField(message, pcInheritedFieldCount + 37, message.senderParty, senderParty,
        0);
  }

  private static final String pcGetsenderPartyId(Message message) {
    if (message.pcStateManager == null) {
      return message.senderPartyId;
    }
    int fieldIndex = pcInheritedFieldCount + 38;
    message.pcStateManager.accessingField(fieldIndex);
    return message.senderPartyId;
  }

  private static final void pcSetsenderPartyId(Message message, String senderPartyId) {
    if (message.pcStateManager == null) {
      message.senderPartyId = senderPartyId;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 38, message.senderPartyId,
        senderPartyId, 0);
  }

  private static final String pcGetsenderRoutingId(Message message) {
    if (message.pcStateManager == null) {
      return message.senderRoutingId;
    }
    int fieldIndex = pcInheritedFieldCount + 39;
    message.pcStateManager.accessingField(fieldIndex);
    return message.senderRoutingId;
  }

  private static final void pcSetsenderRoutingId(Message message, String senderRoutingId) {
    if (message.pcStateManager == null) {
      message.senderRoutingId = senderRoutingId;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 39, message.senderRoutingId,
        senderRoutingId, 0);
  }

  private static final String pcGetsenderRoutingIdType(Message message) {
    if (message.pcStateManager == null) {
      return message.senderRoutingIdType;
    }
    int fieldIndex = pcInheritedFieldCount + 40;
    message.pcStateManager.accessingField(fieldIndex);
    return message.senderRoutingIdType;
  }

  private static final void pcSetsenderRoutingIdType(Message message, String senderRoutingIdType) {
    if (message.pcStateManager == null) {
      message.senderRoutingIdType = senderRoutingIdType;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 40, message.senderRoutingIdType,
        senderRoutingIdType, 0);
  }

  private static final int pcGettype(Message message) {
    if (message.pcStateManager == null) {
      return message.type;
    }
    int fieldIndex = pcInheritedFieldCount + 41;
    message.pcStateManager.accessingField(fieldIndex);
    return message.type;
  }

  private static final void pcSettype(Message message, int type) {
    if (message.pcStateManager == null) {
      message.type = type;
      return;
    }
    message.pcStateManager.settingIntField(message, pcInheritedFieldCount + 41, message.type, type, 0);
  }

  // Returns TRUE or FALSE when the answer is known, and null when it cannot be decided. Callers
  // must handle all three results.
  public Boolean pcIsDetached() {
    if (pcStateManager != null) {
      if (pcStateManager.isDetached()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
    // A real detached-state token means the object was detached. The DESERIALIZED marker alone
    // does not prove it.
    if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
      return Boolean.TRUE;
    }
    // A nonzero version only comes from an earlier load or flush, so the object is treated as
    // detached rather than new.
    if (jpaVersion != 0) {
      return Boolean.TRUE;
    }
    // Covers the case where the version was initialized but the value is still 0.
    if (pcVersionInit) {
      return Boolean.TRUE;
    }
    // detachment state cannot be determined
    return null;
  }

  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object pcDetachedState) {
    this.pcDetachedState = pcDetachedState;
  }

  // Fields are read in the same order writeExternal writes them.
  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // Subclass hook that must mirror pcWriteUnmanaged. It runs before the managed fields, matching
    // the write order.
    pcReadUnmanaged(input);
    // These two reads match the detached state and the state-manager slot that writeExternal
    // writes. Without a state manager that slot is written as null.
    pcSetDetachedState(input.readObject());
    pcReplaceStateManager((StateManager) input.readObject());
    allStates = (List) input.readObject();
    // After each collection or mutable field is restored (indexes 0, 11, 18, 35 and 36), the state
    // manager is told, by that field's index, that it came from the stream. Other fields need no
    // such call.
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(0);
    }
    binaryCollaborationHashCode = input.readInt();
    consumptionExchangePoint = (ExchangePoint) input.readObject();
    consumptionFilename = (String) input.readObject();
    consumptionUrl = (String) input.readObject();
    contentMimeType = (String) input.readObject();
    coreId = (String) input.readObject();
    currentMessageId = (String) input.readObject();
    currentPackagingState = (PackagingMessageState) input.readObject();
    currentState = (MessageState) input.readObject();
    currentStateType = (String) input.readObject();
    customData = (Set) input.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(11);
    }
    deliveredTime = input.readLong();
    direction = (String) input.readObject();
    dmzZone = (String) input.readObject();
    documentClass = (String) input.readObject();
    duplicate = input.readBoolean();
    ediControlId = (String) input.readObject();
    events = (List) input.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(18);
    }
    expirationTime = input.readLong();
    integrationId = (String) input.readObject();
    isChild = input.readBoolean();
    // jpaId and jpaVersion are restored with the rest of the fields, so a deserialized copy still
    // has the key and version that pcIsDetached checks.
    jpaId = input.readLong();
    jpaVersion = input.readInt();
    originationTime = input.readLong();
    producedCount = input.readInt();
    productionFilename = (String) input.readObject();
    productionUrl = (String) input.readObject();
    receiverParty = (Party) input.readObject();
    receiverPartyId = (String) input.readObject();
    receiverRoutingId = (String) input.readObject();
    receiverRoutingIdType = (String) input.readObject();
    refToMessage = (Message) input.readObject();
    restartId = (String) input.readObject();
    resubmitCount = input.readInt();
    resubmitInfo = (ResubmitInfo) input.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(35);
    }
    resubmitMetadata = (Set) input.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(36);
    }
    senderParty = (Party) input.readObject();
    senderPartyId = (String) input.readObject();
    senderRoutingId = (String) input.readObject();
    senderRoutingIdType = (String) input.readObject();
    type = input.readInt();
  }

  protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {}

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    // Unmanaged data goes first so readExternal can consume it before anything else.
    pcWriteUnmanaged(output);
    if (pcStateManager != null) {
      // When the state manager serializes the detached form itself, none of the fields below are
      // written. This method therefore never writes both forms.
      if (pcStateManager.writeDetached(output)) {
        return;
      }
    } else {
      // Writes the detached-state token plus a null placeholder for the state manager, keeping the
      // stream layout that readExternal expects.
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
    }
    // Field order from here must stay identical to readExternal, which reads positionally.
    // Primitives use writeInt, writeLong and writeBoolean, matching the typed reads.
    output.writeObject(allStates);
    output.writeInt(binaryCollaborationHashCode);
    output.writeObject(consumptionExchangePoint);
    output.writeObject(consumptionFilename);
    output.writeObject(consumptionUrl);
    output.writeObject(contentMimeType);
    output.writeObject(coreId);
    output.writeObject(currentMessageId);
    output.writeObject(currentPackagingState);
    output.writeObject(currentState);
    output.writeObject(currentStateType);
    output.writeObject(customData);
    output.writeLong(deliveredTime);
    output.writeObject(direction);
    output.writeObject(dmzZone);
    output.writeObject(documentClass);
    output.writeBoolean(duplicate);
    output.writeObject(ediControlId);
    output.writeObject(events);
    output.writeLong(expirationTime);
    output.writeObject(integrationId);
    output.writeBoolean(isChild);
    output.writeLong(jpaId);
    output.writeInt(jpaVersion);
    output.writeLong(originationTime);
    output.writeInt(producedCount);
    output.writeObject(productionFilename);
    output.writeObject(productionUrl);
    output.writeObject(receiverParty);
    output.writeObject(receiverPartyId);
    output.writeObject(receiverRoutingId);
    output.writeObject(receiverRoutingIdType);
    output.writeObject(refToMessage);
    output.writeObject(restartId);
    output.writeInt(resubmitCount);
    output.writeObject(resubmitInfo);
    output.writeObject(resubmitMetadata);
    output.writeObject(senderParty);
    output.writeObject(senderPartyId);
    output.writeObject(senderRoutingId);
    output.writeObject(senderRoutingIdType);
    output.writeInt(type);
  }

  protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {}
	
    /*
     * Representation of custom data as field/value pairs.
     */
	@Entity
	@DataCache(name="messages")
	@Table(name="CustomData")
	public static class CustomData extends AbstractPersistableObject implements Metadata, PersistenceCapable,
			Externalizable {

		/**
		 * Field-name keys for the name and value parts of a pair.
		 */
		public static final transient String NAME = "name";
		public static final transient String VALUE = "value";

		/*
		 *  OpenJPA internals 
		 */
		@Id
		@Column(name = "OID")
		@GeneratedValue
		private long jpaId;
		@Version		
		@Column(name = "JdoVersion")
		private int jpaVersion;

		/*
		 *  Actual member fields
		 */
		@Column(name = "Name")
		private String name;
		/**
		 * Length 4000 matches the truncation done in the constructor and in setValue.
		 */
		@Column(name = "DataValue", length=4000)
		private String value;
		/**
		 * Persisting custom data also persists its message. The message is loaded only when first
		 * read.
		 */
		@ManyToOne (cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
		@JoinColumn(name = "MessageOID")
		private Message owningMessage;

		/*
		 *  Enhancer metadata, registered with PCRegistry below
		 */
		private static int pcInheritedFieldCount;
		/**
		 * Each name's position is its field index, 0 to 4, in every switch below, in
		 * pcGetManagedFieldCount and in the pcGet and pcSet helpers. Renaming, adding or
		 * reordering a field means updating all of them together with pcFieldTypes and
		 * pcFieldFlags.
		 */
		private static String[] pcFieldNames = {"jpaId", "jpaVersion", "name", "owningMessage", "value"};
		private static Class[] pcFieldTypes = {long.class, int.class,
				CustomData.class$Ljava$lang$String != null ? CustomData.class$Ljava$lang$String
				: (CustomData.class$Ljava$lang$String = class$("java.lang.String")),
				CustomData.class$Lcom$elronor$collaboration$Message != null
				? CustomData.class$Lcom$elronor$collaboration$Message
				: (CustomData.class$Lcom$elronor$collaboration$Message = class$("com.elronor.collaboration.Message")),
				CustomData.class$Ljava$lang$String != null ? CustomData.class$Ljava$lang$String
				: (CustomData.class$Ljava$lang$String = class$("java.lang.String"))};
		/**
		 * One flag per field, in pcFieldNames order.
		 */
		private static byte[] pcFieldFlags = {26, 21, 26, 21, 26};
		private static Class pcPCSuperclass;
		protected transient boolean pcVersionInit;
		protected transient StateManager pcStateManager;
		static Class class$Ljava$lang$String;
		static Class class$Lcom$elronor$collaboration$Message;
		static Class class$Lcom$elronor$collaboration$Message$CustomData;
		private transient Object pcDetachedState;

		static {
			// This must stay below the array initialisers. Static initialisers run in source
			// order, so moving it up would register null arrays.
			PCRegistry.register(class$Lcom$elronor$collaboration$Message$CustomData != null
					? class$Lcom$elronor$collaboration$Message$CustomData
					: (class$Lcom$elronor$collaboration$Message$CustomData = class$("com.elronor.collaboration.Message$CustomData")),
					pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Message$CustomData", new CustomData());
		}
				
		/**
		 * Simple callable constructor 
		 */
		public CustomData (String name, String initialValue) {
			// Leaves the owning message null until setOwningMessage is called.
			this(name, initialValue, null);
		}
		
		/**
		 * 
		 * @param name
		 * @param initialValue
		 * @param owningMessage
		 */
		public CustomData (String name, String initialValue, Message owningMessage) {
			super();		
			this.name = "";
			this.value = "";
			
			// Truncate name
			if (name != null && name.length() > 255) {
				// The warning logs the whole untruncated text.
				logger.warn("name being truncated to 255: " + name);
				name = name.substring(0, 255);
			}
			
			// Truncate value
			if (initialValue != null && initialValue.length() > 4000) {
				logger.warn("initialValue being truncated to 4000: " + initialValue);
				initialValue = initialValue.substring(0, 4000); 
			}		
			
			this.name = name;
			this.value = initialValue;
			this.owningMessage = owningMessage;
		}
		
		/*
		 * Getters and setters
		 */
		public long getJpaId() {
			// Getters go through the pc helpers so a managed instance reports the field access to
			// its state manager before the value is returned.
			return pcGetjpaId(this);
		}
		
		public int getJpaVersion() {
			return pcGetjpaVersion(this);
		}
		
		/**
		 * @return Returns the name.
		 */
		@Override
		public String getName() {
			return pcGetname(this);
		}
		
		/**
		 * @return Returns the value.
		 */
		@Override
		public String getValue() {
			return pcGetvalue(this);
		}
		
		/**
		 * @param val
		 */
		@Override
		public void setValue(String val) {
			// Truncate value.
			if (val != null && val.length() > 4000) {
				logger.warn("newValue being truncated to 4000: " + val);
				val = val.substring(0, 4000); 
			}		
			
			pcSetvalue(this, val);
		}
		
		public Message getOwningMessage() {
			return pcGetowningMessage(this);
		}
		
		public void setOwningMessage(Message owningMessage) {
			pcSetowningMessage(this, owningMessage);
		}
		
		@Override
		public String toString() {
			// Yields "name:value", for example "color:red"; a null part prints as "null".
			return pcGetname(this) + ":" + pcGetvalue(this);
		}

		public int pcGetEnhancementContractVersion() {
			return 2;
		}
		
		/**
		 * Needed by the registration above and by pcNewInstance.
		 */
		public CustomData() {
		}

		/**
		 * Resolves a class by name once and caches it in the static class$ fields. A missing class
		 * becomes NoClassDefFoundError.
		 */
		static Class class$(String className) {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}

		protected void pcClearFields() {
			jpaId = 0L;
			jpaVersion = 0;
			name = null;
			owningMessage = null;
			value = null;
		}

		public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object objectId, boolean clearFields) {
			// The no-argument constructor leaves fields at their defaults unless clearFields nulls
			// them.
			CustomData data = new CustomData();
			if (clearFields) {
				data.pcClearFields();
			}
			data.pcStateManager = pcStateManager;
			// The state manager is attached before the key is copied, so the new instance carries
			// both.
			data.pcCopyKeyFieldsFromObjectId(objectId);
			return data;
		}

		public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clearFields) {
			CustomData data = new CustomData();
			if (clearFields) {
				data.pcClearFields();
			}
			data.pcStateManager = pcStateManager;
			return data;
		}

		protected static int pcGetManagedFieldCount() {
			return 5;
		}

		/**
		 * Loads one field from the state manager into this instance.
		 */
		public void pcReplaceField(int fieldIndex) {
			int localIndex = fieldIndex - pcInheritedFieldCount;
			// Negative or out-of-range indices are rejected rather than ignored.
			if (localIndex < 0) {
				throw new IllegalArgumentException();
			}
			switch (localIndex) {
				case 0:
					jpaId = pcStateManager.replaceLongField(this, fieldIndex);
					return;
				case 1:
					jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
					// Marks the version as loaded even when it is 0; pcIsDetached relies on this.
					pcVersionInit = true;
					return;
				case 2:
					name = pcStateManager.replaceStringField(this, fieldIndex);
					return;
				case 3:
					owningMessage = (Message) pcStateManager.replaceObjectField(this, fieldIndex);
					return;
				case 4:
					value = pcStateManager.replaceStringField(this, fieldIndex);
					return;
				default:
					throw new IllegalArgumentException();
			}
		}

		public void pcReplaceFields(int[] fieldIndices) {
			for (int i = 0; i < fieldIndices.length; i++) {
				pcReplaceField(fieldIndices[i]);
			}
		}

		/**
		 * Hands one field's current value to the state manager.
		 */
		public void pcProvideField(int fieldIndex) {
			int localIndex = fieldIndex - pcInheritedFieldCount;
			if (localIndex < 0) {
				throw new IllegalArgumentException();
			}
			switch (localIndex) {
				case 0:
					pcStateManager.providedLongField(this, fieldIndex, jpaId);
					return;
				case 1:
					pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
					return;
				case 2:
					pcStateManager.providedStringField(this, fieldIndex, name);
					return;
				case 3:
					pcStateManager.providedObjectField(this, fieldIndex, owningMessage);
					return;
				case 4:
					pcStateManager.providedStringField(this, fieldIndex, value);
					return;
				default:
					throw new IllegalArgumentException();
			}
		}

		public void pcProvideFields(int[] fieldIndices) {
			for (int i = 0; i < fieldIndices.length; i++) {
				pcProvideField(fieldIndices[i]);
			}
		}

		protected void pcCopyField(CustomData data, int fieldIndex) {
			int localIndex = fieldIndex - pcInheritedFieldCount;
			if (localIndex < 0) {
				throw new IllegalArgumentException();
			}
			switch (localIndex) {
				case 0:
					jpaId = data.jpaId;
					return;
				case 1:
					jpaVersion = data.jpaVersion;
					return;
				case 2:
					name = data.name;
					return;
				case 3:
					owningMessage = data.owningMessage;
					return;
				case 4:
					value = data.value;
					return;
				default:
					throw new IllegalArgumentException();
			}
		}

		public void pcCopyFields(Object source, int[] fieldIndices) {
			CustomData data = (CustomData) source;
			// Copying is allowed only between instances sharing the same non-null state manager.
			if (data.pcStateManager != pcStateManager) {
				throw new IllegalArgumentException();
			}
			if (pcStateManager == null) {
				throw new IllegalStateException();
			}
			for (int i = 0; i < fieldIndices.length; i++) {
				pcCopyField(data, fieldIndices[i]);
			}
		}

		public Object pcGetGenericContext() {
			if (pcStateManager == null) {
				return null;
			}
			return pcStateManager.getGenericContext();
		}

		@Override
		public Object pcFetchObjectId() {
			if (pcStateManager == null) {
				return null;
			}
			return pcStateManager.fetchObjectId();
		}

		@Override
		public boolean pcIsDeleted() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.isDeleted();
		}

		public boolean pcIsDirty() {
			if (this.pcStateManager == null) {
				return false;
			}
			StateManager pcStateManager = this.pcStateManager;
			// The dirty check runs before isDirty so that changes not yet reported are counted.
			RedefinitionHelper.dirtyCheck(pcStateManager);
			return pcStateManager.isDirty();
		}

		public boolean pcIsNew() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.isNew();
		}

		public boolean pcIsPersistent() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.isPersistent();
		}

		public boolean pcIsTransactional() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.isTransactional();
		}

		public boolean pcSerializing() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.serializing();
		}

		public void pcDirty(String fieldName) {
			if (pcStateManager == null) {
				return;
			}
			pcStateManager.dirty(fieldName);
		}

		@Override
		public StateManager pcGetStateManager() {
			return pcStateManager;
		}

		public Object pcGetVersion() {
			// Without a state manager the raw field is returned boxed, so a new instance reports
			// 0.
			if (pcStateManager == null) {
				return new Integer(jpaVersion);
			}
			return pcStateManager.getVersion();
		}

		/**
		 * An existing state manager decides its own replacement. Only a bare instance takes the
		 * argument directly.
		 */
		public synchronized void pcReplaceStateManager(StateManager pcStateManager) throws SecurityException {
			if (this.pcStateManager != null) {
				this.pcStateManager = this.pcStateManager.replaceStateManager(pcStateManager);
				return;
			}
			this.pcStateManager = pcStateManager;
		}

		public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
			throw new InternalException();
		}

		public void pcCopyKeyFieldsToObjectId(Object objectId) {
			throw new InternalException();
		}

		public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
			// objectId must be a LongId; any other id type fails the cast.
			LongId id = (LongId) objectId;
			consumer.storeLongField(0 + pcInheritedFieldCount, id.getId());
		}

		public void pcCopyKeyFieldsFromObjectId(Object objectId) {
			jpaId = ((LongId) objectId).getId();
		}

		/**
		 * key must be a String; the cast fails on anything else.
		 */
		public Object pcNewObjectIdInstance(Object key) {
			return new LongId(class$Lcom$elronor$collaboration$Message$CustomData != null
					? class$Lcom$elronor$collaboration$Message$CustomData
					: (class$Lcom$elronor$collaboration$Message$CustomData = class$("com.elronor.collaboration.Message$CustomData")),
					(String) key);
		}

		public Object pcNewObjectIdInstance() {
			return new LongId(class$Lcom$elronor$collaboration$Message$CustomData != null
					? class$Lcom$elronor$collaboration$Message$CustomData
					: (class$Lcom$elronor$collaboration$Message$CustomData = class$("com.elronor.collaboration.Message$CustomData")),
					jpaId);
		}

		private static final long pcGetjpaId(CustomData data) {
			if (data.pcStateManager == null) {
				return data.jpaId;
			}
			int fieldIndex = pcInheritedFieldCount + 0;
			data.pcStateManager.accessingField(fieldIndex);
			return data.jpaId;
		}

		/**
		 * A detached or new instance just sets the field. A managed one routes the change through
		 * the state manager, which tracks old and new values.
		 */
		private static final void pcSetjpaId(CustomData data, long jpaId) {
			if (data.pcStateManager == null) {
				data.jpaId = jpaId;
				return;
			}
			data.pcStateManager.settingLongField(data, pcInheritedFieldCount + 0, data.jpaId, jpaId, 0);
		}

		private static final int pcGetjpaVersion(CustomData data) {
			if (data.pcStateManager == null) {
				return data.jpaVersion;
			}
			int fieldIndex = pcInheritedFieldCount + 1;
			data.pcStateManager.accessingField(fieldIndex);
			return data.jpaVersion;
		}

		/**
		 * Setting the version directly also marks it as initialised for pcIsDetached.
		 */
		private static final void pcSetjpaVersion(CustomData data, int jpaVersion) {
			if (data.pcStateManager == null) {
				data.jpaVersion = jpaVersion;
				data.pcVersionInit = true;
				return;
			}
			data.pcStateManager.settingIntField(data, pcInheritedFieldCount + 1, data.jpaVersion, jpaVersion, 0);
		}

		private static final String pcGetname(CustomData data) {
			if (data.pcStateManager == null) {
				return data.name;
			}
			int fieldIndex = pcInheritedFieldCount + 2;
			data.pcStateManager.accessingField(fieldIndex);
			return data.name;
		}

		private static final void pcSetname(CustomData data, String name) {
			if (data.pcStateManager == null) {
				data.name = name;
				return;
			}
			data.pcStateManager.settingStringField(data, pcInheritedFieldCount + 2, data.name, name, 0);
		}

		private static final Message pcGetowningMessage(CustomData data) {
			if (data.pcStateManager == null) {
				return data.owningMessage;
			}
			int fieldIndex = pcInheritedFieldCount + 3;
			data.pcStateManager.accessingField(fieldIndex);
			return data.owningMessage;
		}

		private static final void pcSetowningMessage(CustomData data, Message owningMessage) {
			if (data.pcStateManager == null) {
				data.owningMessage = owningMessage;
				return;
			}
			data.pcStateManager.settingObjectField(data, pcInheritedFieldCount + 3, data.owningMessage, owningMessage,
					0);
		}

		private static final String pcGetvalue(CustomData data) {
			if (data.pcStateManager == null) {
				return data.value;
			}
			int fieldIndex = pcInheritedFieldCount + 4;
			data.pcStateManager.accessingField(fieldIndex);
			return data.value;
		}

		private static final void pcSetvalue(CustomData data, String value) {
			if (data.pcStateManager == null) {
				data.value = value;
				return;
			}
			data.pcStateManager.settingStringField(data, pcInheritedFieldCount + 4, data.value, value, 0);
		}

		/**
		 * This answers in three ways. An attached state manager decides. Without one, detached
		 * state other than DESERIALIZED, a nonzero version or an initialised version flag means
		 * detached. Otherwise null means it cannot be told.
		 */
		public Boolean pcIsDetached() {
			if (pcStateManager != null) {
				if (pcStateManager.isDetached()) {
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
			if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
				return Boolean.TRUE;
			}
			if (jpaVersion != 0) {
				return Boolean.TRUE;
			}
			if (pcVersionInit) {
				return Boolean.TRUE;
			}
			return null;
		}

		public Object pcGetDetachedState() {
			return pcDetachedState;
		}

		public void pcSetDetachedState(Object pcDetachedState) {
			this.pcDetachedState = pcDetachedState;
		}

		/**
		 * Reads must keep the exact order writeExternal writes: unmanaged data, detached state,
		 * state manager, id, version, name, owningMessage, value.
		 */
		@Override
		public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
			pcReadUnmanaged(input);
			pcSetDetachedState(input.readObject());
			pcReplaceStateManager((StateManager) input.readObject());
			jpaId = input.readLong();
			jpaVersion = input.readInt();
			name = (String) input.readObject();
			owningMessage = (Message) input.readObject();
			value = (String) input.readObject();
		}

		protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
		}

		@Override
		public void writeExternal(ObjectOutput output) throws IOException {
			pcWriteUnmanaged(output);
			if (pcStateManager != null) {
				// When the state manager writes the detached form itself, nothing more is written
				// here.
				if (pcStateManager.writeDetached(output)) {
					return;
				}
			} else {
				output.writeObject(pcGetDetachedState());
				// The null stands in the state-manager slot so that readExternal's second
				// readObject stays aligned.
				output.writeObject(null);
			}
			output.writeLong(jpaId);
			output.writeInt(jpaVersion);
			output.writeObject(name);
			output.writeObject(owningMessage);
			output.writeObject(value);
		}

		protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
		}
		
	}
}
