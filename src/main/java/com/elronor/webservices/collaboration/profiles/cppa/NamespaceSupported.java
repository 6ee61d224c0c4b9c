/*
 * Holds one supported-namespace entry (location, version and namespace strings) as a JPA entity
 * mapped to the NamespacesSupported table. It is filled either through its setters or by copying
 * the three values from a v20b NamespaceSupported. Every public getter and setter goes through a
 * private static pcGet/pcSet accessor, which touches the field directly when no StateManager is
 * attached and otherwise reports the read or write to it. OpenJPA drives the instance through
 * numbered fields 0 to 4 (jpaId, jpaVersion, location, namespace, version): pcReplaceField and
 * pcProvideField move values between the state manager and the fields, and the static initializer
 * registers that same order with PCRegistry. Externalization writes and reads the detached state,
 * a state manager slot and then the five fields in that fixed order.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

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
 * This class contains the data for a single NamespaceSupported element
 * that is used by the C2A Profiles and Agreements classes to persist the NamespaceSupported.
 * 
 */

@Entity
@Table(name="NamespacesSupported")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"},justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class NamespaceSupported extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

	// Generated primary key, managed field 0; pcCopyKeyFieldsFromObjectId fills it from a LongId,
	// and pcNewObjectIdInstance wraps it in one.
	@Id
	@Column(name="OID")
	@GeneratedValue
	private long jpaId;
	
	// Optimistic-locking version, managed field 1; besides JPA's use, a non-zero value makes
	// pcIsDetached report the object as detached.
	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;
	
	/**
	 * NamespaceSupported.location attribute.
	 */
	@Column(name="Location")
	private String location;
	
	/**
	 * NamespaceSupported.version element attribute. The version attribute is 
	 * optionally used to provide additional information about the document 
	 * at the given location.  It could be an arbitrary string or reference  .
	 */
	@Column(name="Version")
	private String version;
	
	/**
	 * NamespaceSupported.namespace element attribute that is used to  specify a protocol or 
	 * document identifier. This identifier is either a ‘registered’ value or 
	 * an absolute URI, as specified in [RFC 2396]. 
	 */
	@Column(name="Namespace")
	private String namespace;
	
	/**
	 * Constructor so this class can be used as a JPA entity.
	 */
	public NamespaceSupported(){}
	
	/**
	 * Constructor to create the C4 NamespaceSupported that is used by 
	 * the Profiles and Agreements class to persist NameSpaceSupported objects.
	 * @param ns
	 * 			Instance of C2A NamespaceSupported to be parsed
	 */
	public NamespaceSupported(com.elronor.webservices.collaboration.profiles.cppa.v20b.NamespaceSupported ns) {
		// No state manager is attached yet, so the pcSet calls in parseNamespaceSupported write
		// the fields directly; a null ns throws NullPointerException.
		parseNamespaceSupported(ns);
	}

	/**
	 * @return the OID.
	 */
	public long getJpaId() {
		// Reads go through the static accessor so an attached state manager is told field 0 is
		// being accessed before its value is returned.
		return pcGetjpaId(this);
	}

	/**
	 * @return the version number used for optimistic locking.
	 */
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * @return the location.
	 */
	public String getLocation() {
		return pcGetlocation(this);
	}

	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		// With a state manager attached, the field is not assigned here; the old and new values
		// are both handed to the state manager instead.
		pcSetlocation(this, location);
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return pcGetversion(this);
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		pcSetversion(this, version);
	}

	/**
	 * @return the namespace
	 */
	public String getNamespace() {
		return pcGetnamespace(this);
	}

	/**
	 * @param namespace the namespace to set
	 */
	public void setNamespace(String namespace) {
		pcSetnamespace(this, namespace);
	}

	/**
	 * This method is used to populate the class instance variables 
	 * from the given v20b NamespaceSupported object class instance. This is used during object creation.
	 * @param ns
	 */
	private void parseNamespaceSupported(com.elronor.webservices.collaboration.profiles.cppa.v20b.NamespaceSupported ns) {
		// Only the three string values are copied; jpaId and jpaVersion keep their defaults until
		// JPA assigns them.
		pcSetlocation(this, ns.getLocation());
		pcSetversion(this, ns.getVersion());
		pcSetnamespace(this, ns.getNamespace());
	}
	
