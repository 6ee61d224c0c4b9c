/*
 * Maps the in-house routing details of a messaging profile, a single identification value, to the
 * MessagingProfileIdsInHouse table joined on OID, and implements OpenJPA's PersistenceCapable
 * contract by hand. Public accessors go through static pc methods that report reads and writes to
 * an attached StateManager, and the manager moves the one local field by absolute index through
 * pcProvideField and pcReplaceField. The identification is both the routing id and the only value
 * passed to buildRoutingId. Externalization writes and reads the inherited fields and then
 * identification in one fixed order.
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
 * <p>RoutingId for IN-HOUSE distributors. Holds routing information for
 *    IN-HOUSE consumers.</p>
 * @see com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId
 * @see com.elronor.collaboration.messagingprofile.IdocMessagingProfileRoutingId
 */
@Entity
@Table(name="MessagingProfileIdsInHouse")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class InHouseMessagingProfileRoutingId extends MessagingProfileRoutingId implements PersistenceCapable,
        Externalizable {

  //type
  public static final String TYPE = "IN-HOUSE";

  /**
   * Local index 0, the only field this class adds to the managed set.
   */
  @Column(name="Identification")
  private String identification;

  /**
   * Constructor needed for OpenJPA PersistenceCapability contract.
   */
  public InHouseMessagingProfileRoutingId() {
    super();
  }

  /**
   * Set type of this Messaging profile to in-house
   */
  public void setType() {
    // Same literal as TYPE, which keeps the stored type consistent with the one passed to
    // buildRoutingId.
    this.setType("IN-HOUSE");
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
    // Setting the identification does not refresh the unique identifier; buildUniqueIdentifier has
    // to be called afterwards.
    this.pcSetidentification(this, identification);
  }

  /**
   * The local identifier for routing; for an In-House the routing id is the identification.
   * @return The local routing identifier or null.
   */
  @Override
  public String routingId() {
    // A value that StringUtil.isNullEmptyOrBlank flags is reported as null, so both "" and "  "
    // give null; any other value is returned as is.
    return StringUtil.isNullEmptyOrBlank(pcGetidentification(this)) ? null : pcGetidentification(this);
  }

  /**
   * Creates a unique identifier for this object based on local identifier values.
   */
  public void buildUniqueIdentifier() {
    // A one-element array, so the unique identifier depends only on TYPE and the identification.
    String[] params = {pcGetidentification(this)};
    setUniqueIdentifier(MessagingProfilesApi.buildRoutingId(TYPE, params));

  }


  ///////////////////////////////////////////////////////////////////////////
  ////////GENERATED CODE GOES BELOW HERE

  @Override
  public int pcGetEnhancementContractVersion() { return 2; }

  static Class loadClass(String className) {
    try {
      // Resolves class objects for the static initializers, and turns a missing class into a
      // NoClassDefFoundError with the same message.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  @Override
  protected void pcClearFields() {
    // Superclass fields are cleared first, then identification.
    super.pcClearFields();
    this.identification = null;
  }
  @Override
  public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear) {
    // Fresh instance for the StateManager: optionally cleared, then attached and given key fields
    // from oid.
    InHouseMessagingProfileRoutingId instance = new InHouseMessagingProfileRoutingId();
    if (clear)
    { instance.pcClearFields(); }
    instance.pcStateManager = stateManager;
    instance.pcCopyKeyFieldsFromObjectId(oid);
    return instance;
  }
  @Override
  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
    InHouseMessagingProfileRoutingId instance = new InHouseMessagingProfileRoutingId();
    if (clear)
    { instance.pcClearFields(); }
    instance.pcStateManager = stateManager;
    return instance;
  }
  /**
   * The cache field is declared further down and is still null here, so loadClass resolves the
   * superclass.
   */
  private static Class pcPCSuperclass = InHouseMessagingProfileRoutingId.inHouseMessagingProfileRoutingIdClass$messagingProfileRoutingId != null ? InHouseMessagingProfileRoutingId.inHouseMessagingProfileRoutingIdClass$messagingProfileRoutingId : (InHouseMessagingProfileRoutingId.inHouseMessagingProfileRoutingIdClass$messagingProfileRoutingId = loadClass("com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId"));

  /**
   * Offset for local indexes: identification's absolute index equals this count, for example 5 if
   * the superclass manages 5 fields.
   */
  private static int pcInheritedFieldCount = MessagingProfileRoutingId.pcGetManagedFieldCount();
  private static String[] pcFieldNames = { "identification" };
  static Class inHouseMessagingProfileRoutingIdClass$string; private static Class[] pcFieldTypes = { (inHouseMessagingProfileRoutingIdClass$string != null) ? inHouseMessagingProfileRoutingIdClass$string : (inHouseMessagingProfileRoutingIdClass$string = loadClass("java.lang.String")) };

  private static byte[] pcFieldFlags = { 26 };

  protected transient boolean pcVersionInit;

  protected static int pcGetManagedFieldCount() {
    // One local field plus the superclass's count, so a subclass can offset past both.
    return 1 + MessagingProfileRoutingId.pcGetManagedFieldCount();
  }

  @Override
  public void pcReplaceField(int fieldIndex) {
    // Only i = 0 is valid: negative values go to the superclass and larger ones throw
    // IllegalArgumentException.
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcReplaceField(fieldIndex);
      return;
    }
    switch (i) {
    case 0:
      this.identification = this.pcStateManager.replaceStringField(this, fieldIndex);
      return;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void pcReplaceFields(int[] fields) {
    for (int i = 0; i < fields.length; i++)
      pcReplaceField(fields[i]);
  }

  @Override
  public void pcProvideField(int fieldIndex) {
    // Same index split as pcReplaceField, but it hands the current raw value to the StateManager.
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcProvideField(fieldIndex);
      return;
    }
    switch (i) {
    case 0:
      this.pcStateManager.providedStringField(this, fieldIndex, this.identification);
      return;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void pcProvideFields(int[] fields) {
    for (int i = 0; i < fields.length; i++)
      pcProvideField(fields[i]);
  }

  /**
   * Raw copy from another instance, with no StateManager notification.
   */
  protected void pcCopyField(InHouseMessagingProfileRoutingId other, int fieldIndex) {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcCopyField(other, fieldIndex);
      return;
    }
    switch (i) {
    case 0:
      this.identification = other.identification;
      return;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void pcCopyFields(Object other, int[] fields) {
    // A wrong type fails the cast. A different manager throws IllegalArgumentException and a
    // shared null manager throws IllegalStateException, both before anything is copied.
    InHouseMessagingProfileRoutingId instance = (InHouseMessagingProfileRoutingId)other;
    if (instance.pcStateManager != this.pcStateManager)
      throw new IllegalArgumentException();
    if (this.pcStateManager == null)
      throw new IllegalStateException();
    for (int i = 0; i < fields.length; i++)
      pcCopyField(instance, fields[i]);
  }

  private static final String pcGetidentification(InHouseMessagingProfileRoutingId instance) {
    // Raw read when no manager is attached; otherwise accessingField runs first so the manager can
    // load the value.
    if (instance.pcStateManager == null)
      return instance.identification;
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return instance.identification;
  }

  private static final void pcSetidentification(InHouseMessagingProfileRoutingId instance, String value) {
    if (instance.pcStateManager == null) {
      instance.identification = value;
      return;
    }
    // With a manager attached, the field is not assigned here; settingStringField receives the old
    // and new values.
    instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.identification, value, 0);
  }

  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
  {
    // Read order must match writeExternal exactly: unmanaged data, detached state, state manager,
    // the inherited fields, then identification.
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    pcReplaceStateManager((StateManager)input.readObject());
    this.isDefault = input.readBoolean();
    this.jpaId = input.readLong();
    this.jpaVersion = input.readInt();
    this.name = ((String)input.readObject());
    this.owningParty = ((LocalParty)input.readObject());
    this.type = ((String)input.readObject());
    this.uniqueIdentifier = ((String)input.readObject());
    this.identification = ((String)input.readObject());
  }

  @Override
  protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException
  {
    super.pcReadUnmanaged(input);
  }

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    pcWriteUnmanaged(output);
    // A true result from writeDetached ends the write before any field is written.
    if (this.pcStateManager != null) {
      if (this.pcStateManager.writeDetached(output)) return;
    }
    else {
      // Without a manager, null follows the detached state and becomes the manager that
      // readExternal installs.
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
    output.writeObject(this.identification);
  }

  @Override
  protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
    super.pcWriteUnmanaged(output);
  }

  /**
   * The static block after these declarations runs last in text order, so the arrays above are
   * already set when PCRegistry.register receives them.
   */
  static Class inHouseMessagingProfileRoutingIdClass$self; static Class inHouseMessagingProfileRoutingIdClass$messagingProfileRoutingId;
  static { PCRegistry.register(inHouseMessagingProfileRoutingIdClass$self != null ? inHouseMessagingProfileRoutingIdClass$self : (inHouseMessagingProfileRoutingIdClass$self = loadClass("com.elronor.collaboration.messagingprofile.InHouseMessagingProfileRoutingId")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "InHouseMessagingProfileRoutingId", new InHouseMessagingProfileRoutingId());
  } }
