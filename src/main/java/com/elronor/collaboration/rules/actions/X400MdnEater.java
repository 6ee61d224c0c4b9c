package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.x400.helper.X400ApiHelper;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The X400MdnEater Action swallows X400 receipt messages addressed to a local party and creates X400
 * acknowledgements for inbound messages that request one.
 */
@javax.persistence.Entity
@javax.persistence.Inheritance(strategy = javax.persistence.InheritanceType.SINGLE_TABLE)
public class X400MdnEater extends Action implements
    org.apache.openjpa.enhance.PersistenceCapable, java.io.Externalizable {

    private static final Logger logger = Logger.getLogger(X400MdnEater.class);

    public X400MdnEater() {
        super();
    }

    protected MessageContext[] doAction(MessageContext jc) throws ActionException {

        if (shouldEatMdn(jc)) {
            try {

                Party rcvr = PartyManagerFactory.getPartyManager().getPartyById(jc.getMessage().getReceiverPartyId());
                if (rcvr != null && rcvr.isLocal()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Eating X400 MDN : Message Core ID = " + jc.getMessage().getCoreId());
                    }

                    // Put the receipt into the delivered state, unless it was rejected.
                    if (!jc.getMessage().isRejected()) {
                        Message.setDeliveredState(jc.getMessage().getIdentity(), jc.getMessage().getCoreId(),
                            EventType.Messaging_Message_ResponseDelivered, false);
                    }

                    // An empty array means the receipt is consumed, so no context continues past
                    // this action.
                    return new MessageContext[] {};
                }
            } catch (PartyManagerException pme) {
                // The exception is logged and swallowed, so the receipt falls through to be passed
                // on.
                logger.warn("Unexpected PartyManager exception while eating X400 MDN ", pme);
            } catch (com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException ise) {
                logger.error("X400MdnEater doAction caught IllegalStateTransitionException: " + ise.getMessage());
            }
        } else {
            Message message = jc.getMessage();
            if (message != null && !hasX400ReceiptBeenCreated(message) && shouldCreateX400AckMessage(message)) {
                List<MessageContext> messages = new LinkedList<MessageContext>();
                // The original message stays first in the result, and any acknowledgement is
                // appended after it.
                messages.add(jc);

                boolean isX420 = isX420(message);
                Message funcAck = null;

                if (message.isDuplicate()) {
                    // Duplex control ( NRR on dup if NRR request ( X420 || X435 ) )
                    if (isX420 && isNegativeAckRequestedX420(message) || isNegativeAckRequestedX435(message)) {
                        funcAck = createAckMessage(message, isX420, true);
                    }
                } else {
                    // Duplex control ( ACK if ACK request ( X420 || X435 ) )
                    if (isX420 && isPositiveAckRequestedX420(message) || isPositiveAckRequestedX435(message)) {
                        funcAck = createAckMessage(message, isX420, false);
                    }
                }

                // Only add to the context if there is a funcAck
                if (funcAck != null) {
                    messages.add(new MessageContext(funcAck));
                }
                return messages.toArray(new MessageContext[messages.size()]);

            } else {
                return new MessageContext[] { jc };
            }
        }
        // Reached when the receipt is not for a local party, the receiver is unknown, or one of
        // the exceptions above was caught. The receipt then passes on unchanged instead of being
        // swallowed.
        return new MessageContext[] { jc };
    }

    private boolean shouldEatMdn(MessageContext jc) {
        return (isX400(jc) && isMdn(jc));
    }

    private boolean isX400(MessageContext jc) {
        boolean result = true;
        String bizProtocolType = jc.getMessage().getCurrentBusinessProtocol();

        // Only the exact, case-sensitive protocol names X420 and X435 count. Null or any other
        // name is not X400.
        if (bizProtocolType == null || (!"X420".equals(bizProtocolType) && !"X435".equals(bizProtocolType))) {
            result = false;
        }

        return result;
    }

    private boolean isMdn(MessageContext jc) {
        boolean result = true;
        if (!jc.getMessage().isReceipt()) {
            result = false;
        }

        return result;
    }

    /**
     * Check to see if an X400 receipt has already been created for this message
     *
     * @param message
     */
    private boolean hasX400ReceiptBeenCreated(Message message) {
        boolean result = false;
        String receiptGenerated = message.getMetadata("X400.Receipt.Generated");
        if (receiptGenerated != null) {
            // Only "true", in any letter case, reads as true. Any other text counts as not yet
            // generated.
            result = Boolean.valueOf(receiptGenerated).booleanValue();
        }
        return result;
    }

    /**
     * Determines if the message uses the X420 business protocol.
     *
     * @param message
     *            Received message
     * @return True if X420 message, otherwise false
     */
    private boolean isX420(Message message) {
        boolean result = false;

        String bizProtocolType = message.getCurrentBusinessProtocol();

        if (bizProtocolType != null && "X420".equals(bizProtocolType)) {
            result = true;
        }

        return result;
    }

    /**
     * Determines if an X400 ACK message needs to be created from a received incoming X400 message. The criteria is:
     * inbound message type 2, anonymous senders allowed, message in the "UnpackagedRequest" state, and the sender
     * routing id has been parsed.
     *
     * @param message
     *            Received incoming message
     * @return True if an X400 ACK message needs to be created.
     */
    private boolean shouldCreateX400AckMessage(Message message) {
        boolean result = false;
        String inboundMsgString = message.getMetadata("X400.InboundMessageType");
        int inboundMessageType = 0;

        // Parsing
        if (!StringUtil.isNullEmptyOrBlank(inboundMsgString)) {
            // A value that is not blank but not an integer throws NumberFormatException, which
            // doAction does not catch. A missing or blank value stays 0 and never qualifies.
            inboundMessageType = Integer.parseInt(inboundMsgString);
        }

        // Criteria
        if ((2 == inboundMessageType) && X400ApiHelper.isAllowAnonymous(message)
            && message.getCurrentStateType().equals("UnpackagedRequest") && hasSenderRoutingIdBeenParsed(message)) {
            result = true;
        }

        return result;
    }

    /**
     * Determines if the sender routing id for this message have been parsed from the message header successfully.
     *
     * @param m
     *            Message
     * @return True if sender routing id has been parsed, otherwise false
     */
    private boolean hasSenderRoutingIdBeenParsed(Message m) {
        boolean result = true;
        // A routing id object whose id is empty or blank counts as not parsed, the same as a
        // missing one.
        if (m.getSenderRoutingId() == null || StringUtil.isNullEmptyOrBlank(m.getSenderRoutingId().getId())) {
            result = false;
        }
        return result;
    }

    /**
     * Builds the ACK message.
     *
     * @param m
     *            Message
     * @param oneWay
     *            true for an X420 acknowledgement, false for an X435 one
     * @param isNegative
     *            isNegative
     */
    private Message createAckMessage(Message m, boolean oneWay, boolean isNegative) {
        Message ackMsg = new Message(null);

        // Establish ack state
        ackMsg.setType(2);

        // Routing
        // Sender is the original receiver since we are sending back
        ackMsg.setMetadata("SenderRoutingId", m.getReceiverRoutingId() == null
            ? null
            : m.getReceiverRoutingId().getId());
        // Receiver is the original sender since we are sending back
        ackMsg.setMetadata("ReceiverRoutingId", m.getSenderRoutingId() == null
            ? null
            : m.getSenderRoutingId().getId());

        // Parent
        ackMsg.setRefToMessage(m);

        // Original message ID
        ackMsg.setMetadata("X400.ACK.OriginalMessageId", m.getCurrentMessageId());

        // User Agent RNID
        ackMsg.setMetadata("X400.UserAgentRNID", m.getMetadata("X400.UserAgentRNID"));

        // X400 specific information
        ackMsg.setMetadata("X400.ACK.OriginalMessageCoreId", m.getCoreId());

        // Consumption Filename
        ackMsg.setConsumptionFilename(m.getConsumptionFilename());

        // Negative Ack?
        if (isNegative) {
            // This is set only for negative receipts. A positive receipt has no such key rather
            // than "false".
            ackMsg.setMetadata("X400.ACK.IsNegativeReceipt", "true");
        }

        // Set the unpackaged state
        UnpackagedMessageState state = new CreatedReceiptState();
        // The oneWay flag picks the protocol: X420 when true, X435 otherwise. The message id is
        // generated for that same protocol.
        if (oneWay) {
            state.setMessagingProtocol("X420", "1.0");
            state.setMessageId(X400ApiHelper.generateX400MessageID("X420"));
        } else {
            state.setMessagingProtocol("X435", "1.0");
            state.setMessageId(X400ApiHelper.generateX400MessageID("X435"));
        }
        ackMsg.setUnpackagedState(state, new VirtualData());

        // Set X435 NotificationSecurity flag
        String x435SecurityParam = m.getMetadata("X435.P35.NotificationSecurity");
        // This is copied even when the original has no such metadata, so the receipt may carry a
        // null value.
        ackMsg.setMetadata("X435.P35.NotificationSecurity", x435SecurityParam);

        return ackMsg;
    }

    /**
     * Checks for a negative NRR request (X420).
     *
     * @return true if notification was requested. False otherwise.
     */
    private boolean isNegativeAckRequestedX420(Message m) {
        boolean b = true;

        if (parseX420ReplyRequested(m) == 0) {
            b = false;
        }

        return b;
    }

    /**
     * Checks for a positive ACK request (X420).
     *
     * @return true if ACK was requested. False otherwise.
     */
    private boolean isPositiveAckRequestedX420(Message m) {
        boolean b = false;

        b = parseX420ReplyRequested(m) == 2 ? true : false;

        return b;
    }

    /**
     * Checks to see if a functional negative acknowledgement is requested or not (X435)
     *
     * @param m
     *            Received message
     * @return True if a message is requested, false if otherwise
     */
    private boolean isNegativeAckRequestedX435(Message m) {
        boolean b = true;

        if (parseX435ReplyRequested(m) == 0) {
            b = false;
        }

        return b;
    }

    /**
     * Checks to see if a functional acknowledgement is requested or not (X435)
     *
     * @param m
     *            Received message
     * @return True if a message is requested, false if otherwise
     */
    private boolean isPositiveAckRequestedX435(Message m) {
        boolean b = false;

        if (parseX435ReplyRequested(m) == 2) {
            b = true;
        }

        return b;
    }

    /**
     * Helper method to parse out the the X420 reply request in a message.
     *
     * @param m
     *            Message
     * @return X420 reply requested
     */
    private int parseX420ReplyRequested(Message m) {
        String isReplyRequested = m.getMetadata("X420.P2.NotificationRequest");
        int result = 0;

        if (!StringUtil.isNullEmptyOrBlank(isReplyRequested)) {
            // A missing or blank request parses as 0 (no receipt). A non-numeric value throws
            // NumberFormatException out of doAction.
            result = Integer.parseInt(isReplyRequested);
        }

        return result;
    }

    /**
     * Helper method to parse out the X435 reply request in a message.
     *
     * @param receivedMessage
     *            Received message
     * @return X435 reply requested
     */
    private int parseX435ReplyRequested(Message receivedMessage) {
        String isReplyRequested = receivedMessage.getMetadata("X435.P35.NotificationRequest");
        int result = 0;

        if (!StringUtil.isNullEmptyOrBlank(isReplyRequested)) {
            // A missing or blank request parses as 0 (no receipt). A non-numeric value throws
            // NumberFormatException out of doAction.
            result = Integer.parseInt(isReplyRequested);
        }

        return result;
    }

    public Object copy() {
        X400MdnEater newObj = new X400MdnEater();
        // There are no fields of this class to copy, so copyInto only delegates to Action.
        this.copyInto(newObj);
        return newObj;
    }

    public void copyInto(Object newObj) {
        super.copyInto(newObj);
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    private static Class pcInheritedSuperclass$(String s) {
        Class clazz;
        try {
            // ClassNotFoundException becomes an unchecked NoClassDefFoundError, so this can be
            // called from static initializers.
            clazz = Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clazz;
    }

    protected void pcClearFields() {
        super.pcClearFields();

    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, java.lang.Object objectId, boolean clearFields) {
        X400MdnEater instance = new X400MdnEater();
        if (clearFields)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        instance.pcCopyKeyFieldsFromObjectId(objectId);
        return instance;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, boolean clearFields) {
        X400MdnEater instance = new X400MdnEater();
        if (clearFields)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        return instance;
    }

    private static int pcInheritedFieldCount = com.elronor.collaboration.rules.actions.Action.pcGetManagedFieldCount();

    private static java.lang.String[] pcFieldNames = {};
    private static java.lang.Class[] pcFieldTypes = {};
    private static byte[] pcFieldFlags = {};
    private static Class pcPCSuperclass = com.elronor.collaboration.rules.actions.X400MdnEater.pcInheritedSuperclass$("com.elronor.collaboration.rules.actions.Action");

    static {
        // Registration runs once when the class loads, using a throwaway instance as the
        // prototype.
        org.apache.openjpa.enhance.PCRegistry.register(com.elronor.collaboration.rules.actions.X400MdnEater.pcInheritedSuperclass$("com.elronor.collaboration.rules.actions.X400MdnEater"), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "X400MdnEater", new X400MdnEater());
    }

    protected transient boolean pcVersionInit;

    protected static int pcGetManagedFieldCount() {
        // Adds 0 because this class declares no persistent fields of its own.
        return 0 + com.elronor.collaboration.rules.actions.Action.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int i) {
        int j;
        // This class adds no managed fields, so indexes below the inherited count go to Action.
        // Any other index is rejected.
        if ((j = i - pcInheritedFieldCount) < 0) {
            super.pcReplaceField(i);
            return;
        } else
            throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int fieldIndexes[]) {
        for (int i = 0; i < fieldIndexes.length; i++)
            pcReplaceField(fieldIndexes[i]);

    }

    public void pcProvideField(int i) {
        int j;
        // Same split as pcReplaceField: inherited indexes are delegated, and all others are
        // invalid.
        if ((j = i - pcInheritedFieldCount) < 0) {
            super.pcProvideField(i);
            return;
        } else
            throw new IllegalArgumentException();
    }

    public void pcProvideFields(int fieldIndexes[]) {
        for (int i = 0; i < fieldIndexes.length; i++)
            pcProvideField(fieldIndexes[i]);

    }

    protected void pcCopyField(com.elronor.collaboration.rules.actions.X400MdnEater other, int i) {
        int j;
        // Same split as pcReplaceField: inherited indexes are delegated, and all others are
        // invalid.
        if ((j = i - pcInheritedFieldCount) < 0) {
            super.pcCopyField(other, i);
            return;
        } else
            throw new IllegalArgumentException();
    }

    public void pcCopyFields(java.lang.Object source, int fieldIndexes[]) {
        com.elronor.collaboration.rules.actions.X400MdnEater other = (com.elronor.collaboration.rules.actions.X400MdnEater) source;
        // Copying is allowed only between instances that share the same, non-null state manager.
        if (other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldIndexes.length; i++)
            pcCopyField(other, fieldIndexes[i]);

    }

    protected void pcReadUnmanaged(java.io.ObjectInput in) throws IOException, java.lang.ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }

    /**
     * The write order must match readExternal: unmanaged state, detached state, state manager,
     * then id, version and timestamp.
     */
    public void writeExternal(java.io.ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            // When the state manager writes the detached form itself, the trailing id, version and
            // timestamp are not written here.
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(pcGetDetachedState());
            // A null takes the state manager's place, so readExternal reads the same sequence and
            // sets no manager.
            out.writeObject(null);
        }
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeLong(updateTimestamp);
    }

    /**
     * This must read in exactly the order writeExternal writes.
     */
    public void readExternal(java.io.ObjectInput in) throws IOException, java.lang.ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        updateTimestamp = in.readLong();
    }

}
