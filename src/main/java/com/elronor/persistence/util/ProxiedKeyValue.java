/*
 * Stores one key of a persistable map with its value, held either as a plain string or as a
 * reference to another persistent object recorded by its data store identity. setValue keeps a
 * persistent value in the transient pcValue and clears the stored identity. preStore later
 * persists that object and records its identity, and getValue looks the object up again through
 * the entity manager when only the identity has been loaded. The public methods reach the six
 * managed fields through static pcGet/pcSet accessors, which notify an attached OpenJPA state
 * manager and use the field directly otherwise. The remaining pc methods implement OpenJPA's
 * PersistenceCapable contract over those fields, indexed 0 to 5, and the Externalizable methods
 * write and read them in that same order.
 */
package com.elronor.persistence.util;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.DataStoreUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/*
 * <p>
 * This class is used by PersistableMap to manage keys and values in the map. It is used to proxy for the
 * data that is stored in either a persisted entity or the database.
 * </p>
 */
@Entity
@Table(name = "ProxiedKeyValues")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ProxiedKeyValue extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

  /**
   * If <code>logger.isDebugEnabled()</code> then log messages
   */
  private static final Logger logger  = Logger.getLogger(ProxiedKeyValue.class);

  // Managed field 0; pcCopyKeyFieldsFromObjectId fills it from a LongId object id, and
  // pcNewObjectIdInstance() builds a LongId from it.
  @Id
  @GeneratedValue
  @Column(name = "OID")
  private long                jpaId;

  // Managed field 1; when no state manager is attached, pcGetVersion returns it boxed, and
  // pcIsDetached treats any nonzero value as detached.
  @Version
  @Column(name = "JdoVersion")
  private int                 jpaVersion;

  /**
   * The owning {@link PersistableMap}
   */
  @ManyToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
  @JoinColumn(name = "PersistableMapOID")
  private PersistableMap      owner;

  /**
   * The key for this mapping
   */
  @Column(name = "KeyName")
  private String              key;

  /**
   * If the value is a {@link PersistenceCapable} object, its data store identity is stored here in external form.
   */
  @Persistent
  @Column(name = "ValueID")
  @Externalizer(value = "toExternalForm")
  @Factory(value = "fromExternalForm")
  private DataStoreIdentity   valueId;

  /**
   * If the value is NOT a {@link PersistenceCapable} object, we simply set its String value
   */
  @Column(name = "StringValue")
  private String              stringValue;

  // Not persisted; a persistent value is looked up from valueId when it is first needed.
  private transient PersistenceCapable pcValue;

  /**
   * No-argument constructor.
   */
  public ProxiedKeyValue() {
    // Also used by pcNewInstance and by the static block that registers a template instance with
    // PCRegistry.
    super();
  }

  /**
   * Create an instance of the key-value mapping tracking for a {@link PersistableMap}.
   * 
   * @param owner
   *          The {@link PersistableMap} owner instance.
   * @param key
   *          The key in the map
   * 
   */
  public ProxiedKeyValue(PersistableMap owner, String key) {
    // Neither value field is set here, so until setValue runs, getValue returns null because
    // pcValue, valueId and stringValue are all null.
    this.owner = owner;
    this.key = key;
  }

  /**
   * Get the JPA ID.
   * 
   * @return The JPA ID.
   */
  public long getJpaId() {
    // Going through the accessor lets an attached state manager load the field before it is read.
    return pcGetjpaId(this);
  }

  /**
   * Returns the JPA version.
   * 
   * @return the JPA version.
   */
  public int getJpaVersion() {
    return pcGetjpaVersion(this);
  }

  /**
   * Get the key for this entry
   * 
   * @return The key for this entry
   */
  public String getKey() {
    return pcGetkey(this);
  }

  /**
   * Set the <code>value</code> for this entry.
   * 
   * @param valueObject
   *          The value for this entry
   */
  public void setValue(Object valueObject) {
    /*
     * If the persistent value has the same identity as the stored one, it is the same data.
     */
    if ((valueObject instanceof PersistenceCapable) && pcGetvalueId(this) != null && pcGetvalueId(this).equals(DataStoreIdentity.getDataStoreIdentity(valueObject))) {
      // Do nothing. The data is the same.
      return;
    }
    // This runs before any field changes, so the old value can still be found (through getValue,
    // which may load it by identity) and removed when the owner deletes on remove.
    deletePcValue();
    if (valueObject instanceof PersistenceCapable) {
      // The identity is cleared rather than computed here; preStore fills it in after persisting
      // the object, and until then getValue returns pcValue directly.
      pcValue = (PersistenceCapable)valueObject;
      pcSetvalueId(this, null);
      pcSetstringValue(this, null);
    } else {
      pcValue = null;
      pcSetvalueId(this, null);
      // A non-persistent value must be a String or null; null ends with both value fields null,
      // and any other type throws ClassCastException.
      pcSetstringValue(this, (String)valueObject);
    }
  }

  /**
   * Get the <code>value</code> for this entry.
   * 
   * @return The <code>value</code> for this entry.
   */
  public Object getValue() {
    // Lazy lookup: with only the identity loaded, the object is found by its type and object id
    // and cached in pcValue for later calls.
    if (pcValue == null && pcGetvalueId(this) != null) {
      pcValue = (PersistenceCapable)getEntityManager().find(pcGetvalueId(this).getType(), pcGetvalueId(this).getObjectId());
    }
    // A persistent value takes precedence; stringValue is read only when there is none, and
    // setValue leaves it null whenever a persistent value is set.
    return pcValue != null ? pcValue : pcGetstringValue(this);
  }

  // Persists a persistent value and records its identity before this entry is stored.
  @Override
  public void preStore() {
    // pcValue is only set by setValue or by an earlier getValue lookup, so an entry loaded from
    // the store and never read leaves its valueId untouched here.
    PersistenceCapable enhanced = getPcValue();
    if (enhanced != null) {
      getEntityManager().persist(enhanced);
      // The identity is taken after persist, so the ValueID column refers to the stored object and
      // getValue can find it again in a later session.
      pcSetvalueId(this, DataStoreIdentity.getDataStoreIdentity(enhanced));
    }
  }

  // Removes the current persistent value only when the owner is flagged to delete on remove, the
  // value is persistent and not already deleted, and a transaction is active; in every other case
  // nothing is removed.
  private void deletePcValue() {
    if (pcGetowner(this).isDeleteOnRemove()) {
      Object localValue = getValue();
      if (localValue != null && localValue instanceof PersistenceCapable && !((PersistenceCapable)localValue).pcIsDeleted()) {
        if (logger.isDebugEnabled()) {
          logger.debug("Attempting to delete " + localValue + ".");
        }
        EntityManager em = getEntityManager();
        // Without an active transaction the value is left in place and nothing is logged.
        if (em.getTransaction().isActive()) {
          em.remove(localValue);
        }
      }
    }
  }

  @Override
  public void preRemove() {
    // Removing this entry applies the same rule to its persistent value before the row goes away.
    deletePcValue();
  }

  /**
   * @return Returns the persistent value held by this entry, if any.
   */
  private PersistenceCapable getPcValue() {
    return pcValue;
  }

  /*
   * @return The EntityManager managing this entity
   */
  @Override
  public EntityManager getEntityManager() {
    // Resolved on every call from this entity through DataStoreUtil rather than stored in a field.
    return DataStoreUtil.getEntityManager(this);
  }

  // Detached state read and written by pcGetDetachedState and pcSetDetachedState and carried
  // through externalization.
  private transient Object     pcDetachedState;
  // When null, every accessor reads and writes the raw fields and the pcIs methods report false.
  protected transient StateManager pcStateManager;
  // Set when the version is assigned through pcReplaceField or the version setter; pcIsDetached
  // reads it.
  protected transient boolean  pcVersionInit;

  // Not assigned in this class, so it keeps its default of 0 and each absolute field index equals
  // the local index 0 to 5.
  private static int           pcInheritedFieldCount;
  // Left null, so registration passes no persistent superclass.
  private static Class         pcPCSuperclass;

  // One entry per managed field, in the same order as pcFieldNames.
  private static byte[]        pcFieldFlags          = { 26, 21, 26, 21, 26, 26 };

  // Class caches filled on first use through class$, each guarded by a null check.
  static Class                 class$java$lang$String;

  static Class                 class$com$elronor$persistence$util$PersistableMap;
  static Class                 class$com$elronor$persistence$DataStoreIdentity;
  static Class                 class$com$elronor$persistence$util$ProxiedKeyValue;

  // This order fixes the field indexes used by every switch and accessor; reordering it means
  // changing all of them together.
  private static String pcFieldNames[] = { "jpaId", "jpaVersion", "key", "owner", "stringValue", "valueId"};

  // Types line up one for one with pcFieldNames: long, int, String, PersistableMap, String,
  // DataStoreIdentity.
  private static Class[] pcFieldTypes  = { Long.TYPE, Integer.TYPE, class$java$lang$String == null
      ? class$java$lang$String = class$("java.lang.String")
      : class$java$lang$String, class$com$elronor$persistence$util$PersistableMap == null
      ? class$com$elronor$persistence$util$PersistableMap = class$("com.elronor.persistence.util.PersistableMap")
      : class$com$elronor$persistence$util$PersistableMap, class$java$lang$String == null
      ? class$java$lang$String = class$("java.lang.String")
      : class$java$lang$String, class$com$elronor$persistence$DataStoreIdentity == null
      ? class$com$elronor$persistence$DataStoreIdentity = class$("com.elronor.persistence.DataStoreIdentity")
      : class$com$elronor$persistence$DataStoreIdentity                                  };

  static {
    // Runs once at class load, registering the field metadata and a template instance so OpenJPA
    // can create new instances through pcNewInstance.
    PCRegistry.register(class$com$elronor$persistence$util$ProxiedKeyValue == null ? (class$com$elronor$persistence$util$ProxiedKeyValue = class$("com.elronor.persistence.util.ProxiedKeyValue")) : class$com$elronor$persistence$util$ProxiedKeyValue, pcFieldNames,
        pcFieldTypes,
        pcFieldFlags,
        pcPCSuperclass, "ProxiedKeyValue", new ProxiedKeyValue());
  }

  // Reports the version of the PersistenceCapable contract these methods follow.
  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  // Turns the checked ClassNotFoundException into NoClassDefFoundError so it can be used inside
  // field initializers and the static block.
  static Class class$(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException classnotfoundexception) {
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }

  // Resets the six managed fields to their defaults; the transient pcValue is not touched.
  protected void pcClearFields() {
    jpaId = 0L;
    jpaVersion = 0;
    key = null;
    owner = null;
    stringValue = null;
    valueId = null;
  }

  // The object id must be a LongId, since pcCopyKeyFieldsFromObjectId casts it; its id becomes
  // jpaId.
  public PersistenceCapable pcNewInstance(StateManager pcsm, Object oid, boolean clearFields) {
    ProxiedKeyValue instance = new ProxiedKeyValue();
    if (clearFields)
      instance.pcClearFields();
    instance.pcStateManager = pcsm;
    instance.pcCopyKeyFieldsFromObjectId(oid);
    return instance;
  }

  public PersistenceCapable pcNewInstance(StateManager pcsm, boolean clearFields) {
    ProxiedKeyValue instance = new ProxiedKeyValue();
    if (clearFields)
      instance.pcClearFields();
    instance.pcStateManager = pcsm;
    return instance;
  }

  // Must match the six entries of pcFieldNames, pcFieldTypes and pcFieldFlags.
  protected static int pcGetManagedFieldCount() {
    return 6;
  }

  // Example: i = 3 gives j = 3, so owner is replaced from the state manager; a negative j or one
  // above 5 throws IllegalArgumentException.
  public void pcReplaceField(int i) {
    int j = i - pcInheritedFieldCount;
    if (j < 0)
      throw new IllegalArgumentException();
    switch (j) {
      case 0:
        jpaId = pcStateManager.replaceLongField(this, i);
        return;

      case 1:
        jpaVersion = pcStateManager.replaceIntField(this, i);
        // Marks the version as set so pcIsDetached can report true even when the value is 0.
        pcVersionInit = true;
        return;

      case 2:
        key = pcStateManager.replaceStringField(this, i);
        return;

      case 3:
        owner = (PersistableMap)pcStateManager.replaceObjectField(this, i);
        return;

      case 4:
        stringValue = pcStateManager.replaceStringField(this, i);
        return;

      case 5:
        valueId = (DataStoreIdentity)pcStateManager.replaceObjectField(this, i);
        return;
    }
    throw new IllegalArgumentException();
  }

  // Each index is handled in turn, so one bad index throws after the earlier ones are already
  // replaced.
  public void pcReplaceFields(int indexes[]) {
    int i = 0;
    for (i = 0; i < indexes.length; i++)
      pcReplaceField(indexes[i]);
  }

  // Hands the current raw value of the indexed field to the state manager, with the same index
  // rules as pcReplaceField.
  public void pcProvideField(int i) {
    int j = i - pcInheritedFieldCount;
    if (j < 0)
      throw new IllegalArgumentException();
    switch (j) {
      case 0:
        pcStateManager.providedLongField(this, i, jpaId);
        return;

      case 1:
        pcStateManager.providedIntField(this, i, jpaVersion);
        return;

      case 2:
        pcStateManager.providedStringField(this, i, key);
        return;

      case 3:
        pcStateManager.providedObjectField(this, i, owner);
        return;

      case 4:
        pcStateManager.providedStringField(this, i, stringValue);
        return;

      case 5:
        pcStateManager.providedObjectField(this, i, valueId);
        return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int indexes[]) {
    int i = 0;
    for (i = 0; i < indexes.length; i++)
      pcProvideField(indexes[i]);
  }

  // Copies the raw field without notifying the state manager; pcCopyFields checks the managers
  // first.
  protected void pcCopyField(ProxiedKeyValue other, int i) {
    int j = i - pcInheritedFieldCount;
    if (j < 0)
      throw new IllegalArgumentException();
    switch (j) {
      case 0:
        jpaId = other.jpaId;
        return;

      case 1:
        jpaVersion = other.jpaVersion;
        return;

      case 2:
        key = other.key;
        return;

      case 3:
        owner = other.owner;
        return;

      case 4:
        stringValue = other.stringValue;
        return;

      case 5:
        valueId = other.valueId;
        return;
    }
    throw new IllegalArgumentException();
  }

  // The source must be a ProxiedKeyValue sharing this instance's state manager, and that manager
  // must not be null.
  public void pcCopyFields(Object source, int indexes[]) {
    ProxiedKeyValue other = (ProxiedKeyValue)source;
    if (other.pcStateManager != pcStateManager)
      throw new IllegalArgumentException();
    if (pcStateManager == null)
      throw new IllegalStateException();
    for (int i = 0; i < indexes.length; i++)
      pcCopyField(other, indexes[i]);
  }

  public Object pcGetGenericContext() {
    return pcStateManager == null ? null : pcStateManager.getGenericContext();
  }

  @Override
  public Object pcFetchObjectId() {
    return pcStateManager == null ? null : pcStateManager.fetchObjectId();
  }

  @Override
  public boolean pcIsDeleted() {
    return pcStateManager == null ? false : pcStateManager.isDeleted();
  }

  // dirtyCheck runs first so the state manager's answer reflects the current field values.
  public boolean pcIsDirty() {
    if (pcStateManager == null)
      return false;
    StateManager statemanager = pcStateManager;
    RedefinitionHelper.dirtyCheck(statemanager);
    return statemanager.isDirty();
  }

  public boolean pcIsNew() {
    return pcStateManager == null ? false : pcStateManager.isNew();
  }

  public boolean pcIsPersistent() {
    return pcStateManager == null ? false : pcStateManager.isPersistent();
  }

  public boolean pcIsTransactional() {
    return pcStateManager == null ? false : pcStateManager.isTransactional();
  }

  public boolean pcSerializing() {
    return pcStateManager == null ? false : pcStateManager.serializing();
  }

  public void pcDirty(String fieldName) {
    if (pcStateManager == null)
      return;
    else {
      pcStateManager.dirty(fieldName);
      return;
    }
  }

  @Override
  public StateManager pcGetStateManager() {
    return pcStateManager;
  }

  // Without a state manager the raw version is returned boxed.
  public Object pcGetVersion() {
    return pcStateManager == null ? new Integer(jpaVersion) : pcStateManager.getVersion();
  }

  // An existing manager decides what replaces it; only when none is attached is the argument
  // assigned directly.
  public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
    if (pcStateManager != null) {
      pcStateManager = pcStateManager.replaceStateManager(stateManager);
    } else {
      pcStateManager = stateManager;
    }
  }

  // Copying key fields into an object id is not supported by this class and always throws.
  public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object oid) {
    throw new InternalException();
  }

  // Stores the LongId's value into field 0 through the consumer instead of writing jpaId directly.
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
    LongId id = (LongId)oid;
    fc.storeLongField(0 + pcInheritedFieldCount, id.getId());
  }

  public void pcCopyKeyFieldsFromObjectId(Object oid) {
    LongId id = (LongId)oid;
    jpaId = id.getId();
  }

  // Builds the id from the string form of the key.
  public Object pcNewObjectIdInstance(Object oid) {
    return new LongId(class$com$elronor$persistence$util$ProxiedKeyValue == null ? (class$com$elronor$persistence$util$ProxiedKeyValue = class$("com.elronor.persistence.util.ProxiedKeyValue")) : class$com$elronor$persistence$util$ProxiedKeyValue, (String)oid);
  }

  // Builds the id from the current raw jpaId without notifying the state manager.
  public Object pcNewObjectIdInstance() {
    return new LongId(class$com$elronor$persistence$util$ProxiedKeyValue == null ? (class$com$elronor$persistence$util$ProxiedKeyValue = class$("com.elronor.persistence.util.ProxiedKeyValue")) : class$com$elronor$persistence$util$ProxiedKeyValue, jpaId);
  }

  // Each getter follows this pattern: read the raw field when unmanaged, otherwise call
  // accessingField first so the manager can load it.
  private static final long pcGetjpaId(ProxiedKeyValue proxiedkeyvalue) {
    if (proxiedkeyvalue.pcStateManager == null)
      return proxiedkeyvalue.jpaId;
    int field = pcInheritedFieldCount + 0;
    proxiedkeyvalue.pcStateManager.accessingField(field);
    return proxiedkeyvalue.jpaId;
  }

  // Each setter follows this pattern: assign directly when unmanaged, otherwise pass the old and
  // new values to the state manager instead of writing the field here.
  private static final void pcSetjpaId(ProxiedKeyValue proxiedkeyvalue, long jpaId) {
    if (proxiedkeyvalue.pcStateManager == null) {
      proxiedkeyvalue.jpaId = jpaId;
      return;
    } else {
      proxiedkeyvalue.pcStateManager.settingLongField(proxiedkeyvalue, 0 + pcInheritedFieldCount, proxiedkeyvalue.jpaId, jpaId, 0);
      return;
    }
  }

  private static final int pcGetjpaVersion(ProxiedKeyValue proxiedkeyvalue) {
    if (proxiedkeyvalue.pcStateManager == null)
      return proxiedkeyvalue.jpaVersion;
    int field = pcInheritedFieldCount + 1;
    proxiedkeyvalue.pcStateManager.accessingField(field);
    return proxiedkeyvalue.jpaVersion;
  }

  private static final void pcSetjpaVersion(ProxiedKeyValue proxiedkeyvalue, int jpaVersion) {
    if (proxiedkeyvalue.pcStateManager == null) {
      proxiedkeyvalue.jpaVersion = jpaVersion;
      proxiedkeyvalue.pcVersionInit = true;
      return;
    } else {
      proxiedkeyvalue.pcStateManager.settingIntField(proxiedkeyvalue, 1 + pcInheritedFieldCount, proxiedkeyvalue.jpaVersion, jpaVersion, 0);
      return;
    }
  }

  private static final String pcGetkey(ProxiedKeyValue proxiedkeyvalue) {
    if (proxiedkeyvalue.pcStateManager == null)
      return proxiedkeyvalue.key;
    int field = pcInheritedFieldCount + 2;
    proxiedkeyvalue.pcStateManager.accessingField(field);
    return proxiedkeyvalue.key;
  }

  private static final void pcSetkey(ProxiedKeyValue proxiedkeyvalue, String key) {
    if (proxiedkeyvalue.pcStateManager == null) {
      proxiedkeyvalue.key = key;
      return;
    } else {
      proxiedkeyvalue.pcStateManager.settingStringField(proxiedkeyvalue, 2 + pcInheritedFieldCount, proxiedkeyvalue.key, key, 0);
      return;
    }
  }

  private static final PersistableMap pcGetowner(ProxiedKeyValue proxiedkeyvalue) {
    if (proxiedkeyvalue.pcStateManager == null)
      return proxiedkeyvalue.owner;
    int field = pcInheritedFieldCount + 3;
    proxiedkeyvalue.pcStateManager.accessingField(field);
    return proxiedkeyvalue.owner;
  }

  private static final void pcSetowner(ProxiedKeyValue proxiedkeyvalue, PersistableMap owner) {
    if (proxiedkeyvalue.pcStateManager == null) {
      proxiedkeyvalue.owner = owner;
      return;
    } else {
      proxiedkeyvalue.pcStateManager.settingObjectField(proxiedkeyvalue, 3 + pcInheritedFieldCount, proxiedkeyvalue.owner, owner, 0);
      return;
    }
  }

  private static final String pcGetstringValue(ProxiedKeyValue proxiedkeyvalue) {
    if (proxiedkeyvalue.pcStateManager == null)
      return proxiedkeyvalue.stringValue;
    int field = pcInheritedFieldCount + 4;
    proxiedkeyvalue.pcStateManager.accessingField(field);
    return proxiedkeyvalue.stringValue;
  }

  private static final void pcSetstringValue(ProxiedKeyValue proxiedkeyvalue, String stringValue) {
    if (proxiedkeyvalue.pcStateManager == null) {
      proxiedkeyvalue.stringValue = stringValue;
      return;
    } else {
      proxiedkeyvalue.pcStateManager.settingStringField(proxiedkeyvalue, 4 + pcInheritedFieldCount, proxiedkeyvalue.stringValue, stringValue, 0);
      return;
    }
  }

  private static final DataStoreIdentity pcGetvalueId(ProxiedKeyValue proxiedkeyvalue) {
    if (proxiedkeyvalue.pcStateManager == null)
      return proxiedkeyvalue.valueId;
    int field = pcInheritedFieldCount + 5;
    proxiedkeyvalue.pcStateManager.accessingField(field);
    return proxiedkeyvalue.valueId;
  }

  private static final void pcSetvalueId(ProxiedKeyValue proxiedkeyvalue, DataStoreIdentity datastoreidentity) {
    if (proxiedkeyvalue.pcStateManager == null) {
      proxiedkeyvalue.valueId = datastoreidentity;
      return;
    } else {
      proxiedkeyvalue.pcStateManager.settingObjectField(proxiedkeyvalue, 5 + pcInheritedFieldCount, proxiedkeyvalue.valueId, datastoreidentity, 0);
      return;
    }
  }

  // With a state manager its answer decides; without one, a detached state other than
  // DESERIALIZED, a nonzero version or an initialized version each mean detached.
  public Boolean pcIsDetached() {
    if (pcStateManager != null) {
      if (pcStateManager.isDetached()) {
        return Boolean.TRUE;
      } else {
        return Boolean.FALSE;
      }
    }
    // Without a state manager, detachment is judged from the detached state and the version.
    if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
      return Boolean.TRUE;
    }
    if (jpaVersion != 0) {
      return Boolean.TRUE;
    }
    if (pcVersionInit) {
      return Boolean.TRUE;
    }
    // Null means detachment cannot be decided from the local state.
    return null;
  }

  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object state) {
    pcDetachedState = state;
  }

  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // Reads must follow the exact order used by writeExternal: unmanaged data, detached state,
    // state manager, then fields 0 to 5.
    pcReadUnmanaged(input);

    pcSetDetachedState(input.readObject());

    // Null when the object was written without a state manager, since writeExternal writes a null
    // in that slot.
    pcReplaceStateManager((StateManager)input.readObject());

    jpaId = input.readLong();
    jpaVersion = input.readInt();
    key = (String)input.readObject();
    owner = (PersistableMap)input.readObject();
    stringValue = (String)input.readObject();
    valueId = (DataStoreIdentity)input.readObject();

    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(5);
    }
  }

  // No unmanaged fields are serialized, so this hook reads nothing.
  protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
  }

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    pcWriteUnmanaged(output);

    if (pcStateManager != null) {
      // When the state manager writes the detached form itself and returns true, the raw fields
      // below are not written.
      if (pcStateManager.writeDetached(output))
        return;
    } else {
      // Writes the detached state and a null state manager, filling the two slots readExternal
      // reads before the fields.
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
    }

    // Fields go out in index order 0 to 5, matching readExternal.
    output.writeLong(jpaId);
    output.writeInt(jpaVersion);
    output.writeObject(key);
    output.writeObject(owner);
    output.writeObject(stringValue);
    output.writeObject(valueId);
  }

  // No unmanaged fields are serialized, so this hook writes nothing.
  protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
  }
}
