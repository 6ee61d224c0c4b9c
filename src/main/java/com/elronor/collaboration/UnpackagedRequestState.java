/*
 * Represents a message's state after it has been unpackaged as a request, stored through JPA in a
 * single-table hierarchy and cached in the "messages" data cache. It declares no persistent fields
 * of its own. Its OpenJPA PersistenceCapable methods therefore pass any field index below the
 * inherited count to UnpackagedMessageState and reject every other index. A static initializer
 * registers the class with PCRegistry when the class loads. The externalization methods move the
 * inherited fields in one fixed order, and readExternal and writeExternal must keep that order in
 * step. Entering the state publishes a request-unpackaged event that carries the message.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

/**
 * <p>The state of a message once it has been unpackaged as a request.</p>
 */
@DataCache(name = "messages")
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class UnpackagedRequestState extends UnpackagedMessageState implements PersistenceCapable, Externalizable {

  // ------------------------------------------------------------------- Constants ---

  /**
   * The name of this state (Value = UnpackagedRequest)
   */
  public static final String TYPE = "UnpackagedRequest";

  // ----------------------------------------------------------------- Constructors ---

  /**
   * <p>To support normal construction.</p>
   */
  public UnpackagedRequestState() {
    // Besides normal callers, pcRegisterClass and both pcNewInstance methods create their
    // instances through this constructor.
    super();
  }

  // ------------------------------------------------------------------------ Helpers ---

  /**
   * <p>Accessor for the name of this state.</p>
   *
   * @see MessageState#getName()
   */
  public String getName() {
    // Ignores all instance data, so every instance reports the same name.
    return TYPE;
  }

  // --------------------------------------------------------- PersistenceCapable ---

  public int pcGetEnhancementContractVersion() {
    // Fixed PersistenceCapable contract version that this class reports to OpenJPA.
    return 2;
  }

  // Registers this class and its (empty) field metadata with the PCRegistry.
  private static void pcRegisterClass(final Class allocClass) {
    // The empty arrays tell the registry that this class adds no managed fields. The fresh
    // instance handed over lets the registry create further instances through pcNewInstance.
    PCRegistry.register(allocClass,
        pcFieldNames,
        pcFieldTypes,
        pcFieldFlags,
        pcPCSuperclass,
        "UnpackagedRequestState",
        new UnpackagedRequestState()
    );

  } // end: pcRegisterClass()

  // Added by enhancer.
  protected transient boolean pcVersionInit;
  /**
   * Offset between this class's field indexes and the superclass's. It is read once at class
   * initialization, so any index below it belongs to the superclass.
   */
  private static int pcInheritedFieldCount = UnpackagedMessageState.pcGetManagedFieldCount();
  /**
   * Zero-length metadata arrays, because no managed fields are declared in this class.
   */
  private static java.lang.String[] pcFieldNames = new java.lang.String[0];
  private static java.lang.Class[] pcFieldTypes = new java.lang.Class[0];
  private static byte[] pcFieldFlags = new byte[0];
  /**
   * Looks up the superclass only when the cached class field is still null, and stores the result
   * there for later use.
   */
  private static Class pcPCSuperclass = UnpackagedRequestState.unpackagedMessageStateClass != null ?
      UnpackagedRequestState.unpackagedMessageStateClass :
      (UnpackagedRequestState.unpackagedMessageStateClass = UnpackagedRequestState.classForName(
          "com.elronor.collaboration.UnpackagedMessageState"));

  // Added by enhancer.
  protected void pcClearFields() {
    // There are no fields of its own to reset, so clearing is left entirely to the superclass.
    super.pcClearFields();
  }

  // Added by enhancer.
  public PersistenceCapable pcNewInstance(StateManager sm, java.lang.Object oid, boolean clear) {
    // Creates a blank object and optionally resets its fields. It then attaches the given state
    // manager before filling key fields from the object id.
    UnpackagedRequestState result = new UnpackagedRequestState();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  // Added by enhancer.
  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    UnpackagedRequestState result = new UnpackagedRequestState();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }

  // Added by enhancer.
  protected static int pcGetManagedFieldCount() {
    // Adds zero for this class, so the count always equals the superclass count.
    return 0 + UnpackagedMessageState.pcGetManagedFieldCount();
  }

  // Added by enhancer.
  public void pcReplaceField(int index) {
    // Worked example: with 29 inherited fields, index 28 gives i = -1 and goes to the superclass,
    // while index 29 gives i = 0.
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      super.pcReplaceField(index);
      return;
    }
    // Any index at or past the inherited count has no field in this class to replace.
    throw new IllegalArgumentException();
  }

  // Added by enhancer.
  public void pcReplaceFields(int[] fields) {
    // Handles each index in turn. An invalid index throws partway through, and the fields before
    // it stay replaced.
    for (int i = 0; i < fields.length; i++) {
      pcReplaceField(fields[i]);
    }
  }

  // Added by enhancer.
  public void pcProvideField(int index) {
    // Same split as pcReplaceField: inherited indexes go to the superclass and all others are
    // rejected.
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      super.pcProvideField(index);
      return;
    }
    throw new IllegalArgumentException();
  }

  // Added by enhancer.
  public void pcProvideFields(int[] fields) {
    for (int i = 0; i < fields.length; i++) {
      pcProvideField(fields[i]);
    }
  }

  // Added by enhancer.
  protected void pcCopyField(UnpackagedRequestState other, int index) {
    // Copies only inherited fields from the other instance, using the same index offset.
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      super.pcCopyField(other, index);
      return;
    }
    throw new IllegalArgumentException();
  }

  // Added by enhancer.
  public void pcCopyFields(Object other, int[] fields) {
    // The cast throws if other is not this type. Both objects must share one state manager, and
    // that manager must not be null.
    UnpackagedRequestState o = (UnpackagedRequestState) other;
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

  // Added by enhancer.
  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {
    // The reads must mirror writeExternal exactly: unmanaged data first, then the detached state
    // and state manager, then each field with the same type and position.
    pcReadUnmanaged(in);
    this.pcSetDetachedState(in.readObject());
    // When the writer had no state manager, it wrote null here, so the restored object also has
    // none.
    this.pcReplaceStateManager((StateManager) in.readObject());
    this.backupFilename = (java.lang.String) in.readObject();
    this.currentExchangePoint = (ExchangePoint) in.readObject();
    this.data = (java.lang.String) in.readObject();
    this.index = in.readLong();
    this.jpaId = in.readLong();
    this.jpaVersion = in.readInt();
    this.message = (Message) in.readObject();
    this.messageContentSize = in.readLong();
    this.previousState = (MessageState) in.readObject();
    this.transitionTime = in.readLong();
    this.type = (java.lang.String) in.readObject();
    this.compressionType = (CompressionType) in.readObject();
    if (pcStateManager != null) {
      // Runs only when the read above restored a state manager, and is skipped when it is null.
      pcStateManager.proxyDetachedDeserialized(11);
    }
    this.contentMic = (java.lang.String) in.readObject();
    this.deliveryNoticeRequested = (ReceiptType) in.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(13);
    }
    this.digestAlgorithm = (java.lang.String) in.readObject();
    this.encryptionAlgorithm = (java.lang.String) in.readObject();
    this.encryptionCertificateId = (java.lang.String) in.readObject();
    this.encryptionPublicKeyId = (java.lang.String) in.readObject();
    this.encryptionStrength = in.readInt();
    this.isCompressed = in.readBoolean();
    this.messageId = (java.lang.String) in.readObject();
    this.messagingProtocol = (java.lang.String) in.readObject();
    this.micAlgorithm = (java.lang.String) in.readObject();
    this.protocolVersion = (java.lang.String) in.readObject();
    this.receiptMicAlgorithm = (java.lang.String) in.readObject();
    this.receiptRequested = (ReceiptType) in.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(25);
    }
    this.signingCertificateId = (java.lang.String) in.readObject();
    this.signingPublicKeyId = (java.lang.String) in.readObject();
    // Last value read, matching the last value writeExternal writes.
    this.synchronousReceiptRequested = in.readBoolean();
  }

  // Added by enhancer.
  protected void pcReadUnmanaged(ObjectInput in)
      throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }

  // Added by enhancer.
  public void writeExternal(ObjectOutput out)
      throws IOException {
    // Unmanaged data is written first so readExternal can read it first.
    pcWriteUnmanaged(out);
    if (pcStateManager != null) {
      // When the state manager reports that it handled the detached write, the field writes below
      // are skipped.
      if (pcStateManager.writeDetached(out)) {
        return;
      }
    } else {
      // With no state manager, the detached state and a null state manager fill the two object
      // slots that readExternal reads next.
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    // Each field write pairs one to one with a read in readExternal, so adding or reordering a
    // field means changing both methods at the same position.
    out.writeObject(this.backupFilename);
    out.writeObject(this.currentExchangePoint);
    out.writeObject(this.data);
    out.writeLong(this.index);
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeObject(this.message);
    out.writeLong(this.messageContentSize);
    out.writeObject(this.previousState);
    out.writeLong(this.transitionTime);
    out.writeObject(this.type);
    out.writeObject(this.compressionType);
    out.writeObject(this.contentMic);
    out.writeObject(this.deliveryNoticeRequested);
    out.writeObject(this.digestAlgorithm);
    out.writeObject(this.encryptionAlgorithm);
    out.writeObject(this.encryptionCertificateId);
    out.writeObject(this.encryptionPublicKeyId);
    out.writeInt(this.encryptionStrength);
    out.writeBoolean(this.isCompressed);
    out.writeObject(this.messageId);
    out.writeObject(this.messagingProtocol);
    out.writeObject(this.micAlgorithm);
    out.writeObject(this.protocolVersion);
    out.writeObject(this.receiptMicAlgorithm);
    out.writeObject(this.receiptRequested);
    out.writeObject(this.signingCertificateId);
    out.writeObject(this.signingPublicKeyId);
    out.writeBoolean(this.synchronousReceiptRequested);
  }

  // Added by enhancer.
  protected void pcWriteUnmanaged(ObjectOutput out)
      throws IOException {
    super.pcWriteUnmanaged(out);
  }

  // Added by enhancer.
  static Class unpackagedMessageStateClass;
  /**
   * Cached class objects, null until their first lookup through classForName.
   */
  static Class unpackagedRequestStateClass;

  // Added by enhancer.
  static Class classForName(String name) {
    // Converts the checked ClassNotFoundException into NoClassDefFoundError so static initializers
    // need no handler. A failed lookup aborts class initialization.
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Static initializer block added by enhancer.
  static {
    // Runs once when the class loads, resolving and caching this class before registering it.
    pcRegisterClass(
        UnpackagedRequestState.unpackagedRequestStateClass != null ?
            UnpackagedRequestState.unpackagedRequestStateClass :
            (UnpackagedRequestState.unpackagedRequestStateClass = UnpackagedRequestState.classForName(
                "com.elronor.collaboration.UnpackagedRequestState")));
  }

  /**
   * <p>Fires a {@link EventType#Messaging_Message_MessageUnpackaged_Request} when this
   * state is entered.</p>
   *
   * @see MessageState#enter()
   */
  public void enter() {
    // Completes the superclass entry first, then announces the request with the message from
    // getMessage().
    super.enter();
    Event.publish(EventType.Messaging_Message_MessageUnpackaged_Request, getMessage());
  }

}
