/*
 * Represents a persistent AS4 polling pickup: a message partition channel name plus a reference to
 * the remote HTTP exchange point that is polled, stored in its own joined table. The public
 * getters and setters go through static pc accessors. These touch the fields directly when no
 * OpenJPA StateManager is attached, and otherwise tell the manager about each read or write. The
 * pc field methods map absolute field indices to the two local fields, offset by the inherited
 * field count. writeExternal and readExternal stream the inherited fields followed by mpc and the
 * remote point, in one fixed order that both methods must keep.
 */
package com.elronor.collaboration.transport.http;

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
import javax.persistence.Column;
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
 * Joined inheritance: the two local columns live in AS4PollingExchangePoints, whose OID column
 * joins each row to the parent table's row.
 */
@Entity
@Table(name = "AS4PollingExchangePoints")

@PrimaryKeyJoinColumn(name="OID")

@Inheritance(strategy= InheritanceType.JOINED)
public class AS4PollingExchangePoint extends HttpExchangePoint implements PersistenceCapable, Externalizable
{
  /**
   * Derived from the enum constant's name and returned unchanged by getTransportType.
   */
  public static final String TRANSPORT_TYPE = ExchangePointType.AS4_POLLING.name();

  /**
   * Local managed field 0; stored in the MessagePartitionChannel column.
   */
  @Column(name="MessagePartitionChannel")  
  private String mpc;
  
