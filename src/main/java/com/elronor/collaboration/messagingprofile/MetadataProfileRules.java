package com.elronor.collaboration.messagingprofile;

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

/**
 * The domain class representing the metadata profile rules (set of dictionary entries)
 * for a particular metadata value defined during messaging profile creation.
 *
 */
@Entity
@Table(name = "MetadataProfileRules")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MetadataProfileRules extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable
{
    // ------------------------------------------------------------------------
    // Private members.
    // ------------------------------------------------------------------------

    /** The application level ID for the metadata profile rules object. */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    /** The jpaVersion field used for the jpa locking. This is represented in JPA using the
        {@link Version} annotation. */
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    /** The metadata (key) value of the associated pattern definitions (dictionary). */
    @Column(name = "Metadata") private String metadata;

    /** The pattern condition (i.e header, body, attachment) associated with the metadata key. */
    @Column(name = "Provision") private String condition;

    /** The pattern value associated with the metadata key. */
    @Column(name = "Value") private String value;

    // ------------------------------------------------------------------------
    // Constructors and initialization.
    // ------------------------------------------------------------------------

    /**
     * Default constructor.
     */
    public MetadataProfileRules()
    {
        super();
    }

    /**
     * Construct the domain class using all important properties.
     * @param metadata the meta value associated with the pattern definitions (dictionary).
     * @param condition the location (i.e. header, attachment, or body) of the pattern.
     * @param value the pattern value.
     */
    public MetadataProfileRules(final String metadata, final String condition, final String value)
    {
        this.metadata = metadata;
        this.condition = condition;
        this.value = value;
    }

    // ------------------------------------------------------------------------
    // Public methods.
    // ------------------------------------------------------------------------

    /**
     * Return the application level ID for the metadata profile rules object.
     * @return the application level ID for the metadata profile rules object.
     */
    public long getJpaId()
    {
        return this.pcGetjpaId(this);
    }

    /**
     * Return the jpaVersion for the object.  This is used for versioned JPA locking.
     * @return the jpaVersion for the object.  This is used for versioned JPA locking.
     */
    public int getJpaVersion()
    {
        return this.pcGetjpaVersion(this);
    }

    /**
     * Return the meta value associated with the pattern definitions (dictionary).
     * @return the meta value associated with the pattern definitions (dictionary).
     */
    public String getMetadata()
    {
        return this.pcGetmetadata(this);
    }

    /**
     * Set the metadata value associated with the pattern definitions (dictionary).
     * @param metadata the meta value associated with the pattern definitions (dictionary).
     */
    public void setMetadata(final String metadata)
    {
        this.pcSetmetadata(this, metadata);
    }

    /**
     * Return the location (i.e. header, attachment, or body) of the pattern.
     * @return the location (i.e. header, attachment, or body) of the pattern.
     */
    public String getCondition()
    {
        return this.pcGetcondition(this);
    }

    /**
     * Set the location of the pattern (i.e. header, attachment, or body) to the set value.
     * @param condition    the location of the pattern (i.e. header, attachment, or body) to the set value.
     */
    public void setCondition(final String condition)
    {
        this.pcSetcondition(this, condition);
    }

    /**
     * The pattern value.
     * @return the pattern value.
     */
    public String getValue()
    {
        return this.pcGetvalue(this);
    }

    /**
     * Set the pattern value.
     * @param value the pattern value.
     */
    public void setValue(final String value)
    {
        this.pcSetvalue(this, value);
    }

    /**
     * Object Interface Method. Copies all property data from this instance into
     * the target. This is an object composition design pattern implementation.
     *
     * @return the target object that results from this copy operation.
     */
    public Object copy()
    {
        final Object theCopy = new MetadataProfileRules();
        this.copyInto(theCopy);
        return theCopy;
    }

    /**
     * Object interface method. Copy all property from this instance into the
     * target. This is an object composition design pattern implementation.
     *
     * @param theCopy    the target object for this copy operation.
     */
    public void copyInto(final Object theCopy)
    {
        if (theCopy == null)
        {
            return;
        }

        final MetadataProfileRules destination = (MetadataProfileRules) theCopy;
        destination.pcSetmetadata(destination, this.pcGetmetadata(this));
        destination.pcSetcondition(destination, this.pcGetcondition(this));
        destination.pcSetvalue(destination, this.pcGetvalue(this));
    }

    /**
     * This object is equal to the sent object if all persisted properties are equal.
     * @param o    the sent object to compare for equality.
     */
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof MetadataProfileRules))
        {
            return false;
        }

        final MetadataProfileRules that = (MetadataProfileRules) o;

        if (this.pcGetcondition(this) != null ? !this.pcGetcondition(this).equals(this.pcGetcondition(that)) :
            this.pcGetcondition(that) != null)
        {
            return false;
        }

        if (this.pcGetmetadata(this) != null ? !this.pcGetmetadata(this).equals(this.pcGetmetadata(that)) :
            this.pcGetmetadata(that) != null)
        {
            return false;
        }

        if (this.pcGetvalue(this) != null ? !this.pcGetvalue(this).equals(this.pcGetvalue(that)) :
            this.pcGetvalue(that) != null)
        {
            return false;
        }

        return true;
    }

    /**
     * Generate a hashcode.
     * @return the value of the hashcode for the object.
     */
    public int hashCode()
    {
        int result = (this.pcGetmetadata(this) != null ? this.pcGetmetadata(this).hashCode() : 0);
        result = 31 * result + (this.pcGetcondition(this) != null ? this.pcGetcondition(this).hashCode() : 0);
        result = 31 * result + (this.pcGetvalue(this) != null ? this.pcGetvalue(this).hashCode() : 0);
        return result;
    }
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

