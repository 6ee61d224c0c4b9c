package com.elronor.collaboration.agreements;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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
 * <p>
 * This class is the data class for GroupingAgreements in the Collaboration
 * Database. A GroupingAgreement exists as a generic lump of data on a CPP or
 * CPA. The data stored in the lump of data is specific to an AgreementStandard.
 * </p>
 *
 */
@Entity
@Table(name = "GroupingAgreements")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these are OpenJpa findbug errors")
public abstract class GroupingAgreement extends AbstractPersistableObject implements
	Copyable, PersistenceCapable, Externalizable {
    /**
     * ID of agreement
     */
    // TODO: Investigate direct access class so fields don't have to be public/
    // visible to other classes in package
    @Id
    @Column(name = "OID")
    @GeneratedValue
    long jpaId;
    // Version used for optimistic locking. A non-zero value also makes pcIsDetached report
    // detached when no state manager is present.
    @Version
    @Column(name = "JdoVersion")
    int jpaVersion;

    /**
     * Agreement for which this grouping is a part.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    // TODO: Can it cascade persistence? - FindBugs complaining about it.
    @JoinColumn(name = "OwningAgreementStandardOID")
    AgreementStandard owningAgreementStandard;

    /**
     * User defined name
     */
    @Column(name = "Name")
    String name;

    /**
     * Standard this conforms too.
     */
    @Column(name = "StandardFormat")
    String standard;

    /**
     * Type of this
     */
    @Column(name = "Type")
    String type;

    /**
     * Sequence number for this.
     */
    // TODO: Find out how to remove sequence from GroupingAgreement
    @SuppressWarnings("unused")
    @Column(insertable = false, updatable = false, name = "Sequence")
    int sequence;

    /**
     * Constructs GroupingAgreement.
     */
    public GroupingAgreement() {
	// A no-argument constructor is required for JPA to instantiate subclasses.
	super();
    }

    /**
     * Constructrs a GroupingAgreement.
     * 
     * @param name
     *            The name for this grouping
     * @param collaborationStandard
     *            The standard this grouping conforms too.
     * @param type
     *            The type of this Grouping.
     */
    public GroupingAgreement(String name, String collaborationStandard,
	    String type) {
	// A new object has no state manager yet, so direct assignment matches what the setters would
	// do.
	this.name = name;
	this.standard = collaborationStandard;
	this.type = type;
    }

    /**
     * @return The hash code for the grouping id.
     */
    public abstract int getGroupingIdHashCode();

    /**
     * @return jpaId for this.
     */
    public long getJpaId() {
	// Reads go through the static accessor, so a managed instance reports each access to its state
	// manager.
	return pcGetjpaId(this);
    }

    /**
     * @return The jpa version number of this agreement.
     */
    public int getJpaVersion() {
	return pcGetjpaVersion(this);
    }

    /***
     * @return The user defined name of this
     */
    public String getName() {
	return pcGetname(this);
    }

    /**
     * Sets the name of of this.
     * 
     * @param aName
     *            The name of this grouping
     */
    public void setName(String aName) {
	pcSetname(this, aName);
    }

    /**
     * @return The standard that this conforms too.
     */
    public String getStandard() {
	return pcGetstandard(this);
    }

    /**
     * Sets the standard that this conforms too.
     * 
     * @param aCollaborationStandard
     *            The standard that this conforms too.
     */
    public void setStandard(String aCollaborationStandard) {
	pcSetstandard(this, aCollaborationStandard);
    }

    /**
     * @return The type of this grouping.
     */
    public String getType() {
	return pcGettype(this);
    }

    /**
     * Sets the type of this grouping.
     * 
     * @param aType
     *            The type of this grouping.
     */
    public void setType(String aType) {
	pcSettype(this, aType);
    }

    /**
     * @return The agreement for which this group is apart of.
     */
    public AgreementStandard getOwningAgreementStandard() {
	return pcGetowningAgreementStandard(this);
    }

    /**
     * Sets the agreement for which this group is a part of.
     * 
     * @param anAgreementStandard
     *            The agreement standard
     */
    public void setOwningAgreementStandard(
	    AgreementStandard anAgreementStandard) {
	pcSetowningAgreementStandard(this, anAgreementStandard);
    }

    /**
     * @return true if this can be used. Meaning if it can be directly used by
     *         AgreementStandard.
     */
    public boolean isComplete() {
	// The base class always reports complete. Subclasses may override this to report an unusable
	// grouping.
	return true;
    }

    /**
     * Implements interface Copyable
     */
    public void copyInto(Object anObject) {
	// A null target is silently ignored.
	if (anObject == null) {
	    return;
	}

	// A target that is not a GroupingAgreement throws ClassCastException. Values are set through
	// the target's setters, so its state manager sees the changes. Id, version and sequence are
	// not copied. The owning standard reference is shared, not duplicated.
	GroupingAgreement theCopy = (GroupingAgreement) anObject;
	pcSetname(theCopy, pcGetname(this));
	pcSetstandard(theCopy, pcGetstandard(this));
	pcSettype(theCopy, pcGettype(this));
	pcSetowningAgreementStandard(theCopy,
		pcGetowningAgreementStandard(this));
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
	// Uses the public getters, so a managed instance notifies its state manager for each value.
	StringBuffer result = new StringBuffer();
	result.append("Grouping Agreement Name:" + this.getName());
	result.append(" Type:" + this.getType());
	result.append(" Standard:" + this.getStandard());
	result.append(" Complete" + this.isComplete());
	return result.toString();

    }

    /**
     * States the version this class's pcEnhancement complies with.
     * 
     * @return The version this class's pcEnhancement complies with.
     */
    public int pcGetEnhancementContractVersion() {
	return 2;
    }

    /**
     * <p>
     * Loads class from given name.
     * </p>
     * 
     * @param className
     *            Class name to load
     * @return The class object matching given className
     */
    static Class loadClass(String className) {
	// The checked exception is turned into an error, so field initializers and the static block
	// can call this without a try block.
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    /**
     * <p>
     * Sets field values back to default values.
     * <p>
     */
    @SuppressWarnings("all")
    protected void pcClearFields() {
	// Resets all seven managed fields to Java defaults, including id and version.
	jpaId = 0;
	owningAgreementStandard = null;
	jpaVersion = 0;
	name = null;
	standard = null;
	type = null;
	sequence = 0;
    }

    /**
     * Since this class is abstract, all sub-classes should override this method
     * and not call super ideally this method should never be called.
     * 
     * @param sm
     *            The StateManager
     * @param oid
     *            The oid
     * @return The new instance
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
	    boolean clear) {

	// This class is abstract, so subclasses must supply instances. Reaching this method always
	// throws.
	throw new UserException();

    }

    /**
     * Since this class is abstract, all sub-classes should override this method
     * and not call super ideally this method should never be called.
     * 
     * @param sm
     *            Sate manger to be used
     * @return The new instance
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
	// Same as the other overload: always throws, and subclasses must override it.
	throw new UserException();
    }

    /**
     * Gets the number of managed fields in this particular class.
     * 
     * @return The number of managed fields in this particular class.
     */

    protected static int pcGetManagedFieldCount() {
	// Must match the seven entries of pcFieldNames. Adding a field means updating the arrays,
	// every switch, and both readExternal and writeExternal.
	return 7;
    }

    /**
     * Replaces the field of a specified number with the value supplied by the
     * state manager.
     * 
     * @param fieldNumber
     *            The field number to replace
     */
    public void pcReplaceField(int fieldNumber) {
	// Field numbers are absolute, so the inherited offset is removed first. With offset 0, field 3
	// is owningAgreementStandard. Anything outside 0-6 throws.
	switch (fieldNumber - pcInheritedFieldCount) {
	case 0:
	    jpaId = pcStateManager.replaceLongField(this, fieldNumber);
	    break;
	case 1:
	    jpaVersion = pcStateManager.replaceIntField(this, fieldNumber);
	    // Marks the version as loaded, so pcIsDetached can report detached even when the version
	    // value is 0.
	    pcVersionInit = true;
	    break;
	case 2:
	    name = pcStateManager.replaceStringField(this, fieldNumber);
	    break;
	case 3:
	    owningAgreementStandard = (AgreementStandard) pcStateManager
		    .replaceObjectField(this, fieldNumber);
	    break;
	case 4:
	    sequence = pcStateManager.replaceIntField(this, fieldNumber);
	    break;
	case 5:
	    standard = pcStateManager.replaceStringField(this,
		    fieldNumber);
	    break;
	case 6:
	    type = pcStateManager.replaceStringField(this, fieldNumber);
	    break;
	default:
	    throw new IllegalArgumentException();
	}
    }

    /**
     * Replaces the field values of a list of specified fields. Calls
     * pcReplaceField for each field in the list.
     * 
     * @param fieldNumbers
     *            The numbers of the fields to replace.
     */
    public void pcReplaceFields(int[] fieldNumbers) {
	// Fields are replaced in the order given. A number outside this class's range throws partway
	// through, after earlier fields are already replaced.
	for (int i = 0; i < fieldNumbers.length; ++i) {
	    pcReplaceField(fieldNumbers[i]);
	}
    }

    /**
     * Provides the value of a field of this object to the state manager.
     * 
     * @param fieldNumber
     *            Field to look for
     */
    public void pcProvideField(int fieldNumber) {
	switch (fieldNumber - pcInheritedFieldCount) {
	case 0:
	    pcStateManager.providedLongField(this, fieldNumber, jpaId);
	    break;
	case 1:
	    pcStateManager.providedIntField(this, fieldNumber, jpaVersion);
	    break;
	case 2:
	    pcStateManager.providedStringField(this, fieldNumber, name);
	    break;
	case 3:
	    pcStateManager.providedObjectField(this, fieldNumber,
		    owningAgreementStandard);
	    break;
	case 4:
	    pcStateManager.providedIntField(this, fieldNumber, sequence);
	    break;
	case 5:
	    pcStateManager.providedStringField(this, fieldNumber, standard);
	    break;
	case 6:
	    pcStateManager.providedStringField(this, fieldNumber, type);
	    break;
	default:
	    throw new IllegalArgumentException();
	}
    }

    /**
     * Provides field values from this object. Calls pcProvideField for each
     * field in the list.
     * 
     * @param fieldNumbers
     *            Field numbers to return
     */
    public void pcProvideFields(int[] fieldNumbers) {
	for (int i = 0; i < fieldNumbers.length; ++i) {
	    pcProvideField(fieldNumbers[i]);
	}
    }

    /**
     * Stores the field of the given object to this object's local record.
     * 
     * @param fieldNumber
     *            The field in question
     * @param source
     *            The object that the field resides in.
     */
    protected void pcCopyField(GroupingAgreement source, int fieldNumber) {
	switch (fieldNumber - pcInheritedFieldCount) {
	case 0:
	    jpaId = source.jpaId;
	    break;
	case 1:
	    jpaVersion = source.jpaVersion;
	    break;
	case 2:
	    name = source.name;
	    break;
	case 3:
	    owningAgreementStandard = source.owningAgreementStandard;
	    break;
	case 4:
	    sequence = source.sequence;
	    break;
	case 5:
	    standard = source.standard;
	    break;
	case 6:
	    type = source.type;
	    break;
	default:
	    throw new IllegalArgumentException();
	}
    }

    /**
     * Stores the values fields in the given array to this objects local values
     * This is used by the StateManager.
     * 
     * @param other
     *            The object that the fields will be copied from; it must share
     *            this object's state manager.
     * @param fieldNumbers
     *            The numbers of the fields to be copied
     */
    public void pcCopyFields(Object other, int[] fieldNumbers) {

	GroupingAgreement vo = (GroupingAgreement) other;
	// Both instances must share one state manager. This is checked before the null test, so two
	// unmanaged instances pass here and fail on the next check.
	if (vo.pcStateManager != this.pcStateManager) {
	    throw new IllegalArgumentException();
	}
	if (this.pcStateManager == null) {
	    throw new IllegalStateException();
	}

	for (int i = 0; i < fieldNumbers.length; ++i) {
	    pcCopyField(vo, fieldNumbers[i]);
	}
    }

    /**
     * Returns the Transient instance information associated with this instance.
     * State manager should be called.
     * 
     * @return The transiet instance information
     */
    public Object pcGetGenericContext() {
	// Without a state manager, these status queries give neutral answers (null or false) instead
	// of failing.
	if (this.pcStateManager == null) {
	    return null;
	}
	return pcStateManager.getGenericContext();
    }

    /**
     * Returns the JDO ID representing the same datastore state as this
     * persistent instance. Must call State manager's fetchObjectId.
     * 
     * @return The JDO ID representing the same datastore state as this
     *         persistent instance.
     */
    public Object pcFetchObjectId() {
	if (this.pcStateManager == null)
	    return null;
	return pcStateManager.fetchObjectId();
    }

    /**
     * Whether this instance has been deleted in the current transaction.
     * Instance should call its state Manager.
     * 
     * @return true if this instance has been deleted.
     */
    public boolean pcIsDeleted() {
	if (this.pcStateManager == null)
	    return false;
	return pcStateManager.isDeleted();
    }

    /**
     * Whether this instance has been modified in the current transaction.
     * Instance should call its state Manager after running dirtyCheck.
     * 
     * @return true if this instance has been modified.
     */
    public boolean pcIsDirty() {
	if (this.pcStateManager == null)
	    return false;
	StateManager sm = pcStateManager;
	// The dirty check runs first, so isDirty reflects the current field values.
	RedefinitionHelper.dirtyCheck(sm);
	return sm.isDirty();
    }

    /**
     * Whether this instance has been newly persisted in the current
     * transaction. Instance should call its state manager.
     * 
     * @return True if this instance has been newly persisted in the current
     *         transaction.
     */
    public boolean pcIsNew() {
	if (this.pcStateManager == null)
	    return false;
	return pcStateManager.isNew();
    }

    /**
     * Whether this instance has been persisted to the datastore. Instance
     * should call its state manager.
     * 
     * @return True if this has been persisted to the datastore
     */
    public boolean pcIsPersistent() {
	if (this.pcStateManager == null)
	    return false;
	return pcStateManager.isPersistent();
    }

    /**
     * Whether this instance been loaded in the current transaction. Instance
     * should call its state manager.
     * 
     * @return True if this instance has been loaded in the current transaction.
     */
    public boolean pcIsTransactional() {
	if (this.pcStateManager == null) {
	    return false;
	}
	return pcStateManager.isTransactional();
    }

    /**
     * Whether the state manager will be serialized in the current
     * externalization call. Instance should call its state manager.
     * 
     * @return True if this state manager will be serialized in the current
     *         externalization call.
     */
    public boolean pcSerializing() {
	if (this.pcStateManager == null) {
	    return false;
	}
	return pcStateManager.serializing();
    }

    /**
     * Allows an instance to inform the state manager that a field has been
     * modified. Instance should call its state manager.
     * 
     * @param fieldName
     *            The name of the field being modified.
     */
    public void pcDirty(String fieldName) {
	if (this.pcStateManager == null) {
	    return;
	}
	pcStateManager.dirty(fieldName);
    }

    /**
     * Returns the state manager for this instance.
     * 
     * @return The state manager for this instance.
     */
    public StateManager pcGetStateManager() {
	return pcStateManager;
    }

    /**
     * Returns the version, if used. Instance should call its state manager.
     * 
     * @return The current version, if used.
     */
    public Object pcGetVersion() {
	// With no state manager, the local version is boxed. Otherwise the manager's version object is
	// returned.
	if (this.pcStateManager == null)
	    return new Integer(jpaVersion);
	return pcStateManager.getVersion();
    }

    /**
     * Replaces the current state manager with the one returned from currently
     * referenced state manager's replace state manager.
     * 
     * @param sm
     *            The state manager to replace the current state manager.
     */
    synchronized public void pcReplaceStateManager(StateManager sm)
	    throws SecurityException {
	// An existing manager decides what replaces it. The method is synchronized so concurrent
	// replacements happen one at a time.
	if (pcStateManager != null) {
	    pcStateManager = pcStateManager.replaceStateManager(sm);
	} else {
	    pcStateManager = sm;
	}
    }

    /**
     * This method is used for application identity. Not used here.
     * 
     * @param fs
     * @param oid
     */
    @SuppressWarnings("all")
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
	// Identity is a datastore LongId rather than key fields, so copying fields into an oid is not
	// supported and always throws.
	throw new InternalException();
    }

    /**
     * Used to create the JDO ID for this object. This is not used since
     * datastore identity is used.
     * 
     * @param oid
     *            ID of the object to be created
     */
    public void pcCopyKeyFieldsToObjectId(Object oid) {
	// Same as above: there are no key fields to copy into an oid, so this always throws.
	throw new InternalException();
    }

    /**
     * Copies the key fields from the given identifier into this instance. Used
     * to define the datastore identity for this objects. The supplier tells
     * which field in the oid to get from.
     * 
     * @param fs
     *            fs.storeXField will return each of the key fields of the oid
     * @param oid
     *            Must be the cast to the objectId type.
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fs, Object oid) {
	// The oid must be a LongId. Its id is stored into field 0, which is jpaId.
	LongId o = (LongId) oid;
	fs.storeLongField(0 + pcInheritedFieldCount, o.getId());
    }

    /**
     * Copies the key fields from the given identifier into this instance. Used
     * to define the datastore identity for this objects. Rather than to raw
     * data, the data is passed in on a one to one relationship.
     * 
     * @param oid
     *            Must be the cast to the objectId type.
     */
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
	LongId o = (LongId) oid;
	jpaId = o.getId();
    }

    /**
     * Creates a new instance of the object identity class using the given
     * String. This should be unique for this particular instance.
     * 
     * @param oid
     *            The String to take the object identity value from.
     * @return The new identity object.
     */
    public Object pcNewObjectIdInstance(Object oid) {
	// The oid must be a String, and any other type throws ClassCastException. The class object is
	// looked up once and then cached.
	return new LongId(groupingAgreementClass != null ? groupingAgreementClass
		: (groupingAgreementClass = loadClass("com.elronor.collaboration.agreements.GroupingAgreement")),
		(String) oid);

    }

    /**
     * Creates a new instance of the object identity class using the values of
     * the primary key fields in this instance.
     * 
     * @return The new identity object.
     */
    public Object pcNewObjectIdInstance() {
	return new LongId(groupingAgreementClass != null ? groupingAgreementClass
		: (groupingAgreementClass = loadClass("com.elronor.collaboration.agreements.GroupingAgreement")),
		jpaId);

    }

    /**
     * Returns the value of the field managed in this class, notifying the
     * state manager of the access.
     */
    private static final long pcGetjpaId(GroupingAgreement instance) {
	if (instance.pcStateManager == null) {
	    return instance.jpaId;
	}
	// The state manager is told before the read, so it can supply the value first.
	int field = pcInheritedFieldCount + 0;
	instance.pcStateManager.accessingField(field);
	return instance.jpaId;
    }

    /**
     * Sets the given value to the field managed in this class.
     */
    private static final void pcSetjpaId(GroupingAgreement instance, long val) {
	if (instance.pcStateManager == null) {
	    instance.jpaId = val;
	} else {
	    // With a state manager, the manager receives the old and new values and does the
	    // assignment. The field is not written here.
	    instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0,
		    instance.jpaId, val, 0);
	}
    }

    /**
     * Returns the value of the field managed in this class, notifying the
     * state manager of the access.
     */
    private static final int pcGetjpaVersion(GroupingAgreement instance) {
	if (instance.pcStateManager == null) {
	    return instance.jpaVersion;
	}
	int field = pcInheritedFieldCount + 1;
	instance.pcStateManager.accessingField(field);
	return instance.jpaVersion;
    }

    /**
     * Sets the given value to the field managed in this class.
     */
    private static final void pcSetjpaVersion(GroupingAgreement instance, int val) {
	if (instance.pcStateManager == null) {
	    instance.jpaVersion = val;
	    // An unmanaged version write also marks the version as initialized, which pcIsDetached
	    // reads.
	    instance.pcVersionInit = true;
	} else {
	    instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1,
		    instance.jpaVersion, val, 0);
	}
    }

    /**
     * Returns the value of the field managed in this class, notifying the
     * state manager of the access.
     */
    private static final String pcGetname(GroupingAgreement instance) {
	if (instance.pcStateManager == null) {
	    return instance.name;
	}
	int field = pcInheritedFieldCount + 2;
	instance.pcStateManager.accessingField(field);
	return instance.name;
    }

    /**
     * Sets the given value to the field managed in this class.
     */
    private static final void pcSetname(GroupingAgreement instance, String val) {
	if (instance.pcStateManager == null) {
	    instance.name = val;
	} else {
	    instance.pcStateManager.settingStringField(instance,
		    pcInheritedFieldCount + 2, instance.name, val, 0);
	}
    }

    /**
     * Returns the value of the field managed in this class, notifying the
     * state manager of the access.
     */
    private static final AgreementStandard pcGetowningAgreementStandard(
	    GroupingAgreement instance) {
	if (instance.pcStateManager == null) {
	    return instance.owningAgreementStandard;
	}
	int field = pcInheritedFieldCount + 3;
	instance.pcStateManager.accessingField(field);
	return instance.owningAgreementStandard;
    }

    /**
     * Sets the given value to the field managed in this class.
     */
    private static final void pcSetowningAgreementStandard(
	    GroupingAgreement instance, AgreementStandard val) {
	if (instance.pcStateManager == null) {
	    instance.owningAgreementStandard = val;
	} else {
	    instance.pcStateManager.settingObjectField(instance,
		    pcInheritedFieldCount + 3, instance.owningAgreementStandard,
		    val, 0);
	}
    }

    /**
     * Returns the value of the field managed in this class, notifying the
     * state manager of the access.
     */
    private static final int pcGetsequence(GroupingAgreement instance) {
	if (instance.pcStateManager == null) {
	    return instance.sequence;
	}
	int field = pcInheritedFieldCount + 4;
	instance.pcStateManager.accessingField(field);
	return instance.sequence;
    }

    /**
     * Sets the given value to the field managed in this class.
     */
    private static final void pcSetsequence(GroupingAgreement instance, int val) {
	if (instance.pcStateManager == null) {
	    instance.sequence = val;
	} else {
	    instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 4,
		    instance.sequence, val, 0);
	}
    }

    /**
     * Returns the value of the field managed in this class, notifying the
     * state manager of the access.
     */
    private static final String pcGetstandard(GroupingAgreement instance) {
	if (instance.pcStateManager == null) {
	    return instance.standard;
	}
	int field = pcInheritedFieldCount + 5;
	instance.pcStateManager.accessingField(field);
	return instance.standard;
    }

    /**
     * Sets the given value to the field managed in this class.
     */
    private static final void pcSetstandard(GroupingAgreement instance, String val) {
	if (instance.pcStateManager == null) {
	    instance.standard = val;
	} else {
	    instance.pcStateManager.settingStringField(instance,
		    pcInheritedFieldCount + 5, instance.standard, val, 0);
	}
    }

    /**
     * Returns the value of the field managed in this class, notifying the
     * state manager of the access.
     */
    private static final String pcGettype(GroupingAgreement instance) {
	if (instance.pcStateManager == null) {
	    return instance.type;
	}
	int field = pcInheritedFieldCount + 6;
	instance.pcStateManager.accessingField(field);
	return instance.type;
    }

    /**
     * Sets the given value to the field managed in this class.
     */
    private static final void pcSettype(GroupingAgreement instance, String val) {
	if (instance.pcStateManager == null) {
	    instance.type = val;
	} else {
	    instance.pcStateManager.settingStringField(instance,
		    pcInheritedFieldCount + 6, instance.type, val, 0);
	}
    }

    /**
     * Whether this instance is detached.
     * 
     * @return TRUE or FALSE if known, null if it cannot be determined.
     */
    public Boolean pcIsDetached() {
	if (pcStateManager != null) {
	    if (pcStateManager.isDetached())
		return Boolean.TRUE;
	    return Boolean.FALSE;
	}
	// The DESERIALIZED marker alone does not count as detached state.
	if (pcGetDetachedState() != null
		&& pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
	    return Boolean.TRUE;
	// A non-zero version or an initialized version means this instance was once managed, so it is
	// treated as detached.
	if (this.jpaVersion != 0)
	    return Boolean.TRUE;
	if (this.pcVersionInit)
	    return Boolean.TRUE;

	// A fresh unmanaged instance with no detached state and no version gives no answer, so null
	// means unknown.
	return null;
    }
    
    public Object pcGetDetachedState() {
    	return pcDetachedState;
        }
    public void pcSetDetachedState(Object detachedState) {
    	pcDetachedState = detachedState;
    }
    
    private transient Object pcDetachedState;
    protected transient StateManager pcStateManager;
    protected transient boolean pcVersionInit;

    // Never assigned in this class, so it stays 0 and absolute field numbers equal the switch
    // cases. For example, field number 5 is standard.
    private static int pcInheritedFieldCount;
    // Index in this array is the field number minus pcInheritedFieldCount. Its length must equal
    // pcGetManagedFieldCount().
    private static String[] pcFieldNames = new String[] { "jpaId",
	    "jpaVersion", "name", "owningAgreementStandard", "sequence",
	    "standard", "type" };
    // One entry per managed field, in the same order as pcFieldNames and the switch cases. Only
    // the first String entry loads the class; the later ones reuse the cached stringClass.
    private static Class[] pcFieldTypes = new Class[] { long.class,
	    int.class, (GroupingAgreement.stringClass != null ? GroupingAgreement.stringClass
		    : (GroupingAgreement.stringClass = loadClass("java.lang.String"))),
	    (GroupingAgreement.agreementStandardClass != null ? GroupingAgreement.agreementStandardClass
		    : (GroupingAgreement.agreementStandardClass = loadClass("com.elronor.collaboration.agreements.AgreementStandard"))),
	    int.class,
	    (GroupingAgreement.stringClass != null ? GroupingAgreement.stringClass
		    : (GroupingAgreement.stringClass = loadClass("java.lang.String"))),
	    (GroupingAgreement.stringClass != null ? GroupingAgreement.stringClass
		    : (GroupingAgreement.stringClass = loadClass("java.lang.String"))), };
    // One flag per managed field, seven in all, in the same order as pcFieldNames.
    private static byte[] pcFieldFlags = new byte[] { 26, 21, 26, 21, 26, 26,
	    26, };
    // Never assigned, so the class is registered with no persistence-capable superclass.
    private static Class pcPCSuperclass;
    static Class stringClass;
    static Class agreementStandardClass;
    // Filled on first use by loadClass and reused after that.
    static Class groupingAgreementClass;

    static {
	// Static initializers run in textual order, so the name, type and flag arrays above are
	// already built here. Moving this block above them would register null arrays.
	PCRegistry
		.register(
			(groupingAgreementClass != null ? groupingAgreementClass
				: (groupingAgreementClass = loadClass("com.elronor.collaboration.agreements.GroupingAgreement"))),
			pcFieldNames, pcFieldTypes, pcFieldFlags,
			pcPCSuperclass, "GroupingAgreement", null);
    }

    // Reads must mirror writeExternal exactly: unmanaged data, detached state, state manager, then
    // the seven fields in field-number order.
    public void readExternal(ObjectInput oin) throws IOException, ClassNotFoundException {
	pcReadUnmanaged(oin);
	pcSetDetachedState(oin.readObject());
	pcReplaceStateManager((StateManager) oin.readObject());
	jpaId = oin.readLong();
	jpaVersion = oin.readInt();
	name = (String) oin.readObject();
	owningAgreementStandard = (AgreementStandard) oin.readObject();
	sequence = oin.readInt();
	standard = (String) oin.readObject();
	type = (String) oin.readObject();

    }

    /**
     * This method may be overridden by subclasses if they also inherit from non
     * PersistenceCapable classes.
     */
    protected void pcReadUnmanaged(ObjectInput oin) throws IOException, ClassNotFoundException {
    }

    public void writeExternal(ObjectOutput oout) throws IOException {
	pcWriteUnmanaged(oout);
	// When the state manager writes the detached form itself, nothing more is written here.
	if (pcStateManager != null && pcStateManager.writeDetached(oout)) {
	    return;
	}
	if (pcStateManager != null) {
	} else {
	    // Without a state manager, the detached state and a null state manager are written, so
	    // readExternal finds two objects before the fields.
	    oout.writeObject(pcGetDetachedState());
	    oout.writeObject(null);
	}
	// Fields are written in field-number order, the same order readExternal reads them.
	oout.writeLong(jpaId);
	oout.writeInt(jpaVersion);
	oout.writeObject(name);
	oout.writeObject(owningAgreementStandard);
	oout.writeInt(sequence);
	oout.writeObject(standard);
	oout.writeObject(type);

    }

    protected void pcWriteUnmanaged(ObjectOutput oout) throws IOException {
    }
}
