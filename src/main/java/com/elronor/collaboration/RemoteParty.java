/*
 * Persists a party that is reached through an ordered list of BusinessProtocol entities, and
 * answers whether it can use CEM or OFTP SCX based only on its default protocol. The list-handling
 * overrides pass the list to Party methods that take it as an argument. The list always comes from
 * pcGetbusinessProtocols, so a managed instance first tells its OpenJPA state manager that the
 * field is being read. The second half implements OpenJPA's PersistenceCapable contract and
 * Externalizable. It maps field indexes after Party's managed fields to the single
 * businessProtocols field, and writes every Party field plus the list in one fixed order that
 * readExternal reads back in the same order.
 */
package com.elronor.collaboration;

import com.elronor.businessprotocols.oftp2.scx.processing.OftpScxManager;
import com.elronor.collaboration.transport.Brick;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.ediintmsg.cem.processing.EdiintCemManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.persistence.ElementDependent;

/**
 * JOINED inheritance keeps the RemoteParty-specific columns in the RemoteParties table, linked to
 * the parent Party row through the OID column.
 */
@Entity
@Table(name = "RemoteParties")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class RemoteParty extends Party implements java.io.Externalizable, org.apache.openjpa.enhance.PersistenceCapable
{
  private static final long serialVersionUID = -4585408079794408191L;

  /**
   * Owned by BusinessProtocol.party. PERSIST and REMOVE cascade to the protocols, and the Sequence
   * order column stores each element's list position, so index-based calls such as
   * getBusinessProtocol(int) and moveBusinessProtocol survive a reload. Read and write this field
   * only through pcGetbusinessProtocols and pcSetbusinessProtocols, so a managed instance reports
   * the access to its state manager.
   */
  @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY, mappedBy="party")
  @OrderColumn(name = "Sequence")
  @ElementDependent(true)
  List<BusinessProtocol> businessProtocols = new LinkedList<BusinessProtocol> ();

  /**
   * Name of the businessProtocols attribute.
   */
  public static final String BUSINESS_PROTOCOLS_ATTR = "businessProtocols";

  /**
   * Name of the businessProtocol attribute.
   */
  public static final String BUSINESS_PROTOCOL_ATTR = "businessProtocol";

  /**
   * Full name of the businessProtocol type attribute.
   */
  public static final String BUSINESS_PROTOCOL_TYPE_ATTR = "businessProtocol.type";

  /**
   * Public no-argument constructor required by many frameworks including
   * persistence frameworks.
   */
  public RemoteParty()
  {
    // The second Party argument carries the broker flag, as the isBroker constructors show; the
    // first is false in all four constructors here.
    super(false, false);
    // this is required by the JPA implementation
  }

  /**
   * Creates an unnamed party with the given broker flag.
   */
  public RemoteParty(boolean isBroker)
  {
    super(false, isBroker);
  }

  public RemoteParty(String partyName)
  {
    super(partyName, false, false);
  }

  /**
   * Creates a named party with the given broker flag; the single-argument name constructor is the
   * same call with the broker flag false.
   */
  public RemoteParty(String partyName, boolean isBroker)
  {
    super(partyName, false, isBroker);
  }


  @Override
  public boolean supportsCem()
  {
    // Passing a null community skips the community check below, so only the remote party's own
    // configuration decides.
    return supportsCem(null);
  }

  @Override
  public boolean supportsCem(LocalParty community)
  {
    boolean supportsCem = false;

    BusinessProtocol bp = getDefaultBusinessProtocol();
    // All of these must hold: the party is complete, a default protocol exists, and
    // EdiintCemManager accepts its type. Only the default protocol is checked, never the others in
    // the list.
    if (isComplete() && (bp != null) && EdiintCemManager.businessProtocolSupportsCem(bp.getType())) {
      if (bp.getExchangePointIfEnabledAndComplete() != null) {
        // With a community, that community also needs an enabled public protocol of the same type.
        // For example, if the default protocol's type has no enabled public counterpart in the
        // community, the result is false even though the remote side is fully set up.
        if ((community == null) || (community.getFirstEnabledPublicBusinessProtocol(bp.getType()) != null)) {
          supportsCem = true;
        }
      }
    }

    return supportsCem;
  }

  @Override
  public boolean supportsOftpScx()
  {
    // Null community: the result depends only on the remote party's own configuration.
    return supportsOftpScx(null);
  }

  @Override
  public boolean supportsOftpScx(LocalParty community)
  {
    boolean supportsOftpScx = false;

    BusinessProtocol bp = getDefaultBusinessProtocol();
    // Same checks as supportsCem, but the protocol type is tested with OftpScxManager instead of
    // EdiintCemManager.
    if (isComplete() && (bp != null) && OftpScxManager.businessProtocolSupportsOftpScx(bp.getType())) {
      if (bp.getExchangePointIfEnabledAndComplete() != null) {
        if ((community == null) || (community.getFirstEnabledPublicBusinessProtocol(bp.getType()) != null)) {
          supportsOftpScx = true;
        }
      }
    }

    return supportsOftpScx;
  }


  @Override
  public Collection<ServerSettings> getServerSettingsReferencedByParty()
  {
    // The TreeSet uses ServerSettingsComparator, so settings the comparator treats as equal are
    // added once. Two protocols pointing at the same server settings therefore yield one entry,
    // and the result comes back in comparator order.
    Set<ServerSettings> serverSettings = new TreeSet<ServerSettings> (new ServerSettingsComparator());
    Collection<BusinessProtocol> protocols = getBusinessProtocols();
    for (BusinessProtocol prot : protocols) {
      ExchangePoint ep = prot.getExchangePoint();
      if (isServerExchangePoint(ep)) {
        ServerSettings settings = getServerSettings(ep);
        // Null settings and global settings are left out, so only party-specific server settings
        // are returned.
        if (settings != null && !settings.isGlobal()) {
          serverSettings.add(settings);
        }
      }
    }
    return serverSettings;
  }

  /**
   * See {@link #getDefaultBusinessProtocol(List)}.
   */
  @Override
  public BusinessProtocol getDefaultBusinessProtocol()
  {
    // Every list override below hands Party the list from pcGetbusinessProtocols rather than the
    // raw field. For a managed instance this reports the field access before the list is used, and
    // the raw field may be null after pcClearFields.
    return super.getDefaultBusinessProtocol(pcGetbusinessProtocols(this));
  }

  /**
   * See {@link #setDefaultBusinessProtocol(List,BusinessProtocol)}.
   */
  @Override
  public void setDefaultBusinessProtocol(BusinessProtocol businessProtocol)
  {
    super.setDefaultBusinessProtocol(pcGetbusinessProtocols(this), businessProtocol);
  }

  /**
   * See {@link #addBusinessProtocol(List,BusinessProtocol,int)}.
   */
  @Override
  public boolean addBusinessProtocol(BusinessProtocol businessProtocol, int index)
  {
    return super.addBusinessProtocol(pcGetbusinessProtocols(this), businessProtocol, index);
  }

  /**
   * See {@link #getBusinessProtocol(List,int)}.
   */
  @Override
  public BusinessProtocol getBusinessProtocol(int index)
  {
    return super.getBusinessProtocol(pcGetbusinessProtocols(this), index);
  }

  /**
   * See {@link #getBusinessProtocol(List,BusinessProtocolId)}.
   */
  @Override
  public BusinessProtocol getBusinessProtocol(BusinessProtocolId businessProtocol)
  {
    return super.getBusinessProtocol(pcGetbusinessProtocols(this), businessProtocol);
  }

  /**
   * See {@link #removeBusinessProtocol(List,BusinessProtocol)}.
   */
  @Override
  public boolean removeBusinessProtocol(BusinessProtocol businessProtocol)
  {
    return super.removeBusinessProtocol(pcGetbusinessProtocols(this), businessProtocol);
  }

  /**
   * See {@link #removeBusinessProtocol(List,BusinessProtocolId,String)}.
   */
  @Override
  public boolean removeBusinessProtocol(BusinessProtocolId businessProtocolId, String userid)
  {
    return super.removeBusinessProtocol(pcGetbusinessProtocols(this), businessProtocolId, userid);
  }

  /**
   * See {@link #moveBusinessProtocol(List,BusinessProtocol,int)}.
   */
  @Override
  public void moveBusinessProtocol(BusinessProtocol businessProtocol, int newIndex)
  {
    super.moveBusinessProtocol(pcGetbusinessProtocols(this), businessProtocol, newIndex);
  }

  /**
   * See {@link #removeAllBusinessProtocols(List)}.
   */
  @Override
  public void removeAllBusinessProtocols()
  {
    super.removeAllBusinessProtocols(pcGetbusinessProtocols(this));
  }

  /**
   * Marks the ExchangePoint of every BusinessProtocol as being during import and then
   * removes all BusinessProtocol elements.
   */
  public void removeRemotePartyBusinessProtocols()
  {
    // Walks the live list (the raw List from the accessor, hence the cast) rather than the
    // read-only view. Each protocol must have a non-null exchange point, or this throws a
    // NullPointerException before anything is removed.
    for (BusinessProtocol businessProtocol : (List<BusinessProtocol>) pcGetbusinessProtocols(this))
    {
      businessProtocol.getExchangePoint().setDuringImport();
    }
    // Must come after the loop: once the protocols are removed, the list no longer holds them, so
    // their exchange points could not be marked.
    removeAllBusinessProtocols();
  }


  @Override
  public Collection<Brick> getBricksReferencedByParty()
  {
    // Copies the protocol references into a new ArrayList so that createBricks works on a separate
    // list rather than on the live persistent one.
    Collection<BusinessProtocol> protocols = new ArrayList< BusinessProtocol >();
    protocols.addAll(getBusinessProtocols());

    return createBricks(protocols);
  }

  /**
   * Get a read only view of the businessProtocol list.
   */
  @Override
  public Collection<BusinessProtocol> getBusinessProtocols()
  {
    // Wraps the live list without copying it, so later add, remove and move calls show through the
    // view. Any attempt to change it through the view throws UnsupportedOperationException, and a
    // null list makes the wrapper call throw a NullPointerException.
    return Collections.unmodifiableCollection(pcGetbusinessProtocols(this));
  }

  