// GENERATED CODE - DO NOT EDIT
private static int pcInheritedFieldCount;
private static String pcFieldNames[] = { "condition", "jpaId", "jpaVersion", "metadata", "value" };
private static Class pcFieldTypes[] = { MetadataProfileRules.class$java$lang$String != null ? MetadataProfileRules.class$java$lang$String : (MetadataProfileRules.class$java$lang$String = class$("java.lang.String")), Long.TYPE, Integer.TYPE, MetadataProfileRules.class$java$lang$String != null ? MetadataProfileRules.class$java$lang$String : (MetadataProfileRules.class$java$lang$String = class$("java.lang.String")), MetadataProfileRules.class$java$lang$String != null ? MetadataProfileRules.class$java$lang$String : (MetadataProfileRules.class$java$lang$String = class$("java.lang.String")) };
private static byte pcFieldFlags[] = { 26, 26, 21, 26, 26 };
private static Class pcPCSuperclass;
protected transient boolean pcVersionInit;

protected void pcClearFields()
{
    condition = null;
    jpaId = 0L;
    jpaVersion = 0;
    metadata = null;
    value = null;
}

public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
{
    MetadataProfileRules result = new MetadataProfileRules();
    if(clear)
        result.pcClearFields();
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
}

public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
{
    MetadataProfileRules result = new MetadataProfileRules();
    if(clear)
        result.pcClearFields();
    result.pcStateManager = sm;
    return result;
}

protected static int pcGetManagedFieldCount()
{
    return 5;
}

public void pcReplaceField(int i)
{
    int j = i - pcInheritedFieldCount;
    if(j < 0)
        throw new IllegalArgumentException();
    switch(j)
    {
    case 0:
        condition = pcStateManager.replaceStringField(this, i);
        return;

    case 1:
        jpaId = pcStateManager.replaceLongField(this, i);
        return;

    case 2:
        jpaVersion = pcStateManager.replaceIntField(this, i);
        pcVersionInit = true;
        return;

    case 3:
        metadata = pcStateManager.replaceStringField(this, i);
        return;

    case 4:
        value = pcStateManager.replaceStringField(this, i);
        return;
    }
    throw new IllegalArgumentException();
}

public void pcReplaceFields(int fields[])
{
    for(int i = 0; i < fields.length; i++)
        pcReplaceField(fields[i]);

}

public void pcProvideField(int i)
{
    int j = i - pcInheritedFieldCount;
    if(j < 0)
        throw new IllegalArgumentException();
    switch(j)
    {
    case 0:
        pcStateManager.providedStringField(this, i, condition);
        return;

    case 1:
        pcStateManager.providedLongField(this, i, jpaId);
        return;

    case 2:
        pcStateManager.providedIntField(this, i, jpaVersion);
        return;

    case 3:
        pcStateManager.providedStringField(this, i, metadata);
        return;

    case 4:
        pcStateManager.providedStringField(this, i, value);
        return;
    }
    throw new IllegalArgumentException();
}

