/*
 * Maps a parameter set to a single owning ProcessingStepComponent and carries the OpenJPA
 * persistence-capable plumbing for that one extra field. Getters and setters for the owner go
 * through static accessors that notify the attached StateManager when there is one, and touch the
 * field directly otherwise. The per-field methods turn an absolute field index into a local one by
 * subtracting the count of fields managed by ancestors, handling index zero here and passing
 * negative results to the superclass. A static block registers the class's field metadata with
 * PCRegistry at class load, and writeExternal and readExternal stream the inherited and local
 * fields in one fixed order.
 */
package com.elronor.collaboration.messagingprofile;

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
 * The list of arguments which should be applied to the parent ProcessingStepComponent.
 */
@Entity @Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ProcessingStepComponentParameterSet extends ProcessingStepParameterSet implements PersistenceCapable,
        Externalizable {

    /**
     * A convenience value denoting the name of the parent ProcessingStepComponent. This value will not be persisted.
     */
    public static final String OWNING_TYPE = "ProcessingStepComponent";

    /**
     * The ProcessingStepComponent to which this ProcessingStepComponentParameterSet is mapped.  This value will be persisted.
     */
    @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "OwningComponentOID", nullable = false)
    private ProcessingStepComponent owningProcessingStepComponent;

    /**
     * Needed by copy, both pcNewInstance methods and the static registration, each of which builds
     * an empty instance through it.
     */
    public ProcessingStepComponentParameterSet() {
    }
    
    public ProcessingStepComponentParameterSet(String name, String type, String description) {
        super(name, type, description);
    }
    
    /**
     * Get the ProcessingStepComponent which owns this component.
     * 
     * @return The ProcessingStepComponent to which this ProcessingStepComponentParameterSet is mapped.
     */
    @Override
    public ProcessingStepComponent getOwningComponent() {
        // Goes through the static accessor so that a managed instance reports the read to its
        // StateManager before the field is returned.
        return pcGetowningProcessingStepComponent(this);
    }

    /**
     * Set the ProcessingStepComponent which owns this component.
     * 
     * @param newComponent The ProcessingStepComponent to which this ProcessingStepComponentParameterSet will be mapped.
     */
    @Override
    public void setOwningComponent(Object newComponent) {
        // Only ProcessingStepComponent values are accepted; null also fails the instanceof test
        // and so throws, which fits the non-nullable join column.
        if (newComponent instanceof ProcessingStepComponent) {
            pcSetowningProcessingStepComponent(this, (ProcessingStepComponent) newComponent);
        } else {
            throw new IllegalArgumentException("Invalid component type.  Owning component must be of type "
                    + ProcessingStepComponent.class.getName());
        }
    }

    /**
     * Get the type name of the owner of this component.
     * 
     * @return The type name of the owner of this component.
     */
    @Override
    public String getOwningType() {
        return OWNING_TYPE;
    }

    @Override
    public Object copy() {
        // Builds a fresh instance with no StateManager and lets copyInto fill it.
        ProcessingStepComponentParameterSet clone = new ProcessingStepComponentParameterSet();
        copyInto(clone);
        return clone;
    }

    /**
     * Class objects cached lazily; each is filled by class$ on first use while it is still null.
     */
    static Class class$com$elronor$collaboration$messagingprofile$ProcessingStepParameterSet;
    static Class class$com$elronor$collaboration$messagingprofile$ProcessingStepComponent;
    static Class class$com$elronor$collaboration$messagingprofile$ProcessingStepComponentParameterSet;
    /**
     * Number of fields managed by ancestors, taken at class initialisation; the single field of
     * this class has an absolute index equal to this count.
     */
    private static int pcInheritedFieldCount = ProcessingStepParameterSet.pcGetManagedFieldCount();
    /**
     * Names, types and flags are parallel arrays with one entry each, all describing
     * owningProcessingStepComponent, and are passed together to PCRegistry.register.
     */
    private static String[] pcFieldNames = {"owningProcessingStepComponent"};
    private static Class[] pcFieldTypes = new Class[]{
        class$com$elronor$collaboration$messagingprofile$ProcessingStepComponent == null ?
        (class$com$elronor$collaboration$messagingprofile$ProcessingStepComponent = class$("com.elronor.collaboration.messagingprofile.ProcessingStepComponent")) :
        class$com$elronor$collaboration$messagingprofile$ProcessingStepComponent
    };
    private static byte[] pcFieldFlags = new byte[]{21};
    private static Class pcPCSuperclass = class$com$elronor$collaboration$messagingprofile$ProcessingStepParameterSet == null ?
    (class$com$elronor$collaboration$messagingprofile$ProcessingStepParameterSet = class$("com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet")) :
    class$com$elronor$collaboration$messagingprofile$ProcessingStepParameterSet;
    protected transient boolean pcVersionInit;
    static 
    {
        // Static initialisers run in textual order, so the arrays and superclass above are already
        // set when they are passed here, along with the alias and a new blank instance.
        PCRegistry.register((
            class$com$elronor$collaboration$messagingprofile$ProcessingStepComponentParameterSet == null ?
            class$com$elronor$collaboration$messagingprofile$ProcessingStepComponentParameterSet = class$("com.elronor.collaboration.messagingprofile.ProcessingStepComponentParameterSet") :
            class$com$elronor$collaboration$messagingprofile$ProcessingStepComponentParameterSet)
            , pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ProcessingStepComponentParameterSet", new ProcessingStepComponentParameterSet());
    }
    
    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    /**
     * Wraps a missing class in NoClassDefFoundError so that the static initialisers calling this
     * need no checked exception handling.
     */
    static Class class$(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException classNotFoundException)
        {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }

    @Override
    protected void pcClearFields()
    {
        // Superclass fields are cleared first, then the owner is nulled.
        super.pcClearFields();
        owningProcessingStepComponent = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
    {
        ProcessingStepComponentParameterSet parameterSet = new ProcessingStepComponentParameterSet();
        // clearFields resets every managed field, inherited ones included, before the StateManager
        // is attached.
        if(clearFields)
            parameterSet.pcClearFields();
        parameterSet.pcStateManager = stateManager;
        // Key values are copied out of the supplied object id, so the new instance carries the
        // identity it was requested for.
        parameterSet.pcCopyKeyFieldsFromObjectId(objectId);
        return parameterSet;
    }
    
    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        // Same as the overload above, but key fields are left untouched.
        ProcessingStepComponentParameterSet parameterSet = new ProcessingStepComponentParameterSet();
        if(clearFields)
            parameterSet.pcClearFields();
        parameterSet.pcStateManager = stateManager;
        return parameterSet;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Each level adds its own field count to its parent's, so this returns the parent's count
        // plus one.
        return 1 + ProcessingStepParameterSet.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int i)
    {
        // If, say, the ancestors manage 6 fields, then i = 6 gives j = 0 and is handled here, i =
        // 3 gives j = -3 and goes to the superclass, and i = 7 gives j = 1 and throws.
        int j = i - pcInheritedFieldCount;
        if(j < 0)
        {
            super.pcReplaceField(i);
            return;
        }
        switch(j)
        {
        default:
            throw new IllegalArgumentException();

        case 0:
            // Asks the StateManager for the owner's new value and stores it directly, bypassing
            // pcSetowningProcessingStepComponent so no change notification is raised.
            owningProcessingStepComponent = (ProcessingStepComponent)pcStateManager.replaceObjectField(this, i);
            return;
        }
    }

    @Override
    public void pcReplaceFields(int fieldIndices[])
    {
        int i = 0;
        int j = fieldIndices.length;
        // Applies pcReplaceField to each index in order; an empty array does nothing.
        for (int tmp = i; tmp < j; tmp++)
            pcReplaceField(fieldIndices[tmp]);
    }

    @Override
    public void pcProvideField(int i)
    {
        int j = i - pcInheritedFieldCount;
        if(j < 0)
        {
            super.pcProvideField(i);
            return;
        }
        switch(j)
        {
        default:
            throw new IllegalArgumentException();

        case 0:
            // Reads the field directly and hands the current owner reference to the StateManager
            // under its absolute index.
            pcStateManager.providedObjectField(this, i, ((Object) (owningProcessingStepComponent)));
            break;
        }
    }
    
    @Override
    public void pcProvideFields(int fieldIndices[])
    {
        int i = 0;
        int j = fieldIndices.length;
        for(int tmp = i; tmp < j; tmp++)
            pcProvideField(fieldIndices[tmp]);

    }
    
    /**
     * Copies the owner reference from another instance into this one; the reference is shared, not
     * cloned.
     */
    protected void pcCopyField(ProcessingStepComponentParameterSet parameterSet, int i)
    {
        int j = i - pcInheritedFieldCount;
        if(j < 0)
        {
            super.pcCopyField(parameterSet, i);
            return;
        }
        switch(j)
        {
        default:
            throw new IllegalArgumentException();

        case 0:
            owningProcessingStepComponent = parameterSet.owningProcessingStepComponent;
            return;
        }
    }

    @Override
    public void pcCopyFields(Object source, int fieldIndices[])
    {
        int i = 0;
        int j = fieldIndices.length;
        ProcessingStepComponentParameterSet parameterSet = (ProcessingStepComponentParameterSet)source;
        // Both instances must share the same StateManager and that manager must exist; otherwise
        // an exception is thrown before any field is copied.
        if(parameterSet.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        StateManager stateManager = pcStateManager;
        if(stateManager == null)
            throw new IllegalStateException();
        for(int tmp = i; tmp < j; tmp++)
            pcCopyField(parameterSet, fieldIndices[tmp]);

    }
    
    private static final ProcessingStepComponent pcGetowningProcessingStepComponent(ProcessingStepComponentParameterSet parameterSet)
    {
        // Unmanaged instances read the field directly; managed ones first report the access with
        // the absolute index.
        if(parameterSet.pcStateManager == null)
        {
            return parameterSet.owningProcessingStepComponent;
        } else
        {
            int i = pcInheritedFieldCount + 0;
            parameterSet.pcStateManager.accessingField(i);
            return parameterSet.owningProcessingStepComponent;
        }
    }
    
    private static final void pcSetowningProcessingStepComponent(ProcessingStepComponentParameterSet parameterSet, ProcessingStepComponent component)
    {
        // When managed, the StateManager receives the absolute index with the old and new owner,
        // and this method does not write the field itself in that branch; otherwise the field is
        // written directly.
        if(parameterSet.pcStateManager != null)
            parameterSet.pcStateManager.settingObjectField(((parameterSet)), pcInheritedFieldCount + 0, 
                    parameterSet.owningProcessingStepComponent, component, 0);
        else
            parameterSet.owningProcessingStepComponent = component;
    }
    
    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Reads in the order writeExternal writes: unmanaged data, detached state, StateManager,
        // the inherited fields alphabetically, then the owner.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // Whatever was written in the StateManager slot, null when the writer had none, is
        // installed before any field is read.
        pcReplaceStateManager((StateManager)in.readObject());
        super.arguments = (ArrayList)in.readObject();
        // Once arguments has been read, an attached StateManager is notified through
        // proxyDetachedDeserialized with index zero.
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(0);
        super.description = (String)in.readObject();
        super.jpaId = in.readLong();
        super.jpaVersion = in.readInt();
        super.name = (String)in.readObject();
        super.type = (String)in.readObject();
        owningProcessingStepComponent = (ProcessingStepComponent)in.readObject();
    }
    
    @Override
    protected void pcReadUnmanaged(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Adds no unmanaged data of its own, so the stream layout here stays that of the
        // superclass.
        super.pcReadUnmanaged(in);
    }
    
    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException {
        pcWriteUnmanaged(out);
        // A managed instance may write itself through writeDetached; if that returns true, the
        // field writes below are skipped.
        if(pcStateManager != null)
        {
            boolean detached = pcStateManager.writeDetached(out);
            if(detached)
                return;
        } else
        {
            // Unmanaged instances write their detached state followed by a null placeholder in the
            // StateManager slot that readExternal reads back.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // This order must match readExternal exactly, because the fields are read back by position
        // with no tags.
        out.writeObject(super.arguments);
        out.writeObject(super.description);
        out.writeLong(super.jpaId);
        out.writeInt(super.jpaVersion);
        out.writeObject(super.name);
        out.writeObject(super.type);
        out.writeObject(owningProcessingStepComponent);
    }
    
    @Override
    protected void pcWriteUnmanaged(ObjectOutput out)
            throws IOException {
        super.pcWriteUnmanaged(out);
    }
}
