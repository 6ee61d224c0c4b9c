/*
 * Holds a named collaboration activity that can chain to one nested activity of the same type, and
 * can be built empty or copied recursively from a v20b CollaborationActivity. Public getters and
 * setters delegate to static pc accessors: with no StateManager attached they read and write the
 * field directly, and otherwise they first report the access or change to the StateManager by
 * field index. Indexes 0 to 3 (jpaId, jpaVersion, name, nestedCollabActivity) are shared by the
 * pcFieldNames, pcFieldTypes and pcFieldFlags arrays, the replace, provide and copy switches, and
 * the accessors, so their order must stay aligned everywhere. A static block registers this
 * metadata with PCRegistry when the class loads. readExternal must consume values in exactly the
 * order writeExternal produces them.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
* A Collaboration activity, optionally holding a nested activity.
*/
@Entity
@Table(name="CollaborationActivities")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class CollaborationActivity extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{

  // Field index 0 and the database key. pcNewObjectIdInstance() wraps it in a LongId, and
  // pcCopyKeyFieldsFromObjectId sets it back from one.
  @Id
  @Column(name="OID")
  @GeneratedValue
  private long    jpaId;

  // Field index 1, the optimistic-lock version. pcIsDetached treats any nonzero value on an
  // unmanaged instance as a sign of detachment.
  @Version
  @Column(name="JdoVersion")
  private int     jpaVersion;

  @Column(name="Name")
  private String  name;

  // Field index 3. The cascade makes persisting or removing this activity do the same to the
  // nested one, and LAZY fetch means a managed instance may load it only when
  // pcGetnestedCollabActivity reports the access.
  @OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE},fetch=FetchType.LAZY)
  @JoinColumn(name="NestedCollabActivityOID",nullable=true)
  @Dependent(value = true)
  private CollaborationActivity nestedCollabActivity;

  /**
   * Constructor.
   */
  public CollaborationActivity()
  {
      super();
  }

  /**
   * Construct an object from the generated v20b class.
   * 
   * @param collaborationActivity
   */
  public CollaborationActivity(
      com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationActivity collaborationActivity)
  {
      super();
      // Runs before any StateManager can be attached, so the setters inside assign fields
      // directly.
      this.parseCollaborationActivity(collaborationActivity);
  }

  // Goes through pcGetjpaId so that an attached StateManager is told about the read before the
  // value is returned.
  public long getJpaId()
  {
      return pcGetjpaId(this);
  }

  public int getJpaVersion()
  {
    return pcGetjpaVersion(this);
  }

  // Reads through pcGetname (index 2), so a managed instance can have the field loaded first.
  public String getName()
  {
    return pcGetname(this);
  }

  /**
   * Change the name for the Collaboration Activity
   * @param name
   */
  public void setName(String name)
  {
    // Routed through pcSetname so that, when managed, the StateManager sees both the old and new
    // value and can track the change.
    pcSetname(this, name);
  }

  // The accessor hook is what gives a managed instance the chance to fetch the lazily loaded
  // nested activity on first use.
  public CollaborationActivity getNestedCollaborationActivity()
  {
    return pcGetnestedCollabActivity(this);
  }

  /**
   * Set the nested Collaboration Activity.
   */
  public void setNestedCollabActivity(CollaborationActivity nestedCollab)
  {
    // Replaces only the reference. Cascade rules on the field decide what happens to the previous
    // nested activity on persist or remove.
    pcSetnestedCollabActivity(this, nestedCollab);
  }

  /**
   * Parse the Collaboration Activity and assign fields for it.
   * @param collaborationActivity
   */
  private void parseCollaborationActivity(
      com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationActivity collaborationActivity)
  {
      // Copies only the name and nesting. jpaId and jpaVersion keep their defaults, so a parsed
      // activity is new until persisted.
      this.setName(collaborationActivity.getName());

      // if there is a nested collab activity under this one, set it
      if (collaborationActivity.getNestedActivity() != null)
      {
          // Recursion builds one new CollaborationActivity per level and stops where
          // getNestedActivity() is null. Example: v20b A containing B, with B containing nothing,
          // yields A' pointing to B' pointing to null.
          this.setNestedCollabActivity(new CollaborationActivity(
                  collaborationActivity.getNestedActivity()));
      }
  }


