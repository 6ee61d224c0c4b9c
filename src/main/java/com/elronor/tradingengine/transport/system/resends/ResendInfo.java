/*
 * Persists a pending message resend as a RestartInfo subtype in the ResendInfos table, joined to
 * the parent table on OID. The row stores the message identity and an absolute due time in
 * milliseconds. getTask builds a ResendTask with a ResendCleanUp listener that deletes this row
 * once the task has run. On failover, restart reloads the message and either reschedules the
 * resend or removes the record. The remaining methods implement OpenJPA's PersistenceCapable
 * contract so field access goes through the StateManager, and Externalizable writes the parent's
 * fields and then these two in one fixed order that readExternal mirrors.
 */
package com.elronor.tradingengine.transport.system.resends;

import com.elronor.collaboration.Message;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.cluster.failover.RestartInfo;
import com.elronor.util.UnitOfTime;
import com.elronor.util.task.PostRunListener;
import com.elronor.util.task.Task;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * This class holds information about messages that have been marked for
 * resending and also all the logic to handle and clean up more than one way.
 */
@Entity
@Table(name = "ResendInfos")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class ResendInfo extends RestartInfo implements PersistenceCapable, Externalizable {

	/**
	 * The logger.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.system.resends.ResendInfo");

	/**
	 * The identity is stored through its toExternalForm output and rebuilt with fromExternalForm,
	 * so it fits in a single MessageID column.
	 */
	@Persistent
	@Column(name = "MessageID")
	@Externalizer(value = "toExternalForm")
	@Factory("fromExternalForm")
	private DataStoreIdentity messageId;
	/**
	 * This is an absolute epoch time in milliseconds, not a delay.
	 */
	@Column(name = "ScheduledTime")
	private long scheduledTime;

	/**
	 * Local field indexes start after the parent's managed fields. For example, if RestartInfo
	 * managed 3 fields, messageId would be index 3 and scheduledTime index 4.
	 */
	private static int pcInheritedFieldCount = RestartInfo.pcGetManagedFieldCount();
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass = ResendInfo.restartInfoClass != null
			? ResendInfo.restartInfoClass
			: (ResendInfo.restartInfoClass = classForName("com.elronor.tradingengine.cluster.failover.RestartInfo"));
	protected transient boolean pcVersionInit;
	static Class restartInfoClass;
	static Class dataStoreIdentityClass;
	static Class resendInfoClass;

	static {
		// The order of the names fixes the local indexes, messageId as 0 and scheduledTime as 1.
		// The switch cases and accessors below rely on that order.
		pcFieldNames = new String[] {"messageId", "scheduledTime"};
		pcFieldTypes = new Class[] {dataStoreIdentityClass != null
				? dataStoreIdentityClass
				: (dataStoreIdentityClass = classForName("com.elronor.persistence.DataStoreIdentity")),
				long.class};
		pcFieldFlags = new byte[] {26, 26};
		// Registration must come after the arrays are assigned, which is why it sits last in the
		// static block.
		PCRegistry.register(resendInfoClass != null
				? resendInfoClass
				: (resendInfoClass = classForName("com.elronor.tradingengine.transport.system.resends.ResendInfo")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ResendInfo", new ResendInfo());
	}

	/**
	 * Creates a new ResendInfo Object.
	 * @param message The message to resend.
	 * @param fromNow The time to wait before resending the message.
	 */
	public ResendInfo(Message message, UnitOfTime fromNow) {
		this.messageId = message.getIdentity();
		// The delay is turned into an absolute time. For example, a 30-second delay at a current
		// time of 1,000,000 ms stores 1,030,000.
		this.scheduledTime = fromNow.toMilliseconds() + (new Date()).getTime();
	}

	/**
	 * Returns the Task to schedule. In this case it is a resend task. This
	 * task will be run at the time specified by getScheduledTime().
	 * @see com.elronor.tradingengine.cluster.failover.RestartInfo#getTask()
	 */
	protected Task getTask() {
		if (logger.isDebugEnabled()) {
            logger.debug("Scheduling resend for message id "
                    + pcGetmessageId(this) + " at " + new Date(pcGetscheduledTime(this)));
		}
		ResendTask task = new ResendTask(pcGetmessageId(this));
		// The listener receives the entity so it can capture its identity; the entity itself is
		// not reused when the cleanup runs.
		task.setPostRunListener(new ResendCleanUp(this));
		return task;
	}

    /**
	 * @see com.elronor.tradingengine.cluster.failover.RestartInfo#getScheduledTime()
     */
    protected Date getScheduledTime() {
        return new Date(pcGetscheduledTime(this));
    }

	/**
	 * @see com.elronor.tradingengine.cluster.failover.RestartInfo#getNodeType()
	 */
	public String getNodeType() {
		return "TE";
	}

	/**
	 * @see com.elronor.tradingengine.cluster.failover.RestartInfo#restart()
	 */
	protected void restart() {
		
		if (logger.isDebugEnabled())
		{
			logger.debug("Reloading message with OID = " + pcGetmessageId(this));
		}
		EntityManager em = getEntityManager();
		// The lookup uses the stored identity's type and object id, so the message is loaded as
		// that type.
		Message message = (Message) em.find(pcGetmessageId(this).getType(), pcGetmessageId(this).getObjectId());
		// If the message is missing or already in a final state, the record is removed instead of
		// being rescheduled.
		if (message == null || message.getCurrentState().isFinal())
		{
			logger.warn("Could not fail over resending of message with OID = " +
					pcGetmessageId(this).getObjectId() + " because the message " + ((message==null)?"could not be found": "is in a final state."));
			remove();
		} 
		else
		{
			storeAndScheduleTask();
		}
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * OpenJPA instantiation and Externalizable both need this public no-argument constructor. It
	 * leaves both fields at their default values.
	 */
	public ResendInfo() {
	}

	/**
	 * Class lookup based on class name.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	protected void pcClearFields() {
		// Parent fields are cleared first, then this class's two fields.
		super.pcClearFields();
		messageId = null;
		scheduledTime = 0L;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		ResendInfo result = new ResendInfo();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		ResendInfo result = new ResendInfo();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		return 2 + RestartInfo.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int index) {
		// A negative local index belongs to RestartInfo and is passed up. Index 0 loads messageId,
		// 1 loads scheduledTime, and anything higher throws.
		int renumber = index - pcInheritedFieldCount;
		if (renumber < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (renumber) {
			case 0:
				messageId = (DataStoreIdentity) pcStateManager.replaceObjectField(this, index);
				return;
			case 1:
				scheduledTime = pcStateManager.replaceLongField(this, index);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcReplaceFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcReplaceField(indices[i]);
		}
	}

	public void pcProvideField(int index) {
		// This uses the same index mapping as pcReplaceField but hands the current value to the
		// manager.
		int renumber = index - pcInheritedFieldCount;
		if (renumber < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (renumber) {
			case 0:
				pcStateManager.providedObjectField(this, index, messageId);
				return;
			case 1:
				pcStateManager.providedLongField(this, index, scheduledTime);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcProvideField(indices[i]);
		}
	}

	protected void pcCopyField(ResendInfo from, int index) {
		int renumber = index - pcInheritedFieldCount;
		if (renumber < 0) {
			super.pcCopyField(from, index);
			return;
		}
		// Copies assign the fields directly, without any state manager notification.
		switch (renumber) {
			case 0:
				messageId = from.messageId;
				return;
			case 1:
				scheduledTime = from.scheduledTime;
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcCopyFields(Object fromObject, int[] indices) {
		ResendInfo from = (ResendInfo) fromObject;
		// The source must share this instance's state manager, and that manager must not be null.
		if (from.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < indices.length; i++) {
			pcCopyField(from, indices[i]);
		}
	}

	private static final DataStoreIdentity pcGetmessageId(ResendInfo info) {
		if (info.pcStateManager == null) {
			return info.messageId;
		}
		int field = pcInheritedFieldCount + 0;
		// Notifying the manager first lets it load the field before the value is read. With no
		// manager, the raw field is returned.
		info.pcStateManager.accessingField(field);
		return info.messageId;
	}

	private static final void pcSetmessageId(ResendInfo info, DataStoreIdentity value) {
		if (info.pcStateManager == null) {
			info.messageId = value;
			return;
		}
		// Writes go through settingObjectField so the manager can record the change at index
		// pcInheritedFieldCount + 0.
		info.pcStateManager.settingObjectField(info, pcInheritedFieldCount + 0, info.messageId, value, 0);
	}

	private static final long pcGetscheduledTime(ResendInfo info) {
		if (info.pcStateManager == null) {
			return info.scheduledTime;
		}
		int field = pcInheritedFieldCount + 1;
		info.pcStateManager.accessingField(field);
		return info.scheduledTime;
	}

	private static final void pcSetscheduledTime(ResendInfo info, long value) {
		if (info.pcStateManager == null) {
			info.scheduledTime = value;
			return;
		}
		info.pcStateManager.settingLongField(info, pcInheritedFieldCount + 1, info.scheduledTime, value, 0);
	}

	/**
	 * The read order must match writeExternal exactly: unmanaged data, detached state, manager,
	 * node name, id, version, messageId, scheduledTime. Any change to one method needs the same
	 * change in the other.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		fullNodeName = (String) in.readObject();
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		messageId = (DataStoreIdentity) in.readObject();
		// This call is made only when the stream supplied a non-null state manager.
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(3);
		}
		scheduledTime = in.readLong();
	}

	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			// When the manager writes the detached form itself, nothing further is written.
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			out.writeObject(pcGetDetachedState());
			// Without a manager, the detached state and a null placeholder are written so that
			// readExternal finds both slots.
			out.writeObject(null);
		}
		out.writeObject(fullNodeName);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(messageId);
		out.writeLong(scheduledTime);
	}

	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}

    /**
     * Removes the ResendInfo from the database once the resend task has run.
     */
    public static class ResendCleanUp implements PostRunListener {

        /**
         * Only the identity is kept, so the cleanup reloads a fresh entity in its own thread and
         * transaction.
         */
        private DataStoreIdentity <ResendInfo> infoIdentity;

        /**
         * Creates a new ResendCleanUp object taking the action to clean up the
         * ResendInfo provided. This way, new entity objects are used across
         * threads and transactions.
         * @param info The info to clean up.
         */
        public ResendCleanUp(ResendInfo info) {
            this.infoIdentity = DataStoreIdentity.getDataStoreIdentity(info);
        }

        /**
         * Reloads the ResendInfo from the database and deletes it.
         */
        public void deleteResendInfo() {

            //Create a new transaction
            EntityManager manager = PersistenceUtil.currentEntityManager();
            // If the find or the remove throws, the transaction is still active and the finally
            // block rolls it back. After a successful commit, isActive is false, so nothing is
            // rolled back.
            manager.getTransaction().begin();
            try {

            //Try to load the info
            ResendInfo info = infoIdentity.find(manager);

            //Call remove if the info was loaded
            if (info != null) {
                info.remove();
            }
            manager.getTransaction().commit();
            } finally {
                if (manager.getTransaction().isActive()) {
                    manager.getTransaction().rollback();
                }
            }
        }

        /**
         * Does the opposite of a PreRunListener and therefore is run after the task.
         * Here, all that is done is to clean up the ResendInfo in the database.
         * @see com.elronor.util.task.PostRunListener#postRun()
         */
        public void postRun() 
        {
            if (logger.isDebugEnabled())  
            {
                logger.debug("Deleting resend info.");
            }
            try 
            {
                deleteResendInfo();
            } 
            catch (Exception ex) 
            {
                // After the first failure, the loop retries until a delete succeeds or the failure
                // is not a deadlock.
                while (true)
                {
                    try
                    {
                        deleteResendInfo();
                        break;
                    }
                    catch(Exception internalEx)
                    {
                        // Try again on deadlock...
                        logger.warn("Got exception removing the ResendInfo.", internalEx);
                        // Or just log the succesully sent message 
                        // if we were unable to remove the info...
                        String exMessage = internalEx.getMessage();
                        // The message is lowercased before the check. For example, "Deadlock
                        // found" contains "deadlock", so the loop retries; "Connection refused",
                        // or a null message, logs an error and stops.
                        if (exMessage == null || exMessage.toLowerCase().indexOf("deadlock") < 0)
                        {
                            logger.error("Error Deleting ResendInfo", internalEx);
                            break;
                        }
                    }
                }
            }
        }

    }

}
