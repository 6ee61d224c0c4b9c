/*
 * Message state named "Actioned", stored as a single-table subclass of MessageState and cached in
 * the "messages" data cache. Entering it runs the superclass entry, stores the message and then
 * publishes a Messaging_Message_ActionTreeExecuted event that carries the message. It declares no
 * persistent fields, so its OpenJPA methods pass every index below the inherited count to
 * MessageState and reject the rest. At class load it registers empty field arrays together with a
 * prototype instance. Its externalization reads and writes superclass fields directly, in one
 * fixed order that both directions share.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DataCache(
        name = "messages")
public class ActionedMessageState extends MessageState implements PersistenceCapable, Externalizable {
    /**
     * Returned by getName.
     */
    public static final String TYPE = "Actioned";

    @Override
    public String getName()
    {
        return TYPE;
    }

    /**
     * The backup decision is taken from the inherited getDoBackupInMessageHandler.
     */
    @Override
    public boolean getDoBackup()
    {
        return getDoBackupInMessageHandler();
    }

    /**
     * The steps run in this order; if super.enter or storeMessage throws, no event is published.
     */
    @Override
    public void enter()
    {
        super.enter();
        storeMessage();
        Event.publish(EventType.Messaging_Message_ActionTreeExecuted, getMessage());
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    static Class messageStateClass;

    static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    @Override
    protected void pcClearFields()
    {
        super.pcClearFields();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
    {
        // Fresh instance, cleared if asked, bound to the given manager; the key fields are then
        // copied from objectId by the inherited pcCopyKeyFieldsFromObjectId.
        ActionedMessageState state = new ActionedMessageState();
        if (clearFields)
            state.pcClearFields();
        state.pcStateManager = stateManager;
        state.pcCopyKeyFieldsFromObjectId(objectId);
        return state;
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        // Same as above, except no object id is applied.
        ActionedMessageState state = new ActionedMessageState();
        if (clearFields)
            state.pcClearFields();
        state.pcStateManager = stateManager;
        return state;
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    protected static int pcGetManagedFieldCount()
    {
        // Adds zero fields of its own to the superclass count.
        return 0 + MessageState.pcGetManagedFieldCount();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    @Override
    public void pcReplaceField(int fieldIndex)
    {
        // Indexes below the inherited count belong to MessageState and are delegated. Any higher
        // index throws, since this class declares no managed fields; if MessageState reports N
        // fields, index N throws.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
            super.pcReplaceField(fieldIndex);
        else
            throw new IllegalArgumentException();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    @Override
    public void pcReplaceFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    @Override
    public void pcProvideField(int fieldIndex)
    {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
            super.pcProvideField(fieldIndex);
        else
            throw new IllegalArgumentException();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    @Override
    public void pcProvideFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    protected void pcCopyField(ActionedMessageState source, int fieldIndex)
    {
        // Same delegation rule as pcReplaceField: only inherited indexes are accepted.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
            super.pcCopyField(source, fieldIndex);
        else
            throw new IllegalArgumentException();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    @Override
    public void pcCopyFields(Object other, int[] fieldIndices)
    {
        // Like the superclass, requires both instances to share one non-null state manager.
        ActionedMessageState source = (ActionedMessageState) other;
        if (source.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldIndices.length; i++)
            pcCopyField(source, fieldIndices[i]);
    }

    static Class actionedMessageStateClass;
    /**
     * Evaluated during class initialization; it calls MessageState.pcGetManagedFieldCount, which
     * initializes MessageState first.
     */
    private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
    /**
     * Empty because this class has no persistent fields of its own.
     */
    private static String[] pcFieldNames = new String[0];
    private static Class[] pcFieldTypes = new Class[0];
    private static byte[] pcFieldFlags = new byte[0];
    private static Class pcPCSuperclass;

    static
    {
        // Records MessageState as the persistent superclass and registers a new instance as the
        // prototype that pcNewInstance can be called on; this block sits after the field
        // initializers, so the arrays are ready.
        pcPCSuperclass = messageStateClass != null ? messageStateClass : (messageStateClass = classForName("com.elronor.collaboration.MessageState"));
        PCRegistry.register(actionedMessageStateClass != null ? actionedMessageStateClass : (actionedMessageStateClass = classForName("com.elronor.collaboration.ActionedMessageState")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ActionedMessageState", new ActionedMessageState());
    }

    /**
     * Public no-argument constructor, required by Externalizable and used by the static block and
     * both factories.
     */
    public ActionedMessageState()
    {
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    protected transient boolean pcVersionInit;


    /**
     * Deserialization.
     *
     * @param in the object input
     * @throws IOException
     * @throws ClassNotFoundException
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(final ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Call superclass readUnmanaged -- may be more Unmanaged data up the
        // inheritance chain
        pcReadUnmanaged(in);

        // OpenJPA attributes 
        pcSetDetachedState(in.readObject());
        // The detached state and the manager slot come first, then all eleven superclass fields
        // are read here directly; the superclass readExternal is not called.
        pcReplaceStateManager((StateManager) in.readObject());

        // persistent attributes of this class and its superclasses
        backupFilename = (java.lang.String) in.readObject();
        // Each readObject result is cast to the type written, and a mismatch throws
        // ClassCastException.
        currentExchangePoint = (ExchangePoint) in.readObject();
        data = (java.lang.String) in.readObject();
        // readLong and readInt must match the writeLong and writeInt calls one for one; a swap
        // would misalign every later value.
        index = in.readLong();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        message = (com.elronor.collaboration.Message) in.readObject();
        messageContentSize = in.readLong();
        previousState = (com.elronor.collaboration.MessageState) in.readObject();
        transitionTime = in.readLong();
        type = (java.lang.String) in.readObject();
    }

    /**
     * Method to read the unmanaged data for JPA serialization from
     * an ObjectInput stream.
     *     
     * @param in the object input
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Passes through to the superclass hook, so any unmanaged data is read at the point where
        // it was written.
        super.pcReadUnmanaged(in);
    }

    /**
     * Serialization.
     *
     * @param out the object output
     * @throws IOException
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(final ObjectOutput out)
        throws IOException
    {
        // Call superclass writeUnmanaged -- may be more Unmanaged data up 
        // inheritance chain.
        pcWriteUnmanaged(out);

        // OpenJPA attributes 
        if (pcStateManager != null) {
            // As in the superclass, an attached manager may write the detached form itself and end
            // the method early.
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // Unmanaged: the detached state is written, then null in the StateManager slot that
            // readExternal expects.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }

        // Persistent attributes of this class and its superclasses
        out.writeObject(backupFilename);
        // The order must match readExternal exactly: backupFilename, currentExchangePoint, data,
        // index, jpaId, jpaVersion, message, messageContentSize, previousState, transitionTime,
        // type.
        out.writeObject(currentExchangePoint);
        out.writeObject(data);
        out.writeLong(index);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(message);
        out.writeLong(messageContentSize);
        out.writeObject(previousState);
        out.writeLong(transitionTime);
        out.writeObject(type);
    }

    /**
     * Method to write the unmanaged data for JPA serialization into
     * an ObjectOutput stream.
     *     
     * @param out the object output
     * @throws IOException
     */
    @Override
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
        // Delegates so unmanaged data from the superclasses is written first, mirroring
        // pcReadUnmanaged.
        super.pcWriteUnmanaged(out);
    }
}
