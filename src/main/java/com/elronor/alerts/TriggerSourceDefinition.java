package com.elronor.alerts;

import com.elronor.alerts.actions.AbstractAlertAction;
import com.elronor.alerts.sources.TriggerSource;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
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
 * Defines the properties needed for the {@link Trigger}s in an {@link EventAlert} to communicate
 * with the source of the trigger. This information includes the source class, the actions performed
 * when this source triggers, and then next trigger in the alert's list (linked via the
 * <strong>nextTrigger</strong> member).
 * 
 */
@Entity
@Table(name = "alertsTriggerSourceDefs")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class TriggerSourceDefinition extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

	/** Internal logging object for this class */
	private static final Logger logger = Logger
		.getLogger(TriggerSourceDefinition.class);

	/**
	 * The JPA object identity of this object.
	 */
	@Id
	@Column(name="OID")
	@GeneratedValue
	private long jpaId;
	
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion; // optimistic locking version

	/** A link to the {@link TriggerSource} that is firing the eventReceived() method. */
	@OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
	@JoinColumn(name="TriggerSourceOID",nullable=false)
	@Dependent
	private TriggerSource triggerSource;
	/** The list of actions that this source should take when this trigger is hit. */
	@JoinTable(name="alertsTriggerSourceActions",
			joinColumns={@JoinColumn(name="TriggerSourceDefOID")},
			inverseJoinColumns={@JoinColumn(name="AlertActionOID")})
	@OneToMany(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
	private List<AbstractAlertAction> alertActions;
	/** Link to the next {@link Trigger} in the alert definition. */
	@OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
	@JoinColumn(name="NextTriggerOID",nullable=false)
	@Dependent
	private Trigger nextTrigger;

	/**
	 * Constructs a new instance of <strong>TriggerSourceDefinition</strong> using the given
	 * {@link TriggerSource}. If the trigger that this definition is related to fires, this source
	 * will be poked (using the <strong>eventReceived()</strong> method).
	 * 
	 * @param triggerSource The firing trigger's source.
	 */
	public TriggerSourceDefinition(TriggerSource triggerSource) {
		super();
		// Only the public constructors create the list. The no-argument constructor leaves it null
		// for the persistence layer to fill.
		this.alertActions = new ArrayList<AbstractAlertAction>();
		this.triggerSource = triggerSource;
	}

	/**
	 * Constructs a new instance of <strong>TriggerSourceDefinition</strong> using the given
	 * {@link TriggerSource} and {@link AbstractAlertAction}. If the trigger that this definition
	 * is related to fires, this source will be poked (using the <strong>eventReceived()</strong> method).
	 * <em>Additionally,</em> this source should perform the given action when the trigger fires.
	 * 
	 * @param triggerSource The firing trigger's source.
	 * @param alertAction An action that this source should perform when this trigger hits.
	 */
	public TriggerSourceDefinition(TriggerSource triggerSource,
			AbstractAlertAction alertAction) {
		super();
		this.alertActions = new ArrayList<AbstractAlertAction>();
		if (logger.isDebugEnabled()) {
			logger.debug("Constructor called");
		}
		this.triggerSource = triggerSource;
		// A null action is stored as a null element. The list is created first so the add always
		// has a target.
		this.alertActions.add(alertAction);
	}

	/**
	 * Return the JPA object identity of this object.
	 * 
	 * @return The JPA identity value.
	 */
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	/**
	 * Return the JPA version of this object.
	 * 
	 * @return The JPA version value.
	 */
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * Add a new action that this trigger source instance should take when the trigger fires.
	 * 
	 * @param action An action to perform.
	 * @return This definition instance.
	 */
	public TriggerSourceDefinition addAlertAction(AbstractAlertAction action) {
		// Going through the accessor makes sure a lazily loaded list is present before it is
		// modified.
		pcGetalertActions(this).add(action);
		return this;
	}

	/**
	 * Add a new action that this trigger source instance should take when the trigger fires.
	 * 
	 * @param index The index of the List where this action should be inserted.
	 * @param action An action to perform.
	 * @return This definition instance.
	 */
	public TriggerSourceDefinition addAlertAction(int index,
			AbstractAlertAction action) {
		// The index must be between 0 and the list size, otherwise the list throws
		// IndexOutOfBoundsException.
		pcGetalertActions(this).add(index, action);
		return this;
	}

	/**
	 * Clears the reference to a completed trigger definition.
	 */
	public void clearNextTrigger() {
		// This deletes the following trigger itself, not just the link, and then nulls the
		// reference. A next trigger must already be set.
		pcGetnextTrigger(this).remove();
		pcSetnextTrigger(this, null);
	}

	/**
	 * Get an unmodifiable view of the list of actions that this source takes when its trigger fires.
	 * Changes to the object should be done by using the add and remove methods in this class.
	 * 
	 * @return The actions.
	 */
	public List<AbstractAlertAction> getAlertActions() {
		if(logger.isDebugEnabled()) {
			logger.debug("Get unmodifiable list copy of AlertActions");
		}
		// This returns a read-only view of the live list, not a snapshot, so later add or remove
		// calls are visible through it.
		return Collections.unmodifiableList(pcGetalertActions(this));
	}

	/**
	 * Get a single alert action using its object ID.
	 * 
	 * @param actionId The ID of the action to retrieve.
	 * @return The action instance.
	 */
	public AbstractAlertAction getAlertAction(String actionId) {
		// The lookup goes by id alone, without consulting this definition's list, so the result is
		// not limited to this definition's actions.
		return AbstractAlertAction.getAlertAction(actionId);
	}

	/**
	 * Return the identity of this object, or null if it is not known.
	 * 
	 * @return The ID of this object; may be <code>null</code> if it is not known.
	 */
	public String getId() {
		String result = null;
		
		// A null identity yields a null id rather than an exception.
		if (this.getIdentity() != null) {
			result = this.getIdentity().getObjectId().toString();
		}
		return result;
	}

	/**
	 * Get the trigger instance that immediately follows this instance of trigger source definition
	 * in the alert defining it.
	 * 
	 * @return The next trigger.
	 */
	public Trigger getNextTrigger() {
		return pcGetnextTrigger(this);
	}

	/**
	 * Return the source that this definition makes use of when its trigger runs.
	 * 
	 * @return The source associated with this definition instance.
	 */
	public TriggerSource getTriggerSource() {
		return pcGettriggerSource(this);
	}

	/**
	 * Remove a single action instance from this trigger source definition.
	 * 
	 * @param actionId The ID of the action instance to remove.
	 */
	public void removeAlertAction(String actionId) {
		// An unknown id is ignored. The action is unlinked from this list before it is deleted.
		AbstractAlertAction action = AbstractAlertAction.getAlertAction(actionId);
		if (action != null) {
			pcGetalertActions(this).remove(action);
			action.remove();
		}
	}

	/**
	 * Deletes all the actions that belong to this trigger source definition.
	 */
	public void removeAllAlertActions() {
		// Each action is deleted while iterating, and the list is cleared only after the loop.
		// Removing inside the loop would throw ConcurrentModificationException.
		for (Iterator iterator = pcGetalertActions(this).iterator(); iterator
				.hasNext();) {
			AbstractAlertAction element = (AbstractAlertAction) iterator.next();
			element.remove();
		}
		pcGetalertActions(this).clear();
	}

	/**
	 * Sets the next trigger instance that follows this instance in the alert definition.
	 * 
	 * @param trigger The trigger instance that immediately follows this event source instance.
	 * @return This definition instance.
	 */
	public TriggerSourceDefinition setNextTrigger(Trigger trigger) {
		pcSetnextTrigger(this, trigger);
		return this;
	}

	/**
	 * Change the source of an inner trigger of an alert.
	 * 
	 * @param triggerSource The new trigger source definition to use.
	 */
	public void setTriggerSource(TriggerSource triggerSource) {
		// The current source is deleted before the new one is stored, so a source must already be
		// present. The deleted source is not restored if the new assignment fails.
		pcGettriggerSource(this).remove();
		pcSettriggerSource(this, triggerSource);
	}
    
    // This refreshes this object, its source, each action, and then recurses into the next
    // trigger. The whole chain after this definition is refreshed, with recursion depth growing
    // with the chain length.
    public void refreshDeep() {
		this.refresh();
		if (pcGettriggerSource(this) != null) {
			pcGettriggerSource(this).refresh();
		}
		for (Iterator iterator = pcGetalertActions(this).iterator(); iterator
				.hasNext();) {
			AbstractAlertAction element = (AbstractAlertAction) iterator.next();
			element.refresh();
		}
		if (pcGetnextTrigger(this) != null) {
			pcGetnextTrigger(this).refreshDeep();
		}
	}
    public TriggerSourceDefinition() {}

    protected void pcClearFields() {
        // Every managed field is reset, including alertActions. An instance created with clear has
        // no action list until the manager supplies one.
        this.alertActions = null;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.nextTrigger = null;
        this.triggerSource = null;
    }

    protected void pcCopyField(TriggerSourceDefinition other, int field) {
        // Offsets into this class's managed fields; they follow the alphabetical order of
        // pcFieldNames, not the declaration order. With pcInheritedFieldCount at 0, absolute index
        // 1 is jpaId and 4 is triggerSource. Any index outside the five falls through to the
        // IllegalArgumentException.
        switch (field - pcInheritedFieldCount) {
            case 0:
                this.alertActions = other.alertActions;
                return;
            case 1:
                this.jpaId = other.jpaId;
                return;
            case 2:
                this.jpaVersion = other.jpaVersion;
                return;
            case 3:
                this.nextTrigger = other.nextTrigger;
                return;
            case 4:
                this.triggerSource = other.triggerSource;
                return;
        }
        throw new IllegalArgumentException();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        TriggerSourceDefinition inst = new TriggerSourceDefinition();
        // Fields are cleared before the state manager is attached and the key is copied, so the id
        // from oid is the only value left set.
        if (clear)
            inst.pcClearFields();
        inst.pcStateManager = sm;
        inst.pcCopyKeyFieldsFromObjectId(oid);
        return inst;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        TriggerSourceDefinition inst = new TriggerSourceDefinition();
        if (clear)
            inst.pcClearFields();
        inst.pcStateManager = sm;
        return inst;
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    protected static int pcGetManagedFieldCount() {
        return 5;
    }

    private static String[] pcFieldNames = {
        "alertActions", "jpaId", "jpaVersion", "nextTrigger", "triggerSource" };

    // Types in the same order as pcFieldNames: List, long, int, Trigger, TriggerSource. Each Class
    // is resolved once and then cached in its static field.
    private static Class[] pcFieldTypes = {
        (TriggerSourceDefinition.class$java$util$List == null) ? TriggerSourceDefinition.class$java$util$List = class$("java.util.List") : TriggerSourceDefinition.class$java$util$List,
 Long.TYPE, Integer.TYPE, (TriggerSourceDefinition.class$com$elronor$alerts$Trigger == null) ? TriggerSourceDefinition.class$com$elronor$alerts$Trigger = class$("com.elronor.alerts.Trigger") : TriggerSourceDefinition.class$com$elronor$alerts$Trigger, (TriggerSourceDefinition.class$com$elronor$alerts$sources$TriggerSource == null) ? TriggerSourceDefinition.class$com$elronor$alerts$sources$TriggerSource = class$("com.elronor.alerts.sources.TriggerSource") : TriggerSourceDefinition.class$com$elronor$alerts$sources$TriggerSource };

    private static byte pcFieldFlags[] = { 5, 26, 21, 21, 21 };

    /** Resolves a class by name, rethrowing a missing class as a NoClassDefFoundError. */
    static Class class$(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class class$java$util$List;

    static Class class$com$elronor$alerts$Trigger;

    static Class class$com$elronor$alerts$TriggerSourceDefinition;

    static Class class$com$elronor$alerts$sources$TriggerSource;

    private static Class pcPCSuperclass;

    static {
        // Registers the field names, types and flags at class load, also creating one instance
        // through the no-argument constructor. The three arrays must stay index-aligned with each
        // other and with the switch statements.
        PCRegistry.register(
            (class$com$elronor$alerts$TriggerSourceDefinition == null) ? class$com$elronor$alerts$TriggerSourceDefinition = class$("com.elronor.alerts.TriggerSourceDefinition") : class$com$elronor$alerts$TriggerSourceDefinition,
            pcFieldNames, pcFieldTypes, pcFieldFlags,
            pcPCSuperclass, "TriggerSourceDefinition", new TriggerSourceDefinition());
    }

    protected transient boolean pcVersionInit;

    protected transient StateManager pcStateManager;

    private static int pcInheritedFieldCount;

    @Override
    public void pcReplaceField(int fieldIndex) {
        switch (fieldIndex - pcInheritedFieldCount) {
            case 0:
                this.alertActions = (List<AbstractAlertAction>) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            case 1:
                this.jpaId = pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 2:
                this.jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
                // Recording that a version was set lets pcIsDetached treat the instance as
                // detached even when the stored version is 0.
                this.pcVersionInit = true;
                return;
            case 3:
                this.nextTrigger = (Trigger) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            case 4:
                this.triggerSource = (TriggerSource) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fieldIndices) {
        for (int index = 0; index < fieldIndices.length; index++) {
            pcReplaceField(fieldIndices[index]);
        }
    }

    @Override
    public void pcProvideField(int fieldIndex) {
        switch (fieldIndex - pcInheritedFieldCount) {
            case 0:
                pcStateManager.providedObjectField(this, fieldIndex, this.alertActions);
                return;
            case 1:
                pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
                return;
            case 2:
                pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
                return;
            case 3:
                pcStateManager.providedObjectField(this, fieldIndex, this.nextTrigger);
                return;
            case 4:
                pcStateManager.providedObjectField(this, fieldIndex, this.triggerSource);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] fieldIndices) {
        for (int index = 0; index < fieldIndices.length; index++) {
            pcProvideField(fieldIndices[index]);
        }
    }

    @Override
    public void pcCopyFields(Object source, int[] fieldIndices) {
        TriggerSourceDefinition copy = (TriggerSourceDefinition) source;
        if (copy.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int index = 0; index < fieldIndices.length; index++) {
            pcCopyField(copy, fieldIndices[index]);
        }
    }

    @Override
    public Object pcGetGenericContext() {
        if (this.pcStateManager == null)
            return null;
        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        if (this.pcStateManager == null)
            return null;
        return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        if (this.pcStateManager == null)
            return false;
        return pcStateManager.isDeleted();
    }

    @Override
    public boolean pcIsDirty() {
        if (this.pcStateManager == null)
            return false;
        StateManager sm = this.pcStateManager;
        // Pending changes are collected before asking whether the instance is dirty, so field
        // writes the manager has not yet seen still count.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    @Override
    public boolean pcIsNew() {
        if (this.pcStateManager == null)
            return false;
        return pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent() {
        if (this.pcStateManager == null)
            return false;
        return pcStateManager.isPersistent();
    }

    @Override
    public boolean pcIsTransactional() {
        if (this.pcStateManager == null)
            return false;
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (this.pcStateManager == null)
            return false;
        return pcStateManager.serializing();
    }

    @Override
    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null)
            return;
        pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    @Override
    public Object pcGetVersion() {
        if (this.pcStateManager == null) {
            // Without a manager, the local version field is boxed and returned as the version.
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        // The identity is a generated long held in a LongId, so copying key fields into an object
        // id is not supported.
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        // The oid must be a LongId, otherwise a ClassCastException is raised. Index
        // pcInheritedFieldCount + 1 is jpaId.
        LongId o = (LongId) oid;
        fc.storeLongField(pcInheritedFieldCount + 1, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o = (LongId) oid;
        this.jpaId = o.getId();
    }

    @Override
    public Object pcNewObjectIdInstance(Object oid) {
        // The oid argument must be a String here; other types fail the cast.
        return new LongId((class$com$elronor$alerts$TriggerSourceDefinition == null) ? class$com$elronor$alerts$TriggerSourceDefinition = class$("com.elronor.alerts.TriggerSourceDefinition") : class$com$elronor$alerts$TriggerSourceDefinition, (String) oid);
    }

    @Override
    public Object pcNewObjectIdInstance() {
        return new LongId((class$com$elronor$alerts$TriggerSourceDefinition == null) ? class$com$elronor$alerts$TriggerSourceDefinition = class$("com.elronor.alerts.TriggerSourceDefinition") : class$com$elronor$alerts$TriggerSourceDefinition, this.jpaId);
    }

    @Override
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException {
        if (this.pcStateManager != null) {
            // An existing manager decides its own replacement. The method is synchronized so two
            // concurrent swaps cannot interleave.
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        } else {
            this.pcStateManager = sm;
        }
    }

    private static final List<AbstractAlertAction> pcGetalertActions(TriggerSourceDefinition inst) {
        if (inst.pcStateManager == null) {
            return inst.alertActions;
        }
        // Notifying the manager before the read lets it load the lazily fetched list. Without a
        // manager the raw field is returned, and it may be null on an instance built by the
        // no-argument constructor.
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return inst.alertActions;
    }

    private static final void pcSetalertActions(TriggerSourceDefinition inst, List<AbstractAlertAction> val) {
        if (inst.pcStateManager == null) {
            inst.alertActions = val;
        } else {
            // The field is not assigned here. The manager records the change and writes the new
            // value back through pcReplaceField.
            inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 0, inst.alertActions, val, 0);
        }
    }

    private static final long pcGetjpaId(TriggerSourceDefinition inst) {
        if (inst.pcStateManager == null) {
            return inst.jpaId;
        }
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return inst.jpaId;
    }

    private static final void pcSetjpaId(TriggerSourceDefinition inst, long val) {
        if (inst.pcStateManager == null) {
            inst.jpaId = val;
        } else {
            inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 1, inst.jpaId, val, 0);
        }
    }

    private static final int pcGetjpaVersion(TriggerSourceDefinition inst) {
        if (inst.pcStateManager == null) {
            return inst.jpaVersion;
        }
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return inst.jpaVersion;
    }

    private static final void pcSetjpaVersion(TriggerSourceDefinition inst, int val) {
        if (inst.pcStateManager == null) {
            inst.jpaVersion = val;
            // Only the unmanaged path marks the version as initialised. A managed set is marked in
            // pcReplaceField once the manager writes the value back.
            inst.pcVersionInit = true;
        } else {
            inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 2, inst.jpaVersion, val, 0);
        }
    }

    private static final Trigger pcGetnextTrigger(TriggerSourceDefinition inst) {
        if (inst.pcStateManager == null) {
            return inst.nextTrigger;
        }
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return inst.nextTrigger;
    }

    private static final void pcSetnextTrigger(TriggerSourceDefinition inst, Trigger val) {
        if (inst.pcStateManager == null) {
            inst.nextTrigger = val;
        } else {
            inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 3, inst.nextTrigger, val, 0);
        }
    }

    private static final TriggerSource pcGettriggerSource(TriggerSourceDefinition inst) {
        if (inst.pcStateManager == null) {
            return inst.triggerSource;
        }
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return inst.triggerSource;
    }

    private static final void pcSettriggerSource(TriggerSourceDefinition inst, TriggerSource val) {
        if (inst.pcStateManager == null) {
            inst.triggerSource = val;
        } else {
            inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 4, inst.triggerSource, val, 0);
        }
    }

    /**
     * Returns non-null, non-DESERIALIZED value if is detached. Marked transient to keep out of default
     * serialization.
     */
    private transient Object pcDetachedState;

    @Override
    public Boolean pcIsDetached() {
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached())
                return Boolean.TRUE;
            return Boolean.FALSE;
        }
        // If instance was deserialized, pcStateManager will be null and
        // pcDetachedState will be set.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        // If version field has ever been set by the persistence engine,
        // it should not be set again.
        if (this.jpaVersion != 0)
            return Boolean.TRUE;
        if (this.pcVersionInit)
            return Boolean.TRUE;
        // If not sure, return null.
        return null;
    }

    @Override
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    @Override
    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    /**
     * readExternal needed for serialization of detached instances.
     */
    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in); // allow subclass to read unmanaged data
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        // The read order must mirror writeExternal exactly: unmanaged data, detached state, state
        // manager, alertActions, jpaId, jpaVersion, nextTrigger, triggerSource. Reordering either
        // side corrupts every later field.
        this.alertActions = (List<AbstractAlertAction>) in.readObject();
        if (this.pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(0);
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.nextTrigger = (Trigger) in.readObject();
        this.triggerSource = (TriggerSource) in.readObject();
    }

    /**
     * Allow subclass to read unmanaged data as part of their readExternal implementation. This method is called
     * before any of the managed fields are read or processed.
     */
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException {
        // default does nothing
    }

    /**
     * writeExternal needed for serialization of detached instances.
     */
    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException {
        pcWriteUnmanaged(out); // allow subclass to write unmanaged data
        if (this.pcStateManager != null) {
            // When the manager handles the detached write itself, the managed fields below are not
            // written by this method.
            if (this.pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // With no manager, the detached state and a null placeholder are written so that the
            // two readObject calls at the start of readExternal stay aligned.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null); // StateManager
        }
        out.writeObject(this.alertActions);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.nextTrigger);
        out.writeObject(this.triggerSource);
    }

    /**
     * Allow subclass to write unmanaged data as part of their writeExternal implementation. This method is called
     * before any of the managed fields are written.
     */
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException {
        // default does nothing
    }

}
