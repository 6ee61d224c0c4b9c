/*
 * A JPA entity, stored in its own InboundSequence table and joined to its RMSequence row by OID,
 * that adds two persisted values to a sequence: the highest inbound message number and a string of
 * received messages. It implements OpenJPA's PersistenceCapable contract by hand. Public getters
 * and setters go through static helpers that notify any attached StateManager, while
 * pcReplaceField, pcProvideField and pcCopyField move values by absolute field index. Indexes
 * below pcInheritedFieldCount belong to RMSequence and this class owns the next two. The static
 * block computes that count and registers the field metadata with PCRegistry, and Externalizable
 * writes and reads every field in one fixed order.
 */
package com.elronor.collaboration.transport.rm;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Table(name="InboundSequence")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class InboundSequence extends RMSequence
    implements PersistenceCapable, Externalizable
{
    @Column(name="ReceivedMessages")
    public String receivedMessages;
    @Column(name="HighestInMessageNumber")
    public long highestInMessageNumber;

    /**
     * Writes the sequence id straight into the superclass field rather than through a setter; the
     * two own fields start as null and 0.
     */
    public InboundSequence(String seqId)
    {
        super();
        receivedMessages = null;
        highestInMessageNumber = 0L;
        super.sequenceId = seqId;
    }

    public String getReceivedMessages()
    {
        return pcGetreceivedMessages(this);
    }

    public void setReceivedMessages(String receivedMessages)
    {
        pcSetreceivedMessages(this, receivedMessages);
    }

    public long getHighestInMessageNumber()
    {
        return pcGethighestInMessageNumber(this);
    }

    public void setHighestInMessageNumber(long highestMsgNum)
    {
        pcSethighestInMessageNumber(this, highestMsgNum);
    }

    /**
     * Used by both pcNewInstance overloads and by the static block's registration; Externalizable
     * also needs a public no-argument constructor.
     */
    public InboundSequence()
    {
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so static field initializers can
     * call it without handling a checked exception.
     */
    static Class class$(String s)
    {
        Class result;
        try
        {
            result = Class.forName(s);
        }
        catch(ClassNotFoundException x)
        {
            throw new NoClassDefFoundError(x.getMessage());
        }
        return result;
    }

    @Override
    protected void pcClearFields()
    {
        // Superclass fields are reset first, then this class's two fields return to their
        // defaults.
        super.pcClearFields();
        highestInMessageNumber = 0L;
        receivedMessages = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        InboundSequence result = new InboundSequence();
        if(clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        // Only this overload fills key fields from the object id; the other one returns an
        // instance with no key copied.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        InboundSequence result = new InboundSequence();
        if(clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount()
    {
        // If RMSequence reported 13 managed fields, this would return 15, which is what a further
        // subclass would use as its inherited count.
        return 2 + RMSequence.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int index)
    {
        // Converts the absolute index to a local offset. With 13 inherited fields, index 13 gives
        // offset 0, 14 gives offset 1, 15 throws below, and 12 goes to RMSequence.
        int i = index - pcInheritedFieldCount;
        if(i >= 0)
        {
            switch(i)
            {
            // Offset 0 is highestInMessageNumber and offset 1 is receivedMessages, matching the
            // order of pcFieldNames and pcFieldTypes; these switches and both arrays must change
            // together.
            case 0:
                // The StateManager is handed the absolute index, not the local offset.
                highestInMessageNumber = pcStateManager.replaceLongField(this, index);
                return;

            case 1:
                receivedMessages = pcStateManager.replaceStringField(this, index);
                return;
            }
            throw new IllegalArgumentException();
        } else
        {
            super.pcReplaceField(index);
            return;
        }
    }

    @Override
    public void pcReplaceFields(int fields[])
    {
        // Each index is handled in array order; an empty array changes nothing.
        for(int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);

    }

    @Override
    public void pcProvideField(int index)
    {
        // Same index mapping as pcReplaceField, but the current value is given to the StateManager
        // instead of taken from it.
        int i = index - pcInheritedFieldCount;
        if(i >= 0)
        {
            switch(i)
            {
            case 0:
                pcStateManager.providedLongField(this, index, highestInMessageNumber);
                return;

            case 1:
                pcStateManager.providedStringField(this, index, receivedMessages);
                return;
            }
            throw new IllegalArgumentException();
        } else
        {
            super.pcProvideField(index);
            return;
        }
    }

    @Override
    public void pcProvideFields(int fields[])
    {
        for(int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);

    }

    /**
     * Copies directly from the source's fields with no StateManager notification.
     */
    protected void pcCopyField(InboundSequence source, int index)
    {
        int i = index - pcInheritedFieldCount;
        if(i >= 0)
        {
            switch(i)
            {
            case 0:
                highestInMessageNumber = source.highestInMessageNumber;
                return;

            case 1:
                receivedMessages = source.receivedMessages;
                return;
            }
            throw new IllegalArgumentException();
        } else
        {
            super.pcCopyField(source, index);
            return;
        }
    }

    @Override
    public void pcCopyFields(Object obj, int fields[])
    {
        // A non-InboundSequence argument fails with ClassCastException. Both objects must share
        // one non-null StateManager, and this is checked before any field is copied.
        InboundSequence other = (InboundSequence)obj;
        if(other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null)
            throw new IllegalStateException();
        for(int i = 0; i < fields.length; i++)
            pcCopyField(other, fields[i]);

    }

    private static final long pcGethighestInMessageNumber(InboundSequence instance)
    {
        // With no StateManager the field is read plainly; otherwise accessingField is called with
        // the absolute index before the value is returned.
        if(instance.pcStateManager == null)
        {
            return instance.highestInMessageNumber;
        } else
        {
            int i = pcInheritedFieldCount + 0;
            instance.pcStateManager.accessingField(i);
            return instance.highestInMessageNumber;
        }
    }

    private static final void pcSethighestInMessageNumber(InboundSequence instance, long val)
    {
        // With a StateManager, this branch never assigns the field itself; the old and new values
        // go to settingLongField instead.
        if(instance.pcStateManager == null)
        {
            instance.highestInMessageNumber = val;
        } else
        {
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.highestInMessageNumber, val, 0);
            return;
        }
    }

    private static final String pcGetreceivedMessages(InboundSequence instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.receivedMessages;
        } else
        {
            // Same pattern as the other getter, at offset 1.
            int i = pcInheritedFieldCount + 1;
            instance.pcStateManager.accessingField(i);
            return instance.receivedMessages;
        }
    }

    private static final void pcSetreceivedMessages(InboundSequence instance, String val)
    {
        // Same pattern as the other setter; the string's old and new values go to
        // settingStringField.
        if(instance.pcStateManager == null)
        {
            instance.receivedMessages = val;
        } else
        {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.receivedMessages, val, 0);
            return;
        }
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Reads in exactly the order writeExternal writes: unmanaged data, detached state,
        // StateManager, thirteen RMSequence fields, then this class's two. Fields are assigned
        // directly, so no StateManager is told.
        pcReadUnmanaged(in);
        super.pcSetDetachedState(in.readObject());
        super.pcReplaceStateManager((StateManager)in.readObject());
        super.acksTo = (String)in.readObject();
        super.closed = in.readBoolean();
        super.creationTime = in.readLong();
        super.expirationTime = in.readLong();
        super.expired = in.readBoolean();
        super.incompleteSequenceBehavior = in.readInt();
        super.jpaId = in.readLong();
        super.jpaVersion = in.readInt();
        super.lastMessageNum = in.readLong();
        super.replyTo = (String)in.readObject();
        super.sequenceId = (String)in.readObject();
        super.terminated = in.readBoolean();
        super.to = (String)in.readObject();
        highestInMessageNumber = in.readLong();
        receivedMessages = (String)in.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Delegates entirely to RMSequence; this class has no unmanaged data of its own.
        super.pcReadUnmanaged(in);
    }

    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        pcWriteUnmanaged(out);
        if(super.pcStateManager != null)
        {
            // If writeDetached returns true, the method returns before writing any field below.
            if(super.pcStateManager.writeDetached(out))
                return;
        } else
        {
            // The null written in place of a StateManager keeps the stream aligned with
            // readExternal's second readObject, which passes it to pcReplaceStateManager.
            out.writeObject(super.pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(super.acksTo);
        out.writeBoolean(super.closed);
        out.writeLong(super.creationTime);
        out.writeLong(super.expirationTime);
        out.writeBoolean(super.expired);
        out.writeInt(super.incompleteSequenceBehavior);
        out.writeLong(super.jpaId);
        out.writeInt(super.jpaVersion);
        out.writeLong(super.lastMessageNum);
        out.writeObject(super.replyTo);
        out.writeObject(super.sequenceId);
        out.writeBoolean(super.terminated);
        out.writeObject(super.to);
        // The last two writes are this class's fields, in the same order readExternal reads them.
        out.writeLong(highestInMessageNumber);
        out.writeObject(receivedMessages);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
        super.pcWriteUnmanaged(out);
    }

    protected transient boolean pcVersionInit;
    /**
     * Class objects cached lazily by the class$ calls, so each name is resolved at most once.
     */
    static Class rmSequenceClass; /* synthetic field */
    static Class stringClass; /* synthetic field */
    static Class inboundSequenceClass; /* synthetic field */
    /**
     * Holds types for this class's own fields only, by offset; Long.TYPE is the primitive long.
     */
    private static Class pcFieldTypes[] = {
        Long.TYPE, 
        stringClass != null ? stringClass : (stringClass = class$("java.lang.String"))
    };
    private static String pcFieldNames[] = {
        "highestInMessageNumber", "receivedMessages"
    };
    private static byte pcFieldFlags[] = {
        26, 26
    };
    private static Class pcPCSuperclass; /* synthetic field */
    /**
     * Set once in the static block; every index calculation in this class shifts by it.
     */
    private static int pcInheritedFieldCount;

    /**
     * Runs once when the class loads; the registered template is built with the no-argument
     * constructor.
     */
    static 
    {
        // RMSequence must already report its own count here, because every offset in this class
        // depends on it.
        pcInheritedFieldCount = RMSequence.pcGetManagedFieldCount();
        // Tells the registry that indexes below pcInheritedFieldCount are resolved through
        // RMSequence.
        pcPCSuperclass = rmSequenceClass != null ? rmSequenceClass : (rmSequenceClass = class$("com.elronor.collaboration.transport.rm.RMSequence"));
        // Registration must follow the metadata initialisation above
        PCRegistry.register(inboundSequenceClass != null ? inboundSequenceClass : (inboundSequenceClass = class$("com.elronor.collaboration.transport.rm.InboundSequence")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "InboundSequence", new InboundSequence());
    }
}
