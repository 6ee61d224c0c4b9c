package com.elronor.webservices.collaboration.ebxml;

import com.elronor.collaboration.ReliableMessaging;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.ActorType;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.MessageOrderSemanticsType;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.MessagingCharacteristicsType;
import com.elronor.xml.util.datatype.Duration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * The ebXML reliable messaging settings taken from the CPA delivery channel and sender binding:
 * acknowledgement and duplicate elimination characteristics, actor, persist duration and message
 * order semantics. The characteristic types are stored as their string values. Written in
 * OpenJPA enhanced form.
 */
@Entity
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class EbxmlReliableMessaging extends ReliableMessaging implements PersistenceCapable, Externalizable {

   @Column(name = "AckRequested")
   private String ackRequested;

   @Column(name = "AckSignatureRequested")
   private String ackSignatureRequested;

   @Column(name = "Actor")
   private String actor;

   @Column(name = "DuplicateElimination")
   private String duplicateElimination;

   @Column(name = "MessageOrderSemantics")
   private String messageOrderSemantics;

   @Column(name = "PersistDuration")
   private long persistDuration;

   // Field indexes below this count belong to ReliableMessaging; the names below follow in order.
   private static int pcInheritedFieldCount = ReliableMessaging.pcGetManagedFieldCount();
   private static String[] pcFieldNames = { "ackRequested", "ackSignatureRequested", "actor", "duplicateElimination", "messageOrderSemantics", "persistDuration" };
   private static Class<?>[] pcFieldTypes = { String.class, String.class, String.class, String.class, String.class, long.class };
   private static byte[] pcFieldFlags = { 26, 26, 26, 26, 26, 26 };
   private static Class<?> pcPCSuperclass = ReliableMessaging.class;

   static {
      PCRegistry.register(EbxmlReliableMessaging.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "EbxmlReliableMessaging", new EbxmlReliableMessaging());
   }

   public EbxmlReliableMessaging() {
      super();
   }

   public MessagingCharacteristicsType getAckRequested() {
      return MessagingCharacteristicsType.getPerMessageCharacteristicsType(pcGetackRequested(this));
   }

   public void setAckRequested(MessagingCharacteristicsType ackRequested) {
      pcSetackRequested(this, ackRequested == null ? null : ackRequested.getValue());
   }

   public MessagingCharacteristicsType isAckSignatureRequested() {
      return MessagingCharacteristicsType.getPerMessageCharacteristicsType(pcGetackSignatureRequested(this));
   }

   public void setAckSignatureRequested(MessagingCharacteristicsType ackSignatureRequested) {
      pcSetackSignatureRequested(this, ackSignatureRequested == null ? null : ackSignatureRequested.getValue());
   }

   public ActorType getActor() {
      return ActorType.getActorType(pcGetactor(this));
   }

   public void setActor(ActorType actor) {
      pcSetactor(this, actor == null ? null : actor.getValue());
   }

   public MessagingCharacteristicsType isDuplicateElimination() {
      return MessagingCharacteristicsType.getPerMessageCharacteristicsType(pcGetduplicateElimination(this));
   }

   public void setDuplicateElimination(MessagingCharacteristicsType duplicateElimination) {
      pcSetduplicateElimination(this, duplicateElimination == null ? null : duplicateElimination.getValue());
   }

   public MessageOrderSemanticsType getMessageOrderSemantics() {
      return MessageOrderSemanticsType.getMessageOrderType(pcGetmessageOrderSemantics(this));
   }

   public void setMessageOrderSemantics(MessageOrderSemanticsType messageOrderSemantics) {
      pcSetmessageOrderSemantics(this, messageOrderSemantics == null ? null : messageOrderSemantics.getValue());
   }

   public Duration getPersistDuration() {
      return new Duration(pcGetpersistDuration(this));
   }

   public void setPersistDuration(Duration persistDuration) {
      pcSetpersistDuration(this, persistDuration == null ? 0L : persistDuration.toLong());
   }

   @Override
   public Object copy() {
      Object o = new EbxmlReliableMessaging();
      copyInto(o);
      return o;
   }

   /**
    * Copies the ebXML settings too when the target is an EbxmlReliableMessaging.
    */
   @Override
   public void copyInto(Object o) {
      super.copyInto(o);
      if (o instanceof EbxmlReliableMessaging) {
         EbxmlReliableMessaging temp = (EbxmlReliableMessaging) o;
         pcSetackRequested(temp, pcGetackRequested(this));
         pcSetackSignatureRequested(temp, pcGetackSignatureRequested(this));
         pcSetactor(temp, pcGetactor(this));
         pcSetduplicateElimination(temp, pcGetduplicateElimination(this));
         pcSetmessageOrderSemantics(temp, pcGetmessageOrderSemantics(this));
         pcSetpersistDuration(temp, pcGetpersistDuration(this));
      }
   }

   private static final String pcGetackRequested(EbxmlReliableMessaging o) {
      if (o.pcStateManager == null) {
         return o.ackRequested;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
      return o.ackRequested;
   }

   private static final void pcSetackRequested(EbxmlReliableMessaging o, String newValue) {
      if (o.pcStateManager == null) {
         o.ackRequested = newValue;
         return;
      }
      o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 0, o.ackRequested, newValue, 0);
   }

   private static final String pcGetackSignatureRequested(EbxmlReliableMessaging o) {
      if (o.pcStateManager == null) {
         return o.ackSignatureRequested;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
      return o.ackSignatureRequested;
   }

   private static final void pcSetackSignatureRequested(EbxmlReliableMessaging o, String newValue) {
      if (o.pcStateManager == null) {
         o.ackSignatureRequested = newValue;
         return;
      }
      o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 1, o.ackSignatureRequested, newValue, 0);
   }

   private static final String pcGetactor(EbxmlReliableMessaging o) {
      if (o.pcStateManager == null) {
         return o.actor;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 2);
      return o.actor;
   }

   private static final void pcSetactor(EbxmlReliableMessaging o, String newValue) {
      if (o.pcStateManager == null) {
         o.actor = newValue;
         return;
      }
      o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 2, o.actor, newValue, 0);
   }

   private static final String pcGetduplicateElimination(EbxmlReliableMessaging o) {
      if (o.pcStateManager == null) {
         return o.duplicateElimination;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 3);
      return o.duplicateElimination;
   }

   private static final void pcSetduplicateElimination(EbxmlReliableMessaging o, String newValue) {
      if (o.pcStateManager == null) {
         o.duplicateElimination = newValue;
         return;
      }
      o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 3, o.duplicateElimination, newValue, 0);
   }

   private static final String pcGetmessageOrderSemantics(EbxmlReliableMessaging o) {
      if (o.pcStateManager == null) {
         return o.messageOrderSemantics;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 4);
      return o.messageOrderSemantics;
   }

   private static final void pcSetmessageOrderSemantics(EbxmlReliableMessaging o, String newValue) {
      if (o.pcStateManager == null) {
         o.messageOrderSemantics = newValue;
         return;
      }
      o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 4, o.messageOrderSemantics, newValue, 0);
   }

   private static final long pcGetpersistDuration(EbxmlReliableMessaging o) {
      if (o.pcStateManager == null) {
         return o.persistDuration;
      }
      o.pcStateManager.accessingField(pcInheritedFieldCount + 5);
      return o.persistDuration;
   }

   private static final void pcSetpersistDuration(EbxmlReliableMessaging o, long newValue) {
      if (o.pcStateManager == null) {
         o.persistDuration = newValue;
         return;
      }
      o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 5, o.persistDuration, newValue, 0);
   }

   public int pcGetEnhancementContractVersion() {
      return 2;
   }

   protected void pcClearFields() {
      super.pcClearFields();
      ackRequested = null;
      ackSignatureRequested = null;
      actor = null;
      duplicateElimination = null;
      messageOrderSemantics = null;
      persistDuration = 0L;
   }

   public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear) {
      EbxmlReliableMessaging result = new EbxmlReliableMessaging();
      if (clear) {
         result.pcClearFields();
      }
      result.pcStateManager = stateManager;
      result.pcCopyKeyFieldsFromObjectId(oid);
      return result;
   }

   public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
      EbxmlReliableMessaging result = new EbxmlReliableMessaging();
      if (clear) {
         result.pcClearFields();
      }
      result.pcStateManager = stateManager;
      return result;
   }

   protected static int pcGetManagedFieldCount() {
      return 6 + ReliableMessaging.pcGetManagedFieldCount();
   }

   public void pcReplaceField(int fieldIndex) {
      int i = fieldIndex - pcInheritedFieldCount;
      if (i < 0) {
         super.pcReplaceField(fieldIndex);
         return;
      }
      switch (i) {
         case 0:
            ackRequested = (String) pcStateManager.replaceObjectField(this, fieldIndex);
            return;
         case 1:
            ackSignatureRequested = (String) pcStateManager.replaceObjectField(this, fieldIndex);
            return;
         case 2:
            actor = (String) pcStateManager.replaceObjectField(this, fieldIndex);
            return;
         case 3:
            duplicateElimination = (String) pcStateManager.replaceObjectField(this, fieldIndex);
            return;
         case 4:
            messageOrderSemantics = (String) pcStateManager.replaceObjectField(this, fieldIndex);
            return;
         case 5:
            persistDuration = pcStateManager.replaceLongField(this, fieldIndex);
            return;
         default:
            throw new IllegalArgumentException();
      }
   }

   public void pcReplaceFields(int[] fields) {
      for (int i = 0; i < fields.length; i++) {
         pcReplaceField(fields[i]);
      }
   }

   public void pcProvideField(int fieldIndex) {
      int i = fieldIndex - pcInheritedFieldCount;
      if (i < 0) {
         super.pcProvideField(fieldIndex);
         return;
      }
      switch (i) {
         case 0:
            pcStateManager.providedObjectField(this, fieldIndex, ackRequested);
            return;
         case 1:
            pcStateManager.providedObjectField(this, fieldIndex, ackSignatureRequested);
            return;
         case 2:
            pcStateManager.providedObjectField(this, fieldIndex, actor);
            return;
         case 3:
            pcStateManager.providedObjectField(this, fieldIndex, duplicateElimination);
            return;
         case 4:
            pcStateManager.providedObjectField(this, fieldIndex, messageOrderSemantics);
            return;
         case 5:
            pcStateManager.providedLongField(this, fieldIndex, persistDuration);
            return;
         default:
            throw new IllegalArgumentException();
      }
   }

   public void pcProvideFields(int[] fields) {
      for (int i = 0; i < fields.length; i++) {
         pcProvideField(fields[i]);
      }
   }

   protected void pcCopyField(EbxmlReliableMessaging that, int fieldIndex) {
      int i = fieldIndex - pcInheritedFieldCount;
      if (i < 0) {
         super.pcCopyField(that, fieldIndex);
         return;
      }
      switch (i) {
         case 0:
            ackRequested = that.ackRequested;
            return;
         case 1:
            ackSignatureRequested = that.ackSignatureRequested;
            return;
         case 2:
            actor = that.actor;
            return;
         case 3:
            duplicateElimination = that.duplicateElimination;
            return;
         case 4:
            messageOrderSemantics = that.messageOrderSemantics;
            return;
         case 5:
            persistDuration = that.persistDuration;
            return;
         default:
            throw new IllegalArgumentException();
      }
   }

   public void pcCopyFields(Object fromObject, int[] fields) {
      EbxmlReliableMessaging that = (EbxmlReliableMessaging) fromObject;
      if (that.pcStateManager != pcStateManager) {
         throw new IllegalArgumentException();
      }
      if (pcStateManager == null) {
         throw new IllegalStateException();
      }
      for (int i = 0; i < fields.length; i++) {
         pcCopyField(that, fields[i]);
      }
   }

   /**
    * Mirrors writeExternal: the ReliableMessaging fields in their order, then this class's.
    */
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      pcReadUnmanaged(in);
      pcSetDetachedState(in.readObject());
      pcReplaceStateManager((StateManager) in.readObject());
      jpaId = in.readLong();
      jpaVersion = in.readInt();
      resendAttempts = in.readInt();
      resendInterval = in.readLong();
      ackRequested = (String) in.readObject();
      ackSignatureRequested = (String) in.readObject();
      actor = (String) in.readObject();
      duplicateElimination = (String) in.readObject();
      messageOrderSemantics = (String) in.readObject();
      persistDuration = in.readLong();
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      pcWriteUnmanaged(out);
      if (pcStateManager != null) {
         if (pcStateManager.writeDetached(out)) {
            return;
         }
      } else {
         out.writeObject(pcGetDetachedState());
         out.writeObject(null);
      }
      out.writeLong(jpaId);
      out.writeInt(jpaVersion);
      out.writeInt(resendAttempts);
      out.writeLong(resendInterval);
      out.writeObject(ackRequested);
      out.writeObject(ackSignatureRequested);
      out.writeObject(actor);
      out.writeObject(duplicateElimination);
      out.writeObject(messageOrderSemantics);
      out.writeLong(persistDuration);
   }
}
