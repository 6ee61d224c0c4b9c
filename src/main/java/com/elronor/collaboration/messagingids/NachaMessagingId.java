/*
 * Persists a NACHA messaging id with two string fields, an immediate identifier and an immediate
 * name, in their own table joined to the MessagingId table by OID. Reads and writes of these
 * fields go through the static pcGet/pcSet accessors. These touch the field directly when no
 * OpenJPA StateManager is attached and otherwise report each access to it. The StateManager moves
 * values in and out through pcReplaceField and pcProvideField, using absolute field indexes that
 * start after the inherited field count. The Externalizable write and read must keep one fixed
 * field order, with inherited fields first and this class's two last.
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
 * Joined inheritance: a MessagingIdsNacha row holds only this class's two columns and shares the
 * OID primary key with its parent MessagingId row.
 */
@Entity
@Table(name = "MessagingIdsNacha")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "OpenJpa findbug error")
public class NachaMessagingId extends MessagingId implements PersistenceCapable, Externalizable {

  // =====================================================
  // Static Members
  // =====================================================

  private static final long serialVersionUID = 1399574064548850465L;

  /**
   * Type tag returned by getType, matched case-insensitively by typeEquals and passed as the first
   * argument when the routing id is built.
   */
  public static final String TYPE = "NACHA";

  /**
   * Immediate identifier. Required for the messaging id to be complete.
   */
  @Column(name = "ImmediateIdentifier")
  private String immediateIdentifier;

  /**
   * Immediate name. Defaults to "PARTNER NAME".
   */
  @Column(name = "ImmediateName")
  private String immediateName;

  // =====================================================
  // Constructors
  // =====================================================

  /**
   * Constructor.
   * 
   * @param name
   * @param owningMessagingIdExtension
   */
  public NachaMessagingId(String name, MessagingIdExtension owningMessagingIdExtension) {
    super(name, owningMessagingIdExtension);
    // Sets the identifier to empty and the name to "PARTNER NAME", so a new id reports isComplete
    // false until setImmediateIdentifier receives a non-blank value.
    initializeIdentification();
  }

  private void initializeIdentification() {
    pcSetimmediateIdentifier(this, "");
    pcSetimmediateName(this, "PARTNER NAME");
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public boolean typeEquals(String type) {
    // Case-insensitive, so "nacha" and "Nacha" both match; a null argument gives false, as
    // String.equalsIgnoreCase does for null.
    return TYPE.equalsIgnoreCase(type);
  }

  @Override
  public boolean isComplete() {
    // Only the identifier decides completeness, and the name is ignored. For example, identifier "
    // " gives false, while identifier "123" with a null name gives true.
    return !StringUtil.isNullEmptyOrBlank(pcGetimmediateIdentifier(this));
  }

  @Override
  public void buildRoutingId() {
    // The identifier comes first and the name second; both are read through the managed getters,
    // so an attached state manager is told of each access before the values are used.
    final String[] params = new String[] {pcGetimmediateIdentifier(this), pcGetimmediateName(this)};
    // Overwrites any earlier routing id; the setters never rebuild it, so this must be called
    // again after either field changes.
    setRoutingId(MessagingIdApi.buildRoutingId(TYPE, params));
  }

  // =====================================================
  // Externals
  // =====================================================

  /**
   * @return the immediateIdentifier
   */
  public String getImmediateIdentifier() {
    return pcGetimmediateIdentifier(this);
  }

  /**
   * @param immediateIdentifier the immediateIdentifier to set
   */
  public void setImmediateIdentifier(String immediateIdentifier) {
    // Goes through pcSetimmediateIdentifier so a managed instance records the change instead of
    // having the field written directly.
    pcSetimmediateIdentifier(this, immediateIdentifier);
  }

  /**
   * @return the immediateName
   */
  public String getImmediateName() {
    return pcGetimmediateName(this);
  }

  /**
   * @param immediateName the immediateName to set
   */
  public void setImmediateName(String immediateName) {
    pcSetimmediateName(this, immediateName);
  }

  // =====================================================
  // Enhanced by JPA
  // =====================================================

  private static int pcInheritedFieldCount = MessagingId.pcGetManagedFieldCount();
  /**
   * Names and types of this class's managed fields, index-aligned: position 0 is
   * immediateIdentifier and position 1 is immediateName, matching the relative indexes in the
   * switch statements below.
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
   * Cache for String.class, filled on first use inside the static initializer.
   */
  static Class stringClass;
  static Class nachaMessagingIdClass;

  static {
    NachaMessagingId.pcFieldNames =
        new String[] {"immediateIdentifier", "immediateName"};
    // Both entries resolve String; the first conditional fills stringClass, so the second reuses
    // the cached value.
    NachaMessagingId.pcFieldTypes = new Class[] {
        NachaMessagingId.stringClass != null ? NachaMessagingId.stringClass
            : (NachaMessagingId.stringClass = NachaMessagingId.classForName("java.lang.String")),
        NachaMessagingId.stringClass != null ? NachaMessagingId.stringClass
            : (NachaMessagingId.stringClass = NachaMessagingId.classForName("java.lang.String"))};
    // One flag byte per managed field, in the same order as pcFieldNames.
    NachaMessagingId.pcFieldFlags = new byte[] {26, 26};
    // Names MessagingId as the persistent superclass, so this class's field indexes continue after
    // the inherited ones.
    NachaMessagingId.pcPCSuperclass = NachaMessagingId.messagingIdClass != null
        ? NachaMessagingId.messagingIdClass
        : (NachaMessagingId.messagingIdClass =
            NachaMessagingId.classForName(
                "com.elronor.collaboration.messagingids.MessagingId"));
    // Registers the metadata and a blank instance with PCRegistry at class load. The blank
    // instance comes from the no-argument constructor and so lacks the two-argument constructor's
    // defaults.
    org.apache.openjpa.enhance.PCRegistry.register(
        NachaMessagingId.nachaMessagingIdClass != null ? NachaMessagingId.nachaMessagingIdClass
            : (NachaMessagingId.nachaMessagingIdClass = NachaMessagingId
                .classForName("com.elronor.collaboration.messagingids.NachaMessagingId")),
        NachaMessagingId.pcFieldNames, NachaMessagingId.pcFieldTypes, NachaMessagingId.pcFieldFlags,
        NachaMessagingId.pcPCSuperclass, "NachaMessagingId", new NachaMessagingId());
  }

  /**
   * No-argument constructor used by JPA.
   */
  public NachaMessagingId() {}

  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the static initializer
   * needs no checked-exception handling and a failure aborts class loading.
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
    // Clears the inherited fields first, then nulls this class's two fields directly, bypassing
    // the setters.
    super.pcClearFields();
    immediateIdentifier = null;
    immediateName = null;
  }

