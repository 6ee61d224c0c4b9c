/*
 * Persists a pointer to a message awaiting delivery to the B2Bi connector and rebuilds the sending
 * task from it. Only messageOID is stored, in the B2BiProductionInfo table joined by OID to the
 * RestartInfo row; retries, delay, the released flag and the message proxy are Java transient and
 * live only in this instance. getTask copies those transient values into a new B2BiMessageTask,
 * which re-finds this entity by identity, restores the retry count and removes the entity when
 * sending ends. restart reloads the message by OID and either rejects a synchronous reply or calls
 * storeAndScheduleTask. The pc methods route reads and writes of messageOID through the OpenJPA
 * state manager when one is attached.
 */
package com.elronor.tradingengine.transport.b2bi.transfers;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageProxy;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.cluster.failover.RestartInfo;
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

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Table(name = "B2BiProductionInfo")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class B2BiMessageInfo extends RestartInfo implements IIntegratorTransferQueueItem, PersistenceCapable, Externalizable {
  private static final Logger logger = Logger.getLogger(B2BiMessageInfo.class);

  /**
   * Object id of the message to send, and the only column this class adds; restart and the task
   * use it to reload the message when no proxy is held.
   */
  @Column(name = "MessageOID")
  private long messageOID;

  /**
   * Transient, so JPA does not store it and a reloaded instance starts at 0; this is why
   * B2BiMessageTask copies its own count back with setRetries before each attempt.
   */
  private transient int retries = 0;
  /**
   * Milliseconds that getScheduledTime adds to the current time; B2BiMessageTask sets it from the
   * retry interval after a failure.
   */
  private transient long taskDelay = 0;
  /**
   * Handed to the task, where true skips the canSendToIntegrator check.
   */
  private transient boolean releasedFromQueue = false;
  /**
   * Set only by the Message constructor; an instance built through the no-arg constructor has
   * none, and the task then finds the message by messageOID.
   */
  private transient MessageProxy messageProxy;

  /**
   * Number of fields RestartInfo manages; absolute field indexes below it belong to the
   * superclass, and messageOID sits at exactly this index.
   */
  private static int pcInheritedFieldCount = RestartInfo.pcGetManagedFieldCount();
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  private static Class pcPCSuperclass = RestartInfo.class;
  protected transient boolean pcVersionInit;

  // Registers the persistent field metadata of this class with OpenJPA
  static {
    // The static field initializers above run first, so pcInheritedFieldCount and pcPCSuperclass
    // are already set when this metadata is registered; each array has one entry, for messageOID.
    pcFieldNames = new String[] { "messageOID" };
    pcFieldTypes = new Class[] { long.class };
    pcFieldFlags = new byte[] { 26 };
    PCRegistry.register(B2BiMessageInfo.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "B2BiMessageInfo", new B2BiMessageInfo());
  }

  public B2BiMessageInfo(Message message) {
    this.messageOID = message.getIdentity().getObjectId();
    messageProxy = new MessageProxy(message);
  }

  public void releasedFromQueue(boolean releasedFromQueue) {
    this.releasedFromQueue = releasedFromQueue;
  }

  public void incrementRetries() {
    this.retries++;
  }

  public void setRetries(int retries) {
    this.retries = retries;
  }

  public int getRetries() {
    return this.retries;
  }

  public long getTaskDelay() {
    return taskDelay;
  }

  public void setTaskDelay(long taskDelay) {
    this.taskDelay = taskDelay;
  }

  public String getNodeType() {
    return "TE";
  }

  /**
   * Snapshots the current retries and released flag into the new task, so later changes here do
   * not reach a task already built; the retry path sets retries and delay before calling this.
   */
  protected Task getTask() {
    return new B2BiMessageTask(messageProxy, pcGetmessageOID(this), this, retries, releasedFromQueue);
  }

  /**
   * Computed at call time: with taskDelay 60000 the task is due one minute after this call, with 0
   * it is due at once.
   */
  protected Date getScheduledTime() {
    return new Date(System.currentTimeMillis() + this.taskDelay);
  }

  protected void restart() {
    if (logger.isDebugEnabled()) {
      logger.debug("Reloading message with OID = " + pcGetmessageOID(this));
    }
    // The proxy is transient and not stored, so the message is looked up again by OID.
    Message message = getEntityManager().find(Message.class, pcGetmessageOID(this));

    // With no message there is nothing to send, so the record is removed instead of being
    // rescheduled.
    if (message == null) {
      logger.warn("Could not fail over sending of message with OID = " + pcGetmessageOID(this) + " because the message could not be found");
      this.remove();
    } else {
      // A non-blank B2BiConnectionId marks a synchronous reply, the same test as
      // B2BiMessageTask.isSynchronousReply; such replies are rejected here rather than resent.
      if (!StringUtil.isNullEmptyOrBlank(message.getMetadata("B2BiConnectionId"))) {
        if (logger.isDebugEnabled()) {
          logger.debug("Not sending failover message to Integrator.  Sync reply requested");
        }
        // The rejection and the removal of this record commit in one transaction.
        getEntityManager().getTransaction().begin();
        logger.error("Not failing over synchronous message to Integrator");
        message.reject(EventType.Messaging_Message_MessageRejected, new ExtendedEventContent("RejectedReason", "Could not send synchronous message to the B2Bi connector on failover"));
        this.remove();
        getEntityManager().getTransaction().commit();
      } else {
        storeAndScheduleTask();
      }
    }
  }

  /**
   * When a state manager is attached, it is told the field is being read before the value is
   * returned; otherwise the field is returned directly.
   */
  private static final long pcGetmessageOID(B2BiMessageInfo instance) {
    if (instance.pcStateManager == null)
      return instance.messageOID;
    instance.pcStateManager.accessingField(B2BiMessageInfo.pcInheritedFieldCount + 0);
    return instance.messageOID;
  }

  /**
   * With no state manager the field is written directly; otherwise the state manager receives the
   * old and new values and is left to apply the change.
   */
  private static final void pcSetmessageOID(B2BiMessageInfo instance, long val) {
    if (instance.pcStateManager == null) {
      instance.messageOID = val;
      return;
    }
    instance.pcStateManager.settingLongField(instance, B2BiMessageInfo.pcInheritedFieldCount + 0, instance.messageOID, val, 0);
  }

  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  public B2BiMessageInfo() {
  }

  protected void pcClearFields() {
    super.pcClearFields();
    this.messageOID = 0L;
  }

  /**
   * clear resets messageOID to 0 and the superclass fields before the new instance is bound to sm.
   */
  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    B2BiMessageInfo inst = new B2BiMessageInfo();
    if (clear) {
      inst.pcClearFields();
    }
    inst.pcStateManager = sm;
    return inst;
  }

  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    B2BiMessageInfo inst = new B2BiMessageInfo();
    if (clear) {
      inst.pcClearFields();
    }
    inst.pcStateManager = sm;
    inst.pcCopyKeyFieldsFromObjectId(oid);
    return inst;
  }

  /**
   * One more than RestartInfo's count, for messageOID.
   */
  protected static int pcGetManagedFieldCount() {
    return 1 + RestartInfo.pcGetManagedFieldCount();
  }

  public void pcReplaceField(int fieldIndex) {
    // Converts the absolute index to a local one: if RestartInfo managed 5 fields, index 5 becomes
    // 0 (messageOID), index 3 goes to the superclass and index 6 throws.
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcReplaceField(fieldIndex);
      return;
    }
    switch (i) {
      case 0:
        messageOID = pcStateManager.replaceLongField(this, fieldIndex);
        return;
    }
    throw new IllegalArgumentException();
  }

  public void pcReplaceFields(int[] indexes) {
    for (int i = 0; i < indexes.length; i++) {
      pcReplaceField(indexes[i]);
    }
  }

  /**
   * Uses the same index mapping as pcReplaceField, but hands the current value to the state
   * manager instead of taking a new one.
   */
  public void pcProvideField(int fieldIndex) {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcProvideField(fieldIndex);
      return;
    }
    switch (i) {
      case 0:
        pcStateManager.providedLongField(this, fieldIndex, this.messageOID);
        return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int[] indexes) {
    for (int i = 0; i < indexes.length; i++) {
      pcProvideField(indexes[i]);
    }
  }

  protected void pcCopyField(B2BiMessageInfo inst, int fieldIndex) {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcCopyField(inst, fieldIndex);
      return;
    }
    switch (i) {
      case 0:
        this.messageOID = inst.messageOID;
        return;
    }
    throw new IllegalArgumentException();
  }

  /**
   * Copies only between instances that share one non-null state manager; a different manager gives
   * IllegalArgumentException, and no manager at all gives IllegalStateException.
   */
  public void pcCopyFields(Object obj, int[] indexes) {
    B2BiMessageInfo other = (B2BiMessageInfo) obj;
    if (other.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < indexes.length; i++) {
      pcCopyField(other, indexes[i]);
    }
  }

  protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }

  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    super.pcWriteUnmanaged(out);
  }

  /**
   * Reads in the order writeExternal writes: unmanaged data, detached state, state manager, then
   * the inherited fullNodeName, jpaId and jpaVersion, then messageOID.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager) in.readObject());
    fullNodeName = (String) in.readObject();
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    messageOID = in.readLong();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    if (this.pcStateManager != null) {
      // When the attached state manager writes the detached form itself, nothing more is written.
      if (this.pcStateManager.writeDetached(out)) {
        return;
      }
    } else {
      // Without a state manager, the detached state and a null for the state manager fill the two
      // objects readExternal reads next.
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    // This order must stay in step with readExternal; a new field has to be appended to both.
    out.writeObject(fullNodeName);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeLong(messageOID);
  }
}
