/*
 * Persistent entity holding one named output setting for document agreements: flags for
 * enveloping, outbound agreements, delivery exchange and transport receiver overrides, an ordered
 * list of AgreementInfo children, and a sender role that setRoleIfValid limits to Customer or
 * Supplier. Every public accessor goes through a private static pc getter or setter. That helper
 * reads or writes the field directly when no StateManager is attached, and otherwise tells the
 * StateManager, so OpenJPA can load lazy fields and track changes. The StateManager in turn pushes
 * and pulls values through pcReplaceField and pcProvideField, using a local index fixed by the
 * order of pcFieldNames. The static block registers names, types and flags with PCRegistry, and
 * readExternal and writeExternal move the same twelve fields in that same order, so a field change
 * must be made in all of these places alike.
 */
package com.elronor.collaboration.agreements;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@Table(name="DocumentAgreementOutputs")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL","UWF_UNWRITTEN_FIELD"},
                  justification="these are OpenJpa findbug errors")
public class DocumentAgreementOutput extends AbstractPersistableObject implements Copyable, PersistenceCapable,
        Externalizable
{
  //---------------------------------------
  // OpenJPA enchancement values
  //---------------------------------------

  @Id
  @Column(name="OID")
  @GeneratedValue
  private long jpaId;

  // Optimistic-lock counter. It stays 0 until a value is loaded or set, and pcIsDetached treats a
  // nonzero value as a sign of a detached instance.
  @Version
  @Column(name="JdoVersion")
  private int jpaVersion;


  //---------------------------------------
  // Object values
  //---------------------------------------

  @Column(name="Name")
  private String name;

  @Column(name="SpecifyDeliveryExchange")
  private boolean specifyDeliveryExchange;

  // Lazy one-to-one: with a StateManager attached, reads go through accessingField so the exchange
  // point can be loaded on first access. Persisting this object also persists a new exchange
  // point, but only PERSIST is cascaded, so removing this object does not remove it.
  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
@JoinColumn(name="ExchangePointOID")
  private ExchangePoint deliveryExchange;

  @Column(name="EnableOutboundAgreements")
  private boolean enableOutboundAgreements;

  @Column(name="UseEnvelopingProfile")
  private boolean useEnvelopingProfile;

  // One-to-many whose foreign key OwningComponentOID lives in the child rows and may not be null,
  // so a child row cannot be stored without an owner. Sequence keeps list order in the database.
  // Persist and remove cascade to the children, and ElementDependent makes OpenJPA treat each
  // element as owned, deleting it once it is dropped from this list.
  @JoinColumn(name="OwningComponentOID",nullable=false)
  @OneToMany(cascade={CascadeType.PERSIST,
                      CascadeType.REMOVE},fetch= FetchType.LAZY)
@OrderColumn(name="Sequence")
@ElementDependent(true)
  private List<AgreementInfo> outboundAgreements;

  @Column(name="OverrideTransportReceiver")
  private boolean overrideTransportReceiver;

  // Same lazy, persist-only cascade as the delivery exchange; it is held regardless of whether
  // overrideTransportReceiver is set.
  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
@JoinColumn(name="TransportReceiverOID")
  private Party transportReceiver;

  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
@JoinColumn(name="TransportReceiverRoutingIdOID")
  private RoutingId transportReceiverRoutingId;

  // Starts as Customer for new objects, but pcClearFields and setSenderVdaRole can leave it null.
  // getSenderVdaRole maps null back to Customer, while toString and copyInto use the raw value.
  @Column(name = "SenderVdaRole")
  private String senderVdaRole = "Customer";

  // Values accepted by setRoleIfValid, compared with equals, so case and surrounding spaces
  // matter; the array is also printed in its exception message.
  private static final String[] VALID_ROLES =
      new String[] { "Customer", "Supplier" };

  //---------------------------------------
  // Constructors
  //---------------------------------------

  public DocumentAgreementOutput()
  {
    super();
    // Every instance built through these constructors starts with an empty, non-null list, so add
    // and clear work before the entity is persisted; pcNewInstance with clear set nulls it again.
    outboundAgreements = new ArrayList<AgreementInfo>();
  }

  public DocumentAgreementOutput(String name)
  {
    this();
    this.name = name;
  }

  public DocumentAgreementOutput(String name,
                                 boolean useEnvelopingProfile,
                                 boolean specifyDeliveryExchange,
                                 ExchangePoint deliveryExchange)
  {
    // Outbound agreements stay disabled and the transport receiver is not overridden; those flags
    // keep their false default.
    this(name);
    this.specifyDeliveryExchange = specifyDeliveryExchange;
    this.deliveryExchange = deliveryExchange;
    this.useEnvelopingProfile = useEnvelopingProfile;
  }

  //---------------------------------------
  // Getter and Setter Methods
  //---------------------------------------

  public long getJpaId() { return pcGetjpaId(this); }

  public int getJpaVersion() { return pcGetjpaVersion(this); }

  public String getName()
  {
    return pcGetname(this);
  }

  public void setName( String name )
  {
    pcSetname(this, name);
  }

  public boolean isUseEnvelopingProfile()
  {
    return pcGetuseEnvelopingProfile(this);
  }

  public void setUseEnvelopingProfile( boolean useEnvelopingProfile )
  {
    pcSetuseEnvelopingProfile(this, useEnvelopingProfile);
  }

  public boolean isEnableOutboundAgreements()
  {
    return pcGetenableOutboundAgreements(this);
  }

  public void setEnableOutboundAgreements( boolean enableOutboundAgreements )
  {
    pcSetenableOutboundAgreements(this, enableOutboundAgreements);
  }

  public boolean isSpecifyDeliveryExchange()
  {
    return pcGetspecifyDeliveryExchange(this);
  }

  public void setSpecifyDeliveryExchange( boolean specifyDeliveryExchange )
  {
    pcSetspecifyDeliveryExchange(this, specifyDeliveryExchange);
  }

  public ExchangePoint getDeliveryExchange()
  {
    return pcGetdeliveryExchange(this);
  }

  public void setDeliveryExchange( ExchangePoint deliveryExchange )
  {
    pcSetdeliveryExchange(this, deliveryExchange);
  }

  // Returns the empty string rather than null when no exchange point is set. The getter runs
  // twice, and each call notifies the StateManager when one is attached.
  public String getDeliveryExchangeOverrideId()
  {
    return pcGetdeliveryExchange(this) != null ? pcGetdeliveryExchange(this).getObjectIdAsString() : "";
  }

  public List<AgreementInfo> getOutboundAgreements()
  {
    return pcGetoutboundAgreements(this);
  }

  // Appends at the end, which becomes the highest Sequence position. Duplicates are not checked,
  // and the result is whatever the list's add returns.
  public boolean addOutboundAgreement( AgreementInfo agreementInfo )
  {
    return pcGetoutboundAgreements(this).add( agreementInfo );
  }

  public void clearOutboundAgreements()
  {
    // Removing through the iterator is what lets the loop shrink the list while walking it;
    // calling the list's own remove inside the loop would make the next iter.next() fail with
    // ConcurrentModificationException.
    Iterator<AgreementInfo> iter = pcGetoutboundAgreements(this).iterator();
    while ( iter.hasNext() )
    {
      AgreementInfo agreementInfo = iter.next();
      iter.remove();
      // Each element is taken out of the list before its own remove is called, so each
      // AgreementInfo is handled once and the list ends empty.
      agreementInfo.remove();
    }
  }

  public void removeOutboundAgreement( AgreementInfo agreementInfo )
  {
    // The entry is taken out of the list first, then the entity is deleted through the entity
    // manager from PersistenceUtil.currentEntityManager, so that manager must be available.
    // List.remove drops only the first equal entry.
    pcGetoutboundAgreements(this).remove( agreementInfo );
    PersistenceUtil.currentEntityManager().remove( agreementInfo );
  }

  public boolean isOverrideTransportReceiver()
  {
    return pcGetoverrideTransportReceiver(this);
  }

  public void setOverrideTransportReceiver( boolean overrideTransportReceiver )
  {
    pcSetoverrideTransportReceiver(this, overrideTransportReceiver);
  }

  public Party getTransportReceiver()
  {
    return pcGettransportReceiver(this);
  }

  public void setTransportReceiver( Party transportReceiver )
  {
    pcSettransportReceiver(this, transportReceiver);
  }

  public RoutingId getTransportReceiverRoutingId()
  {
    return pcGettransportReceiverRoutingId(this);
  }

  public void setTransportReceiverRoutingId( RoutingId transportReceiverRoutingId )
  {
    pcSettransportReceiverRoutingId(this, transportReceiverRoutingId);
  }

  public String getSenderVdaRole()
  {
    // Maps a null stored role to Customer, so this getter never returns null; an empty string or
    // any other value set through setSenderVdaRole is returned unchanged.
    return ( pcGetsenderVdaRole(this) == null ) ? "Customer" : pcGetsenderVdaRole(this);
  }

  public void setSenderVdaRole(String senderVdaRole)
  {
    // Stores the value without checking it against VALID_ROLES; setRoleIfValid is the checked
    // path.
    pcSetsenderVdaRole(this, senderVdaRole);
  }

  /**
   * Sets the VDA user type for this document agreement output.  It must be an exact match
   * of either "Customer" or "Supplier" (case-sensitive).  A null or empty value sets "Customer".
   *
   * @param newRole the value to validate and set (allowed to be null)
   * @throws IllegalArgumentException if newRole is non-empty but not an exact match of Customer
   * or Supplier.
   */
  public void setRoleIfValid(String newRole)
  {
    // Both null and the empty string fall back to the default instead of failing.
    if (StringUtil.isNullOrEmpty(newRole))
    {
      pcSetsenderVdaRole(this, "Customer");
      return;
    }
    // Linear scan over the two roles. For example "supplier" matches neither, so the method throws
    // with the message Illegal VDA role 'supplier' (must be one of: [Customer, Supplier]).
    for (String validRole : VALID_ROLES)
    {
      if (validRole.equals(newRole))
      {
        pcSetsenderVdaRole(this, newRole);
        return;
      }
    }
    throw new IllegalArgumentException(String.format(
        "Illegal VDA role '%s' (must be one of: %s)", newRole, Arrays.toString(VALID_ROLES)));
  }

  //---------------------------------------
  // Public Methods
  //---------------------------------------

  // ----------------------------------
  // Implements the Copyable interface
  // ----------------------------------

  @Override
  public Object copy()
  {
    // The copy starts from the no-arg constructor, so it has an empty list and no id or version
    // before copyInto fills it.
    Object theCopy = new DocumentAgreementOutput();
    copyInto(theCopy);
    return theCopy;
  }

  @Override
  public void copyInto(Object destination)
  {
    // A null destination is silently ignored; any object that is not a DocumentAgreementOutput
    // fails the cast below with ClassCastException.
    if (destination == null)
    {
      return;
    }
    DocumentAgreementOutput theCopy = (DocumentAgreementOutput) destination;

    // Fields are copied by assignment, so the copy shares the same ExchangePoint, Party and
    // RoutingId objects with this one. jpaId and jpaVersion are not copied, so the destination
    // keeps its own identity and version.
    pcSetname( theCopy, pcGetname(this) );
    pcSetspecifyDeliveryExchange( theCopy, pcGetspecifyDeliveryExchange(this) );
    pcSetdeliveryExchange( theCopy, pcGetdeliveryExchange(this) );
    pcSetoverrideTransportReceiver( theCopy, pcGetoverrideTransportReceiver(this) );
    pcSettransportReceiver( theCopy, pcGettransportReceiver(this) );
    pcSettransportReceiverRoutingId( theCopy, pcGettransportReceiverRoutingId(this) );
    pcSetuseEnvelopingProfile(theCopy, pcGetuseEnvelopingProfile(this));
    pcSetenableOutboundAgreements(theCopy, pcGetenableOutboundAgreements(this));
    pcSetsenderVdaRole(theCopy, pcGetsenderVdaRole(this));

    // Now add the outbound list
    for ( AgreementInfo agreementInfo : (List<AgreementInfo>) pcGetoutboundAgreements(this) )
    {
      // Each agreement is duplicated through its own copy method and appended, so children are not
      // shared. Entries already in the destination list are kept, and the copies are added after
      // them.
      theCopy.addOutboundAgreement((AgreementInfo)agreementInfo.copy());
    }

  }

  public String toString()
  {
    // Every value is read through the pc getters, so with a StateManager attached, printing can
    // trigger loading of the lazy relations.
    StringBuilder result = new StringBuilder();
    result.append(" Document Agreement Output ");
    result.append("Name:").append(pcGetname(this));
    result.append(" Specify Delivery Exchange:").append(pcGetspecifyDeliveryExchange(this));
    // Null references print as NONE, while a null name prints as the text null.
    result.append(" Delivery Exchange:").append( pcGetdeliveryExchange(this) == null ? "NONE" :  pcGetdeliveryExchange(this).toString());
    result.append(" Override transport receiver:").append(pcGetoverrideTransportReceiver(this));
    result.append(" Transport receiver:").append( pcGettransportReceiver(this) == null ? "NONE" :  pcGettransportReceiver(this).toString());
    result.append(" Transport receiver routing ID:").append( pcGettransportReceiverRoutingId(this) == null ? "NONE" :  pcGettransportReceiverRoutingId(this).toString());
    result.append(" Enable Outbound Agreements:").append(pcGetenableOutboundAgreements(this));
    result.append(" Use Enveloping Profile:").append(pcGetuseEnvelopingProfile(this));
    result.append(" SenderVdaRole:").append(pcGetsenderVdaRole(this));

    result.append(" Outbound Agreements:");
    // An empty list prints NONE; otherwise each agreement's toString is appended directly, with no
    // separator between entries.
    if ( pcGetoutboundAgreements(this).size() == 0 )
    {
        result.append("NONE");
    }
    for ( AgreementInfo agreementInfo : (List<AgreementInfo>) pcGetoutboundAgreements(this) )
    {
        result.append(agreementInfo.toString());
    }
    return result.toString();
  }

  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }
  //---------------------------------------
  // Protected and Private Methods
  //---------------------------------------
  private static int pcInheritedFieldCount;


  //---------------------------------------
  // OpenJPA Enhanced Code
  //---------------------------------------
  static  Class exchangePointClass;
  // These Class caches are declared before pcFieldTypes so its initializer can fill each one on
  // first use and reuse it, as the String entry does for both name and senderVdaRole.
  static  Class stringClass;
  static  Class listClass;
  static  Class partyClass;
  static  Class routingIdClass;
  static  Class documentAgreementOutputClass;

  // Per-field flag bytes handed to PCRegistry; position i describes the same field as
  // pcFieldNames[i] and pcFieldTypes[i].
  private static  byte[] pcFieldFlags = {21, 26, 26, 21, 26, 5, 26, 26, 26, 21, 21, 26};
  // This order fixes each field's local index, from 0 for deliveryExchange to 11 for
  // useEnvelopingProfile. The switch cases, the constants in the pc accessors and the read and
  // write order of externalization all follow it.
  private static  String[] pcFieldNames = {"deliveryExchange","enableOutboundAgreements","jpaId","jpaVersion","name","outboundAgreements","overrideTransportReceiver","senderVdaRole","specifyDeliveryExchange","transportReceiver","transportReceiverRoutingId","useEnvelopingProfile"};
  // Primitive fields use the TYPE constants; reference types are resolved by name through
  // classForName, which fills the cache fields above.
  private static  Class[] pcFieldTypes = {exchangePointClass != null ? exchangePointClass : (exchangePointClass = classForName("com.elronor.collaboration.transport.ExchangePoint")),Boolean.TYPE,Long.TYPE,Integer.TYPE,stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),listClass != null ? listClass : (listClass = classForName("java.util.List")),Boolean.TYPE,stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),Boolean.TYPE,partyClass != null ? partyClass : (partyClass = classForName("com.elronor.collaboration.Party")),routingIdClass != null ? routingIdClass : (routingIdClass = classForName("com.elronor.collaboration.RoutingId")),Boolean.TYPE};
  // Never assigned, so it is null when passed to PCRegistry as the persistent superclass.
  private static  Class pcPCSuperclass;

  static {
    // Static initializers run in textual order, so this runs after the arrays above are built. It
    // registers them together with a fresh instance made by the no-arg constructor.
    PCRegistry.register(documentAgreementOutputClass != null ? documentAgreementOutputClass : (documentAgreementOutputClass = classForName("com.elronor.collaboration.agreements.DocumentAgreementOutput")),
      pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "DocumentAgreementOutput", new DocumentAgreementOutput());
  }

    // Turns a missing class into NoClassDefFoundError, an Error, so the static initializers can
    // call it without handling a checked exception; a failure there aborts class initialization.
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // Resets every managed field to its Java default, including the list and senderVdaRole that
    // construction had set, so a state manager can then fill fields one by one.
    protected void pcClearFields() {
        deliveryExchange = null;
        enableOutboundAgreements = false;
        jpaId = 0L;
        jpaVersion = 0;
        name = null;
        outboundAgreements = null;
        overrideTransportReceiver = false;
        senderVdaRole = null;
        specifyDeliveryExchange = false;
        transportReceiver = null;
        transportReceiverRoutingId = null;
        useEnvelopingProfile = false;
    }

    // Builds an instance tied to the given StateManager; with clear set, the constructor defaults
    // are wiped first. The object id must be a LongId, and its value becomes jpaId.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        DocumentAgreementOutput result = new DocumentAgreementOutput();
        if (clear) {
            result.pcClearFields();
        }
        // Assigned directly rather than through pcReplaceStateManager because the new instance has
        // no earlier manager to consult.
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return (PersistenceCapable) result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        DocumentAgreementOutput result = new DocumentAgreementOutput();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return (PersistenceCapable) result;
    }

    // Must equal the number of names in pcFieldNames and the cases handled by the switches below.
    protected static int pcGetManagedFieldCount() {
        return 12;
    }

    public void pcReplaceField(int index) {
        // pcInheritedFieldCount is never assigned, so it stays 0 and absolute index equals local
        // index; for example index 5 selects outboundAgreements. Negative results and values above
        // 11 both throw IllegalArgumentException.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
            case 0:
                // Each case pulls the value from the StateManager and assigns the field directly,
                // without going through the pc setters, so nothing is reported back as a change.
                deliveryExchange = ((ExchangePoint) pcStateManager.replaceObjectField(this, index));
                return;
            case 1:
                enableOutboundAgreements = pcStateManager.replaceBooleanField(this, index);
                return;
            case 2:
                jpaId = pcStateManager.replaceLongField(this, index);
                return;
            case 3:
                jpaVersion = pcStateManager.replaceIntField(this, index);
                // Records that a version was supplied even when its value is 0; pcIsDetached
                // relies on this flag.
                pcVersionInit = true;
                return;
            case 4:
                name = pcStateManager.replaceStringField(this, index);
                return;
            case 5:
                outboundAgreements = ((List) pcStateManager.replaceObjectField(this, index));
                return;
            case 6:
                overrideTransportReceiver = pcStateManager.replaceBooleanField(this, index);
                return;
            case 7:
                senderVdaRole = pcStateManager.replaceStringField(this, index);
                return;
            case 8:
                specifyDeliveryExchange = pcStateManager.replaceBooleanField(this, index);
                return;
            case 9:
                transportReceiver = ((Party) pcStateManager.replaceObjectField(this, index));
                return;
            case 10:
                transportReceiverRoutingId = ((RoutingId) pcStateManager.replaceObjectField(this, index));
                return;
            case 11:
                useEnvelopingProfile = pcStateManager.replaceBooleanField(this, index);
                return;
        }
        throw new IllegalArgumentException();
    }

    // Processes indexes in the given order and stops at the first invalid one, leaving earlier
    // fields already replaced.
    public void pcReplaceFields(int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            pcReplaceField(indexes[i]);
        }
    }

    // The reverse of pcReplaceField: hands the current raw field value to the StateManager without
    // calling accessingField.
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
            case 0:
                pcStateManager.providedObjectField(this, index, deliveryExchange);
                return;
            case 1:
                pcStateManager.providedBooleanField(this, index, enableOutboundAgreements);
                return;
            case 2:
                pcStateManager.providedLongField(this, index, jpaId);
                return;
            case 3:
                pcStateManager.providedIntField(this, index, jpaVersion);
                return;
            case 4:
                pcStateManager.providedStringField(this, index, name);
                return;
            case 5:
                pcStateManager.providedObjectField(this, index, outboundAgreements);
                return;
            case 6:
                pcStateManager.providedBooleanField(this, index, overrideTransportReceiver);
                return;
            case 7:
                pcStateManager.providedStringField(this, index, senderVdaRole);
                return;
            case 8:
                pcStateManager.providedBooleanField(this, index, specifyDeliveryExchange);
                return;
            case 9:
                pcStateManager.providedObjectField(this, index, transportReceiver);
                return;
            case 10:
                pcStateManager.providedObjectField(this, index, transportReceiverRoutingId);
                return;
            case 11:
                pcStateManager.providedBooleanField(this, index, useEnvelopingProfile);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            pcProvideField(indexes[i]);
        }
    }

    // Copies raw field values from another instance with no StateManager notification; object
    // fields, including the outboundAgreements list, end up shared by reference.
    protected void pcCopyField(DocumentAgreementOutput objPC, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
            case 0:
                deliveryExchange = objPC.deliveryExchange;
                return;
            case 1:
                enableOutboundAgreements = objPC.enableOutboundAgreements;
                return;
            case 2:
                jpaId = objPC.jpaId;
                return;
            case 3:
                jpaVersion = objPC.jpaVersion;
                return;
            case 4:
                name = objPC.name;
                return;
            case 5:
                outboundAgreements = objPC.outboundAgreements;
                return;
            case 6:
                overrideTransportReceiver = objPC.overrideTransportReceiver;
                return;
            case 7:
                senderVdaRole = objPC.senderVdaRole;
                return;
            case 8:
                specifyDeliveryExchange = objPC.specifyDeliveryExchange;
                return;
            case 9:
                transportReceiver = objPC.transportReceiver;
                return;
            case 10:
                transportReceiverRoutingId = objPC.transportReceiverRoutingId;
                return;
            case 11:
                useEnvelopingProfile = objPC.useEnvelopingProfile;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object fromObject, int[] indexes) {
        DocumentAgreementOutput objPC = (DocumentAgreementOutput) fromObject;
        // The mismatch check comes first, so two unmanaged instances pass it and then fail the
        // null check with IllegalStateException; copying works only between instances of the same
        // manager.
        if (objPC.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < indexes.length; i++) {
            pcCopyField(objPC, indexes[i]);
        }
    }

    // This and the status queries below answer from the StateManager when one is attached, and
    // otherwise return null, false, or do nothing.
    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        StateManager sm = pcStateManager;
        // RedefinitionHelper runs its dirty check on the manager before isDirty is read, so the
        // answer covers changes not yet reported.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        if (pcStateManager == null) {
            // Unmanaged instances report their own jpaVersion boxed as an Integer.
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    public synchronized void pcReplaceStateManager(StateManager sm)
            throws SecurityException {
        // An existing manager decides the replacement and returns the manager to keep; sm is
        // installed directly only when none is attached. Synchronization keeps two replacements on
        // one instance from interleaving.
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
            return;
        }
        pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        // Both overloads throw InternalException unconditionally, so copying key fields into an
        // existing id is not supported here; ids come from pcNewObjectIdInstance.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        // The id must be a LongId; its value is stored into local field 2, jpaId, through the
        // consumer rather than set on this object.
        LongId id = (LongId) oid;
        fc.storeLongField(2 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId id = (LongId) oid;
        // Sets jpaId directly, without the StateManager; pcNewInstance calls this right after
        // attaching the manager.
        jpaId = id.getId();
    }

    public Object pcNewObjectIdInstance(Object o) {
        // Builds a LongId from its string form; o must be a String or the cast throws
        // ClassCastException.
        return new LongId(documentAgreementOutputClass != null ? documentAgreementOutputClass : (documentAgreementOutputClass = classForName("com.elronor.collaboration.agreements.DocumentAgreementOutput")), (String) o);
    }

    public Object pcNewObjectIdInstance() {
        // Wraps the current raw jpaId, which is 0 until an id is assigned or loaded.
        return new LongId(documentAgreementOutputClass != null ? documentAgreementOutputClass : (documentAgreementOutputClass = classForName("com.elronor.collaboration.agreements.DocumentAgreementOutput")), jpaId);
    }

    // Pattern shared by every field getter: unmanaged reads return the field directly; managed
    // reads first call accessingField with the absolute index so the manager can load the value,
    // then return the field.
    private static final ExchangePoint pcGetdeliveryExchange(DocumentAgreementOutput objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.deliveryExchange;
        }
        objPC.pcStateManager.accessingField(0 + pcInheritedFieldCount);
        return objPC.deliveryExchange;
    }

    private static final void pcSetdeliveryExchange(DocumentAgreementOutput objPC, ExchangePoint val) {
        if (objPC.pcStateManager == null) {
            objPC.deliveryExchange = val;
            return;
        }
        // Managed writes do not assign the field here; the manager receives the old and new values
        // and decides how the field is stored and the change recorded.
        objPC.pcStateManager.settingObjectField(objPC, 0 + pcInheritedFieldCount, objPC.deliveryExchange, val, 0);
    }

    private static final boolean pcGetenableOutboundAgreements(DocumentAgreementOutput objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.enableOutboundAgreements;
        }
        objPC.pcStateManager.accessingField(1 + pcInheritedFieldCount);
        return objPC.enableOutboundAgreements;
    }

    private static final void pcSetenableOutboundAgreements(DocumentAgreementOutput objPC, boolean val) {
        if (objPC.pcStateManager == null) {
            objPC.enableOutboundAgreements = val;
            return;
        }
        objPC.pcStateManager.settingBooleanField(objPC, 1 + pcInheritedFieldCount, objPC.enableOutboundAgreements, val, 0);
    }

    private static final long pcGetjpaId(DocumentAgreementOutput objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.jpaId;
        }
        objPC.pcStateManager.accessingField(2 + pcInheritedFieldCount);
        return objPC.jpaId;
    }

    private static final void pcSetjpaId(DocumentAgreementOutput objPC, long val) {
        if (objPC.pcStateManager == null) {
            objPC.jpaId = val;
            return;
        }
        objPC.pcStateManager.settingLongField(objPC, 2 + pcInheritedFieldCount, objPC.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(DocumentAgreementOutput objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.jpaVersion;
        }
        objPC.pcStateManager.accessingField(3 + pcInheritedFieldCount);
        return objPC.jpaVersion;
    }

    private static final void pcSetjpaVersion(DocumentAgreementOutput objPC, int val) {
        if (objPC.pcStateManager == null) {
            objPC.jpaVersion = val;
            // The unmanaged version setter also marks pcVersionInit, matching case 3 of
            // pcReplaceField.
            objPC.pcVersionInit = true;
            return;
        }
        objPC.pcStateManager.settingIntField(objPC, 3 + pcInheritedFieldCount, objPC.jpaVersion, val, 0);
    }

    private static final String pcGetname(DocumentAgreementOutput objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.name;
        }
        objPC.pcStateManager.accessingField(4 + pcInheritedFieldCount);
        return objPC.name;
    }

    private static final void pcSetname(DocumentAgreementOutput objPC, String val) {
        if (objPC.pcStateManager == null) {
            objPC.name = val;
            return;
        }
        objPC.pcStateManager.settingStringField(objPC, 4 + pcInheritedFieldCount, objPC.name, val, 0);
    }

    private static final List pcGetoutboundAgreements(DocumentAgreementOutput objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.outboundAgreements;
        }
        objPC.pcStateManager.accessingField(5 + pcInheritedFieldCount);
        return objPC.outboundAgreements;
    }

    private static final void pcSetoutboundAgreements(DocumentAgreementOutput objPC, List val) {
        if (objPC.pcStateManager == null) {
            objPC.outboundAgreements = val;
            return;
        }
        objPC.pcStateManager.settingObjectField(objPC, 5 + pcInheritedFieldCount, objPC.outboundAgreements, val, 0);
    }

    private static final boolean pcGetoverrideTransportReceiver(DocumentAgreementOutput objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.overrideTransportReceiver;
        }
        objPC.pcStateManager.accessingField(6 + pcInheritedFieldCount);
        return objPC.overrideTransportReceiver;
    }

    private static final void pcSetoverrideTransportReceiver(DocumentAgreementOutput objPC, boolean val) {
        if (objPC.pcStateManager == null) {
            objPC.overrideTransportReceiver = val;
            return;
        }
        objPC.pcStateManager.settingBooleanField(objPC, 6 + pcInheritedFieldCount, objPC.overrideTransportReceiver, val, 0);
    }

    private static final String pcGetsenderVdaRole(DocumentAgreementOutput objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.senderVdaRole;
        }
        objPC.pcStateManager.accessingField(7 + pcInheritedFieldCount);
        return objPC.senderVdaRole;
    }

    private static final void pcSetsenderVdaRole(DocumentAgreementOutput objPC, String val) {
        if (objPC.pcStateManager == null) {
            objPC.senderVdaRole = val;
            return;
        }
        objPC.pcStateManager.settingStringField(objPC, 7 + pcInheritedFieldCount, objPC.senderVdaRole, val, 0);
    }

    private static final boolean pcGetspecifyDeliveryExchange(DocumentAgreementOutput objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.specifyDeliveryExchange;
        }
        objPC.pcStateManager.accessingField(8 + pcInheritedFieldCount);
        return objPC.specifyDeliveryExchange;
    }

    private static final void pcSetspecifyDeliveryExchange(DocumentAgreementOutput objPC, boolean val) {
        if (objPC.pcStateManager == null) {
            objPC.specifyDeliveryExchange = val;
            return;
        }
        objPC.pcStateManager.settingBooleanField(objPC, 8 + pcInheritedFieldCount, objPC.specifyDeliveryExchange, val, 0);
    }

    private static final Party pcGettransportReceiver(DocumentAgreementOutput objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.transportReceiver;
        }
        objPC.pcStateManager.accessingField(9 + pcInheritedFieldCount);
        return objPC.transportReceiver;
    }

    private static final void pcSettransportReceiver(DocumentAgreementOutput objPC, Party val) {
        if (objPC.pcStateManager == null) {
            objPC.transportReceiver = val;
            return;
        }
        objPC.pcStateManager.settingObjectField(objPC, 9 + pcInheritedFieldCount, objPC.transportReceiver, val, 0);
    }

    private static final RoutingId pcGettransportReceiverRoutingId(DocumentAgreementOutput objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.transportReceiverRoutingId;
        }
        objPC.pcStateManager.accessingField(10 + pcInheritedFieldCount);
        return objPC.transportReceiverRoutingId;
    }

    private static final void pcSettransportReceiverRoutingId(DocumentAgreementOutput objPC, RoutingId val) {
        if (objPC.pcStateManager == null) {
            objPC.transportReceiverRoutingId = val;
            return;
        }
        objPC.pcStateManager.settingObjectField(objPC, 10 + pcInheritedFieldCount, objPC.transportReceiverRoutingId, val, 0);
    }

    private static final boolean pcGetuseEnvelopingProfile(DocumentAgreementOutput objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.useEnvelopingProfile;
        }
        objPC.pcStateManager.accessingField(11 + pcInheritedFieldCount);
        return objPC.useEnvelopingProfile;
    }

    private static final void pcSetuseEnvelopingProfile(DocumentAgreementOutput objPC, boolean val) {
        if (objPC.pcStateManager == null) {
            objPC.useEnvelopingProfile = val;
            return;
        }
        objPC.pcStateManager.settingBooleanField(objPC, 11 + pcInheritedFieldCount, objPC.useEnvelopingProfile, val, 0);
    }


