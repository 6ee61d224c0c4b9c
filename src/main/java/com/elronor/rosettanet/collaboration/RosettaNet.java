/*
 * Persistent base for RNIF collaborations that adds a payload compression type and a
 * Base64-over-HTTP flag to the inherited protocol settings, plus a PIP action that is not
 * persisted. Public accessors go through static pcGet/pcSet helpers, which notify the OpenJPA
 * state manager when one is attached and touch the fields directly when detached. The two new
 * fields take local indexes 0 and 1, offset by the superclass's managed field count. The
 * registration arrays, the switch statements and the externalized stream order all depend on that
 * numbering. Being abstract, it is only instantiated through concrete subclasses.
 */
package com.elronor.rosettanet.collaboration;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.rosettanet.pip.Action;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.util.UserException;

/**
 * This class encapsulates all of the basic information necessary for a RNIF collaboration.
 */
@Table(name = "RosettaNet")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@Entity
public abstract class RosettaNet extends BusinessProtocol implements PersistenceCapable, Externalizable {

  /**
   * Stored as its getValue string and rebuilt with CompressionType.fromString. A new object starts
   * at NONE, but pcClearFields resets it to null.
   */
  @Column(name = "CompressionType")
  @Persistent
  @Externalizer("getValue")
  @Factory("com.elronor.collaboration.CompressionType.fromString")
  CompressionType compressionType = CompressionType.NONE;

  @Column(name = "Base64EncodeHttp")
  boolean base64EncodeHttp;

  /**
   * Transient, so it is not persisted, not registered with OpenJPA and not written by
   * writeExternal; only copyInto carries it to another instance.
   */
  protected transient Action pipAction;

  /**
   * @return the type of compression to be applied to this collaboration's payload
   */
  public CompressionType getCompressionType() {
    // Reading through the helper lets an attached state manager load the field before it is
    // returned.
    return pcGetcompressionType(this);
  }

  /**
   * @param compressionType the type of compression to be applied to this collaboration's payload
   */
  public void setCompressionType(CompressionType compressionType) {
    pcSetcompressionType(this, compressionType);
  }

  /**
   * Get whether or not to encode the payload using Base64 encoding before sending.
   *
   * @return true for Base64 encoding, false otherwise
   */
  public boolean getBase64EncodeHttp() {
    return pcGetbase64EncodeHttp(this);
  }

  /**
   * Set whether or not to encode the payload using Base64 encoding before sending.
   *
   * @param base64EncodeHttp true to use Base64 encoding, false otherwise
   */
  public void setBase64EncodeHttp(boolean base64EncodeHttp) {
    pcSetbase64EncodeHttp(this, base64EncodeHttp);
  }

  /**
   * Returns a key unique to the protocol and version that can be used to find a component in the
   * Component registries.
   *
   * @return a building block key
   */
  public String getBuildingBlockKey() {
    // Plain concatenation with no separator: type RNIF with version 2.0 gives RNIF2.0.
    return getType() + getVersion();
  }

  /**
   * Copy this RosettaNet onto the specified RosettaNet object.
   *
   * @param sol The object to copy into
   */
  @Override
  @SuppressWarnings("PMD")
  public void copyInto(Object sol) {
    // The cast throws ClassCastException unless the target is a RosettaNet. pipAction is shared by
    // reference, and the persistent fields are set through the target's helpers so its state
    // manager sees the change.
    super.copyInto(sol);
    ((RosettaNet) sol).pipAction = pipAction;
    pcSetcompressionType(((RosettaNet) sol), pcGetcompressionType(this));
    pcSetbase64EncodeHttp(((RosettaNet) sol), pcGetbase64EncodeHttp(this));
  }

  /**
   * Get the PIP action for this collaboration.
   *
   * @return the PIP Action
   */
  public Action getPipAction() {
    return pipAction;
  }

  /**
   * Set the PIP action for this collaboration.
   *
   * @param pipAction the PIP action
   */
  public void setPipAction(Action pipAction) {
    this.pipAction = pipAction;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append(", compressionType=").append(pcGetcompressionType(this));
    sb.append(", base64EncodeHttp=").append(pcGetbase64EncodeHttp(this));
    if (pipAction != null) {
      sb.append(", pipAction=").append(pipAction);
    }
    return sb.toString();
  }


