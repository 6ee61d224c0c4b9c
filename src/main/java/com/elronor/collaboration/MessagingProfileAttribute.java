/*
 * Persists an attribute row tied to one owning messaging profile, and implements the OpenJPA
 * persistence-capable contract by hand so the runtime can track that single reference. Public
 * accessors and copying go through the static pcGet/pcSet helpers. These notify the attached
 * StateManager when there is one, and touch the field directly when detached. Field indices are
 * global across the class hierarchy. This class's only managed field sits at
 * pcInheritedFieldCount, and lower indices are delegated to AbstractAttribute. The static
 * initializer registers the field metadata with PCRegistry, and externalization writes and reads
 * inherited fields and the owner in one fixed order.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.messagingprofile.MessagingProfile;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This class represents a messaging profile attribute. A messaging profile attribute is owned
 * by a messaging profile.
 *
 * @see         MessagingProfile
 */
@Entity
@Table(name = "MessagingProfileAttributes")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class MessagingProfileAttribute extends AbstractAttribute implements PersistenceCapable, Externalizable {
  /**
   * The default serial UID required for serializing the attribute.
   */
  private static final long serialVersionUID = 3476380826828271866L;

  /**
   * The type of the attribute
   */
  public static final String TYPE = "MessagingProfileAttribute";

  /**
   * The message profile that owns this attribute
   */
  @ManyToOne(cascade = {CascadeType.PERSIST}, fetch = FetchType.LAZY)
  @JoinColumn(name = "MessagingProfileOID")
  private MessagingProfile owningMessagingProfile;

  /**
   * Gets a link to the MessagingProfile that owns this attribute.
   *
   * @return The MessagingProfile with which this attribute is associated.
   */
  public MessagingProfile getOwningMessagingProfile() {
    // Reading through the helper lets a managed instance report the access to its StateManager
    // first, which gives it the chance to load the lazily fetched owner before it is returned.
    return pcGetowningMessagingProfile(this);
  }

  /**
   * Sets the MessagingProfile to which this attribute is associated.
   *
   * @param set The MessagingProfile with which this attribute is becoming associated.
   */
  public void setOwningMessagingProfile(MessagingProfile set) {
    // Through the helper, a managed instance reports the change to its StateManager instead of
    // assigning the field itself, so the persistence runtime sees the new owner.
    pcSetowningMessagingProfile(this, set);
  }

  public String getType() {
    // Returns the same constant for every instance, whatever its owner.
    return TYPE;
  }

  public Object copy() {
    // The new instance has no StateManager, so the set helper used by copyInto writes its field
    // directly.
    Object theCopy = new MessagingProfileAttribute();

    copyInto(theCopy);

    return theCopy;
  }

  public void copyInto(Object theCopy) {
    // A null target is ignored silently rather than raising an error.
    if (theCopy == null) {
      return;
    }

    // Inherited attribute fields are copied by the superclass first; the cast below throws
    // ClassCastException if the target is not a MessagingProfileAttribute.
    super.copyInto(theCopy);

    MessagingProfileAttribute typedCopy = (MessagingProfileAttribute) theCopy;
    // Only the owner reference is shared, not duplicated; reading it through the helper lets a
    // managed source load a lazily fetched owner before it is handed over.
    pcSetowningMessagingProfile(typedCopy, pcGetowningMessagingProfile(this));
  }

  /////////////////////////////////////////////////////////////////////////////
  // Generated Code
  /////////////////////////////////////////////////////////////////////////////

  /* (non-Javadoc)
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
   */
  public int pcGetEnhancementContractVersion() {
    // Tells the OpenJPA runtime which version of the persistence-capable contract these methods
    // follow.
    return 2;
  }

  /**
   * Count of managed fields declared by AbstractAttribute and its ancestors. Subtracting it from a
   * global index gives this class's local index: with 4 inherited fields, index 4 maps to local 0
   * (owningMessagingProfile) and index 2 goes to the superclass.
   */
  private static int pcInheritedFieldCount = AbstractAttribute.pcGetManagedFieldCount();

  /**
   * pcFieldNames, pcFieldTypes and pcFieldFlags are parallel arrays, so entry n of each describes
   * local field n.
   */
  private static String[] pcFieldNames;

  private static Class[] pcFieldTypes;

  private static byte[] pcFieldFlags;

  private static Class pcPCSuperclass;

  /**
   * Wraps the checked ClassNotFoundException in NoClassDefFoundError so the lookup can run inside
   * the static initializer.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  protected transient boolean pcVersionInit;

  static {
    pcFieldNames = new String[] { "owningMessagingProfile"};
    // The Class object is cached in a static field and looked up by name only while that field is
    // still null.
    pcFieldTypes =
      new Class[] { (MessagingProfileAttribute.messagingProfileClass != null) ? MessagingProfileAttribute.messagingProfileClass : (MessagingProfileAttribute.messagingProfileClass = MessagingProfileAttribute.loadClass("com.elronor.collaboration.messagingprofile.MessagingProfile")), };
    pcFieldFlags = new byte[] { 21, };
    pcPCSuperclass =
      (MessagingProfileAttribute.abstractAttributeClass != null) ? MessagingProfileAttribute.abstractAttributeClass
        : (MessagingProfileAttribute.abstractAttributeClass =
          loadClass("com.elronor.collaboration.AbstractAttribute"));
    // Registration hands PCRegistry the field metadata, the alias "MessagingProfileAttribute" and
    // a prototype instance whose pcNewInstance methods can create further instances.
    PCRegistry.register((MessagingProfileAttribute.messagingProfileAttributeClass != null) ? MessagingProfileAttribute.messagingProfileAttributeClass
      : (MessagingProfileAttribute.messagingProfileAttributeClass =
        loadClass("com.elronor.collaboration.MessagingProfileAttribute")), pcFieldNames,
      pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MessagingProfileAttribute",
      new MessagingProfileAttribute());
  }

  /**
   * Inherited fields are reset first, then the owner, leaving a blank instance for the
   * StateManager to fill.
   */
  protected void pcClearFields() {
    super.pcClearFields();
    owningMessagingProfile = null;
  }

  /**
   * When clear is true, all managed fields are nulled before the manager is attached; the
   * primary-key fields are then filled from oid.
   */
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    MessagingProfileAttribute result = new MessagingProfileAttribute();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  /**
   * Same as the variant above but without an object id, so key fields keep their constructed
   * values.
   */
  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    MessagingProfileAttribute result = new MessagingProfileAttribute();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }

  /**
   * Counted recursively so that any subclass places its own fields after these: this class adds
   * its 1 field to the superclass count.
   */
  protected static int pcGetManagedFieldCount() {
    return 1 + AbstractAttribute.pcGetManagedFieldCount();
  }

  /**
   * Pulls a fresh value for one field from the StateManager; any local index other than 0 throws
   * IllegalArgumentException.
   */
  public void pcReplaceField(int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      super.pcReplaceField(index);
      return;
    }
    switch (i) {
      case 0:
        owningMessagingProfile = (MessagingProfile) pcStateManager.replaceObjectField(this, index);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Applies pcReplaceField to each index in array order; an empty array does nothing.
   */
  public void pcReplaceFields(int[] indices) {
    for (int i = 0; i < indices.length; i++) {
      pcReplaceField(indices[i]);
    }
  }

  /**
   * Pushes the current value of one field to the StateManager, the reverse direction of
   * pcReplaceField.
   */
  public void pcProvideField(int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      super.pcProvideField(index);
      return;
    }
    switch (i) {
      case 0:
        pcStateManager.providedObjectField(this, index, owningMessagingProfile);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  public void pcProvideFields(int[] indices) {
    for (int i = 0; i < indices.length; i++) {
      pcProvideField(indices[i]);
    }
  }

  /**
   * Copies one field straight from another instance without notifying the StateManager.
   */
  protected void pcCopyField(MessagingProfileAttribute from, int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      super.pcCopyField(from, index);
      return;
    }
    switch (i) {
      case 0:
        owningMessagingProfile = from.owningMessagingProfile;
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  public void pcCopyFields(Object from, int[] indices) {
    MessagingProfileAttribute sm = (MessagingProfileAttribute) from;
    // Both instances must share the same StateManager, and it must not be null: if both are null
    // this check passes and the next throws IllegalStateException.
    if (sm.pcStateManager != pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < indices.length; i++) {
      pcCopyField(sm, indices[i]);
    }
  }

  /**
   * Lazily filled Class caches used by the static initializer above.
   */
  static Class abstractAttributeClass;

  static Class messagingProfileClass;

  static Class messagingProfileAttributeClass;

  /**
   * When detached the field is read directly; otherwise the manager is told first, using the
   * global index pcInheritedFieldCount + 0.
   */
  private static final MessagingProfile pcGetowningMessagingProfile(MessagingProfileAttribute me) {
    if (me.pcStateManager == null) {
      return me.owningMessagingProfile;
    }
    me.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return me.owningMessagingProfile;
  }

  /**
   * Hands both the old and new value to the StateManager, and does not assign the field itself
   * when the instance is managed.
   */
  private static final void pcSetowningMessagingProfile(MessagingProfileAttribute me,
    MessagingProfile val) {
    if (me.pcStateManager == null) {
      me.owningMessagingProfile = val;
      return;
    }
    me.pcStateManager.settingObjectField(me, pcInheritedFieldCount + 0, me.owningMessagingProfile,
      val, 0);
  }

  /*
   * (non-Javadoc)
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Reads in exactly the order writeExternal writes: unmanaged state, detached state, state
    // manager, id, version, label, value, owner.
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager) in.readObject());
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    label = (String) in.readObject();
    value = (String) in.readObject();
    owningMessagingProfile = (MessagingProfile) in.readObject();
  }

  /**
   * Load this instance's unmanaged state from the input stream.
   */
  protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    // Only delegates, as this class declares no unmanaged state of its own.
    super.pcReadUnmanaged(in);
  }

  /*
   * (non-Javadoc)
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    // Unmanaged state always comes first in the stream so readExternal can consume it before
    // anything else.
    pcWriteUnmanaged(out);
    if(pcStateManager != null) {
      // When the StateManager writes the detached form itself, the field values below are not
      // written by this method.
      if (pcStateManager.writeDetached(out)) {
        return;
      }
    } else {
      // Without a manager, the detached state and a null in place of the manager are written, so
      // the stream keeps the layout readExternal expects.
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeObject(label);
    out.writeObject(value);
    out.writeObject(owningMessagingProfile);
  }

  /**
   * Save this instance's unmanaged state to the output stream.
   */
  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    super.pcWriteUnmanaged(out);
  }
}
