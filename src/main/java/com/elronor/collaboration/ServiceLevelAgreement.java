/*
 * Persists a service level agreement that holds a sender Party, a receiver Party and a time limit
 * kept as whole seconds, and carries the OpenJPA PersistenceCapable plumbing behind the public
 * accessors. Each public getter and setter goes through a private static pc accessor. That
 * accessor touches the field directly when no StateManager is attached, and otherwise reports the
 * read or change to the StateManager. The five managed fields share one index order (jpaId,
 * jpaVersion, receiver, sender, sla), used by the registration tables, the replace, provide and
 * copy switches, and the externalization stream, so a new field must take the same position in all
 * of them. The transient pcStateManager, pcDetachedState and pcVersionInit fields decide whether
 * the instance reports itself as managed, new, dirty or detached.
 */
package com.elronor.collaboration;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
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
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Class which implements a service level agreement.  A service level agreement has two parties -
 * a sender and a receiver.
 */
@Entity
@Table(name = "ServiceLevelAgreements")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL",
        "SE_TRANSIENT_FIELD_NOT_RESTORED" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ServiceLevelAgreement extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
  // Primary key in column OID, generated on persist; it is managed field index 0 and the value
  // copied to and from LongId object ids.
  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;

  // Optimistic-lock version in column JdoVersion, index 1; a non-zero value makes pcIsDetached
  // report true when no state manager is attached.
  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;

  /**
   * Sender of this service level agreement
   */
  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name = "SenderOID")
  private Party sender;

  /**
   * Receiver of this service level agreement
   */
  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name = "ReceiverOID")
  private Party receiver;

  /**
   * The service level agreement in seconds.
   */
  @Column(name = "SLA")
  private long sla;

  /**
   * Getter for the jpaId of this object.
   *
   * @return a long jpaId.
   */
  public long getJpaId()
  {
    // Goes through pcGetjpaId so a managed instance notifies its state manager before the field is
    // read.
    return pcGetjpaId(this);
  }

  /**
   * Getter for the jpaVersion of this object.
   *
   * @return a int jpaVersion.
   */
  public int getJpaVersion()
  {
    return pcGetjpaVersion(this);
  }

  /**
   * Retrieves this agreement's sender.
   *
   * @return agreement sender
   */
  public Party getSender()
  {
    // Sender is fetched lazily; pcGetsender calls accessingField first so the state manager can
    // load it before the raw field is returned.
    return pcGetsender(this);
  }

  /**
   * Sets the sender of this agreement.
   *
   * @param sender agreement sender
   */
  public void setSender(final Party sender)
  {
    // Routed through pcSetsender so a managed instance reports the change to its state manager
    // instead of overwriting the field directly.
    pcSetsender(this, sender);
  }

  /**
   * Retrieves this agreement's receiver.
   *
   * @return agreement receiver
   */
  public Party getReceiver()
  {
    return pcGetreceiver(this);
  }

  /**
   * Sets the receiver of this agreement.
   *
   * @param receiver agreement receiver
   */
  public void setReceiver(final Party receiver)
  {
    pcSetreceiver(this, receiver);
  }

  /**
   * Setter for the service level agreement.
   *
   * @param sla the service level agreement
   */
  public void setServiceLevelAgreement(final UnitOfTime sla)
  {
    // Seconds are stored as a long, matching the column. A null argument throws
    // NullPointerException.
    pcSetsla(this, (long) sla.toSeconds());
  }

  /**
   * Getter for the service level agreement.
   *
   * @return the service level agreement
   */
  public UnitOfTime getServiceLevelAgreement()
  {
    // Rebuilds a seconds-based UnitOfTime from the stored long; a stored 3600 comes back as 3600
    // seconds, whatever unit was passed to the setter.
    return UnitOfTime.createSeconds(pcGetsla(this));
  }

  /** {@inheritDoc} */
  public Boolean pcIsDetached()
  {
    // With a state manager attached, its answer is final and the checks below are skipped.
    if (pcStateManager != null)
    {
      if (pcStateManager.isDetached())
      {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
    // A detached-state object other than the DESERIALIZED marker means detached state was
    // recorded; pcGetDetachedState is called twice but only returns the field.
    if (pcGetDetachedState() != null && pcGetDetachedState() != DESERIALIZED)
    {
      return Boolean.TRUE;
    }

    // The version field for this object was not 0; this object is detached.
    if (jpaVersion != 0)
    {
      return Boolean.TRUE;
    }

    // This flag is set to true when the version field is explicitly set on this object.
    if (pcVersionInit)
    {
      return Boolean.TRUE;
    }

    // The object state cannot be determined.
    return null;
  }

  /** {@inheritDoc} */
  public Object pcGetDetachedState()
  {
    return pcDetachedState;
  }

  /** {@inheritDoc} */
  public void pcSetDetachedState(final Object detachedState)
  {
    pcDetachedState = detachedState;
  }

  /**
   * The enhancement context for this instance.
   */
  protected transient StateManager pcStateManager;

  /**
   * Detached state.
   */
  private transient Object pcDetachedState;

  /**
   * Cached class references used by the enhancement code.
   */
  static Class partyClass;

  // Cached Class for this type, filled on first use by the conditional expressions in the static
  // block and in pcNewObjectIdInstance.
  static Class serviceLevelAgreementClass;

  /**
   * Names of the managed fields.
   */
  private static String[] pcFieldNames =
  { "jpaId", "jpaVersion", "receiver", "sender", "sla", };

  // Types in the same order as pcFieldNames; the Party class is loaded once for the receiver
  // entry, cached in partyClass, and reused for the sender entry.
  private static Class[] pcFieldTypes =
  { long.class, int.class, (ServiceLevelAgreement.partyClass != null) ? ServiceLevelAgreement.partyClass
      : (ServiceLevelAgreement.partyClass = ServiceLevelAgreement
          .loadClass("com.elronor.collaboration.Party")),
      (ServiceLevelAgreement.partyClass != null) ? ServiceLevelAgreement.partyClass
          : (ServiceLevelAgreement.partyClass = ServiceLevelAgreement
              .loadClass("com.elronor.collaboration.Party")), long.class, };

  // One flag byte per managed field in pcFieldNames order; the array length must stay equal to the
  // managed field count.
  private static byte[] pcFieldFlags =
  { 26, 21, 21, 21, 26, };

  // Null registers no persistent superclass with the field metadata, so these five fields are the
  // whole managed set.
  private static Class pcPCSuperclass = null;

  /**
   * Initializes the PersistenceCapable interface. This method is fully managed by the Enhancer.
   */
  static
  {
    // Registers the field metadata and a prototype instance with PCRegistry when the class
    // initializes; the three arrays are declared earlier, so they are already filled when this
    // block runs.
    PCRegistry.register((ServiceLevelAgreement.serviceLevelAgreementClass != null) ? ServiceLevelAgreement.serviceLevelAgreementClass
        : (ServiceLevelAgreement.serviceLevelAgreementClass = ServiceLevelAgreement
            .loadClass("com.elronor.collaboration.ServiceLevelAgreement")),
        pcFieldNames,
        pcFieldTypes,
        pcFieldFlags,
        pcPCSuperclass,
        "ServiceLevelAgreement",
        new ServiceLevelAgreement());
  }

  // Set when the version is assigned through pcReplaceField or pcSetjpaVersion, letting
  // pcIsDetached report true even when the version value is 0.
  protected transient boolean pcVersionInit;

  /** {@inheritDoc} */
  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }

  // Turns a missing class into NoClassDefFoundError, an unchecked error, so static initializers
  // and the field-type table can call it without a try block.
  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Resets every managed field to its Java default; transient fields such as pcStateManager are
  // left alone.
  protected void pcClearFields()
  {
    jpaId = 0;
    jpaVersion = 0;
    receiver = null;
    sender = null;
    sla = 0;
  }

  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
  {
    // The state manager is attached before the key is copied; copying sets jpaId from the id, so
    // oid must be a LongId or a ClassCastException follows.
    ServiceLevelAgreement result = new ServiceLevelAgreement();
    if (clear)
    {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
  {
    ServiceLevelAgreement result = new ServiceLevelAgreement();
    if (clear)
    {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }

  protected static int pcGetManagedFieldCount()
  {
    // Must equal the length of pcFieldNames and the number of cases in the switches below.
    return 5;
  }

  public void pcReplaceField(int fieldIndex)
  {
    // pcInheritedFieldCount is 0, so i equals fieldIndex; for example fieldIndex 4 selects sla,
    // and anything outside 0 to 4 throws IllegalArgumentException.
    int i = fieldIndex - ServiceLevelAgreement.pcInheritedFieldCount;
    if (i < 0)
    {
      throw new IllegalArgumentException();
    }
    switch (i)
    {
      case 0:
        jpaId = pcStateManager.replaceLongField(this, fieldIndex);
        return;
      case 1:
        jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
        // Marks the version as explicitly set so the detachment checks can rely on it.
        pcVersionInit = true;
        return;
      case 2:
        receiver = (Party) pcStateManager.replaceObjectField(this, fieldIndex);
        return;
      case 3:
        sender = (Party) pcStateManager.replaceObjectField(this, fieldIndex);
        return;
      case 4:
        sla = pcStateManager.replaceLongField(this, fieldIndex);
        return;
    }
    throw new IllegalArgumentException();
  }

  public void pcReplaceFields(int[] indices)
  {
    // Applies indices in the given order; an empty array does nothing, and an invalid index throws
    // after the earlier ones have already been replaced.
    for (int i = 0; i < indices.length; i++)
    {
      pcReplaceField(indices[i]);
    }
  }

  public void pcProvideField(int fieldIndex)
  {
    // Same index mapping as pcReplaceField, but pushes the current value to the state manager
    // instead of pulling a new one.
    int i = fieldIndex - ServiceLevelAgreement.pcInheritedFieldCount;
    if (i < 0)
    {
      throw new IllegalArgumentException();
    }
    switch (i)
    {
      case 0:
        pcStateManager.providedLongField(this, fieldIndex, jpaId);
        return;
      case 1:
        pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
        return;
      case 2:
        pcStateManager.providedObjectField(this, fieldIndex, receiver);
        return;
      case 3:
        pcStateManager.providedObjectField(this, fieldIndex, sender);
        return;
      case 4:
        pcStateManager.providedLongField(this, fieldIndex, sla);
        return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int[] indices)
  {
    for (int i = 0; i < indices.length; i++)
    {
      pcProvideField(indices[i]);
    }
  }

  // Copies raw fields from another instance without notifying any state manager; pcCopyFields
  // performs the shared-manager checks before calling this.
  protected void pcCopyField(ServiceLevelAgreement from, int fieldIndex)
  {
    int i = fieldIndex - ServiceLevelAgreement.pcInheritedFieldCount;
    if (i < 0)
    {
      throw new IllegalArgumentException();
    }
    switch (i)
    {
      case 0:
        this.jpaId = from.jpaId;
        return;
      case 1:
        this.jpaVersion = from.jpaVersion;
        return;
      case 2:
        this.receiver = from.receiver;
        return;
      case 3:
        this.sender = from.sender;
        return;
      case 4:
        this.sla = from.sla;
        return;
    }
    throw new IllegalArgumentException();
  }

  public void pcCopyFields(Object pc, int[] indices)
  {
    // A non-ServiceLevelAgreement argument fails with ClassCastException; both instances must
    // share the same, non-null state manager.
    ServiceLevelAgreement pc2 = (ServiceLevelAgreement) pc;
    if (pc2.pcStateManager != pcStateManager)
    {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null)
    {
      throw new IllegalStateException();
    }
    for (int i = 0; i < indices.length; i++)
    {
      pcCopyField(pc2, indices[i]);
    }
  }

  public Object pcGetGenericContext()
  {
    if (pcStateManager == null)
    {
      return null;
    }
    return pcStateManager.getGenericContext();
  }

  /** {@inheritDoc} */
  public StateManager pcGetStateManager()
  {
    return pcStateManager;
  }

  /** {@inheritDoc} */
  public Object pcGetVersion()
  {
    if (pcStateManager == null)
    {
      // Not managed: report the local version field.
      return new Integer(this.jpaVersion);
    }
    // When managed, the version comes from the state manager and may differ from the local
    // jpaVersion field.
    return pcStateManager.getVersion();
  }

  // Never assigned, so it stays 0 and every offset computation in this class uses the absolute
  // indices 0 to 4.
  private static int pcInheritedFieldCount;

  /** {@inheritDoc} */
  public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException
  {
    if (pcStateManager != null)
    {
      // The current state manager decides which manager to keep, so its return value is stored
      // rather than sm; the method is synchronized so concurrent swaps do not interleave.
      pcStateManager = pcStateManager.replaceStateManager(sm);
      return;
    }
    pcStateManager = sm;
  }

  /** {@inheritDoc} */
  public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object o)
  {
    throw new InternalException();
  }

  /** {@inheritDoc} */
  public void pcCopyKeyFieldsToObjectId(Object o)
  {
    throw new InternalException();
  }

  /** {@inheritDoc} */
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object o)
  {
    // Index 0 (jpaId) is the single key field, so one long is handed to the consumer; a non-LongId
    // argument throws ClassCastException.
    LongId oid = (LongId) o;
    fc
        .storeLongField(0 + ServiceLevelAgreement.pcInheritedFieldCount,
            oid.getId());
  }

  /** {@inheritDoc} */
  public void pcCopyKeyFieldsFromObjectId(Object o)
  {
    LongId oid = (LongId) o;
    this.jpaId = oid.getId();
  }

  /** {@inheritDoc} */
  public Object pcNewObjectIdInstance(Object o)
  {
    // The argument is cast to String and passed to LongId together with this class; other argument
    // types throw ClassCastException.
    return new LongId(
        (ServiceLevelAgreement.serviceLevelAgreementClass != null) ? ServiceLevelAgreement.serviceLevelAgreementClass
            : (ServiceLevelAgreement.serviceLevelAgreementClass = ServiceLevelAgreement
                .loadClass("com.elronor.collaboration.ServiceLevelAgreement")),
        (String) o);
  }

  /** {@inheritDoc} */
  public Object pcNewObjectIdInstance()
  {
    // Builds the id from the current jpaId; for example, jpaId 42 yields a LongId for this class
    // holding 42.
    return new LongId(
        (ServiceLevelAgreement.serviceLevelAgreementClass != null) ? ServiceLevelAgreement.serviceLevelAgreementClass
            : (ServiceLevelAgreement.serviceLevelAgreementClass = ServiceLevelAgreement
                .loadClass("com.elronor.collaboration.ServiceLevelAgreement")),
        this.jpaId);
  }

  private static final long pcGetjpaId(ServiceLevelAgreement instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.jpaId;
    }
    int i = ServiceLevelAgreement.pcInheritedFieldCount + 0;
    // Notifies the state manager before the read so lazy fields can be loaded; the value returned
    // is the field as it stands after that call.
    instance.pcStateManager.accessingField(i);
    return instance.jpaId;
  }

  private static final void pcSetjpaId(ServiceLevelAgreement instance, long val)
  {
    if (instance.pcStateManager == null)
    {
      instance.jpaId = val;
      return;
    }
    // In the managed case jpaId is not assigned here: the old and new values go to
    // settingLongField, and the field write is left to the state manager.
    instance.pcStateManager.settingLongField(instance, ServiceLevelAgreement.pcInheritedFieldCount + 0, instance.jpaId, val, 0);
  }

  private static final int pcGetjpaVersion(ServiceLevelAgreement instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.jpaVersion;
    }
    int i = ServiceLevelAgreement.pcInheritedFieldCount + 1;
    instance.pcStateManager.accessingField(i);
    return instance.jpaVersion;
  }

  private static final void pcSetjpaVersion(ServiceLevelAgreement instance, int val)
  {
    if (instance.pcStateManager == null)
    {
      instance.jpaVersion = val;
      // Unmanaged version writes also set pcVersionInit, the same as pcReplaceField does.
      instance.pcVersionInit = true;
      return;
    }
    instance.pcStateManager.settingIntField(instance, ServiceLevelAgreement.pcInheritedFieldCount + 1, instance.jpaVersion, val, 0);
  }

  private static final Party pcGetreceiver(ServiceLevelAgreement instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.receiver;
    }
    int i = ServiceLevelAgreement.pcInheritedFieldCount + 2;
    instance.pcStateManager.accessingField(i);
    return instance.receiver;
  }

  private static final void pcSetreceiver(ServiceLevelAgreement instance, Party val)
  {
    if (instance.pcStateManager == null)
    {
      instance.receiver = val;
      return;
    }
    // Offset 2 must match receiver's position in pcFieldNames, or the change would be reported
    // against another field.
    instance.pcStateManager.settingObjectField(instance, ServiceLevelAgreement.pcInheritedFieldCount + 2, instance.receiver, val, 0);
  }

  private static final Party pcGetsender(ServiceLevelAgreement instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.sender;
    }
    int i = ServiceLevelAgreement.pcInheritedFieldCount + 3;
    instance.pcStateManager.accessingField(i);
    return instance.sender;
  }

  private static final void pcSetsender(ServiceLevelAgreement instance, Party val)
  {
    if (instance.pcStateManager == null)
    {
      instance.sender = val;
      return;
    }
    instance.pcStateManager.settingObjectField(instance, ServiceLevelAgreement.pcInheritedFieldCount + 3, instance.sender, val, 0);
  }

  private static final long pcGetsla(ServiceLevelAgreement instance)
  {
    if (instance.pcStateManager == null)
    {
      return instance.sla;
    }
    int i = ServiceLevelAgreement.pcInheritedFieldCount + 4;
    instance.pcStateManager.accessingField(i);
    return instance.sla;
  }

  private static final void pcSetsla(ServiceLevelAgreement instance, long val)
  {
    if (instance.pcStateManager == null)
    {
      instance.sla = val;
      return;
    }
    // Offset 4 is sla, the last managed index; the stored value is always in seconds.
    instance.pcStateManager.settingLongField(instance, ServiceLevelAgreement.pcInheritedFieldCount + 4, instance.sla, val, 0);
  }

  /** {@inheritDoc} */
  public void pcDirty(String fieldName)
  {
    // Unmanaged instances ignore dirty marks.
    if (pcStateManager == null)
    {
      return;
    }
    pcStateManager.dirty(fieldName);
  }

  /** {@inheritDoc} */
  public boolean pcIsDeleted()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isDeleted();
  }

  /** {@inheritDoc} */
  public boolean pcIsDirty()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    StateManager copy = pcStateManager;
    // Reads the state manager once into a local and runs RedefinitionHelper.dirtyCheck on it
    // before isDirty is asked.
    RedefinitionHelper.dirtyCheck(copy);
    return copy.isDirty();
  }

  /** {@inheritDoc} */
  @Override
  public Object pcFetchObjectId()
  {
    // Unmanaged instances return null here rather than an id built from jpaId;
    // pcNewObjectIdInstance builds that id.
    if (pcStateManager == null)
    {
      return null;
    }
    return pcStateManager.fetchObjectId();
  }

  /** {@inheritDoc} */
  public boolean pcIsNew()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isNew();
  }

  /** {@inheritDoc} */
  public boolean pcIsPersistent()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isPersistent();
  }

  /** {@inheritDoc} */
  public boolean pcIsTransactional()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isTransactional();
  }

  /** {@inheritDoc} */
  public boolean pcSerializing()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.serializing();
  }

  /**
   * Reconstructs a detached instance.
   *
   * @param in the object input to read the object from.
   * @exception java.io.IOException
   * @exception ClassNotFoundException
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    Object pcDetachedStateTmp;
    // Reads in exactly the order writeExternal writes: unmanaged data, detached state, the state
    // manager slot, then the five fields in index order. A change on one side must be mirrored on
    // the other.
    pcReadUnmanaged(in);
    pcDetachedStateTmp = in.readObject();
    pcSetDetachedState(pcDetachedStateTmp);
    // Unmanaged writers write null in this slot, so pcReplaceStateManager installs null and the
    // instance stays unmanaged.
    pcReplaceStateManager((StateManager) in.readObject());

    // Fields are assigned directly rather than through the pc setters, so no change tracking
    // happens while reading.
    jpaId = in.readLong();

    jpaVersion = in.readInt();

    receiver = (Party) in.readObject();

    sender = (Party) in.readObject();

    this.sla = in.readLong();
  }

  /** {@inheritDoc} */
  protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
  {
  }

  /**
   * Externalizes an object. Called when an enhanced instance is being serialized.
   *
   * @param out is the stream to write out.
   * @exception IOException if this operation cannot call the out.writeX methods.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    pcWriteUnmanaged(out);

    if (pcStateManager != null)
    {
      // When the state manager writes the detached form itself and returns true, the fields below
      // are not written.
      if (pcStateManager.writeDetached(out))
      {
        return;
      }
    }
    else
    {
      out.writeObject(pcGetDetachedState());
      // Writes null in the state manager slot so readExternal attaches no state manager.
      out.writeObject(null);
    }

    // Field order jpaId, jpaVersion, receiver, sender, sla must match readExternal.
    out.writeLong(jpaId);

    out.writeInt(jpaVersion);

    out.writeObject(receiver);

    out.writeObject(sender);

    out.writeLong(sla);
  }

  /**
   * Writes the fields not managed by the persistence layer; this class has none. Called by
   * <code>writeExternal</code>.
   *
   * @param out is the stream to write out.
   * @exception IOException if this operation cannot call the out.writeX methods.
   */
  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
  {
  }
}
