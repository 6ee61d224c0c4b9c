/*
 * Stores a process specification (name, version, xlink type and href, UUID) as a JPA entity in the
 * ProcessSpecifications table and implements OpenJPA's PersistenceCapable contract by hand. Public
 * getters and setters go through static pcGet/pcSet helpers. With no StateManager attached, these
 * helpers touch the field directly; otherwise they notify the manager first. The manager moves
 * values by absolute index through pcProvideField and pcReplaceField. So each field's index (0
 * jpaId through 6 xlinkType) must agree across the switches, pcFieldNames, the static registration
 * arrays and the helpers. Instances come from a v20b process specification, a lookup by name, or
 * Externalizable deserialization, which uses a fixed field order.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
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
 * Holds seven managed fields. Their index order (jpaId, jpaVersion, name, uuid, version,
 * xlinkHref, xlinkType) differs from their declaration order below, and every index-based method
 * follows the index order.
 */
@Entity
@Table(name = "ProcessSpecifications")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ProcessSpecification extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
    // Managed index 0 and the primary key. Its value is what pcNewObjectIdInstance wraps in a
    // LongId and what pcCopyKeyFieldsFromObjectId restores.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Managed index 1, used as the optimistic-lock version. A nonzero value also makes
    // pcIsDetached answer TRUE when no manager is attached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // Managed index 2. getProcessSpecification matches on this field by its Java name.
    @Column(name="Name")
    private String name;
    @Column(name="Version")
    private String version;
    @Column(name="XlinkType")
    private String xlinkType;
    @Column(name="XlinkHref")
    private String xlinkHref;
    @Column(name="UUID")
    private String uuid;

	// Runs a legacy query on the current entity manager for a row whose name equals the argument
	// and returns the first result. Any exception raised along the way, including a failed cast,
	// is rethrown as a CpaException with the cause attached.
	public static ProcessSpecification getProcessSpecification(String name) throws CpaException
	{
		try
		{
			EntityManager entityManager = PersistenceUtil.currentEntityManager();
			LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, ProcessSpecification.class);
			// The query is keyed by the Java field name "name", not by the column name "Name".
			query.appendEQ("name", name);
			return (ProcessSpecification)query.findFirst();
		}
		catch(Exception e)
		{
			throw new CpaException("getProcessSpecification caught Exception",e);
		}
	}

    public ProcessSpecification()
    {
    }

    // Copies the five descriptive fields from the v20b form; jpaId and jpaVersion stay 0 until the
    // entity is persisted. A null argument fails with a NullPointerException inside
    // parseProcessSpec.
    public ProcessSpecification(com.elronor.webservices.collaboration.profiles.cppa.v20b.ProcessSpecification processSpec)
    {
        parseProcessSpec(processSpec);
    }

    // Reads through pcGetjpaId so that an attached manager is told about the access before the
    // value is returned.
    public long getJpaId()
    {
    	return pcGetjpaId(this);
    }
    public int getJpaVersion()
    {
    	return pcGetjpaVersion(this);
    }
    
	public String getName()
	{
		return pcGetname(this);
	}

	// Writes through pcSetname so that an attached manager records the change instead of the field
	// being overwritten silently.
	public void setName(String name)
	{
		pcSetname(this, name);
	}


	public String getVersion()
	{
		return pcGetversion(this);
	}

	public void setVersion(String version)
	{
		pcSetversion(this, version);
	}

	public String getXlinkType()
	{
		return pcGetxlinkType(this);
	}

	public void setXlinkType(String xlinkType)
	{
		pcSetxlinkType(this, xlinkType);
	}

	public String getXlinkHref()
	{
		return pcGetxlinkHref(this);
	}

	public void setXlinkHref(String xlinkHref)
	{
		pcSetxlinkHref(this, xlinkHref);
	}

	public String getUuid()
	{
		return pcGetuuid(this);
	}

	public void setUuid(String uuid)
	{
		pcSetuuid(this, uuid);
	}

    // Runs only from the constructor, before any manager can be attached, so each pcSet call here
    // assigns the field directly.
    private void parseProcessSpec(com.elronor.webservices.collaboration.profiles.cppa.v20b.ProcessSpecification processSpec)
    {
        pcSetname(this, processSpec.getName());
        pcSetversion(this, processSpec.getVersion());
        pcSetxlinkHref(this, processSpec.getXlinkHref());
        pcSetxlinkType(this, processSpec.getXlinkType());
        // The source accessor is getUUID, while this class stores the value in uuid.
        pcSetuuid(this, processSpec.getUUID());
    }
    public int pcGetEnhancementContractVersion() {
        return 2;
    }
    // Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError. Callers
    // cache the result in the static class$ fields so each name is looked up only once.
    static Class class$(String className)
    {
        Class loadedClass;
        try
        {
            loadedClass = Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return loadedClass;
    }
    // Resets all seven managed fields to their Java defaults. pcVersionInit and pcDetachedState
    // are left unchanged.
    protected void pcClearFields()
    {
        jpaId = 0L;
        jpaVersion = 0;
        name = null;
        uuid = null;
        version = null;
        xlinkHref = null;
        xlinkType = null;
    }
    // Builds a fresh instance for the given manager, optionally clears it, and then copies the key
    // out of objectId. The key copy runs after clearing so that jpaId is not reset to 0.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
    {
        ProcessSpecification instance = new ProcessSpecification();
        if(clearFields)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        instance.pcCopyKeyFieldsFromObjectId(objectId);
        return instance;
    }
    // Same as the variant above but without setting a key, so jpaId stays at its default.
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        ProcessSpecification instance = new ProcessSpecification();
        if(clearFields)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        return instance;
    }
    // Must equal the number of entries in pcFieldNames and the number of cases in each index
    // switch, which is 7.
    protected static int pcGetManagedFieldCount()
    {
        return 7;
    }
    // Asks the manager for the new value of one field and stores it. Example: with
    // pcInheritedFieldCount 0, index 3 gives localIndex 3, so uuid is replaced by
    // replaceStringField. A negative local index or one above 6 throws IllegalArgumentException.
    public void pcReplaceField(int index)
    {
        int localIndex = index - pcInheritedFieldCount;
        if(localIndex < 0)
            throw new IllegalArgumentException();
        switch(localIndex)
        {
        case 0: // '\0'
            jpaId = pcStateManager.replaceLongField(this, index);
            return;

        case 1: // '\001'
            jpaVersion = pcStateManager.replaceIntField(this, index);
            // Replacing the version marks it as initialized, which pcIsDetached later relies on.
            pcVersionInit = true;
            return;

        case 2: // '\002'
            name = pcStateManager.replaceStringField(this, index);
            return;

        case 3: // '\003'
            uuid = pcStateManager.replaceStringField(this, index);
            return;

        case 4: // '\004'
            version = pcStateManager.replaceStringField(this, index);
            return;

        case 5: // '\005'
            xlinkHref = pcStateManager.replaceStringField(this, index);
            return;

        case 6: // '\006'
            xlinkType = pcStateManager.replaceStringField(this, index);
            return;
        }
        throw new IllegalArgumentException();
    }
    // Replaces the fields in array order; duplicates are replaced again. An invalid index stops
    // the loop after the earlier fields have already changed.
    public void pcReplaceFields(int fieldIndices[])
    {
        for(int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);

    }
    // Hands the current raw value of one field to the manager by index. It uses the same index
    // mapping and the same IllegalArgumentException rules as pcReplaceField.
    public void pcProvideField(int index)
    {
        int localIndex = index - pcInheritedFieldCount;
        if(localIndex < 0)
            throw new IllegalArgumentException();
        switch(localIndex)
        {
        case 0: // '\0'
            pcStateManager.providedLongField(this, index, jpaId);
            return;

        case 1: // '\001'
            pcStateManager.providedIntField(this, index, jpaVersion);
            return;

        case 2: // '\002'
            pcStateManager.providedStringField(this, index, name);
            return;

        case 3: // '\003'
            pcStateManager.providedStringField(this, index, uuid);
            return;

        case 4: // '\004'
            pcStateManager.providedStringField(this, index, version);
            return;

        case 5: // '\005'
            pcStateManager.providedStringField(this, index, xlinkHref);
            return;

        case 6: // '\006'
            pcStateManager.providedStringField(this, index, xlinkType);
            return;
        }
        throw new IllegalArgumentException();
    }
    public void pcProvideFields(int fieldIndices[])
    {
        for(int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);

    }
    // Copies one raw field value from another instance without notifying any manager; pcCopyFields
    // guards the call.
    protected void pcCopyField(ProcessSpecification specification, int index)
    {
        int localIndex = index - pcInheritedFieldCount;
        if(localIndex < 0)
            throw new IllegalArgumentException();
        switch(localIndex)
        {
        case 0: // '\0'
            jpaId = specification.jpaId;
            return;

        case 1: // '\001'
            jpaVersion = specification.jpaVersion;
            return;

        case 2: // '\002'
            name = specification.name;
            return;

        case 3: // '\003'
            uuid = specification.uuid;
            return;

        case 4: // '\004'
            version = specification.version;
            return;

        case 5: // '\005'
            xlinkHref = specification.xlinkHref;
            return;

        case 6: // '\006'
            xlinkType = specification.xlinkType;
            return;
        }
        throw new IllegalArgumentException();
    }
    // The source must be a ProcessSpecification, or the cast throws ClassCastException.
    public void pcCopyFields(Object source, int fieldIndices[])
    {
        ProcessSpecification other = (ProcessSpecification)source;
        // Both instances must share the same manager, and that manager must not be null, before
        // any field is copied.
        if(other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null)
            throw new IllegalStateException();
        for(int i = 0; i < fieldIndices.length; i++)
            pcCopyField(other, fieldIndices[i]);

    }
    public Object pcGetGenericContext()
    {
        if(pcStateManager == null)
            return null;
        else
            return pcStateManager.getGenericContext();
    }
    public Object pcFetchObjectId()
    {
        if(pcStateManager == null)
            return null;
        else
            return pcStateManager.fetchObjectId();
    }
    // This query, and the ones around it, answers false or null when no manager is attached;
    // otherwise it delegates to the manager.
    public boolean pcIsDeleted()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isDeleted();
    }
    // Runs RedefinitionHelper.dirtyCheck on the manager before asking isDirty, so the answer
    // reflects that check.
    public boolean pcIsDirty()
    {
        if(pcStateManager == null)
            return false;
        StateManager stateManager = pcStateManager;
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }
    public boolean pcIsNew()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isNew();
    }
    public boolean pcIsPersistent()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isPersistent();
    }
    public boolean pcIsTransactional()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isTransactional();
    }
    public boolean pcSerializing()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.serializing();
    }
    // Without a manager, the dirty mark is dropped.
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
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }
    // Without a manager, returns the raw jpaVersion boxed as an Integer; otherwise returns
    // whatever version object the manager reports.
    public Object pcGetVersion()
    {
        if(pcStateManager == null)
            return new Integer(jpaVersion);
        else
            return pcStateManager.getVersion();
    }
    // When a manager is already attached, that manager decides which manager to keep through
    // replaceStateManager. Otherwise the argument, which may be null, is stored as is. The method
    // is synchronized so two threads cannot interleave the swap.
    public synchronized void pcReplaceStateManager(StateManager stateManager)
            throws SecurityException
    {
        if(pcStateManager != null)
        {
            pcStateManager = pcStateManager.replaceStateManager(stateManager);
            return;
        } else
        {
            pcStateManager = stateManager;
            return;
        }
    }
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId)
    {
        throw new InternalException();
    }
    public void pcCopyKeyFieldsToObjectId(Object objectId)
    {
        throw new InternalException();
    }
    // Requires a LongId, or the cast throws ClassCastException. Pushes the key into the consumer
    // as managed index 0, shifted by pcInheritedFieldCount.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId)
    {
        LongId id = (LongId)objectId;
        consumer.storeLongField(0 + pcInheritedFieldCount, id.getId());
    }
    // Writes the key straight into jpaId, bypassing the manager. pcNewInstance uses this on a
    // fresh, unmanaged instance.
    public void pcCopyKeyFieldsFromObjectId(Object objectId)
    {
        jpaId = ((LongId)objectId).getId();
    }
    // The key must be a String, which LongId receives along with this class.
    public Object pcNewObjectIdInstance(Object key)
    {
        return new LongId(class$Lcom$elronor$webservices$collaboration$profiles$cppa$ProcessSpecification != null ? class$Lcom$elronor$webservices$collaboration$profiles$cppa$ProcessSpecification : (class$Lcom$elronor$webservices$collaboration$profiles$cppa$ProcessSpecification = class$("com.elronor.webservices.collaboration.profiles.cppa.ProcessSpecification")), (String)key);
    }
    // Wraps the current raw jpaId in a LongId for this class without notifying any manager.
    public Object pcNewObjectIdInstance()
    {
        return new LongId(class$Lcom$elronor$webservices$collaboration$profiles$cppa$ProcessSpecification != null ? class$Lcom$elronor$webservices$collaboration$profiles$cppa$ProcessSpecification : (class$Lcom$elronor$webservices$collaboration$profiles$cppa$ProcessSpecification = class$("com.elronor.webservices.collaboration.profiles.cppa.ProcessSpecification")), jpaId);
    }
    // Without a manager, returns the raw field. With one, it first calls accessingField for
    // absolute index 0 + pcInheritedFieldCount so the manager can load the value before it is
    // read.
    private static final long pcGetjpaId(ProcessSpecification specification)
    {
        if(specification.pcStateManager == null)
            return specification.jpaId;
        int fieldIndex = 0;
        specification.pcStateManager.accessingField(fieldIndex + pcInheritedFieldCount);
        return specification.jpaId;
    }
    // With a manager, the field is not assigned here. The manager receives the old and new values
    // and the absolute index instead.
    private static final void pcSetjpaId(ProcessSpecification specification, long jpaId)
    {
        if(specification.pcStateManager == null)
        {
            specification.jpaId = jpaId;
            return;
        } else
        {
            specification.pcStateManager.settingLongField(specification, 0 + pcInheritedFieldCount, specification.jpaId, jpaId, 0);
            return;
        }
    }
    private static final int pcGetjpaVersion(ProcessSpecification specification)
    {
        if(specification.pcStateManager == null)
            return specification.jpaVersion;
        int fieldIndex = 1;
        specification.pcStateManager.accessingField(fieldIndex + pcInheritedFieldCount);
        return specification.jpaVersion;
    }
    // Also sets pcVersionInit when unmanaged, matching pcReplaceField for index 1.
    private static final void pcSetjpaVersion(ProcessSpecification specification, int jpaVersion)
    {
        if(specification.pcStateManager == null)
        {
            specification.jpaVersion = jpaVersion;
            specification.pcVersionInit = true;
            return;
        } else
        {
            specification.pcStateManager.settingIntField(specification, 1 + pcInheritedFieldCount, specification.jpaVersion, jpaVersion, 0);
            return;
        }
    }
    // Same pattern as pcGetjpaId, for managed index 2.
    private static final String pcGetname(ProcessSpecification specification)
    {
        if(specification.pcStateManager == null)
            return specification.name;
        int fieldIndex = 2;
        specification.pcStateManager.accessingField(fieldIndex + pcInheritedFieldCount);
        return specification.name;
    }
    private static final void pcSetname(ProcessSpecification specification, String name)
    {
        if(specification.pcStateManager == null)
        {
            specification.name = name;
            return;
        } else
        {
            specification.pcStateManager.settingStringField(specification, 2 + pcInheritedFieldCount, specification.name, name, 0);
            return;
        }
    }
    // Same pattern for managed index 3; the other pcGet/pcSet pairs below follow it with indices 4
    // to 6.
    private static final String pcGetuuid(ProcessSpecification specification)
    {
        if(specification.pcStateManager == null)
            return specification.uuid;
        int fieldIndex = 3;
        specification.pcStateManager.accessingField(fieldIndex + pcInheritedFieldCount);
        return specification.uuid;
    }
    private static final void pcSetuuid(ProcessSpecification specification, String uuid)
    {
        if(specification.pcStateManager == null)
        {
            specification.uuid = uuid;
            return;
        } else
        {
            specification.pcStateManager.settingStringField(specification, 3 + pcInheritedFieldCount, specification.uuid, uuid, 0);
            return;
        }
    }
    private static final String pcGetversion(ProcessSpecification specification)
    {
        if(specification.pcStateManager == null)
            return specification.version;
        int fieldIndex = 4;
        specification.pcStateManager.accessingField(fieldIndex + pcInheritedFieldCount);
        return specification.version;
    }
    private static final void pcSetversion(ProcessSpecification specification, String version)
    {
        if(specification.pcStateManager == null)
        {
            specification.version = version;
            return;
        } else
        {
            specification.pcStateManager.settingStringField(specification, 4 + pcInheritedFieldCount, specification.version, version, 0);
            return;
        }
    }
    private static final String pcGetxlinkHref(ProcessSpecification specification)
    {
        if(specification.pcStateManager == null)
            return specification.xlinkHref;
        int fieldIndex = 5;
        specification.pcStateManager.accessingField(fieldIndex + pcInheritedFieldCount);
        return specification.xlinkHref;
    }
    private static final void pcSetxlinkHref(ProcessSpecification specification, String xlinkHref)
    {
        if(specification.pcStateManager == null)
        {
            specification.xlinkHref = xlinkHref;
            return;
        } else
        {
            specification.pcStateManager.settingStringField(specification, 5 + pcInheritedFieldCount, specification.xlinkHref, xlinkHref, 0);
            return;
        }
    }
    private static final String pcGetxlinkType(ProcessSpecification specification)
    {
        if(specification.pcStateManager == null)
            return specification.xlinkType;
        int fieldIndex = 6;
        specification.pcStateManager.accessingField(fieldIndex + pcInheritedFieldCount);
        return specification.xlinkType;
    }
    private static final void pcSetxlinkType(ProcessSpecification specification, String xlinkType)
    {
        if(specification.pcStateManager == null)
        {
            specification.xlinkType = xlinkType;
            return;
        } else
        {
            specification.pcStateManager.settingStringField(specification, 6 + pcInheritedFieldCount, specification.xlinkType, xlinkType, 0);
            return;
        }
    }
    // Zero because there is no persistent superclass, so absolute and local indices coincide.
    private static int pcInheritedFieldCount = 0;
    // Position in this array is the managed index used by every switch and helper in the class.
    private static String pcFieldNames[] = { 
        "jpaId", "jpaVersion", "name", "uuid", "version", "xlinkHref", "xlinkType"
     };
    private static Class pcFieldTypes[];
    private static byte pcFieldFlags[];
    private static Class pcPCSuperclass;
    // Set once a version has been assigned. Lets pcIsDetached treat an instance as detached even
    // when its version is 0.
    protected transient boolean pcVersionInit;
    // Transient, so Java serialization does not carry the manager. writeExternal and readExternal
    // handle it explicitly.
    protected transient StateManager pcStateManager;
    static Class class$Ljava$lang$String;
    // Lazily filled by class$ the first time this class object is needed.
    static Class class$Lcom$elronor$webservices$collaboration$profiles$cppa$ProcessSpecification;
    // Opaque detached state, written and read as the first managed object in the Externalizable
    // stream.
    private transient Object pcDetachedState;

    // Registers the persistent field metadata of this class with OpenJPA.
    static 
    {
        // Entries must follow the pcFieldNames order: a long, an int, then five Strings.
        Class types[] = new Class[7];
        types[0] = java.lang.Long.TYPE;
        types[1] = java.lang.Integer.TYPE;
        // The first String entry loads and caches the String class; the following entries reuse
        // the cached value.
        types[2] = class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"));
        types[3] = class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"));
        types[4] = class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"));
        types[5] = class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"));
        types[6] = class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"));
        pcFieldTypes = types;
        // One flag byte per field in the same index order, passed unchanged to PCRegistry.
        byte flags[] = new byte[7];
        flags[0] = 26;
        flags[1] = 21;
        flags[2] = 26;
        flags[3] = 26;
        flags[4] = 26;
        flags[5] = 26;
        flags[6] = 26;
        pcFieldFlags = flags;
        // Null superclass, consistent with pcInheritedFieldCount being 0.
        pcPCSuperclass = null;
        // Registers names, types and flags under the alias "ProcessSpecification", with a
        // prototype instance whose pcNewInstance methods produce further instances.
        PCRegistry.register(class$Lcom$elronor$webservices$collaboration$profiles$cppa$ProcessSpecification != null ? class$Lcom$elronor$webservices$collaboration$profiles$cppa$ProcessSpecification : (class$Lcom$elronor$webservices$collaboration$profiles$cppa$ProcessSpecification = class$("com.elronor.webservices.collaboration.profiles.cppa.ProcessSpecification")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ProcessSpecification", new ProcessSpecification());
    }
    // Checks in order: the attached manager's answer, then a detached state other than
    // DESERIALIZED, then a nonzero version, then pcVersionInit. Example: new
    // ProcessSpecification() with nothing set reaches the end and returns null, meaning
    // undetermined. An unmanaged copy with jpaVersion 3 returns TRUE.
    @Override
    public Boolean pcIsDetached()
    {
        if(pcStateManager != null)
        {
            if(pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        } else
        if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        else
        if(jpaVersion != 0)
            return Boolean.TRUE;
        else
        if(pcVersionInit)
            return Boolean.TRUE;
        else
            return null;
    }
    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }
    public void pcSetDetachedState(Object detachedState)
    {
        pcDetachedState = detachedState;
    }
    // Reads no data; any override must read exactly what pcWriteUnmanaged writes, before the
    // managed data.
    protected void pcReadUnmanaged(ObjectInput input)
            throws IOException, ClassNotFoundException
    {
    }
    // Must read in the order writeExternal writes: unmanaged data, detached state, manager, long
    // id, int version, then name, uuid, version, xlinkHref, xlinkType.
    @Override
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        // The manager read from the stream goes through pcReplaceStateManager, so a null from an
        // unmanaged writer leaves the instance unmanaged.
        pcReplaceStateManager((StateManager)input.readObject());
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        name = (String)input.readObject();
        uuid = (String)input.readObject();
        version = (String)input.readObject();
        xlinkHref = (String)input.readObject();
        xlinkType = (String)input.readObject();
    }
    protected void pcWriteUnmanaged(ObjectOutput output)
            throws IOException
    {
    }
    // Writes the unmanaged hook data first. Then either the manager takes over, or the detached
    // state, a null manager placeholder and all seven fields are written in index order.
    @Override
    public void writeExternal(ObjectOutput output)
            throws IOException
    {
        pcWriteUnmanaged(output);
        if(pcStateManager != null)
        {
            // When writeDetached reports that it handled the output, nothing more is written here.
            if(pcStateManager.writeDetached(output))
                return;
        } else
        {
            output.writeObject(pcGetDetachedState());
            // Null placeholder for the manager, which keeps the stream aligned with the second
            // readObject call in readExternal.
            output.writeObject(null);
        }
        // Primitive fields go out as writeLong and writeInt, matching readLong and readInt on the
        // reading side.
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeObject(name);
        output.writeObject(uuid);
        output.writeObject(version);
        output.writeObject(xlinkHref);
        output.writeObject(xlinkType);
    }
}