/**
 * Following pc* members are used by OpenJPA for code-generation.
 */
    
    private static int pcInheritedFieldCount = 0;

    // Lazily cached Class objects filled by classForName on first use, shared by pcFieldTypes, the
    // static registration and the object-id factories.
    @SuppressWarnings("rawtypes")
    static Class stringClass;
    @SuppressWarnings("rawtypes")
    static Class collaborationActivityClass;

    // Field names in index order. Position here is the index used by every switch and accessor.
    private static String[] pcFieldNames = {
        "jpaId",
        "jpaVersion",
        "name",
        "nestedCollabActivity"
    };

    // Static initializers run top to bottom, so stringClass is still null here and gets loaded and
    // cached by this expression.
    @SuppressWarnings("rawtypes")
    private static Class[] pcFieldTypes = new Class[] {
        Long.TYPE,
        Integer.TYPE,
        (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")),
        (collaborationActivityClass != null)
                ? collaborationActivityClass
                : (collaborationActivityClass =
                   classForName("com.elronor.webservices.collaboration.profiles.cppa.CollaborationActivity"))
        };

    // One flag byte per managed field, in the same index order as pcFieldNames, handed unchanged
    // to PCRegistry.
    private static byte[] pcFieldFlags = new byte[] {
        26,
        21,
        26,
        21
    };

    // A null persistent superclass matches pcInheritedFieldCount being 0, which makes local
    // indexes equal absolute field numbers.
    @SuppressWarnings("rawtypes")
    private static Class pcPCSuperclass = null;

    static {
        // Must follow the array initializers above because static initialization is ordered. The
        // fresh instance passed here gives OpenJPA an object on which to call pcNewInstance.
        PCRegistry.register((collaborationActivityClass != null)
                                ? collaborationActivityClass
                                : (collaborationActivityClass =
                                   classForName("com.elronor.webservices.collaboration.profiles.cppa.CollaborationActivity")),
                            pcFieldNames,
                            pcFieldTypes,
                            pcFieldFlags,
                            pcPCSuperclass,
                            "CollaborationActivity",
                            new CollaborationActivity());
    }
    // Set once a version has been supplied, either by the StateManager via pcReplaceField or
    // directly while unmanaged, so pcIsDetached can recognise a version of 0 that was really set.
    protected transient boolean pcVersionInit;
    // Null while the instance is unmanaged. Every pc accessor and query method branches on this
    // value.
    protected transient StateManager pcStateManager;

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
     */
    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    /**
     * Returns the Class corresponding to the given String.
     * @param className
     */
    @SuppressWarnings("rawtypes")
    static Class classForName(String className)
    {
        // Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can sit
        // inside static field initializers and ternary expressions.
        Class clazz = null;
        try
        {
            clazz = Class.forName(className);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
        return clazz;
    }

    /**
     * Set all the fields in the CollaborationActivity to their default values.
     */
    protected void pcClearFields()
    {
        // Restores Java defaults without going through the accessors, so no StateManager is
        // notified.
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.name = null;
        this.nestedCollabActivity = null;
    }

    /**
     * Creates and returns a new instance of PersistenceCapable with the given StateManager.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear)
    {
        // Clears fields if asked, attaches the StateManager, then loads jpaId from oid. oid must
        // be a LongId, or the cast in pcCopyKeyFieldsFromObjectId throws ClassCastException.
        CollaborationActivity result = new CollaborationActivity();
        // If clear is true, all fields are cleared first.
        if(clear)
            result.pcClearFields();
        result.pcStateManager = stateManager;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /**
     * Creates and returns a new instance of PersistenceCapable with the given StateManager.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
    {
        // Same as the overload above, but leaves jpaId untouched because no object id is supplied.
        CollaborationActivity result = new CollaborationActivity();
        if(clear)
            result.pcClearFields();
        result.pcStateManager = stateManager;
        return result;
    }


    /**
     * Returns the number of managed fields.
     */
    protected static int pcGetManagedFieldCount()
    {
        // Must equal the length of the pc field arrays and the number of cases in each switch.
        return 4;
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceField(int)
     */
    @Override
    public void pcReplaceField(int i)
    {
        // Subtracting the inherited count (0 here) maps the absolute index to a local case.
        // Example: i = 2 makes the StateManager supply name through replaceStringField. Any other
        // value reaches the IllegalArgumentException below.
        switch(i - pcInheritedFieldCount)
        {
        case 0: // '\0'
            this.jpaId = pcStateManager.replaceLongField(this, i);
            return;

        case 1: // '\001'
            this.jpaVersion = pcStateManager.replaceIntField(this, i);
            // Records that a version has been assigned, even if its value is 0, which pcIsDetached
            // checks later.
            this.pcVersionInit = true;
            return;

        case 2: // '\002'
            this.name = pcStateManager.replaceStringField(this, i);
            return;

        case 3: // '\003'
            this.nestedCollabActivity = (CollaborationActivity)pcStateManager.replaceObjectField(this, i);
            return;
        }
        throw new IllegalArgumentException();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceFields(int[])
     */
    @Override
    public void pcReplaceFields(int[] fields)
    {
        // Processes indexes in array order. An invalid index throws after earlier fields have
        // already been replaced.
        for(int j = 0; j < fields.length; j++)
            pcReplaceField(fields[j]);

    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideField(int)
     */
    @Override
    public void pcProvideField(int i)
    {
        // Requires an attached StateManager. The current raw field value is handed over without
        // triggering the accessor hooks.
        switch(i - pcInheritedFieldCount)
        {
        case 0: // '\0'
            pcStateManager.providedLongField(this, i, jpaId);
            return;

        case 1: // '\001'
            pcStateManager.providedIntField(this, i, jpaVersion);
            return;

        case 2: // '\002'
            pcStateManager.providedStringField(this, i, name);
            return;

        case 3: // '\003'
            pcStateManager.providedObjectField(this, i, nestedCollabActivity);
            return;
        }
        throw new IllegalArgumentException();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideFields(int[])
     */
    @Override
    public void pcProvideFields(int[] fields)
    {
        for(int j = 0; j < fields.length; j++)
            pcProvideField(fields[j]);

    }


    /**
     * Copies the specified field from the specified other instance to this
     * instance.
     * @param obj
     * @param i
     */
    protected void pcCopyField(CollaborationActivity obj, int i)
    {
        // Plain field copy with no StateManager notification. The nested activity is shared by
        // reference, not duplicated.
        switch(i - pcInheritedFieldCount)
        {
        case 0: // '\0'
            jpaId = obj.jpaId;
            return;

        case 1: // '\001'
            jpaVersion = obj.jpaVersion;
            return;

        case 2: // '\002'
            name = obj.name;
            return;

        case 3: // '\003'
            nestedCollabActivity = obj.nestedCollabActivity;
            return;
        }
        throw new IllegalArgumentException();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyFields(java.lang.Object, int[])
     */
    @Override
    public void pcCopyFields(Object obj, int[] fields)
    {
        // Both instances must share the same non-null StateManager. A non-CollaborationActivity
        // argument fails the cast with ClassCastException.
        CollaborationActivity other = (CollaborationActivity)obj;
        if(other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null)
            throw new IllegalStateException();
        for(int j = 0; j < fields.length; j++)
            pcCopyField(other, fields[j]);

    }


    /**
     * Returns the StateManager's generic context, or null if unmanaged.
     */
    @Override
    public Object pcGetGenericContext()
    {
        if(pcStateManager == null)
            return null;
        else
            return pcStateManager.getGenericContext();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcFetchObjectId()
     */
    @Override
    public Object pcFetchObjectId()
    {
        if(pcStateManager == null)
            return null;
        else
            return pcStateManager.fetchObjectId();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDeleted()
     */
    @Override
    public boolean pcIsDeleted()
    {
        // Like the other status queries below, an unmanaged instance reports false rather than
        // asking anything.
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isDeleted();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDirty()
     */
    @Override
    public boolean pcIsDirty()
    {
        if(pcStateManager == null)
            return false;
        else
        {
            StateManager statemanager = pcStateManager;
            // Lets RedefinitionHelper run its dirty check on the StateManager before asking
            // whether the instance is dirty.
            RedefinitionHelper.dirtyCheck(statemanager);
            return statemanager.isDirty();
        }
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsNew()
     */
    @Override
    public boolean pcIsNew()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isNew();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsPersistent()
     */
    @Override
    public boolean pcIsPersistent()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isPersistent();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsTransactional()
     */
    @Override
    public boolean pcIsTransactional()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isTransactional();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcSerializing()
     */
    public boolean pcSerializing()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.serializing();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcDirty(java.lang.String)
     */
    @Override
    public void pcDirty(String fieldName)
    {
        if(pcStateManager == null)
        {
            return;
        } else
        {
            pcStateManager.dirty(fieldName);
            return;
        }
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetStateManager()
     */
    @Override
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetVersion()
     */
    @Override
    public Object pcGetVersion()
    {
        // When unmanaged, boxes the raw jpaVersion. When managed, the StateManager's version
        // object is returned instead.
        if(pcStateManager == null)
            return new Integer(jpaVersion);
        else
            return pcStateManager.getVersion();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceStateManager(org.apache.openjpa.enhance.StateManager)
     */
    @Override
    public synchronized void pcReplaceStateManager(StateManager statemanager)
        throws SecurityException
        {
        // An existing StateManager decides what replaces it and returns the one to keep.
        // Synchronized so two concurrent replacements cannot interleave.
        if(pcStateManager != null)
        {
            pcStateManager = pcStateManager.replaceStateManager(statemanager);
            return;
        } else
        {
            this.pcStateManager = statemanager;
            return;
        }
    }

    /**
     * Copies key fields from this instance to the specified FieldSupplier.
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
    {
        // Always throws. Object ids for this class are built by pcNewObjectIdInstance instead.
        throw new InternalException();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsToObjectId(java.lang.Object)
     */
    @Override
    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        // Always throws, like the FieldSupplier overload above.
        throw new InternalException();
    }


    /**
     * Stores the key field of the given object id into the given consumer.
     * @param fc
     * @param oid
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
    {
        // oid must be a LongId. Its id is stored at field index 0, which is jpaId.
        LongId id = (LongId)oid;
        // Local index 0 plus the inherited count addresses jpaId in the consumer.
        fc.storeLongField(0 + pcInheritedFieldCount, id.getId());
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsFromObjectId(java.lang.Object)
     */
    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        // Writes jpaId directly without notifying any StateManager. A non-LongId argument throws
        // ClassCastException.
        LongId id = (LongId)oid;
        jpaId = id.getId();
    }

    /**
     * Creates and returns an object ID for this instance.
     * @param oid
     */
    public Object pcNewObjectIdInstance(Object oid)
    {
        // oid must be a String, otherwise the cast throws ClassCastException.
        return new LongId((collaborationActivityClass != null) ? collaborationActivityClass
                : (collaborationActivityClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.CollaborationActivity")), (String)oid);
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewObjectIdInstance()
     */
    @Override
    public Object pcNewObjectIdInstance()
    {
        // Wraps the current jpaId. An instance whose key has not been generated yet yields a
        // LongId of 0.
        return new LongId((collaborationActivityClass != null) ? collaborationActivityClass
                : (collaborationActivityClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.CollaborationActivity")), jpaId);
    }

    // Pattern shared by all pc getters: unmanaged reads return the field at once, while managed
    // reads first call accessingField with the absolute index (0 here) so the StateManager can
    // load the value.
    private static final long pcGetjpaId(CollaborationActivity instance)
    {
        if(instance.pcStateManager == null)
            return instance.jpaId;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.jpaId;
    }

    // When managed, the field is not assigned here. The StateManager receives the old and new
    // values and performs the change itself.
    private static final void pcSetjpaId(CollaborationActivity instance, long val)
    {
        if(instance.pcStateManager == null)
        {
            instance.jpaId = val;
            return;
        } else
        {
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.jpaId, val, 0);
            return;
        }
    }

    private static final int pcGetjpaVersion(CollaborationActivity instance)
    {
        if(instance.pcStateManager == null)
            return instance.jpaVersion;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.jpaVersion;
    }

    private static final void pcSetjpaVersion(CollaborationActivity instance, int val)
    {
        if(instance.pcStateManager == null)
        {
            instance.jpaVersion = val;
            // Marks the version as initialized, matching what pcReplaceField does for the managed
            // case.
            instance.pcVersionInit = true;
            return;
        } else
        {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.jpaVersion, val, 0);
            return;
        }
    }

    private static final String pcGetname(CollaborationActivity instance)
    {
        if(instance.pcStateManager == null)
            return instance.name;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return instance.name;
    }

    // Index 2. Same direct-versus-StateManager split as the other setters.
    private static final void pcSetname(CollaborationActivity instance, String val)
    {
        if(instance.pcStateManager == null)
        {
            instance.name = val;
            return;
        } else
        {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 2, instance.name, val, 0);
            return;
        }
    }

    private static final CollaborationActivity pcGetnestedCollabActivity(CollaborationActivity instance)
    {
        if(instance.pcStateManager == null)
            return instance.nestedCollabActivity;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return instance.nestedCollabActivity;
    }

    // Index 3. Only the reference changes, and the StateManager sees both the previous and the new
    // nested activity.
    private static final void pcSetnestedCollabActivity(CollaborationActivity instance, CollaborationActivity val)
    {
        if(instance.pcStateManager == null)
        {
            instance.nestedCollabActivity = val;
            return;
        } else
        {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 3, instance.nestedCollabActivity, val, 0);
            return;
        }
    }

    /** if detached, used to track which fields have been initialized */
    private transient Object pcDetachedState;


    // Returns three states. When managed, the StateManager decides. Otherwise a detached state
    // other than the DESERIALIZED marker, a nonzero version, or pcVersionInit each mean TRUE, and
    // anything else returns null. Example: a fresh unmanaged instance with version 0 and no
    // detached state gives null.
    public Boolean pcIsDetached()
    {
        if(pcStateManager != null)
        {
            if(pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
        // The DESERIALIZED marker alone is not treated as evidence of detachment.
        if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if(jpaVersion != 0)
            return Boolean.TRUE;
        if(pcVersionInit)
            return Boolean.TRUE;
        else
            return null;
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state)
    {
        pcDetachedState = state;
    }

    @Override
    public void readExternal(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
        {
        // Fields are read in the same order writeExternal writes them: unmanaged hook, detached
        // state, StateManager slot, then jpaId, jpaVersion, name and nested activity, all assigned
        // directly.
        pcReadUnmanaged(objectinput);
        pcSetDetachedState(objectinput.readObject());
        // A freshly deserialized instance has no StateManager yet, so the value read, which is
        // null when written unmanaged, is assigned directly.
        pcReplaceStateManager((StateManager)objectinput.readObject());
        jpaId = objectinput.readLong();
        jpaVersion = objectinput.readInt();
        name = (String)objectinput.readObject();
        nestedCollabActivity = (CollaborationActivity)objectinput.readObject();
    }

    // Reads nothing, so it must stay in step with pcWriteUnmanaged.
    protected void pcReadUnmanaged(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
    }

    @Override
    public void writeExternal(ObjectOutput objectoutput)
        throws IOException
        {
        pcWriteUnmanaged(objectoutput);
        if(pcStateManager != null)
        {
            // If the StateManager writes the detached form itself and returns true, nothing
            // further is written here.
            if(pcStateManager.writeDetached(objectoutput))
                return;
        } else
        {
            // These two objects fill the detached-state and StateManager slots that readExternal
            // expects. The StateManager slot is always written as null.
            objectoutput.writeObject(pcGetDetachedState());
            objectoutput.writeObject(null);
        }
        // Raw field values in index order, matching the reads in readExternal.
        objectoutput.writeLong(jpaId);
        objectoutput.writeInt(jpaVersion);
        objectoutput.writeObject(name);
        objectoutput.writeObject(nestedCollabActivity);
    }

    // Writes nothing, so the stream continues directly with the detached state or the field
    // values.
    protected void pcWriteUnmanaged(ObjectOutput objectoutput)
        throws IOException
    {
    }
}