public void pcProvideFields(int fields[])
{
    for(int i = 0; i < fields.length; i++)
        pcProvideField(fields[i]);

}

protected void pcCopyField(MetadataProfileRules source, int i)
{
    int j = i - pcInheritedFieldCount;
    if(j < 0)
        throw new IllegalArgumentException();
    switch(j)
    {
    case 0:
        condition = source.condition;
        return;

    case 1:
        jpaId = source.jpaId;
        return;

    case 2:
        jpaVersion = source.jpaVersion;
        return;

    case 3:
        metadata = source.metadata;
        return;

    case 4:
        value = source.value;
        return;
    }
    throw new IllegalArgumentException();
}

public void pcCopyFields(Object other, int fieldIndices[])
{
    MetadataProfileRules source = (MetadataProfileRules)other;
    if(source.pcStateManager != pcStateManager)
        throw new IllegalArgumentException();
    if(pcStateManager == null)
        throw new IllegalStateException();
    for(int i = 0; i < fieldIndices.length; i++)
        pcCopyField(source, fieldIndices[i]);

}

public Object pcGetGenericContext()
{
    return pcStateManager != null ? pcStateManager.getGenericContext() : null;
}

public Object pcFetchObjectId()
{
    return pcStateManager != null ? pcStateManager.fetchObjectId() : null;
}

public boolean pcIsDeleted()
{
    return pcStateManager != null ? pcStateManager.isDeleted() : false;
}

public boolean pcIsDirty()
{
    if(pcStateManager == null)
    {
        return false;
    } else
    {
        StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }
}

public boolean pcIsNew()
{
    return pcStateManager != null ? pcStateManager.isNew() : false;
}

public boolean pcIsPersistent()
{
    return pcStateManager != null ? pcStateManager.isPersistent() : false;
}

public boolean pcIsTransactional()
{
    return pcStateManager != null ? pcStateManager.isTransactional() : false;
}

public boolean pcSerializing()
{
    return pcStateManager != null ? pcStateManager.serializing() : false;
}

public void pcDirty(String fieldName)
{
    if(pcStateManager != null)
        pcStateManager.dirty(fieldName);
}

public StateManager pcGetStateManager()
{
    return pcStateManager;
}

public Object pcGetVersion()
{
    return pcStateManager != null ? pcStateManager.getVersion() : new Integer(jpaVersion);
}

public synchronized void pcReplaceStateManager(StateManager sm)
    throws SecurityException
{
    if(pcStateManager != null)
        pcStateManager = pcStateManager.replaceStateManager(sm);
    else
        pcStateManager = sm;
}

public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
{
    throw new InternalException();
}

public void pcCopyKeyFieldsToObjectId(Object oid)
{
    throw new InternalException();
}

public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
{
    LongId id = (LongId)oid;
    fc.storeLongField(1 + pcInheritedFieldCount, id.getId());
}

public void pcCopyKeyFieldsFromObjectId(Object oid)
{
    LongId longid = (LongId)oid;
    jpaId = longid.getId();
}

public Object pcNewObjectIdInstance(Object oid)
{
    return new LongId(class$com$elronor$collaboration$messagingprofile$MetadataProfileRules != null ? class$com$elronor$collaboration$messagingprofile$MetadataProfileRules : (class$com$elronor$collaboration$messagingprofile$MetadataProfileRules = class$("com.elronor.collaboration.messagingprofile.MetadataProfileRules")), (String)oid);
}

public Object pcNewObjectIdInstance()
{
    return new LongId(class$com$elronor$collaboration$messagingprofile$MetadataProfileRules != null ? class$com$elronor$collaboration$messagingprofile$MetadataProfileRules : (class$com$elronor$collaboration$messagingprofile$MetadataProfileRules = class$("com.elronor.collaboration.messagingprofile.MetadataProfileRules")), jpaId);
}

static Class class$(String className)
{
    try
    {
        return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
        throw new NoClassDefFoundError(e.getMessage());
    }
}

private static final String pcGetcondition(MetadataProfileRules instance)
{
    if(instance.pcStateManager == null)
        return instance.condition;
    int i = pcInheritedFieldCount + 0;
    instance.pcStateManager.accessingField(i);
    return instance.condition;
}

