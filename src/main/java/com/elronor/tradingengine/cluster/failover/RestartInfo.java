package com.elronor.tradingengine.cluster.failover;

import com.dalrolia.cluster.management.ClusterInfo;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.util.task.Task;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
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
 * {@link RestartInfo} is an entity that stores information about unfinished work
 * that needs to be restarted on another node when the node doing it fails over.
 * Sub-classes supply the task, its scheduled time and the restart logic.
 */
@Entity
@Cacheable(false)
@Table(name="RestartInfos")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
        "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class RestartInfo
    extends AbstractPersistableObject
    implements PostTransactionAction, PersistenceCapable, Externalizable
{
    /** Logger for this class. */
    private static final Logger logger = Logger.getLogger(RestartInfo.class);

    /** For searching on OID field when doing object queries */
    public static final String OID_ATTRIB = "jpaId";

    /** For searching on full node name when doing object queries */
    public static final String FULLNODENAME_ATTRIB = "fullNodeName";

    /**
     * A unique identifier for this persistable instance.
     */
    @Id
    @GeneratedValue
    @Column(name = "OID")
    public long jpaId;

    @Version
    @Column(name="JdoVersion")
    public int jpaVersion;

    /**
     * Full name of the node that owns this restart information.
     */
    @Column(name="FullNodeName")
    public String fullNodeName;

    /**
     * Data store identity of this entity, captured when it is persisted.
     */
    protected transient DataStoreIdentity dataStoreIdentity;

    // Reads through pcGetjpaId so a managed instance gets the field loaded before it is returned.
    public long getJpaId() {
        return this.pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return this.pcGetjpaVersion(this);
    }

    /**
     * Stores the restart information under the local node name in its own
     * transaction and registers this object as a post transaction action, so
     * the restart task is scheduled once the transaction has committed.
     */
    public void storeAndScheduleTask()
    {
        // The owner is set before persist so the stored row names the local node; a query on
        // FULLNODENAME_ATTRIB then finds it under this node.
        pcSetfullNodeName(this, ClusterInfo.getInstance().getLocalNodeId().getFullName());
        getEntityManager().getTransaction().begin();
        boolean committed = false;
        try
        {
            getEntityManager().persist(this);
            // Captured after persist and before commit, while the entity is managed in this
            // transaction.
            this.dataStoreIdentity = DataStoreIdentity.getDataStoreIdentity(this);
            // Registered before commit so postCommit runs only after a successful commit. On rollback
            // postRollback does nothing, so no task is scheduled for a row that was never stored.
            PersistenceUtil.registerTransactionAction(getEntityManager(), this);
            getEntityManager().getTransaction().commit();
            committed = true;
        }
        finally
        {
            // After a commit, a nested one included, the transaction is left to its owner.
            if (!committed && getEntityManager().getTransaction().isActive())
            {
                getEntityManager().getTransaction().rollback();
            }
        }
    }

    /**
     * Takes over this restart information for the local node, persists it
     * and executes the logic in the <code>restart</code> method.
     */
    public void failover()
    {
        // Reassigns ownership from the failed node to the local node. No transaction is begun or
        // committed here, so the caller's transaction governs when this change is written; restart
        // runs before that.
        this.pcSetfullNodeName(this, ClusterInfo.getInstance().getLocalNodeId().getFullName());
        getEntityManager().persist(this);
        this.dataStoreIdentity = DataStoreIdentity.getDataStoreIdentity(this);
        restart();
    }

    /**
     * Sets name of the node that was performing the original activity and has failed.
     * @param fullNodeName name of the node that was performing the original activity and has
     * failed.
     */
    public void setFullNodeName(String fullNodeName)
    {
        this.pcSetfullNodeName(this, fullNodeName);
    }

    /**
     * Gets the name of the node that originally performed this activity.
     * @return name of the original node
     */
    public String getFullNodeName()
    {
        return this.pcGetfullNodeName(this);
    }

    /**
     * Derived classes return the node type of this restart information.
     * @return the node type
     */
    public abstract String getNodeType();

    /**
     * Returns the task that will execute the restart logic.  This task is
     * scheduled after the transaction that stored this object has committed.
     * @return the restart task
     */
    protected abstract Task getTask();

    /**
     * Gets the scheduled time for this task, controlling when the enclosed
     * restart logic should be executed.
     * @return the scheduled time
     */
    protected abstract Date getScheduledTime();

    /**
     * Restarts an activity that has failed over.  Each sub-class of this
     * implements this method to apply its restart logic.
     */
    protected abstract void restart();

    /**
     * From PostTransactionAction. Called after the commit of the transaction
     * has completed; schedules the restart task at its scheduled time.
     */
    public void postCommit()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Scheduling task");
        }
        // Runs after commit, so the task is only scheduled once the restart row exists in the
        // database.
        this.getTask().schedule(this.getScheduledTime());
    }

    /**
     * From PostTransactionAction. The <code>postRollback</code> method is called
     * after the rollback of a transaction has completed.
     */
    public void postRollback()
    {
        /* Do Nothing */
    }



    /** Identifies the version of the Managed JDO contract used in the
     *  implementation of this class.
     */
    public int pcGetEnhancementContractVersion() { return 2;}

    /** Self-typed class which is used to refer to the class. */
    static Class restartInfoClass;

    /** Cached String class used in the field type table. */
    static Class stringClass;

    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe)
        {
            // Converts the checked exception to an Error so static field initializers and the
            // static block can call this.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /** Field names managed by the pc subsystem. */
    private static String[]	pcFieldNames =
    {
        "fullNodeName",
        "jpaId",
        "jpaVersion"
    };

    /** Field types managed by the pc subsystem. */
    private static Class[]	pcFieldTypes =
    {
            (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))),
            long.class,
            int.class
    };

    /** Static array indicating meta information about
     *  field transience and type.
     */
    private static byte[]	pcFieldFlags	= {26, 26, 21};

    private static Class	pcPCSuperclass;

    /** Number of managed fields inherited from superclasses. */
    private static int	pcInheritedFieldCount;


    static
    {
        // Registers the field tables with OpenJPA. pcFieldNames, pcFieldTypes and pcFieldFlags
        // must stay in the same order as the switch indexes below (0 fullNodeName, 1 jpaId, 2
        // jpaVersion); reordering one table without the others maps values onto the wrong fields.
        // pcPCSuperclass is never assigned, so it is null and no persistent superclass is
        // declared.
        PCRegistry.register(restartInfoClass != null ? restartInfoClass : (restartInfoClass = classForName("com.elronor.tradingengine.cluster.failover.RestartInfo")),pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "RestartInfo", null);  }

    /**
     * Instance field managed by the pc subsystem.
     * Set once the version field has been assigned.
     */
    protected transient boolean pcVersionInit;

    /** Instance field managed by the pc subsystem. */
    protected transient StateManager pcStateManager;

    /**
     * Empty constructor required by the Enhancement Contract.
     */
    public RestartInfo() {super();}

    protected void pcClearFields()
    {
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.fullNodeName = null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        // Both variants always throw, because this class is abstract and cannot supply a new
        // instance itself.
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        throw new UserException();
    }

    /** Returns the number of fields in this class (including superclasses.)
     * Used by the enhancement contract.
     */
    protected static int pcGetManagedFieldCount()
    {
        // Must equal the length of pcFieldNames, which is 3.
        return 3;
    }

    public void pcReplaceField(int index)
    {
        // pcInheritedFieldCount is never assigned, so it is 0 and absolute indexes 0..2 map
        // directly to this class's fields; any lower or higher index throws.
        int relativeIndex = index - pcInheritedFieldCount;
        if(relativeIndex < 0)
	{
            throw new IllegalArgumentException();
	}
        switch (relativeIndex)
	{
            case 0:
                this.fullNodeName = pcStateManager.replaceStringField(this, index);
                break;
            case 1:
                this.jpaId = pcStateManager.replaceLongField(this, index);
                break;
            case 2:
                this.jpaVersion = pcStateManager.replaceIntField(this, index);
                // Records that the version was loaded, so pcIsDetached can answer TRUE even when
                // the loaded version is 0.
                this.pcVersionInit = true;
                break;
            default:
                throw new IllegalArgumentException();
	}
    }

    public void pcReplaceFields(int[] indices)
    {
        for(int i = 0; i < indices.length; i++)
	{
            pcReplaceField(indices[i]);
	}
    }

    public void pcProvideField(int index)
    {
        int relativeIndex = index - pcInheritedFieldCount;
        if(relativeIndex < 0)
	{
            throw new IllegalArgumentException();
	}
        switch (relativeIndex)
	{
            case 0:
                pcStateManager.providedStringField(this, index, this.fullNodeName);
                break;
            case 1:
                pcStateManager.providedLongField(this, index, this.jpaId);
                break;
            case 2:
                pcStateManager.providedIntField(this, index, this.jpaVersion);
                break;
            default:
                throw new IllegalArgumentException();
	}
    }

    public void pcProvideFields(int[] indices)
    {
        for(int i = 0; i < indices.length; i++)
	{
            pcProvideField(indices[i]);
	}
    }

    protected void pcCopyField(RestartInfo fromObj, int index)
    {
        index -= pcInheritedFieldCount;
        if(index < 0)
	{
            throw new IllegalArgumentException();
	}
        switch (index)
	{
            case 0:
                this.fullNodeName = fromObj.fullNodeName;
                break;
            case 1:
                this.jpaId = fromObj.jpaId;
                break;
            case 2:
                this.jpaVersion = fromObj.jpaVersion;
                break;
            default:
                throw new IllegalArgumentException();
	}
    }

    public void pcCopyFields(Object fromObj, int[] indices)
    {
        RestartInfo o = (RestartInfo)fromObj;
        // Copying is only allowed between instances managed by the same non-null state manager.
        if(o.pcStateManager != this.pcStateManager)
	{
            throw new IllegalArgumentException();
	}
        if(this.pcStateManager == null)
	{
            throw new IllegalStateException();
	}
        for(int i = 0; i < indices.length; i++)
	{
            pcCopyField(o, indices[i]);
	}
    }

    public Object pcGetGenericContext()
    {
        if(this.pcStateManager == null)
	{
            return null;
	}
        return this.pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId()
    {
        if(this.pcStateManager == null)
	{
            return null;
	}
        return this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted()
    {
        if(this.pcStateManager == null)
	{
            return false;
	}
        return this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty()
    {
        if(this.pcStateManager == null)
	{
            return false;
	}
        StateManager sm = this.pcStateManager;
        // Lets OpenJPA detect changes made to fields directly before the dirty flag is read.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew()
    {
        if(this.pcStateManager == null)
	{
            return false;
	}
        return this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent()
    {
        if(this.pcStateManager == null)
	{
            return false;
	}
        return this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional()
    {
        if(this.pcStateManager == null)
	{
            return false;
	}
        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        if(this.pcStateManager == null)
	{
            return false;
	}
        return this.pcStateManager.serializing();
    }

    public void pcDirty(String fieldName)
    {
        if(this.pcStateManager == null)
	{
            return;
	}
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    }

    public Object pcGetVersion()
    {
        if(this.pcStateManager == null)
	{
            // Without a state manager the version is the raw field value, boxed; 0 until a version
            // has been assigned.
            return new Integer(jpaVersion);
	}
        return this.pcStateManager.getVersion();
    }

    public synchronized void pcReplaceStateManager(StateManager sm)
	throws SecurityException
    {
        if(pcStateManager != null)
        {
            // An existing state manager decides what replaces it; synchronized so two threads
            // cannot swap it at the same time.
            pcStateManager = pcStateManager.replaceStateManager(sm);
        }
        else
        {
            pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
    {
        // Copying key fields into an id is not supported for this class and always throws.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
    {
        LongId o = (LongId)oid;
        // Index pcInheritedFieldCount + 1 is jpaId, the single key field held in the LongId.
        fc.storeLongField(pcInheritedFieldCount + 1, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        LongId o = (LongId)oid;
        this.jpaId = o.getId();
    }

    public Object pcNewObjectIdInstance(Object oid)
    {
        // The id argument is cast to String, so this form takes the string form of a LongId.
        return new LongId((restartInfoClass != null ? restartInfoClass : (restartInfoClass = classForName("com.elronor.tradingengine.cluster.failover.RestartInfo"))), (String)oid);
    }

    public Object pcNewObjectIdInstance()
    {
        return new LongId((restartInfoClass != null ? restartInfoClass : (restartInfoClass = classForName("com.elronor.tradingengine.cluster.failover.RestartInfo"))), this.jpaId);
    }


    /** Static method necessary for Managed Fields. */
    private static final String pcGetfullNodeName(RestartInfo inst)
    {
        if(inst.pcStateManager == null)
	{
            return inst.fullNodeName;
	}
        // Notifies the state manager so it can load the field before the direct read that follows.
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return inst.fullNodeName;
    }

    /** Static method necessary for Managed Fields. */
    private static final void pcSetfullNodeName(RestartInfo inst, String val)
    {
        if(inst.pcStateManager == null)
	{
            inst.fullNodeName = val;
            return;
	}
        // With a state manager attached the field is not assigned here; the state manager records
        // the change and writes the value back.
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 0, inst.fullNodeName, val, 0);
    }

    /** Static method necessary for Managed Fields. */
    private static final long pcGetjpaId(RestartInfo inst)
    {
        if(inst.pcStateManager == null)
	{
            return inst.jpaId;
	}
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return inst.jpaId;
    }

    /** Static method necessary for Managed Fields. */
    private static final void pcSetjpaId(RestartInfo inst, long val)
    {
        if(inst.pcStateManager == null)
	{
            inst.jpaId = val;
            return;
	}
        inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 1, inst.jpaId, val, 0);
    }

    /** Static method necessary for Managed Fields. */
    private static final int pcGetjpaVersion(RestartInfo inst)
    {
        if(inst.pcStateManager == null)
	{
            return inst.jpaVersion;
	}
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return inst.jpaVersion;
    }

    /** Static method necessary for Managed Fields. */
    private static final void pcSetjpaVersion(RestartInfo inst, int val)
    {
        if(inst.pcStateManager == null)
	{
            inst.jpaVersion = val;
            // Setting the version without a state manager also marks it initialised, as loading it
            // through pcReplaceField does.
            inst.pcVersionInit = true;
            return;
	}
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 2, inst.jpaVersion, val, 0);
    }

    /** Detached instance field managed by the pc subsystem. */
    private transient Object pcDetachedState;

    // Returns TRUE, FALSE or null. Null means the state cannot be decided from this instance
    // alone: no state manager, no detached state, version 0 and version never set.
    public Boolean pcIsDetached()
    {
        if(this.pcStateManager != null)
	{
            if(this.pcStateManager.isDetached())
            {
                return Boolean.TRUE;
            }
            else
            {
                return Boolean.FALSE;
            }
	}
        else if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
        else if(! ((jpaVersion == 0)))
        {
            return Boolean.TRUE;
        }
        else if(this.pcVersionInit == true)
        {
            return Boolean.TRUE;
        }
        else
        {
            return null;
        }
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object obj)
    {
        pcDetachedState = obj;
    }

    protected void pcReadUnmanaged(ObjectInput in)
	throws IOException, ClassNotFoundException
    {}

    /** Externalizable implementation. */
    public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // Must read in exactly the order writeExternal writes: detached state, state manager,
        // fullNodeName, jpaId, jpaVersion.
        pcReplaceStateManager((StateManager)in.readObject());
        fullNodeName = (String)in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
    }

    protected void pcWriteUnmanaged(ObjectOutput out)
	throws IOException
    {}

    /** Externalizable implementation. */
    public void writeExternal(ObjectOutput out)
	throws IOException
    {
        pcWriteUnmanaged(out);
        if (pcStateManager != null)
	  {
            // When writeDetached returns true the state manager has written the instance itself
            // and nothing more is written here.
            if (pcStateManager.writeDetached(out))
	      {
		return;
	      }
	  }
        else
	  {
            out.writeObject(pcGetDetachedState());
            // Null stands in for the state manager, so readExternal installs no state manager for
            // an instance written without one.
            out.writeObject(null);
	  }
        out.writeObject(fullNodeName);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
    }


}
