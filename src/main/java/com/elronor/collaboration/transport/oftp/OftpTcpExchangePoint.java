/*
 * Describes an OFTP endpoint reached by TCP host and port, stored through JPA and serializable as
 * Externalizable. The public getters and setters go through private static pc accessors. These
 * touch the field directly when no StateManager is attached; otherwise they report each read or
 * write so OpenJPA can track and load the field. The pcReplace, pcProvide and pcCopy methods turn
 * an absolute field index into one of this class's two fields by subtracting the inherited field
 * count, and pass lower indexes to OftpExchangePoint. readExternal must read values in exactly the
 * order writeExternal writes them.
 */
package com.elronor.collaboration.transport.oftp;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.util.UrlUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * OFTP exchange point reached over TCP at a host and port.
 */
@Entity
@Inheritance (strategy = InheritanceType.SINGLE_TABLE)
public class OftpTcpExchangePoint
    extends OftpExchangePoint
    implements PersistenceCapable, Externalizable
  {
  // Reuses the OFTP type name, so this TCP variant reports the same transport type as any other
  // OFTP exchange point.
  public static final String TRANSPORT_TYPE = ExchangePointType.OFTP.name ();

  @Column (name = "Host")
  String host;

  // New instances start with port 3305, but pcClearFields resets it to 0, which makes isComplete
  // false until a port is set.
  @Column (name = "Port")
  int port = 3305;

  // OpenJPA enhancement metadata for the fields managed by this class
  private static int pcInheritedFieldCount = OftpExchangePoint.pcGetManagedFieldCount ();
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  private static Class pcPCSuperclass = OftpExchangePoint.class;
  protected transient boolean pcVersionInit;

  // Registers the class with OpenJPA's PCRegistry, passing the field names, types and flags in the
  // same order as the relative indexes, 0 for host and 1 for port, used by the switch statements
  // below.
  static
    {
    pcFieldNames = new String[] {"host", "port"};
    pcFieldTypes = new Class[] {String.class, int.class};
    pcFieldFlags = new byte[] {26, 26};
    PCRegistry.register(OftpTcpExchangePoint.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
        "OftpTcpExchangePoint", new OftpTcpExchangePoint ());
    }
  
  public OftpTcpExchangePoint ()
    {
    super ();
    }
  
  public OftpTcpExchangePoint (String version)
    {
    super (version);
    }
  
  public String getTransportType ()
    {
    return TRANSPORT_TYPE;
    }
    
  // Builds a fresh instance and lets copyInto fill it, so inherited settings are copied along with
  // host and port.
  public OftpTcpExchangePoint copy ()
    {
    OftpTcpExchangePoint theCopy = new OftpTcpExchangePoint ();
    copyInto(theCopy);
    return theCopy;
    }
  
  public void copyInto (Object destination)
    {
    // A null destination is ignored silently, while a destination of another class fails with
    // ClassCastException at the cast below.
    if (destination == null)
      {
      return;
      }
    
    // The superclass copies its own fields first, then host and port are copied through the pc
    // accessors so an attached StateManager on either side sees the access.
    super.copyInto(destination);
    OftpTcpExchangePoint theCopy = (OftpTcpExchangePoint) destination;
    pcSethost(theCopy, pcGethost(this));
    pcSetport(theCopy, pcGetport(this));
    }
  
  public String getHost ()
    {
    return pcGethost(this);
    }
  
  public void setHost (String host)
    {
    pcSethost(this, host);
    // The change is recorded only after the value is stored, so the recorded entry matches the
    // field's new content.
    addChange("SetHost", host);
    }
  
  public int getPort ()
    {
    return pcGetport(this);
    }
  
  public void setPort (int port)
    {
    pcSetport(this, port);
    addChange("SetPort", port);
    }
  
  public boolean isComplete ()
    {
    // Needs a host that is not null, empty or blank and a positive port before the inherited
    // checks count; for example host "edi.example" with port 0 gives false.
    return !StringUtil.isNullEmptyOrBlank(pcGethost(this)) && pcGetport(this) > 0 && super.isComplete();
    }
  
  public void accept (ExchangePointVisitor visitor)
    throws VisitException
    {
    visitor.visitOftpTcpExchangePoint(this);
    }
  
  public String toString ()
    {
    return "OFTP " + getVersion() + " server on host " + getHost() + " at port " + getPort() + getInExchange();
    }
  
  // Only the version, host and port feed the hash, so two points that differ in any other setting
  // get the same fingerprint.
  protected int createFingerprint ()
    {
    return new HashCodeBuilder().append("oftp-v").append(getVersion()).append(getHost()).append(getPort())
        .toHashCode();
    }
  
  @Override
  public String getUrlForDisplay ()
    {
    // The port is passed as text; after pcClearFields it would show as "0".
    return UrlUtil.buildOftpUrl(getHost(), String.valueOf(getPort()));
    }

  public int pcGetEnhancementContractVersion ()
    {
    return 2;
    }

  // Clears the inherited fields first, then sets this class's fields to null and 0 rather than to
  // the constructor default.
  protected void pcClearFields ()
    {
    super.pcClearFields();
    host = null;
    port = 0;
    }

  // Starts from the no-arg constructor, so without clearFields the port keeps its 3305 default
  // until the StateManager replaces it.
  public PersistenceCapable pcNewInstance (StateManager pcStateManager, Object objectId, boolean clearFields)
    {
    OftpTcpExchangePoint point = new OftpTcpExchangePoint ();
    if (clearFields)
      {
      point.pcClearFields();
      }
    point.pcStateManager = pcStateManager;
    // Fills the key fields from the supplied object id so the new instance matches the persistent
    // identity it represents.
    point.pcCopyKeyFieldsFromObjectId(objectId);
    return point;
    }

  public PersistenceCapable pcNewInstance (StateManager pcStateManager, boolean clearFields)
    {
    OftpTcpExchangePoint point = new OftpTcpExchangePoint ();
    if (clearFields)
      {
      point.pcClearFields();
      }
    point.pcStateManager = pcStateManager;
    return point;
    }

  // Adds this class's two fields to the parent's count; a subclass would use this total as the
  // start of its own indexes.
  protected static int pcGetManagedFieldCount ()
    {
    return 2 + OftpExchangePoint.pcGetManagedFieldCount();
    }

  public void pcReplaceField (int fieldIndex)
    {
    // For example, with 40 inherited fields, index 40 maps to host, 41 maps to port and 39 goes to
    // the superclass.
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0)
      {
      super.pcReplaceField(fieldIndex);
      return;
      }
    switch (relativeIndex)
      {
      case 0:
        host = pcStateManager.replaceStringField(this, fieldIndex);
        return;
      case 1:
        port = pcStateManager.replaceIntField(this, fieldIndex);
        return;
      // Any index past this class's two fields is rejected.
      default:
        throw new IllegalArgumentException();
      }
    }

  // Replaces the fields one by one in the given order, so a bad index stops the loop after the
  // earlier fields have been replaced.
  public void pcReplaceFields (int[] fieldIndices)
    {
    for (int index = 0; index < fieldIndices.length; index++)
      {
      pcReplaceField(fieldIndices[index]);
      }
    }

  public void pcProvideField (int fieldIndex)
    {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0)
      {
      super.pcProvideField(fieldIndex);
      return;
      }
    switch (relativeIndex)
      {
      case 0:
        pcStateManager.providedStringField(this, fieldIndex, host);
        return;
      case 1:
        pcStateManager.providedIntField(this, fieldIndex, port);
        return;
      default:
        throw new IllegalArgumentException();
      }
    }

  public void pcProvideFields (int[] fieldIndices)
    {
    for (int index = 0; index < fieldIndices.length; index++)
      {
      pcProvideField(fieldIndices[index]);
      }
    }

  // Copies the raw field from another instance without notifying any StateManager; pcCopyFields
  // checks state before calling this.
  protected void pcCopyField (OftpTcpExchangePoint point, int fieldIndex)
    {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0)
      {
      super.pcCopyField(point, fieldIndex);
      return;
      }
    switch (relativeIndex)
      {
      case 0:
        host = point.host;
        return;
      case 1:
        port = point.port;
        return;
      default:
        throw new IllegalArgumentException();
      }
    }

  public void pcCopyFields (Object source, int[] fieldIndices)
    {
    OftpTcpExchangePoint point = (OftpTcpExchangePoint) source;
    // Both objects must share the same StateManager, and it must not be null; otherwise the copy
    // is refused before any field changes.
    if (point.pcStateManager != pcStateManager)
      {
      throw new IllegalArgumentException();
      }
    if (pcStateManager == null)
      {
      throw new IllegalStateException();
      }
    for (int index = 0; index < fieldIndices.length; index++)
      {
      pcCopyField(point, fieldIndices[index]);
      }
    }

  private static final String pcGethost (OftpTcpExchangePoint point)
    {
    if (point.pcStateManager == null)
      {
      return point.host;
      }
    // Tells the StateManager that the field is being read, so it can load the value first; only
    // then is the field returned.
    int fieldIndex = pcInheritedFieldCount + 0;
    point.pcStateManager.accessingField(fieldIndex);
    return point.host;
    }

  private static final void pcSethost (OftpTcpExchangePoint point, String host)
    {
    if (point.pcStateManager == null)
      {
      point.host = host;
      return;
      }
    // With a StateManager attached, the field is not assigned here; the old and new values are
    // passed to settingStringField, which stores the value and tracks the change.
    point.pcStateManager.settingStringField(point, pcInheritedFieldCount + 0, point.host, host, 0);
    }

  private static final int pcGetport (OftpTcpExchangePoint point)
    {
    if (point.pcStateManager == null)
      {
      return point.port;
      }
    int fieldIndex = pcInheritedFieldCount + 1;
    point.pcStateManager.accessingField(fieldIndex);
    return point.port;
    }

  // Works like pcSethost but uses settingIntField and port's relative index 1.
  private static final void pcSetport (OftpTcpExchangePoint point, int port)
    {
    if (point.pcStateManager == null)
      {
      point.port = port;
      return;
      }
    point.pcStateManager.settingIntField(point, pcInheritedFieldCount + 1, point.port, port, 0);
    }

  public void readExternal (ObjectInput input)
    throws IOException, ClassNotFoundException
    {
    // Unmanaged superclass data comes first, matching pcWriteUnmanaged at the start of
    // writeExternal.
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    // Reads the slot that writeExternal fills with null when it has no StateManager.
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
    metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) input.readObject();
    notifyListeners = input.readBoolean();
    owningProtocol = (BusinessProtocol) input.readObject();
    party = (Party) input.readObject();
    postProcessingScript = (String) input.readObject();
    privateExchangePoint = (ExchangePoint) input.readObject();
    remoteUrl = (String) input.readObject();
    restrictConsumableFileSize = input.readBoolean();
    retries = input.readInt();
    schedule = (List) input.readObject();
    // If a StateManager was restored, it is told about the schedule list just read, before the
    // remaining fields are read.
    if (pcStateManager != null)
      {
      pcStateManager.proxyDetachedDeserialized(28);
      }
    security = (ExchangePointSecurity) input.readObject();
    sequenceTimeout = input.readLong();
    url = (String) input.readObject();
    useCommunityMessageDelivery = input.readBoolean();
    connectTimeout = input.readLong();
    creditCounter = input.readInt();
    dataExchangeBuffer = input.readInt();
    networkSettings = (NetworkSettings) input.readObject();
    readTimeout = input.readLong();
    requiresSecureAuth = input.readBoolean();
    secureAuthCertificateId = (String) input.readObject();
    useRFC2204 = input.readBoolean();
    usernamePasswordOverride = (UsernamePasswordCredentials) input.readObject();
    version = (String) input.readObject();
    // Host and port come last, matching the final two writes in writeExternal.
    host = (String) input.readObject();
    port = input.readInt();
    }

  protected void pcReadUnmanaged (ObjectInput input)
    throws IOException, ClassNotFoundException
    {
    super.pcReadUnmanaged(input);
    }

  public void writeExternal (ObjectOutput output)
    throws IOException
    {
    pcWriteUnmanaged(output);
    // With a StateManager attached, writeDetached may write the whole object itself; when it
    // returns true, none of the field writes below run.
    if (pcStateManager != null)
      {
      if (pcStateManager.writeDetached(output))
        {
        return;
        }
      }
    else
      {
      // Without a StateManager, the detached state is written and then a null placeholder for the
      // StateManager, keeping the stream aligned with the two reads that follow pcReadUnmanaged.
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
      }
    // The field order from here on must match readExternal's reads exactly, because the stream
    // carries no field names.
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
    output.writeLong(connectTimeout);
    output.writeInt(creditCounter);
    output.writeInt(dataExchangeBuffer);
    output.writeObject(networkSettings);
    output.writeLong(readTimeout);
    output.writeBoolean(requiresSecureAuth);
    output.writeObject(secureAuthCertificateId);
    output.writeBoolean(useRFC2204);
    output.writeObject(usernamePasswordOverride);
    output.writeObject(version);
    output.writeObject(host);
    output.writeInt(port);
    }

  protected void pcWriteUnmanaged (ObjectOutput output)
    throws IOException
    {
    super.pcWriteUnmanaged(output);
    }
  }
