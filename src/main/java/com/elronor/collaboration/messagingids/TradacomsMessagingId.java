/*
 * Persists a TRADACOMS messaging id with two string fields, a transmission code and a transmission
 * name, in a table joined to the MessagingId table by OID. Values pass through static pcGet/pcSet
 * accessors that touch the field directly without an OpenJPA StateManager and report each access
 * to it otherwise. The manager pulls and pushes values by absolute index through pcProvideField
 * and pcReplaceField. isComplete and buildRoutingId read both fields. The Externalizable methods
 * write and read inherited fields first, in one fixed order.
 */
package com.elronor.collaboration.messagingids;

import com.dalrolia.util.StringUtil;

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

import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Joined inheritance: a MessagingIdsTradacoms row stores only the transmission columns and shares
 * the OID key with its parent MessagingId row.
 */
@Entity
@Table(name = "MessagingIdsTradacoms")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "OpenJpa findbug error")
public class TradacomsMessagingId extends MessagingId implements PersistenceCapable, Externalizable {

  // =====================================================
  // Static Members
  // =====================================================

  public static final String TYPE = "TRADACOMS";

  /**
   * Transmission Code.
   */
  @Column(name = "TransmissionCode")
  protected String transmissionCode;

  /**
   * Transmission Name.
   */
  @Column(name = "TransmissionName")
  protected String transmissionName;

  // =====================================================
  // Constructors
  // =====================================================

  /**
   * Constructor.
   * 
   * @param name
   * @param owningMessagingIdExtension
   */
  public TradacomsMessagingId(String name, MessagingIdExtension owningMessagingIdExtension) {
    // No defaults are set here, so both fields start null and isComplete stays false until either
    // one gets a non-blank value.
    super(name, owningMessagingIdExtension);
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public boolean typeEquals(String type) {
    // Case-insensitive match against "TRADACOMS"; a null argument gives false.
    return TYPE.equalsIgnoreCase(type);
  }

  @Override
  public boolean isComplete() {
    // Either field suffices. For example, code "X1" with a null name gives true, while a blank
    // code and a blank name give false.
    return (!StringUtil.isNullEmptyOrBlank(pcGettransmissionCode(this))) || (!StringUtil.isNullEmptyOrBlank(pcGettransmissionName(this)));
  }

  @Override
  public void buildRoutingId() {
    // The code comes first and the name second; both are read through the managed getters, so an
    // attached state manager sees the access before the values are used.
    final String[] params = new String[] {pcGettransmissionCode(this), pcGettransmissionName(this)};
    // Replaces any previous routing id; the setters never call this, so it must be rerun after
    // either field changes.
    setRoutingId(MessagingIdApi.buildRoutingId(TYPE, params));
  }

  // =====================================================
  // Externals
  // =====================================================

  /**
   * @return the transmissionCode
   */
  public String getTransmissionCode() {
    return pcGettransmissionCode(this);
  }

  /**
   * @param transmissionCode the transmissionCode to set
   */
  public void setTransmissionCode(String transmissionCode) {
    // Goes through pcSettransmissionCode so that, when managed, the state manager records the
    // change rather than the field being written directly.
    pcSettransmissionCode(this, transmissionCode);
  }

  /**
   * @return the transmissionName
   */
  public String getTransmissionName() {
    return pcGettransmissionName(this);
  }

  /**
   * @param transmissionName the transmissionName to set
   */
  public void setTransmissionName(String transmissionName) {
    pcSettransmissionName(this, transmissionName);
  }

  // =====================================================
  // Enhanced by JPA
  // =====================================================

  private static int pcInheritedFieldCount = MessagingId.pcGetManagedFieldCount();
  /**
   * Index-aligned metadata: position 0 is transmissionCode and position 1 is transmissionName,
   * matching the relative indexes in the switches below.
   */
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  private static Class pcPCSuperclass;

  // Added by JPA
  protected transient boolean pcVersionInit;

  // Lazily resolved class references used by the static initializer
  static Class messagingIdClass;
  /**
   * Cache for String.class, filled the first time the static initializer needs it.
   */
  static Class stringClass;
  static Class tradacomsMessagingIdClass;

  static {
    TradacomsMessagingId.pcFieldNames = new String[] {"transmissionCode", "transmissionName"};
    // The first conditional loads String and stores it, so the second entry reuses the cached
    // class.
    TradacomsMessagingId.pcFieldTypes = new Class[] {
        TradacomsMessagingId.stringClass != null ? TradacomsMessagingId.stringClass : (TradacomsMessagingId.stringClass =
            TradacomsMessagingId.classForName("java.lang.String")),
        TradacomsMessagingId.stringClass != null ? TradacomsMessagingId.stringClass : (TradacomsMessagingId.stringClass =
            TradacomsMessagingId.classForName("java.lang.String"))};
    // One flag byte per managed field, in pcFieldNames order.
    TradacomsMessagingId.pcFieldFlags = new byte[] {26, 26};
    // MessagingId is named as the persistent superclass, so this class's indexes follow the
    // inherited ones.
    TradacomsMessagingId.pcPCSuperclass = TradacomsMessagingId.messagingIdClass != null ? TradacomsMessagingId.messagingIdClass
        : (TradacomsMessagingId.messagingIdClass =
            TradacomsMessagingId.classForName("com.elronor.collaboration.messagingids.MessagingId"));
    // Registers this class's metadata and a blank instance with PCRegistry when the class loads.
    org.apache.openjpa.enhance.PCRegistry.register(
        TradacomsMessagingId.tradacomsMessagingIdClass != null ? TradacomsMessagingId.tradacomsMessagingIdClass
            : (TradacomsMessagingId.tradacomsMessagingIdClass =
                TradacomsMessagingId.classForName("com.elronor.collaboration.messagingids.TradacomsMessagingId")),
        TradacomsMessagingId.pcFieldNames, TradacomsMessagingId.pcFieldTypes, TradacomsMessagingId.pcFieldFlags,
        TradacomsMessagingId.pcPCSuperclass, "TradacomsMessagingId", new TradacomsMessagingId());
  }

  /**
   * No-argument constructor used by JPA.
   */
  public TradacomsMessagingId() {}

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError, so a lookup failure inside the static
   * initializer aborts class loading.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  @Override
  protected void pcClearFields() {
    // Inherited fields are cleared first, then both transmission fields are nulled directly,
    // without the setters.
    super.pcClearFields();
    transmissionCode = null;
    transmissionName = null;
  }

  @Override
  public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm,
      Object oid, boolean clearFlags) {
    // Created by the no-argument constructor, so both fields begin null.
    TradacomsMessagingId result = new TradacomsMessagingId();
    if (clearFlags)
      result.pcClearFields();

    result.pcStateManager = sm;

    // Key fields are copied from the object id only after the state manager is in place.
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  @Override
  public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm,
      boolean clearFlags) {
    TradacomsMessagingId result = new TradacomsMessagingId();
    if (clearFlags)
      result.pcClearFields();

    result.pcStateManager = sm;

    return result;
  }