// org.apache.openjpa.enhance.PersistenceCapable implementation


  private static int pcInheritedFieldCount = Party.pcGetManagedFieldCount();
  /**
   * Field names, types and flags are parallel arrays. Position 0 in each describes
   * businessProtocols, matching case 0 in the switch statements below.
   */
  private static java.lang.String[] pcFieldNames = new java.lang.String[] { "businessProtocols" };
  /**
   * Resolves java.util.List on first use and caches it in listClass.
   */
  private static java.lang.Class[] pcFieldTypes = new java.lang.Class[] { RemoteParty.listClass != null ? RemoteParty.listClass : (RemoteParty.listClass = loadClass("java.util.List")) };
  private static byte[] pcFieldFlags = new byte[] { 5 };
  /**
   * Registering Party as the persistent superclass lets OpenJPA chain field indexes: Party's
   * fields come first and this class's field follows them.
   */
  private static java.lang.Class pcPCSuperclass = RemoteParty.partyClass != null ? RemoteParty.partyClass : (RemoteParty.partyClass = loadClass("com.elronor.collaboration.Party"));
  protected transient boolean pcVersionInit;



  

    @Override
  public int pcGetEnhancementContractVersion() {
    return 2;
  }

    /**
     * Cached Class objects, null until loadClass first fills them in; the same pattern applies to
     * listClass and remotePartyClass.
     */
    static Class partyClass;

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the method
   * can be used in static field initializers.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (java.lang.ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }

    static Class listClass;

    static Class remotePartyClass;


  static {
    // Runs during class initialization, after the static field initializers above because they
    // appear earlier in the text, so the metadata arrays are already filled when registered. It
    // also builds one RemoteParty through the no-argument constructor.
    org.apache.openjpa.enhance.PCRegistry.register((remotePartyClass != null ? remotePartyClass : (remotePartyClass = loadClass("com.elronor.collaboration.RemoteParty"))),pcFieldNames,pcFieldTypes,pcFieldFlags,pcPCSuperclass,"RemoteParty",new RemoteParty());
  }

  /**
   * Clears Party's fields first, then sets the list to null; pcNewInstance calls this only when
   * clear is true.
   */
  protected void pcClearFields() {
    super.pcClearFields();
    this.businessProtocols = null;
  }

  /**
   * The new instance starts with an empty LinkedList from its field initializer unless clear is
   * true. It is bound to the given state manager, and its key fields are copied from the object
   * id.
   */
  @Override
  public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, java.lang.Object oid, boolean clear) {
    RemoteParty result = new RemoteParty();
    if (clear) { result.pcClearFields(); }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result; 
  }

  /**
   * Same as the previous method, except no key fields are copied.
   */
  @Override
  public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
    RemoteParty result = new RemoteParty();
    if (clear) { result.pcClearFields(); }
    result.pcStateManager = sm;
    return result; 
  }

  /**
   * This class adds one managed field on top of Party's count; a subclass would use this total as
   * its own inherited offset.
   */
  protected static int pcGetManagedFieldCount() {
    return 1 + Party.pcGetManagedFieldCount();
  }
  
  @Override
  public void pcReplaceField(int index) {
    // Converts the absolute index to a local one. For example, with an inherited count of 32,
    // index 32 becomes 0 (businessProtocols), while index 5 becomes -27 and is passed back to
    // Party as 5.
    index -= pcInheritedFieldCount;
    if (index < 0)  {
      super.pcReplaceField(index + pcInheritedFieldCount); return; 
    }
    switch (index)  {
      // The state manager supplies the new list value, which is stored directly in the field.
      case 0:this.businessProtocols=(List) this.pcStateManager.replaceObjectField(this,index+pcInheritedFieldCount);break;
    default:
      // Any local index other than 0 is rejected, since this class manages a single field.
      throw new java.lang.IllegalArgumentException();}
  }

  @Override
  public void pcReplaceFields(int[] fields) {
    for (int index=0;index<fields.length;index++) pcReplaceField(fields[index]);
  }

  @Override
  public void pcProvideField(int index) {
    // Uses the same index shift as pcReplaceField, but hands the current field value to the state
    // manager instead of taking a new one.
    index -= pcInheritedFieldCount;
    if (index < 0)  {
      super.pcProvideField(index + pcInheritedFieldCount); return;
    }
    switch (index)  {
      case 0:this.pcStateManager.providedObjectField(this,index+pcInheritedFieldCount,(Object)businessProtocols);break;
    default:
      throw new java.lang.IllegalArgumentException();}
  }

  @Override
  public void pcProvideFields(int[] fields) {
    for (int index=0;index<fields.length;index++) pcProvideField(fields[index]);
  }

  protected void pcCopyField(RemoteParty source, int index) {
    index -= pcInheritedFieldCount;
    if (index < 0) {
      super.pcCopyField(source, index + pcInheritedFieldCount); return;
    }
    switch (index) {
            // Copies the list reference, not its elements, so both instances share the same list
            // object afterwards.
            case 0:this.businessProtocols=(List) source.businessProtocols;break;
      default:
        throw new java.lang.IllegalArgumentException();}
  }

  @Override
  public void pcCopyFields(Object other, int[] fields) {
    RemoteParty o=(RemoteParty)other;
    // Both instances must share one state manager, and it must be non-null. A different manager
    // throws IllegalArgumentException; an unmanaged instance throws IllegalStateException.
    if (o.pcStateManager != this.pcStateManager) throw new java.lang.IllegalArgumentException();
    if (this.pcStateManager == null) throw new java.lang.IllegalStateException();
    for (int index=0;index<fields.length;index++) pcCopyField(o,fields[index]);
  }

  private static final List pcGetbusinessProtocols(RemoteParty instance) {
    // Unmanaged instances read the field directly. Managed ones first report the absolute field
    // index through accessingField, then return whatever the field holds at that point.
    if (instance.pcStateManager == null) return instance.businessProtocols;
    int i = pcInheritedFieldCount + 0;
    instance.pcStateManager.accessingField(i);
    return instance.businessProtocols;
  }

  private static final void pcSetbusinessProtocols(RemoteParty instance, List val) {
    // Unmanaged instances are assigned directly. For managed ones this method does not assign the
    // field itself; it passes the old and new values to settingObjectField.
    if (instance.pcStateManager == null) { instance.businessProtocols=val; return; }
        instance.pcStateManager.settingObjectField(instance,pcInheritedFieldCount+0,instance.businessProtocols,val,0);
  }

