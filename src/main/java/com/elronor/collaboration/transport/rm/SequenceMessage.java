/*
 * Maps one entry of a reliable-messaging sequence to a JPA row that links an RMSequence, a
 * Message, a SOAP message id and an integer type code, and implements OpenJPA's PersistenceCapable
 * contract directly in the class. Every field read and write in the business methods goes through
 * the static pcGet/pcSet helpers: with no StateManager attached they use the field directly, and
 * otherwise they report the access to the StateManager so lazy loading and change tracking work.
 * The StateManager refers to fields by absolute index, which is reduced by pcInheritedFieldCount
 * to a local index from 0 (jpaId) to 5 (type) and dispatched by pcReplaceField, pcProvideField and
 * pcCopyField. The static initializer registers the field metadata with PCRegistry when the class
 * loads, and writeExternal and readExternal stream the same six fields in one fixed order together
 * with the detached state.
 */
package com.elronor.collaboration.transport.rm;

import com.elronor.collaboration.Message;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ReadOnly;
import org.apache.openjpa.persistence.UpdateAction;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Stores information about an individual message within a reliable sequence. The types of message
 * stored within a reliable sequence are transport protocol control messages and user created
 * business data messages.
 * 
 * @see RMSequence
 */
@Entity
@Table(name = "SequenceMessages")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, 
                                                  justification = "false findbugs alert for 'pcGetVersion' 'new Integer(int) constructor' and boolean")
