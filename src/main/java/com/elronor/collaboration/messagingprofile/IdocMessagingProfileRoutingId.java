/*
 * Maps the IDOC routing details of a messaging profile (partner number, port, type and
 * identification) to the MessagingProfileIdsIdoc table, joined on OID to the parent routing-id
 * table, and implements OpenJPA's PersistenceCapable contract by hand. The public getters and
 * setters call static pc accessors that report each read and write to an attached StateManager.
 * The StateManager in turn moves fields by absolute index through pcProvideField and
 * pcReplaceField. Local indexes start after the superclass's managed fields. The static block
 * registers the field metadata with PCRegistry, and writeExternal and readExternal handle the
 * inherited and local fields in one fixed order.
 */
package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * <p>RoutingId for IDOC distributors. Holds routing information for IDOC
 *    consumers.</p>
 * @see com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId
 * @see com.elronor.collaboration.messagingprofile.InHouseMessagingProfileRoutingId
 */
@Entity
@Table(name="MessagingProfileIdsIdoc")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class IdocMessagingProfileRoutingId extends MessagingProfileRoutingId implements PersistenceCapable,
        Externalizable {

  //type
  public static final String TYPE = "IDOC";

  /**
   * Local index 1 in pcFieldNames; routingId returns this value, and it is the first value passed
   * to buildRoutingId.
   */
  @Column(name="PartnerNumber")
  private String partnerNumber;

  /**
   * Local index 2; the second value passed to buildRoutingId.
   */
  @Column(name="PartnerPort")
  private String partnerPort;

  /**
   * Local index 3; the third value passed to buildRoutingId.
   */
  @Column(name="PartnerType")
  private String partnerType;


  /**
   * Local index 0; it is stored and serialized but plays no part in routingId or the unique
   * identifier.
   */
  @Column(name="Identification")
  private String identification;

  /**
   * Constructor needed for OpenJPA PersistenceCapability contract.
   */
  public IdocMessagingProfileRoutingId() {
    super();
  }

  /**
   * Set type of this Messaging profile to IDOC
   */
  public void setType() {
    // Uses the same literal as TYPE, so the stored type matches the type passed to buildRoutingId.
    this.setType("IDOC");
  }

  /**
   * Retrieve the partner number from this MPRI.
   * @return String the partner number.
   */
  public String getPartnerNumber() {
    // Goes through pcGetpartnerNumber so that an attached StateManager is told of the read before
    // the value is returned.
    return this.pcGetpartnerNumber(this);
  }

  /**
   * Set the partner number for this MPRI.
   * @param partnerNumber The partner number to set.
   */
  public void setPartnerNumber(String partnerNumber) {
    // The unique identifier is not rebuilt here, so after changing the number, port or type,
    // buildUniqueIdentifier has to be called again.
    this.pcSetpartnerNumber(this, partnerNumber);
  }

  /**
   * Retrieve the partner port from this MPRI.
   * @return String the partner port
   */
  public String getPartnerPort() {
    return this.pcGetpartnerPort(this);
  }

  /**
   * Set the partner port for this MPRI.
   * @param partnerPort The partner port to set.
   */
  public void setPartnerPort(String partnerPort) {
    this.pcSetpartnerPort(this, partnerPort);
  }

  /**
   * Retrieve the partner type from this MPRI.
   * @return String the partner type.
   */
  public String getPartnerType() {
    return this.pcGetpartnerType(this);
  }

  /**
   * Set the partner type for this MPRI.
   * @param partnerType The partner type to set.
   */
  public void setPartnerType(String partnerType) {
    this.pcSetpartnerType(this, partnerType);
  }

  /**
   * Retrieve the Identification from this MPRI.
   * @return String the Identification.
   */
  public String getIdentification() {
    return this.pcGetidentification(this);
  }

  /**
   * Set the Identification for this MPRI.
   * @param identification The Identification to set.
   */
  public void setIdentification(String identification) {
    this.pcSetidentification(this, identification);
  }

  /**
   * The local identifier for routing; for an IDOC the routing id is the partner number.
   * @return The local routing identifier or null.
   */
  @Override
  public String routingId() {
    // Gives null instead of a blank value when StringUtil.isNullEmptyOrBlank flags the partner
    // number, so "" gives null while "4711" gives "4711"; each of the two accessor calls is
    // reported to the StateManager.
    return StringUtil.isNullEmptyOrBlank(pcGetpartnerNumber(this)) ? null : pcGetpartnerNumber(this);
  }

  /**
   * Build a unique identifier from the currently set values.
   */
  public void buildUniqueIdentifier() {
    // The order number, port, type is fixed, and identification is not passed, so identification
    // has no influence on the unique identifier.
    String[] params = {pcGetpartnerNumber(this),
                       pcGetpartnerPort(this),
                       pcGetpartnerType(this)};
    // Stored on the inherited uniqueIdentifier; nothing else in this class recalculates it, so
    // callers run this after the three fields are set.
    setUniqueIdentifier(MessagingProfilesApi.buildRoutingId(TYPE, params));
  }


  ///////////////////////////////////////////////////////////////////////////
  ////////GENERATED CODE GOES BELOW HERE

  @Override
  public int pcGetEnhancementContractVersion() {
    return 2; }
  static Class loadClass(String className) {
    try {
      // Resolves class objects for the static initializers below; a missing class becomes a
      // NoClassDefFoundError that keeps the original message.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage()); }
  }
  @Override
  protected void pcClearFields() {
    // Superclass fields are cleared first, then the four local fields are reset to null.
    super.pcClearFields();
    identification = null;
    partnerNumber = null;
    partnerPort = null;
    partnerType = null;
  }
  @Override
  public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clear) {
    // Gives the StateManager a fresh instance of this class; when clear is true all managed fields
    // are reset before the manager is attached and the key fields are filled from oid.
    IdocMessagingProfileRoutingId idocMessagingProfileRoutingId = new IdocMessagingProfileRoutingId();
    if (clear)
    { idocMessagingProfileRoutingId.pcClearFields(); }
    idocMessagingProfileRoutingId.pcStateManager = pcStateManager;
    idocMessagingProfileRoutingId.pcCopyKeyFieldsFromObjectId(oid);
    return idocMessagingProfileRoutingId;
  }
  @Override
  public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clear) {
    // Same as the oid variant, except that key fields are left untouched.
    IdocMessagingProfileRoutingId idocMessagingProfileRoutingId = new IdocMessagingProfileRoutingId();
    if (clear)
    { idocMessagingProfileRoutingId.pcClearFields(); }
    idocMessagingProfileRoutingId.pcStateManager = pcStateManager;
    return idocMessagingProfileRoutingId;
  }
  /**
   * The cache field tested here is declared further down and is still null while this runs, so the
   * superclass comes from loadClass.
   */
  private static Class pcPCSuperclass = IdocMessagingProfileRoutingId.idocMessagingProfileRoutingIdClass$messagingProfileRoutingId != null ? IdocMessagingProfileRoutingId.idocMessagingProfileRoutingIdClass$messagingProfileRoutingId : (IdocMessagingProfileRoutingId.idocMessagingProfileRoutingIdClass$messagingProfileRoutingId = loadClass("com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId"));

  /**
   * Offset added to every local index, because absolute indexes count the superclass's managed
   * fields first.
   */
  private static int pcInheritedFieldCount = MessagingProfileRoutingId.pcGetManagedFieldCount();
  /**
   * This order sets local indexes 0 to 3 for every switch and pc accessor here, and pcFieldTypes
   * holds one String class per entry in the same order.
   */
  private static String[] pcFieldNames = {"identification", "partnerNumber", "partnerPort", "partnerType"};
  static Class idocMessagingProfileRoutingIdClass$string; private static Class[] pcFieldTypes = {(idocMessagingProfileRoutingIdClass$string != null) ? idocMessagingProfileRoutingIdClass$string : (idocMessagingProfileRoutingIdClass$string = loadClass("java.lang.String")), (idocMessagingProfileRoutingIdClass$string != null) ? idocMessagingProfileRoutingIdClass$string : (idocMessagingProfileRoutingIdClass$string = loadClass("java.lang.String")), (idocMessagingProfileRoutingIdClass$string != null) ? idocMessagingProfileRoutingIdClass$string : (idocMessagingProfileRoutingIdClass$string = loadClass("java.lang.String")), (idocMessagingProfileRoutingIdClass$string != null) ? idocMessagingProfileRoutingIdClass$string : (idocMessagingProfileRoutingIdClass$string = loadClass("java.lang.String"))};

  private static byte[] pcFieldFlags = {26, 26, 26, 26};

  protected transient boolean pcVersionInit;
  /**
   * Lets a subclass offset its own indexes past these four fields the same way
   * pcInheritedFieldCount does here.
   */
  protected static int pcGetManagedFieldCount()
  { return 4 + MessagingProfileRoutingId.pcGetManagedFieldCount(); }

  @Override
  public void pcReplaceField(int fieldIndex) {
    // Turns the manager's absolute index into a local one: negative values go to the superclass
    // and anything past 3 throws IllegalArgumentException. With an offset of 5, index 6 gives i =
    // 1 and loads partnerNumber.
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcReplaceField(fieldIndex);
      return;
    }
    switch (i) {
      case 0:
        this.identification = this.pcStateManager.replaceStringField(this, fieldIndex);
        return;
      case 1:
        this.partnerNumber = this.pcStateManager.replaceStringField(this, fieldIndex);
        return;
      case 2:
        this.partnerPort = this.pcStateManager.replaceStringField(this, fieldIndex);
        return;
      case 3:
        this.partnerType = this.pcStateManager.replaceStringField(this, fieldIndex);
        return;
    }
      throw new IllegalArgumentException();
  }
  @Override
  public void pcReplaceFields(int[] fields) {
    for (int i = 0; i < fields.length; i++)
    { pcReplaceField(fields[i]); }
  }
  @Override
  public void pcProvideField(int fieldIndex) {
    // Same index split as pcReplaceField, but it hands the current raw value to the StateManager
    // instead of loading one.
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcProvideField(fieldIndex);
      return;
    }
    switch (i) {
      case 0:
        this.pcStateManager.providedStringField(this, fieldIndex, this.identification);
        return;
      case 1:
        this.pcStateManager.providedStringField(this, fieldIndex, this.partnerNumber);
        return;
      case 2:
        this.pcStateManager.providedStringField(this, fieldIndex, this.partnerPort);
        return;
      case 3:
        this.pcStateManager.providedStringField(this, fieldIndex, this.partnerType);
        return;
    }
      throw new IllegalArgumentException();
  }
  @Override
  public void pcProvideFields(int[] fields) {
    for (int i = 0; i < fields.length; i++)
    { pcProvideField(fields[i]); }
  }
  /**
   * Copies raw values from another instance without notifying any StateManager.
   */
  protected void pcCopyField(IdocMessagingProfileRoutingId idocMessagingProfileRoutingId, int fieldIndex) {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcCopyField(idocMessagingProfileRoutingId, fieldIndex);
      return;
    }
    switch (i) {
      case 0:
        this.identification = idocMessagingProfileRoutingId.identification;
        return;
      case 1:
        this.partnerNumber = idocMessagingProfileRoutingId.partnerNumber;
        return;
      case 2:
        this.partnerPort = idocMessagingProfileRoutingId.partnerPort;
        return;
      case 3:
        this.partnerType = idocMessagingProfileRoutingId.partnerType;
        return;
    }
      throw new IllegalArgumentException();
  }
  @Override
  public void pcCopyFields(Object other, int[] fields) {
    // A wrong type fails the cast. A different StateManager throws IllegalArgumentException, and a
    // shared null one throws IllegalStateException, before any field is copied.
    IdocMessagingProfileRoutingId idocMessagingProfileRoutingId = (IdocMessagingProfileRoutingId)other;
    if (idocMessagingProfileRoutingId.pcStateManager != this.pcStateManager)
    { throw new IllegalArgumentException(); }
    if (this.pcStateManager == null)
    { throw new IllegalStateException(); }
    for (int i = 0; i < fields.length; i++)
    { pcCopyField(idocMessagingProfileRoutingId, fields[i]); }
  }
  private static final String pcGetidentification(IdocMessagingProfileRoutingId instance) {
    // Without a StateManager the raw field is returned directly; otherwise accessingField runs
    // first so the manager can load the value.
    if (instance.pcStateManager == null)
    { return instance.identification; }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return instance.identification;
  }

  private static final void pcSetidentification(IdocMessagingProfileRoutingId instance, String value) {
    if (instance.pcStateManager == null) {
      instance.identification = value;
      return;
    }
    // With a StateManager attached, the field is not assigned here; settingStringField receives
    // the old and new values and handles the write.
    instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.identification, value, 0);
  }

  private static final String pcGetpartnerNumber(IdocMessagingProfileRoutingId instance) {
    if (instance.pcStateManager == null)
    { return instance.partnerNumber; }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
    return instance.partnerNumber;
  }

  private static final void pcSetpartnerNumber(IdocMessagingProfileRoutingId instance, String value) {
    if (instance.pcStateManager == null) {
      instance.partnerNumber = value;
      return;
    }
    instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.partnerNumber, value, 0);
  }

  private static final String pcGetpartnerPort(IdocMessagingProfileRoutingId instance) {
    if (instance.pcStateManager == null)
    { return instance.partnerPort; }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
    return instance.partnerPort;
  }

  private static final void pcSetpartnerPort(IdocMessagingProfileRoutingId instance, String value) {
    if (instance.pcStateManager == null) {
      instance.partnerPort = value;
      return;
    }
    instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 2, instance.partnerPort, value, 0);
  }

  private static final String pcGetpartnerType(IdocMessagingProfileRoutingId instance) {
    if (instance.pcStateManager == null)
    { return instance.partnerType; }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
    return instance.partnerType;
  }

  private static final void pcSetpartnerType(IdocMessagingProfileRoutingId instance, String value) {
    if (instance.pcStateManager == null) {
      instance.partnerType = value;
      return;
    }
    instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.partnerType, value, 0);
  }

  @Override
  public void readExternal(ObjectInput input)
          throws IOException, ClassNotFoundException {
    // Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
    // manager, the inherited fields, then the four local Strings. A change to one method must be
    // matched in the other.
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    pcReplaceStateManager((StateManager)input.readObject());
    this.isDefault = input.readBoolean();
    this.jpaId = input.readLong();
    this.jpaVersion = input.readInt();
    this.name = (String)input.readObject();
    this.owningParty = (LocalParty)input.readObject();
    this.type = (String)input.readObject();
    this.uniqueIdentifier = (String)input.readObject();
    this.identification = (String)input.readObject();
    this.partnerNumber = (String)input.readObject();
    this.partnerPort = (String)input.readObject();
    this.partnerType = (String)input.readObject();
  }
  @Override
  protected void pcReadUnmanaged(ObjectInput input)
          throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(input); }
  @Override
  public void writeExternal(ObjectOutput output)
          throws IOException {
    pcWriteUnmanaged(output);
    // An attached StateManager may take over the whole write, and when writeDetached returns true
    // nothing more is written here.
    if (this.pcStateManager != null) {
      if (this.pcStateManager.writeDetached(output)) return;
    }
    else {
      // Without a StateManager, null follows the detached state, and readExternal later passes
      // that null to pcReplaceStateManager.
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
    }
    output.writeBoolean(this.isDefault);
    output.writeLong(this.jpaId);
    output.writeInt(this.jpaVersion);
    output.writeObject(this.name);
    output.writeObject(this.owningParty);
    output.writeObject(this.type);
    output.writeObject(this.uniqueIdentifier);
    // The local Strings follow in pcFieldNames order, as readExternal expects.
    output.writeObject(this.identification);
    output.writeObject(this.partnerNumber);
    output.writeObject(this.partnerPort);
    output.writeObject(this.partnerType); }
  @Override
  protected void pcWriteUnmanaged(ObjectOutput output) throws IOException
  { super.pcWriteUnmanaged(output); }
  static Class idocMessagingProfileRoutingIdClass$self; static Class idocMessagingProfileRoutingIdClass$messagingProfileRoutingId;

  static
  {
    // Java runs static initializers in text order, so this block has to stay below the field
    // arrays; placed higher, it would register null names, types and flags.
    PCRegistry.register(idocMessagingProfileRoutingIdClass$self != null ? idocMessagingProfileRoutingIdClass$self : (idocMessagingProfileRoutingIdClass$self = loadClass("com.elronor.collaboration.messagingprofile.IdocMessagingProfileRoutingId")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "IdocMessagingProfileRoutingId", new IdocMessagingProfileRoutingId()); }

}
