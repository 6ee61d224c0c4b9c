package com.elronor.businessprotocols.smime;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.common.system.SystemProperties;
import com.elronor.packager.mime.InterchangeSubject;
import com.elronor.smimemsg.SmimeMessage;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolReceiver;

import javax.mail.internet.ParseException;

import org.apache.commons.lang.StringUtils;

/**
 * Base for S/MIME receivers: resolves sender and receiver routing ids from message headers,
 * accepting a candidate only if it names a known party.
 */
public abstract class SmimeProtocolReceiver extends AbstractProtocolReceiver {

   /**
    * Parsed Subject header, created on first use by either subject lookup and then reused by both
    * for every later call on this instance without parsing again.
    */
   private InterchangeSubject subject;

   /**
    * Set the true sender and true receiver on the received message based on
    * the SMIME message headers.
    *
    * @param receivedmessage
    * @param smimeMessage
    */
   protected void setTrueSenderAndReceiver( Message receivedmessage, SmimeMessage smimeMessage )
   {
      // The sender is resolved first, so its Subject parse, if any, fills the cached subject that
      // the receiver lookup then reuses.
      setTrueSender(receivedmessage, smimeMessage);
      setTrueReceiver(receivedmessage, smimeMessage);
   }

   /**
    * Set the true sender on the received message based on
    * the SMIME message headers.
    *
    * @param receivedMessage
    * @param smimeMessage
    */
   protected void setTrueSender( Message receivedMessage,
                                 SmimeMessage smimeMessage )
   {
      // Sets null when no enabled header yields a known party.
      receivedMessage.setSenderRoutingId( getSenderRoutingId(smimeMessage) );
   }

   /**
    * If a Subject header is present in the mime message, set it
    * as metadata on the imported message.
    * @param receivedMessage The message imported from the SMIME message.
    * @param smimeMessage The imported SmimeMessage
    */
   protected void setSubject(Message receivedMessage, SmimeMessage smimeMessage) {
      // A null, empty or whitespace-only subject is skipped, leaving any existing SubjectHeader
      // metadata untouched.
      if(!StringUtils.isBlank(smimeMessage.getSubject())) {
         receivedMessage.setMetadata("SubjectHeader", smimeMessage.getSubject());
      }
   }

   /**
    * If a CC header is present in the mime message,
    * set as metadata on the imported message
    * @param receivedMessage The message imported from the SMIME message.
    * @param smimeMessage The imported SmimeMessage
    */
   protected void setCc(Message receivedMessage, SmimeMessage smimeMessage) {
      // Same rule as the subject: a blank CC leaves MailToCC untouched.
      if (StringUtils.isNotBlank(smimeMessage.getCc())) {
         receivedMessage.setMetadata("MailToCC", smimeMessage.getCc());
      }
   }

   /**
    * Get a RoutingId for the sender of the SMIME message. This method first
    * checks the TrueSender header, then the Subject header.
    *
    * @return The RoutingId of the sender, extracted from the SMIME message.
    * Returns null if we cannot get it, which means we cannot talk to them.
    */
   protected RoutingId getSenderRoutingId( SmimeMessage message )
   {
      // Order: TrueSender header first, then the Subject header, each behind its own switch. A
      // TrueSender that names no known party falls through to the Subject.
      if ( shouldParseTrueSenderHeader() ) {
          RoutingId sender = message.getTrueSender() == null ? null : new RoutingId("", message.getTrueSender());
          //If the party does not exist, do not add the TrueSender
          if (isValidParty(sender)) {
              return sender;
          }
      }
      if ( shouldParseSubjectHeader() ) {
          RoutingId senderFromSubject = getSenderRoutingIdFromSubject(message);
          if (isValidParty(senderFromSubject)) {
              return senderFromSubject;
          }
      }
      // Reached when both sources are switched off or neither yields a known party.
      return null;
   }

   /**
    * Set the true receiver on the received message based on
    * the SMIME message headers.
    *
    * @param receivedMessage
    * @param ediintMessage
    */
   protected void setTrueReceiver( Message receivedMessage,
                                  SmimeMessage ediintMessage )
   {
      receivedMessage.setReceiverRoutingId( getReceiverRoutingId(ediintMessage) );
   }

