/*
 * Holds one stored MTA connection record, either a single agent addressed by a TSAP or a group
 * addressed by O/R address parts (cn, admd, prmd, organization, organization unit), plus a local
 * flag, a generated OID and a version column. The public getters, setters, copyInto, equals and
 * hashCode all go through the static pcGet/pcSet helpers. Those helpers touch the field directly
 * when no StateManager is attached, and otherwise notify the manager first. Each field has a fixed
 * number (0–9, the position in pcFieldNames plus pcInheritedFieldCount), and the replace, provide,
 * copy and accessor methods all use it, so the tables and switches must stay aligned. readExternal
 * must consume exactly what writeExternal produces, in the same order: unmanaged hook data,
 * detached state, a state-manager slot, then the ten fields.
 */
package com.elronor.collaboration.transport.x400;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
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
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Abstract object representing a single MTA or MTA group.
 * A single connection information record in the database represents either
 * a single MTA (a host/port/tsap pair), or a group of MTAs (identified by an ORAddress).
 */
@Entity
@Table(name="X400MessageTransferAgents")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = {"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"},
        justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class MessageTransferAgent
        extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable {

    protected static final String IS_LOCAL_ATTR = "isLocal";



    // Primary key, field number 3. Only its getter is public, and pcCopyKeyFieldsFromObjectId
    // fills it from a LongId.
    @Id
    @Column(name="OID")
    @GeneratedValue
    long jpaId;
    // Version column, field number 4. pcGetVersion returns it boxed when unmanaged, and a nonzero
    // value makes pcIsDetached report TRUE.
    @Version
    @Column(name="JdoVersion")
    int jpaVersion;

    /**
     * Is this MTA a local MTA.
     */
    @Column(name="IsLocal")
    protected boolean isLocal;

    /**
     * Name of this MTA.
     */
    @Column(name="Name")
    protected String name;

    /**
     * TSAP for this MTA.
     */
    @Column(name="TSAP")
    protected String tsap;

    /**
     * Common name for MTA group records
     */
    @Column(name="CN")
    protected String cn;

    /**
     * Administration domain for MTA group records
     */
    @Column(name="ADMD")
    protected String admd;

    /**
     * Private domain for MTA group records.
     */
    @Column(name="PRMD")
    protected String prmd;

    /**
     * Optional name of organization for original address in MTA group records.
     */
    @Column(name="MTAOrganization")
    protected String organization;

    /**
     * Optional name of organization unit for original address in MTA group records.
     */
    @Column(name="OrganizationUnit1")
    protected String organizationUnit1;

    /**
     * Protected constructor.  Sets the local flag.
     * Only subclasses can use new to instantiate the object.
     */
    protected MessageTransferAgent(final boolean local) {
        // The superclass is initialised before the flag is assigned.
        super();
        // Writes the field directly rather than through pcSetisLocal; no StateManager can be
        // attached yet, because pcStateManager starts out null.
        this.isLocal = local;
    }

    /**
     * Get the ID (OID) of this record.
     */
    public long getJpaId() {
        // Reads through pcGetjpaId, so an attached manager is told about the access before the
        // value is returned.
        return pcGetjpaId(this);
    }

    /**
     * Get the (JdoVersion) of this record.
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * Iterate over the fields of this object and set equivalent
     * values in the toCopy object.
     * @param toCopy Object to fill in with this object's values.
     */
    @Override
    public void copyInto(final Object toCopy) {
        // A null target turns the copy into a no-op rather than an exception.
        if (toCopy == null) {
            return;
        }

        // A target that is not a MessageTransferAgent fails here with ClassCastException, before
        // any field is written.
        final MessageTransferAgent theCopy = (MessageTransferAgent) toCopy;
        // Copies only the eight data fields; jpaId and jpaVersion are left untouched, so the
        // target keeps its own identity and version. The pcSet helpers are called on the target,
        // so if it is managed, its own StateManager sees each change.
        pcSetisLocal(theCopy, pcGetisLocal(this));
        pcSetname(theCopy, pcGetname(this));
        pcSettsap(theCopy, pcGettsap(this));
        pcSetcn(theCopy, pcGetcn(this));
        pcSetadmd(theCopy, pcGetadmd(this));
        pcSetprmd(theCopy, pcGetprmd(this));
        pcSetorganization(theCopy, pcGetorganization(this));
        pcSetorganizationUnit1(theCopy, pcGetorganizationUnit1(this));
    }

    /**
     * Get the name of the entry.
     */
    public String getName() {
        return pcGetname(this);
    }

    /**
     * Sets name of the entry.
     */
    public void setName(final String name) {
        // Routes through pcSetname, so on a managed instance the new value goes to the
        // StateManager instead of being written here.
        pcSetname(this, name);
    }

    /**
     * Returns whether or not this is the local MTA.
     */
    public boolean isLocal() {
        return pcGetisLocal(this);
    }

    /**
     * Sets the isLocal flag;
     */
    public void setLocal(final boolean local) {
        // Same pattern as the other setters: unmanaged writes go straight to the field, managed
        // ones go through settingBooleanField.
        pcSetisLocal(this, local);
    }

    /**
     * Get the TSAP of the entry.
     */
    public String getTsap() {
        return pcGettsap(this);
    }

    /**
     * Sets TSAP of the entry.
     */
    public void setTsap(final String tsap) {
        pcSettsap(this, tsap);
    }

    /**
     * Get the cn of the entry.
     */
    public String getCn() {
        return pcGetcn(this);
    }

    /**
     * Sets cn of the entry.
     */
    public void setCn(final String cn) {
        pcSetcn(this, cn);
    }

    /**
     * Get the admd of the entry.
     */
    public String getAdmd() {
        return pcGetadmd(this);
    }

    /**
     * Sets admd of the entry.
     */
    public void setAdmd(final String admd) {
        pcSetadmd(this, admd);
    }

    /**
     * Get the prmd of the entry.
     */
    public String getPrmd() {
        return pcGetprmd(this);
    }

    /**
     * Sets the prmd of the entry.
     */
    public void setPrmd(final String prmd) {
        pcSetprmd(this, prmd);
    }

    /**
     * Gets the organization of the entry.
     */
    public String getOrganization() {
        return pcGetorganization(this);
    }

    /**
     * Sets organization of the entry.
     */
    public void setOrganization(final String organization) {
        pcSetorganization(this, organization);
    }

    /**
     * Gets the organizationUnit1 of the entry.
     */
    public String getOrganizationUnit1() {
        return pcGetorganizationUnit1(this);
    }

    /**
     * Sets the organizationUnit1 of the entry.
     */
    public void setOrganizationUnit1(final String organizationUnit1) {
        pcSetorganizationUnit1(this, organizationUnit1);
    }

    /**
     * Compares this MessageTransferAgent object to <code>obj</code> and
     * returns a boolean indicating if they are equal.
     * <p>
     * @param obj   The object against which this should be
     *              compared.
     *
     * @return  True if they are equal, false if they are not.
     */
    @Override
    public boolean equals(final Object obj) {
        // Equality covers the same eight data fields as hashCode and ignores jpaId and jpaVersion,
        // so two stored rows with different OIDs but identical values compare equal.
        if (this == obj) {
            return true;
        }

        // instanceof accepts any subclass, so instances of two different subclasses with the same
        // field values are equal.
        if (!(obj instanceof MessageTransferAgent)) {
            return false;
        }

        final MessageTransferAgent messageTransferAgent = (MessageTransferAgent) obj;

        // The flag is compared first, the cheapest check, so a local and a non-local record differ
        // without any string comparisons.
        if (!(pcGetisLocal(this) == pcGetisLocal(messageTransferAgent))) {
            return false;
        }
        // Null-safe comparison: two nulls are equal, one null and one value are not, and two
        // values are compared with String.equals.
        if (!(pcGetadmd(this) != null ? pcGetadmd(this).equals(pcGetadmd(messageTransferAgent)) : pcGetadmd(messageTransferAgent) == null)) {
            return false;
        }

        if (!(pcGetcn(this) != null ? pcGetcn(this).equals(pcGetcn(messageTransferAgent)) : pcGetcn(messageTransferAgent) == null)) {
            return false;
        }

        if (!(pcGetname(this) != null ? pcGetname(this).equals(pcGetname(messageTransferAgent)) : pcGetname(messageTransferAgent) == null)) {
            return false;
        }

        if (!(pcGetorganization(this) != null ? pcGetorganization(this).equals(pcGetorganization(messageTransferAgent)) : pcGetorganization(messageTransferAgent) == null)) {
            return false;
        }

        if (!(pcGetorganizationUnit1(this) != null ? pcGetorganizationUnit1(this).equals(pcGetorganizationUnit1(messageTransferAgent)) : pcGetorganizationUnit1(messageTransferAgent) == null)) {
            return false;
        }

        if (!(pcGetprmd(this) != null ? pcGetprmd(this).equals(pcGetprmd(messageTransferAgent)) : pcGetprmd(messageTransferAgent) == null)) {
            return false;
        }

        if (!(pcGettsap(this) != null ? pcGettsap(this).equals(pcGettsap(messageTransferAgent)) : pcGettsap(messageTransferAgent) == null)) {
            return false;
        }

        return true;
    }

    /**
     * Returns the hashcode for MessageTransferAgent object.
     * <p>
     * @return  The hashcode for this object.
     */
    @Override
    public int hashCode() {
        int result;
        // Starts at 1 for a local MTA and 0 otherwise, then folds in each string as
        // result*31+hash, with null counting as 0. A local record with all seven strings null
        // gives 31^7, which wraps in int arithmetic to 1742810335; a non-local all-null record
        // gives 0.
        result = (pcGetisLocal(this) ? 1 : 0);
        result = 31 * result + (pcGetname(this) != null ? pcGetname(this).hashCode() : 0);
        result = 31 * result + (pcGettsap(this) != null ? pcGettsap(this).hashCode() : 0);
        result = 31 * result + (pcGetcn(this) != null ? pcGetcn(this).hashCode() : 0);
        result = 31 * result + (pcGetadmd(this) != null ? pcGetadmd(this).hashCode() : 0);
        result = 31 * result + (pcGetprmd(this) != null ? pcGetprmd(this).hashCode() : 0);
        result = 31 * result + (pcGetorganization(this) != null ? pcGetorganization(this).hashCode() : 0);
        result = 31 * result + (pcGetorganizationUnit1(this) != null ? pcGetorganizationUnit1(this).hashCode() : 0);
        return result;
    }


// With zero inherited fields, absolute field numbers equal the local indices 0–9 used in every
// switch and accessor.
private static int pcInheritedFieldCount = 0;
	
	// Cached String class, filled on first use by the ternaries in pcFieldTypes.
	static java.lang.Class stringClass;

	// Cached class object for this type, filled lazily and reused for registration and for
	// building LongId object ids.
	static java.lang.Class messageTransferAgentClass;

	// Names are in alphabetical order, and each position is that field's number everywhere else in
	// the class. Inserting or reordering an entry shifts every case label and accessor index.
	private static String[] pcFieldNames = {
		"admd",
		"cn",
		"isLocal",
		"jpaId",
		"jpaVersion",
		"name",
		"organization",
		"organizationUnit1",
		"prmd",
		"tsap"
	};
	// Parallel to pcFieldNames: entry i is the declared type of field i, with primitives given by
	// their TYPE constants.
	private static Class[] pcFieldTypes = {
		(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
		(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
		Boolean.TYPE,
		Long.TYPE,
		Integer.TYPE,
		(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
		(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
		(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
		(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
		(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))
	};
	// Parallel to pcFieldNames, one flag byte per field, and passed unchanged to PCRegistry.
	private static byte[] pcFieldFlags = {
		26,
		26,
		26,
		26,
		21,
		26,
		26,
		26,
		26,
		26
	};
	// Never assigned here, so it is registered as null, meaning no persistence-capable superclass.
	private static java.lang.Class pcPCSuperclass;

	static {
		// Runs once at class load and publishes the name, type and flag tables under the alias
		// MessageTransferAgent. It must come after the three array initialisers, which Java runs
		// in textual order.
		PCRegistry.register(
			(messageTransferAgentClass != null)?messageTransferAgentClass:(messageTransferAgentClass = loadClass("com.elronor.collaboration.transport.x400.MessageTransferAgent")),
			pcFieldNames,
			pcFieldTypes,
			pcFieldFlags,
			pcPCSuperclass,
			"MessageTransferAgent",
			null
			);
	}

	// Set whenever the version is assigned, by the unmanaged pcSetjpaVersion or by pcReplaceField
	// case 4. pcIsDetached uses it to detect a version of 0 that was deliberately set.
	protected transient boolean pcVersionInit;

	// Null while the instance is unmanaged; every pc* helper checks it and falls back to plain
	// field access.
	protected transient StateManager pcStateManager;

	// Leaves every field at its default (isLocal false, strings null, id and version 0);
	// readExternal then overwrites them all.
	public MessageTransferAgent() {
	}

	// Converts the checked ClassNotFoundException into an Error, so the lookup can be used inside
	// static field initialisers that cannot throw checked exceptions.
	static Class loadClass(String s) { //forName throws ClassNotFoundException
		try {
			return(java.lang.Class.forName(s));
		}
		catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	// Resets all ten managed fields to their Java defaults; pcVersionInit and the detached state
	// are not touched.
	protected void pcClearFields() {
		admd = null;
		cn = null;
		isLocal = false;
		jpaId = 0;
		jpaVersion = 0;
		name = null;
		organization = null;
		organizationUnit1 = null;
		prmd = null;
		tsap = null;
	}

	// Always throws UserException; this type is abstract, so there is no instance to create
	// through this route.
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object pcObjectId, boolean pcClear) {
		throw new UserException();
	}
	
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean pcClear) {
		throw new UserException();
	}
	
	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	
	// Must equal the length of pcFieldNames; the switches accept exactly the numbers 0 to 9.
	protected static int pcGetManagedFieldCount() {
		return 10;
	}
	
	public void pcReplaceField(int pcManagedField) {
		// Converts an absolute field number to a local index. Negative results are rejected here
		// and numbers above 9 by the default case. For example, 4 loads jpaVersion through
		// replaceIntField.
		int pcInheritedField = pcManagedField - pcInheritedFieldCount;
		if (pcInheritedField < 0)
			throw new IllegalArgumentException();
		switch (pcInheritedField) {
			case 0:
				admd = pcStateManager.replaceStringField(this, pcManagedField);
				return;
			case 1:
				cn = pcStateManager.replaceStringField(this, pcManagedField);
				return;
			case 2:
				isLocal = pcStateManager.replaceBooleanField(this, pcManagedField);
				return;
			case 3:
				jpaId = pcStateManager.replaceLongField(this, pcManagedField);
				return;
			case 4:
				jpaVersion = pcStateManager.replaceIntField(this, pcManagedField);
				// Records that the version now holds a value supplied by the manager, which
				// pcIsDetached checks later.
				pcVersionInit = true;
				return;
			case 5:
				name = pcStateManager.replaceStringField(this, pcManagedField);
				return;
			case 6:
				organization = pcStateManager.replaceStringField(this, pcManagedField);
				return;
			case 7:
				organizationUnit1 = pcStateManager.replaceStringField(this, pcManagedField);
				return;
			case 8:
				prmd = pcStateManager.replaceStringField(this, pcManagedField);
				return;
			case 9:
				tsap = pcStateManager.replaceStringField(this, pcManagedField);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}
	
	public void pcReplaceFields(int[] pcManagedFields) {
		// Replaces the fields in array order; an empty array does nothing, and any bad number
		// aborts partway with earlier fields already replaced.
		for (int i = 0; i < pcManagedFields.length; i++)
			pcReplaceField(pcManagedFields[i]);
	}
	
	public void pcProvideField(int pcManagedField) {
		// Mirror of pcReplaceField: it pushes the current raw value to the manager without calling
		// accessingField, using the same numbering and the same rejection of bad numbers.
		int pcInheritedField = pcManagedField - pcInheritedFieldCount;
		if (pcInheritedField < 0)
			throw new IllegalArgumentException();
		switch (pcInheritedField) {
			case 0:
				pcStateManager.providedStringField(this, pcManagedField, admd);
				return;
			case 1:
				pcStateManager.providedStringField(this, pcManagedField, cn);
				return;
			case 2:
				pcStateManager.providedBooleanField(this, pcManagedField, isLocal);
				return;
			case 3:
				pcStateManager.providedLongField(this, pcManagedField, jpaId);
				return;
			case 4:
				pcStateManager.providedIntField(this, pcManagedField, jpaVersion);
				return;
			case 5:
				pcStateManager.providedStringField(this, pcManagedField, name);
				return;
			case 6:
				pcStateManager.providedStringField(this, pcManagedField, organization);
				return;
			case 7:
				pcStateManager.providedStringField(this, pcManagedField, organizationUnit1);
				return;
			case 8:
				pcStateManager.providedStringField(this, pcManagedField, prmd);
				return;
			case 9:
				pcStateManager.providedStringField(this, pcManagedField, tsap);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}
	
	public void pcProvideFields(int[] pcManagedFields) {
		for (int i = 0; i < pcManagedFields.length; i++)
			pcProvideField(pcManagedFields[i]);
	}
	
	// Copies the raw field from pcCopy into this instance, bypassing the setter helpers, so no
	// change notification is sent.
	protected void pcCopyField(MessageTransferAgent pcCopy,int pcManagedField) {
		int pcInheritedField = pcManagedField - pcInheritedFieldCount;
		if (pcInheritedField < 0)
			throw new IllegalArgumentException();
		switch (pcInheritedField) {
			case 0:
				admd = pcCopy.admd;
				return;
			case 1:
				cn = pcCopy.cn;
				return;
			case 2:
				isLocal = pcCopy.isLocal;
				return;
			case 3:
				jpaId = pcCopy.jpaId;
				return;
			case 4:
				jpaVersion = pcCopy.jpaVersion;
				return;
			case 5:
				name = pcCopy.name;
				return;
			case 6:
				organization = pcCopy.organization;
				return;
			case 7:
				organizationUnit1 = pcCopy.organizationUnit1;
				return;
			case 8:
				prmd = pcCopy.prmd;
				return;
			case 9:
				tsap = pcCopy.tsap;
				return;
			default:
				throw new IllegalArgumentException();
		}
	}
	
	public void pcCopyFields(Object pcOther, int[] pcManagedFields) {
		MessageTransferAgent pcCopy = (MessageTransferAgent) pcOther;
		// Both objects must share the same manager (IllegalArgumentException otherwise), and that
		// manager must not be null (IllegalStateException), so two unmanaged instances also fail.
		if (pcCopy.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < pcManagedFields.length; i++)
			pcCopyField(pcCopy, pcManagedFields[i]);
	}
	
	// With no manager there is no context, so it returns null; the following status queries
	// likewise default to null or false when unmanaged.
	public Object pcGetGenericContext() {
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.getGenericContext();
	}
	
	@Override
	public Object pcFetchObjectId() {
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.fetchObjectId();
	}
	
	@Override
	public boolean pcIsDeleted() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isDeleted();
	}
	
	public boolean pcIsDirty() {
		if (pcStateManager == null)
			return false;
		else {
			// Works on a local copy of the manager, so both calls use the same object even if
			// pcReplaceStateManager swaps the field in between.
			StateManager pcStateManager = this.pcStateManager;
			// Lets the library run its dirty check before the flag is read, so isDirty reflects
			// the latest state.
			RedefinitionHelper.dirtyCheck(pcStateManager);
			return pcStateManager.isDirty();
		}
	}
	
	public boolean pcIsNew() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isNew();
	}
	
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
	
	public boolean pcSerializing () {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.serializing();
	}
	
	// Marking a field dirty on an unmanaged instance is silently ignored.
	public void pcDirty(String pcFieldName) {
		if (pcStateManager == null)
			return;
		else
			pcStateManager.dirty(pcFieldName);
	}
	
	@Override
	public StateManager pcGetStateManager() {
		return pcStateManager;
	}
	
	// Unmanaged instances report their own column value boxed as an Integer; managed ones defer to
	// the manager.
	public Object pcGetVersion() {
		if (pcStateManager == null)
			return new Integer(jpaVersion);
		else
			return pcStateManager.getVersion();
	}
	
	// Synchronized so that two callers cannot both see a null manager and install competing ones.
	// When a manager is already attached, that manager's replaceStateManager decides what ends up
	// stored.
	public synchronized void pcReplaceStateManager(StateManager sm)
		throws SecurityException {
		if (pcStateManager != null)
			pcStateManager = pcStateManager.replaceStateManager(sm);
		else
			pcStateManager = sm;
	}
	
	// Both forms of copying key fields into an object id always throw InternalException.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier pcFieldSupplier, Object pcObjectId) {
		throw new InternalException();
	}
	
	public void pcCopyKeyFieldsToObjectId(Object pcObjectId) {
		throw new InternalException();
	}
	
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer pcFieldConsumer, Object pcObjectId) {
		// Expects a LongId; its id is stored through the consumer as field 3 (jpaId). Any other id
		// type fails with ClassCastException.
		LongId oid = (LongId) pcObjectId;
		pcFieldConsumer.storeLongField(3 + pcInheritedFieldCount, oid.getId());
	}
	
	public void pcCopyKeyFieldsFromObjectId(Object pcObjectId) {
		// Writes jpaId directly, bypassing pcSetjpaId, so an attached manager gets no
		// notification.
		jpaId = ((LongId) pcObjectId).getId();
	}
	
	// Builds an id for this class from a string key; a non-String argument throws
	// ClassCastException.
	public Object pcNewObjectIdInstance(Object pcKeyAsString) {
		return new LongId(
			((messageTransferAgentClass != null)?messageTransferAgentClass:(messageTransferAgentClass = loadClass("com.elronor.collaboration.transport.x400.MessageTransferAgent"))),
			(String) pcKeyAsString);
	}
	
	public Object pcNewObjectIdInstance() {
		// Uses the raw jpaId without notifying the manager, so an id that has not been loaded yet
		// appears as 0.
		return new LongId(
			((messageTransferAgentClass != null)?messageTransferAgentClass:(messageTransferAgentClass = loadClass("com.elronor.collaboration.transport.x400.MessageTransferAgent"))),jpaId);
	}
	
	// Typical getter helper: an unmanaged instance returns the field directly, while a managed one
	// first calls accessingField with the field number, so the manager can act before the value is
	// read.
	protected static final String pcGetadmd(MessageTransferAgent pcMessageTransferAgent) {
		if (pcMessageTransferAgent.pcStateManager == null)
			return pcMessageTransferAgent.admd;
		pcMessageTransferAgent.pcStateManager.accessingField(0 + pcInheritedFieldCount);
		return pcMessageTransferAgent.admd;
	}
	
	protected static final void pcSetadmd(MessageTransferAgent pcMessageTransferAgent, String newadmd) {
		if (pcMessageTransferAgent.pcStateManager == null) {
			pcMessageTransferAgent.admd = newadmd;
			return;
		} else {
			// Typical setter helper: the manager receives the field number, old value and new
			// value instead of the field being written here. An unmanaged instance simply stores
			// the new value.
			pcMessageTransferAgent.pcStateManager.settingStringField(pcMessageTransferAgent, 0 + pcInheritedFieldCount, pcMessageTransferAgent.admd, newadmd, 0);
			return;
		}
	}
	
	protected static final String pcGetcn(MessageTransferAgent pcMessageTransferAgent) {
		if (pcMessageTransferAgent.pcStateManager == null)
			return pcMessageTransferAgent.cn;
		pcMessageTransferAgent.pcStateManager.accessingField(1 + pcInheritedFieldCount);
		return pcMessageTransferAgent.cn;
	}
	
	protected static final void pcSetcn(MessageTransferAgent pcMessageTransferAgent, String newcn) {
		if (pcMessageTransferAgent.pcStateManager == null) {
			pcMessageTransferAgent.cn = newcn;
			return;
		} else {
			pcMessageTransferAgent.pcStateManager.settingStringField(pcMessageTransferAgent, 1 + pcInheritedFieldCount, pcMessageTransferAgent.cn, newcn, 0);
			return;
		}
	}
	
	protected static final boolean pcGetisLocal(MessageTransferAgent pcMessageTransferAgent) {
		if (pcMessageTransferAgent.pcStateManager == null)
			return pcMessageTransferAgent.isLocal;
		// Field number 2 is the isLocal slot in pcFieldNames; the number passed must match the
		// case used in pcReplaceField.
		pcMessageTransferAgent.pcStateManager.accessingField(2 + pcInheritedFieldCount);
		return pcMessageTransferAgent.isLocal;
	}
	
	protected static final void pcSetisLocal(MessageTransferAgent pcMessageTransferAgent, boolean newisLocal) {
		if (pcMessageTransferAgent.pcStateManager == null) {
			pcMessageTransferAgent.isLocal = newisLocal;
			return;
		} else {
			pcMessageTransferAgent.pcStateManager.settingBooleanField(pcMessageTransferAgent, 2 + pcInheritedFieldCount, pcMessageTransferAgent.isLocal, newisLocal, 0);
			return;
		}
	}
	
	// Private, because identity and version are only exposed read-only through getJpaId and
	// getJpaVersion.
	private static final long pcGetjpaId(MessageTransferAgent pcMessageTransferAgent) {
		if (pcMessageTransferAgent.pcStateManager == null)
			return pcMessageTransferAgent.jpaId;
		pcMessageTransferAgent.pcStateManager.accessingField(3 + pcInheritedFieldCount);
		return pcMessageTransferAgent.jpaId;
	}
	
	private static final void pcSetjpaId(MessageTransferAgent pcMessageTransferAgent, long newjpaId) {
		if (pcMessageTransferAgent.pcStateManager == null) {
			pcMessageTransferAgent.jpaId = newjpaId;
			return;
		} else {
			pcMessageTransferAgent.pcStateManager.settingLongField(pcMessageTransferAgent, 3 + pcInheritedFieldCount, pcMessageTransferAgent.jpaId, newjpaId, 0);
			return;
		}
	}
	
	private static final int pcGetjpaVersion(MessageTransferAgent pcMessageTransferAgent) {
		if (pcMessageTransferAgent.pcStateManager == null)
			return pcMessageTransferAgent.jpaVersion;
		pcMessageTransferAgent.pcStateManager.accessingField(4 + pcInheritedFieldCount);
		return pcMessageTransferAgent.jpaVersion;
	}
	
	private static final void pcSetjpaVersion(MessageTransferAgent pcMessageTransferAgent, int newjpaVersion) {
		if (pcMessageTransferAgent.pcStateManager == null) {
			pcMessageTransferAgent.jpaVersion = newjpaVersion;
			// Marks the version as set, so pcIsDetached returns TRUE even if the assigned value is
			// 0.
			pcMessageTransferAgent.pcVersionInit = true;
			return;
		} else {
			pcMessageTransferAgent.pcStateManager.settingIntField(pcMessageTransferAgent, 4 + pcInheritedFieldCount, pcMessageTransferAgent.jpaVersion, newjpaVersion, 0);
			return;
		}
	}
	
	protected static final String pcGetname(MessageTransferAgent pcMessageTransferAgent) {
		if (pcMessageTransferAgent.pcStateManager == null)
			return pcMessageTransferAgent.name;
		// Field number 5 is name, the sixth entry alphabetically; every helper's hard-coded index
		// follows the same table.
		pcMessageTransferAgent.pcStateManager.accessingField(5 + pcInheritedFieldCount);
		return pcMessageTransferAgent.name;
	}
	
	protected static final void pcSetname(MessageTransferAgent pcMessageTransferAgent, String newname) {
		if (pcMessageTransferAgent.pcStateManager == null) {
			pcMessageTransferAgent.name = newname;
			return;
		} else {
			pcMessageTransferAgent.pcStateManager.settingStringField(pcMessageTransferAgent, 5 + pcInheritedFieldCount, pcMessageTransferAgent.name, newname, 0);
			return;
		}
	}
	
	protected static final String pcGetorganization(MessageTransferAgent pcMessageTransferAgent) {
		if (pcMessageTransferAgent.pcStateManager == null)
			return pcMessageTransferAgent.organization;
		pcMessageTransferAgent.pcStateManager.accessingField(6 + pcInheritedFieldCount);
		return pcMessageTransferAgent.organization;
	}
	
	protected static final void pcSetorganization(MessageTransferAgent pcMessageTransferAgent, String neworganization) {
		if (pcMessageTransferAgent.pcStateManager == null) {
			pcMessageTransferAgent.organization = neworganization;
			return;
		} else {
			pcMessageTransferAgent.pcStateManager.settingStringField(pcMessageTransferAgent, 6 + pcInheritedFieldCount, pcMessageTransferAgent.organization, neworganization, 0);
			return;
		}
	}
	
	protected static final String pcGetorganizationUnit1(MessageTransferAgent pcMessageTransferAgent) {
		if (pcMessageTransferAgent.pcStateManager == null)
			return pcMessageTransferAgent.organizationUnit1;
		pcMessageTransferAgent.pcStateManager.accessingField(7 + pcInheritedFieldCount);
		return pcMessageTransferAgent.organizationUnit1;
	}
	
	protected static final void pcSetorganizationUnit1(MessageTransferAgent pcMessageTransferAgent, String neworganizationUnit1) {
		if (pcMessageTransferAgent.pcStateManager == null) {
			pcMessageTransferAgent.organizationUnit1 = neworganizationUnit1;
			return;
		} else {
			pcMessageTransferAgent.pcStateManager.settingStringField(pcMessageTransferAgent, 7 + pcInheritedFieldCount, pcMessageTransferAgent.organizationUnit1, neworganizationUnit1, 0);
			return;
		}
	}
	
	protected static final String pcGetprmd(MessageTransferAgent pcMessageTransferAgent) {
		if (pcMessageTransferAgent.pcStateManager == null)
			return pcMessageTransferAgent.prmd;
		pcMessageTransferAgent.pcStateManager.accessingField(8 + pcInheritedFieldCount);
		return pcMessageTransferAgent.prmd;
	}
	
	protected static final void pcSetprmd(MessageTransferAgent pcMessageTransferAgent, String newprmd) {
		if (pcMessageTransferAgent.pcStateManager == null) {
			pcMessageTransferAgent.prmd = newprmd;
			return;
		} else {
			pcMessageTransferAgent.pcStateManager.settingStringField(pcMessageTransferAgent, 8 + pcInheritedFieldCount, pcMessageTransferAgent.prmd, newprmd, 0);
			return;
		}
	}
	
	protected static final String pcGettsap(MessageTransferAgent pcMessageTransferAgent) {
		if (pcMessageTransferAgent.pcStateManager == null)
			return pcMessageTransferAgent.tsap;
		// The last field, number 9 (tsap); pcGetManagedFieldCount returns one more than this
		// index.
		pcMessageTransferAgent.pcStateManager.accessingField(9 + pcInheritedFieldCount);
		return pcMessageTransferAgent.tsap;
	}
	
	protected static final void pcSettsap(MessageTransferAgent pcMessageTransferAgent, String newtsap) {
		if (pcMessageTransferAgent.pcStateManager == null) {
			pcMessageTransferAgent.tsap = newtsap;
			return;
		} else {
			pcMessageTransferAgent.pcStateManager.settingStringField(pcMessageTransferAgent, 9 + pcInheritedFieldCount, pcMessageTransferAgent.tsap, newtsap, 0);
			return;
		}
	}

    // Holds whatever detached state the runtime attaches; it is transient, so readExternal and
    // writeExternal carry it explicitly.
    private transient Object pcDetachedState;

	// Decides in order: a managed instance asks its manager; otherwise real detached state (not
	// the DESERIALIZED marker) means TRUE, then a nonzero version, then a version that was
	// explicitly set. If none apply, it returns null, meaning undetermined. A fresh unmanaged
	// object with version 0 gives null, while a deserialized one with version 3 gives TRUE.
	public Boolean pcIsDetached() {
		if (pcStateManager != null)
			return (pcStateManager.isDetached())
				? Boolean.TRUE
				: Boolean.FALSE;
		else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
			return Boolean.TRUE;
		else if (jpaVersion != 0)
			return Boolean.TRUE;
		else if (pcVersionInit)
			return Boolean.TRUE;
		else
			return null;
	}
	
	public Object pcGetDetachedState() {
		return (pcDetachedState);
	}
	
	public void pcSetDetachedState(Object detachedState) {
		pcDetachedState = detachedState;
	}
	
	@Override
	public void readExternal(ObjectInput in) 
		throws IOException, ClassNotFoundException {
		// The read order must match writeExternal exactly: the hook, detached state, manager slot,
		// then fields alphabetically.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		// Installs the deserialized manager through the synchronized replacement path; when
		// writeExternal ran unmanaged, this slot holds null.
		pcReplaceStateManager((StateManager) in.readObject());
	// The fields are assigned raw, bypassing the setter helpers, so no manager is notified while
	// the object is being rebuilt.
	admd = (String) in.readObject();
	cn = (String) in.readObject();
	isLocal = in.readBoolean();
	jpaId = in.readLong();
	jpaVersion = in.readInt();
	name = (String) in.readObject();
	organization = (String) in.readObject();
	organizationUnit1 = (String) in.readObject();
	prmd = (String) in.readObject();
	tsap = (String) in.readObject();
	}
	
	// Empty here; an override must read exactly the bytes its pcWriteUnmanaged counterpart writes,
	// because it runs first.
	protected void pcReadUnmanaged(ObjectInput in)
		throws IOException, ClassNotFoundException {
	}
	
	@Override
	public void writeExternal(ObjectOutput out) 
		throws IOException {
		pcWriteUnmanaged(out);
		// When managed, writeDetached may serialize everything itself and return true, skipping
		// the field writes below. When it returns false, the fields are still written.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			// Unmanaged: writes the detached state, then a null placeholder for the manager,
			// keeping the layout readExternal expects.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
	// Fields go out in alphabetical field-number order, using the same primitive or object calls
	// that readExternal reads back.
	out.writeObject(admd);
	out.writeObject(cn);
	out.writeBoolean(isLocal);
	out.writeLong(jpaId);
	out.writeInt(jpaVersion);
	out.writeObject(name);
	out.writeObject(organization);
	out.writeObject(organizationUnit1);
	out.writeObject(prmd);
	out.writeObject(tsap);
	}

	// Empty counterpart of pcReadUnmanaged; whatever an override writes here comes before the
	// detached state.
	protected void pcWriteUnmanaged(ObjectOutput o)
		throws IOException {
	}
}