// External Serialization Methods 

  public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
    // Unmanaged data is read first and the two state objects next, in the same order writeExternal
    // writes them. The rest of the reads must match the write order field by field.
    pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
    // For an unmanaged writer the second object was written as null, so the state manager is
    // replaced with null.
    pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)in.readObject());
        this.aliases=(java.util.List)in.readObject();
    // After each collection-valued field is restored, the state manager, if present, is told the
    // absolute index of that field. Fields such as contact and certificateBag get no such call
    // here.
    if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(0);
        this.attributes=(java.util.List)in.readObject();
    if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(1);
        this.authorizationParties=(java.util.Set)in.readObject();
    if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(2);
        this.categories=(java.util.Set)in.readObject();
    if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(3);
        this.certificateBag=(com.elronor.crossworks.certmgmt.certificatebag.CertificateBag)in.readObject();
        this.certificateRefs=(java.util.Set)in.readObject();
    if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(5);
        this.className=(java.lang.String)in.readObject();
        this.cloneable=in.readBoolean();
        this.contact=(com.elronor.collaboration.Contact)in.readObject();
        this.contacts=(java.util.Set)in.readObject();
    if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(9);
        this.countryCode=(java.lang.String)in.readObject();
        this.defaultBusinessProtocolName=(java.lang.String)in.readObject();
        this.defaultEncryptionCertId=(java.lang.String)in.readObject();
        this.defaultPedigreeSigningCertId=(java.lang.String)in.readObject();
        this.defaultPgpCertId=(java.lang.String)in.readObject();
        this.defaultRoutingIdName=(java.lang.String)in.readObject();
        this.defaultSigningCertId=(java.lang.String)in.readObject();
        this.defaultSslCertId=(java.lang.String)in.readObject();
        this.ebicsReference=(com.elronor.collaboration.EBICSReference)in.readObject();
        this.enabled=in.readBoolean();
        this.id=(com.elronor.collaboration.PartyId)in.readObject();
    if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(20);
        this.isBroker=in.readBoolean();
        this.isLocal=in.readBoolean();
        this.isPeer=in.readBoolean();
        this.jpaId=in.readLong();
        this.jpaVersion=in.readInt();
        this.lastModified=in.readLong();
        this.notes=(java.lang.String)in.readObject();
        this.partyName=(java.lang.String)in.readObject();
        this.partyNameLowercased=(java.lang.String)in.readObject();
        this.pgpCertificateRefs=(java.util.Set)in.readObject();
    if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(30);
        this.publicKeyRefs=(java.util.Set)in.readObject();
    if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(31);
        // The list is read last and reported as absolute index 32, because writeExternal also
        // writes it last.
        this.businessProtocols=(java.util.List)in.readObject();
    if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(32);
  }

  protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }

  public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
    pcWriteUnmanaged(out);
    // When managed, the state manager may write the whole detached form itself; if writeDetached
    // returns true, nothing more is written here. When unmanaged, the detached state and a null
    // state manager are written first, which readExternal reads back in that order.
    if(pcStateManager!=null){ if (pcStateManager.writeDetached(out))return;}else {
       out.writeObject(pcGetDetachedState());out.writeObject(null);
    }
    // Party's fields follow in a fixed order, with businessProtocols last; any change here must be
    // matched in readExternal.
    out.writeObject(this.aliases);
    out.writeObject(this.attributes);
    out.writeObject(this.authorizationParties);
    out.writeObject(this.categories);
    out.writeObject(this.certificateBag);
    out.writeObject(this.certificateRefs);
    out.writeObject(this.className);
    out.writeBoolean(this.cloneable);
    out.writeObject(this.contact);
    out.writeObject(this.contacts);
    out.writeObject(this.countryCode);
    out.writeObject(this.defaultBusinessProtocolName);
    out.writeObject(this.defaultEncryptionCertId);
    out.writeObject(this.defaultPedigreeSigningCertId);
    out.writeObject(this.defaultPgpCertId);
    out.writeObject(this.defaultRoutingIdName);
    out.writeObject(this.defaultSigningCertId);
    out.writeObject(this.defaultSslCertId);
    out.writeObject(this.ebicsReference);
    out.writeBoolean(this.enabled);
    out.writeObject(this.id);
    out.writeBoolean(this.isBroker);
    out.writeBoolean(this.isLocal);
    out.writeBoolean(this.isPeer);
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeLong(this.lastModified);
    out.writeObject(this.notes);
    out.writeObject(this.partyName);
    out.writeObject(this.partyNameLowercased);
    out.writeObject(this.pgpCertificateRefs);
    out.writeObject(this.publicKeyRefs);
    out.writeObject(this.businessProtocols);
  }

  protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
    // Delegates to Party; this class adds no unmanaged data of its own.
    super.pcWriteUnmanaged(out);
  }

}
