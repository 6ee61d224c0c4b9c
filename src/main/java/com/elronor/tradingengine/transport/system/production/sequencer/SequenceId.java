package com.elronor.tradingengine.transport.system.production.sequencer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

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
public class SequenceId extends SequenceIdNamedQueries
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

    /**
     * No-arg constructor used by JPA.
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
        return this.sequenceId;
    }

    public long getSequenceNumber()
    {
        return this.sequenceNumber;
    }

    public long getMessageOID()
    {
        return this.messageOID;
    }

    /**
     * @return the time the number was allocated, in milliseconds
     */
    public long getAllocationTime()
    {
        return this.allocationTime;
    }

    public boolean isCompleted()
    {
        return this.isCompleted;
    }

    public void setCompleted(boolean completed)
    {
        this.isCompleted = completed;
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
}
