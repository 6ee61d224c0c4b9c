/*
 * A persistent name/value metadata entry mapped to the ConsumptionMetadata table that implements
 * OpenJPA's PersistenceCapable contract directly. Every read and write of the four managed fields
 * (jpaId, jpaVersion, name, value) goes through static pcGet/pcSet helpers. These touch the field
 * directly when no StateManager is attached, and otherwise notify the attached StateManager. The
 * StateManager in turn reads and writes the fields by number through pcProvideField and
 * pcReplaceField, with local indexes 0–3 offset by pcInheritedFieldCount. A static initializer
 * registers the class with PCRegistry at load time, and the Externalizable methods write detached
 * state, StateManager and fields in one fixed order.
 */
package com.elronor.collaboration.transport;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Metadata;
import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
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
@Table(name = "ConsumptionMetadata")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
        "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ConsumptionMetadata extends AbstractPersistableObject implements Metadata, Copyable, Refreshable, PersistenceCapable, Externalizable {

	// Primary key, managed field index 0; pcCopyKeyFieldsFromObjectId fills it from a LongId
	// object id.
	@Id @Column(name="OID") @GeneratedValue()
	private long jpaId;

	// Optimistic-lock version, managed field index 1. A nonzero value is one of the signals
	// pcIsDetached treats as detached.
	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;

    /**
     * name
     */
    @Column(name="name")
    private String name;
    
    /**
     * value
     */
    @Column(name="value")
    private String value;

    /**
     * Basic constructor.
     */
    public ConsumptionMetadata() {
    }

    /**
     * Constructor with name and value.
     * 
     * @param name the name of the metadata, cannot be null or blank string
     * @param value the value of the metadata
     */
    public ConsumptionMetadata(String name, String value) {
        // Going through setName applies the null/blank name check at construction, so a blank name
        // makes this constructor throw IllegalArgumentException.
        this.setName(name);
        this.setValue(value);
    }

    public long getJpaId() {
		// Reads go through pcGetjpaId so an attached StateManager is told of the access before the
		// field is returned.
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
     * Get name of the metadata.
     * 
     * @return the name of the metadata
     */
    public String getName() {
        return pcGetname(this);
    }

    /**
     * Set the name of the metadata.
     * 
     * @param name the name of the metadata
     * @throws IllegalArgumentException if <code>name</code> is null or blank string
     */
    public void setName(String name) {
        if (StringUtil.isNullEmptyOrBlank(name)) {
            throw new IllegalArgumentException("Metadata name cannot be null or blank");
        }
        // pcSetname lets an attached StateManager record the change instead of writing the field
        // directly.
        pcSetname(this, name);
    }

    /**
     * Get the value of the metadata.
     * 
     * @return the value of the metadata
     */
    public String getValue() {
        return pcGetvalue(this);
    }

    /**
     * Set the value of the metadata.
     * 
     * @param value object to be set as value of the metadata
     */
    public void setValue(String value) {
        pcSetvalue(this, value);
    }

    /**
     * 
     * @see com.elronor.lang.Copyable#copy()
     */
    public Object copy() {
        // The copy starts from the no-arg constructor, so its id and version stay 0 and it has no
        // StateManager; only name and value are carried over.
        ConsumptionMetadata theCopy = new ConsumptionMetadata();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * 
     * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
     */
    public void copyInto(Object destination) {
        if (!(destination instanceof ConsumptionMetadata)) {
            throw new IllegalArgumentException("Destination must be an instanceof ConsumptionMetadata");
        }

        // Uses pcSetname rather than setName, so the blank-name check is bypassed. A source built
        // with the no-arg constructor therefore passes its null name on to the destination.
        pcSetname((ConsumptionMetadata)destination, pcGetname(this));
        pcSetvalue((ConsumptionMetadata)destination, pcGetvalue(this));
    }

    /**
     * 
     * @see com.elronor.lang.Refreshable#refreshDeep()
     */
    public void refreshDeep() {

    }

    /**
     * Equals method.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || (this.getClass() != obj.getClass())) {
            return false;
        }

        ConsumptionMetadata metadata = (ConsumptionMetadata)obj;
        // Equality is by name only: entries named "a" with values "x" and "y" are equal, and id
        // and version are ignored.
        return (pcGetname(this).equals(metadata.getName()));
    }

public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
static Class loadClass(String s)
	{
		try
		{
			// A missing class becomes NoClassDefFoundError, an unchecked Error, which lets the
			// static initializers and field initializers below call this without handling checked
			// exceptions.
			return Class.forName(s);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Resets every managed field to its Java default; pcNewInstance calls this when clear is true.
	protected void pcClearFields()
	{
		jpaId = 0L;
		jpaVersion = 0;
		name = null;
		value = null;
	}

	@SuppressWarnings("unused")
public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
	{
		ConsumptionMetadata consumptionmetadata = new ConsumptionMetadata();
		// When clear is true, fields are reset to defaults before the state manager is attached.
		if(clear)
			consumptionmetadata.pcClearFields();
		consumptionmetadata.pcStateManager = sm;
		// oid must be a LongId; any other type throws ClassCastException.
		consumptionmetadata.pcCopyKeyFieldsFromObjectId(oid);
		return consumptionmetadata;
	}

	@SuppressWarnings("unused")
public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
	{
		ConsumptionMetadata consumptionmetadata = new ConsumptionMetadata();
		if(clear)
			consumptionmetadata.pcClearFields();
		consumptionmetadata.pcStateManager = sm;
		return consumptionmetadata;
	}

	// Four managed fields, matching the four entries of pcFieldNames and cases 0–3 in the replace,
	// provide and copy switches.
	protected static int pcGetManagedFieldCount()
	{
		return 4;
	}

	public void pcReplaceField(int i)
	{
		// Field numbers from the StateManager are absolute, so subtracting pcInheritedFieldCount
		// gives the local index. For example, with a count of 0, field 2 maps to name. A negative
		// result or one above 3 throws IllegalArgumentException.
		i -= pcInheritedFieldCount;
		if(i < 0)
			throw new IllegalArgumentException();
		switch(i)
		{
		case 0:
			jpaId = pcStateManager.replaceLongField(this, i + pcInheritedFieldCount);
			return;

		case 1:
			jpaVersion = pcStateManager.replaceIntField(this, i + pcInheritedFieldCount);
			// Records that a version has been loaded, which pcIsDetached later counts as evidence
			// of detachment even when the version is 0.
			pcVersionInit = true;
			return;

		case 2:
			name = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
			return;

		case 3:
			value = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int fields[])
	{
		for(int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);

	}

	// The counterpart of pcReplaceField: it hands the current raw field value, selected by the
	// same index arithmetic, to the StateManager.
	public void pcProvideField(int i)
	{
		i -= pcInheritedFieldCount;
		if(i < 0)
			throw new IllegalArgumentException();
		switch(i)
		{
		case 0:
			pcStateManager.providedLongField(this, i + pcInheritedFieldCount, jpaId);
			return;

		case 1:
			pcStateManager.providedIntField(this, i + pcInheritedFieldCount, jpaVersion);
			return;

		case 2:
			pcStateManager.providedStringField(this, i + pcInheritedFieldCount, name);
			return;

		case 3:
			pcStateManager.providedStringField(this, i + pcInheritedFieldCount, value);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int fields[])
	{
		for(int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);

	}

	// Copies raw fields directly from source, without notifying any StateManager.
	protected void pcCopyField(ConsumptionMetadata source, int i)
	{
		i -= pcInheritedFieldCount;
		if(i < 0)
			throw new IllegalArgumentException();
		switch(i)
		{
		case 0:
			jpaId = source.jpaId;
			return;

		case 1:
			jpaVersion = source.jpaVersion;
			return;

		case 2:
			name = source.name;
			return;

		case 3:
			value = source.value;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object obj, int fields[])
	{
		ConsumptionMetadata other = (ConsumptionMetadata)obj;
		// Both instances must share one non-null StateManager. Otherwise IllegalArgumentException
		// or IllegalStateException is thrown before any field is copied.
		if(other.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if(pcStateManager == null)
			throw new IllegalStateException();
		for(int i = 0; i < fields.length; i++)
			pcCopyField(other, fields[i]);

	}

	public Object pcGetGenericContext()
	{
		if(pcStateManager == null)
		{
			return null;
		} else
		{
			return pcStateManager.getGenericContext();
		}
	}

	public Object pcFetchObjectId()
	{
		if(pcStateManager == null)
			return null;
		else
			return pcStateManager.fetchObjectId();
	}

	// With no StateManager these status queries answer false instead of failing, so transient or
	// detached instances report as neither deleted, new, persistent nor transactional.
	public boolean pcIsDeleted()
	{
		if(pcStateManager == null)
			return false;
		else
			return pcStateManager.isDeleted();
	}

	public boolean pcIsDirty()
	{
		if(pcStateManager == null)
		{
			return false;
		} else
		{
			StateManager statemanager = pcStateManager;
			RedefinitionHelper.dirtyCheck(statemanager);
			return statemanager.isDirty();
		}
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

	public Object pcGetVersion()
	{
		// Without a StateManager the raw jpaVersion is returned boxed; when attached, the
		// StateManager supplies the version object.
		if(pcStateManager == null)
			return new Integer(jpaVersion);
		else
			return pcStateManager.getVersion();
	}

	public synchronized void pcReplaceStateManager(StateManager sm)
		throws SecurityException
	{
		if(pcStateManager != null)
		{
			// An attached StateManager decides what replaces it, and its return value is stored,
			// so the stored manager need not be the sm passed in.
			pcStateManager = pcStateManager.replaceStateManager(sm);
			return;
		} else
		{
			pcStateManager = sm;
			return;
		}
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
	{
		// Both overloads that copy key fields into an object id throw InternalException.
		// pcNewObjectIdInstance() instead builds a LongId from jpaId.
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid)
	{
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid)
	{
		org.apache.openjpa.util.LongId longid = (org.apache.openjpa.util.LongId)oid;
		// Stores the LongId value as field index 0 (jpaId) through the consumer, offset by
		// pcInheritedFieldCount.
		consumer.storeLongField(0 + pcInheritedFieldCount, longid.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid)
	{
		org.apache.openjpa.util.LongId longid = (org.apache.openjpa.util.LongId)oid;
		jpaId = longid.getId();
	}

	public Object pcNewObjectIdInstance(Object oid)
	{
		// Builds a LongId from the String form of an id. The Class object is loaded once and
		// cached in consumptionMetadataClass, and a non-String oid throws ClassCastException.
		return new LongId(consumptionMetadataClass == null ? (consumptionMetadataClass = loadClass("com.elronor.collaboration.transport.ConsumptionMetadata")) : consumptionMetadataClass, (String)oid);
	}

	public Object pcNewObjectIdInstance()
	{
		return new LongId(consumptionMetadataClass == null ? (consumptionMetadataClass = loadClass("com.elronor.collaboration.transport.ConsumptionMetadata")) : consumptionMetadataClass, jpaId);
	}

	// All pcGet helpers follow this pattern: when attached, accessingField receives the absolute
	// field number before the raw field is read, so the StateManager can load the value first.
	private static final long pcGetjpaId(ConsumptionMetadata instance)
	{
		if(instance.pcStateManager == null)
		{
			return instance.jpaId;
		} else
		{
			int i = pcInheritedFieldCount + 0;
			instance.pcStateManager.accessingField(i);
			return instance.jpaId;
		}
	}

	private static final void pcSetjpaId(ConsumptionMetadata instance, long val)
	{
		if(instance.pcStateManager == null)
		{
			instance.jpaId = val;
			return;
		} else
		{
			// When attached, the setter does not assign the field itself; settingLongField
			// receives the old and new values and the update is left to the StateManager.
			instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.jpaId, val, 0);
			return;
		}
	}

	private static final int pcGetjpaVersion(ConsumptionMetadata instance)
	{
		if(instance.pcStateManager == null)
		{
			return instance.jpaVersion;
		} else
		{
			int i = pcInheritedFieldCount + 1;
			instance.pcStateManager.accessingField(i);
			return instance.jpaVersion;
		}
	}

	private static final void pcSetjpaVersion(ConsumptionMetadata instance, int val)
	{
		if(instance.pcStateManager == null)
		{
			instance.jpaVersion = val;
			// A version written while unmanaged also sets pcVersionInit, matching case 1 of
			// pcReplaceField.
			instance.pcVersionInit = true;
			return;
		} else
		{
			instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.jpaVersion, val, 0);
			return;
		}
	}

	private static final String pcGetname(ConsumptionMetadata instance)
	{
		if(instance.pcStateManager == null)
		{
			return instance.name;
		} else
		{
			int i = pcInheritedFieldCount + 2;
			instance.pcStateManager.accessingField(i);
			return instance.name;
		}
	}

	private static final void pcSetname(ConsumptionMetadata instance, String val)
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

	private static final String pcGetvalue(ConsumptionMetadata instance)
	{
		if(instance.pcStateManager == null)
		{
			return instance.value;
		} else
		{
			int i = pcInheritedFieldCount + 3;
			instance.pcStateManager.accessingField(i);
			return instance.value;
		}
	}

	private static final void pcSetvalue(ConsumptionMetadata instance, String val)
	{
		if(instance.pcStateManager == null)
		{
			instance.value = val;
			return;
		} else
		{
			instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.value, val, 0);
			return;
		}
	}

	public Boolean pcIsDetached()
	{
		if(pcStateManager != null)
			return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
		// Checks run in order: the StateManager's answer, then a detached state other than the
		// DESERIALIZED marker, then a nonzero version or pcVersionInit. If none applies, the
		// result is null rather than FALSE.
		if(pcGetDetachedState() != null && pcGetDetachedState() != DESERIALIZED)
			return Boolean.TRUE;
		if(jpaVersion != 0)
			return Boolean.TRUE;
		if(pcVersionInit)
			return Boolean.TRUE;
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

	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		// The read order must mirror writeExternal exactly: detached state, StateManager, jpaId,
		// jpaVersion, name, value.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager)in.readObject());
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		name = (String)in.readObject();
		value = (String)in.readObject();
	}

	protected void pcReadUnmanaged(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
	}

	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		pcWriteUnmanaged(out);
		// When unmanaged, the detached state and a null StateManager are written, so readExternal
		// always finds two objects before the fields. When attached, writeDetached may write
		// everything itself, and the raw fields are then skipped.
		if(pcStateManager == null)
		{
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		} else
		if(pcStateManager.writeDetached(out))
			return;
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(name);
		out.writeObject(value);
	}

	protected void pcWriteUnmanaged(ObjectOutput out)
		throws IOException
	{
	}

	// Count of managed fields declared by superclasses; it is added to the local indexes 0–3
	// wherever a field number is passed to or from the StateManager.
	private static int pcInheritedFieldCount;

	// Order must match the local indexes used by the switches and the pcGet/pcSet helpers.
	private static String pcFieldNames[] = {
		"jpaId", "jpaVersion", "name", "value"
	};

	private static Class pcFieldTypes[];
	static
	{
		// name and value are both String, so the lazily loaded String class is used for entries 2
		// and 3.
		pcFieldTypes = new Class[] {
			Long.TYPE, Integer.TYPE, (ConsumptionMetadata.stringClass == null ? (stringClass = loadClass("java.lang.String")) : ConsumptionMetadata.stringClass), (ConsumptionMetadata.stringClass == null ? (stringClass = loadClass("java.lang.String")) : ConsumptionMetadata.stringClass)
		};
	}

	private static byte pcFieldFlags[] = {
		26, 21, 26, 26
	};

	private static Class pcPCSuperclass;

	/**
     * Set once the version field has been initialized.
     */
	protected transient boolean pcVersionInit;

	/**
	 * The StateManager attached to this instance.
	 */
	protected transient StateManager pcStateManager;

	/** OpenJPA declaration */
	static Class stringClass;

	/** OpenJPA declaration */
	static Class consumptionMetadataClass;

	/** OpenJPA declaration */
	private transient Object pcDetachedState;

	static
	{
		// Static initializers run in textual order, so the field arrays above are filled before
		// this registration passes them to PCRegistry along with an instance of the class.
		PCRegistry.register(consumptionMetadataClass == null ? (consumptionMetadataClass = loadClass("com.elronor.collaboration.transport.ConsumptionMetadata")) : consumptionMetadataClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ConsumptionMetadata", new ConsumptionMetadata());
	}
}
