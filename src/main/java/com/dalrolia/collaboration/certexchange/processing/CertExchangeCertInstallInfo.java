/*
 * Persistent restart record that ties one sent trust request to an install task scheduled at that
 * request's respond-by date. Building it with a request calls the inherited storeAndScheduleTask
 * at once, and restart repeats that same step. The rest of the class implements the OpenJPA
 * PersistenceCapable contract: the single managed field, sentTrustRequest, is numbered after
 * RestartInfo's fields, and reads and writes go through the state manager when one is attached.
 * Externalizable support writes the inherited columns and then the request.
 */
package com.dalrolia.collaboration.certexchange.processing;

import com.elronor.tradingengine.cluster.failover.RestartInfo;
import com.elronor.util.task.Task;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This class is the persistent restart info that schedules a cert install task
 * for a sent CertExchange trust request.
 */
@Entity
@Table(name = "certexchCertInstallInfos")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class CertExchangeCertInstallInfo extends RestartInfo implements PersistenceCapable, Externalizable {

  /**
   * Persisting this info also persists the sent request, and lazy fetch defers loading the request
   * until pcGetsentTrustRequest is called.
   */
  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name = "SentTrustRequestOID")
  private SentCertExchangeTrustRequest sentTrustRequest;
  private static final Logger logger = Logger.getLogger(CertExchangeCertInstallInfo.class);

  /** Stores this info and schedules the install task for the given sent trust request. */
  public CertExchangeCertInstallInfo(SentCertExchangeTrustRequest sentTrustRequest) {
    // The request must be present before storeAndScheduleTask runs, because getScheduledTime
    // dereferences it.
    if (sentTrustRequest == null) {
      throw new IllegalArgumentException(
          "Can not construct CertExchangeCertInstallInfo with null sent trust request");
    }
    this.sentTrustRequest = sentTrustRequest;
    // Because this runs inside the constructor, the object is stored and scheduled as soon as it
    // is built; the no-arg constructor does not do this.
    storeAndScheduleTask();
  }

  /** 
   * Get the node type - required by RestartInfo.
   * 
   * @return Returns the node type
   */
  @Override
  public String getNodeType() {
    return "TE";
  }

  /**
   * Returns the certExchange Trust Request object that this installInfo wraps.
   * 
   * @return the certExchange Trust Request object that this installInfo wraps
   */
  public SentCertExchangeTrustRequest getSentTrustRequest() {
    return pcGetsentTrustRequest(this);
  }

  @Override
  protected java.util.Date getScheduledTime() {
    // The task time is the sent request's respond-by date, converted to a java.util.Date by
    // getTime().
    return pcGetsentTrustRequest(this).getRespondByDate().getTime();
  }

  @Override
  protected Task getTask() {
    if (logger.isDebugEnabled()) {
      logger.debug("Creating CertExchangeInstallTask for sent trust request: " + pcGetsentTrustRequest(this));
    }
    // Each call builds a fresh task bound to this info.
    return new CertExchangeCertInstallTask(this);
  }

  @Override
  protected void restart() {
    // This is the same step the constructor takes, so after a restart the task is scheduled again
    // from the persisted request.
    storeAndScheduleTask();
  }

  /**
   * Own fields are numbered after the superclass's: with N inherited fields, sentTrustRequest is
   * field N.
   */
  private static int pcInheritedFieldCount = RestartInfo.pcGetManagedFieldCount();
  /**
   * The name, type and flag arrays are parallel, with one entry per managed field, and are passed
   * to PCRegistry in the static block below.
   */
  private static String[] pcFieldNames = { "sentTrustRequest" };
  private static Class[] pcFieldTypes =
      new Class[] { SentCertExchangeTrustRequest.class };
  private static byte[] pcFieldFlags = new byte[] { 21 };
  private static Class pcPCSuperclass = RestartInfo.class;
  protected transient boolean pcVersionInit;

  @Override
  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  static {
    // Registration runs once, at class load, and passes a blank instance built by the no-arg
    // constructor, so no task is scheduled for it.
    PCRegistry.register(CertExchangeCertInstallInfo.class, pcFieldNames, pcFieldTypes,
        pcFieldFlags, pcPCSuperclass, "CertExchangeCertInstallInfo", new CertExchangeCertInstallInfo());
  }

  /**
   * Used by the registry, by pcNewInstance and by Externalizable, which needs a public no-arg
   * constructor; it leaves sentTrustRequest null and schedules nothing.
   */
  public CertExchangeCertInstallInfo() {
    super();
  }

  @Override
  protected void pcClearFields() {
    super.pcClearFields();
    this.sentTrustRequest = null;
  }

  protected static int pcGetManagedFieldCount() {
    // Adds this class's one field to RestartInfo's count, so any subclass numbers its own fields
    // after it.
    return 1 + RestartInfo.pcGetManagedFieldCount();
  }

  @Override
  public PersistenceCapable pcNewInstance(StateManager sm,
      Object pcCopyKey, boolean clear) {
    // Both overloads build an empty instance, clear its fields if asked, and attach the given
    // state manager; this overload also copies the key fields from the object id.
    CertExchangeCertInstallInfo result = new CertExchangeCertInstallInfo();

    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;

    result.pcCopyKeyFieldsFromObjectId(pcCopyKey);
    return result;
  }

  @Override
  public PersistenceCapable pcNewInstance(StateManager sm,
      boolean clear) {
    CertExchangeCertInstallInfo result = new CertExchangeCertInstallInfo();

    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;

    return result;
  }

  @Override
  public void pcReplaceField(int fieldNumber) {
    int fieldIndex;
    // Maps a global field number to a local index: with 3 inherited fields, field 3 becomes index
    // 0 (sentTrustRequest), field 1 goes to the superclass, and any index above 0 is rejected.
    fieldIndex = fieldNumber - pcInheritedFieldCount;
    if (fieldIndex < 0) {
      super.pcReplaceField(fieldNumber);
      return;
    }

    switch (fieldIndex) {
    case 0:
      // The new value comes from the state manager, which handles loading and refreshing the
      // field.
      this.sentTrustRequest = (SentCertExchangeTrustRequest) this.pcStateManager
          .replaceObjectField(this, fieldNumber);
      return;
    }

    throw new IllegalArgumentException();
  }

  @Override
  public void pcReplaceFields(int[] fieldNumbers) {
    for (int i = 0; i < fieldNumbers.length; i++)
      pcReplaceField(fieldNumbers[i]);
  }

  @Override
  public void pcProvideField(int fieldNumber) {
    int fieldIndex;
    fieldIndex = fieldNumber - pcInheritedFieldCount;
    if (fieldIndex < 0) {
      super.pcProvideField(fieldNumber);
      return;
    }

    switch (fieldIndex) {
    case 0:
      // Hands the current value to the state manager, the reverse of pcReplaceField.
      this.pcStateManager.providedObjectField(this, fieldNumber,
          this.sentTrustRequest);
      return;
    }

    throw new IllegalArgumentException();
  }

  @Override
  public void pcProvideFields(int[] fieldNumbers) {
    for (int i = 0; i < fieldNumbers.length; i++)
      pcProvideField(fieldNumbers[i]);
  }

  protected void pcCopyField(CertExchangeCertInstallInfo from, int fieldNumber) {
    int fieldIndex;
    fieldIndex = fieldNumber - pcInheritedFieldCount;
    if (fieldIndex < 0) {
      super.pcCopyField(from, fieldNumber);
      return;
    }

    switch (fieldIndex) {
    case 0:
      // Copies the field directly from the other instance; pcCopyFields has already checked that
      // both instances share one state manager.
      this.sentTrustRequest = from.sentTrustRequest;

      return;
    }

    throw new IllegalArgumentException();
  }

  @Override
  public void pcCopyFields(Object other, int[] fieldNumbers) {
    CertExchangeCertInstallInfo otherCertExchangeCertInstallInfo = (CertExchangeCertInstallInfo) other;
    // Copying is allowed only between instances managed by the same non-null state manager.
    if (otherCertExchangeCertInstallInfo.pcStateManager != this.pcStateManager)
      throw new IllegalArgumentException();

    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }

    for (int i = 0; i < fieldNumbers.length; i++)
      pcCopyField(otherCertExchangeCertInstallInfo, fieldNumbers[i]);
  }

  private static final SentCertExchangeTrustRequest pcGetsentTrustRequest(
      CertExchangeCertInstallInfo instance) {
    // Unmanaged instances read the field directly; managed ones first notify the state manager so
    // that it can load the lazy field.
    if (instance.pcStateManager == null)
      return instance.sentTrustRequest;

    int i = pcInheritedFieldCount + 0;
    instance.pcStateManager.accessingField(i);
    return instance.sentTrustRequest;
  }

  private static final void pcSetsentTrustRequest(
      CertExchangeCertInstallInfo instance,
      SentCertExchangeTrustRequest val) {
    if (instance.pcStateManager == null) {
      instance.sentTrustRequest = val;
      return;
    }

    // Managed instances route the write through the state manager, passing the old and new values
    // so it can track the change, and do not assign the field here.
    instance.pcStateManager
        .settingObjectField(instance, pcInheritedFieldCount
            + 0, instance.sentTrustRequest, val, 0);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    // The read order must match what writeExternal writes: unmanaged data, detached state, state
    // manager, fullNodeName, jpaId, jpaVersion, then the request.
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager) in.readObject());
    this.fullNodeName = ((String) in.readObject());
    this.jpaId = in.readLong();
    this.jpaVersion = in.readInt();
    this.sentTrustRequest = ((SentCertExchangeTrustRequest) in
        .readObject());
  }

  @Override
  protected void pcReadUnmanaged(ObjectInput in) throws IOException,
      ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    // With a state manager, writeDetached may write the object itself and return true, which ends
    // the method; without one, the detached state and a null state manager are written to fill the
    // slots readExternal expects.
    if (this.pcStateManager != null) {
      if (this.pcStateManager.writeDetached(out))
        return;
    } else {
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    out.writeObject(this.fullNodeName);
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeObject(this.sentTrustRequest);
  }

  @Override
  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    super.pcWriteUnmanaged(out);
  }
}
