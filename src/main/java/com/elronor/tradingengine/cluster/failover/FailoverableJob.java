package com.elronor.tradingengine.cluster.failover;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Tasks that must be rerun on failing over
 * should extend this class.
 */
@Entity
@Table(name = "FailoverableJobs")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class FailoverableJob extends AbstractPersistableObject
		implements Runnable, Serializable, Copyable, PersistenceCapable,
		Externalizable {

	private static final Logger logger = Logger
			.getLogger(FailoverableJob.class);

	public static final String OID_ATTRIB = "jpaId";

	/**
	 * This will be the datastore id of this object
	 */
	@Id
	@Column(name = "OID")
	@GeneratedValue
	public long jpaId;

	@Version
	@Column(name = "JdoVersion")
	public int jpaVersion;

	@Column(name = "WhenToRun")
	public long whenToRun;

	@Column(name = "FullNodeName")
	public String fullNodeName;

	@Column(name = "NodeType")
	public String nodeType = "TE";

	/**
	 * Flag for cancelling this job. If true, this object still exists in the
	 * database but will not be run.
	 */
	@Column(name = "Cancelled")
	public boolean cancelled;

	/**
	 * Returns the Object ID of the persisted object associated with this task.
	 * Is mapped to jpaId.
	 * 
	 * @see com.elronor.persistence.AbstractPersistableObject#getJpaId()
	 */
	public long getJpaId() {

		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * Method to retrieve whether or not this object is cancelled.
	 * 
	 * @return true if this object is cancelled.
	 */
	public boolean isCancelled() {

		// Use an independent EM, and close it when done with the
		// datastore query.
		EntityManager em = PersistenceUtil.createEntityManager();
		// A separate entity manager is used so the cancelled flag comes from the database and not
		// from this possibly stale in-memory copy. It is closed in the finally block on every
		// path.
		try {
			FailoverableJob thisFailoverableJob = em.find(
					FailoverableJob.class, this.getJpaId());
			// If the row is gone, for example because postRun or failover already removed it, the
			// job is treated as cancelled so it is not run.
			if (thisFailoverableJob == null) {
				return true;
			}
			return pcGetcancelled(thisFailoverableJob);
		} finally {
			em.close();
		}
	}

	/**
	 * Check and see whether a FailoverableJob instance really needs to be
	 * rerun.
	 * 
	 * @return If the job is a success, this method should return true, alerting
	 *         the FailoverableJob base class that the job has already
	 *         successfully run and does not need a rerun.
	 */
	abstract public boolean isComplete();

	/**
	 * Schedules the FailoverableJob to be run immediately.
	 * 
	 */
	public void schedule() {
		this.schedule(new Date());
	}

	/**
	 * Schedules the FailoverableJob to be run at a specified time.
	 * 
	 * @param whenToRun
	 *            The Date when the FailoverableJob should be run.
	 */
	public void schedule(Date whenToRun) {
		this.setNodeInfo();
		this.setWhenToRun(whenToRun);
		// The job must be persisted before the scheduler is registered. The task only carries the
		// datastore identity and reloads the job by it.
		this.persist();

		// The task is not scheduled yet. JobScheduler creates it only when the current transaction
		// commits, and a rollback leaves nothing scheduled. The pre-run data is captured now, at
		// schedule time.
		this.registerJobScheduler(new JobScheduler(this, this.getWhenToRun(),
				this.getPreRunData()));
	}

	/**
	 * Schedules the FailoverableJob to be run at a specific unit of time
	 * relative to the current system time.
	 * 
	 * @param timeFromNow
	 *            A UnitOfTime that indicates the time from now that the
	 *            FailoverableJob should be run.
	 */
	public void schedule(UnitOfTime timeFromNow) {
		// Offset from the current clock. For example, 5 minutes gives now plus 300000 ms.
		this.schedule(new Date(System.currentTimeMillis()
				+ timeFromNow.toMilliseconds()));
	}

	/**
	 * Handles the action of determining whether a FailoverableJob should be
	 * rerun and calling the reschedule method when appropriate.
	 */
	void failover() {
		// Begin a transaction prior to calling isComplete in case subclasses
		// want to execute a query.
		EntityManager em = this.getEntityManager();

		// The transaction is opened before isComplete so subclass queries run inside it. Commit at
		// the end runs the JobScheduler registered by reschedule.
		em.getTransaction().begin();
		boolean committed = false;
		try {
			if (this.isComplete()) {
				// A completed job's row is deleted instead of being rerun.
				remove();
			} else {
				// reinitialize runs inside the same transaction, before the job is persisted again by
				// reschedule.
				this.reinitialize();
				this.reschedule();
			}

			em.getTransaction().commit();
			committed = true;
		} finally {
			// After a commit, a nested one included, the transaction is left to its owner.
			if (!committed && em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
		}
	}

	/**
	 * Resets the scheduled run time of the FailoverableJob based on the last
	 * scheduled run time. Unless indicated otherwise, a rescheduled
	 * FailoverableJob runs at precisely the same time (date and time) as it was
	 * originally scheduled.
	 */
	protected void reschedule() {
		if (logger.isDebugEnabled()) {
			// For "a.b.MyJob" this gives "MyJob". With no dot, lastIndexOf gives -1, so the full
			// name is kept.
			String shortClassName = this.getClass().getName()
					.substring(
							this.getClass().getName().lastIndexOf(".") + 1);
			logger.debug("Rescheduling task of type " + shortClassName
					+ " for " + this.getWhenToRun());
		}
		// This reuses the stored run time unchanged. schedule also re-stamps the node name with
		// the local node, so the job moves to the node doing the failover.
		this.schedule(this.getWhenToRun());
	}

	/**
	 * Provides the run behavior for the FailoverableJob.
	 */
	abstract public void run();

	/**
	 * This method is called right before the main run method. It receives the
	 * pre-run data that was captured when the job was scheduled.
	 */
	protected void preRun(Object preRunData) {
		if (logger.isDebugEnabled()) {
			logger.debug("FailoverableJob preRun executing. " + preRunData);
		}
	}

	/**
	 * Subclasses that provide pre-run data can implement this method to provide
	 * pre-run data.
	 */
	public Object getPreRunData() {
		return null;
	}

	/**
	 * Provides post-run behaviour for the FailoverableJob such as deleting the
	 * FailoverableJob instance. Override if your job has post run behaviour.
	 */
	protected void postRun() {

		// Setting dm to null after a successful commit is what ends the loop.
		EntityManager dm = this.getEntityManager();

		// Keep retrying the removal while it fails with a deadlock.
		do {
			try {
				dm.getTransaction().begin();
				dm.remove(this);
				dm.getTransaction().commit();
				dm = null;
			} catch (Exception ex) {
				// Only failures whose message contains "deadlock", in any case, are retried. A
				// null message or any other error is logged and the row is left in place.
				if (ex.getMessage() != null
						&& ex.getMessage().toLowerCase().contains("deadlock")) {
					continue;
				} else {
					logger.error("Error Deleting FailoverableJob", ex);
					break;
				}
			}
		} while (dm != null);
	}

	/**
	 * Stores the scheduled run time of the FailoverableJob.
	 * 
	 * @param date
	 *            A date containing the date and time the FailoverableJob is
	 *            scheduled to run.
	 */
	public void setWhenToRun(Date date) {
		// Stored as epoch milliseconds. A null date throws NullPointerException.
		pcSetwhenToRun(this, date.getTime());
	}

	/**
	 * Accesses the scheduled run time of the FailoverableJob.
	 * 
	 * @return A Date containing the date and time the FailoverableJob is
	 *         scheduled to run.
	 */
	public Date getWhenToRun() {
		// A new Date is built on every call, so changing the result does not change the job.
		return new Date(pcGetwhenToRun(this));
	}

	/**
	 * Access the full node name of this task.
	 * 
	 * @return The full node name.
	 */
	public String getNodeName() {
		return pcGetfullNodeName(this);
	}

	/**
	 * Set the full node name of this task.
	 * 
	 * @param fullNodeName
	 *            The full node name.
	 */
	protected void setNodeName(String fullNodeName) {
		pcSetfullNodeName(this, fullNodeName);
	}

	/**
	 * Access the node type of this task.
	 * 
	 * @return The node type.
	 */
	public String getNodeType() {
		return pcGetnodeType(this);
	}

	/**
	 * Set the node type of this task.
	 * 
	 * @param nodeType
	 *            The node type.
	 */
	protected void setNodeType(String nodeType) {
		pcSetnodeType(this, nodeType);
	}

	/**
	 * Allow sub-classes to implement this
	 */
	abstract public Object copy();

	/**
	 * Copies this object's data into the given object. Subclasses
	 * should call super.copyInto(Object o) before applying their specific
	 * data.
	 * 
	 * @param o
	 *            The new object that will contain a copy of the calling
	 *            object's data members.
	 */
	public void copyInto(Object o) {
		FailoverableJob copy = (FailoverableJob) o;

		// jpaId and jpaVersion are not copied, so the copy gets its own identity and version when
		// persisted. Reading through the pc accessors loads lazy fields, and writing through them
		// marks the copy dirty.
		pcSetwhenToRun(copy, pcGetwhenToRun(this));
		pcSetfullNodeName(copy, pcGetfullNodeName(this));
		pcSetnodeType(copy, pcGetnodeType(this));
		pcSetcancelled(copy, pcGetcancelled(this));
	}

	/**
	 * Take the node info for the local node.
	 */
	public void setNodeInfo() {
		// Only the node name is changed here. nodeType keeps its current value.
		pcSetfullNodeName(this, ClusterInfo.getInstance().getLocalNodeId()
				.getFullName());
	}

	public void setNodeInfo(NodeId nId) {
		pcSetfullNodeName(this, nId.getFullName());
	}

	/**
	 * Add ability for post failover reintialization. This will be called in the
	 * failover transaction before the job is rescheduled.
	 */
	protected void reinitialize() {
		if (logger.isDebugEnabled()) {
			logger.debug("FailoverableJob reinitialize called");
		}
	}

	/**
	 * Registers the scheduler to be run when the current transaction ends.
	 */
	private void registerJobScheduler(JobScheduler jobScheduler) {
		// Bound to the current entity manager, so the action fires when that manager's transaction
		// ends.
		PersistenceUtil.registerTransactionAction(this.getEntityManager(),
				jobScheduler);
	}

	/**
	 * Task to reschedule failoverable job only if the persist transaction
	 * commits.
	 */
	private static class JobScheduler implements PostTransactionAction {

		private FailoverableJob job;
		private Date whenToRun;
		private Object preRunData;

		public JobScheduler(FailoverableJob job, Date whenToRun,
				Object preRunData) {
			this.job = job;
			this.whenToRun = whenToRun;
			this.preRunData = preRunData;
		}

		@Override
		public void postCommit() {
			// Built from the identity, not the instance, so the task reloads the job in its own
			// entity manager.
			FailoverableJobTask task = new FailoverableJobTask(
					this.job.getIdentity(), this.whenToRun, this.preRunData);
			task.schedule();
		}

		@Override
		public void postRollback() {
		}
	}

	@Override
	public EntityManager getEntityManager() {
		// This is the shared current manager, so the transactions in failover, postRun and
		// schedule all run on it.
		return (PersistenceUtil.currentEntityManager());
	}

	/* 
	 * This section added by post compile bytecode enhancer for openjpa
	 */
	/**
	 * Copies the given fields from another instance sharing the same state
	 * manager.
	 * 
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyFields(java.lang.Object,
	 *      int[])
	 * 
	 */
	public void pcCopyFields(Object other, int[] fields) {
		FailoverableJob o = (FailoverableJob) other;
		// Fields may only be copied between instances managed by the same state manager.
		if (o.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();

		{
			if (this.pcStateManager == null)
				throw new IllegalStateException();
			{
				for (int i = 0; i < fields.length; i++) {
					pcCopyField(o, fields[i]);
				}
			}

		}

	}

	/**
	 * 
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
	 */
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Private method used by enhancer
	 */
	static Class classForName(java.lang.String name) {
		try {
			return Class.forName(name);
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * 
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcClearFields()
	 * 
	 */
	protected void pcClearFields() {
		this.cancelled = false;
		this.fullNodeName = null;
		this.jpaId = 0;
		this.jpaVersion = 0;
		this.nodeType = null;
		this.whenToRun = 0L;
	}

	/**
	 * Not implemented. Throws an org.apache.openjpa.util.UserException.
	 * 
	 * @throws org.apache.openjpa.util.UserException
	 *             always
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager,
	 *      java.lang.Object, boolean)
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
			boolean clear) {
		throw new UserException();
	}

	/**
	 * Not implemented. Throws an org.apache.openjpa.util.UserException.
	 * 
	 * @throws org.apache.openjpa.util.UserException
	 *             always
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager,
	 *      boolean)
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		throw new UserException();
	}

	/**
	 * returns the number of managed fields in this class
	 */
	protected static int pcGetManagedFieldCount() {
		// Field indexes 0 to 5 follow the alphabetical order of pcFieldNames. The switches,
		// accessors, pcFieldTypes, pcFieldFlags and the externalized order must all stay in step
		// with it.
		return 6;
	}

	/**
	 * setter when the fields are managed by the state manager
	 * 
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceField(int)
	 */
	public void pcReplaceField(int fieldNumber) {
		// fieldNumber is absolute. Subtracting the inherited count, which is 0 here, gives this
		// class's local index. Negative or out-of-range indexes are rejected.
		int i = fieldNumber - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.cancelled = pcStateManager.replaceBooleanField(this,
					fieldNumber);
			return;
		case 1:
			this.fullNodeName = pcStateManager.replaceStringField(this,
					fieldNumber);
			return;
		case 2:
			this.jpaId = pcStateManager.replaceLongField(this, fieldNumber);
			return;
		case 3:
			this.jpaVersion = pcStateManager.replaceIntField(this, fieldNumber);
			// Records that a version was loaded so pcIsDetached can report true even while
			// jpaVersion is 0.
			pcVersionInit = true;
			return;
		case 4:
			this.nodeType = pcStateManager.replaceStringField(this, fieldNumber);
			return;
		case 5:
			this.whenToRun = pcStateManager.replaceLongField(this, fieldNumber);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceFields(int[])
	 * @see #pcReplaceField(int)
	 */
	public void pcReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcReplaceField(fields[i]);
		}
	}

	/**
	 * Provides the value of the given field to the state manager.
	 */
	public void pcProvideField(int fieldNumber) {
		int i = fieldNumber - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			pcStateManager.providedBooleanField(this, fieldNumber,
					this.cancelled);
			return;
		case 1:
			pcStateManager.providedStringField(this, fieldNumber,
					this.fullNodeName);
			return;
		case 2:
			pcStateManager
					.providedLongField(this, fieldNumber, this.jpaId);
			return;
		case 3:
			pcStateManager.providedIntField(this, fieldNumber, this.jpaVersion);
			return;
		case 4:
			pcStateManager
					.providedStringField(this, fieldNumber, this.nodeType);
			return;
		case 5:
			pcStateManager.providedLongField(this, fieldNumber, this.whenToRun);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * 
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideFields(int[])
	 * @see #pcProvideField(int)
	 */
	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcProvideField(fields[i]);
		}
	}

	protected void pcCopyField(FailoverableJob fromObj, int fieldNumber) {
		int i = fieldNumber - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.cancelled = fromObj.cancelled;
			return;
		case 1:
			this.fullNodeName = fromObj.fullNodeName;
			return;
		case 2:
			this.jpaId = fromObj.jpaId;
			return;
		case 3:
			this.jpaVersion = fromObj.jpaVersion;
			return;
		case 4:
			this.nodeType = fromObj.nodeType;
			return;
		case 5:
			this.whenToRun = fromObj.whenToRun;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Get the generic context for this state manager
	 */
	public Object pcGetGenericContext() {
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.getGenericContext();
	}

	/**
	 * Use this for an ObjectId for this instance
	 */
	public Object pcFetchObjectId() {
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.fetchObjectId();
	}

	/**
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDeleted()
	 */
	public boolean pcIsDeleted() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isDeleted();
	}

	/**
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDirty()
	 */
	public boolean pcIsDirty() {
		if (pcStateManager == null)
			return false;
		else {
			RedefinitionHelper.dirtyCheck(pcStateManager);
			return pcStateManager.isDirty();
		}

	}

	/**
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsNew()
	 */
	public boolean pcIsNew() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isNew();

	}

	/**
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsPersistent()
	 */
	public boolean pcIsPersistent() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.serializing();
	}

	/**
	 * Mark a field as dirty
	 */
	public void pcDirty(String fieldName) {
		if (pcStateManager == null)
			return;
		else
			pcStateManager.dirty(fieldName);
	}

	/**
	 * Get the state manager, may be null
	 */
	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	/**
	 * Get the version
	 */
	public Object pcGetVersion() {
		// Without a state manager, the local version field is returned boxed.
		if (pcStateManager == null)
			return new Integer(jpaVersion);
		else
			return pcStateManager.getVersion();
	}

	/**
	 * Replace the state manager
	 */
	synchronized public void pcReplaceStateManager(StateManager obj)
			throws SecurityException {
		// An existing manager decides its own replacement. Otherwise the given one is taken
		// directly.
		if (pcStateManager != null)
			pcStateManager = pcStateManager.replaceStateManager(obj);
		else
			pcStateManager = obj;
	}

	/**
	 * used if a FieldSupplier is used for the results
	 */
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
		// This should never get called
		throw new InternalException();
	}

	/**
	 * Used to generate an ObjectId from a single object
	 */
	public void pcCopyKeyFieldsToObjectId(Object oid) {
		// this probably should not get called.
		throw new InternalException();
	}

	/**
	 * Used if a FieldSupplier is used for reading the results
	 */
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fs, Object oid) {
		LongId o = (LongId) oid;
		// Index 2 is jpaId, the sole key field, filled from the LongId value.
		fs.storeLongField(2 + pcInheritedFieldCount, o.getId());
	}

	/**
	 * Used to read an ObjectId into an OID
	 */
	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		LongId o = (LongId) oid;
		this.jpaId = o.getId();
	}

	/**
	 * Create the ObjectId Type
	 */
	public Object pcNewObjectIdInstance(Object oid) {
		// The oid is cast to String, so this overload takes the string form of the id. The Class
		// is looked up once and cached.
		return new LongId(failoverableJobClass != null ? failoverableJobClass
				: (failoverableJobClass = classForName("com.elronor.tradingengine.cluster.failover.FailoverableJob")),
				(String) oid);
	}

	/**
	 * Create the ObjectId type
	 */
	public Object pcNewObjectIdInstance() {
		return new LongId(failoverableJobClass != null ? failoverableJobClass
				: (failoverableJobClass = classForName("com.elronor.tradingengine.cluster.failover.FailoverableJob")),
				this.jpaId);
	}
	
	private static final boolean pcGetcancelled(FailoverableJob o)
	{
		if (o.pcStateManager == null)
			return o.cancelled;
		// When managed, the state manager is told first so it can load the field before it is
		// read.
		int fieldIndex = pcInheritedFieldCount + 0;
		o.pcStateManager.accessingField(fieldIndex);
		return o.cancelled;
	}

	private static final void pcSetcancelled(FailoverableJob o, boolean value)
	{
		if (o.pcStateManager == null)
		{
			o.cancelled = value;
			return;
		}
		int fieldIndex = pcInheritedFieldCount + 0;
		// The state manager receives both old and new values and performs the write itself.
		o.pcStateManager.settingBooleanField(o, fieldIndex, o.cancelled, value, 0);
	}

	private static final String pcGetfullNodeName(FailoverableJob o)
	{
		if (o.pcStateManager == null)
			return o.fullNodeName;
		int fieldIndex = pcInheritedFieldCount + 1;
		o.pcStateManager.accessingField(fieldIndex);
		return o.fullNodeName;
	}

	private static final void pcSetfullNodeName(FailoverableJob o, String value)
	{
		if (o.pcStateManager == null)
		{
			o.fullNodeName = value;
			return;
		}
		int fieldIndex = pcInheritedFieldCount + 1;
		o.pcStateManager.settingStringField(o, fieldIndex, o.fullNodeName, value, 0);
	}

	private static final long pcGetjpaId(FailoverableJob o)
	{
		if (o.pcStateManager == null)
			return o.jpaId;
		int fieldIndex = pcInheritedFieldCount + 2;
		o.pcStateManager.accessingField(fieldIndex);
		return o.jpaId;
	}

	private static final void pcSetjpaId(FailoverableJob o, long value)
	{
		if (o.pcStateManager == null)
		{
			o.jpaId = value;
			return;
		}
		int fieldIndex = pcInheritedFieldCount + 2;
		o.pcStateManager.settingLongField(o, fieldIndex, o.jpaId, value, 0);
	}

	private static final int pcGetjpaVersion(FailoverableJob o)
	{
		if (o.pcStateManager == null)
			return o.jpaVersion;
		int fieldIndex = pcInheritedFieldCount + 3;
		o.pcStateManager.accessingField(fieldIndex);
		return o.jpaVersion;
	}

	private static final void pcSetjpaVersion(FailoverableJob o, int value)
	{
		if (o.pcStateManager == null)
		{
			o.jpaVersion = value;
			// As in pcReplaceField, setting the version marks it as initialized.
			o.pcVersionInit = true;
			return;
		}
		int fieldIndex = pcInheritedFieldCount + 3;
		o.pcStateManager.settingIntField(o, fieldIndex, o.jpaVersion, value, 0);
	}

	private static final String pcGetnodeType(FailoverableJob o)
	{
		if (o.pcStateManager == null)
			return o.nodeType;
		int fieldIndex = pcInheritedFieldCount + 4;
		o.pcStateManager.accessingField(fieldIndex);
		return o.nodeType;
	}

	private static final void pcSetnodeType(FailoverableJob o, String value)
	{
		if (o.pcStateManager == null)
		{
			o.nodeType = value;
			return;
		}
		int fieldIndex = pcInheritedFieldCount + 4;
		o.pcStateManager.settingStringField(o, fieldIndex, o.nodeType, value, 0);
	}

	private static final long pcGetwhenToRun(FailoverableJob o)
	{
		if (o.pcStateManager == null)
			return o.whenToRun;
		int fieldIndex = pcInheritedFieldCount + 5;
		o.pcStateManager.accessingField(fieldIndex);
		return o.whenToRun;
	}

	private static final void pcSetwhenToRun(FailoverableJob o, long value)
	{
		if (o.pcStateManager == null)
		{
			o.whenToRun = value;
			return;
		}
		int fieldIndex = pcInheritedFieldCount + 5;
		o.pcStateManager.settingLongField(o, fieldIndex, o.whenToRun, value, 0);
	}

	// 0 because pcPCSuperclass is left null, so no persistent fields are inherited.
	private static int pcInheritedFieldCount = 0;
	/**
	 * Field required by PersistenceCapable contract.
	 */
	private static String[] pcFieldNames = { "cancelled", "fullNodeName", "jpaId", "jpaVersion", "nodeType", "whenToRun" };

	/**
	 * Field required by PersistenceCapable contract.
	 */
	private static Class[] pcFieldTypes = {boolean.class, FailoverableJob.stringClass != null ? FailoverableJob.stringClass : (FailoverableJob.stringClass = classForName("java.lang.String")), long.class, int.class, FailoverableJob.stringClass != null ? FailoverableJob.stringClass : (FailoverableJob.stringClass = classForName("java.lang.String")), long.class};

	/**
	 * Field required by PersistenceCapable contract.
	 */
	private static byte[] pcFieldFlags = {26, 26, 26, 21, 26, 26, };

	protected transient boolean pcVersionInit;
	protected transient StateManager pcStateManager;
	private static Class pcPCSuperclass;
	static Class stringClass;
	private static Class failoverableJobClass;
	private transient Object pcDetachedState;
	static 
	{
		// Registers field metadata with OpenJPA when the class loads, under the alias
		// "FailoverableJob".
		PCRegistry.register(failoverableJobClass != null ? failoverableJobClass
				: (failoverableJobClass = classForName("com.elronor.tradingengine.cluster.failover.FailoverableJob")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "FailoverableJob", null);
	}

	
	/**
	 * Reports whether this instance is detached, or null if that cannot be
	 * determined.
	 */
	public Boolean pcIsDetached()
	{
	    // With no state manager, the detached state or an initialized version shows the instance
	    // is detached. If neither is present the answer is unknown and null is returned.
	    if (null != pcStateManager)
	        if(pcStateManager.isDetached())
	            return Boolean.TRUE;
	        else
	            return Boolean.FALSE;
	    else
	        if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
                return Boolean.TRUE;
	        else if(this.jpaVersion != 0)
	            return Boolean.TRUE;
	        else  if(pcVersionInit)
	            return Boolean.TRUE;
	        else
	            return null;

	}

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object obj)
    {
        pcDetachedState = obj;
    }
	
	// Must read in exactly the order writeExternal writes: unmanaged data, detached state, state
	// manager, then the six fields by index.
	public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(s);
        pcSetDetachedState(s.readObject());
        pcReplaceStateManager((StateManager) s.readObject());
        cancelled = s.readBoolean();
        fullNodeName = (java.lang.String) s.readObject();
        jpaId = s.readLong();
        jpaVersion = s.readInt();
        nodeType = (java.lang.String) s.readObject();
        whenToRun = s.readLong();
	}
	
	protected void pcReadUnmanaged(ObjectInput s) throws IOException, ClassNotFoundException {
		}
	
	public void writeExternal(ObjectOutput s) throws IOException{
		pcWriteUnmanaged(s);
        if(pcStateManager!=null)
        {
            if(pcStateManager.writeDetached(s))
                return;
        }
        else
        {
            // With no state manager, null is written in its place, so readExternal restores an
            // unmanaged instance.
            s.writeObject(pcGetDetachedState());
            s.writeObject(null);
        }
        s.writeBoolean(cancelled);
        s.writeObject(fullNodeName);
        s.writeLong(jpaId);
        s.writeInt(jpaVersion);
        s.writeObject(nodeType);
        s.writeLong(whenToRun);
	}
	
    protected void pcWriteUnmanaged(ObjectOutput s) throws IOException
    {
    }

}
