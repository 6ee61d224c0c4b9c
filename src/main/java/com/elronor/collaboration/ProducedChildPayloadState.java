/*
 * Persistent state of a produced child payload message: entering it runs the shared entry step,
 * copies details from the parent when the message is flagged as a child, frees the message
 * content, stores the message and publishes a sent or response-sent event. The rest implements
 * OpenJPA's PersistenceCapable contract. Because this class declares no managed fields of its own,
 * it hands field indices below the inherited count to ProducedMessageState and rejects the rest.
 * Java serialization writes the inherited fields in a fixed order, and readExternal must read them
 * back in that same order.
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

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ProducedChildPayloadState extends ProducedMessageState implements PersistenceCapable,Externalizable {
   private static final Logger logger = Logger.getLogger("com.elronor.collaboration.ProducedChildPayloadState");
   /**
    * Number of managed fields the parent declares. Indices below it belong to
    * ProducedMessageState; since this class adds none, any index at or above it is invalid.
    */
   private static int pcInheritedFieldCount = ProducedMessageState.pcGetManagedFieldCount();
   /**
    * Empty because this type adds no managed fields; these arrays are what gets registered with
    * PCRegistry.
    */
   private static String[] pcFieldNames = new String[] {  };
   private static Class[] pcFieldTypes = new Class[] {  };
   private static byte[] pcFieldFlags = new byte[] {  };
   private static Class pcPCSuperclass;
   protected transient boolean pcVersionInit;
   /**
    * Class objects cached lazily through loadClass, so the lookup by name happens only when a
    * field is still null.
    */
   static Class producedMessageStateClass;
   static Class producedChildPayloadStateClass;

   static {
      pcPCSuperclass = producedMessageStateClass != null?producedMessageStateClass:(producedMessageStateClass = loadClass("com.elronor.collaboration.ProducedMessageState"));
      // Registers this type once at class load, with its superclass, its empty field metadata and
      // a fresh instance as the prototype.
      PCRegistry.register(producedChildPayloadStateClass != null?producedChildPayloadStateClass:(producedChildPayloadStateClass = loadClass("com.elronor.collaboration.ProducedChildPayloadState")),pcFieldNames,pcFieldTypes,pcFieldFlags,pcPCSuperclass,"ProducedChildPayloadState",new ProducedChildPayloadState());
   }

    public boolean getDoBackup() {
        return this.getDoBackupInMessageHandler();
    }

    /**
     * Order matters here: doEnter runs first, child details are copied next, and the content is
     * freed before the message is stored. The event is published only after storeMessage returns.
     */
    public void enter() {
        Message m = this.getMessage();
        this.doEnter();
        if(m.isChild()) {
            ChildMessageState cms = (ChildMessageState)m.getState("Child");
            if(cms != null) {
                this.setDetailsFromChild(cms.getParent());
            } else {
                logger.warn("Message (coreID=" + m.getCoreId() + ") is flagged as child, but no child state found.");
            }
        }

        m.freeContent();
        this.storeMessage();
        // Type 1 publishes MessageSent, and every other type value publishes ResponseSent.
        if(m.getType() == 1) {
            Event.publish(EventType.Messaging_Message_MessageSent, m);
        } else {
            Event.publish(EventType.Messaging_Message_ResponseSent, m);
        }

    }

   public int pcGetEnhancementContractVersion() {
      return 2;
   }

   /**
    * Turns the checked ClassNotFoundException into NoClassDefFoundError, so it can be thrown from
    * the static initializer.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch(ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   protected void pcClearFields() {
      super.pcClearFields();
   }

   /**
    * Builds a fresh instance, optionally clears its fields, attaches the given state manager and
    * then fills the key fields from objectId.
    */
   public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
      ProducedChildPayloadState instance = new ProducedChildPayloadState();
      if(clearFields) {
         instance.pcClearFields();
      }

      instance.pcStateManager = stateManager;
      instance.pcCopyKeyFieldsFromObjectId(objectId);
      return instance;
   }

   public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
      ProducedChildPayloadState instance = new ProducedChildPayloadState();
      if(clearFields) {
         instance.pcClearFields();
      }

      instance.pcStateManager = stateManager;
      return instance;
   }

   protected static int pcGetManagedFieldCount() {
      return 0 + ProducedMessageState.pcGetManagedFieldCount();
   }

   public void pcReplaceField(int fieldIndex) {
      // Example: if the parent manages 10 fields, index 3 gives -7 and goes to the parent, while
      // index 10 gives 0 and throws.
      if(fieldIndex - pcInheritedFieldCount < 0) {
         super.pcReplaceField(fieldIndex);
      } else {
         throw new IllegalArgumentException();
      }
   }

   public void pcReplaceFields(int[] fieldIndices) {
      for(int i = 0; i < fieldIndices.length; ++i) {
         this.pcReplaceField(fieldIndices[i]);
      }

   }

   public void pcProvideField(int fieldIndex) {
      if(fieldIndex - pcInheritedFieldCount < 0) {
         super.pcProvideField(fieldIndex);
      } else {
         throw new IllegalArgumentException();
      }
   }

   public void pcProvideFields(int[] fieldIndices) {
      for(int i = 0; i < fieldIndices.length; ++i) {
         this.pcProvideField(fieldIndices[i]);
      }

   }

   protected void pcCopyField(ProducedChildPayloadState other, int fieldIndex) {
      if(fieldIndex - pcInheritedFieldCount < 0) {
         super.pcCopyField(other, fieldIndex);
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Copying requires both objects to share the same state manager, and that manager must not be
    * null. Each index is then checked as in pcCopyField.
    */
   public void pcCopyFields(Object source, int[] fieldIndices) {
      ProducedChildPayloadState other = (ProducedChildPayloadState)source;
      if(other.pcStateManager != this.pcStateManager) {
         throw new IllegalArgumentException();
      } else if(this.pcStateManager == null) {
         throw new IllegalStateException();
      } else {
         for(int i = 0; i < fieldIndices.length; ++i) {
            this.pcCopyField(other, fieldIndices[i]);
         }

      }
   }

   /**
    * Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
    * manager, then each field.
    */
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      this.pcReadUnmanaged(in);
      this.pcSetDetachedState(in.readObject());
      // The state manager read here is null whenever the writer had none, since writeExternal
      // writes a null placeholder in that case.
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
      this.exchangePointName = (String)in.readObject();
      this.maxSendAttempts = in.readInt();
      this.resendInterval = in.readLong();
      this.sendAttempt = in.readInt();
      this.transportType = (String)in.readObject();
   }

   protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
      super.pcReadUnmanaged(in);
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      this.pcWriteUnmanaged(out);
      if(this.pcStateManager != null) {
         // the state manager has written the whole detached object itself
         if(this.pcStateManager.writeDetached(out)) {
            return;
         }
      } else {
         // Writes the detached state, then null where a state manager would go, so the reader's
         // two readObject calls stay aligned.
         out.writeObject(this.pcGetDetachedState());
         out.writeObject((Object)null);
      }

       // Field order and primitive widths (writeLong, writeInt) must match readExternal one for
       // one, or every later field is misread.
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
       out.writeObject(this.exchangePointName);
       out.writeInt(this.maxSendAttempts);
       out.writeLong(this.resendInterval);
       out.writeInt(this.sendAttempt);
       out.writeObject(this.transportType);
   }

   protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
      super.pcWriteUnmanaged(out);
   }
}
