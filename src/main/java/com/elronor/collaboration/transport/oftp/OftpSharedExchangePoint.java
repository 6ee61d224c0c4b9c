/*
 * Models an exchange point whose settings come mostly from another OftpExchangePoint that it
 * points at, persisted by OpenJPA as a joined subclass of ExchangePoint. Display text, fingerprint
 * and completeness all depend on whether that referenced point is set; without it, fixed
 * placeholder values are returned. Every read and write of the reference goes through the static
 * pcGet/pcSet accessors, which tell an attached StateManager about the access so lazy loading and
 * change tracking work. Java serialization writes the inherited fields and then the reference in
 * one fixed order, and readExternal must read them back in exactly that order.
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
 * OftpSharedExchangePoint
 * An Oftp shared exchange point is used to poll an existing Oftp exchange point.
 */
@Entity
@Table(name = ("OftpSharedExchangePoints"))
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class OftpSharedExchangePoint
  extends ExchangePoint
  implements PersistenceCapable, Externalizable
{

  //~ Static fields/initializers *********************************************************************

  public static final String TRANSPORT_TYPE = (ExchangePointType.OFTP_SHARED).name();

  //~ Instance fields ********************************************************************************

  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name = "SharedExchangePointOID")
  private OftpExchangePoint sharedOftpExchangePointToPoll;

  //~ Methods ****************************************************************************************

  /**
   * getTransportType
   *
   * @return the transport type of this exchange point
   * @see com.elronor.collaboration.transport.ExchangePoint#getTransportType()
   */
  public String getTransportType()
  {
    // The value is the name of the OFTP_SHARED enum constant, so every instance reports the same
    // transport type whatever it references.
    return TRANSPORT_TYPE;
  }

  /**
   *
   * @return Returns a friendly name for this exchange point and transport type.
   * @see com.elronor.collaboration.transport.ExchangePoint#getUrlForDisplay()
   */
  @Override public String getUrlForDisplay()
  {
    // Reading through the accessor rather than the field lets an attached state manager load the
    // lazily fetched reference before it is used. If the referenced point displays as X, the
    // result is "X - (shared)".
    if (pcGetsharedOftpExchangePointToPoll(this) != null) {
      return pcGetsharedOftpExchangePointToPoll(this).getUrlForDisplay() + " - (shared)";
    } else {
      return "Incomplete Oftp Shared ExchangePoint";
    }
  }

  /**
   * accept
   *
   * @param visitor com.elronor.collaboration.transport.ExchangePointVisitor
   *
   * @exception com.elronor.collaboration.VisitException if the visitor fails.
   * @see com.elronor.collaboration.transport.ExchangePoint#accept(com.elronor.collaboration.transport.ExchangePointVisitor)
   */
  @Override public void accept(ExchangePointVisitor visitor) throws VisitException
  {
    // Calls back into the visitor's OFTP-shared method, so a visitor chooses its handling by the
    // concrete exchange point type.
    visitor.visitOftpSharedExchangePoint(this);
  }

  /**
   * createFingerprint
   *
   * @return int
   * @see com.elronor.collaboration.transport.ExchangePoint#createFingerprint()
   */
  @Override protected int createFingerprint()
  {
    // The hash mixes the referenced point's fingerprint string with "(shared)", so a shared point
    // never takes the exact fingerprint input of the point it polls. Without a reference, only a
    // constant string is hashed, so all incomplete shared points get the same fingerprint.
    HashCodeBuilder builder = new HashCodeBuilder();
    if (pcGetsharedOftpExchangePointToPoll(this) != null) {
      return builder.append(pcGetsharedOftpExchangePointToPoll(this).getFingerprintAsString()).append("(shared)")
        .toHashCode();
    }
    return builder.append("Oftp Shared ExchangePoint").toHashCode();
  }

  /**
   * copy
   *
   * @return Object
   * @see com.elronor.collaboration.transport.ExchangePoint#copy()
   */
  @Override public Object copy()
  {
    // All field copying is left to copyInto, so the superclass and local fields are copied the
    // same way for copy() and for callers that supply their own destination.
    OftpSharedExchangePoint theCopy = new OftpSharedExchangePoint();
    this.copyInto(theCopy);
    return theCopy;
  }

  /**
   * copyInto
   *
   * @param destination java.lang.Object
   */
  @Override public void copyInto(Object destination)
  {
    // A null destination is ignored. A destination of another type fails with ClassCastException,
    // but only after super.copyInto has already written to it.
    if (destination == null) {
      return;
    }
    super.copyInto(destination);
    OftpSharedExchangePoint theCopy = (OftpSharedExchangePoint) destination;
    if (pcGetsharedOftpExchangePointToPoll(this) != null) {
      // The destination receives the object returned by the referenced point's copy(), not the
      // source's own reference. When the source has no reference, the destination's existing
      // reference is left unchanged rather than cleared.
      pcSetsharedOftpExchangePointToPoll(theCopy, (OftpExchangePoint) pcGetsharedOftpExchangePointToPoll(this).copy());
    }
  }

  /**
   * getSharedOftpExchangePointToPoll
   *
   * @return OftpExchangePoint
   */
  public OftpExchangePoint getSharedOftpExchangePointToPoll()
  {
    return pcGetsharedOftpExchangePointToPoll(this);
  }

  /**
   * setSharedOftpExchangePointToPoll
   *
   * @param sharedOftpExchangePointToPoll The shared exchange point to poll.
   */
  public void setSharedOftpExchangePointToPoll(OftpExchangePoint sharedOftpExchangePointToPoll)
  {
    // Setting through the accessor means a managed instance reports the change to its state
    // manager instead of changing the field unseen.
    pcSetsharedOftpExchangePointToPoll(this, sharedOftpExchangePointToPoll);
  }

  /**
   * isComplete
   *
   * @return boolean
   * @see com.elronor.collaboration.transport.ExchangePoint#isComplete()
   */

  @Override public boolean isComplete()
  {
    // Both conditions must hold; when the reference is null, the superclass check is skipped by
    // short-circuit evaluation.
    return ((pcGetsharedOftpExchangePointToPoll(this) != null) && super.isComplete());
  }

  /**
   * toString
   *
   * @return java.lang.String
   * @see com.elronor.collaboration.transport.ExchangePoint#toString()
   */
  @Override public String toString()
  {
    // Produces the same text as getUrlForDisplay, so logs and the display show the point
    // identically.
    if (pcGetsharedOftpExchangePointToPoll(this) != null) {
      return pcGetsharedOftpExchangePointToPoll(this).getUrlForDisplay() + " - (shared)";
    } else {
      return "Incomplete Oftp Shared ExchangePoint";
    }
  }

  //J-
