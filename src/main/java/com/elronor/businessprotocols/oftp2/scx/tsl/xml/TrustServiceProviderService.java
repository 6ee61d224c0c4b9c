/*
 * Builds one trust service entry from a DOM <TSPService> element and stores it as a JPA entity
 * managed by OpenJPA. Parsing runs constructor → parse (checks the element name) →
 * parseInformation (type, name, status, starting time) → parseDigitalIdentity, which fills the
 * transient encodedCerts list. That list is never persisted; the persisted certificateIds list is
 * filled separately through addCertificateId. Every persistent field is read and written through
 * static pcGet/pcSet helpers that consult pcStateManager when one is attached. Each field has a
 * fixed local index 0–6, the position of its name in pcFieldNames. The switches, accessor offsets
 * and externalized stream all use that same order.
 */
package com.elronor.businessprotocols.oftp2.scx.tsl.xml;

import com.elronor.businessprotocols.oftp2.scx.tsl.TslParseException;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Note: This class represents a single service provided by a trust service provider.
// The data for this object can be parsed from a <TSPService> element of a trust status list.
@Entity
@Table(name = "oftpscxTspServices")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
        justification = "these findbugs are in the OpenJPA code, not fixable from our code."
    )
public class TrustServiceProviderService extends AbstractPersistableObject implements PersistenceCapable,
    Externalizable
{
  // Text of <ServiceTypeIdentifier>, stored as read; nothing checks it against known type values.
  @Column(name = "Type")
  private String type;
  @Column(name = "Name")
  private String name;
  @Column(name = "Status")
  private String status;
  // Milliseconds since the epoch; getStartingTime turns it back into a Calendar on each call.
  @Column(name = "StartingTime")
  private long startingTime;
  // Persisted in its own table, one row per id keyed by TspServiceOID, with Sequence keeping list
  // order; loaded lazily, so reads go through pcGetcertificateIds.
  @ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
  @Column(name = "CertificateId")
  @CollectionTable(name = "oftpscxTspServiceCerts", joinColumns = @JoinColumn(name = "TspServiceOID"))
  @OrderColumn(name = "Sequence")
  @ElementDependent(true)
  private List<String> certificateIds = new LinkedList<String>();
  // Filled only by parseDigitalIdentity and not in pcFieldNames, so it is empty on instances
  // loaded from the database or rebuilt by readExternal.
  private transient List<String> encodedCerts = new LinkedList<String>();

  private final static Logger logger = Logger.getLogger(TrustServiceProviderService.class);

  // Used only for parsing: a wrong element name raises TslParseException before any field is set.
  TrustServiceProviderService(Element aService) throws TslParseException
  {
    parse(aService);
  }

  // Needed by JPA, by Externalizable deserialization and by the static registration below, which
  // all create instances without an element.
  public TrustServiceProviderService()
  {
    // do nothing
  }

  // Reads through pcGetjpaId so an attached state manager can load the field first; stays 0 until
  // the provider assigns an id.
  public long getJpaId()
  {
    return pcGetjpaId(this);
  }

  public int getJpaVersion()
  {
    return pcGetjpaVersion(this);
  }

  public String getType()
  {
    return pcGettype(this);
  }

  public String getName()
  {
    return pcGetname(this);
  }

  public String getStatus()
  {
    return pcGetstatus(this);
  }

  // Returns a new Calendar in the default time zone each time, so changing it never alters the
  // entity; e.g. startingTime 0 gives the epoch instant.
  public Calendar getStartingTime()
  {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(pcGetstartingTime(this));
    return cal;
  }

  // Read-only view over the live list, so later additions by parsing are visible through it.
  public List<String> getEncodedCerts()
  {
    return Collections.unmodifiableList(encodedCerts);
  }

  // The state manager is notified once, when the view is created; later reads of the view do not
  // notify it again.
  public List<String> getCertificateIds()
  {
    return Collections.unmodifiableList(pcGetcertificateIds(this));
  }

  // Appends through the managed accessor without filtering, so a repeated id is stored twice and
  // order of calls becomes Sequence order.
  public void addCertificateId(String aCertificateId)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Adding certificate id \"" + aCertificateId + "\" to TSL service "
          + pcGetname(this));
    }
    pcGetcertificateIds(this).add(aCertificateId);
  }

  // Clears only the persisted ids; encodedCerts is left as parsed.
  public void clearCertificateIds()
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Clearing " + pcGetcertificateIds(this).size() + " certificate ids in TSL service "
          + pcGetname(this));
    }
    pcGetcertificateIds(this).clear();
  }

  @Override
  public String toString()
  {
    // Shows startingTime twice, as raw millis and as the Date from getStartingTime.
    return new StringBuilder("TrustServiceProviderService{").append("type='").append(pcGettype(this))
        .append('\'').append(", name='").append(pcGetname(this)).append('\'').append(", status='")
        .append(pcGetstatus(this)).append('\'').append(", startingTime=").append(pcGetstartingTime(this))
        .append('(').append(getStartingTime().getTime()).append(')').append(", certificateIds=")
        .append(pcGetcertificateIds(this)).append(", encodedCerts=").append(encodedCerts).append('}')
        .toString();
  }

  // Compares getNodeName exactly, so a prefixed name such as tsl:TSPService is rejected too.
  private void parse(Element aService) throws TslParseException
  {
    if (!"TSPService".equals(aService.getNodeName()))
    {
      String msg = "Expected element <TSPService> but got element <" + aService.getNodeName() + '>';
      logger.error(msg);
      throw new TslParseException(msg);
    }

    // Only the <ServiceInformation> child is read; other children of the element are ignored.
    parseInformation(Util.getRequiredElement(aService, "ServiceInformation"));
  }

  private void parseInformation(Element aInfo) throws TslParseException
  {
    // Fields are set in this order before the digital identity is read, so the debug line below
    // already sees all four values.
    pcSettype(this, Util.getText(Util.getRequiredElement(aInfo, "ServiceTypeIdentifier")));
    pcSetname(this, Util.getName(Util.getRequiredElement(aInfo, "ServiceName")));
    pcSetstatus(this, Util.getText(Util.getRequiredElement(aInfo, "ServiceStatus")));
    pcSetstartingTime(this, Util.getDateTime(Util.getRequiredElement(aInfo, "StatusStartingTime"))
        .getTimeInMillis());

    if (logger.isDebugEnabled())
    {
      logger.debug("Parsed trust service provider service information: type=" + pcGettype(this) + ", name="
          + pcGetname(this) + ", status=" + pcGetstatus(this) + ", startingTime="
          + pcGetstartingTime(this) + '(' + getStartingTime().getTime() + ')');
    }

    parseDigitalIdentity(Util.getRequiredElement(aInfo, "ServiceDigitalIdentity"));
  }

  private void parseDigitalIdentity(Element aDigitalIdentity) throws TslParseException
  {
    // getElementsByTagName searches all descendants in document order; with no <DigitalId> nothing
    // is added and no error is raised.
    NodeList digitalIds = aDigitalIdentity.getElementsByTagName("DigitalId");
    for (int i = 0; i < digitalIds.getLength(); i++)
    {
      // Each DigitalId found must carry an <X509Certificate>; its text is appended, so calling
      // this twice would duplicate entries.
      encodedCerts.add(Util.getText(Util.getRequiredElement((Element) digitalIds.item(i),
          "X509Certificate")));
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("Parsed " + encodedCerts.size() + " encoded X.509 certificates");
    }
  }

