package com.elronor.collaboration;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.system.resends.ResendInfo;
import com.elronor.util.VirtualData;

import java.io.Externalizable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * Persistent message whose states form a linked chain from the current state backwards. State
 * changes and collaboration hashes are written in their own entity-manager transactions.
 */
@Entity
@DataCache(name = "messages")
@Table(name = "Messages")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DMI_NONSERIALIZABLE_OBJECT_WRITTEN",
		"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, 
						justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class Message extends AbstractPersistableObject
	implements MetadataEventContent, PersistenceCapable, Externalizable
{
	private static final Logger logger = Logger.getLogger(Message.class.getName());

	// Not persisted. Only its hash is stored, and the reference is rebuilt through the
	// collaboration manager and checked against that hash.
	private transient BinaryCollaboration binaryCollaboration;

	@Transient
	private transient boolean rejectChangedCollaboration = true;

	// States are persisted and removed with the message. ElementDependent makes OpenJPA treat them
	// as owned by this message.
	@OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY, mappedBy="message")
	@ElementDependent(true)
	private List<MessageState> allStates;

	private transient VirtualData content;

	private transient ExchangePoint transientProductionExchange;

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
}
