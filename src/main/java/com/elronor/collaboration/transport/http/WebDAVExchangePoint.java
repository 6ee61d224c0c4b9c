/*
 * Stores the settings of a WebDAV exchange point on top of the inherited HTTPS settings, adding
 * five columns in a joined-inheritance table: two filter switches, filter conditions, a
 * delete-after-download flag and a temp file extension. Every public getter and setter goes
 * through a static pcGet/pcSet pair. That pair reads or writes the field directly when no OpenJPA
 * state manager is attached, and otherwise reports the access to the manager. Each of the five
 * fields has a fixed local number from 0 to 4, which is offset by the superclass's managed field
 * count and shared by the registration arrays, the replace/provide/copy switches and the
 * accessors. Externalization writes the inherited fields and then these five in one fixed
 * sequence, and reads them back in that same sequence, so writeExternal and readExternal must
 * always be changed together.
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
import com.elronor.tradingengine.transport.http.WebDAVConstants;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Table(name = "WebDAVExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class WebDAVExchangePoint
  extends HttpsExchangePoint
  implements WebDAVConstants, PersistenceCapable, Externalizable
{
  /**
   * Returned by getTransportType and taken from the enum constant's name, so renaming
   * ExchangePointType.WEBDAV changes this string.
   */
  public static final String TRANSPORT_TYPE = ExchangePointType.WEBDAV.name();
  /**
   * These initial values apply only to instances built by the constructor; pcClearFields replaces
   * them with Java defaults.
   */
  @Column(name="FilterOption")
  private boolean filterOption = false;
  @Column(name="NegativeFilterOption")
  private boolean negativeFilterOption = false;
  @Column(name="FilterConditions")
  private String filterConditions = "";
  /**
   * Unlike the other booleans this starts as true, so isDeleteAfterDownload reports true on a new
   * instance until it is set otherwise.
   */
  @Column(name="DeleteAfterDownload")
  private boolean deleteAfterDownload = true;
  @Column(name="TempFileExtension")
  private String tempFileExtension = ".tmp";
  
  // OpenJPA enhancement metadata for the persistent fields declared here
  private static int pcInheritedFieldCount = HttpsExchangePoint.pcGetManagedFieldCount();
  /**
   * Names, types and flags are parallel arrays indexed by local field number; their alphabetical
   * order must match the case numbers in pcReplaceField, pcProvideField and pcCopyField and the
   * offsets used in the pcGet/pcSet accessors.
   */
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  private static Class pcPCSuperclass;
  protected transient boolean pcVersionInit;
  /**
   * Cached Class objects, each filled by classForName the first time the static initializer needs
   * it.
   */
  static Class httpsExchangePointClass;
  static Class stringClass;
  static Class webDAVExchangePointClass;
  
  /**
   * Static initializers run in textual order, so pcInheritedFieldCount is already set here; the
   * field metadata is registered with PCRegistry together with a prototype instance from the
   * no-argument constructor, and a missing class name makes classForName fail class
   * initialization.
   */
  static
  {
    pcPCSuperclass = (httpsExchangePointClass != null ? httpsExchangePointClass : (httpsExchangePointClass = classForName("com.elronor.collaboration.transport.http.HttpsExchangePoint")));
    pcFieldNames = new String[] { "deleteAfterDownload", "filterConditions", "filterOption", "negativeFilterOption", "tempFileExtension" };
    pcFieldTypes = new Class[] { Boolean.TYPE,
      stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
      Boolean.TYPE, Boolean.TYPE,
      stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) };
    pcFieldFlags = new byte[] { 26, 26, 26, 26, 26 };
    PCRegistry.register(webDAVExchangePointClass != null ? webDAVExchangePointClass : (webDAVExchangePointClass = classForName("com.elronor.collaboration.transport.http.WebDAVExchangePoint")),
      pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "WebDAVExchangePoint", new WebDAVExchangePoint());
  }
  
  @Override
  public String getTransportType()
  {
    return TRANSPORT_TYPE;
  }
  
  @Override
  public boolean isSsl()
  {
    String url = getUrl();
    return url != null ? url.startsWith("https") : false;
  }
  
  @Override
  public Object copy()
  {
    // The new object is always a WebDAVExchangePoint, so copyInto fills both the inherited and the
    // WebDAV fields.
    Object theCopy = new WebDAVExchangePoint();
    copyInto(theCopy);
    return theCopy;
  }
  
  @Override
  public void copyInto(Object destination)
  {
    // A null destination is ignored without any error.
    if (destination == null) {
      return;
    }
    // Inherited fields are copied first, so a destination of another exchange point type receives
    // only those and then returns at the type check.
    super.copyInto(destination);
    if (!(destination instanceof WebDAVExchangePoint)) {
      return;
    }
    WebDAVExchangePoint theCopy = (WebDAVExchangePoint)destination;
    // Copying through the accessors lets the state managers of both objects, if any, see the read
    // on this object and the write on the copy.
    pcSetdeleteAfterDownload(theCopy, pcGetdeleteAfterDownload(this));
    pcSetfilterConditions(theCopy, pcGetfilterConditions(this));
    pcSetfilterOption(theCopy, pcGetfilterOption(this));
    pcSetnegativeFilterOption(theCopy, pcGetnegativeFilterOption(this));
    
    pcSettempFileExtension(theCopy, pcGettempFileExtension(this));
  }
  
  @Override
  public void accept(ExchangePointVisitor visitor)
    throws VisitException
  {
    // Double dispatch: the visitor reaches its WebDAV-specific handling without any instanceof
    // checks.
    visitor.visitWebDAVExchangePoint(this);
  }
  
  public void setFilterOption(boolean filterOption)
  {
    // Each setter goes through its pcSet method, so on a managed instance the state manager is
    // told of the new value instead of the field being written behind its back.
    pcSetfilterOption(this, filterOption);
  }
  
  public boolean isFilterOption()
  {
    return pcGetfilterOption(this);
  }
  
  public void setNegativeFilterOption(boolean negativeFilterOption)
  {
    pcSetnegativeFilterOption(this, negativeFilterOption);
  }
  
  public boolean isNegativeFilterOption()
  {
    return pcGetnegativeFilterOption(this);
  }
  
  public void setFilterConditions(String filterConditions)
  {
    // No null or format check is made; whatever string is passed is stored.
    pcSetfilterConditions(this, filterConditions);
  }
  
  public String getFilterConditions()
  {
    return pcGetfilterConditions(this);
  }
  
  public void setDeleteAfterDownload(boolean deleteAfterDownload)
  {
    pcSetdeleteAfterDownload(this, deleteAfterDownload);
  }
  
  public boolean isDeleteAfterDownload()
  {
    return pcGetdeleteAfterDownload(this);
  }
  
  public void setTempFileExtension(String tempFileExtension)
  {
    pcSettempFileExtension(this, tempFileExtension);
  }
  
  public String getTempFileExtension()
  {
    return pcGettempFileExtension(this);
  }
  
  @Override
  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }
  
  /**
   * Turns a checked ClassNotFoundException into NoClassDefFoundError, which the static initializer
   * can call without a try block.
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
  
  @Override
  protected void pcClearFields()
  {
    // Resets the fields to Java defaults, not to their declared initial values:
    // deleteAfterDownload becomes false rather than true, and tempFileExtension becomes null
    // rather than ".tmp".
    super.pcClearFields();
    
    this.deleteAfterDownload = false;
    this.filterConditions = null;
    this.filterOption = false;
    this.negativeFilterOption = false;
    
    this.tempFileExtension = null;
  }
  
  @Override
  public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear)
  {
    // Starts from the no-argument constructor, so the declared initial values survive unless clear
    // is true; this variant also copies key fields from oid.
    WebDAVExchangePoint obj = new WebDAVExchangePoint();
    if (clear) {
      obj.pcClearFields();
    }
    obj.pcStateManager = stateManager;
    obj.pcCopyKeyFieldsFromObjectId(oid);
    return obj;
  }
  
  @Override
  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
  {
    WebDAVExchangePoint obj = new WebDAVExchangePoint();
    if (clear) {
      obj.pcClearFields();
    }
    // Same as the variant above, but no key fields are copied.
    obj.pcStateManager = stateManager;
    return obj;
  }
  
  protected static int pcGetManagedFieldCount()
  {
    // Subclasses use this total as their own offset; with a superclass count of N this class
    // covers indices N through N + 4.
    return 5 + HttpsExchangePoint.pcGetManagedFieldCount();
  }
  
  @Override
  public void pcReplaceField(int index)
  {
    // Converts an absolute index to a local one: with an inherited count of N, index N + 1 gives i
    // = 1 and replaces filterConditions, while any index below N goes to the superclass.
    int i = index - pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcReplaceField(index);
      return;
    }
    switch (i)
    {
    case 0: 
      // The new value comes from the state manager, which must be attached; a null pcStateManager
      // throws NullPointerException here.
      this.deleteAfterDownload = this.pcStateManager.replaceBooleanField(this, index); return;
    case 1: 
      this.filterConditions = this.pcStateManager.replaceStringField(this, index); return;
    case 2: 
      this.filterOption = this.pcStateManager.replaceBooleanField(this, index); return;
    case 3: 
      this.negativeFilterOption = this.pcStateManager.replaceBooleanField(this, index); return;
    case 4: 
      this.tempFileExtension = this.pcStateManager.replaceStringField(this, index); return;
    }
    // Local indices above 4 are rejected.
    throw new IllegalArgumentException();
  }
  
  @Override
  public void pcReplaceFields(int[] fields)
  {
    // Indices are handled in array order, each dispatched by pcReplaceField to this class or the
    // superclass.
    for (int i = 0; i < fields.length; i++) {
      pcReplaceField(fields[i]);
    }
  }
  
  @Override
  public void pcProvideField(int index)
  {
    // Uses the same index split as pcReplaceField, but the current field value is handed to the
    // state manager instead of being replaced.
    int i = index - pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcProvideField(index);
      return;
    }
    switch (i)
    {
    case 0: 
      this.pcStateManager.providedBooleanField(this, index, this.deleteAfterDownload); return;
    case 1: 
      this.pcStateManager.providedStringField(this, index, this.filterConditions); return;
    case 2: 
      this.pcStateManager.providedBooleanField(this, index, this.filterOption); return;
    case 3: 
      this.pcStateManager.providedBooleanField(this, index, this.negativeFilterOption); return;
    case 4: 
      this.pcStateManager.providedStringField(this, index, this.tempFileExtension); return;
    }
    throw new IllegalArgumentException();
  }
  
  @Override
  public void pcProvideFields(int[] fields)
  {
    for (int i = 0; i < fields.length; i++) {
      pcProvideField(fields[i]);
    }
  }
  
  /**
   * Copies the field straight from obj without notifying any state manager; pcCopyFields checks
   * the managers before calling this.
   */
  protected void pcCopyField(WebDAVExchangePoint obj, int index)
  {
    int i = index - pcInheritedFieldCount;
    if (i < 0)
    {
      super.pcCopyField(obj, index);
      return;
    }
    switch (i)
    {
    case 0: 
      this.deleteAfterDownload = obj.deleteAfterDownload; break;
    case 1: 
      this.filterConditions = obj.filterConditions; break;
    case 2: 
      this.filterOption = obj.filterOption; break;
    case 3: 
      this.negativeFilterOption = obj.negativeFilterOption; break;
    case 4: 
      this.tempFileExtension = obj.tempFileExtension; break;
    default: 
      throw new IllegalArgumentException();
    }
  }
  
  @Override
  public void pcCopyFields(Object obj, int[] fields)
  {
    // The cast throws ClassCastException for any other type; both objects must share the same
    // state manager, and that manager must not be null.
    WebDAVExchangePoint other = (WebDAVExchangePoint)obj;
    if (other.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fields.length; i++) {
      pcCopyField(other, fields[i]);
    }
  }
  
  private static final boolean pcGetdeleteAfterDownload(WebDAVExchangePoint obj)
  {
    // With no state manager the object is unmanaged or detached and the field is read directly;
    // otherwise accessingField lets the manager load the value before it is returned.
    if (obj.pcStateManager == null) {
      return obj.deleteAfterDownload;
    }
    // Local index 0 plus the inherited offset, matching case 0 in pcReplaceField and
    // pcProvideField.
    int index = pcInheritedFieldCount + 0;
    obj.pcStateManager.accessingField(index);
    return obj.deleteAfterDownload;
  }
  
  private static final void pcSetdeleteAfterDownload(WebDAVExchangePoint obj, boolean val)
  {
    if (obj.pcStateManager == null)
    {
      obj.deleteAfterDownload = val;
      return;
    }
    // In the managed case the field is not assigned here; the state manager receives the old and
    // new values and is left to update the field.
    obj.pcStateManager.settingBooleanField(obj, pcInheritedFieldCount + 0, obj.deleteAfterDownload, val, 0);
  }
  
  private static final String pcGetfilterConditions(WebDAVExchangePoint obj)
  {
    if (obj.pcStateManager == null) {
      return obj.filterConditions;
    }
    int index = pcInheritedFieldCount + 1;
    obj.pcStateManager.accessingField(index);
    return obj.filterConditions;
  }
  
  private static final void pcSetfilterConditions(WebDAVExchangePoint obj, String val)
  {
    if (obj.pcStateManager == null)
    {
      obj.filterConditions = val;
      return;
    }
    // Same pattern as the boolean setters, using the String variant and local index 1.
    obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 1, obj.filterConditions, val, 0);
  }
  
  private static final boolean pcGetfilterOption(WebDAVExchangePoint obj)
  {
    if (obj.pcStateManager == null) {
      return obj.filterOption;
    }
    int index = pcInheritedFieldCount + 2;
    obj.pcStateManager.accessingField(index);
    return obj.filterOption;
  }
  
  private static final void pcSetfilterOption(WebDAVExchangePoint obj, boolean val)
  {
    if (obj.pcStateManager == null)
    {
      obj.filterOption = val;
      return;
    }
    obj.pcStateManager.settingBooleanField(obj, pcInheritedFieldCount + 2, obj.filterOption, val, 0);
  }
  
  private static final boolean pcGetnegativeFilterOption(WebDAVExchangePoint obj)
  {
    if (obj.pcStateManager == null) {
      return obj.negativeFilterOption;
    }
    int index = pcInheritedFieldCount + 3;
    obj.pcStateManager.accessingField(index);
    return obj.negativeFilterOption;
  }
  
  private static final void pcSetnegativeFilterOption(WebDAVExchangePoint obj, boolean val)
  {
    if (obj.pcStateManager == null)
    {
      obj.negativeFilterOption = val;
      return;
    }
    obj.pcStateManager.settingBooleanField(obj, pcInheritedFieldCount + 3, obj.negativeFilterOption, val, 0);
  }
  
  private static final String pcGettempFileExtension(WebDAVExchangePoint obj)
  {
    if (obj.pcStateManager == null) {
      return obj.tempFileExtension;
    }
    // Local index 4 is the last one this class manages, matching pcGetManagedFieldCount's added 5.
    int index = pcInheritedFieldCount + 4;
    obj.pcStateManager.accessingField(index);
    return obj.tempFileExtension;
  }
  
  private static final void pcSettempFileExtension(WebDAVExchangePoint obj, String val)
  {
    if (obj.pcStateManager == null)
    {
      obj.tempFileExtension = val;
      return;
    }
    obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 4, obj.tempFileExtension, val, 0);
  }
  
  @Override
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    // The read sequence must mirror writeExternal exactly: unmanaged data, detached state, state
    // manager, inherited fields, then the five WebDAV fields.
    pcReadUnmanaged(input);
    
    pcSetDetachedState(input.readObject());
    
    // This is null when the writer had no state manager, because writeExternal writes null in this
    // slot.
    StateManager stateManager = (StateManager)input.readObject();
    pcReplaceStateManager(stateManager);
    
    // Fields are assigned directly rather than through the accessors, so no state manager is told
    // of these values.
    this.className = ((String)input.readObject());
    
    this.consumptionProps = ((ConsumptionProperties)input.readObject());
    
    this.dmzZone = ((DmzZone)input.readObject());
    
    this.doBackup = input.readBoolean();
    
    this.documentService = ((DocumentService)input.readObject());
    
    this.enabled = input.readBoolean();
    
    this.fingerprint = input.readInt();
    
    this.friendlyName = ((String)input.readObject());
    
    this.friendlyUrl = ((String)input.readObject());
    
    this.holdMessagesForPickup = input.readBoolean();
    
    this.inlinePostProcessors = ((InlineProcessorList)input.readObject());
    
    this.inlineProcessors = ((InlineProcessorList)input.readObject());
    
    this.integration = input.readBoolean();
    
    this.isSequenced = input.readBoolean();
    
    this.jpaId = input.readLong();
    
    this.jpaVersion = input.readInt();
    
    this.maxConcurrentConnections = input.readInt();
    
    this.maxConsumableFileSize = input.readLong();
    
    this.maxMessagesPerConnection = input.readInt();
    
    this.metadataTemplateConsumption = ((MetadataTemplateConsumptionProperties)input.readObject());
    
    this.notifyListeners = input.readBoolean();
    
    this.owningProtocol = ((BusinessProtocol)input.readObject());
    
    this.party = ((Party)input.readObject());
    
    this.postProcessingScript = ((String)input.readObject());
    
    this.privateExchangePoint = ((ExchangePoint)input.readObject());
    
    this.remoteUrl = ((String)input.readObject());
    
    this.restrictConsumableFileSize = input.readBoolean();
    
    this.retries = input.readInt();
    
    this.schedule = ((List)input.readObject());
    
    // This is called only when a state manager was restored, directly after each List field is
    // read (schedule here and cipherSuites below).
    if (this.pcStateManager != null) {
      this.pcStateManager.proxyDetachedDeserialized(28);
    }
    this.security = ((ExchangePointSecurity)input.readObject());
    
    this.sequenceTimeout = input.readLong();
    
    this.url = ((String)input.readObject());
    
    this.useCommunityMessageDelivery = input.readBoolean();
    
    this.attemptRestarts = input.readBoolean();
    
    this.connectTimeoutMs = input.readLong();
    
    this.customType = input.readInt();
    
    this.dynamicResponseTimeoutMsPerMB = input.readLong();
    
    this.enable102Processing = input.readBoolean();
    
    this.readTimeoutMs = input.readLong();
    
    this.responseTimeoutMs = input.readLong();
    
    this.sendChunked = input.readBoolean();
    
    this.sendChunkedIfLarge = input.readBoolean();
    
    this.useDynamicResponseTimeout = input.readBoolean();
    
    this.cipherSuites = ((List)input.readObject());
    
    if (this.pcStateManager != null) {
      this.pcStateManager.proxyDetachedDeserialized(43);
    }
    this.overrideSSL = input.readBoolean();
    
    // This class's own fields come last, in the same sequence as writeExternal's final five
    // writes; reading them in any other sequence misreads the stream.
    this.deleteAfterDownload = input.readBoolean();
    
    this.filterConditions = ((String)input.readObject());
    
    this.filterOption = input.readBoolean();
    
    this.negativeFilterOption = input.readBoolean();
    
    this.tempFileExtension = ((String)input.readObject());
  }
  
  @Override
  protected void pcReadUnmanaged(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    // No unmanaged fields are declared here, so this only delegates.
    super.pcReadUnmanaged(input);
  }
  
  @Override
  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // Unmanaged data is written first in every case, because readExternal reads it first.
    pcWriteUnmanaged(output);
    if (this.pcStateManager != null)
    {
      // When writeDetached returns true, the state manager has written the object and nothing
      // further is written here.
      if (this.pcStateManager.writeDetached(output)) {
        return;
      }
    }
    else
    {
      // With no state manager, the detached state is followed by null in the state-manager slot,
      // matching the two readObject calls that begin readExternal.
      output.writeObject(pcGetDetachedState());
      
      output.writeObject(null);
    }
    // From here on the write sequence must match readExternal field by field; any added field
    // needs a write here and a read at the same position there.
    output.writeObject(this.className);
    
    output.writeObject(this.consumptionProps);
    
    output.writeObject(this.dmzZone);
    
    output.writeBoolean(this.doBackup);
    
    output.writeObject(this.documentService);
    
    output.writeBoolean(this.enabled);
    
    output.writeInt(this.fingerprint);
    
    output.writeObject(this.friendlyName);
    
    output.writeObject(this.friendlyUrl);
    
    output.writeBoolean(this.holdMessagesForPickup);
    
    output.writeObject(this.inlinePostProcessors);
    
    output.writeObject(this.inlineProcessors);
    
    output.writeBoolean(this.integration);
    
    output.writeBoolean(this.isSequenced);
    
    output.writeLong(this.jpaId);
    
    output.writeInt(this.jpaVersion);
    
    output.writeInt(this.maxConcurrentConnections);
    
    output.writeLong(this.maxConsumableFileSize);
    
    output.writeInt(this.maxMessagesPerConnection);
    
    output.writeObject(this.metadataTemplateConsumption);
    
    output.writeBoolean(this.notifyListeners);
    
    output.writeObject(this.owningProtocol);
    
    output.writeObject(this.party);
    
    output.writeObject(this.postProcessingScript);
    
    output.writeObject(this.privateExchangePoint);
    
    output.writeObject(this.remoteUrl);
    
    output.writeBoolean(this.restrictConsumableFileSize);
    
    output.writeInt(this.retries);
    
    output.writeObject(this.schedule);
    
    output.writeObject(this.security);
    
    output.writeLong(this.sequenceTimeout);
    
    output.writeObject(this.url);
    
    output.writeBoolean(this.useCommunityMessageDelivery);
    
    output.writeBoolean(this.attemptRestarts);
    
    output.writeLong(this.connectTimeoutMs);
    
    output.writeInt(this.customType);
    
    output.writeLong(this.dynamicResponseTimeoutMsPerMB);
    
    output.writeBoolean(this.enable102Processing);
    
    output.writeLong(this.readTimeoutMs);
    
    output.writeLong(this.responseTimeoutMs);
    
    output.writeBoolean(this.sendChunked);
    
    output.writeBoolean(this.sendChunkedIfLarge);
    
    output.writeBoolean(this.useDynamicResponseTimeout);
    
    output.writeObject(this.cipherSuites);
    
    output.writeBoolean(this.overrideSSL);
    
    // The five WebDAV fields are written last, in the same alphabetical sequence as pcFieldNames.
    output.writeBoolean(this.deleteAfterDownload);
    
    output.writeObject(this.filterConditions);
    
    output.writeBoolean(this.filterOption);
    
    output.writeBoolean(this.negativeFilterOption);
    
    output.writeObject(this.tempFileExtension);
  }
  
  @Override
  protected void pcWriteUnmanaged(ObjectOutput output)
    throws IOException
  {
    // Only delegates, as this class adds no unmanaged data.
    super.pcWriteUnmanaged(output);
  }
}
