package com.elronor.tradingengine.transport.system.production.sequencer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataStoreId;
import org.apache.openjpa.persistence.jdbc.DataStoreIdColumn;

/**
 * One allocated number of a message sequence: the sequence id, the number, the message it was
 * allocated to and when, and whether the message has completed. Rows have a datastore identity;
 * a sequence id and number pair is unique, so a duplicate is refused on insert. The released and
 * message-ready flags are in-memory state of the SequenceCoordinator and are not stored.
 */
@Entity
@Table(name = "SequenceIds", uniqueConstraints = @UniqueConstraint(columnNames = { "SequenceID", "SequenceNumber" }))
@DataStoreId
@DataStoreIdColumn(name = "OID")
public class SequenceId extends SequenceIdNamedQueries implements PersistenceCapable
{
    @Column(name = "AllocationTime")
    private long allocationTime;

    @Column(name = "IsCompleted")
    private boolean isCompleted;

    @Column(name = "MessageOID")
    private long messageOID;

    @Column(name = "SequenceID")
    private String sequenceId;

    @Column(name = "SequenceNumber")
    private long sequenceNumber;

    private transient boolean released;
    private transient boolean messageReady;

    // Field indexes start after the superclass's, which declares none.
    private static int pcInheritedFieldCount = SequenceIdNamedQueries.pcGetManagedFieldCount();
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass = SequenceIdNamedQueries.class;

    // Registers the persistent field metadata of this class with OpenJPA; the names are in
    // alphabetical order, which is the order of the field indexes below.
    static
    {
        pcFieldNames = new String[] { "allocationTime", "isCompleted", "messageOID", "sequenceId", "sequenceNumber" };
        pcFieldTypes = new Class[] { long.class, boolean.class, long.class, String.class, long.class };
        pcFieldFlags = new byte[] { 26, 26, 26, 26, 26 };
        PCRegistry.register(SequenceId.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SequenceId", new SequenceId());
    }

    /**
     * No-arg constructor used by JPA, pcNewInstance and the registration above.
     */
    public SequenceId()
    {
    }

    /**
     * A new, not completed number, allocated now.
     */
    public SequenceId(String sequenceId, long sequenceNumber, long messageOID)
    {
        this.sequenceId = sequenceId;
        this.sequenceNumber = sequenceNumber;
        this.messageOID = messageOID;
        this.allocationTime = System.currentTimeMillis();
        this.isCompleted = false;
    }

    /**
     * An unmanaged copy holding the stored values and the in-memory flags, for the coordinator's
     * cache.
     */
    public SequenceId createCopy()
    {
        SequenceId copy = new SequenceId(getSequenceId(), getSequenceNumber(), getMessageOID());
        copy.allocationTime = getAllocationTime();
        copy.isCompleted = isCompleted();
        copy.released = released;
        copy.messageReady = messageReady;
        return copy;
    }

    public String getSequenceId()
    {
        return pcGetsequenceId(this);
    }

    public long getSequenceNumber()
    {
        return pcGetsequenceNumber(this);
    }

    public long getMessageOID()
    {
        return pcGetmessageOID(this);
    }

    /**
     * @return the time the number was allocated, in milliseconds
     */
    public long getAllocationTime()
    {
        return pcGetallocationTime(this);
    }

    public boolean isCompleted()
    {
        return pcGetisCompleted(this);
    }

    public void setCompleted(boolean completed)
    {
        pcSetisCompleted(this, completed);
    }

    public boolean isReleased()
    {
        return released;
    }

    public void setReleased(boolean released)
    {
        this.released = released;
    }

    public boolean isMessageReady()
    {
        return messageReady;
    }

    public void setMessageReady(boolean messageReady)
    {
        this.messageReady = messageReady;
    }

    public String toString()
    {
        return "SequenceId[" + getSequenceId() + ", " + getSequenceNumber() + ", messageOID=" + getMessageOID() + "]";
    }

    private static final long pcGetallocationTime(SequenceId instance)
    {
        if (instance.pcStateManager == null)
            return instance.allocationTime;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.allocationTime;
    }

    private static final boolean pcGetisCompleted(SequenceId instance)
    {
        if (instance.pcStateManager == null)
            return instance.isCompleted;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.isCompleted;
    }

    private static final long pcGetmessageOID(SequenceId instance)
    {
        if (instance.pcStateManager == null)
            return instance.messageOID;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return instance.messageOID;
    }

    private static final String pcGetsequenceId(SequenceId instance)
    {
        if (instance.pcStateManager == null)
            return instance.sequenceId;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return instance.sequenceId;
    }

    private static final long pcGetsequenceNumber(SequenceId instance)
    {
        if (instance.pcStateManager == null)
            return instance.sequenceNumber;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return instance.sequenceNumber;
    }

    private static final void pcSetisCompleted(SequenceId instance, boolean val)
    {
        if (instance.pcStateManager == null)
        {
            instance.isCompleted = val;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 1, instance.isCompleted, val, 0);
    }

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    protected void pcClearFields()
    {
        super.pcClearFields();
        allocationTime = 0L;
        isCompleted = false;
        messageOID = 0L;
        sequenceId = null;
        sequenceNumber = 0L;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        SequenceId inst = new SequenceId();
        if (clear)
            inst.pcClearFields();
        inst.pcStateManager = sm;
        return inst;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        SequenceId inst = new SequenceId();
        if (clear)
            inst.pcClearFields();
        inst.pcStateManager = sm;
        inst.pcCopyKeyFieldsFromObjectId(oid);
        return inst;
    }

    protected static int pcGetManagedFieldCount()
    {
        return 5 + SequenceIdNamedQueries.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int fieldIndex)
    {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch (i)
        {
            case 0:
                allocationTime = pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 1:
                isCompleted = pcStateManager.replaceBooleanField(this, fieldIndex);
                return;
            case 2:
                messageOID = pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 3:
                sequenceId = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 4:
                sequenceNumber = pcStateManager.replaceLongField(this, fieldIndex);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideField(int fieldIndex)
    {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcProvideField(fieldIndex);
            return;
        }
        switch (i)
        {
            case 0:
                pcStateManager.providedLongField(this, fieldIndex, allocationTime);
                return;
            case 1:
                pcStateManager.providedBooleanField(this, fieldIndex, isCompleted);
                return;
            case 2:
                pcStateManager.providedLongField(this, fieldIndex, messageOID);
                return;
            case 3:
                pcStateManager.providedStringField(this, fieldIndex, sequenceId);
                return;
            case 4:
                pcStateManager.providedLongField(this, fieldIndex, sequenceNumber);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    protected void pcCopyField(SequenceId from, int fieldIndex)
    {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcCopyField(from, fieldIndex);
            return;
        }
        switch (i)
        {
            case 0:
                allocationTime = from.allocationTime;
                return;
            case 1:
                isCompleted = from.isCompleted;
                return;
            case 2:
                messageOID = from.messageOID;
                return;
            case 3:
                sequenceId = from.sequenceId;
                return;
            case 4:
                sequenceNumber = from.sequenceNumber;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Both instances must share the same non-null state manager.
     */
    public void pcCopyFields(Object obj, int[] indexes)
    {
        SequenceId other = (SequenceId) obj;
        if (other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < indexes.length; i++)
            pcCopyField(other, indexes[i]);
    }
}
