/*
 * Persistent alert record with a generated long key, an integer version and four data columns:
 * alert definition id, name, type and occurrence time. It follows the OpenJPA PersistenceCapable
 * contract: public getters and setters go through static pcGet/pcSet helpers that touch fields
 * directly while no StateManager is attached, and otherwise report each read or write to the
 * StateManager so it can load fields and track changes. The StateManager moves values in and out
 * by field index through pcReplaceField and pcProvideField. Those indexes come from the order
 * registered with PCRegistry in the static block. Java serialization writes and reads the fields
 * in that same fixed order.
 */
package com.elronor.alerts;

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

@Entity
@Table(name = "alertsPersistedAlerts")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "false findbugs alert for 'pcGetVersion' 'pcIsDetached' 'new Integer(int) constructor'")
public class PersistedAlert extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
    // Primary key, local field index 1; pcCopyKeyFieldsFromObjectId fills it from a LongId and
    // pcNewObjectIdInstance() builds a LongId from it.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version, local index 2; a nonzero value, or pcVersionInit being set, makes
    // an unmanaged instance report itself as detached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "AlertDefId")
    private String alertDefId;

    @Column(name = "Name")
    private String name;

    @Column(name = "Type")
    private String type;

    @Column(name = "Occurred")
    private long timestamp;

    // Never assigned in this class, so it stays 0 and every absolute field index equals the local
    // index 0..5 used in the switch statements.
    private static int pcInheritedFieldCount;

    // Index order here (alertDefId 0, jpaId 1, jpaVersion 2, name 3, timestamp 4, type 5) must
    // match pcFieldTypes, every switch and every constant in the pcGet/pcSet helpers; reordering
    // one without the others swaps column values.
    private static String[] pcFieldNames = new String[6];

    private static Class[] pcFieldTypes;

    private static byte[] pcFieldFlags;

    // Registered with no persistent superclass, so the fields of AbstractPersistableObject are not
    // managed through this contract.
    private static Class pcPCSuperclass;

    // Set when the version is assigned through pcReplaceField or pcSetjpaVersion; pcClearFields
    // does not reset it.
    protected transient boolean pcVersionInit;

    // Null while the object is unmanaged; every helper checks it first and falls back to plain
    // field access.
    protected transient StateManager pcStateManager;

    // Lazily filled Class cache; each use is a null check that calls class$ once and stores the
    // result.
    static Class class$java$lang$String;

    static Class class$com$elronor$alerts$PersistedAlert;

    // Opaque detached-state object kept and serialized on the StateManager's behalf; not
    // interpreted except for the DESERIALIZED check in pcIsDetached.
    private transient Object pcDetachedState;

    static {
        // Runs once at class load: fills the parallel name, type and flag arrays, then registers
        // them so OpenJPA can map field indexes before any instance is managed.
        pcFieldNames[0] = "alertDefId";
        pcFieldNames[1] = "jpaId";
        pcFieldNames[2] = "jpaVersion";
        pcFieldNames[3] = "name";
        pcFieldNames[4] = "timestamp";
        pcFieldNames[5] = "type";
        // Types parallel to pcFieldNames: String, long, int, String, long, String.
        pcFieldTypes = new Class[] { (PersistedAlert.class$java$lang$String != null) ? PersistedAlert.class$java$lang$String : (PersistedAlert.class$java$lang$String = class$("java.lang.String")), Long.TYPE, Integer.TYPE, (PersistedAlert.class$java$lang$String != null) ? PersistedAlert.class$java$lang$String
                        : (PersistedAlert.class$java$lang$String = class$("java.lang.String")), Long.TYPE, (PersistedAlert.class$java$lang$String != null) ? PersistedAlert.class$java$lang$String : (PersistedAlert.class$java$lang$String = class$(
                        "java.lang.String")) };
        pcFieldFlags = new byte[] { 26, 26, 21, 26, 26, 26 };
        PersistedAlert.pcPCSuperclass = null;
        // The fresh instance passed last serves as the prototype on which pcNewInstance is called
        // to create managed copies.
        PCRegistry.register(((PersistedAlert.class$com$elronor$alerts$PersistedAlert != null) ? PersistedAlert.class$com$elronor$alerts$PersistedAlert
                        : (PersistedAlert.class$com$elronor$alerts$PersistedAlert = class$("com.elronor.alerts.PersistedAlert"))), PersistedAlert.pcFieldNames, PersistedAlert.pcFieldTypes, PersistedAlert.pcFieldFlags, PersistedAlert.pcPCSuperclass,
                "PersistedAlert", new PersistedAlert());
    }

    // Public accessors delegate to the static helpers so that a managed instance reports each read
    // or write.
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    public String getAlertDefId() {
        return pcGetalertDefId(this);
    }

    public void setAlertDefId(final String alertId) {
        pcSetalertDefId(this, alertId);
    }

    public String getName() {
        return pcGetname(this);
    }

    public void setName(final String name) {
        pcSetname(this, name);
    }

    public String getType() {
        return pcGettype(this);
    }

    public void setType(final String type) {
        pcSettype(this, type);
    }

    public long getTimestamp() {
        return pcGettimestamp(this);
    }

    public void setTimestamp(final long timestamp) {
        pcSettimestamp(this, timestamp);
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Resolves a class by name for the Class caches, turning the checked ClassNotFoundException
    // into a NoClassDefFoundError.
    static Class class$(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // Resets all six managed fields to Java defaults; version-init flag and detached state are
    // left as they are.
    protected void pcClearFields() {
        this.alertDefId = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.name = null;
        this.timestamp = 0L;
        this.type = null;
    }

    // The oid must be a LongId, because pcCopyKeyFieldsFromObjectId casts it; its id becomes
    // jpaId. Clearing runs before the StateManager is attached, so field resets go unreported.
    public PersistenceCapable pcNewInstance(final StateManager sm, final Object oid, final boolean clear) {
        final PersistedAlert result = new PersistedAlert();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(final StateManager sm, final boolean clear) {
        final PersistedAlert result = new PersistedAlert();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // Must equal the length of pcFieldNames and the number of switch cases.
    protected static int pcGetManagedFieldCount() {
        return 6;
    }

    // Pulls a value from the StateManager into one field. Example: fieldIndex 3 gives local index
    // 3 and sets name from replaceStringField. Any index below 0 or above 5 throws
    // IllegalArgumentException.
    public void pcReplaceField(final int fieldIndex) {
        final int index = fieldIndex - PersistedAlert.pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0: {
                this.alertDefId = this.pcStateManager.replaceStringField(this, fieldIndex);
                return;
            }
            case 1: {
                this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
                return;
            }
            case 2: {
                // Marking the version initialized here lets pcIsDetached recognize a loaded
                // instance whose version is still 0.
                this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
                this.pcVersionInit = true;
                return;
            }
            case 3: {
                this.name = this.pcStateManager.replaceStringField(this, fieldIndex);
                return;
            }
            case 4: {
                this.timestamp = this.pcStateManager.replaceLongField(this, fieldIndex);
                return;
            }
            case 5: {
                this.type = this.pcStateManager.replaceStringField(this, fieldIndex);
                return;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    // Replaces fields one by one in array order; an exception on one index leaves earlier fields
    // already replaced.
    public void pcReplaceFields(final int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; ++i) {
            this.pcReplaceField(fieldIndices[i]);
        }
    }

    // Reverse of pcReplaceField: hands the current value of one field to the StateManager through
    // the typed provided* callback, with the same index checks.
    public void pcProvideField(final int fieldIndex) {
        final int index = fieldIndex - PersistedAlert.pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0: {
                this.pcStateManager.providedStringField(this, fieldIndex, this.alertDefId);
                break;
            }
            case 1: {
                this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
                break;
            }
            case 2: {
                this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
                break;
            }
            case 3: {
                this.pcStateManager.providedStringField(this, fieldIndex, this.name);
                break;
            }
            case 4: {
                this.pcStateManager.providedLongField(this, fieldIndex, this.timestamp);
                break;
            }
            case 5: {
                this.pcStateManager.providedStringField(this, fieldIndex, this.type);
                break;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    public void pcProvideFields(final int[] fieldIndices) {
        for (int len = fieldIndices.length, i = 0; i < len; ++i) {
            this.pcProvideField(fieldIndices[i]);
        }
    }

    // Copies the raw field from another instance without notifying any StateManager.
    protected void pcCopyField(final PersistedAlert obj, final int fieldIndex) {
        final int index = fieldIndex - PersistedAlert.pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0: {
                this.alertDefId = obj.alertDefId;
                break;
            }
            case 1: {
                this.jpaId = obj.jpaId;
                break;
            }
            case 2: {
                this.jpaVersion = obj.jpaVersion;
                break;
            }
            case 3: {
                this.name = obj.name;
                break;
            }
            case 4: {
                this.timestamp = obj.timestamp;
                break;
            }
            case 5: {
                this.type = obj.type;
                break;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    // Both instances must share the same non-null StateManager. Because the identity check comes
    // first, two unmanaged instances pass it and then fail with IllegalStateException; a pc of
    // another class fails the cast with ClassCastException.
    public void pcCopyFields(final Object pc, final int[] fieldIndices) {
        final PersistedAlert temp = (PersistedAlert) pc;
        if (temp.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; ++i) {
            this.pcCopyField(temp, fieldIndices[i]);
        }
    }

    public Object pcGetGenericContext() {
        return (this.pcStateManager == null) ? null : this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        return (this.pcStateManager == null) ? null : this.pcStateManager.fetchObjectId();
    }

    // These state queries answer false for an unmanaged instance; the Boolean values are unboxed
    // to the primitive return type.
    public boolean pcIsDeleted() {
        return (this.pcStateManager == null) ? Boolean.FALSE : Boolean.valueOf(this.pcStateManager.isDeleted());
    }

    // dirtyCheck runs before isDirty so that changes not reported through the setters are detected
    // first.
    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }
        final StateManager sm = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
        return (this.pcStateManager == null) ? Boolean.FALSE : Boolean.valueOf(this.pcStateManager.isNew());
    }

    public boolean pcIsPersistent() {
        return (this.pcStateManager == null) ? Boolean.FALSE : Boolean.valueOf(this.pcStateManager.isPersistent());
    }

    public boolean pcIsTransactional() {
        return (this.pcStateManager == null) ? Boolean.FALSE : Boolean.valueOf(this.pcStateManager.isTransactional());
    }

    public boolean pcSerializing() {
        return (this.pcStateManager == null) ? Boolean.FALSE : Boolean.valueOf(this.pcStateManager.serializing());
    }

    public void pcDirty(final String fieldName) {
        if (this.pcStateManager != null) {
            this.pcStateManager.dirty(fieldName);
        }
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    // Unmanaged instances report their own field as a boxed Integer; managed ones defer to the
    // StateManager's version.
    public Object pcGetVersion() {
        return (this.pcStateManager == null) ? new Integer(this.jpaVersion) : this.pcStateManager.getVersion();
    }

    // An existing StateManager decides what replaces it by returning the manager to keep; only an
    // unmanaged instance takes sm directly.
    public synchronized void pcReplaceStateManager(final StateManager sm) throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        } else {
            this.pcStateManager = sm;
        }
    }

    // Both overloads always throw InternalException, so copying key fields into an existing object
    // id is not supported for this class.
    public void pcCopyKeyFieldsToObjectId(final FieldSupplier fs, final Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(final Object oid) {
        throw new InternalException();
    }

    // Hands the LongId's value to the consumer as absolute field 1, jpaId; any other oid type
    // fails the cast.
    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer fc, final Object oid) {
        final LongId o = (LongId) oid;
        fc.storeLongField(1 + PersistedAlert.pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(final Object oid) {
        final LongId o = (LongId) oid;
        this.jpaId = o.getId();
    }

    // Builds a LongId for this class from the id's string form; the argument must be a String.
    public Object pcNewObjectIdInstance(final Object oid) {
        return new LongId((PersistedAlert.class$com$elronor$alerts$PersistedAlert != null) ? PersistedAlert.class$com$elronor$alerts$PersistedAlert
                        : (PersistedAlert.class$com$elronor$alerts$PersistedAlert = class$("com.elronor.alerts.PersistedAlert")), (String) oid);
    }

    // Builds a LongId for this class from the current jpaId, for example 42 gives a LongId holding
    // 42.
    public Object pcNewObjectIdInstance() {
        return new LongId((PersistedAlert.class$com$elronor$alerts$PersistedAlert != null) ? PersistedAlert.class$com$elronor$alerts$PersistedAlert
                        : (PersistedAlert.class$com$elronor$alerts$PersistedAlert = class$("com.elronor.alerts.PersistedAlert")), this.jpaId);
    }

    // Getter pattern: accessingField is called before the read so the StateManager can load the
    // field first; field 0 here.
    private static final String pcGetalertDefId(final PersistedAlert alert) {
        if (alert.pcStateManager == null) {
            return alert.alertDefId;
        }
        final int i = 0 + PersistedAlert.pcInheritedFieldCount;
        alert.pcStateManager.accessingField(i);
        return alert.alertDefId;
    }

    // Setter pattern: when managed the field is not assigned here; the StateManager receives old
    // and new values for field 0 and is responsible for storing the new one and recording the
    // change.
    private static final void pcSetalertDefId(final PersistedAlert alert, final String value) {
        if (alert.pcStateManager == null) {
            alert.alertDefId = value;
            return;
        }
        alert.pcStateManager.settingStringField(alert, 0 + PersistedAlert.pcInheritedFieldCount, alert.alertDefId, value, 0);
    }

    // Same getter pattern for field 1, the key.
    private static final long pcGetjpaId(final PersistedAlert alert) {
        if (alert.pcStateManager == null) {
            return alert.jpaId;
        }
        final int i = 1 + PersistedAlert.pcInheritedFieldCount;
        alert.pcStateManager.accessingField(i);
        return alert.jpaId;
    }

    private static final void pcSetjpaId(final PersistedAlert alert, final long value) {
        if (alert.pcStateManager == null) {
            alert.jpaId = value;
            return;
        }
        alert.pcStateManager.settingLongField(alert, 1 + PersistedAlert.pcInheritedFieldCount, alert.jpaId, value, 0);
    }

    // Same getter pattern for field 2, the version.
    private static final int pcGetjpaVersion(final PersistedAlert alert) {
        if (alert.pcStateManager == null) {
            return alert.jpaVersion;
        }
        final int i = 2 + PersistedAlert.pcInheritedFieldCount;
        alert.pcStateManager.accessingField(i);
        return alert.jpaVersion;
    }

    // Unmanaged assignment also marks the version initialized, matching the replace path.
    private static final void pcSetjpaVersion(final PersistedAlert alert, final int value) {
        if (alert.pcStateManager == null) {
            alert.jpaVersion = value;
            alert.pcVersionInit = true;
            return;
        }
        alert.pcStateManager.settingIntField(alert, 2 + PersistedAlert.pcInheritedFieldCount, alert.jpaVersion, value, 0);
    }

    // Name accessors follow the same pattern with field 3.
    private static final String pcGetname(final PersistedAlert alert) {
        if (alert.pcStateManager == null) {
            return alert.name;
        }
        final int i = 3 + PersistedAlert.pcInheritedFieldCount;
        alert.pcStateManager.accessingField(i);
        return alert.name;
    }

    private static final void pcSetname(final PersistedAlert alert, final String value) {
        if (alert.pcStateManager == null) {
            alert.name = value;
            return;
        }
        alert.pcStateManager.settingStringField(alert, 3 + PersistedAlert.pcInheritedFieldCount, alert.name, value, 0);
    }

    // Timestamp accessors follow the same pattern with field 4.
    private static final long pcGettimestamp(final PersistedAlert alert) {
        if (alert.pcStateManager == null) {
            return alert.timestamp;
        }
        final int i = 4 + PersistedAlert.pcInheritedFieldCount;
        alert.pcStateManager.accessingField(i);
        return alert.timestamp;
    }

    private static final void pcSettimestamp(final PersistedAlert alert, final long value) {
        if (alert.pcStateManager == null) {
            alert.timestamp = value;
            return;
        }
        alert.pcStateManager.settingLongField(alert, 4 + PersistedAlert.pcInheritedFieldCount, alert.timestamp, value, 0);
    }

    // Type accessors follow the same pattern with field 5.
    private static final String pcGettype(final PersistedAlert alert) {
        if (alert.pcStateManager == null) {
            return alert.type;
        }
        final int i = 5 + PersistedAlert.pcInheritedFieldCount;
        alert.pcStateManager.accessingField(i);
        return alert.type;
    }

    private static final void pcSettype(final PersistedAlert alert, final String value) {
        if (alert.pcStateManager == null) {
            alert.type = value;
            return;
        }
        alert.pcStateManager.settingStringField(alert, 5 + PersistedAlert.pcInheritedFieldCount, alert.type, value, 0);
    }

    // Managed instances ask the StateManager. Unmanaged ones count as detached if they carry a
    // detached state other than the DESERIALIZED marker, have a nonzero version, or had a version
    // assigned. Otherwise null means undetermined: a new instance with version 0 and no detached
    // state returns null.
    public Boolean pcIsDetached() {
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } else {
            if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
                return Boolean.TRUE;
            }
            if (this.jpaVersion != 0) {
                return Boolean.TRUE;
            }
            if (this.pcVersionInit) {
                return Boolean.TRUE;
            }
            return null;
        }
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(final Object state) {
        this.pcDetachedState = state;
    }

    // Must read in exactly the order writeExternal writes: unmanaged hook, detached state,
    // StateManager object, then the six fields in index order.
    @Override
    public void readExternal(final ObjectInput oi) throws IOException, ClassNotFoundException {
        this.pcReadUnmanaged(oi);
        this.pcSetDetachedState(oi.readObject());
        // A stream written while unmanaged holds null here, so the instance stays unmanaged.
        this.pcReplaceStateManager((StateManager) oi.readObject());
        this.alertDefId = (String) oi.readObject();
        this.jpaId = oi.readLong();
        this.jpaVersion = oi.readInt();
        this.name = (String) oi.readObject();
        this.timestamp = oi.readLong();
        this.type = (String) oi.readObject();
    }

    // Empty hook for extra unmanaged state; called first so its data precedes the managed fields.
    protected void pcReadUnmanaged(final ObjectInput oi) throws IOException, ClassNotFoundException {
    }

    // A managed instance lets writeDetached write the whole form; a true result ends the method
    // before the fields are written again.
    @Override
    public void writeExternal(final ObjectOutput oi) throws IOException {
        this.pcWriteUnmanaged(oi);
        if (this.pcStateManager != null) {
            if (this.pcStateManager.writeDetached(oi)) {
                return;
            }
        } else {
            oi.writeObject(this.pcGetDetachedState());
            // Null placeholder for the StateManager keeps the stream layout that readExternal
            // expects.
            oi.writeObject(null);
        }
        oi.writeObject(this.alertDefId);
        oi.writeLong(this.jpaId);
        oi.writeInt(this.jpaVersion);
        oi.writeObject(this.name);
        oi.writeLong(this.timestamp);
        oi.writeObject(this.type);
    }

    // Empty hook mirroring pcReadUnmanaged; any override must write what that one reads, in the
    // same order.
    protected void pcWriteUnmanaged(final ObjectOutput oi) throws IOException {
    }
}
