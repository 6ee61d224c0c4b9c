/*
 * Defines a JPA entity for one event recorded against a message: a timestamp, a type, a level and
 * optional detail text, plus a message id and sequence number that the entity itself never inserts
 * or updates. It implements the OpenJPA PersistenceCapable contract directly, so an attached state
 * manager can watch and control every field read and write. The public getters and setters go
 * through static pc accessors. These touch the raw field when no state manager is attached and
 * otherwise notify the manager. The manager reaches fields by index through pcProvideField and
 * pcReplaceField, and that numbering follows the pcFieldNames order registered in the static
 * initializer. Externalizable serialization writes and reads the seven fields in that same order.
 */
package com.elronor.collaboration;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Marked not cacheable, so instances are kept out of the provider's shared second-level cache.
 */
@Entity
@Table(name = "MessageEvents")
@Cacheable(value = false)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL",
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MessageEvent extends AbstractPersistableObject
    implements PersistenceCapable, Externalizable {
  /**
   * Used only by the constructor, to report oversized details.
   */
  private static final Logger logger = Logger.getLogger(MessageEvent.class);

  /** The internal Id of the event. */
  @Id
  @GeneratedValue
  @Column(name = "OID")
  private long jpaId;

  /** The object id of the message that the event applies to, written by Message.events. */
  @Column(name = "MessageOID", insertable = false, updatable = false)
  private long messageOID;

   /** The sequence of the event for a given message, written by Message.events. */
  @Column(name = "Sequence", insertable = false, updatable = false)
  private int sequence;
  
  /** The timestamp of the message event. */
  @Column(name = "TimeStamp")
  private long timestamp;

  /** The type of event. */
  @Column(name = "Type")
  private String eventType;

  /** The level of the event. */
  @Column(name = "EventLevel")
  private String eventLevel;

  /** The extended content - typically XML of additional info. */
  @Column(name = "Details")
  private String extendedContent;

  /**
   * Creates a new MessageEvent.
   *
   * @param timestamp the timestamp.
   * @param eventType the event type.
   * @param eventLevel the event level.
   * @param extendedContent the xml details.
   */ 
  public MessageEvent(long timestamp, String eventType, String eventLevel, String extendedContent) {
    super();

    // Fields are assigned directly rather than through the setters; a freshly constructed instance
    // has no state manager, so there is nothing to notify.
    this.timestamp = timestamp;
    this.eventType = eventType;
    this.eventLevel = eventLevel;

    // details longer than 4000 characters are logged and replaced by an error document
    if (extendedContent != null && extendedContent.length() > 4000) {
      // The full oversized text is written to the log, which is the only place it survives.
      logger.warn("MessageEvent details too large: " + extendedContent);
      // The fixed error document is stored in place of the input, so getExtendedContent returns
      // this document and not a truncated version; for example, a 4001-character input is
      // replaced, while exactly 4000 characters are kept.
      this.extendedContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
          + "<ExtendedEventContent><Error>Message event details to large, see log file.</Error></"
          + "ExtendedEventContent>";
    } else {
      // Null details pass through unchanged.
      this.extendedContent = extendedContent;
    }
  }

  /**
   * @return the JPA id
   */
  public long getJpaId() {
    // Reads through the accessor so an attached manager is told before the id is read; a new
    // instance returns 0.
    return pcGetjpaId(this);
  }

  /**
   * Returns the timestamp.
   *
   * @return Timestamp
   */
  public long getTimestamp() {
    return pcGettimestamp(this);
  }

  /**
   * Sets the timestamp.
   *
   * @param timestamp The new timestamp
   */
  public void setTimestamp(long timestamp) {
    // On a managed instance the accessor hands the old and new values to the manager instead of
    // writing the field itself.
    pcSettimestamp(this, timestamp);
  }

  /**
   * Returns the eventType.
   *
   * @return String
   */
  public String getEventType() {
    return pcGeteventType(this);
  }

  /**
   * Sets the eventType.
   *
   * @param eventType The new eventType
   */
  public void setEventType(String eventType) {
    pcSeteventType(this, eventType);
  }

  /**
   * Returns the eventLevel.
   *
   * @return String
   */
  public String getEventLevel() {
    return pcGeteventLevel(this);
  }

  /**
   * Sets the eventLevel.
   *
   * @param eventLevel The new eventLevel
   */
  public void setEventLevel(String eventLevel) {
    pcSeteventLevel(this, eventLevel);
  }

  /**
   * Returns the extendedContent.
   *
   * @return String
   */
  public String getExtendedContent() {
    return pcGetextendedContent(this);
  }

  /**
   * Sets the extendedContent.
   *
   * @param extendedContent The new extendedContent
   */
  public void setExtendedContent(String extendedContent) {
    pcSetextendedContent(this, extendedContent);
  }

  /**
   * Creates a new MessageEvent.
   */
  public MessageEvent() {
    // The no-argument constructor is what pcNewInstance and the static registration use to create
    // blank instances.
    super();
  }

  /**
   * Turns the checked ClassNotFoundException into an Error so the helper can be used inside static
   * initializer expressions.
   */
  static Class loadClass(String cls) {
    try {
      return Class.forName(cls);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  /**
   * Resets every managed field to its Java default; pcNewInstance calls it only when clearFields
   * is true.
   */
  protected void pcClearFields() {
    eventLevel = null;
    eventType = null;
    extendedContent = null;
    jpaId = 0;
    messageOID = 0L;
    sequence = 0;
    timestamp = 0L;
  }

  /**
   * objectId must be a LongId, or the cast in pcCopyKeyFieldsFromObjectId throws
   * ClassCastException.
   */
  public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId,
      boolean clearFields) {
    MessageEvent result = new MessageEvent();
    if (clearFields) {
      result.pcClearFields();
    }
    // Binds the manager by direct assignment, bypassing pcReplaceStateManager, because the new
    // instance has no prior manager to consult.
    result.pcStateManager = stateManager;
    result.pcCopyKeyFieldsFromObjectId(objectId);
    return result;
  }

  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
    MessageEvent result = new MessageEvent();
    if (clearFields) {
      result.pcClearFields();
    }
    result.pcStateManager = stateManager;
    return result;
  }

  protected static int pcGetManagedFieldCount() {
    // The count 7 must match the length of pcFieldNames and the cases 0 to 6 in every switch
    // below; a new persistent field needs all of them changed together.
    return 7;
  }

  public void pcReplaceField(int index) {
    // pcInheritedFieldCount stays 0, so the absolute index equals the local one: index 3 selects
    // jpaId, and index 7 reaches default and throws.
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
      case 0:
        // The value comes from the manager and is written straight into the field, so no setting
        // notification is sent back to the manager.
        eventLevel = pcStateManager.replaceStringField(this, index);
        return;
      case 1:
        eventType = pcStateManager.replaceStringField(this, index);
        return;
      case 2:
        extendedContent = pcStateManager.replaceStringField(this, index);
        return;
      case 3:
        jpaId = pcStateManager.replaceLongField(this, index);
        return;
      case 4:
        messageOID = pcStateManager.replaceLongField(this, index);
        return;
      case 5:
        sequence = pcStateManager.replaceIntField(this, index);
        return;
      case 6:
        timestamp = pcStateManager.replaceLongField(this, index);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Indexes are handled in array order; an invalid entry throws partway through, leaving the
   * earlier fields already replaced.
   */
  public void pcReplaceFields(int[] arr) {
    for (int i = 0; i < arr.length; i++) {
      pcReplaceField(arr[i]);
    }
  }

  public void pcProvideField(int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
      case 0:
        // Hands the current raw value to the manager without calling accessingField.
        pcStateManager.providedStringField(this, index, eventLevel);
        return;
      case 1:
        pcStateManager.providedStringField(this, index, eventType);
        return;
      case 2:
        pcStateManager.providedStringField(this, index, extendedContent);
        return;
      case 3:
        pcStateManager.providedLongField(this, index, jpaId);
        return;
      case 4:
        pcStateManager.providedLongField(this, index, messageOID);
        return;
      case 5:
        pcStateManager.providedIntField(this, index, sequence);
        return;
      case 6:
        pcStateManager.providedLongField(this, index, timestamp);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  public void pcProvideFields(int[] arr) {
    for (int i = 0; i < arr.length; i++) {
      pcProvideField(arr[i]);
    }
  }

  /**
   * Copies raw field values with no notifications; pcCopyFields calls it only after checking both
   * instances.
   */
  protected void pcCopyField(MessageEvent other, int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
      case 0:
        eventLevel = other.eventLevel;
        return;
      case 1:
        eventType = other.eventType;
        return;
      case 2:
        extendedContent = other.extendedContent;
        return;
      case 3:
        jpaId = other.jpaId;
        return;
      case 4:
        messageOID = other.messageOID;
        return;
      case 5:
        sequence = other.sequence;
        return;
      case 6:
        timestamp = other.timestamp;
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  public void pcCopyFields(Object source, int[] indexes) {
    // A source that is not a MessageEvent fails here with ClassCastException.
    MessageEvent result = (MessageEvent) source;
    // Both instances must share one state manager; a mismatch throws before any field is copied.
    if (result.pcStateManager != pcStateManager) {
      throw new IllegalArgumentException();
    }
    // Because the managers are equal at this point, this rejects the case where both are
    // unmanaged.
    if (pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < indexes.length; i++) {
      pcCopyField(result, indexes[i]);
    }
  }

  public Object pcGetGenericContext() {
    // With no manager, this query and the ones that follow return null or false, or do nothing,
    // instead of failing.
    if (pcStateManager == null) {
      return null;
    }
    return pcStateManager.getGenericContext();
  }

  public Object pcFetchObjectId() {
    if (pcStateManager == null) {
      return null;
    }
    return pcStateManager.fetchObjectId();
  }

  public boolean pcIsDeleted() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isDeleted();
  }

  public boolean pcIsDirty() {
    if (pcStateManager == null) {
      return false;
    }
    RedefinitionHelper.dirtyCheck(pcStateManager);
    return pcStateManager.isDirty();
  }

  public boolean pcIsNew() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isNew();
  }

  public boolean pcIsPersistent() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isPersistent();
  }

  public boolean pcIsTransactional() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isTransactional();
  }

  public boolean pcSerializing() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.serializing();
  }

  /**
   * Dirty marks on an unmanaged instance are silently dropped.
   */
  public void pcDirty(String fieldName) {
    if (pcStateManager == null) {
      return;
    }
    pcStateManager.dirty(fieldName);
  }

  public StateManager pcGetStateManager() {
    return pcStateManager;
  }

  public Object pcGetVersion() {
    if (pcStateManager == null) {
      return null;
    }
    return pcStateManager.getVersion();
  }

  /**
   * When a manager is already attached, the value stored is whatever that manager's
   * replaceStateManager returns, not the argument; only an unmanaged instance takes the argument
   * as is.
   */
  public synchronized void pcReplaceStateManager(StateManager stateManager)
      throws SecurityException {
    if (pcStateManager != null) {
      pcStateManager = pcStateManager.replaceStateManager(stateManager);
      return;
    }
    pcStateManager = stateManager;
  }

  public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
    // Both variants that copy keys to an object id throw InternalException for any input; LongId
    // values are built by pcNewObjectIdInstance instead.
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object objectId) {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
    // Passes the key to the consumer at jpaId's absolute index rather than setting it on this
    // instance.
    LongId result = (LongId) objectId;
    int i = 3 + pcInheritedFieldCount;
    consumer.storeLongField(i, result.getId());
  }

  public void pcCopyKeyFieldsFromObjectId(Object objectId) {
    LongId result = (LongId) objectId;
    // Writes jpaId directly from the LongId, with no manager notification.
    jpaId = result.getId();
  }

  public Object pcNewObjectIdInstance(Object key) {
    // key must be a String, or the cast throws ClassCastException.
    return new LongId(MessageEvent.class, (String) key);
  }

  public Object pcNewObjectIdInstance() {
    // Built from the current jpaId, so an instance that has not been assigned an id yields a
    // LongId of 0.
    return new LongId(MessageEvent.class, jpaId);
  }

  /**
   * Each get accessor follows this pattern: an unmanaged instance returns the field at once, while
   * a managed one first reports the field index through accessingField.
   */
  private static final String pcGeteventLevel(MessageEvent who) {
    if (who.pcStateManager == null) {
      return who.eventLevel;
    }
    int i = 0 + pcInheritedFieldCount;
    who.pcStateManager.accessingField(i);
    return who.eventLevel;
  }

  private static final void pcSeteventLevel(MessageEvent who, String value) {
    if (who.pcStateManager == null) {
      who.eventLevel = value;
      return;
    }
    // In the managed path the field is not assigned here; the old and new values go to the
    // manager, which decides on the write.
    who.pcStateManager.settingStringField(who, 0 + pcInheritedFieldCount, who.eventLevel, value, 0);
  }

  private static final String pcGeteventType(MessageEvent who) {
    if (who.pcStateManager == null) {
      return who.eventType;
    }
    int i = 1 + pcInheritedFieldCount;
    who.pcStateManager.accessingField(i);
    return who.eventType;
  }

  private static final void pcSeteventType(MessageEvent who, String value) {
    if (who.pcStateManager == null) {
      who.eventType = value;
      return;
    }
    who.pcStateManager.settingStringField(who, 1 + pcInheritedFieldCount, who.eventType, value, 0);
  }

  private static final String pcGetextendedContent(MessageEvent who) {
    if (who.pcStateManager == null) {
      return who.extendedContent;
    }
    int i = 2 + pcInheritedFieldCount;
    who.pcStateManager.accessingField(i);
    return who.extendedContent;
  }

  private static final void pcSetextendedContent(MessageEvent who, String value) {
    if (who.pcStateManager == null) {
      who.extendedContent = value;
      return;
    }
    who.pcStateManager.settingStringField(who, 2 + pcInheritedFieldCount, who.extendedContent, value,
        0);
  }

  private static final long pcGetjpaId(MessageEvent who) {
    if (who.pcStateManager == null) {
      return who.jpaId;
    }
    int i = 3 + pcInheritedFieldCount;
    who.pcStateManager.accessingField(i);
    return who.jpaId;
  }

  private static final void pcSetjpaId(MessageEvent who, long value) {
    if (who.pcStateManager == null) {
      who.jpaId = value;
      return;
    }
    who.pcStateManager.settingLongField(who, 3 + pcInheritedFieldCount, who.jpaId, value, 0);
  }

  private static final long pcGetmessageOID(MessageEvent who) {
    if (who.pcStateManager == null) {
      return who.messageOID;
    }
    int i = 4 + pcInheritedFieldCount;
    who.pcStateManager.accessingField(i);
    return who.messageOID;
  }

  private static final void pcSetmessageOID(MessageEvent who, long value) {
    if (who.pcStateManager == null) {
      who.messageOID = value;
      return;
    }
    who.pcStateManager.settingLongField(who, 4 + pcInheritedFieldCount, who.messageOID, value, 0);
  }

  private static final int pcGetsequence(MessageEvent who) {
    if (who.pcStateManager == null) {
      return who.sequence;
    }
    int i = 5 + pcInheritedFieldCount;
    who.pcStateManager.accessingField(i);
    return who.sequence;
  }

  private static final void pcSetsequence(MessageEvent who, int value) {
    if (who.pcStateManager == null) {
      who.sequence = value;
      return;
    }
    who.pcStateManager.settingIntField(who, 5 + pcInheritedFieldCount, who.sequence, value, 0);
  }

  private static final long pcGettimestamp(MessageEvent who) {
    if (who.pcStateManager == null) {
      return who.timestamp;
    }
    int i = 6 + pcInheritedFieldCount;
    who.pcStateManager.accessingField(i);
    return who.timestamp;
  }

  private static final void pcSettimestamp(MessageEvent who, long value) {
    if (who.pcStateManager == null) {
      who.timestamp = value;
      return;
    }
    who.pcStateManager.settingLongField(who, 6 + pcInheritedFieldCount, who.timestamp, value, 0);
  }

  /**
   * No code assigns this, so it stays 0 and managed indexes start at 0.
   */
  private static int pcInheritedFieldCount;

  private static String[] pcFieldNames;

  private static Class[] pcFieldTypes;

  private static byte[] pcFieldFlags;

  private static Class pcPCSuperclass;

  /**
   * Null means the instance is unmanaged; every pc accessor and query branches on this.
   */
  protected transient StateManager pcStateManager;

  /**
   * stringClass and messageEventClass are caches that the static initializer fills through
   * loadClass.
   */
  static Class stringClass;

  static Class messageEventClass;

  static {
    // This order fixes the field indexes, eventLevel at 0 through timestamp at 6, and it must
    // match the switch cases and the serialization order.
    pcFieldNames = new String[] {"eventLevel", "eventType", "extendedContent", "jpaId",
        "messageOID", "sequence", "timestamp"};
    // The first element loads the String class and the next two reuse the cached value.
    pcFieldTypes = new Class[] {
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        long.class, long.class, int.class, long.class};
    pcFieldFlags = new byte[] {26, 26, 26, 26, 26, 26, 26};
    // Registers the field metadata together with a blank instance under the alias MessageEvent;
    // constructing that instance runs the no-argument constructor during class initialization.
    PCRegistry.register(
        messageEventClass != null ? messageEventClass
            : (messageEventClass =
                loadClass("com.elronor.collaboration.MessageEvent")),
        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MessageEvent",
        new MessageEvent());
  }

  /**
   * Set by readExternal and pcSetDetachedState; consulted by pcIsDetached when no manager is
   * attached.
   */
  private transient Object pcDetachedState;

  /**
   * A managed instance answers with the manager's view and nothing else.
   */
  public Boolean pcIsDetached() {
    if (pcStateManager != null) {
      if (pcStateManager.isDetached()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
    // With no detached state, or only the DESERIALIZED marker, the answer rests on the id; any
    // other detached-state object means detached.
    if (pcGetDetachedState() == null
        || pcGetDetachedState() == PersistenceCapable.DESERIALIZED) {
      // A nonzero id, for example 42 after deserialization, counts as detached.
      if (jpaId != 0) {
        return Boolean.TRUE;
      }
      // With a zero id the result is null, meaning undetermined, because
      // pcisDetachedStateDefinitive returns false.
      if (!pcisDetachedStateDefinitive()) {
        return null;
      }
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }

  private boolean pcisDetachedStateDefinitive() {
    return false;
  }

  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object detachedState) {
    pcDetachedState = detachedState;
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // The read order must mirror writeExternal: unmanaged data, detached state, state manager,
    // then the seven fields.
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    // A null written for an unmanaged instance leaves this instance unmanaged after
    // pcReplaceStateManager.
    pcReplaceStateManager((StateManager) input.readObject());
    // Fields are assigned directly, so any manager read above gets no notifications.
    eventLevel = (String) input.readObject();
    eventType = (String) input.readObject();
    extendedContent = (String) input.readObject();
    jpaId = input.readLong();
    messageOID = input.readLong();
    sequence = input.readInt();
    timestamp = input.readLong();
  }

  /**
   * Empty hook, run before anything else in readExternal; anything read here must match
   * pcWriteUnmanaged.
   */
  protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
  }

  public void writeExternal(ObjectOutput output) throws IOException {
    pcWriteUnmanaged(output);
    if (pcStateManager != null) {
      // A true result from writeDetached means the manager wrote the object itself, so the field
      // writes are skipped; on false the fields follow whatever the manager wrote.
      if (pcStateManager.writeDetached(output)) {
        return;
      }
    } else {
      output.writeObject(pcGetDetachedState());
      // The null fills the state-manager slot, so the second readObject in readExternal receives
      // null.
      output.writeObject(null);
    }
    output.writeObject(eventLevel);
    output.writeObject(eventType);
    output.writeObject(extendedContent);
    // Primitives use writeLong and writeInt and must be read back with the matching readLong and
    // readInt.
    output.writeLong(jpaId);
    output.writeLong(messageOID);
    output.writeInt(sequence);
    output.writeLong(timestamp);
  }

  /**
   * Empty hook, run first in writeExternal before any managed state is written.
   */
  protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
  }
}
