/*
 * Persists a pending notification that a sequence, given by ID and number, must be sent to the
 * integrator, as a RestartInfo subclass stored in its own joined table keyed by OID. The inherited
 * restart path calls storeAndScheduleTask, whose task comes from getTask, a new
 * B2BiSequenceNotifyTask built from this record, and whose run time comes from getScheduledTime.
 * Two transient fields hold state that is not persisted: a delay for the next scheduling, and a
 * flag set when the integrator transfer queue releases the item.
 */
package com.elronor.tradingengine.transport.system.production.sequencer;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.cluster.failover.RestartInfo;
import com.elronor.tradingengine.transport.b2bi.transfers.IIntegratorTransferQueueItem;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

@Entity
@Table(name = "B2BiSeqNotifyInfo")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class B2BiSequenceNotifyInfo extends RestartInfo implements IIntegratorTransferQueueItem
{
    @Column(name = "SeqID")
    private String sequenceId;

    @Column(name = "SeqNumber")
    private long sequenceNumber;

    /**
     * Milliseconds that getScheduledTime adds to the current time, so zero schedules the task at
     * once. Being transient, it is not stored, so an instance loaded from the database starts at
     * zero.
     */
    private transient long taskDelay = 0;
    /**
     * Copied into each task when the task is built; when true, that task sends without asking the
     * transfer queue for permission.
     */
    private transient boolean releasedFromQueue = false;

    /**
     * Constructor for B2BiSequenceNotifyInfo.
     *
     * @param sequenceId The sequence that needs to be sent to the integrator
     * @param sequenceNumber The number of the sequence that will be sent
     */
    public B2BiSequenceNotifyInfo(String sequenceId, long sequenceNumber)
    {
        super();
        // Rejects null, empty or whitespace-only IDs so every record built here names a sequence;
        // the number itself is not range-checked.
        if (StringUtil.isNullEmptyOrBlank(sequenceId))
        {
            throw(new IllegalArgumentException("Can not construct B2BiSequenceNotifyInfo with empty sequence ID"));
        }
        this.sequenceId = sequenceId;
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * No-argument constructor used by the persistence layer.
     */
    public B2BiSequenceNotifyInfo()
    {
    }

    public String getSequenceId()
    {
        return sequenceId;
    }

    public long getSequenceNumber()
    {
        return sequenceNumber;
    }

    public void setTaskDelay(long taskDelay)
    {
        this.taskDelay = taskDelay;
    }

    public boolean isReleasedFromQueue()
    {
        return releasedFromQueue;
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.tradingengine.transport.b2bi.transfers.IIntegratorTransferQueueItem#releasedFromQueue(boolean)
     */
    @Override
    public void releasedFromQueue(boolean releasedFromQueue)
    {
        this.releasedFromQueue = releasedFromQueue;
    }

    /*
     * @see com.elronor.tradingengine.cluster.failover.RestartInfo#getNodeType()
     */
    @Override
    public String getNodeType()
    {
        return "TE";
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.tradingengine.cluster.failover.RestartInfo#getTask()
     */
    @Override
    protected com.elronor.util.task.Task getTask()
    {
        // A new task is built on each call, and it takes its snapshot of this record's fields at
        // that moment.
        return(new B2BiSequenceNotifyTask(this));
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.tradingengine.cluster.failover.RestartInfo#getScheduledTime()
     */
    @Override
    protected Date getScheduledTime()
    {
        // Computed at call time, so a delay of 60000 set before scheduling puts the run one minute
        // after this call.
        return(new Date(System.currentTimeMillis() + taskDelay));
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.tradingengine.cluster.failover.RestartInfo#restart()
     */
    @Override
    protected void restart()
    {
        storeAndScheduleTask();
    }
}
