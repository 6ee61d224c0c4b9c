/*
 * Persists a parameter set that belongs to an AgreementStandard, adding one lazily loaded
 * many-to-one owner reference to the inherited parameter-set state. Each read and write of that
 * reference goes through static pc accessors. These touch the field directly when no OpenJPA
 * StateManager is attached, and otherwise report the access to the manager. Field indices are
 * absolute across the hierarchy: the superclass's managed fields come first, and this class's
 * single field sits at pcInheritedFieldCount. Externalization writes and reads the inherited
 * fields and then the owner, in one fixed order that both methods must keep.
 */
package com.elronor.collaboration.agreements;

import com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * A subclass of ProcessingStepParameterSet that is used whenever a set of parameters are needed to support an Agreement.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class AgreementParameterSet extends ProcessingStepParameterSet implements PersistenceCapable, Externalizable
{

    /**
     * Returned by getOwningType; it names the owner's type, not this class.
     */
    public static final String OWNING_TYPE = "AgreementStandard";

    /**
     * Mapped as lazy and non-nullable, so a row cannot be stored without an owner. Reads must go
     * through getOwningComponent so a state manager can load it on demand.
     */
    @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "OwningComponentOID", nullable = false)
    private AgreementStandard owningAgreementStandard;

    // OpenJPA enhancement metadata
    private static int pcInheritedFieldCount = ProcessingStepParameterSet.pcGetManagedFieldCount();
    /**
     * Names, types and flags of this class's own managed fields, kept as parallel arrays in index
     * order; position 0 is owningAgreementStandard, matching case 0 in the switch methods below.
     */
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    /**
     * Evaluated before the static block. The class cache it fills has no initializer of its own,
     * so the value stored here is not reset when that field's declaration is reached.
     */
    private static Class pcPCSuperclass = AgreementParameterSet.processingStepParameterSetClass != null
            ? AgreementParameterSet.processingStepParameterSetClass
            : (AgreementParameterSet.processingStepParameterSetClass = classForName(
                    "com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet"));
    protected transient boolean pcVersionInit;
    /**
     * Class caches filled lazily by the ternary expressions; giving them an initializer such as =
     * null would erase a value already cached during earlier static initialization.
     */
    static Class processingStepParameterSetClass;
    static Class agreementStandardClass;
    static Class agreementParameterSetClass;

    /**
     * Registers this type's field metadata and persistent superclass with OpenJPA's PCRegistry
     * together with a newly built instance, so the no-argument constructor runs during class
     * initialization.
     */
    static
    {
        pcFieldNames = new String[]{"owningAgreementStandard"};
        pcFieldTypes = new Class[]{agreementStandardClass != null
                ? agreementStandardClass
                : (agreementStandardClass = classForName("com.elronor.collaboration.agreements.AgreementStandard"))};
        pcFieldFlags = new byte[]{21};
        PCRegistry.register(agreementParameterSetClass != null
                ? agreementParameterSetClass
                : (agreementParameterSetClass = classForName("com.elronor.collaboration.agreements.AgreementParameterSet")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AgreementParameterSet",
                new AgreementParameterSet());
    }

    /**
     * Creates an AgreementParameterSet
     *
     * @param name The name of the parameter
     * @param type The type of the parameters
     * @param description The description of the parameters
     */
    public AgreementParameterSet(String name, String type, String description)
    {
        super(name, type, description);
    }

    /**
     * Needed by JPA and by pcNewInstance, which build empty instances and fill their fields
     * afterwards.
     */
    public AgreementParameterSet()
    {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AgreementStandard getOwningComponent()
    {
        // Goes through the accessor so that, on a managed instance, the lazy reference can be
        // loaded before it is returned.
        return pcGetowningAgreementStandard(this);
    }

    /**
     * @param owningAgreementStandard the {@link AgreementStandard} to set as the owning agreement standard
     * @throws IllegalArgumentException when owningAgreementStandard is not an {@link AgreementStandard}
     */
    @Override
    public void setOwningComponent(Object owningAgreementStandard)
    {
        // null also fails this check, so an owner can be replaced through this method but never
        // cleared.
        if (!(owningAgreementStandard instanceof AgreementStandard))
        {
            throw new IllegalArgumentException(
                    "Invalid component type.  Owning component must be of type com.elronor.collaboration.agreements.Agreement");
        }
        pcSetowningAgreementStandard(this, (AgreementStandard) owningAgreementStandard);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOwningType()
    {
        return OWNING_TYPE;
    }

    /**
     * Creates a new AgreementParameterSet holding a copy of this one's values.
     */
    @Override
    public Object copy()
    {
        // Starts from an empty instance and lets the inherited copyInto fill it, so the copy keeps
        // the runtime type AgreementParameterSet.
        Object theCopy = new AgreementParameterSet();
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    /**
     * Turns the checked ClassNotFoundException into an Error so this can be called from static
     * field initializers, which cannot throw checked exceptions.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Resets the inherited fields first, then this class's owner reference.
     */
    @Override
    protected void pcClearFields()
    {
        super.pcClearFields();
        owningAgreementStandard = null;
    }

    /**
     * Builds a fresh instance bound to the given state manager. With clearFields the defaults are
     * wiped, and the key fields are then filled from objectId so the instance carries its
     * identity.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object objectId, boolean clearFields)
    {
        AgreementParameterSet set = new AgreementParameterSet();
        if (clearFields)
        {
            set.pcClearFields();
        }
        set.pcStateManager = pcStateManager;
        set.pcCopyKeyFieldsFromObjectId(objectId);
        return set;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clearFields)
    {
        AgreementParameterSet set = new AgreementParameterSet();
        if (clearFields)
        {
            set.pcClearFields();
        }
        set.pcStateManager = pcStateManager;
        return set;
    }

    /**
     * Total managed fields down to this class: one here plus the superclass count. A subclass
     * would use this value as its own starting offset.
     */
    protected static int pcGetManagedFieldCount()
    {
        return 1 + ProcessingStepParameterSet.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int fieldIndex)
    {
        // Turns the absolute index into a position among this class's fields. For example, if the
        // superclass manages 5 fields, index 5 gives 0 and is the owner, while index 3 gives -2
        // and goes to the superclass.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0)
        {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch (relativeIndex)
        {
            case 0:
                // Stores the value the state manager supplies straight into the field, without
                // going through the setter.
                owningAgreementStandard = (AgreementStandard) pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            default:
                // Any index past this class's single field is out of range.
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fieldIndices)
    {
        // Handles indices one at a time in array order; an empty array does nothing.
        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcReplaceField(fieldIndices[i]);
        }
    }

    @Override
    public void pcProvideField(int fieldIndex)
    {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0)
        {
            super.pcProvideField(fieldIndex);
            return;
        }
        switch (relativeIndex)
        {
            case 0:
                // Hands the raw current value to the state manager without triggering
                // accessingField.
                pcStateManager.providedObjectField(this, fieldIndex, owningAgreementStandard);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcProvideField(fieldIndices[i]);
        }
    }

    /**
     * Copies straight from another instance's field; indices below the offset are passed up to the
     * superclass.
     */
    protected void pcCopyField(AgreementParameterSet set, int fieldIndex)
    {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0)
        {
            super.pcCopyField(set, fieldIndex);
            return;
        }
        switch (relativeIndex)
        {
            case 0:
                owningAgreementStandard = set.owningAgreementStandard;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object source, int[] fieldIndices)
    {
        AgreementParameterSet set = (AgreementParameterSet) source;
        // Both instances must share one non-null state manager. A source of another class already
        // fails at the cast above with ClassCastException.
        if (set.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcCopyField(set, fieldIndices[i]);
        }
    }

    private static final AgreementStandard pcGetowningAgreementStandard(AgreementParameterSet set)
    {
        // New or detached instances have no state manager, so the field is read as it is.
        if (set.pcStateManager == null)
        {
            return set.owningAgreementStandard;
        }
        int fieldIndex = pcInheritedFieldCount + 0;
        // Lets the state manager load or track the field before its value is returned.
        set.pcStateManager.accessingField(fieldIndex);
        return set.owningAgreementStandard;
    }

    private static final void pcSetowningAgreementStandard(AgreementParameterSet set,
                                                           AgreementStandard owningAgreementStandard)
    {
        if (set.pcStateManager == null)
        {
            set.owningAgreementStandard = owningAgreementStandard;
            return;
        }
        // On a managed instance the field is not assigned here; the state manager receives the old
        // and new values and is responsible for the update.
        set.pcStateManager.settingObjectField(set, pcInheritedFieldCount + 0, set.owningAgreementStandard,
                owningAgreementStandard, 0);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // Must read in the same order writeExternal writes: unmanaged data, detached state, state
        // manager, then the persistent fields.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        arguments = (ArrayList) input.readObject();
        if (pcStateManager != null)
        {
            pcStateManager.proxyDetachedDeserialized(0);
        }
        description = (String) input.readObject();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        name = (String) input.readObject();
        type = (String) input.readObject();
        // The owner is the last value in the stream, after all inherited fields.
        owningAgreementStandard = (AgreementStandard) input.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(input);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        pcWriteUnmanaged(output);
        // When an attached state manager's writeDetached returns true, it has written the object
        // itself, and nothing more is written here.
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached(output))
            {
                return;
            }
        }
        else
        {
            // Without a state manager, the detached state is written followed by null, which
            // readExternal reads back as the state manager.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        // Inherited fields in a fixed order, then this class's owner; any change here must be
        // mirrored in readExternal.
        output.writeObject(arguments);
        output.writeObject(description);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeObject(name);
        output.writeObject(type);
        output.writeObject(owningAgreementStandard);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException
    {
        super.pcWriteUnmanaged(output);
    }
}