//-------------------------------------------------------------------------
	/** OpenJPA enhancement code. **/
	protected transient StateManager pcStateManager;
    
    // Set whenever the version is replaced by the state manager or set without one, so
    // pcIsDetached can tell an assigned version of 0 from one never set.
    protected transient boolean pcVersionInit;
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    // Never assigned in this class, so it keeps the default 0 and field numbers equal the switch
    // cases below; for example, field 2 is location.
    private static int pcInheritedFieldCount;

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    
    /**
     * Loads a class by name.
     * @param className
     * 				Name of the class to be loaded.
     * @return
     * 			Class corresponding to the parameter className.
     */
    static Class loadClass(String className)
    {
    	// ClassNotFoundException is turned into an unchecked NoClassDefFoundError, so this can be
    	// called from the static initializer and from the id factories without a throws clause.
    	try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
    }
    
	// Resets the five managed fields to Java defaults; pcVersionInit and the detached state are
	// left as they are.
	protected void pcClearFields() {
			jpaId = 0; 
			jpaVersion =0;
			location = null;
			namespace = null;
			version = null;
	}
	
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear) {
		NamespaceSupported ns = new NamespaceSupported();
		// Clearing resets every managed field to its Java default before the instance is handed
		// to the state manager.
		if (clear)
		{
			ns.pcClearFields();
		}
		ns.pcStateManager = stateManager;
		// oid must be a LongId; any other id type fails the cast here.
		ns.pcCopyKeyFieldsFromObjectId(oid);
		return ns;
	}

	// Same as the overload above but leaves jpaId unset, since no object id is given.
	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
		NamespaceSupported ns = new NamespaceSupported();
		if (clear)
		{
			ns.pcClearFields();
		}
		ns.pcStateManager = stateManager;
		return ns;
	}
	protected static int pcGetManagedFieldCount()
    {
        return 5;
    }
	
    // Pulls a new value for one field from the state manager; for example, i = 1 gives i0 = 1,
    // which stores jpaVersion and marks pcVersionInit. A negative offset or one above 4 throws
    // IllegalArgumentException.
    public void pcReplaceField(int i) {
        int i0 = i - pcInheritedFieldCount;
        if(i0 < 0)
            throw new IllegalArgumentException();
        switch(i0)
        {
        case 0:
        	jpaId = pcStateManager.replaceLongField(this, i);
            return;
        case 1:
            jpaVersion = pcStateManager.replaceIntField(this, i);
            // this is so we know the version has been set
            pcVersionInit = true;
            return;
        case 2:
            location = pcStateManager.replaceStringField(this, i);
            return;
        case 3:
            namespace = pcStateManager.replaceStringField(this, i);
            return;
        case 4:
            version = pcStateManager.replaceStringField(this, i);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    // Applies pcReplaceField to each index in order; an invalid index stops the loop with an
    // exception after earlier fields were already replaced.
    public void pcReplaceFields(int fields[])
    {
        for(int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);

    }

    // The reverse of pcReplaceField: pushes the current value of one field to the state manager,
    // using the same index mapping and the same IllegalArgumentException for out-of-range indexes.
    public void pcProvideField(int i)
    {
        int i0 = i - pcInheritedFieldCount;
        if(i0 < 0)
            throw new IllegalArgumentException();
        switch(i0)
        {
        case 0:
        	pcStateManager.providedLongField(this, i, jpaId);
            return;
        case 1:
            pcStateManager.providedIntField(this, i, jpaVersion);
            return;
        case 2:
            pcStateManager.providedStringField(this, i, location);
            return;
        case 3:
            pcStateManager.providedStringField(this, i, namespace);
            return;
        case 4:
            pcStateManager.providedStringField(this, i, version);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int fields[])
    {
        for(int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);

    }

    // Copies one field straight from another instance without notifying any state manager; callers
    // reach it through pcCopyFields.
    protected void pcCopyField(NamespaceSupported namespaceSupported, int i)
    {
        int i0 = i - pcInheritedFieldCount;
        if(i0 < 0)
            throw new IllegalArgumentException();
        switch(i0)
        {
        case 0:
        	jpaId = namespaceSupported.jpaId;
            return;
        case 1:
            jpaVersion = namespaceSupported.jpaVersion;
            return;
        case 2:
            location = namespaceSupported.location;
            return;
        case 3:
            namespace = namespaceSupported.namespace;
            return;
        case 4:
            version = namespaceSupported.version;
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    // Both instances must share the same state manager, or IllegalArgumentException is thrown; if
    // that shared manager is null, IllegalStateException is thrown instead. A
    // non-NamespaceSupported obj fails the cast.
    public void pcCopyFields(Object obj, int fields[])
    {
        NamespaceSupported namespaceSupported = (NamespaceSupported)obj;
        if(namespaceSupported.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager != null)
        {
            for(int i = 0; i < fields.length; i++)
                pcCopyField(namespaceSupported, fields[i]);

        } else
        {
            throw new IllegalStateException();
        }
    }

    public Object pcGetGenericContext()
    {
        if(pcStateManager == null)
            return null;
        else
            return pcStateManager.getGenericContext();
    }

    @Override
	public Object pcFetchObjectId()
    {
        if(pcStateManager == null)
            return null;
        else
            return pcStateManager.fetchObjectId();
    }

    @Override
	public boolean pcIsDeleted()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isDeleted();
    }

    // Runs RedefinitionHelper.dirtyCheck on the state manager before asking it, so the answer
    // reflects any pending change detection; without a manager the object is never dirty.
    public boolean pcIsDirty()
    {
        if(pcStateManager == null)
            return false;
        StateManager pcStateManager0 = pcStateManager;
        RedefinitionHelper.dirtyCheck(pcStateManager0);
        return pcStateManager0.isDirty();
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

    // Without a state manager, marking a field dirty is silently ignored.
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

    @Override
	public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    // Without a state manager the local jpaVersion is returned boxed; with one, the manager's
    // version is returned instead.
    public Object pcGetVersion()
    {
        if(pcStateManager == null)
            return new Integer(jpaVersion);
        else
            return pcStateManager.getVersion();
    }

    // An existing state manager decides what replaces it, so passing null does not necessarily
    // clear it; only a fresh instance takes the argument directly. Synchronized so concurrent
    // replacements see each other.
    public synchronized void pcReplaceStateManager(StateManager statemanager)
        throws SecurityException
    {
        if(pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(statemanager);
        else
            pcStateManager = statemanager;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    // Hands the id's long value to the consumer as field 0 (offset by the inherited count) rather
    // than writing jpaId directly.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
    {
        LongId longId = (LongId)oid;
        fc.storeLongField(0 + pcInheritedFieldCount, longId.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId longId = (LongId)oid;
        jpaId = longId.getId();
    }

    // The String oid is parsed by LongId; a non-String argument fails the cast.
    public Object pcNewObjectIdInstance(Object oid) {
        // oid must be the String form of the id; the class object is loaded once and cached in
        // namespaceSupportedClass.
        return new LongId(namespaceSupportedClass != null ? namespaceSupportedClass : (namespaceSupportedClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.NamespaceSupported")), (String)oid);
    }
    // Builds the id from the current jpaId, which is 0 until an id has been copied in or
    // generated.
    public Object pcNewObjectIdInstance() {
        return new LongId(namespaceSupportedClass != null ? namespaceSupportedClass : (namespaceSupportedClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.NamespaceSupported")), jpaId);
    }

    // Each accessor pair follows the same shape: the field number is pcInheritedFieldCount plus
    // the field's case number in pcReplaceField, here 0.
    private static final long pcGetjpaId(NamespaceSupported ns) {
        if(ns.pcStateManager == null) {
            return ns.jpaId;
        } else {
            int i = pcInheritedFieldCount + 0;
            ns.pcStateManager.accessingField(i);
            return ns.jpaId;
        }
    }

    private static final void pcSetjpaId(NamespaceSupported ns, long val) {
        if(ns.pcStateManager == null) {
        	ns.jpaId = val;
        } else {
            ns.pcStateManager.settingLongField(ns, pcInheritedFieldCount + 0, ns.jpaId, val, 0);
        }
    }
    
    private static final int pcGetjpaVersion(NamespaceSupported ns) {
        if(ns.pcStateManager == null) {
            return ns.jpaVersion;
        } else {
            int i = pcInheritedFieldCount + 1;
            ns.pcStateManager.accessingField(i);
            return ns.jpaVersion;
        }
    }

    // Without a state manager this also sets pcVersionInit, matching what pcReplaceField does for
    // field 1.
    private static final void pcSetjpaVersion(NamespaceSupported ns, int val) {
        if(ns.pcStateManager == null) {
            ns.jpaVersion = val;
            ns.pcVersionInit = true;
        } else {
            ns.pcStateManager.settingIntField(ns, pcInheritedFieldCount + 1, ns.jpaVersion, val, 0);
        }
    }

    private static final String pcGetlocation(NamespaceSupported ns) {
        if(ns.pcStateManager == null) {
            return ns.location;
        } else {
            int i = pcInheritedFieldCount + 2;
            ns.pcStateManager.accessingField(i);
            return ns.location;
        }
    }

    private static final void pcSetlocation(NamespaceSupported ns, String val) {
        if(ns.pcStateManager == null) {
        	ns.location = val;
        } else {
            ns.pcStateManager.settingStringField(ns, pcInheritedFieldCount + 2, ns.location, val, 0);
        }
    }

    private static final String pcGetnamespace(NamespaceSupported ns) {
        if(ns.pcStateManager == null) {
            return ns.namespace;
        } else {
            int i = pcInheritedFieldCount + 3;
            ns.pcStateManager.accessingField(i);
            return ns.namespace;
        }
    }

    private static final void pcSetnamespace(NamespaceSupported ns, String val) {
        if(ns.pcStateManager == null) {
        	ns.namespace = val;
        } else {
            ns.pcStateManager.settingStringField(ns, pcInheritedFieldCount + 3, ns.namespace, val, 0);
        }
    }
    
    private static final String pcGetversion(NamespaceSupported ns) {
        if(ns.pcStateManager == null) {
            return ns.version;
        } else {
            int i = pcInheritedFieldCount + 4;
            ns.pcStateManager.accessingField(i);
            return ns.version;
        }
    }

    private static final void pcSetversion(NamespaceSupported ns, String val) {
        if(ns.pcStateManager == null) {
        	ns.version = val;
        } else {
            ns.pcStateManager.settingStringField(ns, pcInheritedFieldCount + 4, ns.version, val, 0);
        }
    }

    // Checks run in order and the first match wins: state manager answer, then a stored detached
    // state other than DESERIALIZED, then a non-zero version, then pcVersionInit. If none apply,
    // null is returned and the question is left undecided.
    public Boolean pcIsDetached() {
    /*
     * With a state manager, it decides. Without one, a detached
     * state other than DESERIALIZED means the object is detached.
     */
        if(pcStateManager != null){
            if(pcStateManager.isDetached()){
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else if(pcGetDetachedState() != null
        		&& pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
        	return Boolean.TRUE;
        } else if (jpaVersion!=0) {
            /*
             * A set version means the object has been persisted,
             * so it is treated as detached.
             */
            return Boolean.TRUE;
        } else if (pcVersionInit){
            return Boolean.TRUE;
        }
        
        return null;
    }

    // Transient and not a managed field, so it survives only through writeExternal and
    // readExternal.
    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }

    // Must read in exactly the order writeExternal writes: unmanaged data, detached state, state
    // manager, then jpaId, jpaVersion, location, namespace, version. A null state manager read
    // back leaves this fresh instance with none.
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        location = (String)in.readObject();
        namespace = (String)in.readObject();
        version = (String)in.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {}

    // When an attached state manager reports it wrote the detached form itself, the method returns
    // and the five fields are not written. Without one, the detached state and a null manager slot
    // come first so readExternal's two readObject calls line up.
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if(pcStateManager != null) {
            if(pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Primitive writes must match the readLong and readInt calls in readExternal; changing a
        // field's type here without changing both breaks deserialization.
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(location);
        out.writeObject(namespace);
        out.writeObject(version);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {}

    // Cached class objects are filled lazily by the ternaries that call loadClass, so each class
    // name is loaded at most once per class.
    private transient Object pcDetachedState;
    static Class stringClass;
    static Class namespaceSupportedClass;
    static {
        // Names must stay in the same order as the switch cases in pcReplaceField, pcProvideField
        // and pcCopyField, because OpenJPA addresses fields by position in these arrays.
        pcFieldNames = (new String[] {
            "jpaId", "jpaVersion", "location", "namespace", "version"
        });
        // One type per name, in the same order: long, int, then String three times.
        pcFieldTypes = (new Class[] {
            (Long.TYPE), (Integer.TYPE), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))
        });
        pcFieldFlags = (new byte[] {
            26, 21, 26, 26, 26
        });
        // Registering during class initialization makes the metadata and a prototype instance
        // available to OpenJPA as soon as the class is loaded; the prototype's pcNewInstance
        // methods create managed copies.
        PCRegistry.register(namespaceSupportedClass != null ? namespaceSupportedClass : (namespaceSupportedClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.NamespaceSupported")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "NamespaceSupported", new NamespaceSupported());
    }

}
