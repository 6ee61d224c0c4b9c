/*
 * Defines a JPA entity for a controller attached to a Brick. It holds a controller index, a
 * maxOutCalls count and an optional description, and implements OpenJPA's PersistenceCapable
 * contract by hand. Every read and write of a persistent field goes through a private static
 * pcGet/pcSet pair. That pair works on the raw field when no StateManager is attached and
 * otherwise notifies the manager, so loading and change tracking stay consistent. The manager
 * pushes and pulls values by numeric index through pcReplaceField and pcProvideField, whose order
 * must match pcFieldNames. Copying, equality, ordering and completeness checks sit on top of these
 * accessors, preRemove unlinks the controller from IsdnNetworkSettings, and the Externalizable
 * methods serialize the raw fields together with the detached state.
 */
package com.elronor.collaboration.transport;

import com.dalrolia.util.StringUtil;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.util.IntegerValidationRange;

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

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * This is the model object for a Brick controller.
 */
@Entity
@Table(name = "BrickController")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class BrickController extends AbstractPersistableObject
    implements Copyable, Comparable<BrickController>, PersistenceCapable, Externalizable
{
    // Valid controllerIndex values checked by isComplete; an index such as 200 lies outside 1 to
    // 127 and makes the controller incomplete.
    public static final IntegerValidationRange CONTROLLER_INDEX_RANGE = new IntegerValidationRange(1, 127);

    // Reused as the labels for the brick and controllerIndex entries in toString.
    public static final String ATTR_BRICK = "brick";
    public static final String ATTR_CONTROLLER_INDEX = "controllerIndex";

    // Generated on persist and the only key field; pcNewObjectIdInstance wraps it in a LongId, and
    // pcCopyKeyFieldsFromObjectId restores it from one.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version; pcIsDetached also treats a nonzero value as evidence that the
    // instance was once managed.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // Fetched lazily, so it must be read through pcGetbrick, whose accessingField call lets the
    // state manager load it before the raw field is returned; persisting this controller cascades
    // the persist to its brick.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "BrickOID")
    private Brick brick;

    @Column(name = "ControllerIndex")
    private int controllerIndex;

    // Starts at 1 for instances built with new, but pcClearFields sets it to 0; isComplete accepts
    // any value from 0 upward.
    @Column(name = "MaxOutCalls")
    private int maxOutCalls = 1;

    @Column(name = "Description")
    private String description;

    // Offset added to each local field position to form the absolute index the state manager uses;
    // nothing in this code assigns it, so it keeps its default of zero and absolute and relative
    // indices coincide.
    private static int pcInheritedFieldCount;
    // Fixes the index of each field: brick 0, controllerIndex 1, description 2, jpaId 3,
    // jpaVersion 4, maxOutCalls 5. The switch cases and the offsets in every pcGet/pcSet method
    // must keep this order, and pcFieldTypes and pcFieldFlags are aligned with it entry by entry.
    private static String[] pcFieldNames = { "brick", "controllerIndex", "description", "jpaId", "jpaVersion",
                                             "maxOutCalls" };
    private static Class[] pcFieldTypes = { Brick.class, int.class, String.class, long.class, int.class, int.class };
    private static byte[] pcFieldFlags = { 21, 26, 26, 26, 21, 26 };
    private static Class pcPCSuperclass;

    // Set whenever jpaVersion is assigned by pcReplaceField, or by pcSetjpaVersion without a
    // manager, so pcIsDetached can tell that a version was loaded even when its value is 0.
    protected transient boolean pcVersionInit;
    // Null while the object is unmanaged; when set, every accessor and status method delegates to
    // it.
    protected transient StateManager pcStateManager;
    // Detached state kept for OpenJPA; written and read by the Externalizable methods and
    // consulted by pcIsDetached.
    private transient Object pcDetachedState;

    // registers the persistent field metadata of this class with OpenJPA
    static
    {
        // Registers the field metadata and a prototype instance, through which pcNewInstance can
        // be reached. Static initializers run in textual order, so the arrays above are already
        // filled when this call reads them.
        PCRegistry.register(BrickController.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                            "BrickController", new BrickController());
    }

    public long getJpaId()
    {
        // Reads through the pc accessor so an attached manager can load the field first; the other
        // public getters follow the same rule.
        return pcGetjpaId(this);
    }

    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    /**
     * @return Returns the brick.
     */
    public final Brick getBrick()
    {
        return pcGetbrick(this);
    }

    /**
     * @param brick
     *            The brick to set.
     */
    public final void setBrick(Brick brick)
    {
        // Goes through pcSetbrick so an attached manager sees the change rather than the field
        // being assigned behind its back; the other setters do the same.
        pcSetbrick(this, brick);
    }

    /**
     * @return Returns the controllerIndex.
     */
    public final int getControllerIndex()
    {
        return pcGetcontrollerIndex(this);
    }

    /**
     * @param controllerIndex
     *            The controllerIndex to set.
     */
    public final void setControllerIndex(int controllerIndex)
    {
        pcSetcontrollerIndex(this, controllerIndex);
    }

    /**
     * @return Returns the maxOutCalls.
     */
    public final int getMaxOutCalls()
    {
        return pcGetmaxOutCalls(this);
    }

    /**
     * @param maxOutCalls
     *            The maxOutCalls to set.
     */
    public final void setMaxOutCalls(int maxOutCalls)
    {
        pcSetmaxOutCalls(this, maxOutCalls);
    }

    /**
     * @return Returns the description.
     */
    public final String getDescription()
    {
        // A null, empty or blank stored description is replaced by a generated one, e.g. index 3
        // on host h gives "Controller 3 on h". That path dereferences the brick, so one must be
        // set. The stored value itself is unchanged, and equals, hashCode, compareTo and copyInto
        // all use the stored value.
        if (StringUtil.isNullEmptyOrBlank(pcGetdescription(this)))
        {
            return "Controller " + pcGetcontrollerIndex(this) + " on " + pcGetbrick(this).getHost();
        }
        return pcGetdescription(this);
    }

    /**
     * @param description
     *            The description to set.
     */
    public final void setDescription(String description)
    {
        pcSetdescription(this, description);
    }

    /** {@inheritDoc} */
    public boolean isComplete()
    {
        // The brick must exist, be complete itself and report isIsdnEnabled before the
        // controller's own fields are checked; the null test comes first, so the later calls never
        // run on a null brick.
        if (pcGetbrick(this) == null || !pcGetbrick(this).isComplete() || !pcGetbrick(this).isIsdnEnabled())
        {
            return false;
        }

        // Then the index must pass CONTROLLER_INDEX_RANGE and maxOutCalls must not be negative;
        // e.g. index 5 with maxOutCalls -1 fails, while index 5 with 0 passes.
        if (!CONTROLLER_INDEX_RANGE.isInRange(pcGetcontrollerIndex(this)))
        {
            return false;
        }
        else if (pcGetmaxOutCalls(this) < 0)
        {
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public BrickController copy()
    {
        // The new instance starts with the initializer defaults, including maxOutCalls 1, which
        // copyInto then overwrites.
        BrickController theCopy = new BrickController();
        copyInto(theCopy);
        return theCopy;
    }

    /** {@inheritDoc} */
    @Override
    public void copyInto(Object destination)
    {
        // instanceof also rejects null, which gets its own wording in the message.
        if (!(destination instanceof BrickController))
        {
            throw new IllegalArgumentException("Cannot copy object of type " + getClass().getCanonicalName() + " into "
                                               + (destination == null
                                                                      ? "null object"
                                                                      : "object of class "
                                                                        + destination.getClass().getCanonicalName()));
        }
        BrickController that = (BrickController) destination;
        // The brick is duplicated through its own copy(), so the destination does not share this
        // brick; a brick must be set. jpaId and jpaVersion are not touched, so the destination
        // keeps its own identity and version.
        pcSetbrick(that, pcGetbrick(this).copy());
        pcSetcontrollerIndex(that, pcGetcontrollerIndex(this));
        pcSetmaxOutCalls(that, pcGetmaxOutCalls(this));
        pcSetdescription(that, pcGetdescription(this));
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        // Accepts subclasses and rejects null.
        if (!(obj instanceof BrickController))
        {
            return false;
        }

        BrickController that = (BrickController) obj;

        // Compares brick, controllerIndex, maxOutCalls and the stored description, ignoring jpaId
        // and jpaVersion, so a persisted controller and an unsaved one with the same values are
        // equal. hashCode uses the same four fields, which keeps the two consistent.
        return new EqualsBuilder().append(pcGetbrick(this), pcGetbrick(that)).append(pcGetcontrollerIndex(this), pcGetcontrollerIndex(that)).append(pcGetmaxOutCalls(this),
                                                                                                                            pcGetmaxOutCalls(that))
                                  .append(pcGetdescription(this), pcGetdescription(that)).isEquals();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append(pcGetbrick(this)).append(pcGetcontrollerIndex(this)).append(pcGetmaxOutCalls(this)).append(pcGetdescription(this)).toHashCode();
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        // Shows the stored description, so a blank one appears as is rather than as the generated
        // default.
        return new ToStringBuilder(this).append(ATTR_BRICK, pcGetbrick(this)).append(ATTR_CONTROLLER_INDEX, pcGetcontrollerIndex(this)).append("maxOutCalls", pcGetmaxOutCalls(this)).append("description", pcGetdescription(this)).toString();
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo(BrickController o)
    {
        // Orders by controllerIndex first, then maxOutCalls, description and brick as tie
        // breakers. For example, index 3 sorts before index 5 whatever the other fields hold, and
        // only equal index and maxOutCalls reach the description comparison.
        return new CompareToBuilder().append(pcGetcontrollerIndex(this), pcGetcontrollerIndex(o)).append(pcGetmaxOutCalls(this), pcGetmaxOutCalls(o)).append(pcGetdescription(this), pcGetdescription(o)).append(pcGetbrick(this), pcGetbrick(o)).toComparison();
    }

    /** {@inheritDoc} */
    @Override
    protected void preRemove()
    {
        // Superclass cleanup runs first; then each IsdnNetworkSettings that
        // getNetworkSettingsForController returns for this controller is asked to drop it through
        // removeController.
        super.preRemove();

        for (IsdnNetworkSettings settings : IsdnNetworkSettings.getNetworkSettingsForController(this))
        {
            settings.removeController(this);
        }
    }

    // Reports which revision of OpenJPA's PersistenceCapable contract the pc methods here follow.
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Resets every persistent field to its Java default, so maxOutCalls becomes 0 here rather than
    // the initializer value 1; pcNewInstance calls it when clearFields is true.
    protected void pcClearFields()
    {
        brick = null;
        controllerIndex = 0;
        description = null;
        jpaId = 0L;
        jpaVersion = 0;
        maxOutCalls = 0;
    }

    // Builds a fresh instance, optionally clears it and attaches the given manager. It then fills
    // jpaId from the object id, whose cast to LongId fails for any other id type.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clearFields)
    {
        BrickController controller = new BrickController();
        if (clearFields)
        {
            controller.pcClearFields();
        }
        controller.pcStateManager = stateManager;
        controller.pcCopyKeyFieldsFromObjectId(oid);
        return controller;
    }

    // Same as the overload above but copies no key, so jpaId stays 0.
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        BrickController controller = new BrickController();
        if (clearFields)
        {
            controller.pcClearFields();
        }
        controller.pcStateManager = stateManager;
        return controller;
    }

    // One entry per name in pcFieldNames.
    protected static int pcGetManagedFieldCount()
    {
        return 6;
    }

    // Pulls a new value for one field from the manager. Subtracting pcInheritedFieldCount gives
    // the position in pcFieldNames; e.g. with offset 0, index 4 selects jpaVersion. Indices below
    // the offset or above offset plus 5 throw IllegalArgumentException.
    public void pcReplaceField(int fieldIndex)
    {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex)
        {
            case 0:
                brick = (Brick) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            case 1:
                controllerIndex = pcStateManager.replaceIntField(this, fieldIndex);
                return;
            case 2:
                description = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 3:
                jpaId = pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 4:
                jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
                // Marks the version as loaded even when the value is 0, for pcIsDetached.
                pcVersionInit = true;
                return;
            case 5:
                maxOutCalls = pcStateManager.replaceIntField(this, fieldIndex);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    // Applies pcReplaceField in array order; an invalid index throws partway through and leaves
    // the earlier fields already replaced.
    public void pcReplaceFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcReplaceField(fieldIndices[i]);
        }
    }

    // Mirror of pcReplaceField, with the same index mapping and errors: hands the current raw
    // value to the manager. It reads fields directly, not through the pcGet methods, so no
    // accessingField callback fires.
    public void pcProvideField(int fieldIndex)
    {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex)
        {
            case 0:
                pcStateManager.providedObjectField(this, fieldIndex, brick);
                return;
            case 1:
                pcStateManager.providedIntField(this, fieldIndex, controllerIndex);
                return;
            case 2:
                pcStateManager.providedStringField(this, fieldIndex, description);
                return;
            case 3:
                pcStateManager.providedLongField(this, fieldIndex, jpaId);
                return;
            case 4:
                pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
                return;
            case 5:
                pcStateManager.providedIntField(this, fieldIndex, maxOutCalls);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcProvideField(fieldIndices[i]);
        }
    }

    // Copies one raw field from another instance with no manager notification, using the same
    // index mapping as pcReplaceField.
    protected void pcCopyField(BrickController controller, int fieldIndex)
    {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex)
        {
            case 0:
                brick = controller.brick;
                return;
            case 1:
                controllerIndex = controller.controllerIndex;
                return;
            case 2:
                description = controller.description;
                return;
            case 3:
                jpaId = controller.jpaId;
                return;
            case 4:
                jpaVersion = controller.jpaVersion;
                return;
            case 5:
                maxOutCalls = controller.maxOutCalls;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    // Both instances must share one manager, and it must be non-null. A mismatch throws
    // IllegalArgumentException first, so two unmanaged instances pass that check and reach
    // IllegalStateException; a non-BrickController source fails the cast.
    public void pcCopyFields(Object source, int[] fieldIndices)
    {
        BrickController controller = (BrickController) source;
        if (controller.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcCopyField(controller, fieldIndices[i]);
        }
    }

    // This and the status methods below answer from the manager when one is attached and otherwise
    // return a fixed default: null for the context and object id, false for the boolean checks.
    public Object pcGetGenericContext()
    {
        if (pcStateManager == null)
        {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId()
    {
        if (pcStateManager == null)
        {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        StateManager stateManager = this.pcStateManager;
        // RedefinitionHelper's dirty check runs on the manager before isDirty is read.
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }

    public boolean pcIsNew()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName)
    {
        if (pcStateManager == null)
        {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    // Without a manager the raw jpaVersion is boxed; otherwise the manager's version object is
    // returned.
    public Object pcGetVersion()
    {
        if (pcStateManager == null)
        {
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    // An attached manager is asked for its replacement and whatever it returns is kept; only when
    // none is attached is the argument stored directly. Synchronized so concurrent replacements on
    // one instance take turns.
    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException
    {
        if (this.pcStateManager != null)
        {
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
            return;
        }
        this.pcStateManager = stateManager;
    }

    // Copying key fields into an existing object id is not supported; both overloads throw
    // InternalException.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    // Hands the id's long value to the consumer at absolute index 3 plus offset, the jpaId slot,
    // instead of writing this instance.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid)
    {
        LongId id = (LongId) oid;
        consumer.storeLongField(3 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        jpaId = ((LongId) oid).getId();
    }

    // Builds a LongId from the string form of an id; a non-String argument fails the cast.
    public Object pcNewObjectIdInstance(Object oid)
    {
        return new LongId(BrickController.class, (String) oid);
    }

    // Wraps the raw jpaId, read without notifying any manager.
    public Object pcNewObjectIdInstance()
    {
        return new LongId(BrickController.class, jpaId);
    }

    // Every pcGet method follows this pattern. Without a manager the raw field is returned; with
    // one, accessingField is first called with the field's absolute index so the manager can load
    // it, as the lazily fetched brick needs.
    private static final Brick pcGetbrick(BrickController controller)
    {
        if (controller.pcStateManager == null)
        {
            return controller.brick;
        }
        int fieldIndex = pcInheritedFieldCount + 0;
        controller.pcStateManager.accessingField(fieldIndex);
        return controller.brick;
    }

    // Every pcSet method follows this pattern. Without a manager the field is assigned directly.
    // With one, the field is not written here; the manager receives the absolute index plus the
    // old and new values, and performs the write and change tracking.
    private static final void pcSetbrick(BrickController controller, Brick brick)
    {
        if (controller.pcStateManager == null)
        {
            controller.brick = brick;
            return;
        }
        controller.pcStateManager.settingObjectField(controller, pcInheritedFieldCount + 0, controller.brick, brick, 0);
    }

    private static final int pcGetcontrollerIndex(BrickController controller)
    {
        if (controller.pcStateManager == null)
        {
            return controller.controllerIndex;
        }
        int fieldIndex = pcInheritedFieldCount + 1;
        controller.pcStateManager.accessingField(fieldIndex);
        return controller.controllerIndex;
    }

    private static final void pcSetcontrollerIndex(BrickController controller, int controllerIndex)
    {
        if (controller.pcStateManager == null)
        {
            controller.controllerIndex = controllerIndex;
            return;
        }
        controller.pcStateManager.settingIntField(controller, pcInheritedFieldCount + 1, controller.controllerIndex,
                                                  controllerIndex, 0);
    }

    private static final String pcGetdescription(BrickController controller)
    {
        if (controller.pcStateManager == null)
        {
            return controller.description;
        }
        int fieldIndex = pcInheritedFieldCount + 2;
        controller.pcStateManager.accessingField(fieldIndex);
        return controller.description;
    }

    private static final void pcSetdescription(BrickController controller, String description)
    {
        if (controller.pcStateManager == null)
        {
            controller.description = description;
            return;
        }
        controller.pcStateManager.settingStringField(controller, pcInheritedFieldCount + 2, controller.description,
                                                     description, 0);
    }

    private static final long pcGetjpaId(BrickController controller)
    {
        if (controller.pcStateManager == null)
        {
            return controller.jpaId;
        }
        int fieldIndex = pcInheritedFieldCount + 3;
        controller.pcStateManager.accessingField(fieldIndex);
        return controller.jpaId;
    }

    private static final void pcSetjpaId(BrickController controller, long jpaId)
    {
        if (controller.pcStateManager == null)
        {
            controller.jpaId = jpaId;
            return;
        }
        controller.pcStateManager.settingLongField(controller, pcInheritedFieldCount + 3, controller.jpaId, jpaId, 0);
    }

    private static final int pcGetjpaVersion(BrickController controller)
    {
        if (controller.pcStateManager == null)
        {
            return controller.jpaVersion;
        }
        int fieldIndex = pcInheritedFieldCount + 4;
        controller.pcStateManager.accessingField(fieldIndex);
        return controller.jpaVersion;
    }

    private static final void pcSetjpaVersion(BrickController controller, int jpaVersion)
    {
        if (controller.pcStateManager == null)
        {
            controller.jpaVersion = jpaVersion;
            // Also flags the version as initialized, the same as pcReplaceField does for an
            // attached instance.
            controller.pcVersionInit = true;
            return;
        }
        controller.pcStateManager.settingIntField(controller, pcInheritedFieldCount + 4, controller.jpaVersion,
                                                  jpaVersion, 0);
    }

    private static final int pcGetmaxOutCalls(BrickController controller)
    {
        if (controller.pcStateManager == null)
        {
            return controller.maxOutCalls;
        }
        int fieldIndex = pcInheritedFieldCount + 5;
        controller.pcStateManager.accessingField(fieldIndex);
        return controller.maxOutCalls;
    }

    private static final void pcSetmaxOutCalls(BrickController controller, int maxOutCalls)
    {
        if (controller.pcStateManager == null)
        {
            controller.maxOutCalls = maxOutCalls;
            return;
        }
        controller.pcStateManager.settingIntField(controller, pcInheritedFieldCount + 5, controller.maxOutCalls,
                                                  maxOutCalls, 0);
    }

    // With a manager, its answer is final. Without one, any of these means detached: a detached
    // state other than DESERIALIZED, a nonzero jpaVersion, or a set pcVersionInit. Otherwise null
    // is returned; e.g. a never-managed new BrickController() has version 0 and no flag, so it
    // gets null.
    public Boolean pcIsDetached()
    {
        if (pcStateManager != null)
        {
            if (pcStateManager.isDetached())
            {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
        if (jpaVersion != 0)
        {
            return Boolean.TRUE;
        }
        if (pcVersionInit)
        {
            return Boolean.TRUE;
        }
        return null;
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object pcDetachedState)
    {
        this.pcDetachedState = pcDetachedState;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
        // manager, then brick, controllerIndex, description, jpaId, jpaVersion and maxOutCalls.
        // Changing one side without the other shifts every later value. The fields are assigned
        // directly, so no manager callbacks fire.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        // On a fresh instance no manager is attached yet, so the value read, possibly null, is
        // stored as is.
        pcReplaceStateManager((StateManager) input.readObject());
        brick = (Brick) input.readObject();
        controllerIndex = input.readInt();
        description = (String) input.readObject();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        maxOutCalls = input.readInt();
    }

    // Hook for extra unmanaged state; it reads nothing, matching pcWriteUnmanaged.
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException
    {
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        pcWriteUnmanaged(output);
        // With a manager, writeDetached may take over the whole write and return true, which skips
        // the field values below. Without one, the detached state and a null manager are written
        // first, matching the two objects readExternal reads before the fields.
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached(output))
            {
                return;
            }
        }
        else
        {
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        // Raw fields are written directly, bypassing accessingField, in the order readExternal
        // reads them.
        output.writeObject(brick);
        output.writeInt(controllerIndex);
        output.writeObject(description);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeInt(maxOutCalls);
    }

    // Counterpart of pcReadUnmanaged; both write and read nothing, which keeps the two streams
    // aligned.
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException
    {
    }

}