public class SequenceMessage extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
  /**
   * Reliable Messaging request to create a sequence
   */
  public static final int CREATE_SEQUENCE = 1;
  /**
   * Reliable Messaging reply to a request to create a sequence
   */
  public static final int CREATE_SEQUENCE_RESPONSE = 2;
  /**
   * Reliable Messaging application or business data
   */
  public static final int APPLICATION = 3;
  /**
   * Reliable Messaging acknowledgment for a message sent on at SequenceId
   */
  public static final int ACK = 4;
  /**
   * Reliable Messaging request to close a sequence
   */
  public static final int CLOSE_SEQUENCE = 5;
  /**
   * Reliable Messaging reply to a close sequence request
   */
  public static final int CLOSE_SEQUENCE_RESPONSE = 6;
  /**
   * Reliable Messaging request to terminate a sequence
   */
  public static final int TERMINATE_SEQUENCE = 7;
  /**
   * Reliable Messaging request to send an acknowledgement for a particular SequenceId
   */
  public static final int ACK_REQUEST = 8;
  /**
   * Reliable Messaging reply to a terminate Sequence
   */
  public static final int TERMINATE_SEQUENCE_RESPONSE = 9;

  // Property name strings that match the Java field names listed in pcFieldNames; MESSAGE_ID names
  // the soapMessageId field.
  public static final String SEQUENCE = "sequence";
  public static final String MESSAGE = "message";
  public static final String MESSAGE_ID = "soapMessageId";
  public static final String TYPE = "type";

  // Primary key assigned by the persistence layer; pcNewObjectIdInstance wraps it in a LongId and
  // pcCopyKeyFieldsFromObjectId fills it from one.
  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;
  // Optimistic-locking version; with no StateManager attached, a nonzero value also makes
  // pcIsDetached answer TRUE.
  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;
  // Lazily loaded and required by its non-nullable join column; with UpdateAction.IGNORE, OpenJPA
  // ignores changes to this association on updates, so setSequence on a stored row does not move
  // it to another sequence.
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "RMSequenceOID", nullable = false)
  @ReadOnly(UpdateAction.IGNORE)
  private RMSequence sequence;
  // Same rules as sequence: lazy, required and ignored on update, so setMessage does not change
  // the stored link.
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "MessageOID", nullable = false)
  @ReadOnly(UpdateAction.IGNORE)
  private Message message;
  @Column(name = "SoapMessageId")
  private String soapMessageId;
  // One of the constants CREATE_SEQUENCE (1) to TERMINATE_SEQUENCE_RESPONSE (9); the constructor
  // enforces this range but setType does not.
  @Column(name = "Type")
  private int type;

  /**
   * Creates a new message to be stored in a sequence
   * 
   * @param sequence
   * @param message
   * @param soapMessageId
   * @param type
   */
  public SequenceMessage(RMSequence sequence, Message message, String soapMessageId, int type) {
    // sequence and message are required because both join columns are non-nullable; soapMessageId
    // may be null.
    if (sequence == null) {
      throw new IllegalArgumentException("RMSequence cannot be null");
    }
    if (message == null) {
      throw new IllegalArgumentException("Message cannot be null");
    }
    // Relies on the type constants being contiguous from 1 to 9, so 0 or 10 is rejected; a new
    // type code above 9 needs this upper bound changed.
    if (type < CREATE_SEQUENCE || type > TERMINATE_SEQUENCE_RESPONSE) {
      throw new IllegalArgumentException("Unknown type: " + type);
    }
    // Assigns through the pcSet helpers; a freshly constructed object has no StateManager, so each
    // helper writes its field directly.
    pcSetsequence(this, sequence);
    pcSetmessage(this, message);
    pcSetsoapMessageId(this, soapMessageId);
    pcSettype(this, type);
  }

  /**
   * The Sequence to which this message belongs
   * 
   * @return the sequence this message belongs to
   */
  public RMSequence getSequence() {
    return pcGetsequence(this);
  }

  // Unlike the constructor, accepts null without a check.
  public void setSequence(RMSequence sequence) {
    pcSetsequence(this, sequence);
  }

  /**
   * The business level message being held
   * 
   * @return the message
   */
  public Message getMessage() {
    return pcGetmessage(this);
  }

  public void setMessage(Message message) {
    pcSetmessage(this, message);
  }

  /**
   * The SOAP message id for this message
   * 
   * @return the soapMessageId
   */
  public String getSoapMessageId() {
    return pcGetsoapMessageId(this);
  }

  public void setSoapMessageId(String soapMessageId) {
    pcSetsoapMessageId(this, soapMessageId);
  }

  /**
   * The type of message being contained
   * 
   * @return a constant indicating the message type
   */
  public int getType() {
    return pcGettype(this);
  }

  public void setType(int type) {
    pcSettype(this, type);
  }

  /** Equal when the sequences match, the messages share a core id and the types are the same. */
  @Override
  public boolean equals(Object o) {
    // Sequences must be of the same kind and carry equal keys, messages are compared by core id
    // rather than by identity, and types must be equal.
    if (o == null) {
      return false;
    }
    if (this == o) {
      return true;
    }
    if (!(o instanceof SequenceMessage)) {
      return false;
    }
    SequenceMessage compMessage = (SequenceMessage) o;
    // An outbound sequence only matches another outbound one, and an inbound one only another
    // inbound one; this also keeps the casts below from failing.
    if (pcGetsequence(this) instanceof OutboundSequence 
        && !(compMessage.getSequence() instanceof OutboundSequence)) {
      return false;
    }
    if (pcGetsequence(this) instanceof InboundSequence 
        && !(compMessage.getSequence() instanceof InboundSequence)) {
      return false;
    }
    // Outbound sequences are compared by getSequenceKey, inbound ones by getSequenceId.
    if (pcGetsequence(this) instanceof OutboundSequence) {
      if (!((OutboundSequence) pcGetsequence(this)).getSequenceKey().equals(
                                                                            ((OutboundSequence) compMessage
                                                                                .getSequence())
                                                                                .getSequenceKey())) {
        return false;
      }
    }
    if (pcGetsequence(this) instanceof InboundSequence
        && !((InboundSequence) pcGetsequence(this)).getSequenceId().equals(
                                                                        ((InboundSequence) compMessage
                                                                            .getSequence())
                                                                            .getSequenceId())) {
      return false;
    }
    if (!getMessage().getCoreId().equals(compMessage.getMessage().getCoreId())) {
      return false;
    }
    if (getType() != compMessage.getType()) {
      return false;
    }
    return true;
  }

  /**
   * @see Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Mixes the message hash, sequence hash and type with multiplier 29; for example, hashes 1 and
    // 2 with type 3 give 29 * 1 + 2 = 31, then 29 * 31 + 3 = 902.
    int result = (pcGetmessage(this) != null ? pcGetmessage(this).hashCode() : 0);
    result = 29 * result + (pcGetsequence(this) != null ? pcGetsequence(this).hashCode() : 0);
    result = 29 * result + pcGettype(this);
    return result;
  }

  /**
   * @param messageType
   * @return the name of the message type, or "UNKNOWN" if unknown
   */
  public static String messageTypeToString(int messageType) {
    // Any code outside 1 to 9, such as 0 or 10, falls through to the default and yields "UNKNOWN".
    String messageTypeString = "UNKNOWN";
    switch (messageType) {
    case CREATE_SEQUENCE:
      messageTypeString = "CREATE_SEQUENCE";
      break;
    case CREATE_SEQUENCE_RESPONSE:
      messageTypeString = "CREATE_SEQUENCE_RESPONSE";
      break;
    case APPLICATION:
      messageTypeString = "APPLICATION";
      break;
    case ACK:
      messageTypeString = "ACK";
      break;
    case CLOSE_SEQUENCE:
      messageTypeString = "CLOSE_SEQUENCE";
      break;
    case CLOSE_SEQUENCE_RESPONSE:
      messageTypeString = "CLOSE_SEQUENCE_RESPONSE";
      break;
    case TERMINATE_SEQUENCE:
      messageTypeString = "TERMINATE_SEQUENCE";
      break;
    case ACK_REQUEST:
      messageTypeString = "ACK_REQUEST";
      break;
    case TERMINATE_SEQUENCE_RESPONSE:
      messageTypeString = "TERMINATE_SEQUENCE_RESPONSE";
      break;
    default:
      messageTypeString = "UNKNOWN";
    }
    return messageTypeString;
  }

  // Resets every managed field to its Java default; pcNewInstance calls it when asked for a
  // cleared instance.
  protected void pcClearFields() {
    jpaId = 0L;
    jpaVersion = 0;
    message = null;
    sequence = null;
    soapMessageId = null;
    type = 0;
  }

  // Reports to OpenJPA which version of the enhancement contract this class implements.
  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  // Builds a blank instance for the given StateManager and fills jpaId from the object id, which
  // must be a LongId.
  public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clear) {
    SequenceMessage result = new SequenceMessage();
    if (clear) {
      result.pcClearFields();
    }
    // Assigned directly rather than through pcReplaceStateManager because the new instance has no
    // manager yet.
    result.pcStateManager = pcStateManager;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clear) {
    SequenceMessage result = new SequenceMessage();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = pcStateManager;
    return result;
  }

  // Class objects cached on first use by class$; each stays null until the expression that needs
  // it runs.
  static Class messageClass;
  static Class rmSequenceClass;
  static Class stringClass;
  static Class sequenceMessageClass;

  // Number of managed fields that come before this class's own; every absolute field index has
  // this subtracted before the switch statements below.
  private static int pcInheritedFieldCount;
  // The position of each name is the local field index used by every switch, helper and
  // pcFieldTypes entry, so the order must stay the same in all of them and the count must match
  // pcGetManagedFieldCount.
  private static String[] pcFieldNames = {"jpaId", "jpaVersion", "message", "sequence", "soapMessageId", "type"};
  // Parallel to pcFieldNames: message, sequence and soapMessageId resolve their Class objects
  // through class$ and cache them in the static fields above.
  private static Class[] pcFieldTypes = {long.class, int.class, messageClass == null ?
      (messageClass = class$("com.elronor.collaboration.Message")) :
        messageClass, rmSequenceClass == null ? 
            (rmSequenceClass = class$("com.elronor.collaboration.transport.rm.RMSequence")) :
              rmSequenceClass, stringClass == null ? (stringClass = class$("java.lang.String")) :
                stringClass, int.class};
  // One flag byte for each field, in pcFieldNames order, handed to PCRegistry with the names and
  // types.
  private static byte[] pcFieldFlags = {26, 21, 21, 21, 26, 26};
  // Set when the version is loaded by pcReplaceField or assigned while unmanaged, letting
  // pcIsDetached recognise a versioned object even when jpaVersion is 0.
  protected transient boolean pcVersionInit;
  // Null tells PCRegistry that there is no persistence-capable superclass, so
  // AbstractPersistableObject contributes no managed fields.
  private static Class pcPCSuperclass = null;
  // Transient so default serialization skips it; readExternal restores it from the stream instead.
  protected transient StateManager pcStateManager;

  // Must equal the length of pcFieldNames and the number of cases in each switch.
  protected static int pcGetManagedFieldCount() {
    return 6;
  }

  // Pulls a value from the StateManager into a field; for example, when pcInheritedFieldCount is
  // 0, index 3 stores the returned object into sequence.
  public void pcReplaceField(int fieldIndex) {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
    case 0:
      jpaId = pcStateManager.replaceLongField(this, fieldIndex);
      return;
    case 1:
      jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
      // Marks the version as loaded so pcIsDetached can later tell this object apart from a new
      // one.
      pcVersionInit = true;
      return;
    case 2:
      message = (Message) pcStateManager.replaceObjectField(this, fieldIndex);
      return;
    case 3:
      sequence = (RMSequence) pcStateManager.replaceObjectField(this, fieldIndex);
      return;
    case 4:
      soapMessageId = pcStateManager.replaceStringField(this, fieldIndex);
      return;
    case 5:
      type = pcStateManager.replaceIntField(this, fieldIndex);
      return;
    default:
      throw new IllegalArgumentException();
    }
  }

  // Replaces fields in array order; an invalid index throws partway, leaving the earlier fields
  // already replaced.
  public void pcReplaceFields(int[] indices) {
    for (int i = 0; (i < indices.length); i++) {
      pcReplaceField(indices[i]);
    }
  }

  // Opposite of pcReplaceField: hands the current raw value of the indexed field to the
  // StateManager.
  public void pcProvideField(int fieldIndex) {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
    case 0:
      pcStateManager.providedLongField(this, fieldIndex, jpaId);
      return;
    case 1:
      pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
      return;
    case 2:
      pcStateManager.providedObjectField(this, fieldIndex, message);
      return;
    case 3:
      pcStateManager.providedObjectField(this, fieldIndex, sequence);
      return;
    case 4:
      pcStateManager.providedStringField(this, fieldIndex, soapMessageId);
      return;
    case 5:
      pcStateManager.providedIntField(this, fieldIndex, type);
      return;
    default:
      throw new IllegalArgumentException();
    }
  }

  public void pcProvideFields(int[] indices) {
    for (int i = 0; (i < indices.length); i++) {
      pcProvideField(indices[i]);
    }
  }

  // Copies raw field values from another instance without notifying any StateManager; a negative
  // local index reaches the default case and throws.
  protected void pcCopyField(SequenceMessage source, int fieldIndex) {
    switch (fieldIndex - pcInheritedFieldCount) {
    case 0:
      jpaId = source.jpaId;
      return;
    case 1:
      jpaVersion = source.jpaVersion;
      return;
    case 2:
      message = source.message;
      return;
    case 3:
      sequence = source.sequence;
      return;
    case 4:
      soapMessageId = source.soapMessageId;
      return;
    case 5:
      type = source.type;
      return;
    default:
      throw new IllegalArgumentException();
    }
  }

  // Both objects must share the same StateManager, and it must not be null; when both have none,
  // the first check passes and the second throws IllegalStateException.
  public void pcCopyFields(Object obj, int[] indices) {
    SequenceMessage other = (SequenceMessage) obj;
    if (other.pcStateManager != pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; (i < indices.length); i++) {
      pcCopyField(other, indices[i]);
    }
  }

  // Each status query below returns a neutral answer (null or false) while no StateManager is
  // attached and otherwise delegates to it.
  public Object pcGetGenericContext() {
    if (pcStateManager == null) {
      return null;
    }
    else {
      return pcStateManager.getGenericContext();
    }
  }

  @Override
  public Object pcFetchObjectId() {
    if (pcStateManager == null) {
      return null;
    }
    else {
      return pcStateManager.fetchObjectId();
    }
  }

  @Override
  public boolean pcIsDeleted() {
    if (pcStateManager == null) {
      return false;
    }
    else {
      return pcStateManager.isDeleted();
    }
  }

  public boolean pcIsDirty() {
    if (pcStateManager == null) {
      return false;
    }
    else {
      // Asks RedefinitionHelper to run its dirty check on the StateManager before the dirty flag
      // is read.
      RedefinitionHelper.dirtyCheck(pcStateManager);
      return pcStateManager.isDirty();
    }
  }

  public boolean pcIsNew() {
    if (pcStateManager == null) {
      return false;
    }
    else {
      return pcStateManager.isNew();
    }
  }

  public boolean pcIsPersistent() {
    if (pcStateManager == null) {
      return false;
    }
    else {
      return pcStateManager.isPersistent();
    }
  }

  public boolean pcIsTransactional() {
    if (pcStateManager == null) {
      return false;
    }
    else {
      return pcStateManager.isTransactional();
    }
  }

  public boolean pcSerializing() {
    if (pcStateManager == null) {
      return false;
    }
    else {
      return pcStateManager.serializing();
    }
  }

  public void pcDirty(String fieldName) {
    if (pcStateManager != null) {
      pcStateManager.dirty(fieldName);
    }
  }

  @Override
  public StateManager pcGetStateManager() {
    return pcStateManager;
  }

  // Unmanaged objects report their own version boxed, so a never-stored object returns 0.
  public Object pcGetVersion() {
    if (pcStateManager == null) {
      return new Integer(jpaVersion);
    }
    else {
      return pcStateManager.getVersion();
    }
  }

  // When a manager is already attached, it decides what replaces it through replaceStateManager;
  // synchronized so two concurrent replacements cannot interleave.
  public synchronized void pcReplaceStateManager(StateManager sm)
      throws SecurityException {
    if (pcStateManager != null) {
      pcStateManager =
          pcStateManager.replaceStateManager(sm);
    }
    else {
      pcStateManager = sm;
    }
  }

  // Both overloads that copy key fields into an object id always throw InternalException.
  public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object oid) {
    throw new InternalException();
  }

  // The oid must be a LongId, otherwise the cast throws ClassCastException; its value goes to the
  // consumer at the absolute index of jpaId.
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
    LongId tempId = (LongId) oid;
    fc.storeLongField(pcInheritedFieldCount + 0, tempId.getId());
  }

  public void pcCopyKeyFieldsFromObjectId(Object oid) {
    LongId o = (LongId) oid;
    jpaId = o.getId();
  }

  // Builds the id from its string form, so the argument must be a String.
  public Object pcNewObjectIdInstance(Object o) {
    return new LongId(sequenceMessageClass == null ?
        (sequenceMessageClass =
            class$("com.elronor.collaboration.transport.rm.SequenceMessage")) :
              sequenceMessageClass, (String) o);
  }

  // Reads jpaId directly, without notifying the StateManager, to build the id for this instance.
  public Object pcNewObjectIdInstance() {
    return new LongId(sequenceMessageClass == null ?
        (sequenceMessageClass =
            class$("com.elronor.collaboration.transport.rm.SequenceMessage")) :
              sequenceMessageClass, jpaId);
  }

  static {
    // Static field initializers run in source order before this block, so the name, type and flag
    // arrays are filled by the time they are registered; the no-arg constructor supplies the
    // registry's template instance.
    PCRegistry.register(sequenceMessageClass == null ?
        (sequenceMessageClass = class$("com.elronor.collaboration.transport.rm.SequenceMessage")) :
          sequenceMessageClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                        "SequenceMessage", new SequenceMessage());
  }

  // Skips the constructor checks; it is needed by pcNewInstance, by PCRegistry and by
  // Externalizable, which requires a public no-arg constructor.
  public SequenceMessage() {
  }

  // Turns a missing class into NoClassDefFoundError, so a failed lookup ends class loading instead
  // of yielding null.
  static Class class$(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  // The write order here must stay in step with readExternal, which reads the detached state, a
  // StateManager and then the six fields.
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    if (pcStateManager == null) {
      out.writeObject(pcGetDetachedState());
      // Placeholder where readExternal expects a StateManager, so a deserialized copy starts
      // unmanaged.
      out.writeObject(null); // pc field
      out.writeLong(jpaId);
      out.writeInt(jpaVersion);
      out.writeObject(message);
      out.writeObject(sequence);
      out.writeObject(soapMessageId);
      out.writeInt(type);
    }
    else if (!pcStateManager.writeDetached(out)) {
      out.writeLong(jpaId);
      out.writeInt(jpaVersion);
      out.writeObject(message);
      out.writeObject(sequence);
      out.writeObject(soapMessageId);
      out.writeInt(type);
    }
  }

  // Fields are assigned directly, without notifying any StateManager, in the order writeExternal
  // produced them.
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    // On a freshly deserialized object no manager is attached yet, so the value read, null for an
    // unmanaged writer, is stored as is.
    pcReplaceStateManager((StateManager) in.readObject());
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    message = (Message) in.readObject();
    sequence = (RMSequence) in.readObject();
    soapMessageId = (String) in.readObject();
    type = in.readInt();
  }

  // Empty hooks run first on write and read; a subclass can override both to stream extra
  // unmanaged data ahead of the managed fields.
  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
  }

  protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
  }

  // Three-valued: TRUE or FALSE when a StateManager knows; otherwise TRUE if detached state is set
  // to something other than the DESERIALIZED marker, or a version is present; null means it cannot
  // be told, as for a newly constructed object with version 0.
  public Boolean pcIsDetached() {
    if (pcStateManager != null) {
      if (pcStateManager.isDetached()) {
        return Boolean.TRUE;
      }
      else {
        return Boolean.FALSE;
      }
    }
    else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
      return Boolean.TRUE;
    }
    else if (jpaVersion != 0) {
      return Boolean.TRUE;
    }
    else if (pcVersionInit) {
      return Boolean.TRUE;
    }
    else {
      return null;
    }
  }

  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object state) {
    pcDetachedState = state;
  }

  // Transient, so it travels only through the explicit writes in writeExternal.
  private transient Object pcDetachedState;

  // accessingField lets the StateManager load the field, for example a lazy association, before
  // the raw value is returned.
  private static final long pcGetjpaId(SequenceMessage instance) {
    if (instance.pcStateManager == null) {
      return instance.jpaId;
    }
    int field = pcInheritedFieldCount + 0;
    instance.pcStateManager.accessingField(field);
    return instance.jpaId;
  }

  // When managed, this helper does not assign the field; the StateManager receives the old and new
  // values and the field changes only if it writes the value back.
  private static final void pcSetjpaId(SequenceMessage instance, long v) {
    if (instance.pcStateManager == null) {
      instance.jpaId = v;
    }
    else {
      int field = pcInheritedFieldCount + 0;
      instance.pcStateManager.settingLongField(instance, field, instance.jpaId, v, 0);
    }
  }

  private static final int pcGetjpaVersion(SequenceMessage instance) {
    if (instance.pcStateManager == null) {
      return instance.jpaVersion;
    }
    int field = pcInheritedFieldCount + 1;
    instance.pcStateManager.accessingField(field);
    return instance.jpaVersion;
  }

  // pcVersionInit is raised only in the unmanaged branch; in the managed case it is set when the
  // StateManager writes the value through pcReplaceField.
  private static final void pcSetjpaVersion(SequenceMessage instance, int v) {
    if (instance.pcStateManager == null) {
      instance.jpaVersion = v;
      instance.pcVersionInit = true;
    }
    else {
      int field = pcInheritedFieldCount + 1;
      instance.pcStateManager.settingIntField(instance, field, instance.jpaVersion, v, 0);
    }
  }

  // Reads local field 2; the StateManager may load the lazy Message during accessingField.
  private static final Message pcGetmessage(SequenceMessage instance) {
    if (instance.pcStateManager == null) {
      return instance.message;
    }
    int field = pcInheritedFieldCount + 2;
    instance.pcStateManager.accessingField(field);
    return instance.message;
  }

  // Writes local field 2 under the same rules as pcSetjpaId.
  private static final void pcSetmessage(SequenceMessage instance, Message v) {
    if (instance.pcStateManager == null) {
      instance.message = v;
    }
    else {
      int field = pcInheritedFieldCount + 2;
      instance.pcStateManager.settingObjectField(instance, field, instance.message, v, 0);
    }
  }

  // Reads local field 3, loading the lazy RMSequence through the StateManager when managed.
  private static final RMSequence pcGetsequence(SequenceMessage instance) {
    if (instance.pcStateManager == null) {
      return instance.sequence;
    }
    int field = pcInheritedFieldCount + 3;
    instance.pcStateManager.accessingField(field);
    return instance.sequence;
  }

  // Writes local field 3; equals and hashCode depend on this value, so changing it on an object
  // held in a hash-based collection moves its hash.
  private static final void pcSetsequence(SequenceMessage instance, RMSequence v) {
    if (instance.pcStateManager == null) {
      instance.sequence = v;
    }
    else {
      int field = pcInheritedFieldCount + 3;
      instance.pcStateManager.settingObjectField(instance, field, instance.sequence, v, 0);
    }
  }

  // Reads local field 4; the value may be null.
  private static final String pcGetsoapMessageId(SequenceMessage instance) {
    if (instance.pcStateManager == null) {
      return instance.soapMessageId;
    }
    int field = pcInheritedFieldCount + 4;
    instance.pcStateManager.accessingField(field);
    return instance.soapMessageId;
  }

  // Writes local field 4 through settingStringField when managed.
  private static final void pcSetsoapMessageId(SequenceMessage instance, String v) {
    if (instance.pcStateManager == null) {
      instance.soapMessageId = v;
    }
    else {
      int field = pcInheritedFieldCount + 4;
      instance.pcStateManager.settingStringField(instance, field, instance.soapMessageId, v, 0);
    }
  }

  // Reads local field 5, the type code used by equals and hashCode.
  private static final int pcGettype(SequenceMessage instance) {
    if (instance.pcStateManager == null) {
      return instance.type;
    }
    int field = pcInheritedFieldCount + 5;
    instance.pcStateManager.accessingField(field);
    return instance.type;
  }

  // Writes local field 5 without the range check the constructor applies.
  private static final void pcSettype(SequenceMessage instance, int v) {
    if (instance.pcStateManager == null) {
      instance.type = v;
    }
    else {
      int field = pcInheritedFieldCount + 5;
      instance.pcStateManager.settingIntField(instance, field, instance.type, v, 0);
    }
  }
}
