/*
 * Models the interrupted state of a message as a JPA entity kept in the single-table MessageState
 * hierarchy and cached in the "messages" data cache, carrying an optional reason text. Entering
 * the state stores the message and then publishes a Messaging_Message_Interrupted event for it.
 * Reads and writes of the reason go through static helpers that involve an attached OpenJPA
 * StateManager when there is one and touch the field directly when there is not. Externalization
 * writes the inherited fields and then the reason in one fixed order, and readExternal must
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

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

@Entity
@DataCache(name="messages")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public final class InterruptedMessageState extends MessageState implements PersistenceCapable, Externalizable {
   public static final String TYPE = "Interrupted";

   /**
    * Persisted in the RejectedReason column, up to 4000 characters; it is the only managed field
    * this class adds, at relative index 0 after the inherited fields.
    */
   @Column(
      name = "RejectedReason",
      length = 4000
   )
   private String reason;

   public String getName() {
      return "Interrupted";
   }

   public boolean getDoBackup() {
      return false;
   }

   /**
    * Goes through pcGetreason so an attached StateManager is told of the access before the value
    * is returned; reading the field directly would bypass that.
    */
   public String getReason() {
      return this.pcGetreason(this);
   }

   /**
    * Routed through pcSetreason so an attached StateManager sees the old and new value instead of
    * the field changing behind its back.
    */
   public void setReason(String reason) {
      this.pcSetreason(this, reason);
   }

   /**
    * Assigns the field directly; a freshly constructed instance has no StateManager yet, so there
    * is nothing to notify.
    */
   public InterruptedMessageState(String reason) {
      this.reason = reason;
   }

   /**
    * The message is stored only after the inherited enter logic has run, and the event is
    * published last, so listeners receive it after storeMessage has completed.
    */
   public void enter() {
      super.enter();
      this.storeMessage();
      Event.publish(EventType.Messaging_Message_Interrupted, this.getMessage());
   }

   public boolean canTransitionTo(MessageState next) {
      return super.canTransitionTo(next);
   }

   /**
    * A null target is silently ignored; a non-null target must be an InterruptedMessageState or
    * the cast throws ClassCastException. The reason is written with pcSetreason so the target's
    * own StateManager, if any, records the change.
    */
   public void copyInto(Object obj) {
      if(obj != null) {
         super.copyInto(obj);
         InterruptedMessageState theCopy = (InterruptedMessageState)obj;
         this.pcSetreason(theCopy, this.pcGetreason(this));
      }
   }

   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(!(o instanceof InterruptedMessageState)) {
         return false;
      } else if(!super.equals(o)) {
         return false;
      } else {
         InterruptedMessageState interruptedMessageState = (InterruptedMessageState)o;
         // Null-safe comparison: two null reasons are equal, a null and a non-null reason are not,
         // otherwise String.equals decides.
         if(this.pcGetreason(this) != null?!this.pcGetreason(this).equals(this.pcGetreason(interruptedMessageState)):this.pcGetreason(interruptedMessageState) != null) {
            return false;
         } else {
            return true;
         }
      }
   }

   public int hashCode() {
      int result = super.hashCode();
      // Folds the reason into the inherited hash the same way equals compares it, with null
      // contributing 0; for example a super hash of 7 and a reason hash of 3 give 29 * 7 + 3 =
      // 206.
      result = 29 * result + (this.pcGetreason(this) != null?this.pcGetreason(this).hashCode():0);
      return result;
   }

   public int pcGetEnhancementContractVersion() {
      return 2;
   }

   /**
    * No-arg constructor used by pcNewInstance and by the static registration below.
    */
   public InterruptedMessageState() {
   }

   /**
    * Resolves a class by name, turning a ClassNotFoundException into NoClassDefFoundError so
    * callers in static initializers need no checked handling.
    */
   static Class class$(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Inherited fields are cleared first, then this class's own field.
    */
   protected void pcClearFields() {
      super.pcClearFields();
      this.reason = null;
   }

   /**
    * Builds a fresh instance, optionally clears it, attaches the given manager and then fills its
    * key fields from the object id.
    */
   public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
      InterruptedMessageState result = new InterruptedMessageState();
      if(clear) {
         result.pcClearFields();
      }

      result.pcStateManager = sm;
      result.pcCopyKeyFieldsFromObjectId(oid);
      return result;
   }

   public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
      InterruptedMessageState result = new InterruptedMessageState();
      if(clear) {
         result.pcClearFields();
      }

      result.pcStateManager = sm;
      return result;
   }

   /**
    * Counts the reason on top of everything MessageState manages; if MessageState managed 12
    * fields this returns 13 and the reason's absolute index is 12.
    */
   protected static int pcGetManagedFieldCount() {
      return 1 + MessageState.pcGetManagedFieldCount();
   }

   /**
    * Absolute indices below pcInheritedFieldCount belong to the superclass; the remainder selects
    * a local field. With 12 inherited fields, index 12 gives i = 0 and reloads the reason, index 5
    * is passed up, and index 13 throws IllegalArgumentException.
    */
   public void pcReplaceField(int index) {
      int i = index - this.pcInheritedFieldCount;
      if(i < 0) {
         super.pcReplaceField(index);
      } else {
         switch(i) {
         case 0:
            this.reason = this.pcStateManager.replaceStringField(this, index);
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
    * Same index split as pcReplaceField, but hands the current reason to the StateManager instead
    * of taking a new one.
    */
   public void pcProvideField(int index) {
      int i = index - this.pcInheritedFieldCount;
      if(i < 0) {
         super.pcProvideField(index);
      } else {
         switch(i) {
         case 0:
            this.pcStateManager.providedStringField(this, index, this.reason);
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
    * Copies the raw field value between instances without notifying any StateManager.
    */
   protected void pcCopyField(InterruptedMessageState source, int index) {
      int i = index - this.pcInheritedFieldCount;
      if(i < 0) {
         super.pcCopyField(source, index);
      } else {
         switch(i) {
         case 0:
            this.reason = source.reason;
            return;
         default:
            throw new IllegalArgumentException();
         }
      }
   }

   /**
    * Both instances must share one StateManager: different managers raise
    * IllegalArgumentException, and when both are null the second check raises
    * IllegalStateException.
    */
   public void pcCopyFields(Object fromObject, int[] fields) {
      InterruptedMessageState source = (InterruptedMessageState)fromObject;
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
    * With a manager attached, accessingField receives the absolute index (inherited count plus 0)
    * before the field is read.
    */
   private static final String pcGetreason(InterruptedMessageState state) {
      if(state.pcStateManager == null) {
         return state.reason;
      } else {
         int iref = state.pcInheritedFieldCount + 0;
         state.pcStateManager.accessingField(iref);
         return state.reason;
      }
   }

   /**
    * With a manager attached the field is not assigned here; the manager receives the old and new
    * values and performs the update.
    */
   private static final void pcSetreason(InterruptedMessageState state, String val) {
      if(state.pcStateManager == null) {
         state.reason = val;
      } else {
         state.pcStateManager.settingStringField(state, state.pcInheritedFieldCount + 0, state.reason, val, 0);
      }
   }

   /**
    * Reads the detached state and StateManager first, then the inherited fields and the reason in
    * the same order writeExternal emits them; adding or reordering a field means changing both
    * methods identically.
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
      this.reason = (String)in.readObject();
   }

   protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
      super.pcReadUnmanaged(in);
   }

   /**
    * When an attached StateManager's writeDetached returns true it has written the state itself
    * and nothing more is written here. Without a manager, the detached state and a null
    * placeholder for the manager are written, matching the two objects readExternal reads first.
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
      out.writeObject(this.reason);
   }

   protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
      super.pcWriteUnmanaged(out);
   }

   static Class class$com$elronor$collaboration$MessageState;
   static Class class$java$lang$String;
   static Class class$com$elronor$collaboration$InterruptedMessageState;
   /**
    * Offset that turns this class's relative field numbers into absolute indices used by the
    * StateManager.
    */
   private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
   /**
    * Resolves MessageState once and caches it in the class$ static so later lookups reuse it.
    */
   private static Class pcPCSuperclass = class$com$elronor$collaboration$MessageState != null?class$com$elronor$collaboration$MessageState:(class$com$elronor$collaboration$MessageState = class$("com.elronor.collaboration.MessageState"));
   private static String[] pcFieldNames;
   private static Class[] pcFieldTypes;
   private static byte[] pcFieldFlags;
   protected transient boolean pcVersionInit;

   static {
      // registers this class's persistent field metadata with OpenJPA
      pcFieldNames = new String[]{"reason"};
      // Parallel arrays whose entry 0 describes the reason, matching relative index 0 in the
      // dispatch methods above.
      pcFieldTypes = new Class[]{class$java$lang$String != null?class$java$lang$String:(class$java$lang$String = class$("java.lang.String"))};
      pcFieldFlags = new byte[]{26};
      // The instance passed here is built with the no-arg constructor and carries no StateManager.
      PCRegistry.register(class$com$elronor$collaboration$InterruptedMessageState != null?class$com$elronor$collaboration$InterruptedMessageState:(class$com$elronor$collaboration$InterruptedMessageState = class$("com.elronor.collaboration.InterruptedMessageState")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "InterruptedMessageState", new InterruptedMessageState());
   }
}
