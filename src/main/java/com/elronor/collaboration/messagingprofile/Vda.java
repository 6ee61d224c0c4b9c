/*
 * Persists a VDA-type messaging profile: a partner code, a role limited to two values, community
 * settings, and lazy links to an owning local party and a routing-id record, stored in its own
 * table joined to the parent profile row. The public getters and setters never touch fields
 * directly; they go through static pc accessors that consult the OpenJPA StateManager when one is
 * attached, so loading and change tracking work. The state manager in turn reads and writes fields
 * by absolute index through pcProvideField, pcReplaceField and pcCopyField. Indexes below the
 * inherited count go to MessagingProfile, and the rest map to the seven local fields in
 * alphabetical order. writeExternal and readExternal stream inherited and local fields in one
 * fixed order that both sides must share.
 */
package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessagingExtension;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Rows live in MessagingProfilesVda and share their primary key with the parent profile row
 * through the OID column, so loading a Vda joins both tables.
 */
@Entity
@Table(name = "MessagingProfilesVda")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class Vda
extends MessagingProfile
implements PersistenceCapable, Externalizable
{
  private static final long serialVersionUID = 8648490309469234967L;
  


  public static final String TYPE = "VDA";
  


  public static final String VDA_ROLE_CUSTOMER = "Customer";
  


  public static final String VDA_ROLE_SUPPLIER = "Supplier";
  


  /**
   * Holds the same two strings as the role constants above, and setRoleIfValid accepts nothing
   * else; the array order also fixes the order shown in its error messages.
   */
  private static final String[] VALID_ROLES = { "Customer", "Supplier" };
  


  /**
   * isComplete checks only this field, and buildAgreementIdentifier uses it as the only input to
   * the routing id.
   */
  @Column(name="PartnerCode")
  private String partnerCode;
  

  /**
   * Of the public methods only setRoleIfValid writes this field, so callers can store only
   * Customer or Supplier; the persistence, copy and deserialization paths assign it without that
   * check.
   */
  @Column(name="VdaRole")
  private String role;
  
  @Column(name="UseSpecifyCommunity")
  private boolean useSpecifyCommunity;
  
  /**
   * Lazily fetched, so the value is loaded only when getOwningParty signals access to the state
   * manager. Persisting this profile also persists a new party assigned here, but removal does not
   * cascade.
   */
  @ManyToOne(fetch=FetchType.LAZY, cascade={CascadeType.PERSIST})
  @JoinColumn(name="PartyOID")
  private LocalParty owningParty;
  
  /**
   * Same lazy loading and persist-only cascade as owningParty, but one-to-one, so each routing-id
   * record belongs to at most one profile row.
   */
  @OneToOne(fetch=FetchType.LAZY, cascade={CascadeType.PERSIST})
  @JoinColumn(name="MessagingProfileRoutingIdOID")
  private MessagingProfileRoutingId messagingProfileRoutingId;
  
  @Column(name="Community")
  private String community;
  

  @Column(name="CommunityMsgProfile")
  private String communityMsgProfile;
  


  /**
   * Sets only the inherited name, format and extension; every VDA field keeps its default, so
   * isComplete returns false until a partner code is set.
   */
  public Vda(String name, String messagingStandardFormat, MessagingExtension owningMessagingExtension)
  {
    super(name, messagingStandardFormat, owningMessagingExtension);
  }
  


  /**
   * A null, empty or blank partner code makes the profile incomplete; role and community are not
   * consulted at all.
   */
  public boolean isComplete()
  {
    boolean returnValue = true;
    if (StringUtil.isNullEmptyOrBlank(pcGetpartnerCode(this))) {
      returnValue = false;
    }
    
    return returnValue;
  }
  

  /**
   * Wraps the partner code in a one-element array and builds a routing id with the type literal
   * "VDA", the same string as TYPE. It then hands that id and the caller's current agreement
   * identifier to the inherited setIdentificationParams, so the partner code must be set first for
   * a meaningful id.
   */
  public void buildAgreementIdentifier(String currentAgreementIdentifier)
  {
    String[] params = { pcGetpartnerCode(this) };
    String routingid = MessagingProfilesApi.buildRoutingId("VDA", params);
    setIdentificationParams(routingid, currentAgreementIdentifier);
  }
  


  /**
   * Public no-arg constructor required by Externalizable and used by the registry prototype and
   * both pcNewInstance methods.
   */
  public Vda() {}
  

  public String getPartnerCode()
  {
    return pcGetpartnerCode(this);
  }
  



  public void setPartnerCode(String partnerCode)
  {
    pcSetpartnerCode(this, partnerCode);
  }
  


  public String getRole()
  {
    return pcGetrole(this);
  }
  


  public boolean isUseSpecifyCommunity()
  {
    return pcGetuseSpecifyCommunity(this);
  }
  


  public void setUseSpecifyCommunity(boolean useSpecifyCommunity)
  {
    pcSetuseSpecifyCommunity(this, useSpecifyCommunity);
  }
  


  public LocalParty getOwningParty()
  {
    return pcGetowningParty(this);
  }
  



  public void setOwningParty(LocalParty owningParty)
  {
    pcSetowningParty(this, owningParty);
  }
  


  public MessagingProfileRoutingId getMessagingProfileRoutingId()
  {
    return pcGetmessagingProfileRoutingId(this);
  }
  



  public void setMessagingProfileRoutingId(MessagingProfileRoutingId messagingProfileRoutingId)
  {
    pcSetmessagingProfileRoutingId(this, messagingProfileRoutingId);
  }
  


  public String getCommunity()
  {
    return pcGetcommunity(this);
  }
  




  public void setCommunity(String community)
  {
    pcSetcommunity(this, community);
  }
  



  public String getCommunityMsgProfile()
  {
    return pcGetcommunityMsgProfile(this);
  }
  




  public void setCommunityMsgProfile(String communityMsgProfile)
  {
    pcSetcommunityMsgProfile(this, communityMsgProfile);
  }
  







  /**
   * Comparison is exact and case-sensitive, so "customer" is rejected while "Customer" is stored.
   * A null role gets its own message, and any other mismatch reports the offending value, e.g.
   * "Illegal VDA role 'Buyer' (must be one of: [Customer, Supplier])". On rejection the stored
   * role is left unchanged.
   */
  public void setRoleIfValid(String newRole)
  {
    if (newRole == null)
    {
      throw new IllegalArgumentException(String.format("The VDA role may not be null (must be one of: %s)", new Object[] { Arrays.toString(VALID_ROLES) }));
    }
    
    for (String validRole : VALID_ROLES)
    {
      if (validRole.equals(newRole))
      {
        pcSetrole(this, newRole);
        return;
      }
    }
    throw new IllegalArgumentException(String.format("Illegal VDA role '%s' (must be one of: %s)", new Object[] { newRole, Arrays.toString(VALID_ROLES) }));
  }
  













  /**
   * Offset that turns an absolute field index into a local one, e.g. with 18 inherited fields,
   * index 22 gives local index 4, partnerCode. It is read from the superclass at class
   * initialization, so the superclass field count must be settled by then.
   */
  private static int pcInheritedFieldCount = com.elronor.collaboration.messagingprofile.MessagingProfile.pcGetManagedFieldCount();
  /**
   * The position of each name is the local index used by every switch and by the
   * pcInheritedFieldCount + n offsets in the accessors; pcFieldTypes and pcFieldFlags are parallel
   * arrays in the same order, so adding or reordering a field means updating all of them, the
   * count of 7 and both stream methods together.
   */
  private static String[] pcFieldNames = { "community", "communityMsgProfile", "messagingProfileRoutingId", "owningParty", "partnerCode", "role", "useSpecifyCommunity" };
  
  private static Class[] pcFieldTypes = { class$("java.lang.String"), class$("java.lang.String"), class$("com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId"), class$("com.elronor.collaboration.LocalParty"), class$("java.lang.String"), class$("java.lang.String"), Boolean.TYPE };
  
  private static byte[] pcFieldFlags = { 26, 26, 21, 21, 26, 26, 26 };
  
  private static Class pcPCSuperclass = class$("com.elronor.collaboration.messagingprofile.MessagingProfile");
  
  protected transient boolean pcVersionInit;
  




  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }
  
  /**
   * Must stay after the static field initializers, since Java runs them in source order and
   * registration reads the name, type and flag arrays; a new Vda is passed as the prototype
   * instance.
   */
  static
  {
    PCRegistry.register(class$("com.elronor.collaboration.messagingprofile.Vda"), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Vda", new Vda());
  }
  
  /**
   * Turns the checked ClassNotFoundException into an Error so class lookups can run inside static
   * field initializers, which cannot throw checked exceptions.
   */
  static Class class$(String n) { try {
      return Class.forName(n); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Clears inherited fields first, then resets each local field to its Java default, false for the
   * boolean.
   */
  protected void pcClearFields() {
    super.pcClearFields();
    this.community = null;
    this.communityMsgProfile = null;
    this.messagingProfileRoutingId = null;
    this.owningParty = null;
    this.partnerCode = null;
    this.role = null;
    this.useSpecifyCommunity = false;
  }
  
  /**
   * Builds a fresh instance owned by the given state manager and fills its key fields from the
   * object id; clear resets fields that the no-arg constructor may have set.
   */
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
  {
    Vda result = new Vda();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }
  
  /**
   * Like the other overload but copies no key fields, leaving identity to the state manager.
   */
  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
  {
    Vda result = new Vda();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }
  
  /**
   * The 7 must equal the local fields named in pcFieldNames; subclasses add their own count to
   * this total.
   */
  protected static int pcGetManagedFieldCount()
  {
    return 7 + com.elronor.collaboration.messagingprofile.MessagingProfile.pcGetManagedFieldCount();
  }
  
  /**
   * Pulls a new value for one field from the state manager, delegating negative local indexes to
   * MessagingProfile. Object fields are cast to their declared type, so a wrong value type fails
   * with ClassCastException here.
   */
  public void pcReplaceField(int fieldIndex)
  {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcReplaceField(fieldIndex);
      return;
    }
    switch (i) {
    case 0: 
      this.community = this.pcStateManager.replaceStringField(this, fieldIndex);
      return;
    case 1: 
      this.communityMsgProfile = this.pcStateManager.replaceStringField(this, fieldIndex);
      return;
    case 2: 
      this.messagingProfileRoutingId = ((MessagingProfileRoutingId)this.pcStateManager.replaceObjectField(this, fieldIndex));
      return;
    case 3: 
      this.owningParty = ((LocalParty)this.pcStateManager.replaceObjectField(this, fieldIndex));
      return;
    case 4: 
      this.partnerCode = this.pcStateManager.replaceStringField(this, fieldIndex);
      return;
    case 5: 
      this.role = this.pcStateManager.replaceStringField(this, fieldIndex);
      return;
    case 6: 
      this.useSpecifyCommunity = this.pcStateManager.replaceBooleanField(this, fieldIndex);
      return;
    }
    // A local index of 7 or more does not belong to this class and is rejected.
    throw new IllegalArgumentException();
  }
  
  public void pcReplaceFields(int[] fields)
  {
    for (int i = 0; i < fields.length; i++) {
      pcReplaceField(fields[i]);
    }
  }
  
  /**
   * Pushes the current value of one field to the state manager using the same index mapping as
   * pcReplaceField.
   */
  public void pcProvideField(int fieldIndex) {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcProvideField(fieldIndex);
      return;
    }
    switch (i) {
    case 0: 
      this.pcStateManager.providedStringField(this, fieldIndex, this.community);
      return;
    case 1: 
      this.pcStateManager.providedStringField(this, fieldIndex, this.communityMsgProfile);
      return;
    case 2: 
      this.pcStateManager.providedObjectField(this, fieldIndex, this.messagingProfileRoutingId);
      return;
    case 3: 
      this.pcStateManager.providedObjectField(this, fieldIndex, this.owningParty);
      return;
    case 4: 
      this.pcStateManager.providedStringField(this, fieldIndex, this.partnerCode);
      return;
    case 5: 
      this.pcStateManager.providedStringField(this, fieldIndex, this.role);
      return;
    case 6: 
      this.pcStateManager.providedBooleanField(this, fieldIndex, this.useSpecifyCommunity);
      return;
    }
    throw new IllegalArgumentException();
  }
  
  public void pcProvideFields(int[] fields)
  {
    for (int i = 0; i < fields.length; i++) {
      pcProvideField(fields[i]);
    }
  }
  
  /**
   * Copies references, not copies, so after the call both instances point to the same party and
   * routing-id objects.
   */
  protected void pcCopyField(Vda from, int fieldIndex) {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcCopyField(from, fieldIndex);
      return;
    }
    switch (i) {
    case 0: 
      this.community = from.community;
      return;
    case 1: 
      this.communityMsgProfile = from.communityMsgProfile;
      return;
    case 2: 
      this.messagingProfileRoutingId = from.messagingProfileRoutingId;
      return;
    case 3: 
      this.owningParty = from.owningParty;
      return;
    case 4: 
      this.partnerCode = from.partnerCode;
      return;
    case 5: 
      this.role = from.role;
      return;
    case 6: 
      this.useSpecifyCommunity = from.useSpecifyCommunity;
      return;
    }
    throw new IllegalArgumentException();
  }
  
  /**
   * Both instances must share the same non-null state manager; otherwise an
   * IllegalArgumentException or IllegalStateException is thrown before any field is copied.
   */
  public void pcCopyFields(Object other, int[] fields)
  {
    Vda o = (Vda)other;
    if (o.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fields.length; i++) {
      pcCopyField(o, fields[i]);
    }
  }
  
  /**
   * Without a state manager the instance is new or detached and the field is returned as is; with
   * one, accessingField lets it load the value first, which is how lazy fields get filled.
   */
  private static final String pcGetcommunity(Vda instance) {
    if (instance.pcStateManager == null) {
      return instance.community;
    }
    int idx = pcInheritedFieldCount + 0;
    instance.pcStateManager.accessingField(idx);
    return instance.community;
  }
  
  /**
   * With a state manager attached the field is not assigned here; the old and new values go to
   * settingStringField, which records the change and stores the value. Each setter below follows
   * this pattern.
   */
  private static final void pcSetcommunity(Vda instance, String val) {
    if (instance.pcStateManager == null) {
      instance.community = val;
      return;
    }
    instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.community, val, 0);
  }
  
  private static final String pcGetcommunityMsgProfile(Vda instance) {
    if (instance.pcStateManager == null) {
      return instance.communityMsgProfile;
    }
    int idx = pcInheritedFieldCount + 1;
    instance.pcStateManager.accessingField(idx);
    return instance.communityMsgProfile;
  }
  
  private static final void pcSetcommunityMsgProfile(Vda instance, String val) {
    if (instance.pcStateManager == null) {
      instance.communityMsgProfile = val;
      return;
    }
    instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.communityMsgProfile, val, 0);
  }
  
  private static final MessagingProfileRoutingId pcGetmessagingProfileRoutingId(Vda instance) {
    if (instance.pcStateManager == null) {
      return instance.messagingProfileRoutingId;
    }
    int idx = pcInheritedFieldCount + 2;
    instance.pcStateManager.accessingField(idx);
    return instance.messagingProfileRoutingId;
  }
  
  private static final void pcSetmessagingProfileRoutingId(Vda instance, MessagingProfileRoutingId val) {
    if (instance.pcStateManager == null) {
      instance.messagingProfileRoutingId = val;
      return;
    }
    instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 2, instance.messagingProfileRoutingId, val, 0);
  }
  
  private static final LocalParty pcGetowningParty(Vda instance) {
    if (instance.pcStateManager == null) {
      return instance.owningParty;
    }
    int idx = pcInheritedFieldCount + 3;
    instance.pcStateManager.accessingField(idx);
    return instance.owningParty;
  }
  
  private static final void pcSetowningParty(Vda instance, LocalParty val) {
    if (instance.pcStateManager == null) {
      instance.owningParty = val;
      return;
    }
    instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 3, instance.owningParty, val, 0);
  }
  
  private static final String pcGetpartnerCode(Vda instance) {
    if (instance.pcStateManager == null) {
      return instance.partnerCode;
    }
    int idx = pcInheritedFieldCount + 4;
    instance.pcStateManager.accessingField(idx);
    return instance.partnerCode;
  }
  
  private static final void pcSetpartnerCode(Vda instance, String val) {
    if (instance.pcStateManager == null) {
      instance.partnerCode = val;
      return;
    }
    instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 4, instance.partnerCode, val, 0);
  }
  
  private static final String pcGetrole(Vda instance) {
    if (instance.pcStateManager == null) {
      return instance.role;
    }
    int idx = pcInheritedFieldCount + 5;
    instance.pcStateManager.accessingField(idx);
    return instance.role;
  }
  
  private static final void pcSetrole(Vda instance, String val) {
    if (instance.pcStateManager == null) {
      instance.role = val;
      return;
    }
    instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 5, instance.role, val, 0);
  }
  
  private static final boolean pcGetuseSpecifyCommunity(Vda instance) {
    if (instance.pcStateManager == null) {
      return instance.useSpecifyCommunity;
    }
    int idx = pcInheritedFieldCount + 6;
    instance.pcStateManager.accessingField(idx);
    return instance.useSpecifyCommunity;
  }
  
  private static final void pcSetuseSpecifyCommunity(Vda instance, boolean val) {
    if (instance.pcStateManager == null) {
      instance.useSpecifyCommunity = val;
      return;
    }
    instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 6, instance.useSpecifyCommunity, val, 0);
  }
  














































  /**
   * Reads in the exact order writeExternal writes: unmanaged data, detached state, state manager,
   * the 18 inherited fields, then the 7 local ones. Any change to one side must be mirrored on the
   * other, or later reads pick up the wrong values.
   */
  public void readExternal(ObjectInput pcIn)
    throws IOException, ClassNotFoundException
  {
    pcReadUnmanaged(pcIn);
    pcSetDetachedState(pcIn.readObject());
    pcReplaceStateManager((StateManager)pcIn.readObject());
    this.agreementIdentifier = ((String)pcIn.readObject());
    this.attributes = ((ArrayList)pcIn.readObject());
    // Called after each collection field is read; 1, 3 and 9 are the positions of attributes,
    // documentProfiles and messagingProfileOutputs in the streamed inherited order.
    if (this.pcStateManager != null) {
      this.pcStateManager.proxyDetachedDeserialized(1);
    }
    this.defaultMessagingID = pcIn.readBoolean();
    this.documentProfiles = ((List)pcIn.readObject());
    if (this.pcStateManager != null) {
      this.pcStateManager.proxyDetachedDeserialized(3);
    }
    this.documentService = ((DocumentService)pcIn.readObject());
    this.enabled = pcIn.readBoolean();
    this.external = pcIn.readBoolean();
    this.jpaId = pcIn.readLong();
    this.jpaVersion = pcIn.readInt();
    this.messagingProfileOutputs = ((List)pcIn.readObject());
    if (this.pcStateManager != null) {
      this.pcStateManager.proxyDetachedDeserialized(9);
    }
    this.messagingStandard = ((String)pcIn.readObject());
    this.messagingStandardDescription = ((String)pcIn.readObject());
    this.name = ((String)pcIn.readObject());
    this.nameLowercased = ((String)pcIn.readObject());
    this.owningMessagingExtension = ((MessagingExtension)pcIn.readObject());
    this.routingId = ((String)pcIn.readObject());
    this.type = ((String)pcIn.readObject());
    this.useDocumentService = pcIn.readBoolean();
    this.community = ((String)pcIn.readObject());
    this.communityMsgProfile = ((String)pcIn.readObject());
    this.messagingProfileRoutingId = ((MessagingProfileRoutingId)pcIn.readObject());
    this.owningParty = ((LocalParty)pcIn.readObject());
    this.partnerCode = ((String)pcIn.readObject());
    this.role = ((String)pcIn.readObject());
    this.useSpecifyCommunity = pcIn.readBoolean();
  }
  


  /**
   * Adds no unmanaged data of its own, so it only forwards to the superclass; it must stay in step
   * with pcWriteUnmanaged.
   */
  protected void pcReadUnmanaged(ObjectInput pcIn)
    throws IOException, ClassNotFoundException
  {
    super.pcReadUnmanaged(pcIn);
  }
  


  /**
   * When writeDetached returns true, the state manager has taken over the output and no fields
   * follow. Without a state manager, the detached state and a null take the two slots that
   * readExternal reads before the field values.
   */
  public void writeExternal(ObjectOutput pcOut)
    throws IOException
  {
    pcWriteUnmanaged(pcOut);
    if (this.pcStateManager != null) {
      if (this.pcStateManager.writeDetached(pcOut)) return;
    } else {
      pcOut.writeObject(pcGetDetachedState());
      pcOut.writeObject(null);
    }
    pcOut.writeObject(this.agreementIdentifier);
    pcOut.writeObject(this.attributes);
    pcOut.writeBoolean(this.defaultMessagingID);
    pcOut.writeObject(this.documentProfiles);
    pcOut.writeObject(this.documentService);
    pcOut.writeBoolean(this.enabled);
    pcOut.writeBoolean(this.external);
    pcOut.writeLong(this.jpaId);
    pcOut.writeInt(this.jpaVersion);
    pcOut.writeObject(this.messagingProfileOutputs);
    pcOut.writeObject(this.messagingStandard);
    pcOut.writeObject(this.messagingStandardDescription);
    pcOut.writeObject(this.name);
    pcOut.writeObject(this.nameLowercased);
    pcOut.writeObject(this.owningMessagingExtension);
    pcOut.writeObject(this.routingId);
    pcOut.writeObject(this.type);
    pcOut.writeBoolean(this.useDocumentService);
    pcOut.writeObject(this.community);
    pcOut.writeObject(this.communityMsgProfile);
    pcOut.writeObject(this.messagingProfileRoutingId);
    pcOut.writeObject(this.owningParty);
    pcOut.writeObject(this.partnerCode);
    pcOut.writeObject(this.role);
    pcOut.writeBoolean(this.useSpecifyCommunity);
  }
  
  /**
   * Mirror of pcReadUnmanaged; anything written here must be read there in the same order.
   */
  protected void pcWriteUnmanaged(ObjectOutput pcOut) throws IOException {
    super.pcWriteUnmanaged(pcOut);
  }
}
