/*
 * Keeps ebXML reliable messaging settings as a persisted entity. The characteristics, the actor
 * and the message order semantics are stored as their string values and turned back into their
 * types on each get. The persist duration is stored as a long. copy and copyInto duplicate these
 * fields on top of the superclass state, and readExternal and writeExternal stream them after the
 * superclass data in one fixed order.
 */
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

/**
 * The ebXML reliable messaging settings taken from the CPA delivery channel and sender binding:
 * acknowledgement and duplicate elimination characteristics, actor, persist duration and message
 * order semantics. The characteristic types are stored as their string values.
 */
@Entity
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class EbxmlReliableMessaging extends ReliableMessaging implements Externalizable {

   // Holds the string value of a MessagingCharacteristicsType, or null when set to null;
   // getAckRequested looks the type up again from this string on each call.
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

   // Set to 0 when a null Duration is passed, so a null set is read back as a Duration built from
   // 0.
   @Column(name = "PersistDuration")
   private long persistDuration;

   public EbxmlReliableMessaging() {
      super();
   }

   public MessagingCharacteristicsType getAckRequested() {
      return MessagingCharacteristicsType.getPerMessageCharacteristicsType(this.ackRequested);
   }

   public void setAckRequested(MessagingCharacteristicsType ackRequested) {
      // A null type stays null instead of failing on getValue.
      this.ackRequested = ackRequested == null ? null : ackRequested.getValue();
   }

   public MessagingCharacteristicsType isAckSignatureRequested() {
      return MessagingCharacteristicsType.getPerMessageCharacteristicsType(this.ackSignatureRequested);
   }

   public void setAckSignatureRequested(MessagingCharacteristicsType ackSignatureRequested) {
      this.ackSignatureRequested = ackSignatureRequested == null ? null : ackSignatureRequested.getValue();
   }

   public ActorType getActor() {
      return ActorType.getActorType(this.actor);
   }

   public void setActor(ActorType actor) {
      this.actor = actor == null ? null : actor.getValue();
   }

   public MessagingCharacteristicsType isDuplicateElimination() {
      return MessagingCharacteristicsType.getPerMessageCharacteristicsType(this.duplicateElimination);
   }

   public void setDuplicateElimination(MessagingCharacteristicsType duplicateElimination) {
      this.duplicateElimination = duplicateElimination == null ? null : duplicateElimination.getValue();
   }

   public MessageOrderSemanticsType getMessageOrderSemantics() {
      return MessageOrderSemanticsType.getMessageOrderType(this.messageOrderSemantics);
   }

   public void setMessageOrderSemantics(MessageOrderSemanticsType messageOrderSemantics) {
      this.messageOrderSemantics = messageOrderSemantics == null ? null : messageOrderSemantics.getValue();
   }

   public Duration getPersistDuration() {
      // A new Duration is built on each call, so changing the result does not change this entity.
      return new Duration(this.persistDuration);
   }

   public void setPersistDuration(Duration persistDuration) {
      this.persistDuration = persistDuration == null ? 0L : persistDuration.toLong();
   }

   @Override
   public Object copy() {
      // The fresh instance receives the superclass state and these fields through copyInto.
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
      // Any other target gets only the superclass state.
      if (o instanceof EbxmlReliableMessaging) {
         EbxmlReliableMessaging temp = (EbxmlReliableMessaging) o;
         // The string forms are copied as they are, so both objects share the same immutable
         // values.
         temp.ackRequested = this.ackRequested;
         temp.ackSignatureRequested = this.ackSignatureRequested;
         temp.actor = this.actor;
         temp.duplicateElimination = this.duplicateElimination;
         temp.messageOrderSemantics = this.messageOrderSemantics;
         temp.persistDuration = this.persistDuration;
      }
   }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads the superclass data first and then the fields in exactly the order writeExternal
        // writes them; changing one order without the other breaks reading of streamed objects.
        super.readExternal(in);
        ackRequested = (String) in.readObject();
        ackSignatureRequested = (String) in.readObject();
        actor = (String) in.readObject();
        duplicateElimination = (String) in.readObject();
        messageOrderSemantics = (String) in.readObject();
        persistDuration = in.readLong();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(ackRequested);
        out.writeObject(ackSignatureRequested);
        out.writeObject(actor);
        out.writeObject(duplicateElimination);
        out.writeObject(messageOrderSemantics);
        // The duration goes last as a primitive long, matching readLong in readExternal.
        out.writeLong(persistDuration);
    }
}