  @Override
  public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(
      org.apache.openjpa.enhance.StateManager sm, Object oid, boolean clearFlags) {
    // Built with the no-argument constructor, so the fields start null rather than at the
    // constructor defaults.
    NachaMessagingId result = new NachaMessagingId();
    if (clearFlags)
      result.pcClearFields();

    result.pcStateManager = sm;

    // Fills the key fields from the given object id after the state manager has been attached.
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  @Override
  public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(
      org.apache.openjpa.enhance.StateManager sm, boolean clearFlags) {
    NachaMessagingId result = new NachaMessagingId();
    if (clearFlags)
      result.pcClearFields();

    result.pcStateManager = sm;

    return result;
  }

  protected static int pcGetManagedFieldCount() {
    // Managed field total as seen from this class: the parent's count plus immediateIdentifier and
    // immediateName.
    return 2 + MessagingId.pcGetManagedFieldCount();
  }

  @Override
  public void pcReplaceField(int fieldIndex) {
    // Worked example: if MessagingId manages 8 fields, index 5 goes to super, 8 is
    // immediateIdentifier, 9 is immediateName, and 10 falls through to IllegalArgumentException.
    int relativeIndex = fieldIndex - NachaMessagingId.pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcReplaceField(fieldIndex);
      return;
    }
    switch (relativeIndex) {
      case 0:
        // The value comes from the state manager; this is how loaded or changed values reach the
        // field while a manager is attached.
        immediateIdentifier =
            pcStateManager.replaceStringField(this, fieldIndex);
        return;
      case 1:
        immediateName = pcStateManager.replaceStringField(this, fieldIndex);
        return;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void pcReplaceFields(int[] fields) {
    // Handles indexes in array order; an invalid index throws partway through, leaving the earlier
    // fields already replaced.
    for (int i = 0; i < fields.length; ++i)
      pcReplaceField(fields[i]);
  }

  @Override
  public void pcProvideField(int fieldIndex) {
    int relativeIndex = fieldIndex - NachaMessagingId.pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcProvideField(fieldIndex);
      return;
    }
    switch (relativeIndex) {
      case 0:
        // Hands the raw field value to the state manager without going through the getter.
        pcStateManager.providedStringField(this, fieldIndex, immediateIdentifier);
        return;
      case 1:
        pcStateManager.providedStringField(this, fieldIndex, immediateName);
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
   * Copies a raw field from another instance, using the same index split as pcReplaceField.
   */
  protected void pcCopyField(NachaMessagingId o, int fieldIndex) {
    int relativeIndex = fieldIndex - NachaMessagingId.pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcCopyField(o, fieldIndex);
      return;
    }
    switch (relativeIndex) {
      case 0:
        immediateIdentifier = o.immediateIdentifier;
        return;
      case 1:
        immediateName = o.immediateName;
        return;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void pcCopyFields(Object o, int[] fields) {
    NachaMessagingId temp = (NachaMessagingId) o;
    // Both instances must share one state manager, and it must be non-null, or nothing is copied.
    // An argument of another class fails earlier with ClassCastException.
    if (temp.pcStateManager != pcStateManager)
      throw new IllegalArgumentException();
    if (pcStateManager == null)
      throw new IllegalStateException();
    for (int i = 0; i < fields.length; ++i)
      pcCopyField(temp, fields[i]);
  }

  private static final String pcGetimmediateIdentifier(NachaMessagingId o) {
    if (o.pcStateManager == null)
      return o.immediateIdentifier;
    int fieldIndex = NachaMessagingId.pcInheritedFieldCount + 0;
    // Notifies the state manager before the read so it can load the field first.
    o.pcStateManager.accessingField(fieldIndex);
    return o.immediateIdentifier;
  }

  private static final void pcSetimmediateIdentifier(NachaMessagingId o, String newImmediateIdentifier) {
    if (o.pcStateManager == null) {
      o.immediateIdentifier = newImmediateIdentifier;
      return;
    }
    // Managed path: the state manager receives the old and new values and assigns the field
    // itself; this method does not write it.
    o.pcStateManager.settingStringField(o,
        NachaMessagingId.pcInheritedFieldCount + 0, o.immediateIdentifier,
        newImmediateIdentifier, 0);
  }

  private static final String pcGetimmediateName(NachaMessagingId o) {
    if (o.pcStateManager == null)
      return o.immediateName;
    // Same pattern as the identifier getter, at relative index 1.
    int fieldIndex = NachaMessagingId.pcInheritedFieldCount + 1;
    o.pcStateManager.accessingField(fieldIndex);
    return o.immediateName;
  }

  private static final void pcSetimmediateName(NachaMessagingId o, String newImmediateName) {
    if (o.pcStateManager == null) {
      o.immediateName = newImmediateName;
      return;
    }
    o.pcStateManager.settingStringField(o, NachaMessagingId.pcInheritedFieldCount + 1,
        o.immediateName, newImmediateName, 0);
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
    // The detached state and the state manager are restored before any field, mirroring what
    // writeExternal puts first.
    pcSetDetachedState(pcDetached);
    StateManager pcStateManagerReplacement = (org.apache.openjpa.enhance.StateManager) foobar.readObject();
    pcReplaceStateManager(pcStateManagerReplacement);

    // Fields are assigned directly, skipping the setters, in exactly the order writeExternal
    // writes them: inherited fields first, this class's two last.
    this.className = (String) foobar.readObject();
    this.defaultMessagingID = foobar.readBoolean();
    this.enabled = foobar.readBoolean();
    this.jpaId = foobar.readLong();
    this.jpaVersion = foobar.readInt();
    this.name = (String) foobar.readObject();
    this.owningMessagingIdExtension = (MessagingIdExtension) foobar.readObject();
    this.routingId = (String) foobar.readObject();
    this.immediateIdentifier = (String) foobar.readObject();
    this.immediateName = (String) foobar.readObject();
  }

  @Override
  protected void pcReadUnmanaged(ObjectInput out) throws IOException, ClassNotFoundException {
    // Has no unmanaged state of its own and reads only the parent's, which must come before
    // everything else in the stream.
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

    // Attached instance: the state manager may write the whole detached object itself, and a true
    // result ends this method here.
    StateManager tryThisWay = pcStateManager;
    if (tryThisWay != null) {
      if (tryThisWay.writeDetached(foobar))
        return;
    } else {
      // No state manager: writes the detached state and a null placeholder, so the two leading
      // readObject calls in readExternal line up.
      Object savedDetachedState = pcGetDetachedState();
      foobar.writeObject(savedDetachedState);
      foobar.writeObject(null); // pcStateManager
    }
    // This field order is the stream format; any change must be mirrored in readExternal.
    foobar.writeObject(this.className);
    foobar.writeBoolean(this.defaultMessagingID);
    foobar.writeBoolean(this.enabled);
    foobar.writeLong(this.jpaId);
    foobar.writeInt(this.jpaVersion);
    foobar.writeObject(this.name);
    foobar.writeObject(this.owningMessagingIdExtension);
    foobar.writeObject(this.routingId);
    foobar.writeObject(this.immediateIdentifier);
    foobar.writeObject(this.immediateName);
  }

  @Override
  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    // Writes only the parent's unmanaged state.
    super.pcWriteUnmanaged(out);
  }
}
