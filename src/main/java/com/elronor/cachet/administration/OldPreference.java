/*
 * Maps one row of the Preferences table, a key and value held for a component and a user, and
 * implements OpenJPA's PersistenceCapable contract directly in the class. The public getters and
 * setValue do not use the fields directly; they call static pcGet/pcSet helpers that notify the
 * attached StateManager, if any, so it can load lazy data and track changes. The runtime reads and
 * writes the five persistent fields by index through pcProvideField and pcReplaceField, in the
 * order fixed by pcFieldNames. Static initialization registers this field metadata with
 * PCRegistry. Without a StateManager the object is a plain value holder.
 */
package com.elronor.cachet.administration;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Preference information that is associated with a component and a user.
 */
@javax.persistence.Entity
@javax.persistence.Table(name = "Preferences")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = { "NP_BOOLEAN_RETURN_NULL", "UWF_UNWRITTEN_FIELD" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class OldPreference implements PersistenceCapable {

  //persistent fields
  @javax.persistence.Id
  @javax.persistence.Column(name = "OID")
  @javax.persistence.GeneratedValue
  private long jpaId;

  // Together with key, forms the identity used by equals and hashCode; managed-field index 0.
  @javax.persistence.Column(name = "componentId")
  private String componentId;

  // Managed-field index 2; compared in equals together with componentId.
  @javax.persistence.Column(name = "preferenceKey")
  private String key;

  // Managed-field index 4; the only field with a public setter.
  @javax.persistence.Column(name = "preferenceValue")
  private String value;

  // Managed-field index 3; fetched lazily, and the PERSIST cascade persists a new User along with
  // this preference.
  @javax.persistence.ManyToOne(
      cascade = { javax.persistence.CascadeType.PERSIST },
      fetch = javax.persistence.FetchType.LAZY)
  @javax.persistence.JoinColumn(name = "UserOID")
  private User user;

  /**
   * Basic constructor.
   * 
   * @param user The user associated with this property
   * @param componentId The application component that this property relates to
   * @param key The identifier of the property
   * @param value The value of the property
   */
  public OldPreference(final User user, final String componentId,
      final String key, final String value) {
    // No state manager is attached during construction, so direct writes are enough; tracking
    // starts only once the runtime installs one.
    this.user = user;
    this.componentId = componentId;
    this.key = key;
    this.value = value;
  }

  /**
   * Returns the generated database id.
   * 
   * @return jpaId
   */
  public long getJpaId() {
    // Stays 0 until an id is generated; pcIsDetached treats a non-zero value as a sign of a
    // detached copy.
    return this.pcGetjpaId(this);
  }

  /**
   * Returns the user associated with this property.
   * 
   * @return The associated user
   */
  public User getUser() {
    // Going through pcGetuser lets the state manager load the lazily fetched user before it is
    // returned.
    return this.pcGetuser(this);
  }

  /**
   * Returns the component ID this property relates to.
   * 
   * @return ID of the component
   */
  public String getComponentId() {
    return this.pcGetcomponentId(this);
  }

  /**
   * Returns the identifier of the property.
   * 
   * @return ID of the property
   */
  public String getKey() {
    return this.pcGetkey(this);
  }

  /**
   * Returns the value of the property.
   * 
   * @return The value
   */
  public String getValue() {
    return this.pcGetvalue(this);
  }

  /**
   * Sets the value of the property.
   * 
   * @param value The value of the property
   */
  public void setValue(final String value) {
    // Routed through pcSetvalue so a managed instance reports the change to its state manager
    // instead of the field being assigned behind its back.
    this.pcSetvalue(this, value);
  }

  /**
   * Implementation of Object.hashCode().
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    //Using only fields that help make this unique
    return this.pcGetcomponentId(this).hashCode() + this.pcGetkey(this)
        .hashCode();
  }

  /**
   * Implementation of Object.equals().
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object object) {
    // Also rejects null, since instanceof is false for null.
    if (!(object instanceof OldPreference)) {
      return false;
    }

    // Equality uses componentId and key only: two preferences with the same component and key but
    // different values or users are equal, matching hashCode, which sums the same two hash codes;
    // both methods call into these strings, so they must be non-null.
    final OldPreference p = (OldPreference) object;

    //Using only fields that help make this unique
    return this.pcGetcomponentId(this).equals(p.getComponentId())
        && this.pcGetkey(this).equals(p.getKey());
  }

  // Class objects cached by the ternaries below, so each classForName lookup runs once.
  static Class stringClass;
  static Class userClass;
  static Class oldPreferenceClass;

  // Never assigned here, so it stays 0 and absolute indices equal local ones; every index
  // computation still adds or subtracts it.
  private static int pcInheritedFieldCount;
  // Fixed field order: index i here matches pcFieldTypes[i], pcFieldFlags[i] and case i in every
  // switch below, so reordering one means reordering all.
  private static String[] pcFieldNames = {"componentId", "jpaId", "key",
      "user", "value",};
  // Same order as pcFieldNames; String is looked up once and reused through stringClass for
  // indices 0, 2 and 4.
  private static Class[] pcFieldTypes = {(stringClass != null) ? stringClass
      : (stringClass = classForName("java.lang.String")),
      long.class,
      (stringClass != null) ? stringClass
          : (stringClass = classForName("java.lang.String")),
      (userClass != null) ? userClass
          : (userClass = classForName(
              "com.elronor.cachet.administration.User")),
      (stringClass != null) ? stringClass
          : (stringClass = classForName("java.lang.String")),};
  // Per-field flag bytes passed to PCRegistry, in pcFieldNames order.
  private static byte[] pcFieldFlags =
      {26, 26, 26, 21, 26,};
  // Left null, so no persistent superclass is passed at registration.
  private static Class pcPCSuperclass;
  // The runtime tracker for this instance; null while unmanaged, which is why every accessor
  // checks it first.
  protected transient StateManager pcStateManager;

  static {
    // Must follow the array initializers, since static initialization runs in textual order and
    // register would otherwise receive null arrays; the no-arg instance is handed to the registry
    // along with the metadata.
    PCRegistry.register(
        (oldPreferenceClass != null) ? oldPreferenceClass
            : (oldPreferenceClass = classForName(
                "com.elronor.cachet.administration.OldPreference")),
        pcFieldNames,
        pcFieldTypes,
        pcFieldFlags,
        pcPCSuperclass,
        "OldPreference",
        new OldPreference());
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
   */
  public int pcGetEnhancementContractVersion() {
    // Reports which version of the PersistenceCapable contract these methods follow.
    return 2;
  }

  /**
   * Constructor for the enhanced class.
   */
  public OldPreference() {
  }

  // Wraps Class.forName so it can be used in field initializers, which cannot throw checked
  // exceptions.
  static Class classForName(final String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing class becomes an Error, surfacing during class initialization without a catch at
      // each caller.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Method to clear the persistent fields.
   */
  protected void pcClearFields() {
    // Resets every managed field to its Java default so no leftover values remain before the state
    // manager fills them.
    this.componentId = null;
    this.jpaId = 0L;
    this.key = null;
    this.user = null;
    this.value = null;
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager,
   *            java.lang.Object, boolean)
   */
  public PersistenceCapable pcNewInstance(final StateManager stateManager,
      final Object objectId, final boolean clearFields) {
    // The no-arg constructor already leaves default values; pcClearFields sets the same defaults
    // explicitly when asked.
    final OldPreference preference = new OldPreference();
    if (clearFields) {
      preference.pcClearFields();
    }

    preference.pcStateManager = stateManager;
    // objectId must be a LongId; its value becomes jpaId directly, so a LongId of 42 yields jpaId
    // 42.
    preference.pcCopyKeyFieldsFromObjectId(objectId);
    return preference;
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager,
   *            boolean)
   */
  public PersistenceCapable pcNewInstance(final StateManager stateManager,
      final boolean clearFields) {
    // Same as the other overload but without copying an id.
    final OldPreference preference = new OldPreference();
    if (clearFields) {
      preference.pcClearFields();
    }

    preference.pcStateManager = stateManager;
    return preference;
  }

  /**
   * Returns the number of managed fields declared by this class.
   */
  protected static int pcGetManagedFieldCount() {
    // Must equal the length of pcFieldNames and the number of switch cases below.
    return 5;
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceField(int)
   */
  public void pcReplaceField(final int fieldIndex) {
    // Maps the absolute index into this class's range; with pcInheritedFieldCount at 0, fieldIndex
    // 3 stays 3 and selects user.
    final int relativeIndex = fieldIndex - pcInheritedFieldCount;
    // A negative relative index would name an inherited field, which this class does not hold.
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    } else {
      switch (relativeIndex) {
        case 0: {
          // Pulls the new value from the state manager; each case uses the typed replace call
          // matching the field's declared type.
          this.componentId = this.pcStateManager
              .replaceStringField(this, fieldIndex);
          return;
        }
        case 1: {
          this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
          return;
        }
        case 2: {
          this.key = this.pcStateManager.replaceStringField(this, fieldIndex);
          return;
        }
        case 3: {
          // replaceObjectField returns Object, so the cast is needed; a non-User value fails here
          // with ClassCastException.
          this.user = (User) this.pcStateManager.replaceObjectField(this, fieldIndex);
          return;
        }
        case 4: {
          this.value = this.pcStateManager
              .replaceStringField(this, fieldIndex);
          return;
        }
        default: {
          // Any index of 5 or more lies outside the managed fields.
          throw new IllegalArgumentException();
        }
      }
    }
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceFields(int[])
   */
  public void pcReplaceFields(final int[] fieldIndices) {
    // Replaces in the given order; an invalid index throws partway, leaving earlier fields already
    // replaced.
    for (int i = 0; i < fieldIndices.length; ++i) {
      this.pcReplaceField(fieldIndices[i]);
    }
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideField(int)
   */
  public void pcProvideField(final int fieldIndex) {
    // Same index mapping as pcReplaceField in the other direction: the current value is handed to
    // the state manager.
    final int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    } else {
      switch (relativeIndex) {
        case 0: {
          this.pcStateManager.providedStringField(this, fieldIndex, this.componentId);
          return;
        }
        case 1: {
          this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
          return;
        }
        case 2: {
          this.pcStateManager.providedStringField(this, fieldIndex, this.key);
          return;
        }
        case 3: {
          this.pcStateManager.providedObjectField(this, fieldIndex, this.user);
          return;
        }
        case 4: {
          this.pcStateManager.providedStringField(this, fieldIndex, this.value);
          return;
        }
        default: {
          throw new IllegalArgumentException();
        }
      }
    }
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideFields(int[])
   */
  public void pcProvideFields(final int[] fieldIndices) {
    // Processes indices in order; a bad index throws after earlier ones were already provided.
    for (int i = 0; i < fieldIndices.length; ++i) {
      this.pcProvideField(fieldIndices[i]);
    }
  }

  /**
   * Copies a single managed field from another instance.
   */
  protected void pcCopyField(final OldPreference other, final int fieldIndex) {
    // Copies raw field values with no state-manager notification; pcCopyFields calls it only after
    // checking both instances share a manager.
    final int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    } else {
      switch (relativeIndex) {
        case 0: {
          this.componentId = other.componentId;
          return;
        }
        case 1: {
          this.jpaId = other.jpaId;
          return;
        }
        case 2: {
          this.key = other.key;
          return;
        }
        case 3: {
          // Copies the reference, so both instances then point at the same User.
          this.user = other.user;
          return;
        }
        case 4: {
          this.value = other.value;
          return;
        }
        default: {
          throw new IllegalArgumentException();
        }
      }
    }
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyFields(java.lang.Object,
   *            int[])
   */
  public void pcCopyFields(final Object object, final int[] fieldIndices) {
    // The cast comes first, so a non-OldPreference argument fails with ClassCastException before
    // any check.
    final OldPreference other = (OldPreference) object;
    // Both instances must share one state manager; if both have none this check passes and the
    // next throws IllegalStateException.
    if (other.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    } else if (this.pcStateManager == null) {
      throw new IllegalStateException();
    } else {
      for (int i = 0; i < fieldIndices.length; ++i) {
        this.pcCopyField(other, fieldIndices[i]);
      }

    }
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetGenericContext()
   */
  public Object pcGetGenericContext() {
    // Like the state queries below, answers null or false when no manager is attached instead of
    // failing.
    return this.pcStateManager == null ? null
        : this.pcStateManager.getGenericContext();
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcFetchObjectId()
   */
  @Override
  public Object pcFetchObjectId() {
    return this.pcStateManager == null ? null
        : this.pcStateManager.fetchObjectId();
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDeleted()
   */
  @Override
  public boolean pcIsDeleted() {
    return this.pcStateManager == null ? false : this.pcStateManager.isDeleted();
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDirty()
   */
  public boolean pcIsDirty() {
    if (this.pcStateManager == null) {
      return false;
    }

    final StateManager stateManager = this.pcStateManager;
    // Gives RedefinitionHelper a chance to update the manager's dirty status before it is read.
    RedefinitionHelper.dirtyCheck(stateManager);
    return stateManager.isDirty();
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsNew()
   */
  public boolean pcIsNew() {
    // A freshly constructed preference is not reported new until the runtime attaches a manager.
    return this.pcStateManager == null ? false : this.pcStateManager.isNew();
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsPersistent()
   */
  public boolean pcIsPersistent() {
    return this.pcStateManager == null ? false
        : this.pcStateManager.isPersistent();
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsTransactional()
   */
  public boolean pcIsTransactional() {
    return this.pcStateManager == null ? false
        : this.pcStateManager.isTransactional();
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcSerializing()
   */
  public boolean pcSerializing() {
    return this.pcStateManager == null ? false
        : this.pcStateManager.serializing();
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcDirty(java.lang.String)
   */
  public void pcDirty(final String fieldName) {
    // Without a manager, marking a field dirty has no effect.
    if (this.pcStateManager == null) {
      return;
    }
    this.pcStateManager.dirty(fieldName);
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetStateManager()
   */
  @Override
  public StateManager pcGetStateManager() {
    // Returned as is, possibly null.
    return this.pcStateManager;
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetVersion()
   */
  public Object pcGetVersion() {
    return this.pcStateManager == null ? null
        : this.pcStateManager.getVersion();
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceStateManager(org.apache.openjpa.enhance.StateManager)
   */
  public synchronized void pcReplaceStateManager(final StateManager stateManager)
      throws SecurityException {
    // An existing manager decides what gets installed, since its replaceStateManager returns the
    // manager to keep; only an unmanaged instance takes the argument directly. The method is
    // synchronized so concurrent replacements are serialized.
    if (this.pcStateManager != null) {
      this.pcStateManager = this.pcStateManager
          .replaceStateManager((stateManager));
    } else {
      this.pcStateManager = stateManager;
    }

  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier,
   *            java.lang.Object)
   */
  public void pcCopyKeyFieldsToObjectId(final FieldSupplier supplier,
      final Object objectId) {
    // Both overloads throw; ids for this class are built from jpaId by pcNewObjectIdInstance.
    throw new InternalException();
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsToObjectId(java.lang.Object)
   */
  public void pcCopyKeyFieldsToObjectId(final Object objectId) {
    throw new InternalException();
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer,
   *            java.lang.Object)
   */
  public void pcCopyKeyFieldsFromObjectId(final FieldConsumer consumer,
      final Object objectId) {
    // The object id must be a LongId; its long goes to field 1, jpaId, through the consumer rather
    // than a direct write.
    LongId id = (LongId) objectId;
    consumer.storeLongField(1 + pcInheritedFieldCount, id.getId());
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsFromObjectId(java.lang.Object)
   */
  public void pcCopyKeyFieldsFromObjectId(final Object objectId) {
    // Writes the field directly, bypassing the state manager; pcNewInstance calls it while setting
    // up a new instance.
    this.jpaId = ((LongId) objectId).getId();
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewObjectIdInstance(java.lang.Object)
   */
  public Object pcNewObjectIdInstance(final Object key) {
    // Builds a LongId from a string key, so "42" gives the id for row 42 of this class; key must
    // be a String or the cast throws.
    return new LongId(
        (oldPreferenceClass != null) ? oldPreferenceClass
            : (oldPreferenceClass = classForName(
                "com.elronor.cachet.administration.OldPreference")),
        (String) (key));
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewObjectIdInstance()
   */
  public Object pcNewObjectIdInstance() {
    // Wraps the current jpaId, so an instance with no generated id yet yields a LongId of 0.
    return new LongId(
        (oldPreferenceClass != null) ? oldPreferenceClass
            : (oldPreferenceClass = classForName(
                "com.elronor.cachet.administration.OldPreference")),
        this.jpaId);
  }

  /**
   * Reads componentId, notifying the state manager if there is one.
   */
  private static final String pcGetcomponentId(final OldPreference preference) {
    // With no manager there is nothing to notify, so the field is read directly.
    if (preference.pcStateManager == null) {
      return preference.componentId;
    }
    // Tells the manager field 0 is about to be read so it can load it first; the other getters do
    // the same with their own index.
    preference.pcStateManager.accessingField(pcInheritedFieldCount
        + 0);
    return preference.componentId;
  }

  /**
   * Writes componentId, going through the state manager if there is one.
   */
  private static final void pcSetcomponentId(final OldPreference preference,
      final String componentId) {
    if (preference.pcStateManager == null) {
      preference.componentId = componentId;
    } else {
      // With a manager the field is not assigned here: the manager receives the old and new values
      // and is responsible for storing the change.
      preference.pcStateManager.settingStringField(preference,
          pcInheritedFieldCount + 0,
          preference.componentId,
          componentId,
          0);
    }
  }

  /**
   * Reads jpaId, notifying the state manager if there is one.
   */
  private static final long pcGetjpaId(final OldPreference preference) {
    if (preference.pcStateManager == null) {
      return preference.jpaId;
    }
    preference.pcStateManager.accessingField(pcInheritedFieldCount
        + 1);
    return preference.jpaId;
  }

  /**
   * Writes jpaId, going through the state manager if there is one.
   */
  private static final void pcSetjpaId(final OldPreference preference, final long jpaId) {
    if (preference.pcStateManager == null) {
      preference.jpaId = jpaId;
    } else {
      // Same pattern for the long id at index 1, using the long-typed callback.
      preference.pcStateManager.settingLongField(preference,
          pcInheritedFieldCount + 1,
          preference.jpaId,
          jpaId,
          0);
    }
  }

  /**
   * Reads key, notifying the state manager if there is one.
   */
  private static final String pcGetkey(final OldPreference preference) {
    if (preference.pcStateManager == null) {
      return preference.key;
    }
    preference.pcStateManager.accessingField(pcInheritedFieldCount
        + 2);
    return preference.key;
  }

  /**
   * Writes key, going through the state manager if there is one.
   */
  private static final void pcSetkey(final OldPreference preference, final String key) {
    if (preference.pcStateManager == null) {
      preference.key = key;
    } else {
      preference.pcStateManager.settingStringField(preference,
          pcInheritedFieldCount + 2,
          preference.key,
          key,
          0);
    }
  }

  /**
   * Reads user, notifying the state manager if there is one.
   */
  private static final User pcGetuser(final OldPreference preference) {
    if (preference.pcStateManager == null) {
      return preference.user;
    }
    preference.pcStateManager.accessingField(pcInheritedFieldCount
        + 3);
    return preference.user;
  }

  /**
   * Writes user, going through the state manager if there is one.
   */
  private static final void pcSetuser(final OldPreference preference, final User user) {
    if (preference.pcStateManager == null) {
      preference.user = user;
    } else {
      // User goes through the generic object callback, since it is neither a String nor a
      // primitive.
      preference.pcStateManager.settingObjectField(preference,
          pcInheritedFieldCount + 3,
          preference.user,
          user,
          0);
    }
  }

  /**
   * Reads value, notifying the state manager if there is one.
   */
  private static final String pcGetvalue(final OldPreference preference) {
    if (preference.pcStateManager == null) {
      return preference.value;
    }
    preference.pcStateManager.accessingField(pcInheritedFieldCount
        + 4);
    return preference.value;
  }

  /**
   * Writes value, going through the state manager if there is one.
   */
  private static final void pcSetvalue(final OldPreference preference, final String value) {
    if (preference.pcStateManager == null) {
      preference.value = value;
    } else {
      preference.pcStateManager.settingStringField(preference,
          pcInheritedFieldCount + 4,
          preference.value,
          value,
          0);
    }
  }

  // Detached state set by the runtime; transient, so Java serialization skips it.
  private transient Object pcDetachedState;

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDetached()
   */
  public Boolean pcIsDetached() {
    if (this.pcStateManager != null) {
      // An attached manager gives the answer when present.
      return this.pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
    } else if (this.pcGetDetachedState() != null
        && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
      // Detached state other than the DESERIALIZED marker means this copy was detached.
      return Boolean.TRUE;
    } else if (this.jpaId != 0) {
      // An unmanaged instance that already has a generated id counts as detached.
      return Boolean.TRUE;
    } else {
      // Otherwise the answer is unknown and null is returned, as for new OldPreference(u, "c",
      // "k", "v") with jpaId 0 and no detached state.
      return !this.pcisDetachedStateDefinitive() ? null : Boolean.FALSE;
    }
  }

  /**
   * Whether the detached state alone decides if this instance is detached.
   */
  private boolean pcisDetachedStateDefinitive() {
    // Returning false makes pcIsDetached yield null rather than FALSE in its last case.
    return false;
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetDetachedState()
   */
  public Object pcGetDetachedState() {
    return this.pcDetachedState;
  }

  /**
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcSetDetachedState(java.lang.Object)
   */
  public void pcSetDetachedState(final Object detachedState) {
    // Stored as given; pcIsDetached reads it back through pcGetDetachedState.
    this.pcDetachedState = detachedState;
  }

}
