/*
 * Models the state of a message that has been joined into another message, as a JPA entity in the
 * single-table MessageState hierarchy cached in "messages". Its one added persistent field is a
 * lazily fetched one-to-one link to the parent message, stored in the ParentMessageOID column and
 * persisted along with this state through cascade. Entering the state publishes a
 * Messaging_Message_MessageJoined event for the message, and reads of the link pass through a
 * helper that notifies an attached OpenJPA StateManager first. Externalization writes the
 * inherited fields and then the link in one fixed order that readExternal mirrors.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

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
import javax.persistence.OneToOne;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

@Entity
@DataCache(name="messages")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public final class JoinedMessageState extends MessageState implements PersistenceCapable, Externalizable {
   public static final String TYPE = "Joined";
   /**
    * Lazy fetch means the parent message may not be loaded until the getter is called, which is
    * why access goes through pcGetjoinedIntoMessage; PERSIST cascade saves a new parent message
    * when this state is persisted.
    */
   @OneToOne(
      cascade = {CascadeType.PERSIST},
      fetch = FetchType.LAZY
   )
   @JoinColumn(
      name = "ParentMessageOID"
   )
   private Message joinedIntoMessage;

   public String getName() {
      return "Joined";
   }

   public boolean getDoBackup() {
      return false;
   }

   /**
    * Calls the access helper so an attached StateManager can load the lazily fetched parent before
    * it is returned.
    */
   public Message getJoinedIntoMessage() {
      return this.pcGetjoinedIntoMessage(this);
   }

   /**
    * Sets the field directly because a newly constructed instance has no StateManager to inform.
    */
   public JoinedMessageState(Message joinedIntoMessage) {
      this.joinedIntoMessage = joinedIntoMessage;
   }

   /**
    * Publishes after the inherited enter logic has run, so listeners see the message once the
    * transition is done.
    */
   public void enter() {
      super.enter();
      Event.publish(EventType.Messaging_Message_MessageJoined, this.getMessage());
   }

   public int pcGetEnhancementContractVersion() {
      return 2;
   }

   /**
    * No-arg constructor required by pcNewInstance and the static registration.
    */
   public JoinedMessageState() {
   }

   /**
    * Loads a class by name and rethrows ClassNotFoundException as NoClassDefFoundError, an
    * unchecked error usable from static initializers.
    */
   static Class class$(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Clears inherited fields first, then drops the parent link.
    */
   protected void pcClearFields() {
      super.pcClearFields();
      this.joinedIntoMessage = null;
   }

   /**
    * Creates a fresh instance, optionally clears it, attaches the manager and copies key fields
    * from the given object id.
    */
   public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
      JoinedMessageState result = new JoinedMessageState();
      if(clear) {
         result.pcClearFields();
      }

      result.pcStateManager = sm;
      result.pcCopyKeyFieldsFromObjectId(oid);
      return result;
   }

   public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
      JoinedMessageState result = new JoinedMessageState();
      if(clear) {
         result.pcClearFields();
      }

      result.pcStateManager = sm;
      return result;
   }

   /**
    * One local field on top of the superclass's managed fields; its absolute index equals the
    * superclass count.
    */
   protected static int pcGetManagedFieldCount() {
      return 1 + MessageState.pcGetManagedFieldCount();
   }

   /**
    * Subtracting pcInheritedFieldCount splits indices: negative results go to MessageState, 0
    * reloads the parent link from the manager with a cast to Message, anything else throws
    * IllegalArgumentException.
    */
   public void pcReplaceField(int index) {
      int i = index - this.pcInheritedFieldCount;
      if(i < 0) {
         super.pcReplaceField(index);
      } else {
         switch(i) {
         case 0:
            this.joinedIntoMessage = (Message)this.pcStateManager.replaceObjectField(this, index);
            return;
         default:
            throw new IllegalArgumentException();
         }
      }
   }

   public void pcReplaceFields(int[] fields) {
      for(int i = 0; i < fields.length; ++i) {
         this.pcReplaceField(fields[i]);
      }

   }

   /**
    * Mirrors pcReplaceField but hands the current link to the StateManager.
    */
   public void pcProvideField(int index) {
      int i = index - this.pcInheritedFieldCount;
      if(i < 0) {
         super.pcProvideField(index);
      } else {
         switch(i) {
         case 0:
            this.pcStateManager.providedObjectField(this, index, this.joinedIntoMessage);
            return;
         default:
            throw new IllegalArgumentException();
         }
      }
   }

   public void pcProvideFields(int[] fields) {
      for(int i = 0; i < fields.length; ++i) {
         this.pcProvideField(fields[i]);
      }

   }

   /**
    * Copies the reference itself between instances, with no StateManager notification; both then
    * point to the same Message object.
    */
   protected void pcCopyField(JoinedMessageState source, int index) {
      int i = index - this.pcInheritedFieldCount;
      if(i < 0) {
         super.pcCopyField(source, index);
      } else {
         switch(i) {
         case 0:
            this.joinedIntoMessage = source.joinedIntoMessage;
            return;
         default:
            throw new IllegalArgumentException();
         }
      }
   }

   /**
    * Requires the same non-null StateManager on both sides: different managers give
    * IllegalArgumentException, both null gives IllegalStateException.
    */
   public void pcCopyFields(Object fromObject, int[] fields) {
      JoinedMessageState source = (JoinedMessageState)fromObject;
      if(source.pcStateManager != this.pcStateManager) {
         throw new IllegalArgumentException();
      } else if(this.pcStateManager == null) {
         throw new IllegalStateException();
      } else {
         for(int i = 0; i < fields.length; ++i) {
            this.pcCopyField(source, fields[i]);
         }

      }
   }

   /**
    * When a manager is attached, accessingField receives the absolute index before the field is
    * read, giving it a chance to load the lazy link.
    */
   private static final Message pcGetjoinedIntoMessage(JoinedMessageState state) {
      if(state.pcStateManager == null) {
         return state.joinedIntoMessage;
      } else {
         int iref = state.pcInheritedFieldCount + 0;
         state.pcStateManager.accessingField(iref);
         return state.joinedIntoMessage;
      }
   }

   /**
    * With a manager attached, the manager receives the old and new values and makes the assignment
    * itself.
    */
   private static final void pcSetjoinedIntoMessage(JoinedMessageState state, Message val) {
      if(state.pcStateManager == null) {
         state.joinedIntoMessage = val;
      } else {
         state.pcStateManager.settingObjectField(state, state.pcInheritedFieldCount + 0, state.joinedIntoMessage, val, 0);
      }
   }

   /**
    * Reads the detached state and StateManager, then the inherited fields and the link, in exactly
    * the order writeExternal writes them; any change to one method must be matched in the other.
    */
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      this.pcReadUnmanaged(in);
      this.pcSetDetachedState(in.readObject());
      this.pcReplaceStateManager((StateManager)in.readObject());
      this.backupFilename = (String)in.readObject();
      this.currentExchangePoint = (ExchangePoint)in.readObject();
      this.data = (String)in.readObject();
      this.index = in.readLong();
      this.jpaId = in.readLong();
      this.jpaVersion = in.readInt();
      this.message = (Message)in.readObject();
      this.messageContentSize = in.readLong();
      this.previousState = (MessageState)in.readObject();
      this.transitionTime = in.readLong();
      this.type = (String)in.readObject();
      this.joinedIntoMessage = (Message)in.readObject();
   }

   protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
      super.pcReadUnmanaged(in);
   }

   /**
    * If an attached manager's writeDetached returns true it has already written the object and the
    * method stops. Without a manager, the detached state and a null placeholder for the manager
    * are written so readExternal finds its first two objects.
    */
   public void writeExternal(ObjectOutput out) throws IOException {
      this.pcWriteUnmanaged(out);
      if(this.pcStateManager != null) {
         if(this.pcStateManager.writeDetached(out)) {
            return;
         }
      } else {
         out.writeObject(this.pcGetDetachedState());
         out.writeObject((Object)null);
      }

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
      out.writeObject(this.joinedIntoMessage);
   }

   protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
      super.pcWriteUnmanaged(out);
   }

   static Class class$com$elronor$collaboration$MessageState;
   static Class class$com$elronor$collaboration$Message;
   static Class class$com$elronor$collaboration$JoinedMessageState;
   /**
    * Offset that maps relative field numbers here to absolute StateManager indices.
    */
   private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
   /**
    * Looks up MessageState once and caches it in the class$ static.
    */
   private static Class pcPCSuperclass = class$com$elronor$collaboration$MessageState != null?class$com$elronor$collaboration$MessageState:(class$com$elronor$collaboration$MessageState = class$("com.elronor.collaboration.MessageState"));
   private static String[] pcFieldNames;
   private static Class[] pcFieldTypes;
   private static byte[] pcFieldFlags;
   protected transient boolean pcVersionInit;

   static {
      // registers this class's persistent field metadata with OpenJPA
      pcFieldNames = new String[]{"joinedIntoMessage"};
      // Entry 0 describes joinedIntoMessage, matching relative index 0 in the dispatch methods.
      pcFieldTypes = new Class[]{class$com$elronor$collaboration$Message != null?class$com$elronor$collaboration$Message:(class$com$elronor$collaboration$Message = class$("com.elronor.collaboration.Message"))};
      pcFieldFlags = new byte[]{21};
      // Registers using an instance built with the no-arg constructor, which therefore has no
      // StateManager and no parent link.
      PCRegistry.register(class$com$elronor$collaboration$JoinedMessageState != null?class$com$elronor$collaboration$JoinedMessageState:(class$com$elronor$collaboration$JoinedMessageState = class$("com.elronor.collaboration.JoinedMessageState")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "JoinedMessageState", new JoinedMessageState());
   }
}