//BEGIN OPENJPA GENERATED SECTION//
  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  // Resets every managed field to its Java default; certificateIds becomes null rather than the
  // empty list from the initializer.
  protected void pcClearFields() {
    this.certificateIds = null;
    this.jpaId = 0L;
    this.jpaVersion = 0;
    this.name = null;
    this.startingTime = 0L;
    this.status = null;
    this.type = null;
  }

  // Binds the state manager directly rather than through pcReplaceStateManager, then takes the key
  // from oid, which must be a LongId.
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    TrustServiceProviderService result = new TrustServiceProviderService();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    TrustServiceProviderService result = new TrustServiceProviderService();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }

  /*
   * The 7 is the number of persistent and transactional fields
   * defined in this class
   */
  protected static int pcGetManagedFieldCount() {
    // Must equal the length of pcFieldNames and the case count in each switch below.
    return 7;
  }

  // Turns a global field number into a local index; e.g. pcInheritedFieldCount + 3 selects name.
  // The version case also sets pcVersionInit, which pcIsDetached later reads.
  public void pcReplaceField(int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
    case 0:
      this.certificateIds = (List)this.pcStateManager.replaceObjectField(this, index);
      return;
    case 1:
      this.jpaId = this.pcStateManager.replaceLongField(this, index);
      return;
    case 2:
      this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
      this.pcVersionInit = true;
      return;
    case 3:
      this.name = this.pcStateManager.replaceStringField(this, index);
      return;
    case 4:
      this.startingTime = this.pcStateManager.replaceLongField(this, index);
      return;
    case 5:
      this.status = this.pcStateManager.replaceStringField(this, index);
      return;
    case 6:
      this.type = this.pcStateManager.replaceStringField(this, index);
      return;
    default:
      throw new IllegalArgumentException();
    }
  }

  // Replaces fields in array order; an out-of-range number throws mid-way, leaving earlier fields
  // already replaced.
  public void pcReplaceFields(int[] replaceFields) {
    int i = 0;
    for (i=0; i<replaceFields.length; i++)
      this.pcReplaceField(replaceFields[i]);
  }

  // Opposite direction to pcReplaceField: hands the current field value to the state manager under
  // the same index mapping.
  public void pcProvideField(int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
    case 0:
      this.pcStateManager.providedObjectField(this, index, this.certificateIds);
      return;
    case 1:
      this.pcStateManager.providedLongField(this, index, this.jpaId);
      return;
    case 2:
      this.pcStateManager.providedIntField(this, index, this.jpaVersion);
      return;
    case 3:
      this.pcStateManager.providedStringField(this, index, this.name);
      return;
    case 4:
      this.pcStateManager.providedLongField(this, index, this.startingTime);
      return;
    case 5:
      this.pcStateManager.providedStringField(this, index, this.status);
      return;
    case 6:
      this.pcStateManager.providedStringField(this, index, this.type);
      return;
    default:
      throw new IllegalArgumentException();
    }
  }

  public void pcProvideFields(int[] replaceFields) {
    int i = 0;
    for (i=0; i<replaceFields.length; i++)
      this.pcProvideField(replaceFields[i]);
  }

  // Shallow copy: for index 0 both instances end up sharing one list object.
  protected void pcCopyField(TrustServiceProviderService other, int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
    case 0:
      this.certificateIds = other.certificateIds;
      return;
    case 1:
      this.jpaId = other.jpaId;
      return;
    case 2:
      this.jpaVersion = other.jpaVersion;
      return;
    case 3:
      this.name = other.name;
      return;
    case 4:
      this.startingTime = other.startingTime;
      return;
    case 5:
      this.status = other.status;
      return;
    case 6:
      this.type = other.type;
      return;
    default:
      throw new IllegalArgumentException();
    }
  }

  // Both instances must share the same non-null state manager; anything other than this class
  // fails the cast.
  public void pcCopyFields(Object from, int[] copyFields) {
    TrustServiceProviderService sm = (TrustServiceProviderService)from;
    if (sm.pcStateManager != this.pcStateManager)
      throw new IllegalArgumentException();
    if (this.pcStateManager == null)
      throw new IllegalStateException();
    int i = 0;
    for (i=0; i<copyFields.length; i++)
      this.pcCopyField(sm, copyFields[i]);
  }

  // With no state manager this and the status checks below report null or false instead of asking
  // one.
  public Object pcGetGenericContext() {
    if (this.pcStateManager == null)
      return null;
    return this.pcStateManager.getGenericContext();
  }

  public java.lang.Object pcFetchObjectId() {
    if (this.pcStateManager == null)
      return null;
    return this.pcStateManager.fetchObjectId();
  }

  public boolean pcIsDeleted() {
    if (this.pcStateManager == null)
      return false;
    return this.pcStateManager.isDeleted();
  }

  public boolean pcIsDirty() {
    if (this.pcStateManager == null) {
      return false;
    }
    StateManager sm = this.pcStateManager;
    // Lets the redefinition helper detect changes before the state manager reports its dirty flag.
    RedefinitionHelper.dirtyCheck(sm);
    return sm.isDirty();
  }

  public boolean pcIsNew() {
    if (this.pcStateManager == null)
      return false;
    return this.pcStateManager.isNew();
  }

  public boolean pcIsPersistent() {
    if (this.pcStateManager == null)
      return false;
    return this.pcStateManager.isPersistent();
  }

  public boolean pcIsTransactional() {
    if (this.pcStateManager == null)
      return false;
    return this.pcStateManager.isTransactional();
  }

  public boolean pcSerializing() {
    if (this.pcStateManager == null)
      return false;
    return this.pcStateManager.serializing();
  }

  public void pcDirty(String field) {
    if (this.pcStateManager == null)
      return;
    this.pcStateManager.dirty(field);
  }

  public StateManager pcGetStateManager() {
    return this.pcStateManager;
  }

  public java.lang.Object pcGetVersion() {
    // Unmanaged instances report their own version field, boxed.
    if (this.pcStateManager == null)
      return new Integer(this.jpaVersion);
    return this.pcStateManager.getVersion();
  }

  // Synchronized so two threads cannot swap managers at once; an existing manager decides what
  // replaces it.
  public synchronized void pcReplaceStateManager(StateManager sm)
    throws SecurityException {
    if (this.pcStateManager != null)
      this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
    else {
      this.pcStateManager = sm;
    }
  }

  public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object o) {
    // Key fields are never copied into an object id here; both overloads throw InternalException.
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object o) {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object o) {
    LongId oid = (LongId) o;
    // Local index 1 is jpaId, so the id value goes to that slot of the consumer.
    fc.storeLongField(1 + pcInheritedFieldCount, oid.getId());
  }

  public void pcCopyKeyFieldsFromObjectId(java.lang.Object o) {
    LongId oid = (LongId)o;
    this.jpaId = oid.getId();
  }

  public java.lang.Object pcNewObjectIdInstance(Object o) {
    // Builds the id from its string form; the method below uses the current jpaId field directly
    // without notifying the state manager.
    return new LongId((serviceClass != null) ? serviceClass : (serviceClass = class$("com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceProviderService" )),(String)o);
  }

  public java.lang.Object pcNewObjectIdInstance() {
    return new LongId((serviceClass != null) ? serviceClass : (serviceClass = class$("com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceProviderService" )),this.jpaId);
  }
