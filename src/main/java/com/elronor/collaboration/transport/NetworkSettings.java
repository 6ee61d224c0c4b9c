/*
 * Abstract persistent base for transport network settings whose only managed state is the
 * generated primary key jpaId, mapped to the OID column, with subclasses stored in the same table
 * and told apart by class name. It implements OpenJPA's PersistenceCapable contract directly:
 * while a StateManager is attached, reads, writes, copies and status queries go through it, and
 * without one the methods fall back to the raw field or to false or null answers. Managed fields
 * are addressed by absolute index minus pcInheritedFieldCount, so jpaId is index 0. The static
 * initializer registers the field metadata with PCRegistry, and externalization writes and reads
 * the unmanaged fields, detached state, state manager and id in one fixed order.
 */
package com.elronor.collaboration.transport;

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
 * The common set of network settings used for a given transport.  A transport 
 * implementation must extend this class to support a specific set of 
 * properties.
 */
@Entity
@Table(name="NetworkSettings")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy(value = "class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"NP_BOOLEAN_RETURN_NULL", "UWF_UNWRITTEN_FIELD"},
      justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class NetworkSettings extends AbstractPersistableObject 
implements Copyable, PersistenceCapable, Externalizable {
    // Primary key assigned by the persistence provider; a value of 0 means no identity yet, which
    // pcIsDetached relies on.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    long jpaId;

    // Reads through pcGetjpaId rather than the field so an attached state manager is told about
    // the access.
    public long getJpaId(){
        return pcGetjpaId(this);
    }
    
    public abstract NetworkSettings copy();

    public abstract boolean isComplete();

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Converts the checked ClassNotFoundException into a NoClassDefFoundError, so the static
    // initializer and the id factory methods need no throws clause.
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

    }

    // Resetting the id to 0 returns the instance to the no-identity value that pcIsDetached
    // checks.
    protected void pcClearFields() {
        jpaId = 0;
    }

    // The class is abstract, so both pcNewInstance variants throw UserException instead of
    // building an instance.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
                                            boolean clear) {
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        throw new UserException();
    }

    // The count of 1 matches the single entry in pcFieldNames, pcFieldTypes and pcFieldFlags.
    protected static int pcGetManagedFieldCount() {
        return 1;
    }

    // The absolute index is shifted by pcInheritedFieldCount, which is 0: index 0 maps to jpaId
    // and takes its value from the state manager, while index 1 or a negative index throws
    // IllegalArgumentException.
    public void pcReplaceField(int fieldIndex) {
        int field = fieldIndex - pcInheritedFieldCount;
        if (field < 0) {
            throw new IllegalArgumentException();
        }
        switch (field) {
        case 0:
            jpaId =
                    pcStateManager.replaceLongField(this, fieldIndex);return;
        }
        throw new IllegalArgumentException();
    }

    // Indices are processed in array order, so when an invalid index throws, the fields before it
    // have already been replaced.
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);

    }

    // Hands the current jpaId to the state manager, using the same index shift and rejection rules
    // as pcReplaceField.
    public void pcProvideField(int fieldIndex) {
        int field = fieldIndex - pcInheritedFieldCount;
        if (field < 0) {
            throw new IllegalArgumentException();
        }
        switch (field) {
        case 0:
            pcStateManager.providedLongField(this, fieldIndex, jpaId);return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);

    }

    protected void pcCopyField(NetworkSettings other, int fieldIndex) {
        int field = fieldIndex - pcInheritedFieldCount;
        if (field < 0) {
            throw new IllegalArgumentException();
        }
        switch (field) {
        case 0:
            jpaId = other.jpaId;return;
        default:
            throw new IllegalArgumentException();
        }
    }

    // Both instances must share the same state manager and it must not be null; because the
    // equality check runs first, two unmanaged instances pass it and then fail with
    // IllegalStateException, and a non-NetworkSettings argument fails the cast.
    public void pcCopyFields(Object other, int[] fieldIndices) {
        NetworkSettings o = (NetworkSettings)other;
        if (o.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++)
            pcCopyField(o, fieldIndices[i]);

    }

    // This and the following status methods answer null or false when no state manager is
    // attached, rather than throwing.
    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    // Lets OpenJPA's redefinition helper run its dirty check on the state manager before the dirty
    // flag is read.
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getVersion();
    }

    // Synchronized so concurrent replacements cannot interleave; an existing manager decides the
    // replacement and its return value is kept, and only when none is attached is sm stored
    // directly.
    public synchronized void pcReplaceStateManager(StateManager sm)
            throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
            return;
        }
        pcStateManager = sm;
    }

    // Copying key fields into an id object is unsupported in both variants; ids are built by
    // pcNewObjectIdInstance instead.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    // The id must be a LongId, otherwise the cast throws; its long is handed to the consumer at
    // index 0 plus the inherited count.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {
        LongId o = (LongId)oid;
        fm.storeLongField(0 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o = (LongId)oid;
        jpaId = o.getId();
    }

    // The class object is resolved once and cached in networkSettingsClass; this variant builds
    // the LongId from the given object cast to String.
    public Object pcNewObjectIdInstance(Object o) {
        return new LongId(networkSettingsClass != null 
                ? networkSettingsClass 
                : (networkSettingsClass = 
                        classForName("com.elronor.collaboration.transport.NetworkSettings")), 
            (String)o);
    }

    // Builds the id from the current key, so jpaId 42 gives a LongId for NetworkSettings with
    // value 42.
    public Object pcNewObjectIdInstance() {
        return new LongId(networkSettingsClass != null 
                ? networkSettingsClass 
                : (networkSettingsClass = 
                        classForName("com.elronor.collaboration.transport.NetworkSettings")), 
                    jpaId);
    }

    // Without a state manager the raw field is returned; otherwise the manager is told that field
    // 0 is being accessed before the value is read.
    private static final long pcGetjpaId(NetworkSettings instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        }
        int field = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(field);
        return instance.jpaId;
    }

    // With a state manager attached the field is not assigned here; the old and new values go to
    // settingLongField instead.
    private static final void pcSetjpaId(NetworkSettings instance, long val) {
        if (instance.pcStateManager == null) {
            instance.jpaId = val;
            return;
        }
        instance.pcStateManager.settingLongField((PersistenceCapable)instance, pcInheritedFieldCount + 0, instance.jpaId, val, 0);
    }

    // Decision order: an attached manager answers directly; otherwise a detached state other than
    // DESERIALIZED, or a non-zero id, gives TRUE; pcisDetachedStateDefinitive returns false, so a
    // new unmanaged instance with id 0 and no detached state gets null.
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        } else if (jpaId != 0) {
            return Boolean.TRUE;
        } else if (pcisDetachedStateDefinitive() == false) {
            return null;           
        }
        return Boolean.FALSE;
    }

    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    // The three metadata arrays are index-aligned: entry 0 describes jpaId in each.
    private static String[] pcFieldNames = {"jpaId"};
    private static Class[] pcFieldTypes = {long.class};
    private static byte[] pcFieldFlags = {26};
    // Never assigned, so registration names no persistence-capable superclass.
    private static Class pcPCSuperclass;
    // Transient, so default serialization skips it; writeExternal and readExternal handle it
    // explicitly.
    protected transient StateManager pcStateManager;
    static Class networkSettingsClass; 

    static {
        // Runs once at class load and registers the field metadata under the alias
        // "NetworkSettings".
        PCRegistry.register(networkSettingsClass != null 
                ? networkSettingsClass 
                : (networkSettingsClass = 
                        classForName("com.elronor.collaboration.transport.NetworkSettings")), 
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "NetworkSettings", null);
    }
    
    // Zero because no persistent superclass contributes fields; every field-index calculation
    // subtracts it.
    private static int pcInheritedFieldCount = 0;

    /**
     * Detached State.
     */
    private transient Object pcDetachedState;
    
    /**
     * Returns the detached state.
     * @return Object the detached state.
     */
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }
    
    /**
     * setDetachedState.
     * @param detachedState Object
     */
    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }
    
    /**
     * readExternal.
     * @param in ObjectInput
     * @exception IOException ClassNotFoundException 
     */
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal: unmanaged fields, detached state, state
        // manager, then the id.
        pcReadUnmanaged(in);
            pcSetDetachedState(in.readObject());
            // When the stream holds the null placeholder and no manager is attached,
            // pcStateManager simply stays null.
            pcReplaceStateManager((StateManager) in.readObject());
            jpaId = in.readLong();
                }
    
    /**
     * Subclasses may override this method to read any additional unmanaged
     * fields before the managed state is read from the ObjectInput stream.
     * @param in ObjectInput
     * @exception IOException ClassNotFoundException 
     */
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException,
            ClassNotFoundException {
        // No-op
    }
    
    /**
     * writeExternal.
     * @param out ObjectOutput
     * @exception IOException 
     */
    public void writeExternal(ObjectOutput out)
        throws IOException {
        // An attached manager may write the detached form itself and end the method when
        // writeDetached returns true; with no manager, the detached state and a null manager
        // placeholder are written before the id.
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeLong(jpaId);
                }
    
    /**
     * Subclasses may override this method to write any additional unmanaged
     * fields to the main ObjectOutput stream.
     * @param out ObjectOutput
     * @exception IOException 
     */
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException {
        // No-op
    }
}