  ////////////////////////////////////////////////////////////////
  //--------------------------------------------------------------
  // OpenJPA Generated Code, enhanced methods
  //--------------------------------------------------------------
  ////////////////////////////////////////////////////////////////

  /**
   * Returns the version of the enhancement contract used to enhance this class.
   */
  @Override
  public int pcGetEnhancementContractVersion() {
    return 2;/* enhancement contract version */
  }

  /**
   * Number of managed fields owned by BusinessProtocol. Subtracting it from an absolute field
   * index gives this class's local index; with 15 inherited fields, index 16 is local 1,
   * compressionType.
   */
  private static int pcInheritedFieldCount = BusinessProtocol.pcGetManagedFieldCount();
  /**
   * Names, types and flags are parallel arrays in local index order, which is alphabetical here.
   * Reordering one without the others and the switches would mismap fields.
   */
  private static String[] pcFieldNames = new String[]{"base64EncodeHttp", "compressionType"};

  private static Class[] pcFieldTypes = new Class[]{boolean.class,
          CompressionType.class};

  private static byte[] pcFieldFlags = new byte[]{26, 26};

  private static Class pcPCSuperclass = BusinessProtocol.class;

  static {
    // Runs once at class load and registers the field metadata, the persistent superclass and the
    // alias RosettaNet.
    PCRegistry.register(RosettaNet.class,
            pcFieldNames,
            pcFieldTypes, pcFieldFlags, pcPCSuperclass, "RosettaNet", null);
  }

  protected transient boolean pcVersionInit;

  static Class class$(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException classnotfoundexception) {
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }

  @Override
  protected void pcClearFields() {
    super.pcClearFields();
    base64EncodeHttp = false;
    // Clears to null rather than NONE, so a cleared instance no longer holds the constructor
    // default.
    compressionType = null;
  }


  public RosettaNet() {
    super();
  }