private static final void pcSetcondition(MetadataProfileRules instance, String val)
{
    if(instance.pcStateManager == null)
    {
        instance.condition = val;
        return;
    } else
    {
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.condition, val, 0);
        return;
    }
}

private static final long pcGetjpaId(MetadataProfileRules instance)
{
    if(instance.pcStateManager == null)
        return instance.jpaId;
    int i = pcInheritedFieldCount + 1;
    instance.pcStateManager.accessingField(i);
    return instance.jpaId;
}

private static final void pcSetjpaId(MetadataProfileRules instance, long val)
{
    if(instance.pcStateManager == null)
    {
        instance.jpaId = val;
        return;
    } else
    {
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 1, instance.jpaId, val, 0);
        return;
    }
}

private static final int pcGetjpaVersion(MetadataProfileRules instance)
{
    if(instance.pcStateManager == null)
        return instance.jpaVersion;
    int i = pcInheritedFieldCount + 2;
    instance.pcStateManager.accessingField(i);
    return instance.jpaVersion;
}

private static final void pcSetjpaVersion(MetadataProfileRules instance, int val)
{
    if(instance.pcStateManager == null)
    {
        instance.jpaVersion = val;
        instance.pcVersionInit = true;
        return;
    } else
    {
        instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2, instance.jpaVersion, val, 0);
        return;
    }
}

private static final String pcGetmetadata(MetadataProfileRules instance)
{
    if(instance.pcStateManager == null)
        return instance.metadata;
    int i = pcInheritedFieldCount + 3;
    instance.pcStateManager.accessingField(i);
    return instance.metadata;
}

private static final void pcSetmetadata(MetadataProfileRules instance, String val)
{
    if(instance.pcStateManager == null)
    {
        instance.metadata = val;
        return;
    } else
    {
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.metadata, val, 0);
        return;
    }
}

private static final String pcGetvalue(MetadataProfileRules instance)
{
    if(instance.pcStateManager == null)
        return instance.value;
    int i = pcInheritedFieldCount + 4;
    instance.pcStateManager.accessingField(i);
    return instance.value;
}

private static final void pcSetvalue(MetadataProfileRules instance, String val)
{
    if(instance.pcStateManager == null)
    {
        instance.value = val;
        return;
    } else
    {
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 4, instance.value, val, 0);
        return;
    }
}

public Boolean pcIsDetached()
{
    if(pcStateManager != null)
        return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
    if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        return Boolean.TRUE;
    if(jpaVersion != 0)
        return Boolean.TRUE;
    return !pcVersionInit ? null : Boolean.TRUE;
}

public Object pcGetDetachedState()
{
    return pcDetachedState;
}

public void pcSetDetachedState(Object state)
{
    pcDetachedState = state;
}

// Registers this class and its managed field metadata with OpenJPA.
static
{
    PCRegistry.register(MetadataProfileRules.class$com$elronor$collaboration$messagingprofile$MetadataProfileRules != null ? MetadataProfileRules.class$com$elronor$collaboration$messagingprofile$MetadataProfileRules : (MetadataProfileRules.class$com$elronor$collaboration$messagingprofile$MetadataProfileRules = class$("com.elronor.collaboration.messagingprofile.MetadataProfileRules")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MetadataProfileRules", new MetadataProfileRules());
}

static Class class$java$lang$String;
static Class class$com$elronor$collaboration$messagingprofile$MetadataProfileRules;
protected transient StateManager pcStateManager;
private transient Object pcDetachedState;

///////END OF GENERATED CODE////////////////////

     /**
     * {@link Externalizable#readExternal(java.io.ObjectInput)} implementation.
     */
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        condition = (String) in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        metadata = (String) in.readObject();
        value = (String) in.readObject();
    }

    /**
     * Hook for custom solutions to read unmanaged state.
     *
     * @see #readExternal
     */
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
    }

    /**
     * {@link Externalizable#writeExternal(java.io.ObjectOutput)} implementation.
     */
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out))
                return;
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(condition);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(metadata);
        out.writeObject(value);
    }

    /**
     * Hook for custom solutions to write unmanaged state.
     *
     * @see #writeExternal
     */
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
    }

}
