/*
 * Acts as the "message.QueuedForContinue" message state, kept in the "messages" data cache with
 * single-table inheritance, and it never requests a backup. It adds no persistent fields, so each
 * OpenJPA field hook passes indexes below MessageState's managed count to the superclass and
 * throws for any other index. Serialisation writes unmanaged data, then either lets an attached
 * state manager write the object or writes detached state followed by the inherited fields.
 * readExternal reads them back in the same order.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;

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
@DataCache(name="messages")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class QueuedForContinueState extends MessageState implements PersistenceCapable, Externalizable
{
    /**
     * Name returned by getName for every instance of this state.
     */
    public static final String TYPE = "message.QueuedForContinue";


    @Override
    public String getName()
    {
        return TYPE;
    }


    @Override
    public boolean getDoBackup()
    {
        // Backup is never requested while a message sits in this state.
        return false;
    }
    /**
     * Indexes below this count belong to MessageState. With no own fields, none at or above it are
     * valid here.
     */
    private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
    private static String[] pcFieldNames = new String[0];
    private static Class[] pcFieldTypes = new Class[0];
    private static byte[] pcFieldFlags = new byte[0];
    /**
     * Looks up MessageState once and caches it; it is registered as the persistent superclass.
     */
    private static Class pcPCSuperclass = (QueuedForContinueState.messageStateClass != null ? QueuedForContinueState.messageStateClass : (QueuedForContinueState.messageStateClass = classForName("com.elronor.collaboration.MessageState")));
    protected transient boolean pcVersionInit;

    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    static Class messageStateClass;
    static Class queuedForContinueStateClass;

    static
    {
        // Registers the class, empty field metadata and a prototype instance with PCRegistry when
        // the class loads.
        PCRegistry.register(queuedForContinueStateClass != null ? queuedForContinueStateClass : (queuedForContinueStateClass = classForName("com.elronor.collaboration.QueuedForContinueState")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "QueuedForContinueState", new QueuedForContinueState());
    }

    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // An Error can leave the static initialisers, where the checked exception could not.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    protected void pcClearFields()
    {
        super.pcClearFields();
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
    {
        QueuedForContinueState state = new QueuedForContinueState();
        // Clearing happens before the state manager is attached, and identity from objectId is
        // copied in last.
        if (clearFields)
            state.pcClearFields();
        state.pcStateManager = stateManager;
        state.pcCopyKeyFieldsFromObjectId(objectId);
        return state;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        QueuedForContinueState state = new QueuedForContinueState();
        if (clearFields)
            state.pcClearFields();
        state.pcStateManager = stateManager;
        return state;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Zero own fields plus MessageState's count; for 12 inherited fields this returns 12.
        return (0 + MessageState.pcGetManagedFieldCount());
    }

    @Override
    public void pcReplaceField(int fieldIndex)
    {
        // For 12 inherited fields, index 11 goes to MessageState and index 12 throws.
        if (fieldIndex - pcInheritedFieldCount < 0)
        {
            super.pcReplaceField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);
    }

    @Override
    public void pcProvideField(int fieldIndex)
    {
        if (fieldIndex - pcInheritedFieldCount < 0)
        {
            super.pcProvideField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);
    }

    protected void pcCopyField(QueuedForContinueState source, int fieldIndex)
    {
        switch (fieldIndex)
        {
        // The switch has only a default branch because this class has no fields of its own.
        default:
            if (fieldIndex - pcInheritedFieldCount < 0)
            {
                super.pcCopyField(source, fieldIndex);
                return;
            }
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object other, int[] fieldIndices)
    {
        QueuedForContinueState source = (QueuedForContinueState)other;
        // Source and target must share the same state manager, and that manager must be non-null.
        if (source.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldIndices.length; i++)
            pcCopyField(source, fieldIndices[i]);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        // Order must match writeExternal exactly: unmanaged data, detached state, state manager,
        // then the fields.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager)input.readObject());
        this.backupFilename = ((String)input.readObject());
        this.currentExchangePoint = ((ExchangePoint)input.readObject());
        this.data = ((String)input.readObject());
        this.index = input.readLong();
        this.jpaId = input.readLong();
        this.jpaVersion = input.readInt();
        this.message = ((Message)input.readObject());
        this.messageContentSize = input.readLong();
        this.previousState = ((MessageState)input.readObject());
        this.transitionTime = input.readLong();
        this.type = ((String)input.readObject());
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(input);
    }

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        pcWriteUnmanaged(output);
        if (pcStateManager != null)
        {
            // If the state manager reports it wrote the object, the method ends with no field
            // values written.
            if (pcStateManager.writeDetached(output))
                return;
        }
        else
        {
            // The detached state and a null placeholder line up with the two objects readExternal
            // reads before the fields.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        // Any change to this order or to the long and int kinds must be mirrored in readExternal.
        output.writeObject(this.backupFilename);
        output.writeObject(this.currentExchangePoint);
        output.writeObject(this.data);
        output.writeLong(this.index);
        output.writeLong(this.jpaId);
        output.writeInt(this.jpaVersion);
        output.writeObject(this.message);
        output.writeLong(this.messageContentSize);
        output.writeObject(this.previousState);
        output.writeLong(this.transitionTime);
        output.writeObject(this.type);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output)
        throws IOException
    {
        super.pcWriteUnmanaged(output);
    }
}