  @Override
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    // The class is abstract, so these always throw and concrete subclasses must supply their own.
    throw new UserException();
  }

  @Override
  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    throw new UserException();
  }

  protected static int pcGetManagedFieldCount() {
    // Adds this class's two fields to the inherited count, so a subclass's first local index
    // follows compressionType.
    return 2 + BusinessProtocol.pcGetManagedFieldCount();
  }

  @Override
  public void pcReplaceField(int i) {
    // A negative local index belongs to a superclass field and is delegated. Indexes 0 and 1 are
    // this class's fields, and any higher index throws.
    int j = i - pcInheritedFieldCount;
    if (j < 0) {
      super.pcReplaceField(i);
      return;
    }
    switch (j) {
      case 0:
        base64EncodeHttp = pcStateManager.replaceBooleanField(this, i);
        return;
      case 1:
        compressionType =
                (CompressionType) pcStateManager.replaceObjectField(this, i);
        return;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void pcReplaceFields(int[] fields) {
    for (int i = 0; i < fields.length; i++) {
      pcReplaceField(fields[i]);
    }
  }

  @Override
  public void pcProvideField(int i) {
    // Uses the same index mapping as pcReplaceField, but pushes the current value to the state
    // manager instead of pulling a new one in.
    int j = i - pcInheritedFieldCount;
    if (j < 0) {
      super.pcProvideField(i);
      return;
    }
    switch (j) {
      case 0:
        pcStateManager.providedBooleanField(this, i, base64EncodeHttp);
        return;
      case 1:
        pcStateManager.providedObjectField(this, i, compressionType);
        return;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void pcProvideFields(int[] fields) {
    for (int i = 0; i < fields.length; i++) {
      pcProvideField(fields[i]);
    }
  }

  /**
   * Copies raw field values without notifying any state manager, using the same index mapping.
   */
  protected void pcCopyField(RosettaNet other, int i) {
    int j = i - pcInheritedFieldCount;
    if (j < 0) {
      super.pcCopyField(other, i);
      return;
    }
    switch (j) {
      case 0:
        base64EncodeHttp = other.base64EncodeHttp;
        return;
      case 1:
        compressionType = other.compressionType;
        return;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public void pcCopyFields(Object obj, int[] fields) {
    RosettaNet other = (RosettaNet) obj;
    // Both objects must share one non-null state manager. Different managers throw
    // IllegalArgumentException, and a shared null throws IllegalStateException.
    if (other.pcStateManager != pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fields.length; i++) {
      pcCopyField(other, fields[i]);
    }
  }

  private static final boolean pcGetbase64EncodeHttp(RosettaNet instance) {
    // A detached or new instance has no state manager and reads the field directly.
    if (instance.pcStateManager == null) {
      return instance.base64EncodeHttp;
    }
    // Signals the access by absolute index so the state manager can load the value before it is
    // read.
    instance.pcStateManager.accessingField(0 + pcInheritedFieldCount);
    return instance.base64EncodeHttp;
  }

  private static final void pcSetbase64EncodeHttp(RosettaNet instance, boolean val) {
    if (instance.pcStateManager == null) {
      instance.base64EncodeHttp = val;
      return;
    } else {
      // The field is not assigned here. The state manager receives the old and new values and
      // applies and records the change itself.
      instance.pcStateManager.settingBooleanField(instance, 0 +
              pcInheritedFieldCount,
              instance.base64EncodeHttp,
              val, 0);
      return;
    }
  }

  private static final CompressionType pcGetcompressionType(RosettaNet instance) {
    if (instance.pcStateManager == null) {
      return instance.compressionType;
    }
    instance.pcStateManager.accessingField(1 + pcInheritedFieldCount);
    return instance.compressionType;
  }

  private static final void pcSetcompressionType(RosettaNet instance,
                                                 CompressionType val) {
    if (instance.pcStateManager == null) {
      instance.compressionType = val;
      return;
    } else {
      instance.pcStateManager.settingObjectField(instance, 1 +
              pcInheritedFieldCount,
              instance.compressionType,
              val, 0);
      return;
    }
  }

  @Override
  @SuppressWarnings("PMD")
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Must read exactly what writeExternal wrote, in the same order: unmanaged superclass data,
    // detached state, state manager, then every managed field alphabetically from className to
    // compressionType.
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager) in.readObject());
    className = (String) in.readObject();
    enabled = in.readBoolean();
    exchangePoint = (ExchangePoint) in.readObject();
    id = (String) in.readObject();
    integration = in.readBoolean();
    integrationDeliveries = (List) in.readObject();
    if (pcStateManager != null) {
      // The arguments 5, 9 and 16 are the zero-based positions of integrationDeliveries,
      // metadataNames and compressionType in that field order, so each call comes right after the
      // read of the object it names.
      pcStateManager.proxyDetachedDeserialized(5);
    }
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    messageSecurity = (MessageSecurity) in.readObject();
    metadataNames = (Set) in.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(9);
    }
    name = (String) in.readObject();
    party = (Party) in.readObject();
    reliableMessaging = (ReliableMessaging) in.readObject();
    type = (String) in.readObject();
    version = (String) in.readObject();
    // Any field added to this class must be read here and written in writeExternal at the matching
    // position.
    base64EncodeHttp = in.readBoolean();
    compressionType = (CompressionType) in.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(16);
    }
  }

  @Override
  protected void pcReadUnmanaged(ObjectInput in)
          throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }

  @Override
  @SuppressWarnings("PMD")
  public void writeExternal(ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    if (pcStateManager != null) {
      // When the attached state manager writes the detached form itself and reports true, the
      // field values below are skipped.
      if (pcStateManager.writeDetached(out)) {
        return;
      }
    } else {
      // Without a state manager, writes the detached state and then a null in the slot that
      // readExternal passes to pcReplaceStateManager.
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    out.writeObject(className);
    out.writeBoolean(enabled);
    out.writeObject(exchangePoint);
    out.writeObject(id);
    out.writeBoolean(integration);
    out.writeObject(integrationDeliveries);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeObject(messageSecurity);
    out.writeObject(metadataNames);
    out.writeObject(name);
    out.writeObject(party);
    out.writeObject(reliableMessaging);
    out.writeObject(type);
    out.writeObject(version);
    // This class's fields come last, in the order of their local indexes 0 and 1.
    out.writeBoolean(base64EncodeHttp);
    out.writeObject(compressionType);
  }

  @Override
  protected void pcWriteUnmanaged(ObjectOutput out)
          throws IOException {
    super.pcWriteUnmanaged(out);
  }

}
