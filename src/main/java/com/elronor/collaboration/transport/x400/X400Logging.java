package com.elronor.collaboration.transport.x400;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@Table(name = "X400Loggings")
@edu.umd.cs.findbugs.annotations.SuppressWarnings (value =
{"UWF_UNWRITTEN_FIELD",
        "DM_NUMBER_CTOR",
        "NP_BOOLEAN_RETURN_NULL"},
                  justification =
                          "these findbugs are in the OpenJPA code, not fixable from our code."
                          )
public class X400Logging
    extends AbstractPersistableObject
    implements Copyable, PersistenceCapable, Externalizable
{
    // Stays 0 until the persistence provider assigns a generated value.
    @Id
    @GeneratedValue
    @Column (name = "OID")
    private long jpaId;
    
    // Holds the JPA optimistic-lock version. Application code has no setter for it.
    @Version
    @Column (name = "JdoVersion")
    private int jpaVersion;

    @Column (name = "MaxSizeOfLogSize")
    private long maxSizeOfLogSize = 1000000;
    @Column (name = "LogLevelOnStdout")
    private int logLevelOnStdout = 0;
    @Column (name = "LogLevelOnFile")
    private int logLevelOnFile = 3;
    @Column (name = "RenameLogFile")
    private boolean renameLogFile = true;

    /**
     * @return Return the jpaId.
     */
    public long getJpaId()
    {
        // Every accessor goes through the pcGet/pcSet helpers rather than the field, so a managed
        // instance sees each read and write.
        return pcGetjpaId(this);
    }

    /**
     * @return Return the jpaVersion.
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }
                                          
    /**
     * @return Return the maxSizeOfLogSize.
     */
    public long getMaxSizeOfLogSize()
    {
        return pcGetmaxSizeOfLogSize(this);
    }

    /**
     * @param maxSizeOfLogSize The maxSizeOfLogSize to set.
     */
    public void setMaxSizeOfLogSize(long maxSizeOfLogSize)
    {
        pcSetmaxSizeOfLogSize(this, maxSizeOfLogSize);
    }

    /**
     * @return Return the logLevelOnStdout.
     */
    public int getLogLevelOnStdout()
    {
        return pcGetlogLevelOnStdout(this);
    }

    /**
     * @param logLevelOnStdout The logLevelOnStdout to set.
     */
    public void setLogLevelOnStdout(int logLevelOnStdout)
    {
        pcSetlogLevelOnStdout(this, logLevelOnStdout);
    }

    /**
     * @return Return the logLevelOnFile.
     */
    public int getLogLevelOnFile()
    {
        return pcGetlogLevelOnFile(this);
    }

    /**
     * @param logLevelOnFile The logLevelOnFile to set.
     */
    public void setLogLevelOnFile(int logLevelOnFile)
    {
        pcSetlogLevelOnFile(this, logLevelOnFile);
    }

    /**
     * @return Return the renameLogFile.
     */
    public boolean isRenameLogFile()
    {
        return pcGetrenameLogFile(this);
    }

    /**
     * @param renameLogFile The renameLogFile to set.
     */
    public void setRenameLogFile(boolean renameLogFile)
    {
        pcSetrenameLogFile(this, renameLogFile);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof X400Logging))
        {
            return false;
        }
        // Equality compares only the four settings. jpaId and jpaVersion are ignored, so two
        // different rows with the same settings are equal.
        final X400Logging temp = (X400Logging) obj;
        
        if (pcGetlogLevelOnFile(this) != pcGetlogLevelOnFile(temp))
        {
            return false;
        }

        if (pcGetlogLevelOnStdout(this) != pcGetlogLevelOnStdout(temp))
        {
            return false;
        }
                
        if (pcGetmaxSizeOfLogSize(this) != pcGetmaxSizeOfLogSize(temp))
        {
            return false;
        }
        
        if (pcGetrenameLogFile(this) != pcGetrenameLogFile(temp))
        {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Uses the same four fields as equals, which keeps the two consistent. The long is folded
        // into an int: 1000000 fits in 32 bits, so its high half is 0 and the fold gives 1000000.
        int functionResult =
            (int) (pcGetmaxSizeOfLogSize(this) ^ (pcGetmaxSizeOfLogSize(this) >>> 32));
        functionResult = 31 * functionResult + pcGetlogLevelOnStdout(this);
        functionResult = 31 * functionResult + pcGetlogLevelOnFile(this);
        // Arithmetic wraps silently. For the defaults (1000000, 0, 3, true): 1000000*31+0 =
        // 31000000, then *31+3 = 961000003, then *31+1 overflows to -273770978.
        functionResult = 31 * functionResult + (pcGetrenameLogFile(this) ? 1 : 0);

        return functionResult;
    }
    
    /** {@inheritDoc} */
    @Override
    public void copyInto(final Object destObject)
    {
        // A null destination is silently ignored. A destination that is not an X400Logging throws
        // ClassCastException.
        if (destObject == null)
        {
            return;
        }
        final X400Logging theCopy = (X400Logging) destObject;
                
        // Only the settings are copied, never jpaId or jpaVersion. Writing through pcSet lets a
        // managed destination record each change.
        pcSetmaxSizeOfLogSize(theCopy, pcGetmaxSizeOfLogSize(this));
        pcSetlogLevelOnFile(theCopy, pcGetlogLevelOnFile(this));
        pcSetlogLevelOnStdout(theCopy, pcGetlogLevelOnStdout(this));
        pcSetrenameLogFile(theCopy, pcGetrenameLogFile(this));
    }

    /**
     * Make a copy of this object.
     * 
     * @return the copy.
     */
    @Override
    public Object copy()
    {
        // The copy has no id and no state manager, so it is a new, unpersisted instance.
        final X400Logging theCopy = new X400Logging();
        copyInto(theCopy);
        return theCopy;
    }
        
    // Stays 0 because pcPCSuperclass is null, so a field's absolute index equals its local index
    // here.
    private static int pcInheritedFieldCount  =  0;
    // Field indexes follow this array's order (alphabetical, not declaration order): 0 jpaId, 1
    // jpaVersion, 2 logLevelOnFile, 3 logLevelOnStdout, 4 maxSizeOfLogSize, 5 renameLogFile. The
    // switch cases, the offsets in the pcGet/pcSet helpers, pcFieldTypes and the stream order in
    // read/writeExternal all rely on it, so reordering or adding a name means changing every one
    // of them.
    private static String[] pcFieldNames =  {
        "jpaId", 
        "jpaVersion", 
        "logLevelOnFile", 
        "logLevelOnStdout", 
        "maxSizeOfLogSize", 
        "renameLogFile", 
    };
    private static Class[] pcFieldTypes =  {
        Long.TYPE,
        Integer.TYPE,
        Integer.TYPE,
        Integer.TYPE,       
        Long.TYPE,        
        Boolean.TYPE,
    };
    private static byte[] pcFieldFlags =  {
        26, 
        21, 
        26, 
        26, 
        26, 
        26, 
    };
    private static Class pcPCSuperclass  =  null;
    /** flag indicating if the version field has been loaded. */
    protected transient boolean pcVersionInit;
    /** the StateManager for this instance. */
    protected transient StateManager pcStateManager;

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion
     * ()
     */
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    /**
     * Utility method for loading a class by name.
     * 
     * @param name
     *            the class to find
     * @return the class
     * @throws NoClassDefFoundError
     *             if the class is not found
     */
    static Class classForName(final String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // Turns the checked exception into an Error, so the call can be used inside the static
            // initializer and expressions.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class x400LoggingClass;

    // Runs once at class load. It registers the field metadata with PCRegistry, together with one
    // instance built by the plain constructor.
    static
    {
        PCRegistry.register(
            x400LoggingClass != null ? x400LoggingClass
                : (x400LoggingClass =
                    classForName("com.elronor.collaboration.transport."
                        + "x400.X400Logging")), pcFieldNames, pcFieldTypes,
            pcFieldFlags, pcPCSuperclass, "X400Logging", new X400Logging());
    }
    
    /**
     * Reset all managed fields to their default values.
     */
    protected void pcClearFields()
    {
        // Sets the JVM defaults, not the initializers above. After a cleared pcNewInstance,
        // maxSizeOfLogSize is 0, logLevelOnFile 0 and renameLogFile false until the state manager
        // replaces them.
        jpaId = 0;
        jpaVersion = 0;
        logLevelOnFile = 0;
        logLevelOnStdout = 0;
        maxSizeOfLogSize = 0;
        renameLogFile = false;
    }
    
    /**
     * Create a new version of this instance.
     * 
     * @param stateManager
     *            the StateManager for the new instance
     * @param objectId
     *            the oid to copy to the new instance
     * @param clear
     *            true to clear fields (default values)
     * @return a new instance of this class.
     */
    public PersistenceCapable pcNewInstance(
        final StateManager stateManager,
        final Object objectId,
        final boolean clear)
    {
        final X400Logging persistenceCapable =
            new X400Logging();
        // Clearing happens before the state manager is attached, so no change notifications are
        // involved.
        if (clear)
        {
            persistenceCapable.pcClearFields();
        }
        persistenceCapable.pcStateManager =
            stateManager;
        // objectId must be a LongId: any other type throws ClassCastException, and null throws
        // NullPointerException.
        persistenceCapable.pcCopyKeyFieldsFromObjectId(objectId);
        return persistenceCapable;
    }

    /**
     * Create a new version of this instance.
     * 
     * @param stateManager
     *            the StateManager for the new instance
     * @param clear
     *            true to clear fields (default values)
     * @return a new instance of this class.
     */
    public PersistenceCapable pcNewInstance(
        final StateManager stateManager,
        final boolean clear)
    {
        final X400Logging persistenceCapable =
            new X400Logging();
        if (clear)
        {
            persistenceCapable.pcClearFields();
        }
        persistenceCapable.pcStateManager =
            stateManager;
        
        return persistenceCapable;
    }
    
    /**
     * Return the number of fields this class manages.
     * 
     * @return the number of managed fields.
     */
    protected static int pcGetManagedFieldCount()
    {
        // Must equal the length of pcFieldNames.
        return 6 ;
    }

    /**
     * Replace a single field.
     * 
     * @param index
     *            the index of the field to replace.
     */
    public void pcReplaceField(final int index)
    {
        int i = index;
        i -= pcInheritedFieldCount;

        // A negative or out-of-range index throws IllegalArgumentException. Every case needs a
        // non-null pcStateManager.
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        
        switch (i)
        {
            case 0:
            {
                this.jpaId =
                    pcStateManager.replaceLongField(this, index);
                return;
            }
            case 1:
            {
                this.jpaVersion =
                    pcStateManager.replaceIntField(this, index);
                // The version counts as initialised once the state manager has supplied it,
                // including a value of 0.
                this.pcVersionInit =
                    true;
                return;
            }
            case 2:
            {
                this.logLevelOnFile =
                    pcStateManager.replaceIntField(this, index);
                return;
            }
            case 3:
            {
                this.logLevelOnStdout =
                    pcStateManager.replaceIntField(this, index);
                return;
            }
            case 4:
            {
                this.maxSizeOfLogSize =
                    pcStateManager.replaceLongField(this, index);
                return;
            }
            case 5:
            {
                this.renameLogFile =
                    pcStateManager.replaceBooleanField(this, index);
                return;
            }
            default:
            {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Replace multiple fields.
     * 
     * @param fields
     *            an array of indexes of the fields to replace.
     */
    public void pcReplaceFields(final int[] fields)
    {
        // Stops at the first bad index. Fields listed before it stay replaced.
        for (int i =
            0; i < fields.length; ++i)
        {
            pcReplaceField(fields[i]);
        }
    }

    /**
     * Provide a field.
     * 
     * @param index
     *            the index of the field to provide.
     */
    public void pcProvideField(final int index)
    {
        int i = index;
        i -= pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }

        switch (i)
        {
            case 0:
            {
                pcStateManager.providedLongField(this, index, this.jpaId);
                return;
            }
            case 1:
            {
                pcStateManager.providedIntField(this, index, this.jpaVersion);
                return;
            }
            case 2:
            {
                pcStateManager
                    .providedIntField(this, index, this.logLevelOnFile);
                return;
            }
            case 3:
            {
                pcStateManager.providedIntField(this, index,
                    this.logLevelOnStdout);
                return;
            }
            case 4:
            {
                pcStateManager
                    .providedLongField(this, index, this.maxSizeOfLogSize);
                return;
            }
            case 5:
            {
                pcStateManager.providedBooleanField(this, index,
                    this.renameLogFile);
                return;
            }
            default:
            {
                throw new IllegalArgumentException();
            }

        }
    }

    /**
     * Provide multiple fields.
     * 
     * @param fields
     *            an array of indexes of the fields to provide.
     */
    public void pcProvideFields(final int[] fields)
    {
        for (int i =
            0; i < fields.length; ++i)
        {
            pcProvideField(fields[i]);
        }
    }

    /**
     * Copy a single field from another object.
     * 
     * @param obj
     *            read the data from this instance
     * @param index
     *            the index of the field to copy.
     */
    protected void pcCopyField(final X400Logging obj, final int index)
    {
        int i = index;
        i -= pcInheritedFieldCount;

        if (i < 0)
        {
            throw new IllegalArgumentException();
        }

        switch (i)
        {
            case 0:
            {
                this.jpaId = obj.jpaId;
                return;
            }
            case 1:
            {
                this.jpaVersion = obj.jpaVersion;
                return;
            }
            case 2:
            {
                this.logLevelOnFile = obj.logLevelOnFile;
                return;
            }
            case 3:
            {
                this.logLevelOnStdout = obj.logLevelOnStdout;
                return;
            }
            case 4:
            {
                this.maxSizeOfLogSize = obj.maxSizeOfLogSize;
                return;
            }
            case 5:
            {
                this.renameLogFile = obj.renameLogFile;
                return;
            }
            default:
            {
                throw new IllegalArgumentException();
            }
        }
    }
    
    /**
     * Copy multiple fields from another object -- this is the case if the
     * other instance is of the same class as this.
     * 
     * @param obj
     *            the object to copy
     * @param fields
     *            the indexes of the fields to copy
     */
    public void pcCopyFields(final Object obj, final int[] fields)
    {
        // obj must be an X400Logging, or a ClassCastException is thrown before any check.
        final X400Logging copyFrom =
            (X400Logging) obj;
        // Both instances must share the same state manager, which must not be null. The mismatch
        // check comes first, so two unmanaged instances get IllegalStateException.
        if (copyFrom.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        }

        if (pcStateManager == null)
        {
            throw new IllegalStateException();
        }

        for (int i =
            0; i < fields.length; ++i)
        {
            pcCopyField(copyFrom, fields[i]);
        }
    }

    /**
     * Get the generic context.
     * 
     * @return the generic context or null.
     */
    public Object pcGetGenericContext()
    {
        // Each of the pc state queries below returns null or false when no state manager is
        // attached.
        if (pcStateManager == null)
        {
            return null;
        }
        return pcStateManager.getGenericContext();
    }
    
    /**
     * Get the oid.
     * 
     * @return the oid or null.
     */
    @Override
    public Object pcFetchObjectId()
    {
        if (pcStateManager == null)
        {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    /**
     * Test for delete.
     * 
     * @return true or false.
     */
    @Override
    public boolean pcIsDeleted()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    /**
     * Test for dirty.
     * 
     * @return true or false.
     */
    public boolean pcIsDirty()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        // The helper runs a dirty check before the flag is read.
        RedefinitionHelper.dirtyCheck(pcStateManager);
        return pcStateManager.isDirty();
    }
    
    /**
     * Test for newly created.
     * 
     * @return true or false.
     */
    public boolean pcIsNew()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isNew();
    }
    
    /**
     * Test for persistent.
     * 
     * @return true or false.
     */
    public boolean pcIsPersistent()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    /**
     * Test for transactional.
     * 
     * @return true or false.
     */
    public boolean pcIsTransactional()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    /**
     * Test for serializing.
     * 
     * @return true or false.
     */
    public boolean pcSerializing()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.serializing();
    }

    /**
     * Mark field as dirty.
     * 
     * @param name
     *            the name of the field to mark as dirty.
     */
    public void pcDirty(final String name)
    {
        if (pcStateManager == null)
        {
            return;
        }
        pcStateManager.dirty(name);
    }
    
    /**
     * Get the StateManager for this instance.
     * 
     * @return the StateManager or null if none.
     */
    @Override
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    /**
     * Get the version of this instance.
     * 
     * @return the version or null.
     */
    public Object pcGetVersion()
    {
        if (pcStateManager == null)
        {
            // With no state manager, the locally held version is returned, boxed.
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    /**
     * Replace the StateManager for this instance.
     * 
     * @param stateManager
     *            the StateManager to replace.
     * @throws SecurityException
     *             if the current StateManager refuses the replacement.
     */
    public synchronized void pcReplaceStateManager(
        final StateManager stateManager)
        throws SecurityException
    {
        // An existing state manager decides what replaces it and may refuse with
        // SecurityException. The method is synchronized, so two concurrent replacements cannot
        // interleave.
        if (this.pcStateManager != null)
        {
            this.pcStateManager =
                this.pcStateManager.replaceStateManager(stateManager);
        }
        else
        {
            this.pcStateManager =
                stateManager;
        }
    }

    /**
     * Not supported for this class; always throws.
     * 
     * @param fieldSupplier
     *            the supplier of the key fields.
     * @param objectId
     *            the instance to populate.
     */
    public void pcCopyKeyFieldsToObjectId(
        final FieldSupplier fieldSupplier, final Object objectId)
    {
        throw new InternalException();
    }

    /**
     * Not supported for this class; always throws.
     * 
     * @param objectId
     *            the instance to populate.
     */
    public void pcCopyKeyFieldsToObjectId(final Object objectId)
    {
        throw new InternalException();
    }
    
    /**
     * Store the key field of the given oid into the field consumer.
     * 
     * @param fieldConsumer
     *            the consumer of the key fields.
     * @param objectId
     *            the oid to read from.
     */
    public void pcCopyKeyFieldsFromObjectId(
        final FieldConsumer fieldConsumer,
        final Object objectId)
    {
        final LongId oid =
            (LongId) objectId;
        int i =
            0;
        // The key is field index 0, jpaId, taken from the LongId.
        fieldConsumer.storeLongField(i + pcInheritedFieldCount, oid.getId());
    }

    /**
     * Set the key field of this instance from the given oid.
     * 
     * @param objectId
     *            the oid to read from.
     */
    public void pcCopyKeyFieldsFromObjectId(final Object objectId)
    {
        LongId oid =
            (LongId) objectId;
        jpaId = oid.getId();
    }

    /**
     * Create a new instance of your objectId.
     * 
     * @param objectId
     *            the string value to initialize the instance with.
     * @return the new instance.
     */
    public Object pcNewObjectIdInstance(final Object objectId)
    {
        // objectId is parsed as the string form of a long id. The class reference is looked up
        // once and then cached in x400LoggingClass.
        return new LongId(x400LoggingClass != null ? x400LoggingClass
            : (x400LoggingClass =
                classForName("com.elronor.collaboration.transport."
                    + "x400.X400Logging")), (String) objectId);
    }

    /**
     * Create a new instance of your objectId.
     * 
     * @return the new instance.
     */
    public Object pcNewObjectIdInstance()
    {
        return new LongId(
            x400LoggingClass != null ? x400LoggingClass
                : (x400LoggingClass =
                    classForName("com.elronor.collaboration.transport."
                        + "x400.X400Logging")), this.jpaId);
    }

    private static final long pcGetjpaId(final X400Logging obj)
    {
        if (obj.pcStateManager == null)
        {
            return obj.jpaId;
        }
        final int i =
            pcInheritedFieldCount + 0;
        // Tells the state manager the field is being read, so it can load it first. Without a
        // state manager the raw field is returned.
        obj.pcStateManager.accessingField(i);
        return obj.jpaId;
    }

    private static final void pcSetjpaId(
        final X400Logging obj, final long param)
    {
        if (obj.pcStateManager == null)
        {
            obj.jpaId = param;
            return;
        }
        // With a state manager present, the field is not assigned here. The old and new values go
        // to the state manager, which records the change.
        obj.pcStateManager.settingLongField(
            obj, pcInheritedFieldCount + 0, obj.jpaId, param, 0);
    }

    private static final int pcGetjpaVersion(final X400Logging obj)
    {
        if (obj.pcStateManager == null)
        {
            return obj.jpaVersion;
        }
        final int i =
            pcInheritedFieldCount + 1;
        obj.pcStateManager.accessingField(i);
        return obj.jpaVersion;
    }

    private static final void pcSetjpaVersion(
        final X400Logging obj, final int param)
    {
        if (obj.pcStateManager == null)
        {
            obj.jpaVersion = param;
            // Marks the version as known, so pcIsDetached reports detached even when the version
            // is 0.
            obj.pcVersionInit = true;
            return;
        }
        obj.pcStateManager.settingIntField(
            obj, pcInheritedFieldCount + 1, obj.jpaVersion, param, 0);
    }

    private static final int pcGetlogLevelOnFile(final X400Logging obj)
    {
        if (obj.pcStateManager == null)
        {
            return obj.logLevelOnFile;
        }
        final int i =
            pcInheritedFieldCount + 2;
        obj.pcStateManager.accessingField(i);
        return obj.logLevelOnFile;
    }

    private static final void pcSetlogLevelOnFile(
        final X400Logging obj, final int param)
    {
        if (obj.pcStateManager == null)
        {
            obj.logLevelOnFile = param;
            return;
        }
        obj.pcStateManager.settingIntField(
            obj, pcInheritedFieldCount + 2, obj.logLevelOnFile, param, 0);
    }

    private static final int pcGetlogLevelOnStdout(final X400Logging obj)
    {
        if (obj.pcStateManager == null)
        {
            return obj.logLevelOnStdout;
        }
        final int i =
            pcInheritedFieldCount + 3;
        obj.pcStateManager.accessingField(i);
        return obj.logLevelOnStdout;
    }

    private static final void pcSetlogLevelOnStdout(
        final X400Logging obj, final int param)
    {
        if (obj.pcStateManager == null)
        {
            obj.logLevelOnStdout = param;
            return;
        }
        obj.pcStateManager.settingIntField(
            obj, pcInheritedFieldCount + 3, obj.logLevelOnStdout, param, 0);
    }

    private static final long pcGetmaxSizeOfLogSize(final X400Logging obj)
    {
        if (obj.pcStateManager == null)
        {
            return obj.maxSizeOfLogSize;
        }
        final int i =
            pcInheritedFieldCount + 4;
        obj.pcStateManager.accessingField(i);
        return obj.maxSizeOfLogSize;
    }

    private static final void pcSetmaxSizeOfLogSize(
        final X400Logging obj, final long param)
    {
        if (obj.pcStateManager == null)
        {
            obj.maxSizeOfLogSize = param;
            return;
        }
        obj.pcStateManager.settingLongField(
            obj, pcInheritedFieldCount + 4, obj.maxSizeOfLogSize, param, 0);
    }

    private static final boolean pcGetrenameLogFile(final X400Logging obj)
    {
        if (obj.pcStateManager == null)
        {
            return obj.renameLogFile;
        }
        final int i =
            pcInheritedFieldCount + 5;
        obj.pcStateManager.accessingField(i);
        return obj.renameLogFile;
    }

    private static final void pcSetrenameLogFile(
        final X400Logging obj, final boolean param)
    {
        if (obj.pcStateManager == null)
        {
            obj.renameLogFile = param;
            return;
        }
        obj.pcStateManager.settingBooleanField(
            obj, pcInheritedFieldCount + 5, obj.renameLogFile, param, 0);
    }
    
    /** detached state, if any. */
    private transient Object pcDetachedState;

    /**
     * Determine if this instance is detached.
     * 
     * @return true for detached, false for not and null for indeterminate.
     */
    public Boolean pcIsDetached()
    {
        if (this.pcStateManager != null)
        {
            if (pcStateManager.isDetached())
            {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        else
        {
            // The DESERIALIZED marker alone does not count as detached.
            if (pcGetDetachedState() != null && pcGetDetachedState() != 
                PersistenceCapable.DESERIALIZED)
            {
                return Boolean.TRUE;
            }
            else if (jpaVersion != 0)
            {
                return Boolean.TRUE;
            }
            else if (pcVersionInit)
            {
                return Boolean.TRUE;
            }
            else
            {
                // Null means undecided: there is no state manager, no real detached state, the
                // version is 0 and it was never set.
                return null;
            }
        }
    } 

    /**
     * Get the detached state.
     * 
     * @return the detached state or null if none.
     */
    public Object pcGetDetachedState()
    {
        return this.pcDetachedState;
    }

    /**
     * Set the detached state.
     * 
     * @param state
     *            the new detached state.
     */
    public void pcSetDetachedState(final Object state)
    {
        this.pcDetachedState = state;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Read external entries.
     * </p>
     */
    @Override
    public void readExternal(ObjectInput oin) 
        throws IOException, ClassNotFoundException
    {
        // Reads in the same order writeExternal writes. Any change to one side must be made on the
        // other.
        pcReadUnmanaged(oin);

        pcSetDetachedState(oin.readObject());

        pcReplaceStateManager((StateManager) oin.readObject());

        this.jpaId = oin.readLong();
        this.jpaVersion = oin.readInt();
        this.logLevelOnFile = oin.readInt();
        this.logLevelOnStdout = oin.readInt();
        this.maxSizeOfLogSize = oin.readLong();
        this.renameLogFile = oin.readBoolean();
    }

    /**
     * Read unmanaged data.
     * 
     * @param oin
     *            the stream to read from.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected void pcReadUnmanaged(ObjectInput oin) 
        throws IOException, ClassNotFoundException
    {
    }

    /**
     * {@inheritDoc} Write external entries.
     */
    @Override
    public void writeExternal(ObjectOutput oout) throws IOException
    {
        // The byte order here must match readExternal exactly: unmanaged data, detached state,
        // state manager slot, then the six fields in index order.
        pcWriteUnmanaged(oout);

        if (pcStateManager != null)
        {
            // When writeDetached returns true, the state manager has already written the instance,
            // and the fields below are skipped.
            if (pcStateManager.writeDetached(oout))
            {
                return;
            }
        }
        else
        {
            oout.writeObject(pcGetDetachedState());
            // A null placeholder fills the state manager slot, so readExternal can always read two
            // objects before the fields.
            oout.writeObject(null);
        }

        oout.writeLong(this.jpaId);
        oout.writeInt(this.jpaVersion);
        oout.writeInt(this.logLevelOnFile);
        oout.writeInt(this.logLevelOnStdout);
        oout.writeLong(this.maxSizeOfLogSize);
        oout.writeBoolean(this.renameLogFile);
    }

    /**
     * Write unmanaged data.
     * 
     * @param oout
     *            the stream to write to.
     * @throws IOException
     */
    protected void pcWriteUnmanaged(ObjectOutput oout)
        throws IOException
    {
    }

}
