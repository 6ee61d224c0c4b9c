/*
 * Maps an abstract persistent action to the AbstractCanActions table, where subclasses are told
 * apart by class name in the Class column. The action links two action bindings: one for this
 * party and one for the other party. Every read and write of the four mapped fields goes through
 * static pcGet/pcSet helpers. With no StateManager attached, these helpers touch the field
 * directly; otherwise they report the access to the manager, which can load lazy bindings and
 * track changes. The manager moves values in and out by numeric index through pcReplaceField and
 * pcProvideField, in the order fixed by pcFieldNames, and serialization writes and reads the same
 * fields in one matching order.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Superclass of all actions that an organization can do.
 * 
 */
@Entity
@Table(name = "AbstractCanActions")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
    "NP_BOOLEAN_RETURN_NULL" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class AbstractCanAction extends AbstractPersistableObject implements PersistenceCapable,
    Externalizable {
  // Primary key stored in OID and filled by the provider on persist. It stays 0 on a new,
  // unpersisted instance, and pcNewObjectIdInstance wraps it in a LongId.
  @Id
  @Column(name = "OID")
  @GeneratedValue
  long jpaId;

  // Optimistic-lock version in JdoVersion. A nonzero value is also one of the signs pcIsDetached
  // uses to report a detached copy.
  @Version
  @Column(name = "JdoVersion")
  int jpaVersion;

  // Persisting or removing the action cascades to this binding. It is loaded lazily, so reads must
  // go through pcGetthisPartyActionBinding to let the manager fetch it.
  @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
  @JoinColumn(name = "ThisPartyActionBindingOID", nullable = false)
  @Dependent
  ThisPartyActionBinding thisPartyActionBinding;

  // Binding for the other party, typed as ThisPartyActionBinding like the field above and mapped
  // with the same cascade, lazy fetch and non-null column rules.
  @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
  @JoinColumn(name = "OtherPartyActionBindingOID", nullable = false)
  @Dependent
  ThisPartyActionBinding otherPartyActionBinding;

  // OpenJPA enhancement metadata; managed fields are indexed in this order.
  private static int pcInheritedFieldCount;
  // Names are in alphabetical order, so index 2 is otherPartyActionBinding and 3 is
  // thisPartyActionBinding. Every switch below and every offset in the pcGet/pcSet helpers must
  // follow this order.
  private static String[] pcFieldNames = { "jpaId", "jpaVersion", "otherPartyActionBinding",
      "thisPartyActionBinding" };
  // Parallel to pcFieldNames: entry i is the Java type of field i.
  private static Class<?>[] pcFieldTypes = { long.class, int.class, ThisPartyActionBinding.class,
      ThisPartyActionBinding.class };
  private static byte[] pcFieldFlags = { 26, 21, 21, 21 };
  private static Class<?> pcPCSuperclass;

  // Set whenever jpaVersion is assigned without a manager or replaced by one, so pcIsDetached can
  // tell an assigned version of 0 from one never set.
  protected transient boolean pcVersionInit;
  // Null while the object is not managed. Nearly every pc method checks it first and falls back to
  // plain field access or a default answer.
  protected transient StateManager pcStateManager;
  // Detached state held for the persistence runtime; pcIsDetached and writeExternal read it back.
  private transient Object pcDetachedState;

  static {
    // Registers the field metadata under the alias AbstractCanAction so the runtime can map field
    // indexes to names and types.
    PCRegistry.register(AbstractCanAction.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
        "AbstractCanAction", null);
  }

  /**
   * Create a new AbstractCanAction.
   */
  public AbstractCanAction() {
    // We must call this init() method here.
    init();
  }

  /**
   * Create a new AbstractCanAction from the binding XML action passed in.
   * 
   * @param repository
   *          the repository with all binding objects parsed.
   * @param canAction
   *          The binding XML action
   * @throws CpaException
   *           if an error occurs.
   */
  public AbstractCanAction(CpaObjectRepository repository,
      com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCanAction canAction)
      throws CpaException {
    // Chains to the no-argument constructor so the subclass init runs before the bindings are
    // looked up.
    this();
    parseAbstractCanAction(repository, canAction);
  }

  /**
   * Get the JPA ID for this action.
   * 
   * @return The id.
   */
  public long getJpaId() {
    // Goes through the accessor so a managed instance reports the read before the key is returned.
    return pcGetjpaId(this);
  }

  /**
   * JPA Number for the version of this object.
   * 
   * @return The version.
   */
  public int getJpaVersion() {
    return pcGetjpaVersion(this);
  }

  /**
   * Called by all constructors.
   */
  protected abstract void init();

  /**
   * Get the ThisPartyActionBinding for the organization running this CPP.
   * 
   * @return Returns the thisPartyActionBinding.
   */
  public ThisPartyActionBinding getThisPartyActionBinding() {
    // With a manager attached, this read may trigger the lazy load of the binding before it is
    // returned.
    return pcGetthisPartyActionBinding(this);
  }

  /**
   * Set the ThisPartyActionBinding for the organization running this CPP.
   * 
   * @param binding
   *          The thisPartyActionBinding to set.
   */
  public void setThisPartyActionBinding(ThisPartyActionBinding binding) {
    // Routed through pcSet so a managed instance hands both the old and new binding to the manager
    // instead of overwriting the field.
    pcSetthisPartyActionBinding(this, binding);
  }

  /**
   * Get the ThisPartyActionBinding for the other organization.
   * 
   * @return Returns the otherPartyActionBinding.
   */
  public ThisPartyActionBinding getOtherPartyActionBinding() {
    return pcGetotherPartyActionBinding(this);
  }

  /**
   * Set the ThisPartyActionBinding for the other organization.
   * 
   * @param binding
   *          The otherPartyActionBinding to set.
   */
  public void setOtherPartyActionBinding(ThisPartyActionBinding binding) {
    pcSetotherPartyActionBinding(this, binding);
  }

  // Looks up both bindings in the repository by the identifiers taken from the XML action, so the
  // repository must already hold every parsed binding. The pcSet helpers give the same change
  // tracking as the public setters.
  protected void parseAbstractCanAction(CpaObjectRepository repository,
      com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCanAction canAction)
      throws CpaException {
    pcSetthisPartyActionBinding(this, repository.getThisPartyActionBinding(canAction
        .getThisPartyActionBinding().getId()));
    pcSetotherPartyActionBinding(this, repository.getThisPartyActionBinding(canAction
        .getOtherPartyActionBinding()));
  }

  // Reports the enhancement contract version the runtime checks this class against.
  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  // Resets the four managed fields to their Java defaults.
  protected void pcClearFields() {
    jpaId = 0L;
    jpaVersion = 0;
    otherPartyActionBinding = null;
    thisPartyActionBinding = null;
  }

  // The class is abstract, so no instance of it can be made here; both overloads fail with
  // UserException.
  public PersistenceCapable pcNewInstance(StateManager manager, Object objectId, boolean clearFields) {
    throw new UserException();
  }

  public PersistenceCapable pcNewInstance(StateManager manager, boolean clearFields) {
    throw new UserException();
  }

  // Must equal the length of pcFieldNames and of every parallel metadata array.
  protected static int pcGetManagedFieldCount() {
    return 4;
  }

  public void pcReplaceField(int fieldIndex) {
    // pcInheritedFieldCount is never assigned in this class and so stays 0, making the absolute
    // index equal the local one. For example, index 3 becomes relative 3 and replaces
    // thisPartyActionBinding. A negative result is rejected.
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    }
    switch (relativeIndex) {
      case 0:
        jpaId = pcStateManager.replaceLongField(this, fieldIndex);
        return;
      case 1:
        jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
        // Marks the version as set even when the manager supplies 0.
        pcVersionInit = true;
        return;
      case 2:
        otherPartyActionBinding = (ThisPartyActionBinding) pcStateManager.replaceObjectField(this, fieldIndex);
        return;
      case 3:
        thisPartyActionBinding = (ThisPartyActionBinding) pcStateManager.replaceObjectField(this, fieldIndex);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  // Replaces each listed index in array order. A bad index throws and leaves the earlier fields
  // already replaced.
  public void pcReplaceFields(int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcReplaceField(fieldIndices[i]);
    }
  }

  // Mirror of pcReplaceField: hands the current value of the indexed field to the manager instead
  // of taking one from it.
  public void pcProvideField(int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    }
    switch (relativeIndex) {
      case 0:
        pcStateManager.providedLongField(this, fieldIndex, jpaId);
        return;
      case 1:
        pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
        return;
      case 2:
        pcStateManager.providedObjectField(this, fieldIndex, otherPartyActionBinding);
        return;
      case 3:
        pcStateManager.providedObjectField(this, fieldIndex, thisPartyActionBinding);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  public void pcProvideFields(int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcProvideField(fieldIndices[i]);
    }
  }

  // Copies raw field values from another instance with no manager call, so nothing is reported as
  // read or changed.
  protected void pcCopyField(AbstractCanAction action, int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    }
    switch (relativeIndex) {
      case 0:
        jpaId = action.jpaId;
        return;
      case 1:
        jpaVersion = action.jpaVersion;
        return;
      case 2:
        otherPartyActionBinding = action.otherPartyActionBinding;
        return;
      case 3:
        thisPartyActionBinding = action.thisPartyActionBinding;
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  public void pcCopyFields(Object source, int[] fieldIndices) {
    AbstractCanAction action = (AbstractCanAction) source;
    // Both objects must share the same manager, and it must be non-null. Different managers throw
    // IllegalArgumentException, and two unmanaged instances throw IllegalStateException.
    if (action.pcStateManager != pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fieldIndices.length; i++) {
      pcCopyField(action, fieldIndices[i]);
    }
  }

  // Unmanaged objects have no context and return null.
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

  public boolean pcIsDirty() {
    if (pcStateManager == null) {
      return false;
    }
    // Lets RedefinitionHelper run its dirty check on the manager before isDirty is asked.
    StateManager stateManager = pcStateManager;
    RedefinitionHelper.dirtyCheck(stateManager);
    return stateManager.isDirty();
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

  // Unmanaged objects ignore the call, so nothing records the change.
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

  // Without a manager, the raw field is boxed, so a new unmanaged object reports version 0.
  public Object pcGetVersion() {
    if (pcStateManager == null) {
      return new Integer(jpaVersion);
    }
    return pcStateManager.getVersion();
  }

  // Synchronized so two threads cannot swap managers at once. An existing manager decides what
  // replaces it, and its answer is stored; an unmanaged object simply takes the new one.
  public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
    if (pcStateManager != null) {
      pcStateManager = pcStateManager.replaceStateManager(stateManager);
      return;
    }
    pcStateManager = stateManager;
  }

  public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object objectId) {
    throw new InternalException();
  }

  // The LongId holds only the primary key, which goes to field index 0, jpaId.
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
    LongId id = (LongId) objectId;
    consumer.storeLongField(0 + pcInheritedFieldCount, id.getId());
  }

  public void pcCopyKeyFieldsFromObjectId(Object objectId) {
    jpaId = ((LongId) objectId).getId();
  }

  public Object pcNewObjectIdInstance(Object key) {
    // Builds the identity from a String key; a non-String key fails with ClassCastException.
    return new LongId(AbstractCanAction.class, (String) key);
  }

  public Object pcNewObjectIdInstance() {
    // Identity from the current key; on an unpersisted object this is a LongId of 0.
    return new LongId(AbstractCanAction.class, jpaId);
  }

  // Unmanaged objects read the field directly. Managed ones first call accessingField with the
  // absolute index (0 here) so the manager can load the value.
  private static final long pcGetjpaId(AbstractCanAction action) {
    if (action.pcStateManager == null) {
      return action.jpaId;
    }
    int fieldIndex = pcInheritedFieldCount + 0;
    action.pcStateManager.accessingField(fieldIndex);
    return action.jpaId;
  }

  private static final void pcSetjpaId(AbstractCanAction action, long jpaId) {
    if (action.pcStateManager == null) {
      action.jpaId = jpaId;
      return;
    }
    // A managed object does not write the field itself: it passes the old and new values to the
    // manager and leaves the write to it.
    action.pcStateManager.settingLongField(action, pcInheritedFieldCount + 0, action.jpaId, jpaId, 0);
  }

  private static final int pcGetjpaVersion(AbstractCanAction action) {
    if (action.pcStateManager == null) {
      return action.jpaVersion;
    }
    int fieldIndex = pcInheritedFieldCount + 1;
    action.pcStateManager.accessingField(fieldIndex);
    return action.jpaVersion;
  }

  private static final void pcSetjpaVersion(AbstractCanAction action, int jpaVersion) {
    if (action.pcStateManager == null) {
      action.jpaVersion = jpaVersion;
      // Direct assignment also marks the version as set for pcIsDetached.
      action.pcVersionInit = true;
      return;
    }
    action.pcStateManager.settingIntField(action, pcInheritedFieldCount + 1, action.jpaVersion, jpaVersion, 0);
  }

  // Same pattern as the other getters, at index 2, so a lazy binding can be fetched before it is
  // returned.
  private static final ThisPartyActionBinding pcGetotherPartyActionBinding(AbstractCanAction action) {
    if (action.pcStateManager == null) {
      return action.otherPartyActionBinding;
    }
    int fieldIndex = pcInheritedFieldCount + 2;
    action.pcStateManager.accessingField(fieldIndex);
    return action.otherPartyActionBinding;
  }

  private static final void pcSetotherPartyActionBinding(AbstractCanAction action,
      ThisPartyActionBinding otherPartyActionBinding) {
    if (action.pcStateManager == null) {
      action.otherPartyActionBinding = otherPartyActionBinding;
      return;
    }
    action.pcStateManager.settingObjectField(action, pcInheritedFieldCount + 2, action.otherPartyActionBinding,
        otherPartyActionBinding, 0);
  }

  private static final ThisPartyActionBinding pcGetthisPartyActionBinding(AbstractCanAction action) {
    if (action.pcStateManager == null) {
      return action.thisPartyActionBinding;
    }
    int fieldIndex = pcInheritedFieldCount + 3;
    action.pcStateManager.accessingField(fieldIndex);
    return action.thisPartyActionBinding;
  }

  private static final void pcSetthisPartyActionBinding(AbstractCanAction action,
      ThisPartyActionBinding thisPartyActionBinding) {
    if (action.pcStateManager == null) {
      action.thisPartyActionBinding = thisPartyActionBinding;
      return;
    }
    action.pcStateManager.settingObjectField(action, pcInheritedFieldCount + 3, action.thisPartyActionBinding,
        thisPartyActionBinding, 0);
  }

  // Returns TRUE or FALSE when a manager is attached. Without one, it returns TRUE on any sign of
  // a detached copy, and null when nothing decides it. The signs are detached state other than the
  // DESERIALIZED marker, a nonzero version, or a version ever assigned. For example, a fresh
  // object with version 0 and no detached state yields null.
  public Boolean pcIsDetached() {
    if (pcStateManager != null) {
      if (pcStateManager.isDetached()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
    if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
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

  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object detachedState) {
    pcDetachedState = detachedState;
  }

  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // Reads in the exact order writeExternal writes: unmanaged data, detached state, manager, then
    // id, version, other binding and this binding. Changing either side alone breaks the stream.
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    pcReplaceStateManager((StateManager) input.readObject());
    jpaId = input.readLong();
    jpaVersion = input.readInt();
    otherPartyActionBinding = (ThisPartyActionBinding) input.readObject();
    thisPartyActionBinding = (ThisPartyActionBinding) input.readObject();
  }

  // Empty hook paired with pcWriteUnmanaged; both must read and write the same data in the same
  // order.
  protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
  }

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    pcWriteUnmanaged(output);
    if (pcStateManager != null) {
      // When the manager writes the detached form itself and returns true, the field values below
      // are skipped.
      if (pcStateManager.writeDetached(output)) {
        return;
      }
    } else {
      // An unmanaged object writes its detached state and a null manager, filling the two slots
      // readExternal reads before the fields.
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
    }
    output.writeLong(jpaId);
    output.writeInt(jpaVersion);
    output.writeObject(otherPartyActionBinding);
    output.writeObject(thisPartyActionBinding);
  }

  // Empty hook paired with pcReadUnmanaged and called first in writeExternal, matching the first
  // read in readExternal.
  protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
  }
}
