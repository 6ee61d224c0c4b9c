/*
 * Trigger is a persistent entity that keeps an ordered, lazily fetched list of
 * TriggerSourceDefinitions and an optional condition string, and implements OpenJPA's
 * PersistenceCapable contract by hand. Each field is read and written only through static
 * pcGet/pcSet helpers: while no StateManager is attached they touch the field directly, and
 * otherwise they report the access or change to the manager by field index. The manager in turn
 * calls pcReplaceField and pcProvideField with the same indices, so pcFieldNames, the switch cases
 * and the helper offsets must agree. The static initializer registers the field metadata with
 * PCRegistry when the class loads. writeExternal and readExternal serialize the detached state,
 * the state manager slot and the four fields in one fixed order.
 */
package com.elronor.alerts;

import com.elronor.alerts.actions.AbstractAlertAction;
import com.elronor.alerts.sources.TriggerSource;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Persistent alert trigger, holding an ordered list of
 * TriggerSourceDefinitions and an optional ConditionString.
 */
@Entity
@Table(name = "alertsTriggers")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Trigger
    extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

  // Used only for the debug message in getTriggerSourceDefinitions.
  private static final Logger logger = Logger.getLogger(Trigger.class);

  /**
   * ID for the Trigger.
   */
  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;

  /**
   * Version of the Trigger.
   */
  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;

  /**
   * The collection of all TriggerSourceDefinitions.
   */
  @JoinTable(
      name = "alertsTriggerTriggerSrcDefs",
      joinColumns = @JoinColumn(name = "TriggerOID"),
      inverseJoinColumns = @JoinColumn(name = "TriggerSrcDefOID"))
  @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE},
      fetch = FetchType.LAZY)
  @OrderColumn(name = "Sequence")
  @ElementDependent(value = true)
  private List<TriggerSourceDefinition> triggerSourceDefinitions;

  /**
   * Optional condition string, kept at most 255 characters long.
   */
  @Column(name = "ConditionString")
  private String conditionString;

  // Set once jpaVersion has been assigned, through pcReplaceField or pcSetjpaVersion without a
  // manager, so that pcIsDetached can report a detached instance even when the version is still
  // zero.
  protected transient boolean pcVersionInit;

  // Null while the instance is unmanaged. Every pc helper checks it before deciding between direct
  // field access and notifying the manager.
  protected transient StateManager pcStateManager;

  // Class objects cached on first use by the inline ternaries below, so Class.forName runs at most
  // once per name unless two threads race.
  static Class stringClass;

  static Class listClass;

  static Class triggerClass;

  // Opaque detached-state token. It is written by writeExternal when no manager is attached and
  // restored by readExternal.
  private transient Object pcDetachedState;

  // Never assigned in this class, so it stays at zero and each field's absolute index equals its
  // local index 0 to 3.
  private static int pcInheritedFieldCount;

  // Position in this array is the field index used by every switch and pc helper: 0
  // conditionString, 1 jpaId, 2 jpaVersion, 3 triggerSourceDefinitions.
  private static String[] pcFieldNames = new String[]{"conditionString",
      "jpaId", "jpaVersion", "triggerSourceDefinitions"};

  // Parallel to pcFieldNames. The two entries that are classes are resolved lazily through the
  // cached statics.
  private static Class[] pcFieldTypes = new Class[]{
      (Trigger.stringClass != null) ? Trigger.stringClass : (Trigger.stringClass =
          Trigger.classForName("java.lang.String")),
      Long.TYPE, Integer.TYPE,
      (Trigger.listClass != null) ? Trigger.listClass :
          (Trigger.listClass = Trigger.classForName("java.util.List"))};

  // Per-field flags for the registry, parallel to pcFieldNames and in the same order.
  private static byte[] pcFieldFlags = {26, 26, 21, 5};

  private static Class pcPCSuperclass;

  // Registers the managed field metadata with OpenJPA.
  static {
    // Runs when the class loads, passing the parallel metadata arrays, a null persistent
    // superclass and a fresh Trigger instance to the registry.
    PCRegistry.register(
        (triggerClass != null) ? triggerClass :
            (triggerClass = Trigger.classForName("com.elronor.alerts.Trigger")),
        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Trigger",
        new Trigger());
  }

  /**
   * Constructs a Trigger using the given arguments.
   * <p>
   *
   * @param tsd The TriggerSourceDefinition to fire upon.
   */
  public Trigger(TriggerSourceDefinition tsd) {
    // The list must exist before addTriggerSourceDefinition appends. A null tsd is still added as
    // a null element.
    triggerSourceDefinitions = new ArrayList();
    addTriggerSourceDefinition(tsd);
  }

  /**
   * Constructs a Trigger using the given arguments.
   * <p>
   *
   * @param tsd0 The 1st of 2 TriggerSourceDefinition to fire upon.
   * @param tsd1 The 2nd of 2 TriggerSourceDefinition to fire upon.
   */
  public Trigger(TriggerSourceDefinition tsd0,
                 TriggerSourceDefinition tsd1) {
    // The two definitions keep argument order, so tsd0 gets sequence position 0 and tsd1 position
    // 1.
    triggerSourceDefinitions = new ArrayList();
    addTriggerSourceDefinition(tsd0);
    addTriggerSourceDefinition(tsd1);
  }

  /**
   * Constructs a Trigger using the given arguments.
   * <p>
   *
   * @param ts The TriggerSource to fire upon.
   * @param aa The action to perform when the Trigger is fired.
   */
  public Trigger(TriggerSource ts, AbstractAlertAction aa) {
    // Wraps the source and action in a new definition, which becomes the only entry.
    triggerSourceDefinitions = new ArrayList();
    addTriggerSourceDefinition(new TriggerSourceDefinition(ts, aa));
  }

  /**
   * Constructs a Trigger using the given arguments.
   * <p>
   *
   * @param ts The TriggerSource to fire upon.
   */
  public Trigger(TriggerSource ts) {
    triggerSourceDefinitions = new ArrayList();
    addTriggerSourceDefinition(new TriggerSourceDefinition(ts));
  }

  /**
   * O-R mapping ID for this Trigger.
   * <p>
   *
   * @return The ID.
   */
  public long getJpaId() {
    // Reads through the helper so that a managed instance notifies its state manager before the
    // value is returned.
    return pcGetjpaId(this);
  }

  /**
   * O-R mapping version for this Trigger.
   * <p>
   *
   * @return The version.
   */
  public int getJpaVersion() {
    return pcGetjpaVersion(this);
  }

  /**
   * Adds the given TriggerSourceDefinition.
   * <p>
   *
   * @param tsd The TriggerSourceDefinition to add.
   * @return The Trigger itself, for simple chaining.
   */
  public Trigger addTriggerSourceDefinition(TriggerSourceDefinition tsd) {
    // The no-argument constructor and pcClearFields leave the list null, so it is created here on
    // first add.
    if (pcGettriggerSourceDefinitions(this) == null) {
      pcSettriggerSourceDefinitions(this, new ArrayList());
    }
    (pcGettriggerSourceDefinitions(this)).add(tsd);
    // Returning this lets calls chain, for example new Trigger(a).addTriggerSourceDefinition(b).
    return this;
  }

  /**
   * Gets the specified TriggerSourceDefinition, or <code>null</code>
   * if no such id exists.
   * <p>
   *
   * @return The identified TriggerSourceDefinition.
   */
  public TriggerSourceDefinition getTriggerSourceDefinition(String id) {
    // The id is parsed with Long.valueOf, so "42" looks up key 42 and a non-numeric id throws
    // NumberFormatException. The lookup goes through the current entity manager and is not limited
    // to this trigger's own list.
    if (id != null) {
      return PersistenceUtil.currentEntityManager().
          find(TriggerSourceDefinition.class,
              Long.valueOf(id));
    }
    return null;
  }

  /**
   * Gets the ConditionString.
   *
   * @return The ConditionString.
   */
  public String getConditionString() {
    return pcGetconditionString(this);
  }

  /**
   * Sets the ConditionString on the Trigger. If the length is longer
   * than 255 characters, the value passed in is truncated.
   *
   * @param conditionString The ConditionString.
   */
  public void setConditionString(String conditionString) {
    // Example: a 300-character value keeps its first 255 characters, while null or shorter values
    // pass through unchanged.
    String temp = conditionString;
    if (temp != null && temp.length() > 255) {
      temp = temp.substring(0, 255);
    }
    // Writing through the setter helper marks the field dirty when a state manager is attached.
    pcSetconditionString(this, temp);
  }

  /**
   * Returns an unmodifiable view of the List of TriggerSourceDefinitions.
   * <p>
   *
   * @return An unmodifiable view of the List.
   */
  public List<TriggerSourceDefinition> getTriggerSourceDefinitions() {
    if (logger.isDebugEnabled()) {
      logger.debug("Make a copy of the triggerSourceDefinitions");
    }
    // The wrapper blocks callers from changing the list, but later adds and removes through this
    // Trigger are still visible through it.
    return Collections.unmodifiableList(pcGettriggerSourceDefinitions(this));
  }

  // Gives the string form of the identity's object id, or null when no identity or object id is
  // set yet.
  public String getId() {
    return getIdentity() != null && getIdentity().getObjectId() != null ?
        getIdentity().getObjectId().toString() : null;
  }

  // Only the first definition whose id equals the argument is affected: it is removed on its own
  // side, then dropped from the list through the iterator, which avoids a
  // ConcurrentModificationException. The loop then stops.
  public void removeTriggerSourceDefinition(String triggerSourceDefinitionId) {
    for (Iterator iterator = pcGettriggerSourceDefinitions(this).iterator(); iterator.hasNext(); ) {
      TriggerSourceDefinition triggerSourceDefinition = (TriggerSourceDefinition) iterator.next();
      if (triggerSourceDefinition.getId().equals(triggerSourceDefinitionId)) {
        triggerSourceDefinition.remove();
        iterator.remove();
        break;
      }
    }
  }

  // Empties the list without calling remove() on each definition, unlike
  // removeTriggerSourceDefinition.
  public void removeAllTriggerSourceDefinitions() {
    pcGettriggerSourceDefinitions(this).clear();
  }

  // Refreshes this trigger before the loop, so the loop walks the list as it stands after that
  // refresh.
  public void refreshDeep() {
    refresh();

    for (TriggerSourceDefinition tsd : (List<TriggerSourceDefinition>) pcGettriggerSourceDefinitions(this)) {
      tsd.refreshDeep();
    }
  }


  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  /**
   * Creates a new Trigger instance.
   * <p>
   */
  public Trigger() {
  }

  // Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static
  // initializers that call this method need no try block.
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  // Resets the four managed fields to their Java defaults. pcVersionInit is left as it is.
  protected void pcClearFields() {
    conditionString = null;
    jpaId = 0;
    jpaVersion = 0;
    triggerSourceDefinitions = null;
  }

  // Factory used on the registered prototype: it builds a new instance, optionally clears it,
  // binds the given manager and copies the LongId key into jpaId.
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    Trigger instance = new Trigger();
    if (clear) {
      instance.pcClearFields();
    }
    instance.pcStateManager = sm;
    instance.pcCopyKeyFieldsFromObjectId(oid);
    return instance;
  }

  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    Trigger instance = new Trigger();
    if (clear) {
      instance.pcClearFields();
    }
    instance.pcStateManager = sm;
    return instance;
  }

  // Equals the number of entries in pcFieldNames.
  protected static int pcGetManagedFieldCount() {
    return 4;
  }

  // The manager calls this to push a value into field index. The case numbers follow pcFieldNames,
  // and any index outside 0 to 3 throws IllegalArgumentException.
  public void pcReplaceField(int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
      case 0:
        conditionString = pcStateManager.replaceStringField(this,
            index);
        return;
      case 1:
        jpaId = pcStateManager.replaceLongField(this, index);
        return;
      case 2:
        jpaVersion = pcStateManager.replaceIntField(this, index);
        // Recording that the version was set lets pcIsDetached recognise a loaded instance even
        // when its version is zero.
        pcVersionInit = true;
        return;
      case 3:
        triggerSourceDefinitions = (List) pcStateManager.replaceObjectField(this,
            index);
        return;
    }
    throw new IllegalArgumentException();
  }

  public void pcReplaceFields(int[] indices) {
    for (int i = 0; i < indices.length; i++) {
      pcReplaceField(indices[i]);
    }
  }


  // The reverse of pcReplaceField: it hands the current raw field value to the manager under the
  // same index mapping.
  public void pcProvideField(int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
      case 0:
        pcStateManager.providedStringField(this, index, conditionString);
        return;
      case 1:
        pcStateManager.providedLongField(this, index, jpaId);
        return;
      case 2:
        pcStateManager.providedIntField(this, index, jpaVersion);
        return;
      case 3:
        pcStateManager.providedObjectField(this, index, triggerSourceDefinitions);
        return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int[] indices) {
    for (int i = 0; i < indices.length; i++) {
      pcProvideField(indices[i]);
    }
  }

  // Copies raw fields from another Trigger without notifying any manager. The list reference
  // itself is shared, not duplicated.
  protected void pcCopyField(Trigger other, int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
      case 0:
        conditionString = other.conditionString;
        return;
      case 1:
        jpaId = other.jpaId;
        return;
      case 2:
        jpaVersion = other.jpaVersion;
        return;
      case 3:
        triggerSourceDefinitions = other.triggerSourceDefinitions;
        return;
    }
    throw new IllegalArgumentException();
  }

  // Both instances must share the same non-null state manager, otherwise IllegalArgumentException
  // or IllegalStateException is thrown before anything is copied.
  public void pcCopyFields(Object fromObject, int[] indices) {
    Trigger other = (Trigger) fromObject;
    if (other.pcStateManager != pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < indices.length; i++) {
      pcCopyField(other, indices[i]);
    }
  }

  public Object pcGetGenericContext() {
    if (pcStateManager == null) {
      return null;
    }
    return pcStateManager.getGenericContext();
  }

  @Override
  public Object pcFetchObjectId() {
    if (pcStateManager == null) {
      return null;
    }
    return pcStateManager.fetchObjectId();
  }

  @Override
  public boolean pcIsDeleted() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isDeleted();
  }

  // Runs RedefinitionHelper's dirty check before asking the manager, so the result reflects the
  // current state.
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

  @Override
  public StateManager pcGetStateManager() {
    return pcStateManager;
  }

  // Without a manager the raw jpaVersion is returned boxed. With one, the manager supplies the
  // version.
  public java.lang.Object pcGetVersion() {
    if (pcStateManager == null) return new Integer(jpaVersion);
    return pcStateManager.getVersion();
  }

  // Synchronized so that concurrent replacements are serialized. An existing manager chooses its
  // own replacement, and only an unmanaged instance takes sm directly.
  public synchronized void pcReplaceStateManager(StateManager sm)
      throws SecurityException {
    if (pcStateManager != null) {
      pcStateManager = pcStateManager.replaceStateManager(sm);
    } else {
      pcStateManager = sm;
    }
  }

  // Both key-to-object-id copies throw InternalException on every call.
  public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object oid) {
    throw new InternalException();
  }

  // Stores the id under jpaId's index (1) through the consumer rather than assigning the field
  // directly.
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
    LongId o = (LongId) oid;
    fc.storeLongField(1 + pcInheritedFieldCount, o.getId());
  }

  public void pcCopyKeyFieldsFromObjectId(Object oid) {
    jpaId = ((LongId) oid).getId();
  }

  // Builds a LongId for Trigger from the string form of a key.
  public Object pcNewObjectIdInstance(Object o) {
    return new LongId((triggerClass != null) ? triggerClass :
        (triggerClass = Trigger.classForName("com.elronor.alerts.Trigger")), (String) o);
  }

  public Object pcNewObjectIdInstance() {
    return new LongId((triggerClass != null) ? triggerClass :
        (triggerClass = Trigger.classForName("com.elronor.alerts.Trigger")), jpaId);
  }

  private static final String pcGetconditionString(Trigger inst) {
    if (inst.pcStateManager == null) {
      return inst.conditionString;
    }
    // Telling the manager before the read gives it the chance to load the field. This matters most
    // for the lazily fetched list at index 3.
    inst.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return inst.conditionString;
  }

  private static final void pcSetconditionString(Trigger inst, String val) {
    if (inst.pcStateManager == null) {
      inst.conditionString = val;
      return;
    }
    // With a manager attached the field is not assigned here. Old and new values go to the
    // manager, which writes the field back through pcReplaceField.
    inst.pcStateManager.settingStringField(inst,
        pcInheritedFieldCount + 0, inst.conditionString, val, 0);
  }

  private static final long pcGetjpaId(Trigger inst) {
    if (inst.pcStateManager == null) {
      return inst.jpaId;
    }
    inst.pcStateManager.accessingField(pcInheritedFieldCount + 1);
    return inst.jpaId;
  }

  private static final void pcSetjpaId(Trigger inst, long val) {
    if (inst.pcStateManager == null) {
      inst.jpaId = val;
      return;
    }
    inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 1, inst.jpaId, val, 0);
  }

  private static final int pcGetjpaVersion(Trigger inst) {
    if (inst.pcStateManager == null) {
      return inst.jpaVersion;
    }
    inst.pcStateManager.accessingField(pcInheritedFieldCount + 2);
    return inst.jpaVersion;
  }

  private static final void pcSetjpaVersion(Trigger inst, int val) {
    if (inst.pcStateManager == null) {
      inst.jpaVersion = val;
      inst.pcVersionInit = true;
      return;
    }
    inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 2, inst.jpaVersion, val, 0);
  }

  private static final List pcGettriggerSourceDefinitions(Trigger inst) {
    if (inst.pcStateManager == null) {
      return inst.triggerSourceDefinitions;
    }
    inst.pcStateManager.accessingField(pcInheritedFieldCount + 3);
    return inst.triggerSourceDefinitions;
  }

  private static final void pcSettriggerSourceDefinitions(Trigger inst, List val) {
    if (inst.pcStateManager == null) {
      inst.triggerSourceDefinitions = val;
      return;
    }
    inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 3,
        inst.triggerSourceDefinitions, val, 0);
  }

  // Returns TRUE or FALSE when a manager can say. Without one, it returns TRUE if there is a real
  // detached-state token, a non-zero version or an initialised version, and otherwise null,
  // meaning the state cannot be decided.
  public Boolean pcIsDetached() {
    if (pcStateManager != null) {
      if (pcStateManager.isDetached()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
    if (pcGetDetachedState() != null &&
        pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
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
   * <code>Object</code> used to hold detached state.
   * Not serialized.
   *
   * @return <code>Object</code> containing detached state or <code>null</code>
   */
  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  /**
   * Sets the <code>Object</code> used to hold detached state.
   * Not serialized.
   *
   * @param state obtained from {@link #pcGetDetachedState}
   */
  public void pcSetDetachedState(Object state) {
    pcDetachedState = state;
  }

  @Override
  public void readExternal(ObjectInput objectinput)
      throws IOException, ClassNotFoundException {
    // Reads in the same order that writeExternal writes: unmanaged data, detached state, state
    // manager slot, then the four fields.
    pcReadUnmanaged(objectinput);
    pcSetDetachedState(objectinput.readObject());
    pcReplaceStateManager((StateManager) objectinput.readObject());

    conditionString = (String) objectinput.readObject();
    jpaId = objectinput.readLong();
    jpaVersion = objectinput.readInt();
    triggerSourceDefinitions = (List) objectinput.readObject();

    // Only a state manager restored from the stream receives this notification after the fields
    // are read.
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(3);
    }
  }

  protected void pcReadUnmanaged(ObjectInput objectinput) throws IOException, ClassNotFoundException {
  }

  @Override
  public void writeExternal(ObjectOutput objectoutput)
      throws IOException {
    // The unmanaged hook runs first so its data leads the stream that pcReadUnmanaged expects.
    pcWriteUnmanaged(objectoutput);
    if (pcStateManager != null) {
      // When writeDetached returns true the manager has already written the instance, and the
      // field writes below are skipped.
      if (pcStateManager.writeDetached(objectoutput)) {
        return;
      }
    } else {
      // The null written here fills the state manager slot that readExternal passes to
      // pcReplaceStateManager.
      objectoutput.writeObject(pcGetDetachedState());
      objectoutput.writeObject(null);
    }

    // Field order must match readExternal exactly: condition string, id, version, then the list.
    objectoutput.writeObject(conditionString);
    objectoutput.writeLong(jpaId);
    objectoutput.writeInt(jpaVersion);
    objectoutput.writeObject(triggerSourceDefinitions);
  }

  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
  }
}
