package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerNetworkSettings;
import com.elronor.collaboration.peernetwork.PeerNetworkUtil;
import com.elronor.collaboration.peernetwork.peermessage.PeerMessage;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Routing rule action which receives inbound peer messages. Depending on the
 * peer network settings, the message is passed on or eaten.
 * @see com.elronor.collaboration.peernetwork.PeerNetworkSettings#isSaveInboundMessages()
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class PeerMessageAction extends Action implements PersistenceCapable, Externalizable {
 
    private static final Logger logger = Logger.getLogger(PeerMessageAction.class);

    /**
     * Default constructor
     */
    public PeerMessageAction() {
        super();
    }

    /**
     * Applies the action to the specified message context.<br>
     * If the message context holds an inbound peer message, it is received through the
     * peer network. A ping is passed on only if the settings say to save inbound pings;
     * any other peer message only if the settings say to save inbound messages.
     * Otherwise the message is eaten.
     * @param context The message context.
     * @return Each message context result after action has been applied:
     * <ul>
     * <li>If the inbound peer message is passed on, the original message context.</li>
     * <li>If the inbound peer message is eaten, a zero-length array.</li>
     * <li>If receiving the inbound peer message failed, the original message context.</li>
     * <li>If not an inbound peer message, the original message context.</li>
     * </ul>
     * @throws com.elronor.collaboration.rules.actions.ActionException
     */
    @Override
    protected MessageContext[] doAction(MessageContext context) throws ActionException {
        // isInboundPeerMessage also rejects the message when either party is missing or not a
        // peer. Such a message is still returned here unchanged rather than eaten, and so are
        // local-to-local and remote-to-remote messages.
        if (!isInboundPeerMessage(context)) {
            return new MessageContext[]{context};
        }
        return handlePeerMessage(context);
    }

    /**
     * Returns true if the message context contains an inbound peer message:<br>
     * <ul>
     * <li>Sender party is peer.</li>
     * <li>Receiver party is peer.</li>
     * <li>Sender is remote and receiver is local.</li>
     * </ul>
     * The message is rejected if the sender or receiver is not a peer.
     * @param context The message context.
     * @return True if inbound peer message, else false.
     */
    private boolean isInboundPeerMessage(MessageContext context) {
        Message message = context.getMessage();
        Party sender = message.getSenderParty();
        // A null sender counts as not a peer. The reason text shows "(null)" in place of a party
        // name, so building it never dereferences null.
        if (sender == null || sender.isPeer() == false) {
            PeerNetworkUtil.reject(
                    message,
                    EventType.Messaging_PeerNetwork_NotPeer,
                    "Sender of peer message is not a peer: " + (sender == null ? "(null)" : sender.getPartyName()));
            return false;
        }
        Party receiver = message.getReceiverParty();
        if (receiver == null || receiver.isPeer() == false) {
            PeerNetworkUtil.reject(
                    message,
                    EventType.Messaging_PeerNetwork_NotPeer,
                    "Receiver of peer message is not a peer: " + (receiver == null ? "(null)" : receiver.getPartyName()));
            return false;
        }
        // Both-local and both-remote messages are only logged here. The return below yields false
        // for both, so neither is received through the peer network.
        if (sender.isLocal() && receiver.isLocal()) {
            logger.warn("Unexpected condition: peer message sender and receiver are both local; sender=" +
                        sender.getPartyName() + ", receiver=" + receiver.getPartyName());
        } else if (!sender.isLocal() && !receiver.isLocal()) {
            logger.warn("Unexpected condition: peer message sender and receiver are both remote; sender=" +
                        sender.getPartyName() + ", receiver=" + receiver.getPartyName());
        }
        // True only for a remote sender and a local receiver.
        return ((!sender.isLocal()) && receiver.isLocal());
    }

    /**
     * Receives the peer message in the specified message context and decides whether it is passed on or eaten.
     * If receiving fails, the message is rejected and the original context is returned.
     * @param context The message context.
     * @return The original message context in a single-element array, or a zero-length array if the message was eaten.
     */
    private MessageContext[] handlePeerMessage(MessageContext context) {
        try {
            com.elronor.collaboration.peernetwork.peermessage.PeerMessage peerMsg = PeerNetwork.receive(context.getMessage());
            // A null peer message or null content counts as not a ping, so it follows the
            // save-inbound-messages setting.
            boolean isPing = (peerMsg != null &&
                              peerMsg.getContent() != null &&
                              peerMsg.getContent().isPing());
            return handleEat(context, isPing);
        } catch (PeerNetworkException pne) {
            PeerNetworkUtil.reject(
                    context.getMessage(),
                    EventType.Messaging_PeerNetwork_ReceiveFailed,
                    pne.toString());
            // A failed receive rejects the message but still passes the context on, so later
            // actions see it.
            return new MessageContext[]{context};
        } catch (IllegalStateTransitionException isteOld) {
            PeerNetworkUtil.reject(
                    context.getMessage(),
                    EventType.Messaging_Message_UnexpectedResponse_UnmatchedResponse,
                    isteOld.getMessage());
            return new MessageContext[]{context};
        }
    }

    /**
     * Sets the ping, query or response metadata on the message and returns its context when the
     * matching save setting is enabled. Otherwise the message is eaten: unless it was rejected,
     * it is marked as delivered.
     * @param context The message context.
     * @param isPing Flag indicating that the message context is a ping message.
     * @return A message context array of length zero when the message is eaten,
     * otherwise the array contains the original message context.
     * @throws IllegalStateTransitionException
     */
    private MessageContext[] handleEat(MessageContext context, boolean isPing) throws IllegalStateTransitionException {
        if (isPing) {
            // The ping flags are set only when the ping is passed on. An unsaved ping falls
            // through to be eaten with no metadata.
            if (PeerNetworkSettings.getInstance().isSaveInboundPings()) {
                context.getMessage().setMetadata("PeerMessageIsPing", "true");
                context.getMessage().setMetadata("SkipMessageValidation", "true");
                return new MessageContext[]{context};
            }
        } else {
            // Response is tested before query, so a message that is both gets only the response
            // flag. These flags are set before the save check, so an eaten message still carries
            // them.
            if (PeerNetwork.isResponse(context.getMessage())) {
                context.getMessage().setMetadata("PeerMessageIsResponse", "true");
            } else if (PeerNetwork.isQuery(context.getMessage())) {
                context.getMessage().setMetadata("PeerMessageIsQuery", "true");
            }
            if (PeerNetworkSettings.getInstance().isSaveInboundMessages()) {
                return new MessageContext[]{context};
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Eating peer network message with Core ID = " + context.getMessage().getCoreId());
        }
        // A rejected message is still eaten, but it is not set to delivered, so the rejection
        // stands.
        if (!context.getMessage().isRejected()) {
            Message.setDeliveredState(
                context.getMessage().getIdentity(),
                context.getMessage().getCoreId(),
                EventType.Messaging_Message_ResponseDelivered,
                false);
        }
        // An empty array means no context goes on to later actions.
        return new MessageContext[0];
    }

    /**
     * Returns a copy of this action.
     * @return The copy.
     */
    public Object copy() {
        // This class declares no persistent fields of its own, so the copy holds only what
        // Action.copyInto copies.
        Object theCopy = new PeerMessageAction();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies this action into the specified object.
     * @param destination The target of the copy.
     */
    public void copyInto(Object destination) {
        super.copyInto(destination);
    }

    public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Wraps Class.forName so it can be used in static initializers, which cannot throw checked
	 * exceptions. A missing class surfaces as NoClassDefFoundError.
	 */
	static Class class$(String className) {
	  	try
	    {
	        return Class.forName(className);
	    }
	    catch(ClassNotFoundException e)
	    {
	        throw new NoClassDefFoundError(e.getMessage());
	    }
	}

	/**
	 * Base index for this class's own managed fields. This class declares none (the three arrays
	 * below are empty), so every valid field index belongs to Action.
	 */
	private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();
	private static String pcFieldNames[] = new String[0];
	private static Class pcFieldTypes[] = new Class[0];
	private static byte pcFieldFlags[] = new byte[0];
	/**
	 * The qualified name allows a reference to actionClass before its declaration. The class is
	 * looked up once and cached there.
	 */
	private static Class pcPCSuperclass = PeerMessageAction.actionClass != null ? PeerMessageAction.actionClass : (PeerMessageAction.actionClass = class$("com.elronor.collaboration.rules.actions.Action"));
	static Class peerMessageActionClass;
	static Class actionClass;
	protected transient boolean pcVersionInit;
	
	/**
	 * Keep this after the field initializers. Static initializers run in text order, so moving it
	 * up would register null arrays and a null superclass. The new instance is handed to the
	 * registry along with the metadata.
	 */
	static 
	{
		PCRegistry.register(peerMessageActionClass != null ? peerMessageActionClass : (peerMessageActionClass = class$("com.elronor.collaboration.rules.actions.PeerMessageAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PeerMessageAction", new PeerMessageAction());
	}
	
	protected void pcClearFields()
	{
		super.pcClearFields();
	}

	
	/**
	 * clearFields resets the inherited fields before the state manager is attached. The key fields
	 * are then filled from objectId.
	 */
	public PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, java.lang.Object objectId, boolean clearFields)
	{
	    com.elronor.collaboration.rules.actions.PeerMessageAction result = new com.elronor.collaboration.rules.actions.PeerMessageAction();
	    if(clearFields)
	        result.pcClearFields();
	    result.pcStateManager = sm;
	    result.pcCopyKeyFieldsFromObjectId(objectId);
	    return result;
	}

	
	public PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clearFields)
	{
	    com.elronor.collaboration.rules.actions.PeerMessageAction result = new com.elronor.collaboration.rules.actions.PeerMessageAction();
	    if(clearFields)
	        result.pcClearFields();
	    result.pcStateManager = sm;
	    return result;
	}
	
	protected static int pcGetManagedFieldCount()
	{
		// Adds zero because this class manages no fields. A subclass would start its own indices
		// at this count.
		return 0 + com.elronor.collaboration.rules.actions.Action.pcGetManagedFieldCount();
	}

	
	public void pcReplaceField(int i)
	{
		// Example: if Action manages 5 fields, index 4 gives j = -1 and goes to Action. Index 5
		// gives j = 0 and is rejected, because this class has no field 0.
		int j = i - pcInheritedFieldCount;
		if(j < 0)
		{
		    super.pcReplaceField(i);
		    return;
		}
		throw new IllegalArgumentException();
	}
	public void pcReplaceFields(int[] fieldIndices)
	{
		int i = 0;
		// An empty index array does nothing. Indices are handled one at a time, so an invalid one
		// throws after the earlier ones were already replaced.
		do {
	        if(i >= fieldIndices.length)
	            break;
	        pcReplaceField(fieldIndices[i]);
	        i++;
		} while(true);
	}
	
	public void pcProvideField(int i)
	{
		int j = i - pcInheritedFieldCount;
		if(j < 0)
		{
		    super.pcProvideField(i);
		    return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fieldIndices)
	{
		int i = 0;
		do {
	        if(i >= fieldIndices.length)
	            break;
	        pcProvideField(fieldIndices[i]);
	        i++;
		} while(true);
	}

	protected void pcCopyField(PeerMessageAction source, int i)
	{
		int j = i - pcInheritedFieldCount;
		if(j < 0)
		{
		    super.pcCopyField(source, i);
		    return;
		}
		throw new IllegalArgumentException();
	}
	
	public void pcCopyFields(java.lang.Object other, int[] fieldIndices)
	{
		PeerMessageAction source = (PeerMessageAction)other;
		// Both instances must share the same non-null state manager; otherwise nothing is copied.
		if(source.pcStateManager != pcStateManager)
		    throw new IllegalArgumentException();
		if(pcStateManager == null)
		    throw new IllegalStateException();
		int i = 0;
		do
		{
	        if(i >= fieldIndices.length)
	            break;
	        pcCopyField(source, fieldIndices[i]);
	        i++;
	    } while(true);
	}
	
	/**
	 * Reads in the order writeExternal writes when there is no state manager: Action's unmanaged
	 * data, detached state, state manager, then id, version and timestamp.
	 */
	public void readExternal(ObjectInput in)
	    throws IOException, ClassNotFoundException {
	    pcReadUnmanaged(in);
	    pcSetDetachedState(in.readObject());
	    pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)in.readObject());
	    jpaId = in.readLong();
	    jpaVersion = in.readInt();
	    updateTimestamp = in.readLong();
	}

	protected void pcReadUnmanaged(ObjectInput in)
	    throws IOException, ClassNotFoundException
	{
	    super.pcReadUnmanaged(in);
	}

	public void writeExternal(ObjectOutput out)
	    throws IOException {
	    pcWriteUnmanaged(out);
	     if(pcStateManager != null) {
	        if(pcStateManager.writeDetached(out)) {
				 return;
			  }
		  }
	      else 
	      {
		    // Without a state manager, writes the detached state and then a null state manager,
		    // which readExternal hands to pcReplaceStateManager.
		    out.writeObject(pcGetDetachedState());
		    out.writeObject(null);
	      }

	    out.writeLong(jpaId);
	    out.writeInt(jpaVersion);
	    out.writeLong(updateTimestamp);
	}
	

	protected void pcWriteUnmanaged(ObjectOutput out)
	    throws IOException
	{
	    super.pcWriteUnmanaged(out);
	}
}