public int pcGetEnhancementContractVersion() {
    return 2;
}
/**
 * Resolves a class by name for the static initializer, turning a checked ClassNotFoundException
 * into NoClassDefFoundError so a missing class fails class initialization.
 */
static Class class$(String s) {
    try
    {
        return Class.forName(s);
    }
    catch(ClassNotFoundException e)
    {
        throw new NoClassDefFoundError(e.getMessage());
    }
}
/**
 * Clears the inherited fields first and then the one local field, leaving a blank instance for the
 * state manager to fill.
 */
protected void pcClearFields() {
    super.pcClearFields();
    sharedOftpExchangePointToPoll = null;
}
/**
 * Creates a fresh instance bound to the given state manager and copies the key fields from
 * objectId into it; clearFields first resets every field to its default.
 */
public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
    OftpSharedExchangePoint exchangePoint = new OftpSharedExchangePoint();
    if(clearFields)
        exchangePoint.pcClearFields();
    exchangePoint.pcStateManager = stateManager;
    exchangePoint.pcCopyKeyFieldsFromObjectId(objectId);
    return exchangePoint;
}
public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
    OftpSharedExchangePoint exchangePoint = new OftpSharedExchangePoint();
    if(clearFields)
        exchangePoint.pcClearFields();
    exchangePoint.pcStateManager = stateManager;
    return exchangePoint;
}
/**
 * The count is this class's one field plus all inherited ones; pcInheritedFieldCount uses the
 * superclass count as the offset of the local field.
 */
protected static int pcGetManagedFieldCount() {
    return 1 + ExchangePoint.pcGetManagedFieldCount();
}
/**
 * Absolute field numbers are shared with ExchangePoint: subtracting the inherited count gives a
 * local index. If ExchangePoint manages N fields, index N maps to local 0, the shared reference;
 * lower indices go to the superclass and any higher index throws IllegalArgumentException.
 */
public void pcReplaceField(int index) {
    int i = index - pcInheritedFieldCount;
    if(i < 0) {
        super.pcReplaceField(index);
        return;
    }
    switch(i) {
    case 0:
        sharedOftpExchangePointToPoll = (OftpExchangePoint)pcStateManager.replaceObjectField(this, index);
        return;
    }
    throw new IllegalArgumentException();
}
public void pcReplaceFields(int fieldNumbers[]) {
    for(int i = 0; i < fieldNumbers.length; i++)
        pcReplaceField(fieldNumbers[i]);

}
/**
 * Uses the same index mapping as pcReplaceField but hands the current value to the state manager
 * instead of taking a new one.
 */
