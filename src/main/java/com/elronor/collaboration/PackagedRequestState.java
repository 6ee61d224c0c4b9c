/*
 * Publishes a request-specific event when a message enters the packaged state, on top of the entry
 * logic it inherits from PackagedMessageState. It adds no persistent fields of its own. Its
 * OpenJPA PersistenceCapable methods therefore pass every field index below the inherited count to
 * the superclass and reject any other index. The Externalizable pair writes the detached state,
 * then a state-manager slot, then every inherited field in a fixed order, and readExternal must
 * consume them in exactly that order.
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

@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class PackagedRequestState extends PackagedMessageState implements PersistenceCapable, Externalizable {

  @Override
  public void enter() {
    // The superclass entry logic runs first, so the event below is published only if it completes
    // without throwing.
    super.enter();
    // The event carries the owning message from getMessage(), not this state object.
    Event.publish(EventType.Messaging_Message_MessagePackaged_Request, getMessage());
  }

  /**
   * Captured once, when the class is initialised; every index translation below subtracts it to
   * split inherited indexes from this class's own.
   */
  private static int         pcInheritedFieldCount    = PackagedMessageState.pcGetManagedFieldCount();
  /**
   * The three arrays are empty because this class declares no managed fields of its own.
   */
  private static String[]    pcFieldNames             = new String[] {};
  private static Class[]     pcFieldTypes             = new Class[] {};
  private static byte[]      pcFieldFlags             = new byte[] {};
  /**
   * The null check caches the Class object in a static, so each class is looked up by name at most
   * once.
   */
  private static Class       pcPCSuperclass           = (PackagedRequestState.packagedMessageStateClass != null ? PackagedRequestState.packagedMessageStateClass : (PackagedRequestState.packagedMessageStateClass = classForName("com.elronor.collaboration.PackagedMessageState")));
  protected transient boolean pcVersionInit;
  static Class packagedMessageStateClass;
  static Class packagedRequestStateClass;
  static {
    // This registration needs pcFieldNames, pcFieldTypes, pcFieldFlags and pcPCSuperclass to be
    // set already, and it relies on their static initialisers sitting above this block. It hands
    // PCRegistry the metadata together with a fresh instance of the class.
    PCRegistry.register((packagedRequestStateClass != null ? packagedRequestStateClass : (packagedRequestStateClass = classForName("com.elronor.collaboration.PackagedRequestState"))),
        pcFieldNames,
        pcFieldTypes,
        pcFieldFlags,
        pcPCSuperclass,
        "PackagedRequestState",
        new PackagedRequestState());
  }
  public int pcGetEnhancementContractVersion() {
    return 2;
  } static Class classForName(String classname) {
    try {
      return Class.forName(classname);
    }
    catch(ClassNotFoundException classnotfoundexception) {
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }
  protected void pcClearFields() {
    super.pcClearFields();
  }
  /**
   * A third argument of true resets the fields before the state manager is attached. The key
   * fields are then filled from the given object id.
   */
  public PersistenceCapable pcNewInstance(StateManager pcsm, Object pcoid, boolean clear) {
    PackagedRequestState result = new PackagedRequestState();
    if(clear) {
      result.pcClearFields();
    }
    result.pcStateManager = pcsm;
    result.pcCopyKeyFieldsFromObjectId(pcoid);
    return result;
  }
  public PersistenceCapable pcNewInstance(StateManager pcsm, boolean clear) {
    PackagedRequestState result = new PackagedRequestState();
    if(clear) {
      result.pcClearFields();
    }
    result.pcStateManager = pcsm;
    return result;
  }
  /**
   * Adds 0 to the parent's count because this class declares no managed fields.
   */
  protected static int pcGetManagedFieldCount() {
    return 0 + PackagedMessageState.pcGetManagedFieldCount();
  }
  public void pcReplaceField(int val) {
    // Example: if the inherited count is N, index N-1 gives -1 and is handed back to the
    // superclass as N-1. Index N gives 0 and throws, since no local field exists.
    val -= pcInheritedFieldCount;
    if(val < 0) {
      super.pcReplaceField(val + pcInheritedFieldCount);
    } else {
      throw new IllegalArgumentException();
    }
  }
  public void pcReplaceFields(int fieldIndex[]) {
    for(int i = 0; i < fieldIndex.length; i++) {
      pcReplaceField(fieldIndex[i]);
    }
  }
  public void pcProvideField(int field) {
    field -= pcInheritedFieldCount;
    if(field < 0) {
      super.pcProvideField(field + pcInheritedFieldCount);
    } else {
      throw new IllegalArgumentException();
    }
  }
  public void pcProvideFields(int fieldIndex[]) {
    for(int i = 0; i < fieldIndex.length; i++) {
      pcProvideField(fieldIndex[i]);
    }
  }
  protected void pcCopyField(PackagedRequestState source, int field) {
    field -= pcInheritedFieldCount;
    if(field < 0) {
      super.pcCopyField(source, field + pcInheritedFieldCount);
    } else {
      throw new IllegalArgumentException();
    }
  }
  public void pcCopyFields(Object fromObj, int fields[]) {
    PackagedRequestState source = (PackagedRequestState)fromObj;
    // Both objects must share one state manager. Two instances with no manager pass this check and
    // then fail on the null check below.
    if(source.pcStateManager != pcStateManager) {
      throw new IllegalArgumentException();
    }
    if(pcStateManager == null) {
      throw new IllegalStateException();
    }
    for(int i = 0; i < fields.length; i++) {
      pcCopyField(source, fields[i]);
    }
  }
  public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException {
    // Reads in the same order writeExternal writes. Any field added to one method must be added at
    // the same position in the other, or every later value is cast from the wrong slot.
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    // When writeExternal wrote the null placeholder, this installs a null state manager.
    pcReplaceStateManager((StateManager)in.readObject());
    backupFilename = (String)in.readObject();
    currentExchangePoint = (ExchangePoint)in.readObject();
    data = (String)in.readObject();
    index = in.readLong();
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    message = (Message)in.readObject();
    messageContentSize = in.readLong();
    previousState = (MessageState)in.readObject();
    transitionTime = in.readLong();
    type = (String)in.readObject();
    compressionType = (CompressionType)in.readObject();
    // The state manager is notified only when one was restored, right after the object field just
    // read.
    if(pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(11);
    }
    contentMic = (String)in.readObject();
    deliveryNoticeRequested = (ReceiptType)in.readObject();
    if(pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(13);
    }
    digestAlgorithm = (String)in.readObject();
    encryptionAlgorithm = (String)in.readObject();
    encryptionCertificateId = (String)in.readObject();
    encryptionPublicKeyId = (String)in.readObject();
    encryptionStrength = in.readInt();
    isCompressed = in.readBoolean();
    messageId = (String)in.readObject();
    messagingProtocol = (String)in.readObject();
    micAlgorithm = (String)in.readObject();
    protocolVersion = (String)in.readObject();
    receiptMicAlgorithm = (String)in.readObject();
    receiptRequested = (ReceiptType)in.readObject();
    if(pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(25);
    }
    signingCertificateId = (String)in.readObject();
    signingPublicKeyId = (String)in.readObject();
    synchronousReceiptRequested = in.readBoolean();
    canExecuteRetry = in.readBoolean();
  }
  protected void pcReadUnmanaged(ObjectInput in) throws java.io.IOException, ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }
  /**
   * Unmanaged data goes first, matching pcReadUnmanaged at the start of readExternal.
   */
  public void writeExternal(ObjectOutput out) throws java.io.IOException {
    pcWriteUnmanaged(out);
    if(pcStateManager != null) {
      // If the attached state manager reports that it handled the detached write, nothing else is
      // written.
      if(pcStateManager.writeDetached(out)) {
        return;
      }
    } else {
      out.writeObject(pcGetDetachedState());
      // The null keeps the stream layout aligned with readExternal, which always reads a
      // state-manager object at this position.
      out.writeObject(null); // Placeholder for posible state manager
    }
    out.writeObject(backupFilename);
    out.writeObject(currentExchangePoint);
    out.writeObject(data);
    out.writeLong(index);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeObject(message);
    out.writeLong(messageContentSize);
    out.writeObject(previousState);
    out.writeLong(transitionTime);
    out.writeObject(type);
    out.writeObject(compressionType);
    out.writeObject(contentMic);
    out.writeObject(deliveryNoticeRequested);
    out.writeObject(digestAlgorithm);
    out.writeObject(encryptionAlgorithm);
    out.writeObject(encryptionCertificateId);
    out.writeObject(encryptionPublicKeyId);
    out.writeInt(encryptionStrength);
    out.writeBoolean(isCompressed);
    out.writeObject(messageId);
    out.writeObject(messagingProtocol);
    out.writeObject(micAlgorithm);
    out.writeObject(protocolVersion);
    out.writeObject(receiptMicAlgorithm);
    out.writeObject(receiptRequested);
    out.writeObject(signingCertificateId);
    out.writeObject(signingPublicKeyId);
    out.writeBoolean(synchronousReceiptRequested);
    out.writeBoolean(canExecuteRetry);
  }
  protected void pcWriteUnmanaged(ObjectOutput out) throws java.io.IOException {
    super.pcWriteUnmanaged(out);
  }
}
