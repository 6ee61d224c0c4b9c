/*
 * Maps one row of the Preferences table to an object: a value for a key under a component, linked
 * to a User. Equality and hashing use only componentId and key. Public getters and setValue go
 * through static accessors. When no StateManager is attached, these accessors touch the fields
 * directly; otherwise they first report the access or change to it. The persistence runtime reads
 * and writes the fields by index (0 componentId, 1 jpaId, 2 key, 3 user, 4 value), following the
 * order of pcFieldNames.
 */
package com.elronor.cachet.administration;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * DO NOT USE THIS CLASS - this is an old preferences class
 *
 */
@Entity
@Table(name="Preferences")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"NP_BOOLEAN_RETURN_NULL", "UWF_UNWRITTEN_FIELD"},
  justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class OldPreference2 implements PersistenceCapable {

    // Primary key assigned by the provider; it stays 0 until then, and pcIsDetached treats any
    // nonzero value as a sign of detachment.
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;

    @Column(name = "componentId")
    private String componentId;

    @Column(name = "preferenceKey")
    private String key;

    @Column(name = "preferenceValue", length = -1)
    private String value;

    // Loaded lazily through the UserOID join column; persisting a preference also cascades the
    // persist to its user.
    @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "UserOID")
    private User user;

    /**
     * getJpaId, simple getter
     */
    public long getJpaId() {
        // Goes through pcGetjpaId so a managed instance reports the access of field 1 to its state
        // manager before the value is returned.
        return this.pcGetjpaId(this);
    }

    public User getUser() {
        // Because user is lazy, the access report made in pcGetuser gives the state manager the
        // chance to load it before the field is read.
        return this.pcGetuser(this);
    }

    public String getComponentId() {
        return this.pcGetcomponentId(this);
    }

    public String getKey() {
        return this.pcGetkey(this);
    }

    public String getValue() {
        return this.pcGetvalue(this);
    }

    // When managed, the state manager receives the old and new values and performs the assignment
    // itself, so the change is tracked; otherwise the field is set directly.
    public void setValue(String value) {
        this.pcSetvalue(this, value);
    }

    @Override
    public int hashCode() {
        // Sums the two string hashes, letting int overflow wrap, so objects equal by componentId
        // and key hash alike; user and value play no part.
        int ret = this.pcGetcomponentId(this).hashCode();
        ret += this.pcGetkey(this).hashCode();
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (!(o instanceof OldPreference2)) {
            return ret;
        }
        OldPreference2 pref = (OldPreference2) o;
        // Two preferences of different users with the same componentId and key are equal; the
        // other object is read through its public getters so its own state manager is notified.
        if (this.pcGetcomponentId(this).equals(pref.getComponentId())
            && this.pcGetkey(this).equals(pref.getKey())) {
            ret = true;
        }
        return ret;
    }

    // Assigns fields directly, since no state manager is attached to a new object.
    public OldPreference2(User user, String componentId, String key, String value) {
        // set the members
        this.user = user;
        this.componentId = componentId;
        this.key = key;
        this.value = value;
    }
    // does nothing but necessary: jpa wants empty constructor
    public OldPreference2() {}

    // enhanced by openjpa
    protected transient StateManager pcStateManager;
    // Holds the detached state read by pcIsDetached; transient keeps it out of default Java
    // serialization.
    private transient Object pcDetachedState;
    // This order fixes the field indexes used by every switch below; the types and flags arrays
    // run parallel to it.
    private static String[] pcFieldNames = new String[]{"componentId", "jpaId", "key",
        "user", "value"};
    private static Class[] pcFieldTypes = new Class[]{String.class, long.class, String.class, User.class, String.class};
    private static byte[] pcFieldFlags = new byte[]{26, 26, 26, 21, 26};
    private static Class pcPCSuperclass;
    // With no persistent superclass, the inherited count is 0 and absolute index equals local
    // index; the static block then registers this metadata and a template instance with PCRegistry
    // when the class loads.
    private static int pcInheritedFieldCount;
    static {PCRegistry.register(OldPreference2.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OldPreference2", new OldPreference2());}

    public int pcGetEnhancementContractVersion() {return 2;}

    // Resets every field to its Java default; pcNewInstance calls it only when clear is true.
    protected void pcClearFields() {        this.componentId = null;      this.jpaId = 0L;      this.key = null;      this.user = null;      this.value = null;  }

    // Builds a fresh instance bound to sm, then copies the key from oid into jpaId; oid must be a
    // LongId or the cast fails.
    public PersistenceCapable pcNewInstance(final StateManager sm, final Object oid, final boolean clear) {OldPreference2 result = new OldPreference2();if (clear)      result.pcClearFields();result.pcStateManager = sm;result.pcCopyKeyFieldsFromObjectId(oid);return result;}

    public PersistenceCapable pcNewInstance(final StateManager sm, final boolean clear) {OldPreference2 result = new OldPreference2();if (clear)      result.pcClearFields();result.pcStateManager = sm;return result;}

    // Must match the five entries in pcFieldNames.
    protected static int pcGetManagedFieldCount() {return 5;}

    // Pulls a new value from the state manager into one field, for example index 3 sets user from
    // replaceObjectField cast to User; an index below the inherited count or past 4 throws
    // IllegalArgumentException.
    public void pcReplaceField(final int index) {final int i = index - pcInheritedFieldCount;if (i < 0)      throw new IllegalArgumentException();switch (i) {      case 0:          this.componentId = this.pcStateManager.replaceStringField(this, index); return;      case 1:          this.jpaId = this.pcStateManager.replaceLongField(this, index); return;      case 2:          this.key = this.pcStateManager.replaceStringField(this, index); return;      case 3:          this.user = (User) this.pcStateManager.replaceObjectField(this, index); return;      case 4:          this.value = this.pcStateManager.replaceStringField(this, index); return;}throw new IllegalArgumentException();}

    public void pcReplaceFields(final int[] indices) {for (int i = 0; i < indices.length; i++)      this.pcReplaceField(indices[i]);}

    // Opposite direction to pcReplaceField: pushes the current value of one field to the state
    // manager, with the same index rules.
    public void pcProvideField(final int index) {final int i = index - pcInheritedFieldCount;if (i < 0)      throw new IllegalArgumentException();switch (i) {      case 0:          this.pcStateManager.providedStringField(this, index, this.componentId); return;      case 1:          this.pcStateManager.providedLongField(this, index, this.jpaId); return;      case 2:          this.pcStateManager.providedStringField(this, index, this.key); return;      case 3:          this.pcStateManager.providedObjectField(this, index, this.user); return;      case 4:          this.pcStateManager.providedStringField(this, index, this.value); return;}throw new IllegalArgumentException();}

    public void pcProvideFields(final int[] indices) {for (int i = 0; i < indices.length; i++)      this.pcProvideField(indices[i]);}

    // Copies the raw field from o without notifying any state manager.
    protected void pcCopyField(final OldPreference2 o, final int index) {final int i = index - pcInheritedFieldCount;if (i < 0)      throw new IllegalArgumentException();switch (i) {      case 0:          this.componentId = o.componentId; return;      case 1:          this.jpaId = o.jpaId; return;      case 2:          this.key = o.key; return;      case 3:          this.user = o.user; return;      case 4:          this.value = o.value; return;}throw new IllegalArgumentException();}

    // The mismatched-manager check runs first, so two unmanaged instances pass it and then fail
    // with IllegalStateException.
    public void pcCopyFields(final Object o, final int[] indices) {final OldPreference2 other = (OldPreference2) o;if (other.pcStateManager != this.pcStateManager)      throw new IllegalArgumentException();if (this.pcStateManager == null)      throw new IllegalStateException();for (int i = 0; i < indices.length; i++)      this.pcCopyField(other, indices[i]);}

    public Object pcGetGenericContext() {return this.pcStateManager == null ? null : this.pcStateManager.getGenericContext();}

    @Override
    public Object pcFetchObjectId() {return this.pcStateManager == null ? null : this.pcStateManager.fetchObjectId();}

    @Override
    public boolean pcIsDeleted() {return this.pcStateManager == null ? false : this.pcStateManager.isDeleted();}

    // RedefinitionHelper.dirtyCheck is run on the state manager before isDirty is read; unmanaged
    // instances are never dirty.
    public boolean pcIsDirty() {if (this.pcStateManager == null)      return false;StateManager sm = this.pcStateManager;RedefinitionHelper.dirtyCheck(sm);return sm.isDirty();}

    public boolean pcIsNew() {return this.pcStateManager == null ? false : this.pcStateManager.isNew();}

    public boolean pcIsPersistent() {return this.pcStateManager == null ? false : this.pcStateManager.isPersistent();}

    public boolean pcIsTransactional() {return this.pcStateManager == null ? false : this.pcStateManager.isTransactional();}

    public boolean pcSerializing() {return this.pcStateManager == null ? false : this.pcStateManager.serializing();}

    // Does nothing when unmanaged, so no dirty marking is recorded.
    public void pcDirty(final String fieldName) {if (this.pcStateManager == null)      return;this.pcStateManager.dirty(fieldName);}

    @Override
    public StateManager pcGetStateManager() {return this.pcStateManager;}

    public Object pcGetVersion() {return this.pcStateManager == null ? null : this.pcStateManager.getVersion();}

    // When a manager is already attached, it decides what replaces it through replaceStateManager;
    // otherwise sm is installed as is.
    public synchronized void pcReplaceStateManager(final StateManager sm) throws SecurityException {if (this.pcStateManager != null)      this.pcStateManager = this.pcStateManager.replaceStateManager(sm);else      this.pcStateManager = sm;}

    // Both variants that copy key fields into an object id throw InternalException whenever they
    // are called.
    public void pcCopyKeyFieldsToObjectId(final FieldSupplier fs, final Object oid) {throw new InternalException();}

    public void pcCopyKeyFieldsToObjectId(final Object oid) {throw new InternalException();}

    // Index 1 plus the inherited count is jpaId, so the consumer receives the long from the
    // LongId.
    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer fc, final Object oid) {final LongId poid = (LongId) oid;fc.storeLongField(1 + pcInheritedFieldCount, poid.getId());}

    public void pcCopyKeyFieldsFromObjectId(final Object oid) {final LongId poid = (LongId) oid;this.jpaId = poid.getId();}

    // Builds the id from its string form; the no-argument variant below uses the current jpaId.
    public Object pcNewObjectIdInstance(final Object o) {return new LongId(OldPreference2.class, (String) o);}

    public Object pcNewObjectIdInstance() {return new LongId(OldPreference2.class, this.jpaId);}

    // Same pattern for every getter: when unmanaged, return the field; when managed, call
    // accessingField with the field's index first.
    private static final String pcGetcomponentId(final OldPreference2 o) {if (o.pcStateManager == null)      return o.componentId; o.pcStateManager.accessingField(pcInheritedFieldCount + 0);return o.componentId;}

    // Same pattern for every setter: when managed, hand the index, old value and new value to the
    // state manager instead of assigning.
    private static final void pcSetcomponentId(final OldPreference2 o, final String val) {if (o.pcStateManager == null)      o.componentId = val;else      o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 0, o.componentId, val, 0);}

    private static final long pcGetjpaId(final OldPreference2 o) {if (o.pcStateManager == null)      return o.jpaId; o.pcStateManager.accessingField(pcInheritedFieldCount + 1);return o.jpaId;}

    private static final void pcSetjpaId(final OldPreference2 o, final long val) {if (o.pcStateManager == null)      o.jpaId = val;else      o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 1, o.jpaId, val, 0);}

    private static final String pcGetkey(final OldPreference2 o) {if (o.pcStateManager == null)      return o.key; o.pcStateManager.accessingField(pcInheritedFieldCount + 2);return o.key;}

    private static final void pcSetkey(final OldPreference2 o, final String val) {if (o.pcStateManager == null)      o.key = val;else      o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 2, o.key, val, 0);}

    // Field index 3.
    private static final User pcGetuser(final OldPreference2 o) {if (o.pcStateManager == null)      return o.user; o.pcStateManager.accessingField(pcInheritedFieldCount + 3);return o.user;}

    private static final void pcSetuser(final OldPreference2 o, final User val) {if (o.pcStateManager == null)      o.user = val;else      o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 3, o.user, val, 0);}

    private static final String pcGetvalue(final OldPreference2 o) {if (o.pcStateManager == null)      return o.value; o.pcStateManager.accessingField(pcInheritedFieldCount + 4);return o.value;}

    private static final void pcSetvalue(final OldPreference2 o, final String val) {if (o.pcStateManager == null)      o.value = val;else      o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 4, o.value, val, 0);}

    // Checks in order: the state manager's answer; a detached state other than DESERIALIZED gives
    // TRUE; a nonzero jpaId, such as 42 on a loaded then detached row, gives TRUE; otherwise null,
    // meaning unknown.
    public Boolean pcIsDetached() {if (this.pcStateManager != null)      return this.pcStateManager.isDetached()?Boolean.TRUE:Boolean.FALSE;if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED)      return Boolean.TRUE;if (this.jpaId != 0)      return Boolean.TRUE;return this.pcisDetachedStateDefinitive() ? Boolean.FALSE : null;}

    // Always false, so the final branch of pcIsDetached returns null and not FALSE.
    private boolean pcisDetachedStateDefinitive() {return false;}

    public Object pcGetDetachedState() {return this.pcDetachedState;}

    // Sets the value read by pcGetDetachedState, which pcIsDetached consults when no state manager
    // is attached.
    public void pcSetDetachedState(final Object state) {this.pcDetachedState = state;}

}