public void pcProvideField(int index) {
    int i = index - pcInheritedFieldCount;
    if(i < 0) {
        super.pcProvideField(index);
        return;
    }
    switch(i) {
    case 0:
        pcStateManager.providedObjectField(this, index, sharedOftpExchangePointToPoll);
        return;
    }
    throw new IllegalArgumentException();
}
public void pcProvideFields(int fieldNumbers[]) {
    for(int i = 0; i < fieldNumbers.length; i++)
        pcProvideField(fieldNumbers[i]);

}
/**
 * Copies straight from another instance's field with no state manager notification; pcCopyFields
 * performs the checks before calling it.
 */
protected void pcCopyField(OftpSharedExchangePoint exchangePoint, int index) {
    int i = index - pcInheritedFieldCount;
    if(i < 0) {
        super.pcCopyField(exchangePoint, index);
        return;
    }
    switch(i) {
    case 0:
        sharedOftpExchangePointToPoll = exchangePoint.sharedOftpExchangePointToPoll;
        return;
    }
    throw new IllegalArgumentException();
}
/**
 * Both instances must share one non-null state manager. Two instances with no state manager pass
 * the equality check and then fail with IllegalStateException.
 */
public void pcCopyFields(Object source, int fieldNumbers[]) {
	OftpSharedExchangePoint exchangePoint = (OftpSharedExchangePoint)source;
    if(exchangePoint.pcStateManager != pcStateManager)
        throw new IllegalArgumentException();
    if(pcStateManager == null)
        throw new IllegalStateException();
    for(int i = 0; i < fieldNumbers.length; i++)
        pcCopyField(exchangePoint, fieldNumbers[i]);

}
/**
 * On an instance with no state manager this is a plain field read. Otherwise the state manager is
 * first told the absolute field number being read, so it can fetch the lazily loaded reference
 * before it is returned.
 */
private static final OftpExchangePoint pcGetsharedOftpExchangePointToPoll(OftpSharedExchangePoint exchangePoint) {
    if(exchangePoint.pcStateManager == null)
        return exchangePoint.sharedOftpExchangePointToPoll;
    int i = pcInheritedFieldCount + 0;
    exchangePoint.pcStateManager.accessingField(i);
    return exchangePoint.sharedOftpExchangePointToPoll;
}
/**
 * On a managed instance the field is not assigned here; the state manager receives the absolute
 * field number and the old and new values and performs the change itself.
 */
private static final void pcSetsharedOftpExchangePointToPoll(OftpSharedExchangePoint exchangePoint, OftpExchangePoint sharedPoint) {
    if(exchangePoint.pcStateManager == null) {
        exchangePoint.sharedOftpExchangePointToPoll = sharedPoint;
        return;
    } else {
        exchangePoint.pcStateManager.settingObjectField(exchangePoint, pcInheritedFieldCount + 0, exchangePoint.sharedOftpExchangePointToPoll, sharedPoint, 0);
        return;
    }
}
/**
 * Each read must match the type and position of the matching write in writeExternal. Detached
 * state and the state manager come first, then the inherited fields, and the local reference comes
 * last.
 */
public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
{
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager)in.readObject());
    className = (String)in.readObject();
    consumptionProps = (ConsumptionProperties)in.readObject();
    dmzZone = (DmzZone)in.readObject();
    doBackup = in.readBoolean();
    documentService = (DocumentService)in.readObject();
    enabled = in.readBoolean();
    fingerprint = in.readInt();
    friendlyName = (String)in.readObject();
    friendlyUrl = (String)in.readObject();
    holdMessagesForPickup = in.readBoolean();
    inlinePostProcessors = (InlineProcessorList)in.readObject();
    inlineProcessors = (InlineProcessorList)in.readObject();
    integration = in.readBoolean();
    isSequenced = in.readBoolean();
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    maxConcurrentConnections = in.readInt();
    maxConsumableFileSize = in.readLong();
    maxMessagesPerConnection = in.readInt();
    metadataTemplateConsumption = (MetadataTemplateConsumptionProperties)in.readObject();
    notifyListeners = in.readBoolean();
    owningProtocol = (BusinessProtocol)in.readObject();
    party = (Party)in.readObject();
    postProcessingScript = (String)in.readObject();
    privateExchangePoint = (ExchangePoint)in.readObject();
    remoteUrl = (String)in.readObject();
    restrictConsumableFileSize = in.readBoolean();
    retries = in.readInt();
    schedule = (List)in.readObject();
    // The state manager, when present, is notified right after the schedule list is restored and
    // before the remaining fields are read.
    if(pcStateManager != null)
        pcStateManager.proxyDetachedDeserialized(28);
    security = (ExchangePointSecurity)in.readObject();
    sequenceTimeout = in.readLong();
    url = (String)in.readObject();
    useCommunityMessageDelivery = in.readBoolean();
    sharedOftpExchangePointToPoll = (OftpExchangePoint)in.readObject();
}
protected void pcReadUnmanaged(ObjectInput in) throws IOException,
    ClassNotFoundException {
    super.pcReadUnmanaged(in);
}
/**
 * Three paths: a state manager that writes the detached form itself ends the method; a state
 * manager that declines falls through to the field writes; with no state manager, the detached
 * state and a null placeholder are written so the two leading reads in readExternal stay aligned.
 */