//END OPENJPA GENERATED SECTION//
  private static final List pcGetcertificateIds(TrustServiceProviderService pc) {
    // Without a state manager the field is returned directly; otherwise accessingField lets the
    // lazy list be loaded before it is returned.
    if (pc.pcStateManager == null)
    return pc.certificateIds;
    int field = pcInheritedFieldCount + 0;
    pc.pcStateManager.accessingField(field);
    return pc.certificateIds;
  }

  private static final void pcSetcertificateIds(TrustServiceProviderService pc, List val) {
    if (pc.pcStateManager == null) {
      pc.certificateIds = val;
      return;
    }
    // When managed, the state manager receives old and new values and performs the write itself,
    // so the field is not assigned here.
    pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 0, pc.certificateIds, val, 0);
  }

  private static final long pcGetjpaId(TrustServiceProviderService pc) {
    if (pc.pcStateManager == null)
    return pc.jpaId;
    int field = pcInheritedFieldCount + 1;
    pc.pcStateManager.accessingField(field);
    return pc.jpaId;
  }

  private static final void pcSetjpaId(TrustServiceProviderService pc, long val) {
    if (pc.pcStateManager == null) {
      pc.jpaId = val;
      return;
    }
    pc.pcStateManager.settingLongField(pc, pcInheritedFieldCount + 1, pc.jpaId, val, 0);
  }

  private static final int pcGetjpaVersion(TrustServiceProviderService pc) {
    if (pc.pcStateManager == null)
    return pc.jpaVersion;
    int field = pcInheritedFieldCount + 2;
    pc.pcStateManager.accessingField(field);
    return pc.jpaVersion;
  }

  private static final void pcSetjpaVersion(TrustServiceProviderService pc, int val) {
    if (pc.pcStateManager == null) {
      pc.jpaVersion = val;
      // Setting the version while unmanaged also marks pcVersionInit, which pcIsDetached treats as
      // a sign of detachment.
      pc.pcVersionInit = true;
      return;
    }
    pc.pcStateManager.settingIntField(pc, pcInheritedFieldCount + 2 , pc.jpaVersion, val, 0);
  }

  private static final String pcGetname(TrustServiceProviderService pc) {
    if (pc.pcStateManager == null)
    return pc.name;
    int field = pcInheritedFieldCount + 3;
    pc.pcStateManager.accessingField(field);
    return pc.name;
  }

  private static final void pcSetname(TrustServiceProviderService pc, String val) {
    if (pc.pcStateManager == null) {
      pc.name = val;
      return;
    }
    pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 3, pc.name, val, 0);
  }

  private static final long pcGetstartingTime(TrustServiceProviderService pc) {
    if (pc.pcStateManager == null)
    return pc.startingTime;
    int field = pcInheritedFieldCount + 4;
    pc.pcStateManager.accessingField(field);
    return pc.startingTime;
  }

  private static final void pcSetstartingTime(TrustServiceProviderService pc, long val) {
    if (pc.pcStateManager == null) {
      pc.startingTime = val;
      return;
    }
    pc.pcStateManager.settingLongField(pc, pcInheritedFieldCount + 4, pc.startingTime, val, 0);
  }

  private static final String pcGetstatus(TrustServiceProviderService pc) {
    if (pc.pcStateManager == null)
    return pc.status;
    int field = pcInheritedFieldCount + 5;
    pc.pcStateManager.accessingField(field);
    return pc.status;
  }

  private static final void pcSetstatus(TrustServiceProviderService pc, String val) {
    if (pc.pcStateManager == null) {
      pc.status = val;
      return;
    }
    pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 5, pc.status, val, 0);
  }

  private static final String pcGettype(TrustServiceProviderService pc) {
    if (pc.pcStateManager == null)
    return pc.type;
    int field = pcInheritedFieldCount + 6;
    pc.pcStateManager.accessingField(field);
    return pc.type;
  }

  private static final void pcSettype(TrustServiceProviderService pc, String val) {
    if (pc.pcStateManager == null) {
      pc.type = val;
      return;
    }
    pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 6, pc.type, val, 0);
  }

  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;
  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;
  // Offset added to each local index to form the global field number passed to the state manager.
  private static int pcInheritedFieldCount;
  // Position in this array is the local index used by every switch, accessor and the stream order.
  private static String[] pcFieldNames = new String[] { "certificateIds", "jpaId", "jpaVersion", "name", "startingTime", "status", "type" };
  static Class listClass;
  static Class stringClass;
  // One type per name in pcFieldNames, by index; class$ lookups are cached in the static Class
  // fields.
  private static Class[] pcFieldTypes = new Class[] { (listClass != null) ? listClass : (listClass = class$("java.util.List")), (Long.TYPE), (Integer.TYPE), (stringClass != null) ? stringClass : (stringClass = class$("java.lang.String")), (Long.TYPE), (stringClass != null) ? stringClass : (stringClass = class$("java.lang.String")), (stringClass != null) ? stringClass : (stringClass = class$("java.lang.String")) };
  // One entry per name in pcFieldNames, by index, handed to PCRegistry with the names and types.
  private static byte[] pcFieldFlags = new byte[] { 5, 26, 21, 26, 26, 26, 26 };
  private static Class pcPCSuperclass;
  static Class serviceClass;
  private transient Object pcDetachedState;
  protected transient boolean pcVersionInit;
  // Null when the instance is unmanaged; every accessor and status method branches on it.
  protected transient StateManager pcStateManager;

  static {
    // Registers field metadata and a template instance at class load, so the no-arg constructor
    // runs during static initialization.
    PCRegistry.register(
        (serviceClass == null) ?
        (serviceClass = class$(
        "com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceProviderService" ))
        : serviceClass,
        pcFieldNames,
        pcFieldTypes,
        pcFieldFlags,
        pcPCSuperclass,
        "TrustServiceProviderService",
        new TrustServiceProviderService());
  }