  /**
   * Local managed field 1, loaded lazily and persisted along with this point; the foreign key sits
   * in ExchangePointOID. Methods inside this class read it through pcGetremoteAS4ExchangePoint so
   * that an attached StateManager sees the access before the value is used.
   */
  @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)  
  @JoinColumn(name="ExchangePointOID")
  private HttpExchangePoint remoteAS4ExchangePoint;

  // OpenJPA enhancement metadata
  private static int pcInheritedFieldCount = HttpExchangePoint.pcGetManagedFieldCount();
  /**
   * Parallel metadata arrays filled by the static block; entry k describes local field k.
   */
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  /**
   * Class objects cached on first use by class$ so later lookups skip Class.forName.
   */
  static Class httpExchangePointClass;
  static Class stringClass;
  static Class as4PollingExchangePointClass;
  /**
   * Static initializers run in textual order, so httpExchangePointClass is still null here and
   * class$ resolves and caches it.
   */
  private static Class pcPCSuperclass = (httpExchangePointClass != null) ? httpExchangePointClass : (httpExchangePointClass = class$("com.elronor.collaboration.transport.http.HttpExchangePoint"));
  protected transient boolean pcVersionInit;

  /**
   * The no-arg constructor is required by copy, both pcNewInstance methods and the prototype
   * passed to PCRegistry.
   */
  public AS4PollingExchangePoint()
  {
  }

  public String getTransportType()
  {
    return TRANSPORT_TYPE;
  }

  /**
   * With a remote point set, this appends " - (polling)" to the remote's display URL, for example
   * "X - (polling)"; without one it returns a fixed placeholder text.
   */
  public String getUrlForDisplay(){
	  return (pcGetremoteAS4ExchangePoint(this) == null) ?
			  "Incomplete AS4 polling pickup" : 
			  pcGetremoteAS4ExchangePoint(this).getUrlForDisplay() + " - (polling)";
  }
  /**
   * This method is used to perform a deep copy of this object.
   *
   * @return An Object that is a copy of this object.
   **/
  public Object	copy()
  {
    // Builds a fresh, unmanaged instance and lets copyInto fill every level of fields.
    AS4PollingExchangePoint theCopy = new AS4PollingExchangePoint();
    copyInto(theCopy);
    return theCopy;
  }

  public void copyInto(Object theObject)
  {
    // A null target is ignored silently rather than failing.
    if (theObject == null)
    {
      return;
    }
    // Inherited fields are copied first; the cast on the next line throws ClassCastException if
    // the target is not an AS4PollingExchangePoint.
    super.copyInto(theObject);
    AS4PollingExchangePoint theCopy = (AS4PollingExchangePoint)theObject;
    theCopy.setMpc(getMpc());
    if (getRemoteAS4ExchangePoint() != null){
    	// The remote point is copied through its own copy() so that the original and the copy do
    	// not share it; when the source has no remote, the target keeps whatever remote it already
    	// had.
    	theCopy.setRemoteAS4ExchangePoint((HttpExchangePoint)getRemoteAS4ExchangePoint().copy());
    }
  }
  
  /**
   * A point counts as complete only when a remote point exists, that remote reports itself
   * complete, and the parent's own checks pass, tested in that order.
   */
  public boolean isComplete(){
	  if (pcGetremoteAS4ExchangePoint(this) == null){
		  return false;
	  }
	  if (!pcGetremoteAS4ExchangePoint(this).isComplete()){
		  return false;
	  }	  
	  return super.isComplete();	  
	  
  }

  /**
   * Double dispatch: the visitor's AS4-specific method receives this instance.
   */
  public void accept(ExchangePointVisitor visitor) throws VisitException
  {
	  visitor.visitAS4PollingExchangePoint(this);
  }
  
  /**
   * Unlike getUrlForDisplay, this uses the remote's raw URL and prints "unknown" when no remote is
   * set.
   */
  public String toString()
  {
	  return "AS4 polling client for MPC " + getMpc() + 
			  " talking to: " + (getRemoteAS4ExchangePoint() != null ? getRemoteAS4ExchangePoint().getUrl() : "unknown");
  }

  public String getMpc()
  {
    return pcGetmpc(this);
  }
  public void setMpc(final String mpc)
  {
    pcSetmpc(this, mpc);
  }
  
  public HttpExchangePoint getRemoteAS4ExchangePoint()
  {
    return pcGetremoteAS4ExchangePoint(this);
  }
  public void setRemoteAS4ExchangePoint(HttpExchangePoint remoteAS4ExchangePoint)
  {
    pcSetremoteAS4ExchangePoint(this, remoteAS4ExchangePoint);
  }
  
  /**
   * Hashes the remote's fingerprint together with the "(polling)" marker, so the result differs
   * from the remote's own fingerprint. Every point without a remote hashes the same fixed string
   * and therefore gets the same fingerprint.
   */
  protected int createFingerprint()
  {
	HashCodeBuilder hcb = new HashCodeBuilder();
	if (getRemoteAS4ExchangePoint() != null){
		hcb.append(getRemoteAS4ExchangePoint().getFingerprint()).append("(polling)");
	} else {
		hcb.append("AS4 Polling ExchangePoint");
	}
	return hcb.toHashCode();
  }
  
  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }

  /**
   * Turns a checked ClassNotFoundException into a NoClassDefFoundError so that static initializers
   * can call it.
   */
  static Class class$(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(
        e.getMessage());
    }
  }

  /**
   * Parent fields are cleared first, then the two local fields are reset to null.
   */
  protected void pcClearFields()
  {
    super.pcClearFields();
    this.mpc = null;
    this.remoteAS4ExchangePoint = null;
  }

  /**
   * Creates an instance bound to the given StateManager and fills its key fields from objectId;
   * clearFields resets every field before binding.
   */
  public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
    AS4PollingExchangePoint instance = new AS4PollingExchangePoint();
    if (clearFields) {
      instance.pcClearFields();
    }
    instance.pcStateManager = stateManager;
    instance.pcCopyKeyFieldsFromObjectId(objectId);
    return instance;
  }

  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
    AS4PollingExchangePoint instance = new AS4PollingExchangePoint();
    if (clearFields) {
      instance.pcClearFields();
    }
    instance.pcStateManager = stateManager;
    return instance;
  }

  /**
   * Local fields take absolute indices after the parent's: if the parent manages N fields, mpc is
   * N and remoteAS4ExchangePoint is N+1.
   */
  protected static int pcGetManagedFieldCount() {
    return 2 + HttpExchangePoint.pcGetManagedFieldCount();
  }

  public void pcReplaceField(int fieldIndex)
  {
    // Translates an absolute index to a local one. For example, with 40 inherited fields index 41
    // gives i = 1, the remote point, while index 5 gives a negative i and is handled by the
    // parent.
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcReplaceField(fieldIndex);
      return;
    }
    switch (i) {
    case 0:
      // Pulls the new value for the field from the StateManager.
      this.mpc = this.pcStateManager.replaceStringField(this, fieldIndex);
      return;
    case 1:
      this.remoteAS4ExchangePoint = ((HttpExchangePoint)this.pcStateManager.replaceObjectField(this, fieldIndex));
      return;
    }
    // Indices past the two local fields are rejected.
    throw new IllegalArgumentException();
  }

  public void pcReplaceFields(int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; ++i) {
      pcReplaceField(fieldIndices[i]);
    }
  }

  /**
   * Pushes the current raw value of the indexed field to the StateManager, delegating inherited
   * indices to the parent.
   */
  public void pcProvideField(int fieldIndex) {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcProvideField(fieldIndex);
      return;
    }
    switch (i) {
    case 0:
      this.pcStateManager.providedStringField(this, fieldIndex, this.mpc);
      return;
    case 1:
      this.pcStateManager.providedObjectField(this, fieldIndex, this.remoteAS4ExchangePoint);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; ++i)
      pcProvideField(fieldIndices[i]);
  }

  /**
   * Copies raw field values from another instance without notifying any StateManager; uses the
   * same index translation as pcReplaceField.
   */
  protected void pcCopyField(AS4PollingExchangePoint source, int fieldIndex)
  {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcCopyField(source, fieldIndex);
      return;
    }
    switch (i) {
    case 0:
      this.mpc = source.mpc;
      return;
    case 1:
      this.remoteAS4ExchangePoint = source.remoteAS4ExchangePoint;
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcCopyFields(Object sourceObject, int[] fieldIndices)
  {
    AS4PollingExchangePoint source = (AS4PollingExchangePoint)sourceObject;
    // Both instances must share one StateManager, and that manager must be non-null; otherwise an
    // exception is thrown before any field is copied.
    if (source.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fieldIndices.length; ++i)
      pcCopyField(source, fieldIndices[i]);
  }

  /**
   * With no StateManager the field is read directly; otherwise accessingField is called first so
   * that the manager can prepare the value before it is returned.
   */
  private static final String pcGetmpc(AS4PollingExchangePoint point)
  {
    if (point.pcStateManager == null) {
      return point.mpc;
    }
    int i = pcInheritedFieldCount + 0;
    point.pcStateManager.accessingField(i);
    return point.mpc;
  }

  /**
   * With no StateManager the value is assigned directly; otherwise the old and new values are
   * handed to the manager, which performs the update.
   */
  private static final void pcSetmpc(AS4PollingExchangePoint point, String mpc) {
    if (point.pcStateManager == null) {
      point.mpc = mpc;
      return;
    }
    point.pcStateManager.settingStringField(point, pcInheritedFieldCount + 0, point.mpc, mpc, 0);
  }

  /**
   * Same pattern as pcGetmpc, for local field 1.
   */
  private static final HttpExchangePoint pcGetremoteAS4ExchangePoint(AS4PollingExchangePoint point)
  {
    if (point.pcStateManager == null) {
      return point.remoteAS4ExchangePoint;
    }
    int i = pcInheritedFieldCount + 1;
    point.pcStateManager.accessingField(i);
    return point.remoteAS4ExchangePoint;
  }

  /**
   * Same pattern as pcSetmpc, for local field 1.
   */
  private static final void pcSetremoteAS4ExchangePoint(AS4PollingExchangePoint point, HttpExchangePoint remoteAS4ExchangePoint) {
    if (point.pcStateManager == null) {
      point.remoteAS4ExchangePoint = remoteAS4ExchangePoint;
      return;
    }
    point.pcStateManager.settingObjectField(point, pcInheritedFieldCount + 1, point.remoteAS4ExchangePoint, remoteAS4ExchangePoint, 0);
  }

  /**
   * The names and types must stay in the order of the local indices used by the switch statements:
   * mpc first, then remoteAS4ExchangePoint.
   */
  static
  {
    pcFieldNames = new String[] { "mpc", "remoteAS4ExchangePoint" };

    pcFieldTypes = new Class[] { (stringClass != null) ? stringClass : (stringClass = class$("java.lang.String")), (httpExchangePointClass != null) ? httpExchangePointClass : (httpExchangePointClass = class$("com.elronor.collaboration.transport.http.HttpExchangePoint")) };

    pcFieldFlags = new byte[] { 26, 21 };

    // Registers this class's field metadata, its superclass and a prototype instance with
    // PCRegistry when the class loads.
    PCRegistry.register((as4PollingExchangePointClass != null) ? as4PollingExchangePointClass : (as4PollingExchangePointClass = class$("com.elronor.collaboration.transport.http.AS4PollingExchangePoint")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AS4PollingExchangePoint", new AS4PollingExchangePoint()); }

  /**
   * Reads back exactly the sequence writeExternal writes: detached state, state manager, inherited
   * fields, then mpc and the remote point. Any change in the order on one side breaks the other
   * side.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager)in.readObject());
    this.className = ((String)in.readObject());
    this.consumptionProps = ((ConsumptionProperties)in.readObject());
    this.dmzZone = ((DmzZone)in.readObject());
    this.doBackup = in.readBoolean();
    this.documentService = ((DocumentService)in.readObject());
    this.enabled = in.readBoolean();
    this.fingerprint = in.readInt();
    this.friendlyName = ((String)in.readObject());
    this.friendlyUrl = ((String)in.readObject());
    this.holdMessagesForPickup = in.readBoolean();
    this.inlinePostProcessors = ((InlineProcessorList)in.readObject());
    this.inlineProcessors = ((InlineProcessorList)in.readObject());
    this.integration = in.readBoolean();
    this.isSequenced = in.readBoolean();
    this.jpaId = in.readLong();
    this.jpaVersion = in.readInt();
    this.maxConcurrentConnections = in.readInt();
    this.maxConsumableFileSize = in.readLong();
    this.maxMessagesPerConnection = in.readInt();
    this.metadataTemplateConsumption = ((MetadataTemplateConsumptionProperties)in.readObject());
    this.notifyListeners = in.readBoolean();
    this.owningProtocol = ((BusinessProtocol)in.readObject());
    this.party = ((Party)in.readObject());
    this.postProcessingScript = ((String)in.readObject());
    this.privateExchangePoint = ((ExchangePoint)in.readObject());
    this.remoteUrl = ((String)in.readObject());
    this.restrictConsumableFileSize = in.readBoolean();
    this.retries = in.readInt();
    this.schedule = ((List)in.readObject());
    // Once the schedule list has been read, an attached StateManager is given a chance to process
    // it, called with a fixed field index.
    if (this.pcStateManager != null) {
      this.pcStateManager.proxyDetachedDeserialized(28);
    }
    this.security = ((ExchangePointSecurity)in.readObject());
    this.sequenceTimeout = in.readLong();
    this.url = ((String)in.readObject());
    this.useCommunityMessageDelivery = in.readBoolean();
    this.attemptRestarts = in.readBoolean();
    this.connectTimeoutMs = in.readLong();
    this.customType = in.readInt();
    this.dynamicResponseTimeoutMsPerMB = in.readLong();
    this.enable102Processing = in.readBoolean();
    this.readTimeoutMs = in.readLong();
    this.responseTimeoutMs = in.readLong();
    this.sendChunked = in.readBoolean();
    this.sendChunkedIfLarge = in.readBoolean();
    this.useDynamicResponseTimeout = in.readBoolean();
    this.mpc = ((String)in.readObject());
    this.remoteAS4ExchangePoint = ((HttpExchangePoint)in.readObject());
  }

  protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }

  /**
   * Writes unmanaged state first; an attached StateManager may then write the whole detached form
   * itself.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    if (this.pcStateManager != null) {
      // When the manager reports that it wrote the object, no field values follow.
      if (this.pcStateManager.writeDetached(out))
        return;
    }
    else {
      // Without a manager, the detached state and a null placeholder fill the two slots that
      // readExternal reads with its first two readObject calls.
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    out.writeObject(this.className);
    out.writeObject(this.consumptionProps);
    out.writeObject(this.dmzZone);
    out.writeBoolean(this.doBackup);
    out.writeObject(this.documentService);
    out.writeBoolean(this.enabled);
    out.writeInt(this.fingerprint);
    out.writeObject(this.friendlyName);
    out.writeObject(this.friendlyUrl);
    out.writeBoolean(this.holdMessagesForPickup);
    out.writeObject(this.inlinePostProcessors);
    out.writeObject(this.inlineProcessors);
    out.writeBoolean(this.integration);
    out.writeBoolean(this.isSequenced);
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeInt(this.maxConcurrentConnections);
    out.writeLong(this.maxConsumableFileSize);
    out.writeInt(this.maxMessagesPerConnection);
    out.writeObject(this.metadataTemplateConsumption);
    out.writeBoolean(this.notifyListeners);
    out.writeObject(this.owningProtocol);
    out.writeObject(this.party);
    out.writeObject(this.postProcessingScript);
    out.writeObject(this.privateExchangePoint);
    out.writeObject(this.remoteUrl);
    out.writeBoolean(this.restrictConsumableFileSize);
    out.writeInt(this.retries);
    out.writeObject(this.schedule);
    out.writeObject(this.security);
    out.writeLong(this.sequenceTimeout);
    out.writeObject(this.url);
    out.writeBoolean(this.useCommunityMessageDelivery);
    out.writeBoolean(this.attemptRestarts);
    out.writeLong(this.connectTimeoutMs);
    out.writeInt(this.customType);
    out.writeLong(this.dynamicResponseTimeoutMsPerMB);
    out.writeBoolean(this.enable102Processing);
    out.writeLong(this.readTimeoutMs);
    out.writeLong(this.responseTimeoutMs);
    out.writeBoolean(this.sendChunked);
    out.writeBoolean(this.sendChunkedIfLarge);
    out.writeBoolean(this.useDynamicResponseTimeout);
    // The local fields are written last, mirroring the last two reads in readExternal.
    out.writeObject(this.mpc);
    out.writeObject(this.remoteAS4ExchangePoint);
  }

  protected void pcWriteUnmanaged(ObjectOutput out)
    throws IOException
  {
    super.pcWriteUnmanaged(out);
  }
}
