package com.elronor.tradingengine.messaging.handler;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageProxy;
import com.elronor.collaboration.ResubmitInfo;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.cluster.failover.FailoverableJob;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OptimisticLockException;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * The MessageHandlerJob represents the processing of the a message within the trading engine.
 * This class moves through various states as it processes the message.
 * 
 */
@Entity
@Table(name = "MessageHandlerJobs")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class MessageHandlerJob extends FailoverableJob implements PersistenceCapable, Externalizable {
	private static Logger logger = Logger.getLogger(MessageHandlerJob.class.getName());

	/**
	 * The message is stored by identity rather than by reference. toExternalForm and
	 * fromExternalForm convert that identity to and from the MessageID column.
	 */
	@Persistent
	@Column(name = "MessageID")
	@Externalizer("toExternalForm")
    @Factory("fromExternalForm")
	public DataStoreIdentity<Message> messageId;

	/**
	 * This is a proxy used to save resources by delaying the creation of a Message from the
	 * database that may not be needed immediately
	 */
	private transient MessageProxy messageProxy;

	/**
	 * This is the Message being processed. It is lazily created from the associated MessageProxy
	 */
	private transient Message message;

	/**
	 * Holds a MessageHandlerState type code. NOT_SET_STATE (-1) means processing has not started,
	 * and getCurrentState then starts the job at the protocol receiver state.
	 */
	@Column(name = "CurrentState")
	public int currentState;

	/**
	 * Constructs a new MessageHandlerJob based for the given Message.
	 * 
	 * @param message The Message to process
	 * @throws IllegalArgumentException if the given message is null or the Message has never been saved
	 */
	public MessageHandlerJob(Message message) {
		this(new MessageProxy(message));
	}
	

	/**
	 * Constructs a new MessageHandlerJob based for the given MessageProxy.
	 * 
	 * @param messageProxy The MessageProxy for the Message to process
	 * @throws IllegalArgumentException if the given messageProxy is null, the Message has never been saved
	 *         or messageProxy.getDataStoreIdentity() returns null
	 */
	public MessageHandlerJob(MessageProxy messageProxy) {
		// Set first because the int default of 0 equals PROTOCOL_RECEIVER_STATE, which would skip
		// initialize and its ResubmitInfo update.
		currentState = MessageHandlerState.NOT_SET_STATE;
		if (messageProxy == null) {
			throw new IllegalArgumentException("MessageProxy cannot be null");
		} else if (messageProxy.getDataStoreIdentity() == null){
			throw new IllegalArgumentException("MessageId cannot be null");
		}

		// Only the identity is persisted. The proxy is transient, and getMessageProxy rebuilds it
		// from messageId when it is missing.
		this.messageId = messageProxy.getDataStoreIdentity();
		this.messageProxy = messageProxy;
	}

	
	/**
	 * Constructs a new MessageHandlerJob for the given messageId.
	 * 
	 * @param messageId
	 * @throws IllegalArgumentException if the given messageId is null
	 */
	public MessageHandlerJob(DataStoreIdentity<Message> messageId) {
		// No proxy is kept here, so the Message is loaded on the first getMessage call.
		currentState = MessageHandlerState.NOT_SET_STATE;
		if (messageId == null) {
			throw new IllegalArgumentException("MessageID cannot be null");
		}
		this.messageId = messageId;
	}
	/**
	 * Constructs an empty MessageHandlerJob.
	 */
	public MessageHandlerJob() {
	}
	
	
	/**
	 * Sets next state for the owner's internal state machine. The job uses its internal state
	 * machine to perform the different tasks of message processing.
	 * 
	 * @param nextState
	 */
	public void setNextState(MessageHandlerState nextState) {
		// getMessage may load the message, so debug logging alone can cause a database read.
		if (logger.isDebugEnabled())
			logger.debug("Setting next state to: " +
					nextState.getClass() + " for message: " +
					getMessage().getCoreId());
		// Only the state's type code is kept. getCurrentState builds a fresh instance on every
		// call, so anything held on nextState itself is not kept.
		nextState.setOwner(this);
		// Goes through the accessor so that, on an attached instance, the state manager tracks the
		// change.
		pcSetcurrentState(this, nextState.getType());
	}
	
	public String toString() {
		return super.toString() + "(" + pcGetcurrentState(this) + ")";
	}
	
	/**
	 * The first call on an unstarted job starts it at the protocol receiver and records that in
	 * the message's ResubmitInfo.
	 */
	protected MessageHandlerState getCurrentState() {
		if (notInitialized()) {
			initialize();
		}
		MessageHandlerState state = MessageHandlerState.createInstance(pcGetcurrentState(this));
		state.setOwner(this);
		return state;
	}

	/**
	 * An existing ResubmitInfo is kept and only its handler state is overwritten; a new one also
	 * captures the message's current state type.
	 */
	private void initialize() {
		setNextState(new ProtocolReceiverState());

		// Update the Message's ResubmitInfo
		ResubmitInfo resubmitInfo = getMessage().getResubmitInfo();
		if (resubmitInfo == null) {
			getMessage().setResubmitInfo(new ResubmitInfo(MessageHandlerState.PROTOCOL_RECEIVER_STATE,
					getMessage().getCurrentStateType()));
		} else {
			resubmitInfo.setMessageHandlerState(MessageHandlerState.PROTOCOL_RECEIVER_STATE);
		}
	}

	/**
	 * @return true if no state has been set yet
	 */
	private boolean notInitialized() {
		return pcGetcurrentState(this) == MessageHandlerState.NOT_SET_STATE;
	}
	
	/**
	 * Returns true when the job should not be failed over. Uses its own EntityManager, which is
	 * always closed, and treats a missing message as complete.
	 */
	public boolean isComplete() {
		EntityManager em = PersistenceUtil.createEntityManager();
		try {
			Message m = (Message) pcGetmessageId(this).find(em);
			if (m == null) {
				logger.warn("Not failing over the processing of message with id " + pcGetmessageId(this).getObjectId() +
						" because the message could not be found");
				return true;
			}
			
			/*
			 * If the message was previously rejected, then the MessageHandlerJob should
			 * stop executing.
			 */
			if (m.isRejected()) {
				logger.info("Not failing over the processing of a message(coreid=" +
						m.getCoreId() +
						") because the message was previously rejected");
				return true;
			} else if (m.getCurrentStateType().equals("Delivered")) {
				logger.info("Not failing over the processing of a message(coreid=" +
						m.getCoreId() +
						") because the message was previously delivered");
				return true;
			} else if (notBackedUp(m)) {
				String reason = "Not failing over the processing of a message(coreid=" +
					m.getCoreId() + 
					") because the consumed content was not backed up";
				logger.info(reason);
				em.getTransaction().begin();
				m.reject(reason);
				em.getTransaction().commit();
				return true;
			// stops redelivering receipts whose synchronous connection has been lost
			} else if (m.isReceipt() &&
					!StringUtil.isNullEmptyOrBlank(m.getMetadata("ConnectionId"))) {
				String reason = "Not failing over the processing of a receipt (coreid=" +
					m.getCoreId() + 
					") because the synchronous connection has been lost";
				logger.info(reason);
				em.getTransaction().begin();
				m.reject(reason);
				em.getTransaction().commit();
				return true;
			} else {
				return false;
			}
		} finally {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}
	
	/**
	 * A message other than type 2 without content has no backup to fail over from.
	 */
	private boolean notBackedUp(Message message) {
		// Type 2 is exempt; any other message without content counts as not backed up.
		return message.getType() != 2 && !message.hasContent();
	}

	/**
	 * The whole state machine runs in one transaction. The token is requested under the message's
	 * object id and is tied to that transaction through the handle.
	 */
	public void run() {
		EntityManager em = getEntityManager();
		em.getTransaction().begin();
		try {
			TokenManager.getInstance().getToken(
					messageProxy.getDataStoreIdentity().getObjectId().toString(),
					new KodoTransactionHandle(em));

			// Each handleMessage must move the job on through setNextState, or this loop never
			// ends.
			while (!getCurrentState().isCompleted()) {
				getCurrentState().handleMessage();
			}

			em.getTransaction().commit();

			// Stats are counted only after a successful commit.
			updateMessageStats();
		}
		catch (MessageDelegatedException mde) {
			/*
			 * This exception means this message was delegated to another client in 
			 * this cluster for processing.  Just roll back the transaction and exit
			 * the retrieval process.
			 */
			em.getTransaction().rollback();
		} catch (Exception e) {
			logger.error("Error handling message, rolling back", e);

			// The failure may have come from commit itself, so roll back only if the transaction
			// is still active.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}

			boolean updatedMessage = false;
			// Rejection is retried as long as the failure text contains "deadlock". Any other
			// failure is logged and ends the loop without rejecting.
			while (!updatedMessage)	{
				try {
					Message currentMessage = getMessage();
					// After an optimistic lock failure the cached Message is stale, so it is
					// refreshed and reloaded before the rejection is written.
					if (e instanceof OptimisticLockException) {
						//We must refresh the object to get a new instance (optimistic locking from openjpa).
						em.refresh(currentMessage);
						currentMessage = messageProxy.getDataStoreIdentity().find(em);
					}
					logger.info("Rejecting message " + getMessage().getCoreId());

					em.getTransaction().begin();
					currentMessage.reject("Error handling message: " + e.getMessage());
					em.getTransaction().commit();
					updatedMessage = true;
				} catch (Exception reject) {
					if (em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
					//Ignore rejection errors for now and try again on deadlocks.
					if (reject.getMessage() != null && reject.getMessage().toLowerCase().contains("deadlock")) {
					} else {
						logger.error("Error rejecting message " + getMessage().getCoreId(), reject);
						updatedMessage = true;//Exit the loop
					}
				}
			}

			// Counted as rejected even if the rejection itself failed.
			MessageStatsCollector.getInstance().incrementMessageCount(MessageStatsCollector.REJECTED);
		}
	}
	
	/**
	 * Receipts count under RECEIPT. Other messages count under their business protocol type; a
	 * null type, when there is no collaboration or protocol, is recorded as "Unknown".
	 */
	private void updateMessageStats() {
		String businessProtocolType = null;
		if (getMessage().isReceipt()) {
			businessProtocolType = MessageStatsCollector.RECEIPT;
		} else {
			BinaryCollaboration benfol = getMessage().getBinaryCollaboration();
			if (benfol != null) {
				BusinessProtocol bp = benfol.getBusinessProtocol();
				if (bp != null) {
					businessProtocolType = bp.getType();
				}
			}
		}
		MessageStatsCollector.getInstance().incrementMessageCount(businessProtocolType);
	}
	
	@Override
	protected void preRun(Object data) {
		// The data is the MessageProxy from getPreRunData, so the proxy is carried over but the
		// Message is not.
		super.preRun(data);
		this.messageProxy = (MessageProxy) data;
		// Just throw the message out.  We will reload when needed.
		this.message = null;
	}
	
	@Override
	public Object getPreRunData() {
		return getMessageProxy();
	}
	
	@Override
	protected void reinitialize() {
		// The proxy is refreshed from the current message before the superclass reinitializes.
		getMessageProxy().reinitialize(getMessage());
		super.reinitialize();
	}
	
	
	/**
	 * Returns the associated Message, lazily loaded through its MessageProxy
	 * 
	 * @return the Message being processed
	 */
	public Message getMessage() {
		// Cached per job until preRun clears it.
		if (message == null) {
			message = getMessageProxy().getMessage();
		}
		return message;
	}
	
	/**
	 * @return the MessageProxy, created from the stored message id when not yet set
	 */
	private MessageProxy getMessageProxy() {
		if (messageProxy == null) {
			messageProxy = new MessageProxy((Message) pcGetmessageId(this).find(getEntityManager()));
		}

		return messageProxy;
	}
	
	@Override
	public Object copy() {
		// The copy shares this job's MessageProxy. copyInto then copies the identity and state
		// code, so the copy resumes at the same state.
		MessageHandlerJob job = new MessageHandlerJob(this.getMessageProxy());
		copyInto(job);
		return job;
	}
	
	@Override
	public void copyInto(Object other) {
		super.copyInto(other);
		pcSetmessageId((MessageHandlerJob) other, pcGetmessageId(this));
		pcSetcurrentState((MessageHandlerJob) other, pcGetcurrentState(this));
	}
	


// Methods added by the OpenJPA Enhancer

static Class failoverableJobClass;
static Class dataStoreIdentityClass;
static Class messageHandlerJobClass;

/**
 * Fields are indexed across the whole hierarchy. Indices below this count belong to
 * FailoverableJob; for example, with 5 inherited fields, 5 is currentState and 6 is messageId.
 */
private static int pcInheritedFieldCount = FailoverableJob.pcGetManagedFieldCount();

/**
 * The order here fixes the local indices (0 currentState, 1 messageId). It must match the switch
 * cases and the accessors below.
 */
private static String[] pcFieldNames = {
	"currentState",
	"messageId",
};

/**
 * Listed in the same order as pcFieldNames.
 */
private static Class[] pcFieldTypes = {
	int.class,
	dataStoreIdentityClass != null ? dataStoreIdentityClass : (dataStoreIdentityClass = loadClass("com.elronor.persistence.DataStoreIdentity")),
};

private static byte[] pcFieldFlags = {
	26,
	26,
};

private static Class pcPCSuperclass = failoverableJobClass != null ? failoverableJobClass : (failoverableJobClass = loadClass("com.elronor.tradingengine.cluster.failover.FailoverableJob"));
protected transient boolean pcVersionInit;

static {
	// Registers field metadata when the class loads; the no-argument instance serves as the
	// prototype for new instances.
	PCRegistry.register(messageHandlerJobClass != null ? messageHandlerJobClass : (messageHandlerJobClass = loadClass("com.elronor.tradingengine.messaging.handler.MessageHandlerJob")),
		pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
		"MessageHandlerJob", new MessageHandlerJob());
	}

public int pcGetEnhancementContractVersion()
{
	return 2;
}

/**
 * ClassNotFoundException is checked, so it is rethrown as an Error that static initializers may
 * raise.
 */
static Class loadClass(String name)
{
	try
	{
		return Class.forName(name);
	}
	catch (ClassNotFoundException e)
	{
		throw new NoClassDefFoundError(e.getMessage());
	}
}

/**
 * Resets to Java defaults, so currentState becomes 0, not NOT_SET_STATE.
 */
protected void pcClearFields()
{
	super.pcClearFields();
	currentState = 0;
	messageId = null;
}

public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
		boolean clear)
{
	MessageHandlerJob result = new MessageHandlerJob();
	if (clear)
		result.pcClearFields();
	result.pcStateManager = sm;
	result.pcCopyKeyFieldsFromObjectId(oid);
	return result;
}

public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
{
	MessageHandlerJob result = new MessageHandlerJob();
	if (clear)
		result.pcClearFields();
	result.pcStateManager = sm;
	return result;
}

protected static int pcGetManagedFieldCount()
{
	return 2 + FailoverableJob.pcGetManagedFieldCount();
}

public void pcReplaceField(int index)
{
	// A negative local index means an inherited field, which the superclass handles.
	int i = index - pcInheritedFieldCount;
	if (i < 0) 
	{
		super.pcReplaceField(index);
		return;
	}
	switch (i)
	{
		case 0:
			this.currentState = pcStateManager.replaceIntField(this, index);
			return;
		case 1:
			this.messageId = (DataStoreIdentity) pcStateManager.replaceObjectField(this, index);
			return;
	}
	// The index lies beyond this class's two fields.
	throw new IllegalArgumentException();
}

public void pcReplaceFields(int[] indices)
{
	for (int i = 0; i < indices.length; i++)
		pcReplaceField(indices[i]);
}

public void pcProvideField(int index)
{
	int i = index - pcInheritedFieldCount;
	if (i < 0)
	{
		super.pcProvideField(index);
		return;
	}
	switch (i)
	{
		case 0:
			pcStateManager.providedIntField(this, index, this.currentState);
			return;
		case 1:
			pcStateManager.providedObjectField(this, index, this.messageId);
			return;
	}
	throw new IllegalArgumentException();
}

public void pcProvideFields(int[] indices)
{
	for (int i = 0; i < indices.length; i++)
		pcProvideField(indices[i]);
}

protected void pcCopyField(MessageHandlerJob from, int index)
{
	int i = index - pcInheritedFieldCount;
	if (i < 0)
	{
		super.pcCopyField(from, index);
		return;
	}
	switch (i)
	{
		case 0:
			this.currentState = from.currentState;
			return;
		case 1:
			this.messageId = from.messageId;
			return;
	}
	throw new IllegalArgumentException();
}

public void pcCopyFields(Object from, int[] indices)
{
	MessageHandlerJob other = (MessageHandlerJob) from;
	// Both instances must share one non-null state manager.
	if (other.pcStateManager != pcStateManager)
		throw new IllegalArgumentException();
	if (pcStateManager == null)
		throw new IllegalStateException();
	for (int i = 0; i < indices.length; i++)
		pcCopyField(other, indices[i]);
}

private static final int pcGetcurrentState(MessageHandlerJob instance)
{
	// Without a state manager the field is read directly. Otherwise the state manager is told
	// first, so it can load the field.
	if (instance.pcStateManager == null) return instance.currentState;
	int index = pcInheritedFieldCount + 0;
	instance.pcStateManager.accessingField(index);
	return instance.currentState;
}

private static final void pcSetcurrentState(MessageHandlerJob instance, int value)
{
	if (instance.pcStateManager == null)
	{
		instance.currentState = value;
		return;
	}
	// Old and new values are both passed so the state manager can record the change.
	instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 0, instance.currentState, value, 0);
}

private static final DataStoreIdentity pcGetmessageId(MessageHandlerJob instance)
{
	if (instance.pcStateManager == null) return instance.messageId;
	int index = pcInheritedFieldCount + 1;
	instance.pcStateManager.accessingField(index);
	return instance.messageId;
}

private static final void pcSetmessageId(MessageHandlerJob instance, DataStoreIdentity value)
{
	if (instance.pcStateManager == null)
	{
		instance.messageId = value;
		return;
	}
	instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 1, instance.messageId, value, 0);
}

