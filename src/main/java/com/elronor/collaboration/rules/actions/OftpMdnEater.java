package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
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
import org.apache.openjpa.util.UserException;

/**
 * This class consumes OFTP MDNs addressed to a local party.
 * Subclasses decide which messages are eligible to be eaten.
 *
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public abstract class OftpMdnEater
    extends Action
    implements PersistenceCapable, Externalizable
{
    // ***************************
    // STATIC MEMBERS
    // ***************************

    /**
     * Class level logger
     */
    private static final Logger logger = Logger.getLogger( OftpMdnEater.class.getName() );

    // ***************************
    // CONSTRUCTOR
    // ***************************

    /**
     * Default constructor
     */
    public OftpMdnEater()
    {
        // do nothing
    }

    // ***************************
    // METHODS
    // ***************************

    /**
     * Method doAction. A Message is passed in and tested to see if it
     * needs to be processed by this action.
     *
     * @param mc message context of the delivery
     */
    protected MessageContext[] doAction(MessageContext mc)
        throws ActionException
    {
        // Subclasses decide eligibility; any message they reject is returned unchanged as the only
        // element, so later actions still see it.
        boolean actOnMessage = shouldEatMdn(mc);

        if (!actOnMessage)
        {
            return new MessageContext[] {mc};
        }

        try
        {
            // A null party or a non-local party falls through to the pass-on return below, so only
            // MDNs received by a local party are consumed.
            Party recvParty = PartyManagerFactory.getPartyManager().
                    getPartyById(mc.getMessage().getReceiverPartyId());

            // Only eat the MDN if its receiver is a local party
            if (recvParty != null && recvParty.isLocal())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Eating MDN : Message Core ID = " +
                            mc.getMessage().getCoreId());
                }

                // A rejected MDN is still consumed, but it does not mark the original message as
                // having its response delivered.
                if (mc.getMessage().isRejected() == false )
                {
                    // Mark the message as having its response delivered
                    Message.setDeliveredState( mc.getMessage().getIdentity(),
                            mc.getMessage().getCoreId(),
                            EventType.Messaging_Message_ResponseDelivered,
                            false);
                }

                // the MDN is consumed by this point, so it should
                // not show up on any queue.
                return new MessageContext[0];
            }
        } catch (PartyManagerException e) {
            logger.error("OftpMdnEater doAction caught PartyManagerException: " + e.getMessage(), e);
        } catch (IllegalStateTransitionException e)
        {
            // After this is logged, the MDN is passed on unchanged. A PartyManagerException from
            // the lookup is logged too and also passes it on unchanged.
            logger.error("EdiintMdnEater doAction caught IllegalStateTransitionException: " + e.getMessage());
        }

        // the MDN was not eaten, so pass it on unchanged.
        return new MessageContext[] {mc};
    }// doAction

    /**
     * Returns true if the given Message is in a state that makes it eligible for this action, false if not.
     * @param mc <code>MessageContext</code> from which an MDN was generated.
     * @return true if the action should be taken for the given Message, false otherwise.
     */
    protected abstract boolean shouldEatMdn( MessageContext mc );

    protected boolean isMdn( MessageContext mc )
    {
        return mc.getMessage().isReceipt();
    }

    /**
     * There are no fields of its own to copy, so the superclass copy is complete.
     */
    @Override
    public void copyInto(Object other) {
        super.copyInto(other);
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * A class that cannot be found is rethrown as an Error, not a checked exception.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected transient boolean pcVersionInit;

    static Class actionClass;

    static Class oftpMdnEaterClass;

    @Override
    protected void pcClearFields() {
        super.pcClearFields();
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean copyKey) {
        // The class is abstract, so OpenJPA can never create an instance of it directly.
        throw new UserException();
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        // As above, no instance of this abstract class can be created.
        throw new UserException();
    }

    private static String[] pcFieldNames = new String[] {  };

    private static Class[] pcFieldTypes = new Class[] {  };

    private static byte[] pcFieldFlags = new byte[] {  };

    /**
     * Static initializers run in textual order, so the field arrays and this superclass must be
     * set before the registration block below uses them.
     */
    private static Class pcPCSuperclass = actionClass != null ? actionClass : (actionClass = loadClass("com.elronor.collaboration.rules.actions.Action"));

    static {
        PCRegistry.register((oftpMdnEaterClass != null ? oftpMdnEaterClass : (oftpMdnEaterClass = loadClass("com.elronor.collaboration.rules.actions.OftpMdnEater"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OftpMdnEater", null);
    }

    private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();

    protected static int pcGetManagedFieldCount() {
        // This class adds no managed fields of its own to Action's count.
        return 0 + Action.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int field) {
        // Indexes below the inherited count belong to Action. This class declares no managed
        // fields, so any index at or above that count throws. For example, if Action manages 5
        // fields, indexes 0 to 4 go to the superclass and 5 throws.
        int idx = field - pcInheritedFieldCount;
        if (idx < 0) {
            super.pcReplaceField(field);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fields) {
        int len = fields.length;
        for (int i = 0; i < len; i++) pcReplaceField(fields[i]);
    }

    public void pcProvideField(int field) {
        int idx = field - pcInheritedFieldCount;
        if (idx < 0) {
            super.pcProvideField(field);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields) {
        int len = fields.length;
        for (int i = 0; i < len; i++) pcProvideField(fields[i]);
    }

    protected void pcCopyField(OftpMdnEater src, int field) {
        int idx = field - pcInheritedFieldCount;
        if (idx < 0) {
            super.pcCopyField(src, field);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object src, int[] fields) {
        OftpMdnEater pc = (OftpMdnEater) src;
        // Fields are copied only between instances that share the same non-null state manager.
        if (pc.pcStateManager != pcStateManager) throw new IllegalArgumentException();
        if (pcStateManager == null) throw new IllegalStateException();
        int len = fields.length;
        for (int i = 0; i < len; i++) pcCopyField(pc, fields[i]);
    }

    /**
     * The read order must match writeExternal exactly: unmanaged state, detached state, state
     * manager, then id, version and timestamp.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        updateTimestamp = in.readLong();
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            // When the state manager writes the detached form itself, id, version and timestamp
            // are not written here.
            if (pcStateManager.writeDetached(out)) return;
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeLong(updateTimestamp);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }
}