   /**
    * Get a RoutingId for the receiver of the SMIME message. This method first
    * checks the TrueReceiver header, then the Subject header.
    *
    * @return The RoutingId of the receiver, extracted from the SMIME message.
    * Returns null if we cannot get it, which means we cannot talk to them.
    */
   protected RoutingId getReceiverRoutingId( SmimeMessage message )
   {
      // Same order as the sender lookup: TrueReceiver header first, then the Subject header.
      if ( shouldParseTrueReceiverHeader() ) {
        RoutingId receiver = message.getTrueReceiver() == null ? null : new RoutingId("", message.getTrueReceiver());
        //If the party does not exist, do not add the TrueReceiver
        if (isValidParty(receiver)) {
            return receiver;
        }
      }
      if ( shouldParseSubjectHeader() ) {
          RoutingId receiverFromSubject = getReceiverRoutingIdFromSubject(message);
          if (isValidParty(receiverFromSubject)) {
              return receiverFromSubject;
          }
      }
      return null;

   }

   /**
    * Try to get the Receivers RoutingId from the Subject header.
    * @param message
    * @return RoutingId
    */
   protected RoutingId getReceiverRoutingIdFromSubject( SmimeMessage message )
   {
      try {
         // Only a successful parse is cached. If the constructor throws, subject stays null and
         // the next call tries again.
         if (subject == null) {
            subject = new InterchangeSubject(message.getSubject());
         }
         // A missing receiver id gives null, not a RoutingId wrapping null, so isValidParty
         // rejects it without asking the party manager.
         return subject.getReceiverId() == null ? null : new RoutingId("", subject.getReceiverId());
      }
      catch (ParseException e) {
         // Unparseable or rejected subjects count as "no id", letting the caller fall back instead
         // of failing the receive.
         return null;
      }
      catch (IllegalArgumentException ignore) {
         return null;
      }
   }

   /**
    * Try to get the Senders RoutingId from the Subject header.
    * @param message
    * @return RoutingId
    */
   protected RoutingId getSenderRoutingIdFromSubject( SmimeMessage message )
   {
      try {
         if (subject == null) {
            subject = new InterchangeSubject(message.getSubject());
         }
         // Same as the receiver: a missing sender id gives null rather than a RoutingId wrapping
         // null.
         return subject.getSenderId() == null ? null : new RoutingId("", subject.getSenderId());
      }
      catch (ParseException e) {
         return null;
      }
      catch (IllegalArgumentException ignore) {
         return null;
      }
   }

   /*
    * Returns true if the party exists
    * @param receiver
    * @return boolean
    */
   protected boolean isValidParty(RoutingId receiver) {
      // A null id is rejected without consulting the party manager.
      if (receiver == null) {
         return false;
      }
      else {
         try {
            // Valid only when the party manager returns a party for this routing id.
            return PartyManagerFactory.getPartyManager().getPartyByRoutingId(receiver) != null;
         }
         catch (PartyManagerException ignore) {
            // Party manager failures count as "no such party", so a lookup error never propagates
            // out of routing id resolution.
            return false;
         }
      }
   }

   /**
    * Method that an implementing protocol can override to prevent the Subject header from being
    * parsed for TrueSender and TrueReceiver values.  By default the method returns true
    * 
    * @return boolean
    */
   protected boolean shouldParseSubjectHeader() {
	   //Returns true unless it's turned off by a system property
	   return SystemProperties.getValueAsBoolean("ediint.parseSubjectHeader", Boolean.parseBoolean("true"));
   }
   
 /**
  * Method that an implementing protocol can override to prevent the TrueSender header from being
  * parsed for TrueSender values.  Set to true by default
  * 
  * @return boolean
  */
 protected boolean shouldParseTrueSenderHeader() {
	   //Returns true unless it's turned off by a system property
	   return SystemProperties.getValueAsBoolean("ediint.parseTrueSenderHeader", Boolean.parseBoolean("true"));
 }

 /**
  * Method that an implementing protocol can override to prevent the TrueReceiver header from being
  * parsed for TrueReceiver values.  Set to true by default
  * 
  * @return boolean
  */	   
 protected boolean shouldParseTrueReceiverHeader() {
	   //Returns true unless it's turned off by a system property
	   return SystemProperties.getValueAsBoolean("ediint.parseTrueReceiverHeader", Boolean.parseBoolean("true"));
	 }

}