//BEGIN OPENJPA GENERATED SAFE SERIALIZATION SECTION//

  public Boolean pcIsDetached() {
    // Three-valued: an attached manager answers directly; otherwise detached state other than
    // DESERIALIZED, a non-zero version or an initialized version means TRUE, else null. E.g.
    // version 3 with no manager gives TRUE.
    if (this.pcStateManager != null) {
      if (this.pcStateManager.isDetached())
        return Boolean.TRUE;
      else
        return Boolean.FALSE;
    }
    if ((this.pcGetDetachedState() != null) && (this.pcGetDetachedState() !=
        PersistenceCapable.DESERIALIZED)) {
      return Boolean.TRUE;
    }
    if (this.jpaVersion != 0) {
      return Boolean.TRUE;
    }
    if (this.pcVersionInit == true) {
      return Boolean.TRUE;
    }
    return null;
  }

  public Object pcGetDetachedState() {
    return this.pcDetachedState;
  }

  public void pcSetDetachedState(Object detachedState) {
    this.pcDetachedState = detachedState;
  }

  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {
    // Reads in exactly the order writeExternal writes, so both methods must change together.
    pcReadUnmanaged(in);
    this.pcSetDetachedState(in.readObject());
    this.pcReplaceStateManager((StateManager)in.readObject());
    this.certificateIds = (java.util.List) in.readObject();
    if (this.pcStateManager != null)
      this.pcStateManager.proxyDetachedDeserialized(0);
    this.jpaId = in.readLong();
    this.jpaVersion = in.readInt();
    this.name = (java.lang.String) in.readObject();
    this.startingTime = in.readLong();
    this.status = (java.lang.String) in.readObject();
    this.type = (java.lang.String) in.readObject();
  }

  protected void pcReadUnmanaged(ObjectInput in)
    throws IOException, ClassNotFoundException {}

  public void writeExternal(ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    // If an attached manager writes the detached form itself and returns true, nothing more is
    // written.
    if (this.pcStateManager != null) {
      if (this.pcStateManager.writeDetached(out))
      return;
    }else{
      out.writeObject(this.pcGetDetachedState());
      // Without a manager a null stands in for it, so readExternal's two leading readObject calls
      // still line up.
      out.writeObject(null);
    }
    out.writeObject(this.certificateIds);
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeObject(this.name);
    out.writeLong(this.startingTime);
    out.writeObject(this.status);
    out.writeObject(this.type);
  }

  protected void pcWriteUnmanaged(ObjectOutput out)
    throws IOException {}

  // Turns a missing class into NoClassDefFoundError, so a failed lookup during static
  // initialization stops class loading.
  static Class class$(String cl) {
    try {
      return Class.forName( cl );
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

//END OPENJPA GENERATED SAFE SERIALIZATION SECTION//

}
