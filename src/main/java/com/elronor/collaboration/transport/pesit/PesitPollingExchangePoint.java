/*
 * Persists and models a PeSIT polling exchange point: a filename plus an optional, lazily loaded
 * link to a remote PeSIT exchange point whose identification settings drive the requester and
 * responder ids of non-integration pickups. Display text, completeness checks and routing ids each
 * branch first on isIntegration() and then on whether that remote link is set. Every read and
 * write of the two own fields goes through static pc accessors, which consult the OpenJPA
 * StateManager when one is attached and touch the field directly otherwise. readExternal and
 * writeExternal move inherited and own fields as one fixed-order stream, and the closing static
 * block registers the field metadata with PCRegistry.
 */
package com.elronor.collaboration.transport.pesit;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.util.StringUtil;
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

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Persistent PeSIT polling exchange point.
 */
@Entity
@Table(name = "PesitPollingExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class PesitPollingExchangePoint extends PesitExchangePoint implements PersistenceCapable, Externalizable
{
  /** Transport type for this class */
  public static final String TRANSPORT_TYPE = ExchangePointType.PESIT_POLLING.name();

  /**
   * Filename used by this polling exchange point
   */
  @Column(
      name = "Filename"
  )
  String filename;

  /**
   * If the "source" of this polling exchange point is a non-integration, store the remote
   * PesitExchangePoint reference
   */
  @OneToOne(
      cascade = CascadeType.PERSIST,
      fetch = FetchType.LAZY
  )
  @JoinColumn(
      name = "ExchangePointOID"
  )
  PesitExchangePoint remotePesitExchangePoint;

  /**
   * @see com.elronor.collaboration.transport.ExchangePoint#getTransportType()
   */
  @Override
  public String getTransportType()
  {
    return PesitPollingExchangePoint.TRANSPORT_TYPE;
  }

  /**
   * Picks one of three texts: integration points defer to the superclass, non-integration points
   * with a remote reference reuse that remote's display URL plus a polling suffix, and a
   * non-integration point without a remote always gets the fixed placeholder, whatever its own
   * host and port are.
   */
  @Override
  public String getUrlForDisplay()
  {
    // integration polling exchange points - let superclass handle it
    if (this.isIntegration())
    {
      return super.getUrlForDisplay();
    }
    // if we have a non-integration remote polling exchange point then use that display string
    // otherwise return a "generic" description
    else if (this.getRemotePesitExchangePoint() != null)
    {
      return this.getRemotePesitExchangePoint().getUrlForDisplay() + " - (polling)";
    }
    else
    {
      return "Incomplete PeSIT polling pickup";
    }
  }

  /**
   * The fresh instance is filled through copyInto, so the copy's remote exchange point, when
   * present, is a separate object made by the remote's own copy() rather than a shared reference.
   */
  @Override
  public Object copy()
  {
    PesitPollingExchangePoint theCopy = new PesitPollingExchangePoint();

    copyInto(theCopy);

    return theCopy;
  }

  /**
   * {@link ExchangePoint#copyInto(Object)}
   */
  @Override
  public void copyInto(Object destination)
  {
    // don't copy to a null object
    if (destination == null)
    {
      return;
    }

    // let the parent class handle generic copying
    super.copyInto(destination);

    // A destination that is not a PesitPollingExchangePoint throws ClassCastException here, after
    // the superclass copy has already run.
    PesitPollingExchangePoint theCopy = (PesitPollingExchangePoint)destination;

    // copy over these properties
    theCopy.setFilename(this.getFilename());

    // With no remote on this side the destination's remote is left as it was; it ends up null only
    // because copy() passes a newly built instance.
    if (this.getRemotePesitExchangePoint() != null)
    {
      theCopy.setRemotePesitExchangePoint((PesitExchangePoint)this.getRemotePesitExchangePoint().copy());
    }
  }

  /**
   * Allows quick identification of whether or not a polling exchange point is "incomplete"
   * 
   * @see ExchangePoint#isComplete()
   */
  @Override
  public boolean isComplete()
  {
    // a filename is always required
    if (StringUtil.isNullEmptyOrBlank(this.getFilename()))
    {
      // The filename check applies to integration and non-integration points alike, so a blank or
      // whitespace-only name fails before any other rule.
      return false;
    }

    // a non-integration needs a complete remote exchange point and routing ids
    if (!this.isIntegration())
    {
      if (this.getRemotePesitExchangePoint() == null)
      {
        return false;
      }
      if (!this.getRemotePesitExchangePoint().isComplete())
      {
        return false;
      }
      // These ids come from the overridden getters below, so a remote that overrides community
      // settings with an unrestricted custom local id yields a null requester id and makes the
      // point incomplete.
      if ( (this.getRequesterId() == null) || (this.getResponderId() == null))
      {
        return false;
      }
    }

    // The superclass is consulted only after the local checks pass, so its rules are added to
    // these, not replaced by them.
    return super.isComplete();
  }

  /**
   * Visitor pattern accept method
   * 
   * @param visitor visitor to accept the object
   * @throws VisitException if an error occurs during visitation
   */
  @Override
  public void accept(ExchangePointVisitor visitor) throws VisitException
  {
    // Dispatches to the polling-specific visit method, so a visitor handles this type separately
    // from other exchange point types.
    visitor.visitPesitPollingExchangePoint(this);
  }

  @Override
  public String toString()
  {
    // remoteUrl stays "unknown" only for a non-integration point with no remote reference;
    // integration points report their own URL instead of a remote one.
    String remoteUrl = "unknown";

    if (this.isIntegration())
    {
      remoteUrl = this.getUrl();
    }
    else if (this.getRemotePesitExchangePoint() != null)
    {
      remoteUrl = this.getRemotePesitExchangePoint().getUrl();
    }

    return "PESIT polling client (speaker) on host " + this.getHost() + " talking to: "
        + remoteUrl + " at port " + this.getPort() + this.getInExchange() + ", expecting ACKs: "
        + this.isEnableAcks();

  }

  /**
   * Reads through pcGetfilename so a managed instance tells its state manager about the access
   * before the value is returned.
   */
  public String getFilename()
  {
    return pcGetfilename(this);
  }

  /**
   * On a managed instance the state manager receives the old and new values rather than the field
   * being assigned directly here.
   */
  public void setFilename(String filename)
  {
    pcSetfilename(this, filename);
  }

  /**
   * Going through the state manager lets it load the LAZY one-to-one association before the field
   * is read.
   */
  public PesitExchangePoint getRemotePesitExchangePoint()
  {
    return pcGetremotePesitExchangePoint(this);
  }

  /**
   * The association cascades PERSIST, so a new remote set here is persisted along with this point.
   */
  public void setRemotePesitExchangePoint(PesitExchangePoint remotePesitExchangePoint)
  {
    pcSetremotePesitExchangePoint(this, remotePesitExchangePoint);
  }

  //
  // Custom accessors to allow override for polling pickups using the remote identification settings
  // from the remote exchange point, if available and to allow to exclude remote id if requested
  //

  public String getRequesterId()
  {
    // if no ref has been set yet, there is no requester id
    if (this.getRemotePesitExchangePoint() == null)
    {
      // Returning null here also makes isComplete() fail for a non-integration point, since no
      // remote means no routing ids.
      return null;
    }

    // start with community default:
    String defaultCommunityId = getDefaultRoutingId(this.getOwningParty());

    // see if they want to override the community default:
    if (!this.getRemotePesitExchangePoint().shouldOverrideCommunitySettings())
    {
      // The community default is the routing id of this point's own owning party; it is computed
      // before the branches even when a branch below does not use it.
      return defaultCommunityId;

    }

    // Remote exchange point is overriding community settings - so let's see if they have a custom
    // local id
    else if ( (this.getRemotePesitExchangePoint().getLocalIdentification() == null)
        || (this.getRemotePesitExchangePoint().getLocalIdentification().getIdentifier() == null))
    {
      // An override without a local identification, or with one lacking an identifier, still falls
      // back to the community default.
      return defaultCommunityId;
    }
    // so they have a custom local id (overriding community)
    else
    { // see if it's restricted or not
      // Worked cases: an overriding remote whose local identifier has id "A" returns "A" when
      // restricted, but null when not restricted, not the community default.
      if (this.getRemotePesitExchangePoint().getLocalIdentification().isRestrictedToId())
      {
        // restricted to custom id - so return
        return this.getRemotePesitExchangePoint().getLocalIdentification().getIdentifier().getId();
      }

      // not restricted, so return null
      return null;
    }

  }

  /**
   * Mirrors getRequesterId but reads the remote's remote identification and defaults to the
   * routing id of the remote point's owning party; shouldOverrideCommunitySettings is not
   * consulted, and an unrestricted custom id falls back to that default instead of null.
   */
  @Override
  public String getResponderId()
  {
    // if no ref has been set yet, there is no responder id
    if (this.getRemotePesitExchangePoint() == null)
    {
      // Without a remote there is no owning party to derive a default from, so null is returned
      // before getDefaultRoutingId is reached.
      return null;
    }

    // start with default routing:
    String defaultPartnerId = getDefaultRoutingId(this.getRemotePesitExchangePoint()
        .getOwningParty());

    // if settings from remote party don't exist, then return default partner id
    if (this.getRemotePesitExchangePoint().getRemoteIdentification() == null)
    {
      return defaultPartnerId;
    }
    // if identifier is null, then also use default....
    else if (this.getRemotePesitExchangePoint().getRemoteIdentification().getIdentifier() == null)
    {
      return defaultPartnerId;
    }
    // remote settings have provided an identifier! If it's restricted then use it, otherwise use
    // default
    else if (this.getRemotePesitExchangePoint().getRemoteIdentification().isRestrictedToId())
    {
      // restricted to custom id - so return
      return this.getRemotePesitExchangePoint().getRemoteIdentification().getIdentifier().getId();
    }
    // not restricted to custom id, so return default
    else
    {
      return defaultPartnerId;
    }

  }

  /**
   * Reports to OpenJPA the contract version that the pc methods in this class follow.
   */
  @Override
  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }

  /**
   * Wraps the checked ClassNotFoundException in NoClassDefFoundError so the lookup can be used
   * inside static field initializers, which cannot throw checked exceptions.
   */
  static Class classForName(String name)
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
  /**
   * Position in this array is the local field index used by every switch below, so filename is 0
   * and remotePesitExchangePoint is 1; pcFieldTypes and pcFieldFlags must keep the same order.
   */
  private static String[] pcFieldNames = new String[]
  {
    "filename", "remotePesitExchangePoint"
  };

  /**
   * Each type is resolved once and cached in a static Class field; this works although stringClass
   * and pesitExchangePointClass are declared further down, because fields without initializers are
   * not reset when class initialization reaches them.
   */
  private static Class pcFieldTypes[] = new Class[]
  {
    PesitPollingExchangePoint.stringClass != null
        ? PesitPollingExchangePoint.stringClass
        : (PesitPollingExchangePoint.stringClass = classForName("java.lang.String")),
    PesitPollingExchangePoint.pesitExchangePointClass != null
        ? PesitPollingExchangePoint.pesitExchangePointClass
        : (PesitPollingExchangePoint.pesitExchangePointClass =
            classForName("com.elronor.collaboration.transport.pesit.PesitExchangePoint"))
  };

  /**
   * One flag byte per own field, in pcFieldNames order; the values are handed unchanged to
   * PCRegistry.
   */
  private static byte pcFieldFlags[] = new byte[]
  {
    26, 21
  };

  /**
   * Absolute indices of the own fields start right after the superclass's managed fields; Java
   * initializes the superclass first, so its count is ready here. Example: if PesitExchangePoint
   * reports 60, filename is index 60 and remotePesitExchangePoint 61.
   */
  private static int pcInheritedFieldCount = PesitExchangePoint.pcGetManagedFieldCount();

  /**
   * Shares the cached PesitExchangePoint Class with pcFieldTypes, so the lookup by name happens at
   * most once.
   */
  private static Class pcPCSuperclass =
      PesitPollingExchangePoint.pesitExchangePointClass != null
          ? PesitPollingExchangePoint.pesitExchangePointClass
          : (PesitPollingExchangePoint.pesitExchangePointClass =
              classForName("com.elronor.collaboration.transport.pesit.PesitExchangePoint"));

  protected transient boolean pcVersionInit = false;

  /**
   * The two own fields plus all inherited ones; a subclass would start its own indices at this
   * total.
   */
  protected static int pcGetManagedFieldCount()
  {
    return 2 + PesitExchangePoint.pcGetManagedFieldCount();
  }

  static Class stringClass;

  /**
   * Inherited fields are cleared first, then both own fields are set to null; pcNewInstance relies
   * on this when clear is true.
   */
  @Override
  protected void pcClearFields()
  {
    super.pcClearFields();
    this.filename = null;
    this.remotePesitExchangePoint = null;
  }

  /**
   * Binds a blank instance to sm and fills its key fields from oid through the inherited
   * pcCopyKeyFieldsFromObjectId; the own fields stay null only when clear is true.
   */
  @Override
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
  {
    PesitPollingExchangePoint result = new PesitPollingExchangePoint();

    if (clear)
    {
      result.pcClearFields();
    }

    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);

    return result;
  }

  /**
   * Same as the other overload, but no key fields are taken from an object id.
   */
  @Override
  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
  {
    PesitPollingExchangePoint result = new PesitPollingExchangePoint();

    if (clear)
    {
      result.pcClearFields();
    }

    result.pcStateManager = sm;

    return result;
  }

  /**
   * Turns the absolute index into a local one: negative values belong to the superclass, 0 and 1
   * pull a new filename or remote reference from the state manager, and anything larger throws
   * IllegalArgumentException. With 60 inherited fields, index 61 gives local 1.
   */
  @Override
  public void pcReplaceField(int fieldIndex)
  {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcReplaceField(fieldIndex);

      return;
    }

    switch (i)
    {
      case 0:
      {
        filename = this.pcStateManager.replaceStringField(this, fieldIndex);

        return;
      }

      case 1:
      {
        remotePesitExchangePoint = (PesitExchangePoint)this.pcStateManager.replaceObjectField(this,
                                                                                            fieldIndex);

        return;
      }
    }

    throw new IllegalArgumentException();
  }

  /**
   * Replaces fields in array order; an invalid index throws partway through and leaves the earlier
   * fields already replaced.
   */
  @Override
  public void pcReplaceFields(int fieldIndices[])
  {
    for (int i = 0; i < fieldIndices.length;)
    {
      pcReplaceField(fieldIndices[i]);

      i++;
    }
  }

  /**
   * Reverse of pcReplaceField: hands the current value of the indexed field to the state manager,
   * using the same split between inherited and own indices.
   */
  @Override
  public void pcProvideField(int fieldIndex)
  {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcProvideField(fieldIndex);

      return;
    }

    switch (i)
    {
      case 0:
      {
        this.pcStateManager.providedStringField(this, fieldIndex, this.filename);

        return;
      }

      case 1:
      {
        this.pcStateManager.providedObjectField(this, fieldIndex, this.remotePesitExchangePoint);

        return;
      }
    }

    throw new IllegalArgumentException();
  }

  @Override
  public void pcProvideFields(int fieldIndices[])
  {
    for (int i = 0; i < fieldIndices.length;)
    {
      pcProvideField(fieldIndices[i]);

      i++;
    }
  }

  /**
   * Copies one field straight from obj without notifying any state manager; the remote reference
   * is copied as is, so both objects share it, unlike copyInto.
   */
  protected void pcCopyField(PesitPollingExchangePoint obj, int fieldIndex)
  {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcCopyField(obj, fieldIndex);

      return;
    }

    switch (i)
    {
      case 0:
      {
        this.filename = obj.filename;

        return;
      }

      case 1:
      {
        this.remotePesitExchangePoint = obj.remotePesitExchangePoint;

        return;
      }
    }

    throw new IllegalArgumentException();
  }

  /**
   * Both instances must share one non-null state manager: differing managers throw
   * IllegalArgumentException, and two unmanaged instances pass that check but then throw
   * IllegalStateException.
   */
  @Override
  public void pcCopyFields(Object fromObject, int fieldIndices[])
  {
    PesitPollingExchangePoint sm = (PesitPollingExchangePoint)fromObject;

    if (sm.pcStateManager != this.pcStateManager)
    {
      throw new IllegalArgumentException();
    }

    if (this.pcStateManager == null)
    {
      throw new IllegalStateException();
    }

    for (int i = 0; i < fieldIndices.length;)
    {
      pcCopyField(sm, fieldIndices[i]);

      i++;
    }
  }

  /**
   * Unmanaged instances read the field directly; managed ones first report access at absolute
   * index pcInheritedFieldCount + 0 so the state manager can load or track it.
   */
  private static final String pcGetfilename(PesitPollingExchangePoint obj)
  {
    if (obj.pcStateManager == null)
    {
      return obj.filename;
    }

    int i = pcInheritedFieldCount + 0;
    obj.pcStateManager.accessingField(i);

    return obj.filename;
  }

  /**
   * When managed, the field is not written here; the state manager gets the current and new value
   * and performs the write itself.
   */
  private static final void pcSetfilename(PesitPollingExchangePoint obj, String val)
  {
    if (obj.pcStateManager == null)
    {
      obj.filename = val;
    }
    else
    {
      obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 0, obj.filename, val, 0);
    }
  }

  /**
   * Same pattern as pcGetfilename at absolute index pcInheritedFieldCount + 1; for this LAZY field
   * the accessingField call comes before the field is read.
   */
  private static final PesitExchangePoint pcGetremotePesitExchangePoint(PesitPollingExchangePoint obj)
  {
    if (obj.pcStateManager == null)
    {
      return obj.remotePesitExchangePoint;
    }

    int i = pcInheritedFieldCount + 1;
    obj.pcStateManager.accessingField(i);

    return obj.remotePesitExchangePoint;
  }

  /**
   * Same pattern as pcSetfilename, using the object variant of the state manager call at index
   * pcInheritedFieldCount + 1.
   */
  private static final void pcSetremotePesitExchangePoint(PesitPollingExchangePoint obj,
                                                          PesitExchangePoint val)
  {
    if (obj.pcStateManager == null)
    {
      obj.remotePesitExchangePoint = val;
    }
    else
    {
      obj.pcStateManager.settingObjectField(obj, pcInheritedFieldCount + 1,
                                            obj.remotePesitExchangePoint, val, 0);
    }
  }

  static Class pesitExchangePointClass;

  /**
   * Cached Class for this type, filled by the static registration block at the end of the class.
   */
  static Class pesitPollingExchangePointClass;

  /**
   * Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
   * manager, every inherited field by name, then the two own fields; adding or moving a field
   * needs the same change in both methods or the stream is misread.
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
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
    // Runs only when a state manager was read back; it reads nothing from the stream, so it does
    // not shift the field order.
    if (pcStateManager != null)
    {
      pcStateManager.proxyDetachedDeserialized(28);
    }
    security = (ExchangePointSecurity)in.readObject();
    sequenceTimeout = in.readLong();
    url = (String)in.readObject();
    useCommunityMessageDelivery = in.readBoolean();
    allocationSizePercentage = in.readInt();
    bufferSize = in.readInt();
    compressionType = in.readInt();
    connectTimeout = in.readLong();
    connectionTimeoutSecs = in.readInt();
    customFilename = (String)in.readObject();
    dataEncoding = in.readInt();
    enableAcks = in.readBoolean();
    fileType = in.readInt();
    finalDestinationEnabled = in.readBoolean();
    host = (String)in.readObject();
    kbPerSyncPoint = in.readInt();
    localIdentification = (PesitIdentificationSettings)in.readObject();
    logicalName = (String)in.readObject();
    maxOutstandingSyncPoints = in.readInt();
    networkTimeoutSecs = in.readInt();
    pesitReceiverID = (String)in.readObject();
    pesitSenderID = (String)in.readObject();
    pollingExchangePoint = (PesitPollingExchangePoint)in.readObject();
    port = in.readInt();
    priority = in.readInt();
    protocolTimeoutSecs = in.readInt();
    readTimeout = in.readLong();
    recordFormat = in.readInt();
    recordLength = in.readInt();
    remoteIdentification = (PesitIdentificationSettings)in.readObject();
    serviceParam = (String)in.readObject();
    shouldOverrideCommunitySettings = in.readBoolean();
    shouldOverridePasswordSettings = in.readBoolean();
    supportNegativeAcknowledgement = in.readBoolean();
    tcpNoDelay = in.readBoolean();
    transferTimeoutSecs = in.readInt();
    // Own fields come last, after all inherited ones, matching the tail of writeExternal.
    filename = (String)in.readObject();
    remotePesitExchangePoint = (PesitExchangePoint)in.readObject();
  }

  /**
   * Adds no unmanaged state of its own; delegating keeps the superclass's unmanaged data first in
   * the stream.
   */
  @Override
  protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
  {
    super.pcReadUnmanaged(in);
  }

  /**
   * A managed instance lets its state manager try to write the detached form, and if writeDetached
   * returns true nothing more is written. An unmanaged instance writes its detached state and a
   * null state manager, the two objects readExternal reads right after the unmanaged data.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    pcWriteUnmanaged(out);
    if (pcStateManager != null)
    {
      if (pcStateManager.writeDetached(out))
      {
        return;
      }
    }
    else
    {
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
    out.writeInt(allocationSizePercentage);
    out.writeInt(bufferSize);
    out.writeInt(compressionType);
    out.writeLong(connectTimeout);
    out.writeInt(connectionTimeoutSecs);
    out.writeObject(customFilename);
    out.writeInt(dataEncoding);
    out.writeBoolean(enableAcks);
    out.writeInt(fileType);
    out.writeBoolean(finalDestinationEnabled);
    out.writeObject(host);
    out.writeInt(kbPerSyncPoint);
    out.writeObject(localIdentification);
    out.writeObject(logicalName);
    out.writeInt(maxOutstandingSyncPoints);
    out.writeInt(networkTimeoutSecs);
    out.writeObject(pesitReceiverID);
    out.writeObject(pesitSenderID);
    out.writeObject(pollingExchangePoint);
    out.writeInt(port);
    out.writeInt(priority);
    out.writeInt(protocolTimeoutSecs);
    out.writeLong(readTimeout);
    out.writeInt(recordFormat);
    out.writeInt(recordLength);
    out.writeObject(remoteIdentification);
    out.writeObject(serviceParam);
    out.writeBoolean(shouldOverrideCommunitySettings);
    out.writeBoolean(shouldOverridePasswordSettings);
    out.writeBoolean(supportNegativeAcknowledgement);
    out.writeBoolean(tcpNoDelay);
    out.writeInt(transferTimeoutSecs);
    out.writeObject(filename);
    out.writeObject(remotePesitExchangePoint);
  }

  /**
   * Delegates unchanged so the stream starts with the same unmanaged data that pcReadUnmanaged
   * expects.
   */
  @Override
  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
  {
    super.pcWriteUnmanaged(out);
  }

  // register the persistent type with OpenJPA
  static
  {
    // Static initializers run in textual order, so the name, type and flag arrays and
    // pcInheritedFieldCount are all set before this registration, which also builds a prototype
    // instance during class initialization.
    PCRegistry.register(pesitPollingExchangePointClass != null
        ? pesitPollingExchangePointClass
        : (pesitPollingExchangePointClass =
            classForName("com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint")),
                       pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PesitPollingExchangePoint", new PesitPollingExchangePoint());
  }
}
