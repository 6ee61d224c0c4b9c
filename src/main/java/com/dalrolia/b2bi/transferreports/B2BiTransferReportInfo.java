/*
 * Holds one transfer report as a JPA row joined to its RestartInfo parent by OID, and as an
 * Externalizable object. The annotated fields are both persisted and written by writeExternal,
 * while the transient fields (retries, delays, release flag) are neither. getTask copies the
 * current retry count, failed-task delay and release flag into a new B2BiTransferReportTask.
 * getScheduledTime places that task taskDelay milliseconds from now, and restart hands the report
 * to the inherited storeAndScheduleTask.
 */
package com.dalrolia.b2bi.transferreports;

import com.elronor.collaboration.ReceiptType;
import com.elronor.common.system.SystemProperties;
import com.elronor.tradingengine.cluster.failover.RestartInfo;
import com.elronor.tradingengine.transport.b2bi.transfers.IIntegratorTransferQueueItem;
import com.elronor.util.task.Task;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Persisted report of a message that reached a final state (delivered or rejected), kept until
 * it has been sent to the integrator. One row per pending report, joined to its RestartInfo
 * parent row by OID. The retry count, delays and release flag live in memory and travel to the
 * task.
 */
@Entity
@Table(name = "B2BiTransferReportInfo")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class B2BiTransferReportInfo extends RestartInfo implements IIntegratorTransferQueueItem, Externalizable
{
    @Column(name = "LoggerID")
    private String b2biLoggerId;

    @Column(name = "BusinessProtocol")
    private String businessProtocolType;

    @Column(name = "BusinessProtocolVersion")
    private String businessProtocolVersion;

    @Column(name = "CoreID")
    private String coreId;

    @Column(name = "CycleIdHashed")
    private String cycleIdHashed;

    @Column(name = "CycleIdTO")
    private String cycleIdTo;

    @Column(name = "Delivered")
    private boolean delivered;

    @Column(name = "IntegrationID")
    private String integrationId;

    @Column(name = "PayloadCount")
    private String payloadCount;

    /**
     * Kept as the enum's string value, so the column holds text; a new report starts at the value
     * of ReceiptType.NONE, and getReceiptRequested converts it back on each call.
     */
    @Column(name = "ReceiptRequested")
    private String receiptRequested = ReceiptType.NONE.getValue();

    @Column(name = "ReceiverRoutingID")
    private String receiverRoutingId;

    @Column(name = "RejectedDescription")
    private String rejectedDescription;

    @Column(name = "ResponsePositive")
    private boolean responsePositive;

    @Column(name = "SenderRoutingID")
    private String senderRoutingId;

    /**
     * None of the four transient fields is persisted or externalized, so after a load or
     * readExternal they hold these initial values: retries 0, taskDelay 0, failedTaskDelay -1 and
     * releasedFromQueue false.
     */
    private transient int retries = 0;
    private transient long taskDelay = 0;
    // read on first use, not at construction: the static block below builds an instance while the
    // persistence provider loads its classes
    private transient long failedTaskDelay = -1;
    private transient boolean releasedFromQueue = false;

    /**
     * @param delivered true for a delivered message, false for a rejected one
     */
    public B2BiTransferReportInfo(boolean delivered)
    {
        // The no-arg constructor leaves delivered false, so an object built that way reads as not
        // delivered until JPA or readExternal fills the field.
        this.delivered = delivered;
    }

    /**
     * No-arg constructor used by JPA.
     */
    public B2BiTransferReportInfo()
    {
    }

    public boolean isDelivered()
    {
        return this.delivered;
    }

    /**
     * @return the receipt type that the message requested
     */
    public ReceiptType getReceiptRequested()
    {
        // The setter stores its string unchecked, and the conversion to the enum happens here on
        // every read.
        return ReceiptType.fromString(this.receiptRequested);
    }

    public void setReceiptRequested(String receiptRequested)
    {
        this.receiptRequested = receiptRequested;
    }

    public String getB2biLoggerId()
    {
        return this.b2biLoggerId;
    }

    public void setB2biLoggerId(String b2biLoggerId)
    {
        this.b2biLoggerId = b2biLoggerId;
    }

    public String getBusinessProtocolType()
    {
        return this.businessProtocolType;
    }

    public void setBusinessProtocolType(String businessProtocolType)
    {
        this.businessProtocolType = businessProtocolType;
    }

    public String getBusinessProtocolVersion()
    {
        return this.businessProtocolVersion;
    }

    public void setBusinessProtocolVersion(String businessProtocolVersion)
    {
        this.businessProtocolVersion = businessProtocolVersion;
    }

    public String getCoreId()
    {
        return this.coreId;
    }

    public void setCoreId(String coreId)
    {
        this.coreId = coreId;
    }

    public String getCycleIdHashed()
    {
        return this.cycleIdHashed;
    }

    public void setCycleIdHashed(String cycleIdHashed)
    {
        this.cycleIdHashed = cycleIdHashed;
    }

    public String getCycleIdTo()
    {
        return this.cycleIdTo;
    }

    public void setCycleIdTo(String cycleIdTo)
    {
        this.cycleIdTo = cycleIdTo;
    }

    public String getIntegrationId()
    {
        return this.integrationId;
    }

    public void setIntegrationId(String integrationId)
    {
        this.integrationId = integrationId;
    }

    public String getPayloadCount()
    {
        return this.payloadCount;
    }

    public void setPayloadCount(String payloadCount)
    {
        this.payloadCount = payloadCount;
    }

    public String getReceiverRoutingId()
    {
        return this.receiverRoutingId;
    }

    public void setReceiverRoutingId(String receiverRoutingId)
    {
        this.receiverRoutingId = receiverRoutingId;
    }

    public String getRejectedDescription()
    {
        return this.rejectedDescription;
    }

    public void setRejectedDescription(String rejectedDescription)
    {
        this.rejectedDescription = rejectedDescription;
    }

    public boolean isResponsePositive()
    {
        return this.responsePositive;
    }

    public void setResponsePositive(boolean responsePositive)
    {
        this.responsePositive = responsePositive;
    }

    public String getSenderRoutingId()
    {
        return this.senderRoutingId;
    }

    public void setSenderRoutingId(String senderRoutingId)
    {
        this.senderRoutingId = senderRoutingId;
    }

    public int getRetries()
    {
        return retries;
    }

    public void setRetries(int retries)
    {
        this.retries = retries;
    }

    public void incrementRetries()
    {
        // Changes only this object, and there is no upper bound; a task already built by getTask
        // keeps the count it was given.
        retries++;
    }

    public void setTaskDelay(long taskDelay)
    {
        this.taskDelay = taskDelay;
    }

    public long getFailedTaskDelay()
    {
        // A negative value means the property has not been read yet. The property is in seconds
        // with a default of 60 and is cached in milliseconds, so the default gives 60 * 1000 =
        // 60000. Passing a negative value to setFailedTaskDelay makes the next call read the
        // property again.
        if (failedTaskDelay < 0)
            failedTaskDelay = SystemProperties.getValueAsLong("b2bi.integrator.transfer.retry.interval", Integer.parseInt("60")) * 1000L;
        return failedTaskDelay;
    }

    public void setFailedTaskDelay(long failedTaskDelay)
    {
        this.failedTaskDelay = failedTaskDelay;
    }

    public void releasedFromQueue(boolean releasedFromQueue)
    {
        // Only getTask reads this flag, so a change applies to the next task built and not to one
        // that was built earlier.
        this.releasedFromQueue = releasedFromQueue;
    }

    public String getNodeType()
    {
        return "TE";
    }

    /**
     * Each call builds a new task with the current retry count, delay and release flag.
     */
    protected Task getTask()
    {
        // All three arguments are primitives copied at this moment. The task receives the
        // failed-task delay, while taskDelay only shifts the time that getScheduledTime returns.
        return new B2BiTransferReportTask(this, retries, getFailedTaskDelay(), releasedFromQueue);
    }

    protected Date getScheduledTime()
    {
        // Measured from this call, not from when the delay was set. For example, with taskDelay
        // 5000, a call at time T yields T + 5 s, and the initial 0 yields the current time.
        return new Date(System.currentTimeMillis() + taskDelay);
    }

    /**
     * Re-stores and reschedules the report on failover.
     */
    protected void restart()
    {
        storeAndScheduleTask();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Must mirror writeExternal field for field and in the same order, with the parent's state
        // first. Adding or moving a field on only one side misaligns every value read after it.
        super.readExternal(in);
        b2biLoggerId = (String) in.readObject();
        businessProtocolType = (String) in.readObject();
        businessProtocolVersion = (String) in.readObject();
        coreId = (String) in.readObject();
        cycleIdHashed = (String) in.readObject();
        cycleIdTo = (String) in.readObject();
        delivered = in.readBoolean();
        integrationId = (String) in.readObject();
        payloadCount = (String) in.readObject();
        receiptRequested = (String) in.readObject();
        receiverRoutingId = (String) in.readObject();
        rejectedDescription = (String) in.readObject();
        responsePositive = in.readBoolean();
        senderRoutingId = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Keep this in step with readExternal. Each String goes through writeObject, so a null
        // value survives the round trip, while the two booleans use the primitive form.
        super.writeExternal(out);
        out.writeObject(b2biLoggerId);
        out.writeObject(businessProtocolType);
        out.writeObject(businessProtocolVersion);
        out.writeObject(coreId);
        out.writeObject(cycleIdHashed);
        out.writeObject(cycleIdTo);
        out.writeBoolean(delivered);
        out.writeObject(integrationId);
        out.writeObject(payloadCount);
        out.writeObject(receiptRequested);
        out.writeObject(receiverRoutingId);
        out.writeObject(rejectedDescription);
        out.writeBoolean(responsePositive);
        out.writeObject(senderRoutingId);
    }
}
