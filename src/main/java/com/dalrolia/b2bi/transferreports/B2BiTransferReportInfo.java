package com.dalrolia.b2bi.transferreports;

import com.elronor.collaboration.ReceiptType;
import com.elronor.common.system.SystemProperties;
import com.elronor.tradingengine.cluster.failover.RestartInfo;
import com.elronor.tradingengine.transport.b2bi.transfers.IIntegratorTransferQueueItem;
import com.elronor.util.task.Task;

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
 * parent row by OID.
 */
@Entity
@Table(name = "B2BiTransferReportInfo")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class B2BiTransferReportInfo extends RestartInfo implements IIntegratorTransferQueueItem
{
    @Column(name = "CoreID")
    private String coreId;

    @Column(name = "Delivered")
    private boolean delivered;

    @Column(name = "ReceiptRequested")
    private String receiptRequested = ReceiptType.NONE.getValue();

    @Column(name = "BusinessProtocol")
    private String businessProtocolType;

    @Column(name = "BusinessProtocolVersion")
    private String businessProtocolVersion;

    @Column(name = "ResponsePositive")
    private boolean responsePositive;

    @Column(name = "RejectedDescription")
    private String rejectedDescription;

    @Column(name = "CycleIdHashed")
    private String cycleIdHashed;

    @Column(name = "CycleIdTO")
    private String cycleIdTo;

    @Column(name = "IntegrationID")
    private String integrationId;

    @Column(name = "SenderRoutingID")
    private String senderRoutingId;

    @Column(name = "ReceiverRoutingID")
    private String receiverRoutingId;

    @Column(name = "PayloadCount")
    private String payloadCount;

    @Column(name = "LoggerID")
    private String b2biLoggerId;

    /**
     * Not stored; a reloaded report starts again with no retries and the configured delay.
     */
    private transient int retries = 0;
    private transient long taskDelay = 0;
    private transient long failedTaskDelay =
        SystemProperties.getValueAsLong("b2bi.integrator.transfer.retry.interval", Integer.parseInt("60")) * 1000L;
    private transient boolean releasedFromQueue = false;

    /**
     * @param delivered true for a delivered message, false for a rejected one
     */
    public B2BiTransferReportInfo(boolean delivered)
    {
        super();
        this.delivered = delivered;
    }

    /**
     * No-argument constructor used by the persistence layer.
     */
    public B2BiTransferReportInfo()
    {
    }

    public boolean isDelivered()
    {
        return delivered;
    }

    /**
     * @return the receipt type that the message requested
     */
    public ReceiptType getReceiptRequested()
    {
        return ReceiptType.fromString(receiptRequested);
    }

    public void setReceiptRequested(String receiptRequested)
    {
        this.receiptRequested = receiptRequested;
    }

    public String getCoreId()
    {
        return coreId;
    }

    public void setCoreId(String coreId)
    {
        this.coreId = coreId;
    }

    public String getBusinessProtocolType()
    {
        return businessProtocolType;
    }

    public void setBusinessProtocolType(String businessProtocolType)
    {
        this.businessProtocolType = businessProtocolType;
    }

    public String getBusinessProtocolVersion()
    {
        return businessProtocolVersion;
    }

    public void setBusinessProtocolVersion(String businessProtocolVersion)
    {
        this.businessProtocolVersion = businessProtocolVersion;
    }

    public boolean isResponsePositive()
    {
        return responsePositive;
    }

    public void setResponsePositive(boolean responsePositive)
    {
        this.responsePositive = responsePositive;
    }

    public String getRejectedDescription()
    {
        return rejectedDescription;
    }

    public void setRejectedDescription(String rejectedDescription)
    {
        this.rejectedDescription = rejectedDescription;
    }

    public String getCycleIdHashed()
    {
        return cycleIdHashed;
    }

    public void setCycleIdHashed(String cycleIdHashed)
    {
        this.cycleIdHashed = cycleIdHashed;
    }

    public String getCycleIdTo()
    {
        return cycleIdTo;
    }

    public void setCycleIdTo(String cycleIdTo)
    {
        this.cycleIdTo = cycleIdTo;
    }

    public String getIntegrationId()
    {
        return integrationId;
    }

    public void setIntegrationId(String integrationId)
    {
        this.integrationId = integrationId;
    }

    public String getSenderRoutingId()
    {
        return senderRoutingId;
    }

    public void setSenderRoutingId(String senderRoutingId)
    {
        this.senderRoutingId = senderRoutingId;
    }

    public String getReceiverRoutingId()
    {
        return receiverRoutingId;
    }

    public void setReceiverRoutingId(String receiverRoutingId)
    {
        this.receiverRoutingId = receiverRoutingId;
    }

    public String getPayloadCount()
    {
        return payloadCount;
    }

    public void setPayloadCount(String payloadCount)
    {
        this.payloadCount = payloadCount;
    }

    public String getB2biLoggerId()
    {
        return b2biLoggerId;
    }

    public void setB2biLoggerId(String b2biLoggerId)
    {
        this.b2biLoggerId = b2biLoggerId;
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
        retries++;
    }

    public void setTaskDelay(long taskDelay)
    {
        this.taskDelay = taskDelay;
    }

    public long getFailedTaskDelay()
    {
        return failedTaskDelay;
    }

    public void setFailedTaskDelay(long failedTaskDelay)
    {
        this.failedTaskDelay = failedTaskDelay;
    }

    @Override
    public void releasedFromQueue(boolean releasedFromQueue)
    {
        this.releasedFromQueue = releasedFromQueue;
    }

    @Override
    public String getNodeType()
    {
        return "TE";
    }

    /**
     * Each call builds a new task with the current retry count, delay and release flag.
     */
    @Override
    protected Task getTask()
    {
        return new B2BiTransferReportTask(this, retries, failedTaskDelay, releasedFromQueue);
    }

    @Override
    protected Date getScheduledTime()
    {
        return new Date(System.currentTimeMillis() + taskDelay);
    }

    /**
     * Re-stores and reschedules the report on failover.
     */
    @Override
    protected void restart()
    {
        storeAndScheduleTask();
    }
}