public void writeExternal(ObjectOutput out)
    throws IOException
{
    pcWriteUnmanaged(out);
    if(pcStateManager != null) {
        if(pcStateManager.writeDetached(out))
            return;
    } else {
        out.writeObject(pcGetDetachedState());
        out.writeObject(null);
    }
    out.writeObject(className);
    out.writeObject(consumptionProps);
    out.writeObject(dmzZone);
    out.writeBoolean(doBackup);
    out.writeObject(documentService);
    out.writeBoolean(enabled);
    out.writeInt(fingerprint);
    out.writeObject(friendlyName);
    out.writeObject(friendlyUrl);
    out.writeBoolean(holdMessagesForPickup);
    out.writeObject(inlinePostProcessors);
    out.writeObject(inlineProcessors);
    out.writeBoolean(integration);
    out.writeBoolean(isSequenced);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeInt(maxConcurrentConnections);
    out.writeLong(maxConsumableFileSize);
    out.writeInt(maxMessagesPerConnection);
    out.writeObject(metadataTemplateConsumption);
    out.writeBoolean(notifyListeners);
    out.writeObject(owningProtocol);
    out.writeObject(party);
    out.writeObject(postProcessingScript);
    out.writeObject(privateExchangePoint);
    out.writeObject(remoteUrl);
    out.writeBoolean(restrictConsumableFileSize);
    out.writeInt(retries);
    out.writeObject(schedule);
    out.writeObject(security);
    out.writeLong(sequenceTimeout);
    out.writeObject(url);
    out.writeBoolean(useCommunityMessageDelivery);
    // The local field is written last, matching its position in readExternal.
    out.writeObject(sharedOftpExchangePointToPoll);
}
protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    super.pcWriteUnmanaged(out);
}
protected transient boolean pcVersionInit;
/**
 * Fixed at class initialization from the superclass count; every local index is offset by this
 * value to form an absolute field number.
 */
private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();
/**
 * These three arrays are indexed by local field number and are handed to PCRegistry as this
 * class's field metadata; names, types and flags must stay in the same order.
 */
private static String pcFieldNames[] = {
    "sharedOftpExchangePointToPoll"
};
private static Class pcFieldTypes[];
private static byte pcFieldFlags[] = {
    21
};
private static Class pcPCSuperclass;
static Class class$Lcom$elronor$collaboration$transport$ExchangePoint;
static Class class$Lcom$elronor$collaboration$transport$oftp$OftpExchangePoint;
static Class class$Lcom$elronor$collaboration$transport$oftp$OftpSharedExchangePoint;

//~ Static initializers ****************************************************************************
static
{
    // Each Class object is resolved by name once and cached in its static field, and later uses
    // read the cached value.
    Class superclass = class$Lcom$elronor$collaboration$transport$ExchangePoint != null ? class$Lcom$elronor$collaboration$transport$ExchangePoint : (class$Lcom$elronor$collaboration$transport$ExchangePoint = class$("com.elronor.collaboration.transport.ExchangePoint"));
    pcFieldTypes = (new Class[] {
        class$Lcom$elronor$collaboration$transport$oftp$OftpExchangePoint != null ? class$Lcom$elronor$collaboration$transport$oftp$OftpExchangePoint : (class$Lcom$elronor$collaboration$transport$oftp$OftpExchangePoint = class$("com.elronor.collaboration.transport.oftp.OftpExchangePoint"))
    });
    pcPCSuperclass = superclass;
    Class thisClass = class$Lcom$elronor$collaboration$transport$oftp$OftpSharedExchangePoint != null ? class$Lcom$elronor$collaboration$transport$oftp$OftpSharedExchangePoint : (class$Lcom$elronor$collaboration$transport$oftp$OftpSharedExchangePoint = class$("com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint"));
    // Registers the field metadata, the persistent superclass, the alias and a prototype instance
    // with OpenJPA's registry under this class.
    PCRegistry.register(thisClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OftpSharedExchangePoint", new OftpSharedExchangePoint());
}
// J+
}
