/*
 * Abstract JPA entity that holds a label/value string pair with a generated long id and an
 * optimistic-lock version, stored in one table whose Class column tells the subclass rows apart.
 * Public getters and setters go through static pc* helpers, which touch the field directly when no
 * OpenJPA StateManager is attached and otherwise tell the manager first. The four managed fields
 * keep fixed indexes 0 to 3, offset by pcInheritedFieldCount, which is zero here. pcReplaceField,
 * pcProvideField, pcCopyField, the pc* helpers and the arrays registered with PCRegistry at class
 * load all rely on those same indexes. Equality, hashing and copyInto use only label and value.
 * Externalization writes an unmanaged-data hook, then the detached state and a state manager slot,
 * then the four fields, and readExternal reads them back in the same order.
 */
package com.elronor.collaboration;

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
 * The discriminator strategy stores each row's concrete class name in the Class column, so every
 * subclass shares the AbstractAttributes table.
 */
@Entity
@Table(name = "AbstractAttributes")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", 
    "DM_NUMBER_CTOR", 
    "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from "
                                                + "our code.")
public abstract class AbstractAttribute
    extends AbstractPersistableObject
    implements Copyable, PersistenceCapable, Externalizable
{

    /**
     * Required for implementations of Serializable.
     */
    private static final long serialVersionUID = -732223526977763821L;

    // Primary key filled by generation; it is managed field index 0 in every pc* switch, and it is
    // the number wrapped in LongId object ids.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    long jpaId;

    // This field is needed for optimistic locking.
    @Version
    @Column(name = "JdoVersion")
    int jpaVersion;
    // Managed field index 2; equals, hashCode and copyInto all use it.
    @Column(name = "Label")
    protected String label;
    // Managed field index 3; equals, hashCode and copyInto all use it.
    @Column(name = "Value")
    protected String value;

    // Reads through pcGetjpaId, so an attached state manager is told about the access before the
    // value is returned.
    public long getJpaId()
    {
        return pcGetjpaId(this);
    }

    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    public String getLabel()
    {
        return pcGetlabel(this);
    }

    // With a state manager attached, pcSetlabel hands it the old and new values and leaves the
    // assignment to it; without one, the field is set directly.
    public void setLabel(String label)
    {
        pcSetlabel(this, label);
    }

    public String getValue()
    {
        return pcGetvalue(this);
    }

    public void setValue(String value)
    {
        pcSetvalue(this, value);
    }

    /**
     * Returns the type of attribute.
     *
     * @return String
     */
    public abstract String getType();

    /**
     * Override to provide a default equals method. Attributes meet this criteria.
     *
     */
    @Override
    public boolean equals(final Object that)
    {
        if (this == that) {
            return true;
        }
        // Exact class match rather than instanceof, so two different subclasses never compare
        // equal even with identical label and value, and equals stays symmetric.
        if (that == null || getClass() != that.getClass()) {
            return false;
        }

        final AbstractAttribute abstractAttribute = (AbstractAttribute) that;

        // Null-safe: two null labels count as equal, one null as unequal. Both sides are read
        // through pcGetlabel so a managed instance is notified before its field is read.
        if (pcGetlabel(this) != null ? !pcGetlabel(this).equals(pcGetlabel(abstractAttribute)) : pcGetlabel(abstractAttribute) != null) {
            return false;
        }
        if (pcGetvalue(this) != null ? !pcGetvalue(this).equals(pcGetvalue(abstractAttribute)) : pcGetvalue(abstractAttribute) != null) {
            return false;
        }

        return true;
    }

    /**
     * Override to provide a default hashCode method. Attributes meet this criteria.
     *
     */
    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal attributes hash alike; id and version play
        // no part, so assigning a generated id leaves the hash unchanged.
        int result = pcGetlabel(this) != null ? pcGetlabel(this).hashCode() : 0;
        // Worked example: label null and value "a" give 0, then 31*0+97 = 97; label "a" and value
        // null give 97, then 31*97+0 = 3007.
        result = 31 * result + (pcGetvalue(this) != null ? pcGetvalue(this).hashCode() : 0);
        return result;
    }

    /**
     * @see com.elronor.lang.Copyable#copyInto(Object)
     */
    @Override
    public void copyInto(final Object aThat)
    {
        // The cast comes before the null check. A null argument passes the cast and returns at the
        // next line with no effect, while an object of another type throws ClassCastException.
        AbstractAttribute that = (AbstractAttribute) aThat;
        if (that == null) {
            return;
        }

        // Only label and value are copied, so the target keeps its own id and version; the writes
        // go through the target's setter helpers so its own state manager sees the change.
        that.pcSetlabel(that, pcGetlabel(this));
        that.pcSetvalue(that, pcGetvalue(this));
    }

    /*
     * 
     * START OF OPENJPA ENHANCED CODE.
     *
     */
    /** {@inheritDoc} */
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Lazily filled cache of the String class, read twice when pcFieldTypes is built.
    static Class stringClass;

    // Turns the checked ClassNotFoundException into an Error, so static initializers can call it
    // inline; a missing class then aborts class initialization.
    static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    protected void pcClearFields()
    {
        // Resets all four managed fields to Java defaults, ready for a state manager to fill them.
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.label = null;
        this.value = null;
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
    {
        // Both factories always throw because this class is abstract; concrete subclasses override
        // them, as ActionedMessageState does.
        throw new UserException();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        throw new UserException();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    protected static int pcGetManagedFieldCount()
    {
        // Four is the count of jpaId, jpaVersion, label and value, matching the four cases in each
        // switch below.
        return 4;
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public void pcReplaceField(int fieldIndex)
    {
        // Converts the absolute index to a local one by subtracting the superclass field count.
        // With the count at zero, index 2 maps to label, while 4 falls out of the switch and
        // throws.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i)
        {
        case 0:
            // Takes the manager's value straight into the field instead of calling pcSetjpaId, so
            // no setting callback fires.
            this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
            return;
        case 1:
            this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
            // Records that a version was loaded; pcIsDetached uses this flag to report true even
            // when the version is 0.
            this.pcVersionInit = true;
            return;
        case 2:
            this.label = this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 3:
            this.value = this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public void pcReplaceFields(int[] fieldIndices)
    {
        // Indexes are handled in array order. An invalid entry throws partway through, and the
        // fields before it have already been replaced.
        for (int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public void pcProvideField(int fieldIndex)
    {
        // Uses the same index mapping as pcReplaceField and pushes the current field value to the
        // state manager.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i)
        {
        case 0:
            this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
            return;
        case 1:
            this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
            return;
        case 2:
            this.pcStateManager.providedStringField(this, fieldIndex, this.label);
            return;
        case 3:
            this.pcStateManager.providedStringField(this, fieldIndex, this.value);
            return;
        }
        throw new IllegalArgumentException();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public void pcProvideFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    protected void pcCopyField(AbstractAttribute source, int fieldIndex)
    {
        // Plain field copy with no state manager calls, using the same index mapping as
        // pcReplaceField.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i)
        {
        case 0:
            this.jpaId = source.jpaId;
            return;
        case 1:
            this.jpaVersion = source.jpaVersion;
            return;
        case 2:
            this.label = source.label;
            return;
        case 3:
            this.value = source.value;
            return;
        }
        throw new IllegalArgumentException();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public void pcCopyFields(Object other, int[] fieldIndices)
    {
        AbstractAttribute source = (AbstractAttribute) other;
        // Both instances must share one state manager and it must be non-null; otherwise the copy
        // is refused before any field changes.
        if (source.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldIndices.length; i++)
            pcCopyField(source, fieldIndices[i]);
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public Object pcGetGenericContext()
    {
        // An unmanaged instance has no context, so null is returned.
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.getGenericContext();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    @Override
    public Object pcFetchObjectId()
    {
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.fetchObjectId();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    @Override
    public boolean pcIsDeleted()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isDeleted();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public boolean pcIsDirty()
    {
        if (this.pcStateManager == null)
            return false;
        StateManager stateManager = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public boolean pcIsNew()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isNew();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public boolean pcIsPersistent()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isPersistent();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public boolean pcIsTransactional()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isTransactional();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public boolean pcSerializing()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.serializing();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public void pcDirty(String fieldName)
    {
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(fieldName);
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    @Override
    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public Object pcGetVersion()
    {
        // Without a state manager the raw jpaVersion is boxed; with one, the manager supplies the
        // version object.
        if (this.pcStateManager == null)
            return new Integer(this.jpaVersion);
        return this.pcStateManager.getVersion();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public synchronized void pcReplaceStateManager(StateManager stateManager)
        throws SecurityException
    {
        // Once a manager is attached, the current one picks its successor through
        // replaceStateManager; synchronized stops two replacements from interleaving.
        if (this.pcStateManager != null)
        {
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
            return;
        }
        this.pcStateManager = stateManager;
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId)
    {
        // Copying key fields into an id is not supported here, and both overloads always throw
        // InternalException.
        throw new InternalException();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public void pcCopyKeyFieldsToObjectId(Object objectId)
    {
        throw new InternalException();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId)
    {
        // objectId must be a LongId, or a ClassCastException follows; its long is given to the
        // consumer as field index 0 plus the inherited count, which is jpaId.
        LongId longId = (LongId) objectId;
        consumer.storeLongField(0 + pcInheritedFieldCount, longId.getId());
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public void pcCopyKeyFieldsFromObjectId(Object objectId)
    {
        LongId longId = (LongId) objectId;
        this.jpaId = longId.getId();
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public Object pcNewObjectIdInstance(Object key)
    {
        // Builds a LongId for this class from the key cast to String; the Class object is cached
        // in abstractAttributeClass on first use.
        return new LongId(abstractAttributeClass != null ? abstractAttributeClass : (abstractAttributeClass = classForName("com.elronor.collaboration.AbstractAttribute")), (String) key);
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public Object pcNewObjectIdInstance()
    {
        // Uses the current jpaId, so an instance whose id has not been set yields an id holding 0.
        return new LongId(abstractAttributeClass != null ? abstractAttributeClass : (abstractAttributeClass = classForName("com.elronor.collaboration.AbstractAttribute")), this.jpaId);
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    private static final long pcGetjpaId(AbstractAttribute attribute)
    {
        // Without a manager the raw field is returned; with one, accessingField gets the absolute
        // index first. The other three getters follow the same pattern with offsets 1, 2 and 3.
        if (attribute.pcStateManager == null)
            return attribute.jpaId;
        int i = pcInheritedFieldCount + 0;
        attribute.pcStateManager.accessingField(i);
        return attribute.jpaId;
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    private static final void pcSetjpaId(AbstractAttribute attribute, long newValue)
    {
        if (attribute.pcStateManager == null)
        {
            attribute.jpaId = newValue;
            return;
        }
        // While managed, the field is not assigned here. The manager receives the old and new
        // values and is left to write the field.
        attribute.pcStateManager.settingLongField(attribute, pcInheritedFieldCount + 0, attribute.jpaId, newValue, 0);
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    private static final int pcGetjpaVersion(AbstractAttribute attribute)
    {
        if (attribute.pcStateManager == null)
            return attribute.jpaVersion;
        int i = pcInheritedFieldCount + 1;
        attribute.pcStateManager.accessingField(i);
        return attribute.jpaVersion;
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    private static final void pcSetjpaVersion(AbstractAttribute attribute, int newValue)
    {
        if (attribute.pcStateManager == null)
        {
            attribute.jpaVersion = newValue;
            // Sets the same flag as pcReplaceField, so pcIsDetached can recognise a version that
            // was set by hand.
            attribute.pcVersionInit = true;
            return;
        }
        attribute.pcStateManager.settingIntField(attribute, pcInheritedFieldCount + 1, attribute.jpaVersion, newValue, 0);
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    protected static final String pcGetlabel(AbstractAttribute attribute)
    {
        if (attribute.pcStateManager == null)
            return attribute.label;
        int i = pcInheritedFieldCount + 2;
        attribute.pcStateManager.accessingField(i);
        return attribute.label;
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    protected static final void pcSetlabel(AbstractAttribute attribute, String newValue)
    {
        if (attribute.pcStateManager == null)
        {
            attribute.label = newValue;
            return;
        }
        attribute.pcStateManager.settingStringField(attribute, pcInheritedFieldCount + 2, attribute.label, newValue, 0);
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    protected static final String pcGetvalue(AbstractAttribute attribute)
    {
        if (attribute.pcStateManager == null)
            return attribute.value;
        int i = pcInheritedFieldCount + 3;
        attribute.pcStateManager.accessingField(i);
        return attribute.value;
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    protected static final void pcSetvalue(AbstractAttribute attribute, String newValue)
    {
        if (attribute.pcStateManager == null)
        {
            attribute.value = newValue;
            return;
        }
        attribute.pcStateManager.settingStringField(attribute, pcInheritedFieldCount + 3, attribute.value, newValue, 0);
    }

    // Class object for this type, cached by the first classForName ternary that runs, whether in
    // the static block or in pcNewObjectIdInstance.
    static Class abstractAttributeClass;
    // Zero because no persistent superclass is registered; absolute and local field indexes are
    // the same here.
    private static int pcInheritedFieldCount = 0;
    // The order of these names must match the case numbers in the switches and the offsets in the
    // pc* helpers.
    private static String[] pcFieldNames = { "jpaId", "jpaVersion", "label", "value" };
    // Parallel to pcFieldNames. The first ternary fills stringClass and the second reuses it.
    private static Class[] pcFieldTypes = { Long.TYPE, Integer.TYPE, stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) };
    // Parallel to pcFieldNames; the values are passed unchanged to PCRegistry.
    private static byte[] pcFieldFlags = { 26, 21, 26, 26 };
    // Never assigned in this class, so registration reports no persistent superclass.
    private static Class pcPCSuperclass;
    protected transient boolean pcVersionInit;
    // Transient like the fields beside it; writeExternal writes the detached state and the
    // manager's data explicitly instead.
    protected transient StateManager pcStateManager;
    private transient Object pcDetachedState;

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public Boolean pcIsDetached()
    {
        // Returns a three-state answer. A managed instance asks its manager. An unmanaged one
        // counts as detached if it holds detached state other than the DESERIALIZED marker, a
        // nonzero version, or the version-init flag. A new, never-persisted object with none of
        // these returns null, meaning it cannot tell.
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.isDetached())
                return Boolean.TRUE;
            return Boolean.FALSE;
        }
        if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
            return Boolean.TRUE;
        if (this.jpaVersion != 0)
            return Boolean.TRUE;
        if (this.pcVersionInit)
            return Boolean.TRUE;
        return null;
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public Object pcGetDetachedState()
    {
        return this.pcDetachedState;
    }

    /** @see org.apache.openjpa.enhance.PersistenceCapable */
    public void pcSetDetachedState(Object detachedState)
    {
        this.pcDetachedState = detachedState;
    }

    // Java runs static initializers in textual order, so the field arrays above are already built
    // when this block registers them; moving the block above them would register nulls. The last
    // argument is null because an abstract class has no prototype instance.
    static
    {
        PCRegistry.register(abstractAttributeClass != null ? abstractAttributeClass : (abstractAttributeClass = classForName("com.elronor.collaboration.AbstractAttribute")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AbstractAttribute", null);
    }

    /**
     * 
     * Deserialization.
     *
     * @param in the object input
     * @throws IOException
     * @throws ClassNotFoundException
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(final ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Read unmanaged data first -- subclasses may add more up the
        // inheritance chain
        pcReadUnmanaged(in);

        // OpenJPA attributes 
        pcSetDetachedState(in.readObject());
        // Reads the detached state and a state manager object in the order writeExternal writes
        // them; the four fields below are assigned directly, bypassing the manager.
        pcReplaceStateManager((StateManager) in.readObject());
        
        // persistent attributes directly in this class
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        label = (java.lang.String) in.readObject();
        value = (java.lang.String) in.readObject();
    }

    /**
     * Method to read the unmanaged data for JPA serialization from
     * an ObjectInput stream.
     *     
     * @param in the object input
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Currently empty
    }

    /**
     * Serialization.
     *
     * @param out the object output
     * @throws IOException
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(final ObjectOutput out)
        throws IOException
    {
        // Write unmanaged data first -- subclasses may add more up the
        // inheritance chain.
        pcWriteUnmanaged(out);

        // OpenJPA attributes 
        if (pcStateManager != null) {
            // An attached manager may write the whole detached form itself, and when it returns
            // true nothing more is written here.
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // Unmanaged: the detached state is written, then null in the slot that readExternal
            // reads as a StateManager, so the reader calls pcReplaceStateManager(null).
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }

        // Persistent attributes directly in this class
        out.writeLong(jpaId);
        // Order and widths must match readExternal exactly (long, int, object, object), or every
        // later value is read out of alignment.
        out.writeInt(jpaVersion);
        out.writeObject(label);
        out.writeObject(value);
    }

    /**
     * Method to write the unmanaged data for JPA serialization into
     * an ObjectOutput stream.
     *     
     * @param out the object output
     * @throws IOException
     */
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
        // Currently empty
    }
}
