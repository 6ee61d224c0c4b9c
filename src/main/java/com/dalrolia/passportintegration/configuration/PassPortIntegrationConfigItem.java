/*
 * Stores one named configuration entry as a JPA entity in table ppi_ConfigItems, with a
 * database-generated long id, an int version column, and name and value strings. Public getters
 * and setValue go through private static pc accessors, which touch the field directly when no
 * OpenJPA StateManager is attached and otherwise notify that manager first. The manager drives the
 * entity through index-based callbacks (replace, provide, copy), where local indexes 0 to 3 mean
 * jpaId, jpaVersion, name and value. A static block registers this field metadata with PCRegistry
 * at class load, and Externalizable methods stream the fields in a fixed order.
 */
package com.dalrolia.passportintegration.configuration;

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

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;

/**
 * An entity that models configuration data associated with the passport integration plugin.
 *
 */
@Entity
@Table(name = "ppi_ConfigItems")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
        "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class PassPortIntegrationConfigItem extends AbstractPersistableObject implements PersistenceCapable,
        Externalizable {

    /**
     * id
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    /**
     * version
     */
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;


    /**
     * item name
     */
    @Column(name = "itemName")
    private String name;

    /**
     * item value
     */
    @Column(name = "itemValue")
    private String value;

    /**
     * name property.
     */
    static final String NAME = "name";

    /**
     * Logger instance.
     */
    private static final Logger logger = Logger.getLogger(PassPortIntegrationConfigItem.class);




    /**
     * Constructor
     * 
     * @param name item name
     * @param value item value
     */
    public PassPortIntegrationConfigItem(String name, String value) {
        // Both arguments are checked before either is stored, so a null in either one rejects the
        // item outright and no half-filled entity is built; the public no-arg constructor skips
        // this check entirely.
        if (name != null && value != null) {
            this.name = name;
            this.value = value;
        } else {
            throw new IllegalArgumentException("Configuration item name and/or value cannot be null");
        }

    }

    /**
     * @return Returns the jpaId.
     */
    public long getJpaId() {
        // Reads through pcGetjpaId so an attached StateManager hears of the access before the
        // value is returned; without a manager the raw field comes straight back.
        return pcGetjpaId(this);
    }

    /**
     * {@inheritDoc}
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * getter
     * 
     * @return item name
     */
    public String getName() {
        return pcGetname(this);
    }

    /**
     * getter
     * 
     * @return item value
     */
    public String getValue() {
        return pcGetvalue(this);
    }

    /**
     * setter
     * 
     * @param value item value
     */
    public void setValue(String value) {
        // Null is refused as in the constructor; name has no public setter, so after construction
        // it only changes through the persistence callbacks or deserialization.
        if (value != null) {
            pcSetvalue(this, value);
        } else {
            throw new IllegalArgumentException("Configuration item value cannot be null");
        }
    }

    // ///////////////////////////////////////////////////////////
    // G E N E R A T E D
    // ///////////////////////////////////////////////////////////


	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Left empty, so no extra data precedes the managed fields in the stream; both externalization
	// methods still call these first, keeping reads and writes symmetric.
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
	}

	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
	}

    // Used by pcNewInstance and by the static registration; name and value start null here because
    // no argument checks run.
    public PassPortIntegrationConfigItem() {
        super();
    }

    // Turns a missing class into an unchecked NoClassDefFoundError so the static block and lazy
    // class caches can call it without a throws clause.
    static java.lang.Class classForName(java.lang.String name) {
          try {
            return java.lang.Class.forName(name);
          } catch (java.lang.ClassNotFoundException e) { 
             throw new java.lang.NoClassDefFoundError(e.getMessage());
          }
    }


	// Resets all four managed fields to Java defaults; pcNewInstance calls this only when its
	// clear flag is true.
	protected void pcClearFields() {
		 jpaId = 0;
		 jpaVersion = 0;
		 name = null;
		 value = null;
		 }

		// The new instance gets the manager by direct assignment, bypassing pcReplaceStateManager
		// and its handoff logic.
		public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
		PassPortIntegrationConfigItem result = new PassPortIntegrationConfigItem();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
		}

		public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, Object oid, boolean clear) {
		PassPortIntegrationConfigItem result = new PassPortIntegrationConfigItem();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		// The oid must be a LongId, otherwise the cast in pcCopyKeyFieldsFromObjectId throws
		// ClassCastException.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
		}

		protected static int pcGetManagedFieldCount() {
            // Must equal the four entries in pcFieldNames and the four cases of each switch below.
            return 4;
        }

		public void pcReplaceField(int index) {
			// Callers pass absolute indexes; subtracting the inherited count gives the local case.
			// pcInheritedFieldCount is never assigned in this class, so it stays 0: index 2
			// becomes case 2 and name is reloaded via replaceStringField(this, 2).
			index -= pcInheritedFieldCount;
             {
               	 if (index < 0) throw new IllegalArgumentException();
		switch (index) {
		case 0: jpaId = pcStateManager.replaceLongField(this, pcInheritedFieldCount + 0);
			return;
		case 1: jpaVersion = pcStateManager.replaceIntField(this, pcInheritedFieldCount + 1);
			// Records that the version was actually loaded, so pcIsDetached can tell a real
			// version of 0 from one never set.
			pcVersionInit = true;
			return;
		case 2: name = pcStateManager.replaceStringField(this, pcInheritedFieldCount + 2);
			return;
		case 3: value = pcStateManager.replaceStringField(this, pcInheritedFieldCount + 3);
			return;
			default:
			throw new IllegalArgumentException();
		}

		}
		}

		// Indexes are applied in array order; a bad index throws partway, leaving the earlier
		// fields already replaced.
		public void pcReplaceFields(int index[]) {
			for (int i = 0; i < index.length; i++) {
				pcReplaceField(index[i]);
			}
		}

		public void pcProvideField(int index) {
			// The opposite direction to pcReplaceField: the current field value is handed to the
			// manager instead of taken from it.
			index -= pcInheritedFieldCount;
             {
               	 if (index < 0) throw new IllegalArgumentException();
		switch (index) {
		case 0: pcStateManager.providedLongField(this, pcInheritedFieldCount + 0, jpaId);
			return;
		case 1: pcStateManager.providedIntField(this, pcInheritedFieldCount + 1, jpaVersion);
			return;
		case 2: pcStateManager.providedStringField(this, pcInheritedFieldCount + 2, name);
			return;
		case 3: pcStateManager.providedStringField(this, pcInheritedFieldCount + 3, value);
			return;
			default:
			throw new IllegalArgumentException();
		}

		}
		}

		public void pcProvideFields(int index[]) {
			for (int i = 0; i < index.length; i++) {
				pcProvideField(index[i]);
			}
		}

		// Copies raw fields from another instance without notifying the manager; pcCopyFields
		// enforces the preconditions first.
		protected void pcCopyField(PassPortIntegrationConfigItem obj, int index) {
			index -= pcInheritedFieldCount;
             {
               	 if (index < 0) throw new IllegalArgumentException();
		switch (index) {
		case 0: jpaId = obj.jpaId;
			return;
		case 1: jpaVersion = obj.jpaVersion;
			return;
		case 2: name = obj.name;
			return;
		case 3: value = obj.value;
			return;
			default:
			throw new IllegalArgumentException();
		}

		}
		}

		public void pcCopyFields(Object from, int index[]) {
			PassPortIntegrationConfigItem pc = (PassPortIntegrationConfigItem) from;
			// Both instances must share one manager, and it must be non-null; a source of another
			// type fails the cast with ClassCastException.
			if (pc.pcStateManager != pcStateManager) throw new IllegalArgumentException();
			if (pcStateManager == null) throw new IllegalStateException();
			for (int i = 0; i < index.length; i++) {
				pcCopyField(pc, index[i]);
			}
		}

	// This and the status methods below return a neutral answer (null, false or nothing) when no
	// manager is attached, so a new or detached item can be queried without one.
	public Object pcGetGenericContext() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.getGenericContext();
	}

	@Override
	public Object pcFetchObjectId() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.fetchObjectId();
	}

	@Override
	public boolean pcIsDeleted() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isDeleted();
	}

	public boolean pcIsDirty() {
		if (pcStateManager == null)
			return false;
		StateManager sm = pcStateManager;
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.serializing();
	}

	public void pcDirty(String fieldName) {
		if (pcStateManager == null)
			return;
		pcStateManager.dirty(fieldName);
	}
	
	@Override
	public org.apache.openjpa.enhance.StateManager pcGetStateManager() {
		return pcStateManager;
		}

	public Object pcGetVersion() {
		if (pcStateManager == null)
			return new Integer(jpaVersion);
		return pcStateManager.getVersion();
	}

		// Synchronized so two replacements cannot interleave; once a manager exists it chooses its
		// successor through replaceStateManager, and direct assignment happens only on first
		// attach.
		public synchronized void pcReplaceStateManager(org.apache.openjpa.enhance.StateManager sm) throws SecurityException{
			if (pcStateManager != null)
				pcStateManager = pcStateManager.replaceStateManager(sm);
			else pcStateManager = sm;
		}

		public void pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier fs, Object oid) {
			// Both overloads always throw InternalException; key values only flow from an object
			// id into this instance, through the two methods below.
			throw new org.apache.openjpa.util.InternalException();
		}

		public void pcCopyKeyFieldsToObjectId(Object oid) {
			throw new org.apache.openjpa.util.InternalException();
		}

		public void pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer fc, Object o) {
			org.apache.openjpa.util.LongId oid = (org.apache.openjpa.util.LongId)o;
			// Writes the LongId's value into the consumer at jpaId's absolute index rather than
			// into this object.
			fc.storeLongField(pcInheritedFieldCount + 0, oid.getId());
		}

		public void pcCopyKeyFieldsFromObjectId(Object o) {
			org.apache.openjpa.util.LongId oid = (org.apache.openjpa.util.LongId)o;
			jpaId = oid.getId();
		}

		public Object pcNewObjectIdInstance(Object oid) {
			// Builds a LongId from the id's String form; configItemClass is looked up once and
			// cached for later calls.
			return new org.apache.openjpa.util.LongId(configItemClass != null ? configItemClass : (configItemClass = classForName("com.dalrolia.passportintegration.configuration.PassPortIntegrationConfigItem")), (java.lang.String)oid);
		}

		public Object pcNewObjectIdInstance() {
			return new org.apache.openjpa.util.LongId(configItemClass != null ? configItemClass : (configItemClass = classForName("com.dalrolia.passportintegration.configuration.PassPortIntegrationConfigItem")), jpaId);
		}

		private static final long pcGetjpaId(PassPortIntegrationConfigItem instance) {
			if (instance.pcStateManager == null) return instance.jpaId;
			int field = 0 + pcInheritedFieldCount;
			// The field is read only after accessingField returns, so whatever the manager loads
			// during that call is what the caller gets.
			instance.pcStateManager.accessingField(field);
			return instance.jpaId;
		}

		private static final void pcSetjpaId(PassPortIntegrationConfigItem instance, long val) {
			// With a manager attached the field is not written here; old and new values go to
			// settingLongField instead.
			if (instance.pcStateManager == null) instance.jpaId = val;
			else instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.jpaId, val, 0);
		}

		private static final int pcGetjpaVersion(PassPortIntegrationConfigItem instance) {
			if (instance.pcStateManager == null) return instance.jpaVersion;
			int field = 1 + pcInheritedFieldCount;
			instance.pcStateManager.accessingField(field);
			return instance.jpaVersion;
		}

		private static final void pcSetjpaVersion(PassPortIntegrationConfigItem instance, int val) {
			// Without a manager, setting the version also sets pcVersionInit, matching what
			// pcReplaceField does for index 1.
			if (instance.pcStateManager == null) {instance.jpaVersion = val; instance.pcVersionInit = true; }
			else instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.jpaVersion, val, 0);
		}

		private static final java.lang.String pcGetname(PassPortIntegrationConfigItem instance) {
			if (instance.pcStateManager == null) return instance.name;
			int field = 2 + pcInheritedFieldCount;
			instance.pcStateManager.accessingField(field);
			return instance.name;
		}

		private static final void pcSetname(PassPortIntegrationConfigItem instance, java.lang.String val) {
			if (instance.pcStateManager == null) instance.name = val;
			else instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 2, instance.name, val, 0);
		}

		private static final java.lang.String pcGetvalue(PassPortIntegrationConfigItem instance) {
			if (instance.pcStateManager == null) return instance.value;
			int field = 3 + pcInheritedFieldCount;
			instance.pcStateManager.accessingField(field);
			return instance.value;
		}

		private static final void pcSetvalue(PassPortIntegrationConfigItem instance, java.lang.String val) {
			if (instance.pcStateManager == null) instance.value = val;
			else instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.value, val, 0);
		}

		// Only read in this class, so it stays 0 and absolute field indexes equal local ones.
		private static int pcInheritedFieldCount;
		private static String[] pcFieldNames;
		private static Class[] pcFieldTypes;
		private static byte[] pcFieldFlags;
		private static Class pcPCSuperclass;
		static Class stringClass;
		static Class configItemClass;

		static {
			// The order of these names and of the types and flags arrays must match the case
			// numbers used by every switch above.
			pcFieldNames = new String[]{"jpaId", "jpaVersion", "name", "value"};
			pcFieldTypes = new Class[]{long.class, int.class, (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")))};
			pcFieldFlags = new byte[]{26, 21, 26, 26};
			pcPCSuperclass = null;
			// Registers the metadata when the class loads, supplying a blank instance made with
			// the no-arg constructor.
			org.apache.openjpa.enhance.PCRegistry.register(configItemClass != null ? configItemClass : (configItemClass = classForName("com.dalrolia.passportintegration.configuration.PassPortIntegrationConfigItem")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PassPortIntegrationConfigItem", new PassPortIntegrationConfigItem());
		}

		// Transient, so default serialization skips it and writeExternal never writes it; it
		// starts false after readExternal.
		protected transient boolean pcVersionInit;

		/**
		 * State field.
		 */
		protected transient org.apache.openjpa.enhance.StateManager pcStateManager;

		/**
		 * Detached state.
		 */
		private transient Object pcDetachedState;

		public Object pcGetDetachedState() {
			return pcDetachedState;
			}

			public void pcSetDetachedState(Object state) {
			pcDetachedState = state;
			}

			public Boolean pcIsDetached() {
			// With a manager, its answer wins. Without one, the result is null only when the
			// detached state is null or DESERIALIZED and jpaVersion is 0 with pcVersionInit false;
			// any other case returns TRUE. A fresh item built with the two-argument constructor
			// gives null; one read back with jpaVersion 3 gives TRUE.
			if (pcStateManager != null)
				return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
		if (pcGetDetachedState() == null || pcGetDetachedState() == PersistenceCapable.DESERIALIZED)
			if (jpaVersion == 0 && !pcVersionInit)
				return null;
			return Boolean.TRUE;
			}

			/**
			 * Deserialization.
			 */
			@Override
			public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
				// Reads in the same order writeExternal writes: unmanaged data, detached state,
				// manager, then jpaId, jpaVersion, name and value; changing one side alone
				// misaligns the stream.
				pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)in.readObject());
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		name = (java.lang.String)in.readObject();
		value = (java.lang.String)in.readObject();
			}

			/**
			 * Serialization.
			 */
			@Override
			public void writeExternal(ObjectOutput out) throws IOException {
				pcWriteUnmanaged(out);
		// When writeDetached returns true the manager has written the object and the field writes
		// below are skipped. With no manager, the detached state and a null manager slot are
		// written so the two readObject calls in readExternal line up.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out))
				return;
		} else {
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(name);
		out.writeObject(value);
			}

    // ///////////////////////////////////////////////////////////
    // E N D O F G E N E R A T E D
    // ///////////////////////////////////////////////////////////

}