/**
 * The read order must mirror writeExternal exactly: unmanaged data, detached state, state manager,
 * superclass fields, then currentState and messageId.
 */
public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException
{
	pcReadUnmanaged(in);
	pcSetDetachedState(in.readObject());
	pcReplaceStateManager((StateManager)in.readObject());
	cancelled = in.readBoolean();
	fullNodeName = (String)in.readObject();
	jpaId = in.readLong();
	jpaVersion = in.readInt();
	nodeType = (String)in.readObject();
	whenToRun = in.readLong();
	currentState = in.readInt();
	messageId = (DataStoreIdentity)in.readObject();
	if (pcStateManager != null)
		pcStateManager.proxyDetachedDeserialized(7);
}

protected void pcReadUnmanaged(ObjectInput in)
	throws IOException, ClassNotFoundException
{
	super.pcReadUnmanaged(in);
}

public void writeExternal(ObjectOutput out) throws IOException
{
	pcWriteUnmanaged(out);
	if (pcStateManager != null)
	{
		// When the state manager writes the detached form itself, nothing below is written.
		if (pcStateManager.writeDetached(out))
			return;
	}
	else
	{
		// Two objects are written so that readExternal's two readObject calls line up.
		out.writeObject(pcGetDetachedState());
		out.writeObject(null);
	}
	out.writeBoolean(cancelled);
	out.writeObject(fullNodeName);
	out.writeLong(jpaId);
	out.writeInt(jpaVersion);
	out.writeObject(nodeType);
	out.writeLong(whenToRun);
	out.writeInt(currentState);
	out.writeObject(messageId);
}

protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
{
	super.pcWriteUnmanaged(out);
}

}
