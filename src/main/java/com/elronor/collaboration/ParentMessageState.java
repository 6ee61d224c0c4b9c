/*
 * Represents a message that carries an ordered list of child messages. The list must be non-empty
 * at construction and again when the state is entered. Entering checks the list, runs the
 * MessageState entry logic, calls storeMessage, and publishes a parent-state event. The children
 * list is the one managed field added on top of MessageState, and it sits at relative index 0.
 * Each PersistenceCapable method sends index 0 to it and lower indexes to MessageState. Reads go
 * through pcGetchildren, so an attached state manager is told of the access before the lazily
 * fetched list is returned.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * A ParentMessageState represents a general multi-payload message.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ParentMessageState extends MessageState implements PersistenceCapable, Externalizable {

  /**
   * The unique type identifier for this type of state object.
   */
  public static final String TYPE = "Parent";

  /**
   * The requested ordered list of messages to create as children.
   * If the message list is empty the enter method will throw an exception.
   */
  @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE},
             fetch=FetchType.LAZY)
  @JoinTable(name="ChildMessages",
             joinColumns=@JoinColumn(name="MessageOID"),
             inverseJoinColumns=@JoinColumn(name="ChildMessageOID"))
  @OrderColumn(name="Sequence")
  @ElementDependent(true)
  private List<Message> children;

  /**
   * Rejects an empty list as well as null, both with IllegalArgumentException. The caller's list
   * object itself is stored, without going through a state manager.
   */
  public ParentMessageState(List<Message> children) {
    if (children == null || children.size() <= 0) throw new IllegalArgumentException ("children cannot be null");
    this.children = children;
  }

  public String getName() { return TYPE; }

  /**
   * No backup is made for this type of state.
   */
  public boolean getDoBackup() { return false; }

  /**
   * Reading through pcGetchildren lets an attached state manager see the access to the lazily
   * fetched list first. The stored list is returned itself, not a copy.
   */
  public List<Message> getChildren() { return pcGetchildren(this); }

  @Override
  public void enter() {
    // The check uses the managed accessor, so a lazily fetched list is loaded before its size is
    // tested. It throws before super.enter, so no entry logic runs for an empty parent.
    if (pcGetchildren(this) == null || pcGetchildren(this).size() <= 0) throw new IllegalStateException("Cannot set ParentMessageState on message with no children");
    super.enter();
    storeMessage();
    // This is published last, so it happens only when the preceding entry steps finish without an
    // exception.
    Event.publish (EventType.Messaging_Message_ParentState, getMessage());
  }

  // JPA requires a no-arg constructor
  public ParentMessageState() { }

  /**
   * This is the number of fields MessageState manages. It is subtracted from absolute indexes, so
   * children, at relative index 0, has absolute index equal to this count.
   */
  private static int         pcInheritedFieldCount    = MessageState.pcGetManagedFieldCount();
  /**
   * pcFieldNames, pcFieldTypes and pcFieldFlags are parallel arrays with one entry for the single
   * managed field, children.
   */
  private static String[]    pcFieldNames             = new String[] { "children" };
  private static Class[]     pcFieldTypes             = new Class[] { (ParentMessageState.listClass != null ? ParentMessageState.listClass : (ParentMessageState.listClass = classForName("java.util.List"))) };
  private static byte[]      pcFieldFlags             = new byte[] { 5 };
  private static Class       pcPCSuperclass           = (ParentMessageState.messageStateClass != null ? ParentMessageState.messageStateClass : (ParentMessageState.messageStateClass = classForName("com.elronor.collaboration.MessageState")));
  protected transient boolean pcVersionInit;
  static Class messageStateClass;
  static Class listClass;
  static Class parentMessageStateClass;
  static {
    // Registration relies on the static arrays above having been initialised first, because static
    // initialisers run in textual order.
    PCRegistry.register((parentMessageStateClass != null ? parentMessageStateClass : (parentMessageStateClass = classForName("com.elronor.collaboration.ParentMessageState"))),
        pcFieldNames,
        pcFieldTypes,
        pcFieldFlags,
        pcPCSuperclass,
        "ParentMessageState",
        new ParentMessageState());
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
    // The superclass clears its fields first, then the one local field is reset.
    children = null;
  }
  /**
   * Passing clear as true resets fields before the state manager is attached. The key fields are
   * then copied from the object id.
   */
  public PersistenceCapable pcNewInstance(StateManager pcsm, Object pcoid, boolean clear) {
    ParentMessageState result = new ParentMessageState();
    if(clear) {
      result.pcClearFields();
    }
    result.pcStateManager = pcsm;
    result.pcCopyKeyFieldsFromObjectId(pcoid);
    return result;
  }
  public PersistenceCapable pcNewInstance(StateManager pcsm, boolean clear) {
    ParentMessageState result = new ParentMessageState();
    if(clear) {
      result.pcClearFields();
    }
    result.pcStateManager = pcsm;
    return result;
  }
  protected static int pcGetManagedFieldCount() {
    // Adds the single children field to the inherited count. Example: if MessageState manages N
    // fields, this returns N+1 and children's absolute index is N.
    return 1 + MessageState.pcGetManagedFieldCount();
  }
  public void pcReplaceField(int val) {
    // Example: with an inherited count N, index N-2 goes back up to MessageState, index N becomes
    // 0 and maps to children, and index N+1 becomes 1 and throws.
    val -= pcInheritedFieldCount;
    if(val < 0) {
      super.pcReplaceField(val + pcInheritedFieldCount);
      return;
    }
    switch(val) {
      case 0: 
        // The state manager supplies the new value for the absolute index, which is rebuilt by
        // adding the inherited count back.
        children = (List)pcStateManager.replaceObjectField(this, val + pcInheritedFieldCount);
        return;
 
      default:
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
      return;
    }
    switch(field) {
      case 0: 
        // This hands the current list to the state manager, under the same absolute index.
        pcStateManager.providedObjectField(this, field + pcInheritedFieldCount, children);
        return;
 
      default:
        throw new IllegalArgumentException();
    }
  }
  public void pcProvideFields(int fieldIndex[]) {
    for(int i = 0; i < fieldIndex.length; i++) {
      pcProvideField(fieldIndex[i]);
    }
  }
  protected void pcCopyField(ParentMessageState source, int field) {
    field -= pcInheritedFieldCount;
    if(field < 0) {
      super.pcCopyField(source, field + pcInheritedFieldCount);
      return;
    }
    switch(field) {
      case 0: 
        // Copies the reference, so afterwards both instances share one list object.
        children = source.children;
        return;
 
      default:
        throw new IllegalArgumentException();
    }
  }
  public void pcCopyFields(Object fromObj, int fields[]) {
    ParentMessageState source = (ParentMessageState)fromObj;
    // Both instances must belong to the same state manager, and that manager must be non-null.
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
  /**
   * With no state manager, the field is returned directly. Otherwise accessingField is called
   * first with the absolute index, so the manager can load the list before it is read.
   */
  private static final List pcGetchildren(ParentMessageState instance) {
    if(instance.pcStateManager == null) {
      return instance.children;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return instance.children;
  }
  private static final void pcSetchildren(ParentMessageState instance, List list) {
    if(instance.pcStateManager == null) {
      instance.children = list;
      return;
    } else {
      // With a manager attached, the old and new lists are passed to settingObjectField and the
      // field is not assigned here. The manager handles the change.
      instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.children, list, 0);
      return;
    }
  }
  public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException {
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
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
    // children is read last, matching its position at the end of writeExternal.
    children = (List)in.readObject();
    // This runs only when a state manager was restored from the stream, right after the list is
    // read.
    if(pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(11);
    }
  }
  protected void pcReadUnmanaged(ObjectInput in) throws java.io.IOException, ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }
  public void writeExternal(ObjectOutput out) throws java.io.IOException {
    pcWriteUnmanaged(out);
    // If the attached state manager reports that it handled the detached write, the fields below
    // are not written.
    if(pcStateManager != null) {
      if(pcStateManager.writeDetached(out)) {
        return;
      }
    } else {
      out.writeObject(pcGetDetachedState());
      // The null keeps the stream aligned with readExternal, which always reads a state-manager
      // object here.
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
    out.writeObject(children);
  }
  protected void pcWriteUnmanaged(ObjectOutput out) throws java.io.IOException {
    super.pcWriteUnmanaged(out);
  } 
}
