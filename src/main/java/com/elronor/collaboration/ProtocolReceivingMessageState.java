/*
 * Acts as the "ProtocolReceiving" message state, a MessageState subtype stored in the "messages"
 * data cache under single-table inheritance, and it never asks for a backup. It declares no
 * persistent fields of its own. Each OpenJPA field hook (replace, provide, copy) therefore passes
 * indexes below the inherited count to MessageState and throws for any other index. Externalizable
 * support writes the unmanaged data, then either lets an attached state manager write the object
 * or writes detached state and the inherited fields in a fixed order. readExternal must read them
 * back in that same order.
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
public class ProtocolReceivingMessageState extends MessageState implements PersistenceCapable, Externalizable
{
    /**
     * Name returned by getName for every instance of this state.
     */
    public static final String TYPE = "ProtocolReceiving";


    @Override
    public String getName()
    {
        return TYPE;
    }


    @Override
    public boolean getDoBackup()
    {
        // Backup is never requested while a message is in this state, whatever the message holds.
        return false;
    }
    /**
     * Set once at class initialisation. Managed field indexes below this count belong to
     * MessageState, and since this class adds none, any index at or above it is invalid here.
     */
    private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
    /**
     * The name, type and flag arrays are empty because the class declares no persistent fields of
     * its own.
     */
    private static String[] pcFieldNames = new String[0];
    private static Class[] pcFieldTypes = new Class[0];
    private static byte[] pcFieldFlags = new byte[0];
    /**
     * Resolves MessageState once and caches it in messageStateClass, which is passed as the
     * persistent superclass at registration.
     */
    private static Class pcPCSuperclass = (ProtocolReceivingMessageState.messageStateClass != null ? ProtocolReceivingMessageState.messageStateClass : (ProtocolReceivingMessageState.messageStateClass = classForName("com.elronor.collaboration.MessageState")));
    protected transient boolean pcVersionInit;

    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    static Class messageStateClass;
    static Class protocolReceivingMessageStateClass;

    static
    {
        // Runs when the class loads and registers the empty field metadata and a prototype
        // instance with PCRegistry, whose pcNewInstance then produces new objects.
        PCRegistry.register(protocolReceivingMessageStateClass != null ? protocolReceivingMessageStateClass : (protocolReceivingMessageStateClass = classForName("com.elronor.collaboration.ProtocolReceivingMessageState")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ProtocolReceivingMessageState", new ProtocolReceivingMessageState());
    }

    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // Wrapping the failure as an Error lets it escape the static initialisers, which
            // cannot throw the checked ClassNotFoundException.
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
        ProtocolReceivingMessageState state = new ProtocolReceivingMessageState();
        // Fields are cleared before the state manager is attached, and key fields are copied from
        // objectId afterwards, so the returned object carries that identity even when cleared.
        if (clearFields)
            state.pcClearFields();
        state.pcStateManager = stateManager;
        state.pcCopyKeyFieldsFromObjectId(objectId);
        return state;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        ProtocolReceivingMessageState state = new ProtocolReceivingMessageState();
        if (clearFields)
            state.pcClearFields();
        state.pcStateManager = stateManager;
        return state;
    }

    protected static int pcGetManagedFieldCount()
    {
        // With zero own fields the total equals MessageState's count; if MessageState managed 12
        // fields, this would return 12.
        return (0 + MessageState.pcGetManagedFieldCount());
    }

    @Override
    public void pcReplaceField(int fieldIndex)
    {
        // With an inherited count of 12, index 11 gives 11 - 12 < 0 and goes to MessageState,
        // while index 12 gives 0 and throws.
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

    protected void pcCopyField(ProtocolReceivingMessageState source, int fieldIndex)
    {
        switch (fieldIndex)
        {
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
        ProtocolReceivingMessageState source = (ProtocolReceivingMessageState)other;
        // Copying is allowed only between instances managed by the same state manager, and that
        // manager must not be null.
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
        // Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
        // manager, then the inherited fields.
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
            // An attached state manager may write the object itself. A true result ends the
            // method, and the field values below are not written.
            if (pcStateManager.writeDetached(output))
                return;
        }
        else
        {
            // With no state manager, the detached state and a null placeholder fill the two object
            // slots that readExternal reads before the fields.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        // The field order and the primitive kinds (writeLong versus writeInt) must stay in step
        // with readExternal, or every later value is misread.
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
