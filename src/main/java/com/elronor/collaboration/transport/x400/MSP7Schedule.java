/*
 * Persists a polling schedule owned by a MessageStoreP7: start time, stop time and polling
 * frequency, each split into hour, minute and second ints, plus a generated id and an
 * optimistic-lock version. The public getters and setters delegate to private static pc helpers.
 * When no StateManager is attached, these helpers read or write the field directly. Otherwise they
 * report each read or write to the StateManager by field index. A field's index is its position in
 * pcFieldNames, and pcReplaceField, pcProvideField, pcCopyField, the helpers and the PCRegistry
 * registration in the static block all depend on it. Externalizable serialization writes subclass
 * data, detached state and then the fields in a fixed order that readExternal reads back the same
 * way.
 */
package com.elronor.collaboration.transport.x400;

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

/** Models the schedule on which a message store may be polled for new data.
*/
@Entity
@Table(name = "X400MSP7Schedules")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class MSP7Schedule  extends AbstractPersistableObject
implements PersistenceCapable, Externalizable
    {

    //Persistence Fields
    @Id
    @Column(name = "OID")
    @GeneratedValue
    long jpaId;

    // Optimistic-lock version. Besides being persisted, a nonzero value makes pcIsDetached report
    // an unmanaged instance as detached, and pcGetVersion boxes it when no StateManager is
    // attached.
    @Version
    @Column(name = "JdoVersion")
    int jpaVersion;


    // The owner of this schedule. It is fetched lazily, so reads go through pcGetowningMSP7, which
    // lets an attached StateManager load it first. Because of the PERSIST cascade, persisting a
    // schedule also persists an owner that is not yet persistent.
    @ManyToOne(cascade = {CascadeType.PERSIST}, fetch = FetchType.LAZY)
    @JoinColumn(name = "OwningMSP7OID")
    MessageStoreP7 owningMSP7;

    // Hour part of the start time. Start, stop and frequency are each held as three separate int
    // columns, and no setter here checks ranges, so values such as 25 hours or negative seconds
    // are stored as given.
    @Column(name = "StartTimeHours")
    int startTimeHours;
    @Column(name = "StartTimeMinutes")
    int startTimeMinutes;
    @Column(name = "StartTimeSeconds")
    int startTimeSeconds;


    /**
     * The stopping time of the schedule.
     * **/
    @Column(name = "StopTimeHours")
    int stopTimeHours;
    @Column(name = "StopTimeMinutes")
    int stopTimeMinutes;
    @Column(name = "StopTimeSeconds")
    int stopTimeSeconds;


    /**
     * The frequency is the period between polling the
     * message store.
     * **/
    @Column(name = "FrequencyHours")
    int frequencyHours;
    @Column(name = "FrequencyMinutes")
    int frequencyMinutes;
    @Column(name = "FrequencySeconds")
    int frequencySeconds;


    // Links the schedule to its owner on both sides. The field is assigned directly because no
    // StateManager can be attached yet, and then the owner is told through addMSP7Schedule. A null
    // owner fails with NullPointerException at that call.
    public MSP7Schedule(MessageStoreP7 oOwningMSP7) {
        super();
        owningMSP7 = oOwningMSP7;
        oOwningMSP7.addMSP7Schedule(this);
    }


    // Each concrete subclass implements this; nothing in this class calls it.
    public abstract String getType();

    // Like every public accessor here, this goes through a private static pc helper so that an
    // attached StateManager sees the access.
    public MessageStoreP7 getOwningMSP7() {
        return pcGetowningMSP7(this);
    }

    // Only sets this side of the link; unlike the constructor it does not call addMSP7Schedule on
    // the new owner.
    public void setOwningMSP7(MessageStoreP7 owningMSP77) {
        pcSetowningMSP7(this, owningMSP77);
    }

    public int getStartTimeHours() {
        return pcGetstartTimeHours(this);
    }

    public void setStartTimeHours(int startTimeHours1) {
        pcSetstartTimeHours(this, startTimeHours1);
    }

    public int getStartTimeMinutes() {
        return pcGetstartTimeMinutes(this);
    }

    public void setStartTimeMinutes(int startTimeMinutes1) {
        pcSetstartTimeMinutes(this, startTimeMinutes1);
    }

    public int getStartTimeSeconds() {
        return pcGetstartTimeSeconds(this);
    }

    public void setStartTimeSeconds(int startTimeSeconds1) {
        pcSetstartTimeSeconds(this, startTimeSeconds1);
    }

    public int getStopTimeHours() {
        return pcGetstopTimeHours(this);
    }

    public void setStopTimeHours(int stopTimeHours1) {
        pcSetstopTimeHours(this, stopTimeHours1);
    }

    public int getStopTimeMinutes() {
        return pcGetstopTimeMinutes(this);
    }

    public void setStopTimeMinutes(int stopTimeMinutes1) {
        pcSetstopTimeMinutes(this, stopTimeMinutes1);
    }

    public int getStopTimeSeconds() {
        return pcGetstopTimeSeconds(this);
    }

    public void setStopTimeSeconds(int stopTimeSeconds1) {
        pcSetstopTimeSeconds(this, stopTimeSeconds1);
    }

    public int getFrequencyHours() {
        return pcGetfrequencyHours(this);
    }

    public void setFrequencyHours(int frequencyHours1) {
        pcSetfrequencyHours(this, frequencyHours1);
    }

    public int getFrequencyMinutes() {
        return pcGetfrequencyMinutes(this);
    }

    public void setFrequencyMinutes(int frequencyMinutes1) {
        pcSetfrequencyMinutes(this, frequencyMinutes1);
    }

    public int getFrequencySeconds() {
        return pcGetfrequencySeconds(this);
    }

    public void setFrequencySeconds(int frequencySeconds1) {
        pcSetfrequencySeconds(this, frequencySeconds1);
    }

    // No public setter exists for the id. It is filled by the @GeneratedValue mapping, or copied
    // from a LongId by pcCopyKeyFieldsFromObjectId.
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    // Tells OpenJPA which revision of the PersistenceCapable contract the pc methods in this class
    // follow.
    public int pcGetEnhancementContractVersion() {
        return 2;
    }
    // No-arg constructor for JPA and Externalizable. It links no owner, so owningMSP7 stays null
    // until it is set or loaded.
    public MSP7Schedule() {
    }
    // Class objects cached on first use by classForName, for pcFieldTypes, the object-id builders
    // and the registration block.
    static Class messageStoreP7Class;
    static Class msp7ScheduleClass;
    // Managed field names in alphabetical order. A name's position is its field index everywhere
    // below; for example, 3 is jpaId, 5 is owningMSP7 and 11 is stopTimeSeconds. Reordering this
    // array without changing every switch and helper index would map values onto the wrong fields.
    private static String[] pcFieldNames = {"frequencyHours", "frequencyMinutes", "frequencySeconds", "jpaId",
            "jpaVersion", "owningMSP7", "startTimeHours", "startTimeMinutes", "startTimeSeconds", "stopTimeHours",
            "stopTimeMinutes", "stopTimeSeconds"};
    // Field types in the same order as pcFieldNames. The owner entry loads MessageStoreP7 by name
    // while the class is being initialized.
    private static Class[] pcFieldTypes = {int.class, int.class, int.class, long.class, int.class,
            messageStoreP7Class != null ? messageStoreP7Class : (messageStoreP7Class = classForName("com.elronor.collaboration.transport.x400.MessageStoreP7")),
            int.class, int.class, int.class, int.class, int.class, int.class};
    // Per-field flags handed to PCRegistry, one per entry of pcFieldNames.
    private static byte[] pcFieldFlags = {26, 26, 26, 26, 21, 21, 26, 26, 26, 26, 26, 26};
    // No persistent superclass contributes fields, so absolute and local indexes are equal. Every
    // index calculation below adds or subtracts this zero.
    private static int pcInheritedFieldCount = 0;
    // The persistent superclass passed to PCRegistry; null fits with pcInheritedFieldCount being
    // 0.
    private static Class pcPCSuperclass = null;

    // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the
    // lookup can be used inside static field initializers and expressions.
    static Class classForName(String c) {
        try {
            return Class.forName(c);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    // Resets all twelve managed fields to Java defaults. pcVersionInit, pcStateManager and
    // pcDetachedState are left as they are.
    protected void pcClearFields() {
        frequencyHours = 0;
        frequencyMinutes = 0;
        frequencySeconds = 0;
        jpaId = 0L;
        jpaVersion = 0;
        owningMSP7 = null;
        startTimeHours = 0;
        startTimeMinutes = 0;
        startTimeSeconds = 0;
        stopTimeHours = 0;
        stopTimeMinutes = 0;
        stopTimeSeconds = 0;
    }
    // The class is abstract and cannot build instances of itself, so both pcNewInstance overloads
    // throw UserException.
    public PersistenceCapable pcNewInstance(StateManager manager, Object oid, boolean clear) {
        throw new UserException();
}

public PersistenceCapable pcNewInstance(StateManager manager, boolean clear) {
    throw new UserException();
}
// Must equal the length of pcFieldNames and the number of cases in pcReplaceField, pcProvideField
// and pcCopyField.
protected static int pcGetManagedFieldCount() {
    return 12;
}
// The StateManager calls this to push a value into the field at an absolute index. The local index
// is that index minus pcInheritedFieldCount; for example, 7 - 0 = 7 selects startTimeMinutes,
// whose value comes from replaceIntField. A negative or too-large index throws
// IllegalArgumentException.
public void pcReplaceField(int fieldIndex) {
    int i = (fieldIndex - pcInheritedFieldCount);
    if (i < 0) {
        throw new IllegalArgumentException();
    }
    switch (i) {
        case 0: {
            this.frequencyHours = this.pcStateManager.replaceIntField(this, fieldIndex);
            return;
        }
        case 1: {
            this.frequencyMinutes = this.pcStateManager.replaceIntField(this, fieldIndex);
            return;
        }
        case 2: {
            this.frequencySeconds = this.pcStateManager.replaceIntField(this, fieldIndex);
            return;
        }
        case 3: {
            this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
            return;
        }
        case 4: {
            this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
            // Loading a version marks it as initialized. pcIsDetached later uses this to treat an
            // unmanaged instance as detached even when the version is 0.
            this.pcVersionInit = true;
            return;
        }
        // Object values come back untyped and are cast, so a value of another type throws
        // ClassCastException here.
        case 5: {
            this.owningMSP7 = (MessageStoreP7) this.pcStateManager.replaceObjectField(this, fieldIndex);
            return;
        }
        case 6: {
            this.startTimeHours = this.pcStateManager.replaceIntField(this, fieldIndex);
            return;
        }
        case 7: {
            this.startTimeMinutes = this.pcStateManager.replaceIntField(this, fieldIndex);
            return;
        }
        case 8: {
            this.startTimeSeconds = this.pcStateManager.replaceIntField(this, fieldIndex);
            return;
        }
        case 9: {
            this.stopTimeHours = this.pcStateManager.replaceIntField(this, fieldIndex);
            return;
        }
        case 10: {
            this.stopTimeMinutes = this.pcStateManager.replaceIntField(this, fieldIndex);
            return;
        }
        case 11: {
            this.stopTimeSeconds = this.pcStateManager.replaceIntField(this, fieldIndex);
            return;
        }
        default: {
            throw new IllegalArgumentException();
        }
    }
}
// Replaces the fields in array order. An invalid index stops the loop, and the fields before it
// stay replaced.
public void pcReplaceFields(int[] fields) {
    for (int i = 0; i < fields.length; i++) {
        this.pcReplaceField(fields[i]);
    }
}
// The reverse of pcReplaceField: hands the current value to the StateManager through the provided
// method that matches the field's type. For example, index 3 sends jpaId through
// providedLongField.
public void pcProvideField(int fieldIndex) {
    int i = (fieldIndex - pcInheritedFieldCount);
    if (i < 0) {
        throw new IllegalArgumentException();
    }
    switch (i) {
        case 0: {
            this.pcStateManager.providedIntField(this, fieldIndex, this.frequencyHours);
            return;
        }
        case 1: {
            this.pcStateManager.providedIntField(this, fieldIndex, this.frequencyMinutes);
            return;
        }
        case 2: {
            this.pcStateManager.providedIntField(this, fieldIndex, this.frequencySeconds);
            return;
        }
        case 3: {
            this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
            return;
        }
        case 4: {
            this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
            return;
        }
        case 5: {
            this.pcStateManager.providedObjectField(this, fieldIndex, this.owningMSP7);
            return;
        }
        case 6: {
            this.pcStateManager.providedIntField(this, fieldIndex, this.startTimeHours);
            return;
        }
        case 7: {
            this.pcStateManager.providedIntField(this, fieldIndex, this.startTimeMinutes);
            return;
        }
        case 8: {
            this.pcStateManager.providedIntField(this, fieldIndex, this.startTimeSeconds);
            return;
        }
        case 9: {
            this.pcStateManager.providedIntField(this, fieldIndex, this.stopTimeHours);
            return;
        }
        case 10: {
            this.pcStateManager.providedIntField(this, fieldIndex, this.stopTimeMinutes);
            return;
        }
        case 11: {
            this.pcStateManager.providedIntField(this, fieldIndex, this.stopTimeSeconds);
            return;
        }
        default: {
            throw new IllegalArgumentException();
        }
    }
}
public void pcProvideFields(int[] fields) {
    for (int i = 0; i < fields.length; i++) {
        this.pcProvideField(fields[i]);
    }
}
// Copies one field straight from another instance by index without notifying any StateManager.
// pcCopyFields checks first that both instances share one.
protected void pcCopyField(MSP7Schedule from, int fieldIndex) {
    int i = (fieldIndex - pcInheritedFieldCount);
    if (i < 0) {
        throw new IllegalArgumentException();
    }
    switch (i) {
        case 0: {
            this.frequencyHours = from.frequencyHours;
            return;
        }
        case 1: {
            this.frequencyMinutes = from.frequencyMinutes;
            return;
        }
        case 2: {
            this.frequencySeconds = from.frequencySeconds;
            return;
        }
        case 3: {
            this.jpaId = from.jpaId;
            return;
        }
        case 4: {
            this.jpaVersion = from.jpaVersion;
            return;
        }
        case 5: {
            this.owningMSP7 = from.owningMSP7;
            return;
        }
        case 6: {
            this.startTimeHours = from.startTimeHours;
            return;
        }
        case 7: {
            this.startTimeMinutes = from.startTimeMinutes;
            return;
        }
        case 8: {
            this.startTimeSeconds = from.startTimeSeconds;
            return;
        }
        case 9: {
            this.stopTimeHours = from.stopTimeHours;
            return;
        }
        case 10: {
            this.stopTimeMinutes = from.stopTimeMinutes;
            return;
        }
        case 11: {
            this.stopTimeSeconds = from.stopTimeSeconds;
            return;
        }
        default: {
            throw new IllegalArgumentException();
        }
    }
}
public void pcCopyFields(Object fromObject, int[] fields) {
    MSP7Schedule other = (MSP7Schedule) fromObject;
    // The two instances must share a StateManager, and it must not be null. Two unmanaged
    // instances pass this first check but fail the next one with IllegalStateException.
    if (other.pcStateManager != this.pcStateManager) {
        throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
        throw new IllegalStateException();
    }
    for (int i = 0; i < fields.length; i++) {
        this.pcCopyField(other, fields[i]);
    }
}
// Like the state queries that follow, this answers from the StateManager when one is attached, and
// returns a fixed default (null or false) when none is.
public Object pcGetGenericContext() {
        if (pcStateManager == null)
        {
            return null;
        }
    return pcStateManager.getGenericContext();
}


@Override
public Object pcFetchObjectId() {
        if (pcStateManager == null)
        {
            return null;
        }
    return this.pcStateManager.fetchObjectId();
}
@Override
public boolean pcIsDeleted() {
        if (pcStateManager == null)
        {
            return false;
        }
    return pcStateManager.isDeleted();
}
public boolean pcIsDirty() {
        if (pcStateManager == null)
        {
            return false;
        }
        StateManager sm = pcStateManager;
        // Lets the StateManager detect changes to fields written without the pc setters before it
        // reports dirtiness.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
}
public boolean pcIsNew() {
        if (pcStateManager == null)
        {
            return false;
        }
    return this.pcStateManager.isNew();
}
public boolean pcIsPersistent() {
        if (pcStateManager == null)
        {
            return false;
        }
    return pcStateManager.isPersistent();
}
public boolean pcIsTransactional() {
        if (pcStateManager == null)
        {
            return false;
        }
    return this.pcStateManager.isTransactional();
}

public boolean pcSerializing() {
        if (pcStateManager == null)
        {
            return false;
        }
    return this.pcStateManager.serializing();
}
// Marks a field dirty by name. On an unmanaged instance this does nothing.
public void pcDirty(String fieldName) {
        if (pcStateManager == null)
        {
            return;
        }
    this.pcStateManager.dirty(fieldName);
}

/**
     * Returns the {@link StateManager} associated
     * with this PersistenceCapable instance.
     */
@Override
public StateManager pcGetStateManager() {
    return this.pcStateManager;
}
// An unmanaged instance reports its raw version field boxed as an Integer; a managed one reports
// the StateManager's version.
public Object pcGetVersion() {
    if (pcStateManager == null) {
        return new Integer(jpaVersion);
    }
    return pcStateManager.getVersion();
}
// Synchronized so that concurrent swaps cannot interleave. An existing StateManager is asked to
// hand over through replaceStateManager, and whatever it returns becomes current; otherwise sm is
// stored as is.
public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
    if (pcStateManager != null) {
        pcStateManager = pcStateManager.replaceStateManager(sm);
    } else {
        pcStateManager = sm;
    }
}
public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
    throw new InternalException();
}
public void pcCopyKeyFieldsToObjectId(Object oid) {
    throw new InternalException();
}
// The id must be a LongId, or the cast throws ClassCastException. Its long value goes to the
// consumer under index 3 (jpaId), offset by pcInheritedFieldCount.
public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {
    LongId o = (LongId) oid;
    fm.storeLongField(3 + pcInheritedFieldCount, o.getId());
}
// Same as the overload above, but assigns jpaId directly without notifying any StateManager.
public void pcCopyKeyFieldsFromObjectId(Object oid) {
    LongId o = (LongId) oid;
    this.jpaId = o.getId();
}
// Builds a LongId for this class from the string form of an id. A non-String argument fails the
// cast with ClassCastException.
public Object pcNewObjectIdInstance(Object oid) {
    return (Object) new LongId(msp7ScheduleClass != null ? msp7ScheduleClass : (msp7ScheduleClass = classForName("com.elronor.collaboration.transport.x400.MSP7Schedule")), (String) oid);
}
// Builds a LongId from the current jpaId, which is 0 until an id has been generated or loaded.
public Object pcNewObjectIdInstance(){
    return new LongId(msp7ScheduleClass != null ? msp7ScheduleClass : (msp7ScheduleClass = classForName("com.elronor.collaboration.transport.x400.MSP7Schedule")), jpaId);
}
// Every private getter reads the field directly when the instance is unmanaged. Otherwise it first
// calls accessingField with the absolute index (here 0 + 0 = 0) so the StateManager can load the
// value before it is returned.
private static final int pcGetfrequencyHours(MSP7Schedule o) {
    if (o.pcStateManager == null) {
        return o.frequencyHours;
    }
    int i = 0;
    int j = (pcInheritedFieldCount + i);
    o.pcStateManager.accessingField(j);
    return o.frequencyHours;
}
// Every private setter writes the field directly when the instance is unmanaged. Otherwise it
// passes the old and new values to the StateManager and does not assign the field itself.
private static final void pcSetfrequencyHours(MSP7Schedule o, int val) {
    if (o.pcStateManager == null) {
        o.frequencyHours = val;
        return;
    }
    int i = 0;
    o.pcStateManager.settingIntField(o, (pcInheritedFieldCount + i), o.frequencyHours, val, 0);
}
private static final int pcGetfrequencyMinutes(MSP7Schedule o) {
    if (o.pcStateManager == null) {
        return o.frequencyMinutes;
    }
    int i = 1;
    int j = (pcInheritedFieldCount + i);
    o.pcStateManager.accessingField(j);
    return o.frequencyMinutes;
}
private static final void pcSetfrequencyMinutes(MSP7Schedule o, int val) {
    if (o.pcStateManager == null) {
        o.frequencyMinutes = val;
        return;
    }
    int i = 1;
    o.pcStateManager.settingIntField(o, (pcInheritedFieldCount + i), o.frequencyMinutes, val, 0);
}
private static final int pcGetfrequencySeconds(MSP7Schedule o) {
    if (o.pcStateManager == null) {
        return o.frequencySeconds;
    }
    int i = 2;
    int j = (pcInheritedFieldCount + i);
    o.pcStateManager.accessingField(j);
    return o.frequencySeconds;
}
private static final void pcSetfrequencySeconds(MSP7Schedule o, int val) {
    if (o.pcStateManager == null) {
        o.frequencySeconds = val;
        return;
    }
    int i = 2;
    o.pcStateManager.settingIntField(o, (pcInheritedFieldCount + i), o.frequencySeconds, val, 0);
}
// The id helpers use index 3, the position of jpaId in pcFieldNames, with the long variants of the
// StateManager calls.
private static final long pcGetjpaId(MSP7Schedule o) {
    if (o.pcStateManager == null) {
        return o.jpaId;
    }
    int i = 3;
    int j = (pcInheritedFieldCount + i);
    o.pcStateManager.accessingField(j);
    return o.jpaId;
}
private static final void pcSetjpaId(MSP7Schedule o, long val) {
    if (o.pcStateManager == null) {
        o.jpaId = val;
        return;
    }
    int i = 3;
    o.pcStateManager.settingLongField(o, (pcInheritedFieldCount + i), o.jpaId, val, 0);
}
private static final int pcGetjpaVersion(MSP7Schedule o) {
    if (o.pcStateManager == null) {
        return o.jpaVersion;
    }
    int i = 4;
    int j = (pcInheritedFieldCount + i);
    o.pcStateManager.accessingField(j);
    return o.jpaVersion;
}
private static final void pcSetjpaVersion(MSP7Schedule o, int val) {
    if (o.pcStateManager == null) {
        o.jpaVersion = val;
        // Setting the version on an unmanaged instance also marks it initialized, so pcIsDetached
        // treats the instance as detached even for version 0.
        o.pcVersionInit = true;
        return;
    }
    int i = 4;
    o.pcStateManager.settingIntField(o, (pcInheritedFieldCount + i), o.jpaVersion, val, 0);
}
// Index 5. For this lazily fetched reference, accessingField gives an attached StateManager the
// chance to load the owner before it is returned.
private static final MessageStoreP7 pcGetowningMSP7(MSP7Schedule o) {
    if (o.pcStateManager == null) {
        return o.owningMSP7;
    }
    int i = 5;
    int j = (pcInheritedFieldCount + i);
    o.pcStateManager.accessingField(j);
    return o.owningMSP7;
}
private static final void pcSetowningMSP7(MSP7Schedule o, MessageStoreP7 val) {
    if (o.pcStateManager == null) {
        o.owningMSP7 = val;
        return;
    }
    int i = 5;
    o.pcStateManager.settingObjectField(o, (pcInheritedFieldCount + i), o.owningMSP7, val, 0);
}
private static final int pcGetstartTimeHours(MSP7Schedule o) {
    if (o.pcStateManager == null) {
        return o.startTimeHours;
    }
    int i = 6;
    int j = (pcInheritedFieldCount + i);
    o.pcStateManager.accessingField(j);
    return o.startTimeHours;
}
private static final void pcSetstartTimeHours(MSP7Schedule o, int val) {
    if (o.pcStateManager == null) {
        o.startTimeHours = val;
        return;
    }
    int i = 6;
    o.pcStateManager.settingIntField(o, (pcInheritedFieldCount + i), o.startTimeHours, val, 0);
}
private static final int pcGetstartTimeMinutes(MSP7Schedule o) {
    if (o.pcStateManager == null) {
        return o.startTimeMinutes;
    }
    int i = 7;
    int j = (pcInheritedFieldCount + i);
    o.pcStateManager.accessingField(j);
    return o.startTimeMinutes;
}
private static final void pcSetstartTimeMinutes(MSP7Schedule o, int val) {
    if (o.pcStateManager == null) {
        o.startTimeMinutes = val;
        return;
    }
    int i = 7;
    o.pcStateManager.settingIntField(o, (pcInheritedFieldCount + i), o.startTimeMinutes, val, 0);
}
private static final int pcGetstartTimeSeconds(MSP7Schedule o) {
    if (o.pcStateManager == null) {
        return o.startTimeSeconds;
    }
    int i = 8;
    int j = (pcInheritedFieldCount + i);
    o.pcStateManager.accessingField(j);
    return o.startTimeSeconds;
}
private static final void pcSetstartTimeSeconds(MSP7Schedule o, int val) {
    if (o.pcStateManager == null) {
        o.startTimeSeconds = val;
        return;
    }
    int i = 8;
    o.pcStateManager.settingIntField(o, (pcInheritedFieldCount + i), o.startTimeSeconds, val, 0);
}
private static final int pcGetstopTimeHours(MSP7Schedule o) {
    if (o.pcStateManager == null) {
        return o.stopTimeHours;
    }
    int i = 9;
    int j = (pcInheritedFieldCount + i);
    o.pcStateManager.accessingField(j);
    return o.stopTimeHours;
}
private static final void pcSetstopTimeHours(MSP7Schedule o, int val) {
    if (o.pcStateManager == null) {
        o.stopTimeHours = val;
        return;
    }
    int i = 9;
    o.pcStateManager.settingIntField(o, (pcInheritedFieldCount + i), o.stopTimeHours, val, 0);
}
private static final int pcGetstopTimeMinutes(MSP7Schedule o) {
    if (o.pcStateManager == null) {
        return o.stopTimeMinutes;
    }
    int i = 10;
    int j = (pcInheritedFieldCount + i);
    o.pcStateManager.accessingField(j);
    return o.stopTimeMinutes;
}
private static final void pcSetstopTimeMinutes(MSP7Schedule o, int val) {
    if (o.pcStateManager == null) {
        o.stopTimeMinutes = val;
        return;
    }
    int i = 10;
    o.pcStateManager.settingIntField(o, (pcInheritedFieldCount + i), o.stopTimeMinutes, val, 0);
}
// Index 11, the last managed field; pcGetManagedFieldCount returns one more than this.
private static final int pcGetstopTimeSeconds(MSP7Schedule o) {
    if (o.pcStateManager == null) {
        return o.stopTimeSeconds;
    }
    int i = 11;
    int j = (pcInheritedFieldCount + i);
    o.pcStateManager.accessingField(j);
    return o.stopTimeSeconds;
}
private static final void pcSetstopTimeSeconds(MSP7Schedule o, int val) {
    if (o.pcStateManager == null) {
        o.stopTimeSeconds = val;
        return;
    }
    int i = 11;
    o.pcStateManager.settingIntField(o, (pcInheritedFieldCount + i), o.stopTimeSeconds, val, 0);
}
// Set once a version has been loaded or assigned, even if it is 0. It is not among the managed or
// externalized fields.
protected transient boolean pcVersionInit;
// The attached StateManager, or null for an unmanaged instance. Every pc helper branches on it.
protected transient StateManager pcStateManager;
// Checks in this order. An attached StateManager answers directly. Otherwise, a detached-state
// object other than the DESERIALIZED marker, a nonzero version, or an initialized version each
// mean detached. It returns null when none of these decide, as for a freshly constructed schedule
// with version 0.
public Boolean pcIsDetached() {
    if (pcStateManager != null) {
        if (pcStateManager.isDetached()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    if (pcGetDetachedState() != null && !(pcGetDetachedState() == PersistenceCapable.DESERIALIZED)) {
        return Boolean.TRUE;
    }
    if (jpaVersion != 0) {
        return Boolean.TRUE;
    }
    if (pcVersionInit) {
        return Boolean.TRUE;
    }
    return null;
}

/**
     * Returns the detached state object, if any.
     */
public Object pcGetDetachedState() {
    return pcDetachedState;
}

/**
     * Assigns the detached state.
     */
public void pcSetDetachedState(Object state) {
    pcDetachedState = state;
}

// Detached state kept on this instance; pcIsDetached checks it, and the Externalizable methods
// write and read it.
private transient Object pcDetachedState;
@Override
public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // Reads in the order writeExternal writes an instance that has no StateManager: subclass data,
    // detached state, a StateManager slot, then the twelve fields. Fields are assigned directly,
    // and no StateManager is notified.
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    // The writer puts null here for an unmanaged instance, so pcStateManager ends up null in that
    // case.
    pcReplaceStateManager((StateManager) input.readObject());
    this.frequencyHours = input.readInt();
    this.frequencyMinutes = input.readInt();
    this.frequencySeconds = input.readInt();
    this.jpaId = input.readLong();
    this.jpaVersion = input.readInt();
    this.owningMSP7 = (MessageStoreP7) input.readObject();
    this.startTimeHours = input.readInt();
    this.startTimeMinutes = input.readInt();
    this.startTimeSeconds = input.readInt();
    this.stopTimeHours = input.readInt();
    this.stopTimeMinutes = input.readInt();
    this.stopTimeSeconds = input.readInt();
}

/**
     * Read externalizeable unmanaged data. Override in subclass to do something useful.
     */
protected void pcReadUnmanaged(ObjectInput stream) throws IOException, ClassNotFoundException {
}
@Override
public void writeExternal(ObjectOutput output) throws IOException {
    // Subclass data goes first so that both methods agree on where it sits in the stream.
    pcWriteUnmanaged(output);
    if (pcStateManager != null) {
        // When the attached StateManager reports that it wrote the instance, the fields are not
        // written here.
        if (pcStateManager.writeDetached(output)) {
            return;
        }
    } else {
        // Writes the detached state and a null StateManager placeholder so that the first two
        // readObject calls in readExternal line up.
        output.writeObject(pcGetDetachedState());
        output.writeObject(null);
    }
    // The field order must match readExternal; changing one without the other corrupts
    // deserialization.
    output.writeInt(this.frequencyHours);
    output.writeInt(this.frequencyMinutes);
    output.writeInt(this.frequencySeconds);
    output.writeLong(this.jpaId);
    output.writeInt(this.jpaVersion);
    // The owner is written as a full object, so it travels in the same stream.
    output.writeObject(this.owningMSP7);
    output.writeInt(this.startTimeHours);
    output.writeInt(this.startTimeMinutes);
    output.writeInt(this.startTimeSeconds);
    output.writeInt(this.stopTimeHours);
    output.writeInt(this.stopTimeMinutes);
    output.writeInt(this.stopTimeSeconds);
}

/**
     * Write externalizeable unmanaged state. Override in subclass to do something useful.
     */
    protected void pcWriteUnmanaged(ObjectOutput stream) throws IOException {
}
static {
    // Registers the field metadata and the alias MSP7Schedule with OpenJPA when the class loads.
    // It runs after the static arrays above because static initializers execute in textual order.
    PCRegistry.register((msp7ScheduleClass !=null ? msp7ScheduleClass : (msp7ScheduleClass = classForName("com.elronor.collaboration.transport.x400.MSP7Schedule"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MSP7Schedule", null);
}
}
