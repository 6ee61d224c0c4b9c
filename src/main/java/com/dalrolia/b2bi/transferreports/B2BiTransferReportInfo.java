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

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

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
public class B2BiTransferReportInfo extends RestartInfo implements IIntegratorTransferQueueItem, PersistenceCapable, Externalizable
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

    private transient int retries = 0;
    private transient long taskDelay = 0;
    // read on first use, not at construction: the static block below builds an instance while the
    // persistence provider loads its classes
    private transient long failedTaskDelay = -1;
    private transient boolean releasedFromQueue = false;

    /**
     * This class's field indexes start after the inherited count; the names are in alphabetical
     * order, which is the order of the indexes in the switches below.
     */
    private static int pcInheritedFieldCount = RestartInfo.pcGetManagedFieldCount();
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass = RestartInfo.class;

    // Registers the persistent field metadata of this class with OpenJPA
    static
    {
        pcFieldNames = new String[] { "b2biLoggerId", "businessProtocolType", "businessProtocolVersion", "coreId", "cycleIdHashed", "cycleIdTo", "delivered", "integrationId", "payloadCount", "receiptRequested", "receiverRoutingId", "rejectedDescription", "responsePositive", "senderRoutingId" };
        pcFieldTypes = new Class[] { String.class, String.class, String.class, String.class, String.class, String.class, boolean.class, String.class, String.class, String.class, String.class, String.class, boolean.class, String.class };
        pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26 };
        PCRegistry.register(B2BiTransferReportInfo.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "B2BiTransferReportInfo", new B2BiTransferReportInfo());
    }

    /**
     * @param delivered true for a delivered message, false for a rejected one
     */
    public B2BiTransferReportInfo(boolean delivered)
    {
        this.delivered = delivered;
    }

    /**
     * No-arg constructor used by JPA, pcNewInstance and the registration in the static block.
     */
    public B2BiTransferReportInfo()
    {
    }

    public boolean isDelivered()
    {
        return pcGetdelivered(this);
    }

    /**
     * @return the receipt type that the message requested
     */
    public ReceiptType getReceiptRequested()
    {
        return ReceiptType.fromString(pcGetreceiptRequested(this));
    }

    public void setReceiptRequested(String receiptRequested)
    {
        pcSetreceiptRequested(this, receiptRequested);
    }

    public String getB2biLoggerId()
    {
        return pcGetb2biLoggerId(this);
    }

    public void setB2biLoggerId(String b2biLoggerId)
    {
        pcSetb2biLoggerId(this, b2biLoggerId);
    }

    public String getBusinessProtocolType()
    {
        return pcGetbusinessProtocolType(this);
    }

    public void setBusinessProtocolType(String businessProtocolType)
    {
        pcSetbusinessProtocolType(this, businessProtocolType);
    }

    public String getBusinessProtocolVersion()
    {
        return pcGetbusinessProtocolVersion(this);
    }

    public void setBusinessProtocolVersion(String businessProtocolVersion)
    {
        pcSetbusinessProtocolVersion(this, businessProtocolVersion);
    }

    public String getCoreId()
    {
        return pcGetcoreId(this);
    }

    public void setCoreId(String coreId)
    {
        pcSetcoreId(this, coreId);
    }

    public String getCycleIdHashed()
    {
        return pcGetcycleIdHashed(this);
    }

    public void setCycleIdHashed(String cycleIdHashed)
    {
        pcSetcycleIdHashed(this, cycleIdHashed);
    }

    public String getCycleIdTo()
    {
        return pcGetcycleIdTo(this);
    }

    public void setCycleIdTo(String cycleIdTo)
    {
        pcSetcycleIdTo(this, cycleIdTo);
    }

    public String getIntegrationId()
    {
        return pcGetintegrationId(this);
    }

    public void setIntegrationId(String integrationId)
    {
        pcSetintegrationId(this, integrationId);
    }

    public String getPayloadCount()
    {
        return pcGetpayloadCount(this);
    }

    public void setPayloadCount(String payloadCount)
    {
        pcSetpayloadCount(this, payloadCount);
    }

    public String getReceiverRoutingId()
    {
        return pcGetreceiverRoutingId(this);
    }

    public void setReceiverRoutingId(String receiverRoutingId)
    {
        pcSetreceiverRoutingId(this, receiverRoutingId);
    }

    public String getRejectedDescription()
    {
        return pcGetrejectedDescription(this);
    }

    public void setRejectedDescription(String rejectedDescription)
    {
        pcSetrejectedDescription(this, rejectedDescription);
    }

    public boolean isResponsePositive()
    {
        return pcGetresponsePositive(this);
    }

    public void setResponsePositive(boolean responsePositive)
    {
        pcSetresponsePositive(this, responsePositive);
    }

    public String getSenderRoutingId()
    {
        return pcGetsenderRoutingId(this);
    }

    public void setSenderRoutingId(String senderRoutingId)
    {
        pcSetsenderRoutingId(this, senderRoutingId);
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
        return new B2BiTransferReportTask(this, retries, getFailedTaskDelay(), releasedFromQueue);
    }

    protected Date getScheduledTime()
    {
        return new Date(System.currentTimeMillis() + taskDelay);
    }

    /**
     * Re-stores and reschedules the report on failover.
     */
    protected void restart()
    {
        storeAndScheduleTask();
    }

    private static final String pcGetb2biLoggerId(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.b2biLoggerId;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.b2biLoggerId;
    }

    private static final void pcSetb2biLoggerId(B2BiTransferReportInfo instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.b2biLoggerId = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.b2biLoggerId, val, 0);
    }

    private static final String pcGetbusinessProtocolType(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.businessProtocolType;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.businessProtocolType;
    }

    private static final void pcSetbusinessProtocolType(B2BiTransferReportInfo instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.businessProtocolType = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.businessProtocolType, val, 0);
    }

    private static final String pcGetbusinessProtocolVersion(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.businessProtocolVersion;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return instance.businessProtocolVersion;
    }

    private static final void pcSetbusinessProtocolVersion(B2BiTransferReportInfo instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.businessProtocolVersion = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 2, instance.businessProtocolVersion, val, 0);
    }

    private static final String pcGetcoreId(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.coreId;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return instance.coreId;
    }

    private static final void pcSetcoreId(B2BiTransferReportInfo instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.coreId = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.coreId, val, 0);
    }

    private static final String pcGetcycleIdHashed(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.cycleIdHashed;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return instance.cycleIdHashed;
    }

    private static final void pcSetcycleIdHashed(B2BiTransferReportInfo instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.cycleIdHashed = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 4, instance.cycleIdHashed, val, 0);
    }

    private static final String pcGetcycleIdTo(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.cycleIdTo;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return instance.cycleIdTo;
    }

    private static final void pcSetcycleIdTo(B2BiTransferReportInfo instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.cycleIdTo = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 5, instance.cycleIdTo, val, 0);
    }

    private static final boolean pcGetdelivered(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.delivered;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return instance.delivered;
    }

    private static final void pcSetdelivered(B2BiTransferReportInfo instance, boolean val)
    {
        if (instance.pcStateManager == null)
        {
            instance.delivered = val;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 6, instance.delivered, val, 0);
    }

    private static final String pcGetintegrationId(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.integrationId;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return instance.integrationId;
    }

    private static final void pcSetintegrationId(B2BiTransferReportInfo instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.integrationId = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 7, instance.integrationId, val, 0);
    }

    private static final String pcGetpayloadCount(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.payloadCount;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return instance.payloadCount;
    }

    private static final void pcSetpayloadCount(B2BiTransferReportInfo instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.payloadCount = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 8, instance.payloadCount, val, 0);
    }

    private static final String pcGetreceiptRequested(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.receiptRequested;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return instance.receiptRequested;
    }

    private static final void pcSetreceiptRequested(B2BiTransferReportInfo instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.receiptRequested = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 9, instance.receiptRequested, val, 0);
    }

    private static final String pcGetreceiverRoutingId(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.receiverRoutingId;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 10);
        return instance.receiverRoutingId;
    }

    private static final void pcSetreceiverRoutingId(B2BiTransferReportInfo instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.receiverRoutingId = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 10, instance.receiverRoutingId, val, 0);
    }

    private static final String pcGetrejectedDescription(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.rejectedDescription;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 11);
        return instance.rejectedDescription;
    }

    private static final void pcSetrejectedDescription(B2BiTransferReportInfo instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.rejectedDescription = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 11, instance.rejectedDescription, val, 0);
    }

    private static final boolean pcGetresponsePositive(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.responsePositive;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 12);
        return instance.responsePositive;
    }

    private static final void pcSetresponsePositive(B2BiTransferReportInfo instance, boolean val)
    {
        if (instance.pcStateManager == null)
        {
            instance.responsePositive = val;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 12, instance.responsePositive, val, 0);
    }

    private static final String pcGetsenderRoutingId(B2BiTransferReportInfo instance)
    {
        if (instance.pcStateManager == null)
            return instance.senderRoutingId;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 13);
        return instance.senderRoutingId;
    }

    private static final void pcSetsenderRoutingId(B2BiTransferReportInfo instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.senderRoutingId = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 13, instance.senderRoutingId, val, 0);
    }

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    protected void pcClearFields()
    {
        super.pcClearFields();
        b2biLoggerId = null;
        businessProtocolType = null;
        businessProtocolVersion = null;
        coreId = null;
        cycleIdHashed = null;
        cycleIdTo = null;
        delivered = false;
        integrationId = null;
        payloadCount = null;
        receiptRequested = null;
        receiverRoutingId = null;
        rejectedDescription = null;
        responsePositive = false;
        senderRoutingId = null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        B2BiTransferReportInfo inst = new B2BiTransferReportInfo();
        if (clear)
            inst.pcClearFields();
        inst.pcStateManager = sm;
        return inst;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        B2BiTransferReportInfo inst = new B2BiTransferReportInfo();
        if (clear)
            inst.pcClearFields();
        inst.pcStateManager = sm;
        inst.pcCopyKeyFieldsFromObjectId(oid);
        return inst;
    }

    // Must stay equal to the inherited count plus the number of entries in pcFieldNames.
    protected static int pcGetManagedFieldCount()
    {
        return 14 + RestartInfo.pcGetManagedFieldCount();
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
                b2biLoggerId = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 1:
                businessProtocolType = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 2:
                businessProtocolVersion = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 3:
                coreId = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 4:
                cycleIdHashed = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 5:
                cycleIdTo = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 6:
                delivered = pcStateManager.replaceBooleanField(this, fieldIndex);
                return;
            case 7:
                integrationId = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 8:
                payloadCount = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 9:
                receiptRequested = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 10:
                receiverRoutingId = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 11:
                rejectedDescription = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 12:
                responsePositive = pcStateManager.replaceBooleanField(this, fieldIndex);
                return;
            case 13:
                senderRoutingId = pcStateManager.replaceStringField(this, fieldIndex);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] indexes)
    {
        for (int i = 0; i < indexes.length; i++)
            pcReplaceField(indexes[i]);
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
                pcStateManager.providedStringField(this, fieldIndex, b2biLoggerId);
                return;
            case 1:
                pcStateManager.providedStringField(this, fieldIndex, businessProtocolType);
                return;
            case 2:
                pcStateManager.providedStringField(this, fieldIndex, businessProtocolVersion);
                return;
            case 3:
                pcStateManager.providedStringField(this, fieldIndex, coreId);
                return;
            case 4:
                pcStateManager.providedStringField(this, fieldIndex, cycleIdHashed);
                return;
            case 5:
                pcStateManager.providedStringField(this, fieldIndex, cycleIdTo);
                return;
            case 6:
                pcStateManager.providedBooleanField(this, fieldIndex, delivered);
                return;
            case 7:
                pcStateManager.providedStringField(this, fieldIndex, integrationId);
                return;
            case 8:
                pcStateManager.providedStringField(this, fieldIndex, payloadCount);
                return;
            case 9:
                pcStateManager.providedStringField(this, fieldIndex, receiptRequested);
                return;
            case 10:
                pcStateManager.providedStringField(this, fieldIndex, receiverRoutingId);
                return;
            case 11:
                pcStateManager.providedStringField(this, fieldIndex, rejectedDescription);
                return;
            case 12:
                pcStateManager.providedBooleanField(this, fieldIndex, responsePositive);
                return;
            case 13:
                pcStateManager.providedStringField(this, fieldIndex, senderRoutingId);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] indexes)
    {
        for (int i = 0; i < indexes.length; i++)
            pcProvideField(indexes[i]);
    }

    protected void pcCopyField(B2BiTransferReportInfo inst, int fieldIndex)
    {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcCopyField(inst, fieldIndex);
            return;
        }
        switch (i)
        {
            case 0:
                b2biLoggerId = inst.b2biLoggerId;
                return;
            case 1:
                businessProtocolType = inst.businessProtocolType;
                return;
            case 2:
                businessProtocolVersion = inst.businessProtocolVersion;
                return;
            case 3:
                coreId = inst.coreId;
                return;
            case 4:
                cycleIdHashed = inst.cycleIdHashed;
                return;
            case 5:
                cycleIdTo = inst.cycleIdTo;
                return;
            case 6:
                delivered = inst.delivered;
                return;
            case 7:
                integrationId = inst.integrationId;
                return;
            case 8:
                payloadCount = inst.payloadCount;
                return;
            case 9:
                receiptRequested = inst.receiptRequested;
                return;
            case 10:
                receiverRoutingId = inst.receiverRoutingId;
                return;
            case 11:
                rejectedDescription = inst.rejectedDescription;
                return;
            case 12:
                responsePositive = inst.responsePositive;
                return;
            case 13:
                senderRoutingId = inst.senderRoutingId;
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Both instances must share the same non-null state manager.
     */
    public void pcCopyFields(Object obj, int[] indexes)
    {
        B2BiTransferReportInfo other = (B2BiTransferReportInfo) obj;
        if (other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < indexes.length; i++)
            pcCopyField(other, indexes[i]);
    }

    /**
     * Reads in exactly the order writeExternal writes.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        fullNodeName = (String) in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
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

    public void writeExternal(ObjectOutput out) throws IOException
    {
        pcWriteUnmanaged(out);
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached(out))
                return;
        }
        else
        {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(fullNodeName);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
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
