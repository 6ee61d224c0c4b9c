/*
 * Defines a persisted polling exchange point that wraps a referenced OFTP exchange point and
 * derives its display text, fingerprint and completeness from that reference. Every read and write
 * of the reference goes through two static helpers, which notify an attached JPA state manager or
 * touch the field directly when none is attached. The state manager drives index-based replace,
 * provide and copy methods: indices below the inherited count go to ExchangePoint, and relative
 * index 0 is the reference. Externalization writes superclass unmanaged data, then detached state,
 * then a fixed field sequence that readExternal must mirror exactly.
 */
package com.elronor.collaboration.transport.oftp;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * The OftpPollingExchangePoint identifies a polling consumption exchange point
 * that uses OFTP to transfer data. This specialized version holds a reference
 * to a pre-existing OftpExchangePoint that defines the URL and polling request
 * values needed to do polling.
 */
@Entity
@Table(name = "OftpPollingExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class OftpPollingExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable {
  /**
   * A persist of this entity cascades to the polled point, and the point is fetched lazily, so
   * methods read it through the accessor helper, which tells an attached state manager about the
   * access before the value is used.
   */
  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name = "PolledExchangePointOID")
  private OftpExchangePoint remoteOftpExchangePointToPoll;

  /** A wrapper for the transport type. */
  public static final String TRANSPORT_TYPE = ExchangePointType.OFTP_POLLING
      .name();

  /**
   * Gets this exchange point's transport type.
   * 
   * @return The textual representation of the transport type.
   */
  public String getTransportType() {
    return TRANSPORT_TYPE;
  }

  /**
   * Returns a URL for display purposes. For polling OFTP, our URL is that of
   * our mildly aliased remote "polled" exchangePoint.
   * 
   * @return A string containing the url for display.
   */
  public String getUrlForDisplay() {
    // A null reference yields a fixed placeholder; otherwise a polled display URL X becomes "X -
    // (polling)".
    return (pcGetremoteOftpExchangePointToPoll(this) == null) ? "Incomplete OFTP polling pickup"
        : pcGetremoteOftpExchangePointToPoll(this).getUrlForDisplay()
            + " - (polling)"; // NON-NLS
  }

  /**
   * Accepts a visitor.
   * 
   * @param visitor The visitor.
   * @throws com.elronor.collaboration.VisitException If there is a
   *             problem visiting the object.
   */
  public void accept(ExchangePointVisitor visitor) throws VisitException {
    // Double dispatch selects the visitor's OFTP-polling method for this type.
    visitor.visitOftpPollingExchangePoint(this);
  }

  /**
   * HashCodeBuilder starts at 17 and multiplies by 37 per append, so with a reference the result
   * is (17*37 + remoteFingerprint)*37 + "(polling)".hashCode(); it changes whenever the polled
   * point's fingerprint changes.
   */
  protected int createFingerprint() {
    HashCodeBuilder builder = new HashCodeBuilder();
    if (pcGetremoteOftpExchangePointToPoll(this) != null) {
      return builder.append(pcGetremoteOftpExchangePointToPoll(this).getFingerprint())
          .append("(polling)") // NON-NLS
          .toHashCode();
    } else {
      // Every instance without a reference hashes the same constant string, so all of them share
      // one fingerprint.
      return builder.append("Oftp Polling ExchangePoint")
          .toHashCode();
    }
  }

  /**
   * Creates and returns a copy of this object.
   * 
   * @return A copy of this object.
   */
  public Object copy() {
    // Building with this class's no-arg constructor keeps the copy's runtime type, and copyInto
    // fills in both inherited and own fields.
    Object theCopy = new OftpPollingExchangePoint();
    copyInto(theCopy);
    return theCopy;
  }

  /**
   * Copies this object into the provided object. Subclasses should override
   * this method, call super.copyInto(theCopy), and then copy their own fields.
   * 
   * @param otherObject The object that will receive the copied values.
   */
  public void copyInto(Object otherObject) {
    // A null target is ignored; a non-null target must be an OftpPollingExchangePoint, or the cast
    // below throws ClassCastException.
    if (otherObject == null) {
      return;
    }
    // Inherited fields are copied before the reference.
    super.copyInto(otherObject);
     
    OftpPollingExchangePoint theCopy = (OftpPollingExchangePoint)otherObject;
     
    // The target receives the polled point's own copy() result rather than this reference; when
    // the reference is null, the target's reference is left as it was, not set to null.
    if (pcGetremoteOftpExchangePointToPoll(this) != null) {
      pcSetremoteOftpExchangePointToPoll(theCopy, (OftpExchangePoint)pcGetremoteOftpExchangePointToPoll(this).copy());
    }
  }

  /**
   * Obtains "polled" exchange point. The Polled exchange point is a normal
   * OftpExchangePoint that we will "mildly" alias for polling Pickup Purposes.
   * 
   * @return the remote exchange point
   */
  public OftpExchangePoint getRemoteOftpExchangePointToPoll() {
    return pcGetremoteOftpExchangePointToPoll(this);
  }

  /**
   * Sets "polled" exchange point a normal OftpExchangePoint that we will
   * "mildly" alias for polling Pickup Purposes.
   * 
   * @param exchangePoint The remote exchange point
   */
  public void setRemoteOftpExchangePointToPoll(
      OftpExchangePoint exchangePoint) {
    // Writing through the helper lets an attached state manager see both the old and new values.
    pcSetremoteOftpExchangePointToPoll(this, exchangePoint);
  }

  /**
   * Returns whether this object is complete.
   * 
   * @return <code>true</code> if this object is complete;
   *     <code>false</code> otherwise
   */
  public boolean isComplete() {
    // Short-circuit evaluation: a missing reference reports incomplete without running the
    // superclass check.
    return (pcGetremoteOftpExchangePointToPoll(this) != null && super.isComplete());
  }

  public String toString() {
    // Matches getUrlForDisplay except for the placeholder text.
    return (pcGetremoteOftpExchangePointToPoll(this) == null) ? "Incomplete OFTP polling exchange" // NON-NLS
        : pcGetremoteOftpExchangePointToPoll(this).getUrlForDisplay()
            + " - (polling)"; // NON-NLS
  }

  // Persistence-capable support as produced by the OpenJPA enhancer.
  static Class class$Lcom$elronor$collaboration$transport$ExchangePoint;
  /**
   * Class caches used by the "x != null ? x : (x = class$(...))" pattern, so each Class.forName
   * lookup happens only on first use.
   */
  static Class class$Lcom$elronor$collaboration$transport$oftp$OftpExchangePoint;
  static Class class$Lcom$elronor$collaboration$transport$oftp$OftpPollingExchangePoint;
  /**
   * Absolute index of this class's first managed field; inherited fields take indices 0 to
   * count-1. If ExchangePoint managed 30 fields, the reference would be index 30.
   */
  private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();
  /**
   * These three arrays are parallel, with one entry per field this class manages, and they are
   * registered in the static block.
   */
  private static String pcFieldNames[] = { "remoteOftpExchangePointToPoll" };
  private static Class pcFieldTypes[] = { class$Lcom$elronor$collaboration$transport$oftp$OftpExchangePoint != null ? class$Lcom$elronor$collaboration$transport$oftp$OftpExchangePoint : (class$Lcom$elronor$collaboration$transport$oftp$OftpExchangePoint = class$("com.elronor.collaboration.transport.oftp.OftpExchangePoint")) };
  private static byte pcFieldFlags[] = { 21 };
  private static Class pcPCSuperclass;
  protected transient boolean pcVersionInit;

  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  /**
   * Superclass fields are cleared first, then the reference is nulled.
   */
  protected void pcClearFields() {
    super.pcClearFields();
    remoteOftpExchangePointToPoll = null;
  }

  /**
   * Optionally clears fields, attaches the given state manager, and copies key fields from the
   * object id, so the new instance carries that identity.
   */
  public PersistenceCapable pcNewInstance(StateManager stateManager,
      Object objectId, boolean clearFields) {
    OftpPollingExchangePoint point = new OftpPollingExchangePoint();
    if(clearFields)
      point.pcClearFields();
    point.pcStateManager = stateManager;
    point.pcCopyKeyFieldsFromObjectId(objectId);
    return point;
  }

  /**
   * Same as the id-based factory, but no key fields are copied.
   */
  public PersistenceCapable pcNewInstance(StateManager stateManager,
      boolean clearFields) {
    OftpPollingExchangePoint point = new OftpPollingExchangePoint();
    if(clearFields)
      point.pcClearFields();
    point.pcStateManager = stateManager;
    return point;
  }

  /**
   * Adds this class's single field to the inherited count; this must agree with the one-entry
   * pcFieldNames array.
   */
  protected static int pcGetManagedFieldCount() {
    return 1 + ExchangePoint.pcGetManagedFieldCount();
  }

  public void pcReplaceField(int i) {
    // With an inherited count of 30, i=30 gives relative 0 and takes the state manager's value for
    // the reference, i=29 goes to super, and i=31 falls through to IllegalArgumentException.
    int relativeIndex = i - pcInheritedFieldCount;
    if(relativeIndex < 0)
      {
      super.pcReplaceField(i);
      return;
    }
    switch(relativeIndex)
      {
    case 0:
      remoteOftpExchangePointToPoll = (OftpExchangePoint) pcStateManager.replaceObjectField(this, i);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcReplaceFields(int fieldIndices[]) {
    // Indices are processed in array order; an empty array does nothing.
    for(int i = 0; i < fieldIndices.length; i++)
      pcReplaceField(fieldIndices[i]);

  }

  /**
   * The mirror of pcReplaceField: it hands the current reference to the state manager instead of
   * taking a new one.
   */
  public void pcProvideField(int i) {
    int relativeIndex = i - pcInheritedFieldCount;
    if(relativeIndex < 0)
      {
      super.pcProvideField(i);
      return;
    }
    switch(relativeIndex)
      {
    case 0:
      pcStateManager.providedObjectField(this, i, remoteOftpExchangePointToPoll);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int fieldIndices[]) {
    for(int i = 0; i < fieldIndices.length; i++)
      pcProvideField(fieldIndices[i]);

  }

  /**
   * Assigns straight from the other instance's field, bypassing the helpers, so no access or
   * change notification occurs.
   */
  protected void pcCopyField(OftpPollingExchangePoint point, int i) {
    int relativeIndex = i - pcInheritedFieldCount;
    if(relativeIndex < 0)
      {
      super.pcCopyField(point, i);
      return;
    }
    switch(relativeIndex)
      {
    case 0:
      remoteOftpExchangePointToPoll = point.remoteOftpExchangePointToPoll;
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcCopyFields(Object other, int fieldIndices[]) {
    OftpPollingExchangePoint point = (OftpPollingExchangePoint) other;
    // Both instances must share one state manager, or an IllegalArgumentException is thrown; if
    // both have none, the next check throws IllegalStateException.
    if(point.pcStateManager != pcStateManager)
      throw new IllegalArgumentException();
    if(pcStateManager == null)
      throw new IllegalStateException();
    for(int i = 0; i < fieldIndices.length; i++)
      pcCopyField(point, fieldIndices[i]);

  }

  private static final OftpExchangePoint pcGetremoteOftpExchangePointToPoll(
      OftpPollingExchangePoint point) {
    // A detached or unmanaged instance returns the field directly; a managed one first reports the
    // absolute index via accessingField.
    if(point.pcStateManager == null)
      return point.remoteOftpExchangePointToPoll;
    int i = pcInheritedFieldCount + 0;
    point.pcStateManager.accessingField(i);
    return point.remoteOftpExchangePointToPoll;
  }

  private static final void pcSetremoteOftpExchangePointToPoll(
      OftpPollingExchangePoint point,
      OftpExchangePoint exchangePoint) {
    // Without a manager the field is assigned directly; with one, the method does not assign the
    // field itself but passes the current and new values to settingObjectField.
    if(point.pcStateManager == null)
      {
      point.remoteOftpExchangePointToPoll = exchangePoint;
      return;
    } else
      {
      point.pcStateManager.settingObjectField(point, pcInheritedFieldCount + 0, point.remoteOftpExchangePointToPoll, exchangePoint, 0);
      return;
    }
  }

  static {
    // The superclass is resolved first because register needs it as an argument.
    pcPCSuperclass = class$Lcom$elronor$collaboration$transport$ExchangePoint != null ? class$Lcom$elronor$collaboration$transport$ExchangePoint : (class$Lcom$elronor$collaboration$transport$ExchangePoint = class$("com.elronor.collaboration.transport.ExchangePoint"));
    // Runs once at class initialization and registers field metadata along with a template
    // instance of this class.
    PCRegistry.register(class$Lcom$elronor$collaboration$transport$oftp$OftpPollingExchangePoint != null ? class$Lcom$elronor$collaboration$transport$oftp$OftpPollingExchangePoint : (class$Lcom$elronor$collaboration$transport$oftp$OftpPollingExchangePoint = class$("com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OftpPollingExchangePoint", new OftpPollingExchangePoint());
  }

  /**
   * Turns a ClassNotFoundException into NoClassDefFoundError, keeping the message.
   */
  static Class class$(String s) {
    Class loadedClass;
    try
      {
      loadedClass = Class.forName(s);
    } catch(ClassNotFoundException e)
      {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return loadedClass;
  }
  protected void pcReadUnmanaged(ObjectInput input) throws IOException,
      ClassNotFoundException {
     // This class has no unmanaged data of its own, so both unmanaged hooks only delegate.
     super.pcReadUnmanaged(input);
  }

  protected void pcWriteUnmanaged(ObjectOutput output)
      throws IOException {
     super.pcWriteUnmanaged(output);
  }

  public void readExternal(ObjectInput input) throws IOException,
      ClassNotFoundException {
    // The read order must match writeExternal exactly: unmanaged data, detached state, state
    // manager slot, inherited fields in name order, then this class's reference last.
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    // The writer puts null here when no state manager was attached.
    pcReplaceStateManager((StateManager) input.readObject());
    className = (String) input.readObject();
    consumptionProps = (ConsumptionProperties) input.readObject();
    dmzZone = (DmzZone) input.readObject();
    doBackup = input.readBoolean();
    documentService = (DocumentService) input.readObject();
    enabled = input.readBoolean();
    fingerprint = input.readInt();
    friendlyName = (String) input.readObject();
    friendlyUrl = (String) input.readObject();
    holdMessagesForPickup = input.readBoolean();
    inlinePostProcessors = (InlineProcessorList) input.readObject();
    inlineProcessors = (InlineProcessorList) input.readObject();
    integration = input.readBoolean();
    isSequenced = input.readBoolean();
    jpaId = input.readLong();
    jpaVersion = input.readInt();
    maxConcurrentConnections = input.readInt();
    maxConsumableFileSize = input.readLong();
    maxMessagesPerConnection = input.readInt();
    metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) input
        .readObject();
    notifyListeners = input.readBoolean();
    owningProtocol = (BusinessProtocol) input.readObject();
    party = (Party) input.readObject();
    postProcessingScript = (String) input.readObject();
    privateExchangePoint = (ExchangePoint) input.readObject();
    remoteUrl = (String) input.readObject();
    restrictConsumableFileSize = input.readBoolean();
    retries = input.readInt();
    schedule = (List) input.readObject();
    // Only when a state manager came back from the stream is it asked to handle a detached
    // deserialized field, right after the schedule list is read.
    if(pcStateManager != null)
      pcStateManager.proxyDetachedDeserialized(28);
    security = (ExchangePointSecurity) input.readObject();
    sequenceTimeout = input.readLong();
    url = (String) input.readObject();
    useCommunityMessageDelivery = input.readBoolean();
    // Read last, matching its position at the end of writeExternal.
    remoteOftpExchangePointToPoll = (OftpExchangePoint) input.readObject();
  }

  public void writeExternal(ObjectOutput output) throws IOException {
    pcWriteUnmanaged(output);
    // An attached state manager may write the detached form itself; when writeDetached returns
    // true, no fields follow from this method.
    if(pcStateManager != null)
      {
      if(pcStateManager.writeDetached(output))
        return;
    } else
      {
      // Without a manager, the detached state is written followed by a null in the slot
      // readExternal casts to StateManager.
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
    }
    // From here the fields are written in the same order readExternal reads them, so any added or
    // reordered field must change both methods together.
    output.writeObject(className);
    output.writeObject(consumptionProps);
    output.writeObject(dmzZone);
    output.writeBoolean(doBackup);
    output.writeObject(documentService);
    output.writeBoolean(enabled);
    output.writeInt(fingerprint);
    output.writeObject(friendlyName);
    output.writeObject(friendlyUrl);
    output.writeBoolean(holdMessagesForPickup);
    output.writeObject(inlinePostProcessors);
    output.writeObject(inlineProcessors);
    output.writeBoolean(integration);
    output.writeBoolean(isSequenced);
    output.writeLong(jpaId);
    output.writeInt(jpaVersion);
    output.writeInt(maxConcurrentConnections);
    output.writeLong(maxConsumableFileSize);
    output.writeInt(maxMessagesPerConnection);
    output.writeObject(metadataTemplateConsumption);
    output.writeBoolean(notifyListeners);
    output.writeObject(owningProtocol);
    output.writeObject(party);
    output.writeObject(postProcessingScript);
    output.writeObject(privateExchangePoint);
    output.writeObject(remoteUrl);
    output.writeBoolean(restrictConsumableFileSize);
    output.writeInt(retries);
    output.writeObject(schedule);
    output.writeObject(security);
    output.writeLong(sequenceTimeout);
    output.writeObject(url);
    output.writeBoolean(useCommunityMessageDelivery);
    // This class's own field is written after all inherited ones.
    output.writeObject(remoteOftpExchangePointToPoll);
  }
}