//-----------------------------------
//Pass through methods
//-----------------------------------
  protected transient boolean pcVersionInit;
  // Null means the instance is unmanaged; every pc accessor and status method branches on it.
  protected transient StateManager pcStateManager;
  
  // Checks in order: the manager's answer, then a detached state other than the DESERIALIZED
  // marker, then a nonzero version, then a version flagged as set. A fresh object made with new
  // has none of these, so it gets null rather than FALSE.
  public Boolean pcIsDetached() {
    if (pcStateManager != null) {
      boolean bool = pcStateManager.isDetached();
      return bool == true ? Boolean.TRUE:Boolean.FALSE;
    }
    Object sm = pcGetDetachedState();
    if ((sm != null) && (sm != PersistenceCapable.DESERIALIZED)) {
      return Boolean.TRUE;
    }
    if (jpaVersion != 0) {
      return Boolean.TRUE;
    }
    if (pcVersionInit)
    {
      return Boolean.TRUE;
    }
    
    return null;
  }
  // Detached-state value passed through as is; writeExternal writes it and readExternal restores
  // it.
  transient private Object pcDetachedState;
  public Object pcGetDetachedState() {
    return pcDetachedState;
  }
  public void pcSetDetachedState(Object state) {
    pcDetachedState = state;
  }
  
  /**
   * Read field data for a detached instance from unmanaged stream.
   */
  @Override
  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {
      // The read order must match writeExternal exactly: hook data, detached state, state manager,
      // then the twelve fields in pcFieldNames order.
      pcReadUnmanaged(in);

      // Read the fields for serialized detached instance.
      pcSetDetachedState(in.readObject());
      // When an unmanaged writer stored null in this slot, pcStateManager stays null, since
      // pcReplaceStateManager installs the value as is when none is attached.
      pcReplaceStateManager((StateManager) in.readObject());

      deliveryExchange = (ExchangePoint) in.readObject();
      enableOutboundAgreements = in.readBoolean();
      jpaId = in.readLong();
      jpaVersion = in.readInt();
      name = (String) in.readObject();
      outboundAgreements = (List) in.readObject();
      // Index 5 is outboundAgreements; the manager, if any, is told this list field was just
      // deserialized.
      if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(5);
      overrideTransportReceiver = in.readBoolean();
      senderVdaRole = (String) in.readObject();
      specifyDeliveryExchange = in.readBoolean();
      transportReceiver = (Party) in.readObject();
      transportReceiverRoutingId = (RoutingId) in.readObject();
      useEnvelopingProfile = in.readBoolean();
  }

  /**
   * Read unmanaged externalized fields.  This method is invoked by
   * {@link #readExternal} before reading the enhanced class's data.
   */
  protected void pcReadUnmanaged(ObjectInput in)
      throws IOException, ClassNotFoundException {}

  /**
   * Persist detached instances to unmanaged stream.
   */
  @Override
  public void writeExternal(ObjectOutput out)
      throws IOException {
      pcWriteUnmanaged(out);

      // Write the fields of detached instance.
      StateManager sm = pcStateManager;
      if (sm != null) {
          // When the manager reports it wrote the detached form itself, nothing more is written;
          // otherwise the raw fields follow.
          if (sm.writeDetached(out)) {
              return;
          }
      } else {
          // Unmanaged instances write the detached state and a null in the slot that readExternal
          // reads as the state manager.
          out.writeObject(pcGetDetachedState());
          out.writeObject(null);
      }

      // Fields are written raw, without the pc getters, so no lazy loading is triggered and an
      // unloaded lazy field is written as it is currently held.
      out.writeObject(deliveryExchange);
      out.writeBoolean(enableOutboundAgreements);
      out.writeLong(jpaId);
      out.writeInt(jpaVersion);
      out.writeObject(name);
      out.writeObject(outboundAgreements);
      out.writeBoolean(overrideTransportReceiver);
      out.writeObject(senderVdaRole);
      out.writeBoolean(specifyDeliveryExchange);
      out.writeObject(transportReceiver);
      out.writeObject(transportReceiverRoutingId);
      out.writeBoolean(useEnvelopingProfile);
      
  }

  /**
   * Write unmanaged externalized fields.  This method is invoked by
   * {@link #writeExternal} before writing the enhanced class's data.
   */
  protected void pcWriteUnmanaged(ObjectOutput out)
      throws IOException {}
}
