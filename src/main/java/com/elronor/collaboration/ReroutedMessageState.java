/*
 * JPA entity for the message state named by TYPE, stored in the single table of the MessageState
 * hierarchy and held in the messages data cache. Entering the state runs the parent's entry step,
 * stores the message and then publishes a rerouted-message event. It declares no persistent fields
 * of its own, so its PersistenceCapable methods forward indexes below the inherited count to
 * MessageState and reject any others. The Externalizable methods write and read MessageState's
 * fields in one fixed order, and each method must mirror the other.
 */
package com.elronor.collaboration;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.persistence.DataCache;

@DataCache(name = "messages")
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ReroutedMessageState extends MessageState implements java.io.Externalizable, org.apache.openjpa.enhance.PersistenceCapable
{
  /**
   * Type name which identifies this state.
   */
  public static final String TYPE = "Rerouted";


  /**
  * Public no-argument constructor required by many frameworks including
  * persistence frameworks.
  */
  public ReroutedMessageState()
  {
  }

  @Override
  public String getName()
  {
    // Always returns the TYPE constant, so every instance reports the same state name.
    return TYPE;
  }

  @Override
  public boolean getDoBackup()
  {
    // Whether a backup is made follows the message handler's setting through the inherited
    // getDoBackupInMessageHandler rather than a value kept by this state.
    return getDoBackupInMessageHandler();
  }

  @Override
  public void enter()
  {
    // The parent's entry step runs first, before the message is stored and the event is sent.
    super.enter();

    // Store the rerouted message.
    storeMessage();
    
    // Published only after storeMessage returns, so if storing throws, no rerouted event is sent.
    Event.publish(EventType.Messaging_Message_Rerouted, getMessage());
  }

  
// org.apache.openjpa.enhance.PersistenceCapable implementation


  private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
  /**
   * Empty metadata arrays: this class adds no managed fields, and all persistent state lives in
   * MessageState.
   */
  private static java.lang.String[] pcFieldNames = new java.lang.String[] {  };
  private static java.lang.Class[] pcFieldTypes = new java.lang.Class[] {  };
  private static byte[] pcFieldFlags = new byte[] {  };
  /**
   * Registers MessageState as the persistent superclass, so every field index belongs to it.
   */
  private static java.lang.Class pcPCSuperclass = ReroutedMessageState.messageStateClass != null ? ReroutedMessageState.messageStateClass : (ReroutedMessageState.messageStateClass = loadClass("com.elronor.collaboration.MessageState"));
  protected transient boolean pcVersionInit;



  

    @Override
  public int pcGetEnhancementContractVersion() {
    return 2;
  }

    static Class messageStateClass;

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the method
   * can be used in static field initializers.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (java.lang.ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }

    static Class reroutedMessageStateClass;


  static {
    // Runs during class initialization, after the static fields above are set, and builds one
    // instance through the no-argument constructor for registration.
    org.apache.openjpa.enhance.PCRegistry.register((reroutedMessageStateClass != null ? reroutedMessageStateClass : (reroutedMessageStateClass = loadClass("com.elronor.collaboration.ReroutedMessageState"))),pcFieldNames,pcFieldTypes,pcFieldFlags,pcPCSuperclass,"ReroutedMessageState",new ReroutedMessageState());
  }

  protected void pcClearFields() {
    // Clears only MessageState's fields, since there are none here.
    super.pcClearFields();
  }

  @Override
  public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, java.lang.Object oid, boolean clear) {
    // Binds a fresh instance to the state manager and copies its key fields from the object id;
    // clear first empties the inherited fields.
    ReroutedMessageState result = new ReroutedMessageState();
    if (clear) { result.pcClearFields(); }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result; 
  }

  @Override
  public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
    // Same as the previous method, except no key fields are copied from an id.
    ReroutedMessageState result = new ReroutedMessageState();
    if (clear) { result.pcClearFields(); }
    result.pcStateManager = sm;
    return result; 
  }

  protected static int pcGetManagedFieldCount() {
    // Adds zero fields, so a subclass's offset equals MessageState's count.
    return 0 + MessageState.pcGetManagedFieldCount();
  }
  
  @Override
  public void pcReplaceField(int index) {
    // Indexes below the inherited count go back to MessageState unchanged. Any index at or above
    // the count has no matching case and throws IllegalArgumentException.
    index -= pcInheritedFieldCount;
    if (index < 0)  {
      super.pcReplaceField(index + pcInheritedFieldCount); return; 
    }
    switch (index)  {
    default:
      throw new java.lang.IllegalArgumentException();}
  }

  @Override
  public void pcReplaceFields(int[] fields) {
    for (int index=0;index<fields.length;index++) pcReplaceField(fields[index]);
  }

  @Override
  public void pcProvideField(int index) {
    // Same split as pcReplaceField: inherited indexes are provided by MessageState, and all others
    // are rejected.
    index -= pcInheritedFieldCount;
    if (index < 0)  {
      super.pcProvideField(index + pcInheritedFieldCount); return;
    }
    switch (index)  {
    default:
      throw new java.lang.IllegalArgumentException();}
  }

  @Override
  public void pcProvideFields(int[] fields) {
    for (int index=0;index<fields.length;index++) pcProvideField(fields[index]);
  }

  protected void pcCopyField(ReroutedMessageState source, int index) {
    // Inherited indexes are copied by MessageState; there are no local fields to copy.
    index -= pcInheritedFieldCount;
    if (index < 0) {
      super.pcCopyField(source, index + pcInheritedFieldCount); return;
    }
    switch (index) {
      default:
        throw new java.lang.IllegalArgumentException();}
  }

  @Override
  public void pcCopyFields(Object other, int[] fields) {
    ReroutedMessageState o=(ReroutedMessageState)other;
    // Both instances must share one non-null state manager. A different manager throws
    // IllegalArgumentException; an unmanaged instance throws IllegalStateException.
    if (o.pcStateManager != this.pcStateManager) throw new java.lang.IllegalArgumentException();
    if (this.pcStateManager == null) throw new java.lang.IllegalStateException();
    for (int index=0;index<fields.length;index++) pcCopyField(o,fields[index]);
  }


// External Serialization Methods 

  public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
    // Reads unmanaged data, then the detached state and the state manager, then MessageState's
    // fields in the exact order writeExternal writes them. Unlike RemoteParty, no field here is
    // reported back to the state manager.
    pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
    pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)in.readObject());
        this.backupFilename=(java.lang.String)in.readObject();
        this.currentExchangePoint=(com.elronor.collaboration.transport.ExchangePoint)in.readObject();
        this.data=(java.lang.String)in.readObject();
        this.index=in.readLong();
        this.jpaId=in.readLong();
        this.jpaVersion=in.readInt();
        this.message=(com.elronor.collaboration.Message)in.readObject();
        this.messageContentSize=in.readLong();
        this.previousState=(com.elronor.collaboration.MessageState)in.readObject();
        this.transitionTime=in.readLong();
        this.type=(java.lang.String)in.readObject();
  }

  protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }

  public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
    pcWriteUnmanaged(out);
    // A managed instance whose state manager writes the detached form stops here. An unmanaged one
    // writes its detached state and a null state manager before the fields.
    if(pcStateManager!=null){ if (pcStateManager.writeDetached(out))return;}else {
       out.writeObject(pcGetDetachedState());out.writeObject(null);
    }
    // Field order must stay the same as in readExternal, since the reads there take values purely
    // by position.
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
  }

  protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
    // Delegates to MessageState; there is no extra data to write at this level.
    super.pcWriteUnmanaged(out);
  }
}