  protected static int pcGetManagedFieldCount() {
    // The parent's managed field count plus transmissionCode and transmissionName.
    return 2 + MessagingId.pcGetManagedFieldCount();
  }

  @Override
  public void pcReplaceField(int fieldIndex) {
    // Worked example: with 8 inherited fields, index 3 goes to super, 8 is transmissionCode, 9 is
    // transmissionName, and 10 throws IllegalArgumentException.
    int relativeIndex = fieldIndex - TradacomsMessagingId.pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcReplaceField(fieldIndex);
      return;
    }
    switch (relativeIndex) {
      case 0:
        // The state manager supplies the value; this is the only path that updates a managed
        // field's stored value.
        transmissionCode = pcStateManager.replaceStringField(this, fieldIndex);
        return;
      case 1:
        transmissionName = pcStateManager.replaceStringField(this, fieldIndex);
        return;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void pcReplaceFields(int[] fields) {
    // Array order is kept; an invalid index stops the loop after the earlier fields have been
    // replaced.
    for (int i = 0; i < fields.length; ++i)
      pcReplaceField(fields[i]);
  }

  @Override
  public void pcProvideField(int fieldIndex) {
    int relativeIndex = fieldIndex - TradacomsMessagingId.pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcProvideField(fieldIndex);
      return;
    }
    switch (relativeIndex) {
      case 0:
        // Gives the state manager the raw value, bypassing the getter.
        pcStateManager.providedStringField(this, fieldIndex, transmissionCode);
        return;
      case 1:
        pcStateManager.providedStringField(this, fieldIndex, transmissionName);
        return;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void pcProvideFields(int[] fields) {
    for (int i = 0; i < fields.length; ++i)
      pcProvideField(fields[i]);
  }

  /**
   * Copies raw values from another instance with the same index split as pcReplaceField.
   */
  protected void pcCopyField(TradacomsMessagingId o, int fieldIndex) {
    int relativeIndex = fieldIndex - TradacomsMessagingId.pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcCopyField(o, fieldIndex);
      return;
    }
    switch (relativeIndex) {
      case 0:
        transmissionCode = o.transmissionCode;
        return;
      case 1:
        transmissionName = o.transmissionName;
        return;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void pcCopyFields(Object o, int[] fields) {
    TradacomsMessagingId temp = (TradacomsMessagingId) o;
    // Copying requires both instances to share one non-null state manager; a mismatch throws
    // before any field moves.
    if (temp.pcStateManager != pcStateManager)
      throw new IllegalArgumentException();
    if (pcStateManager == null)
      throw new IllegalStateException();
    for (int i = 0; i < fields.length; ++i)
      pcCopyField(temp, fields[i]);
  }

  /**
   * Protected rather than private, so subclasses in the hierarchy can use the same managed access;
   * with no state manager it is a plain read.
   */
  protected static final String pcGettransmissionCode(TradacomsMessagingId o) {
    if (o.pcStateManager == null)
      return o.transmissionCode;
    int fieldIndex = TradacomsMessagingId.pcInheritedFieldCount + 0;
    // Tells the state manager about the read first, so it can load the field.
    o.pcStateManager.accessingField(fieldIndex);
    return o.transmissionCode;
  }

  protected static final void pcSettransmissionCode(TradacomsMessagingId o, String newTransmissionCode) {
    // Unmanaged instance: direct assignment.
    if (o.pcStateManager == null) {
      o.transmissionCode = newTransmissionCode;
      return;
    }
    // Managed path: the state manager receives the old and new values and does the assignment
    // itself.
    o.pcStateManager.settingStringField(o, TradacomsMessagingId.pcInheritedFieldCount + 0, o.transmissionCode,
        newTransmissionCode, 0);
  }

  protected static final String pcGettransmissionName(TradacomsMessagingId o) {
    if (o.pcStateManager == null)
      return o.transmissionName;
    // Same as the code getter, at relative index 1.
    int fieldIndex = TradacomsMessagingId.pcInheritedFieldCount + 1;
    o.pcStateManager.accessingField(fieldIndex);
    return o.transmissionName;
  }

  protected static final void pcSettransmissionName(TradacomsMessagingId o, String newTransmissionName) {
    if (o.pcStateManager == null) {
      o.transmissionName = newTransmissionName;
      return;
    }
    o.pcStateManager.settingStringField(o, TradacomsMessagingId.pcInheritedFieldCount + 1, o.transmissionName,
        newTransmissionName, 0);
  }

  @Override
  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  // -----------------------------------------------------
  // Externals read/write.
  //
  // Implementation of the Externalizable interface for the MessagingId hierarchy.
  // ------------------------------------------------

  /**
   * Reads the state written by {@link #writeExternal(ObjectOutput)}: the unmanaged state, the
   * detached state, the state manager and then the fields of the {@link MessagingId} hierarchy.
   * 
   * @param foobar
   * 
   * @see Externalizable#readExternal
   */
  @Override
  public void readExternal(ObjectInput foobar) throws IOException, ClassNotFoundException {
    // Read the unmanaged state of this class and all of its parents.
    pcReadUnmanaged(foobar);

    // Note the order. It must match the order used in writeExternal.
    Object pcDetached = foobar.readObject();
    // The detached state and the state manager come first, matching the start of writeExternal's
    // output.
    pcSetDetachedState(pcDetached);
    StateManager pcStateManagerReplacement = (org.apache.openjpa.enhance.StateManager) foobar.readObject();
    pcReplaceStateManager(pcStateManagerReplacement);

    // Fields are assigned directly, without the setters, in the exact order writeExternal used.
    this.className = (String) foobar.readObject();
    this.defaultMessagingID = foobar.readBoolean();
    this.enabled = foobar.readBoolean();
    this.jpaId = foobar.readLong();
    this.jpaVersion = foobar.readInt();
    this.name = (String) foobar.readObject();
    this.owningMessagingIdExtension = (MessagingIdExtension) foobar.readObject();
    this.routingId = (String) foobar.readObject();
    this.transmissionCode = (String) foobar.readObject();
    this.transmissionName = (String) foobar.readObject();
  }

  @Override
  protected void pcReadUnmanaged(ObjectInput out) throws IOException, ClassNotFoundException {
    // Only the parent's unmanaged state is read; it must precede everything else.
    super.pcReadUnmanaged(out);
  }

  /**
   * Writes the unmanaged state, then either lets the state manager write the detached object or
   * writes the detached state, a null state manager and the fields of the {@link MessagingId}
   * hierarchy.
   * 
   * @param foobar
   * 
   * @see java.io.Externalizable#writeExternal
   */
  @Override
  public void writeExternal(ObjectOutput foobar) throws IOException {
    // Write the unmanaged state of this class and all of its parents.
    pcWriteUnmanaged(foobar);

    // With a state manager attached, it may write the detached object itself; a true result means
    // this method writes nothing more.
    StateManager tryThisWay = pcStateManager;
    if (tryThisWay != null) {
      if (tryThisWay.writeDetached(foobar))
        return;
    } else {
      // Without a state manager, the detached state and a null placeholder keep the stream aligned
      // with readExternal.
      Object savedDetachedState = pcGetDetachedState();
      foobar.writeObject(savedDetachedState);
      foobar.writeObject(null); // pcStateManager
    }
    // This sequence is the stream format; readExternal must read the same fields in the same
    // order.
    foobar.writeObject(this.className);
    foobar.writeBoolean(this.defaultMessagingID);
    foobar.writeBoolean(this.enabled);
    foobar.writeLong(this.jpaId);
    foobar.writeInt(this.jpaVersion);
    foobar.writeObject(this.name);
    foobar.writeObject(this.owningMessagingIdExtension);
    foobar.writeObject(this.routingId);
    foobar.writeObject(this.transmissionCode);
    foobar.writeObject(this.transmissionName);
  }

  @Override
  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    // Writes only the parent's unmanaged state.
    super.pcWriteUnmanaged(out);
  }
}
