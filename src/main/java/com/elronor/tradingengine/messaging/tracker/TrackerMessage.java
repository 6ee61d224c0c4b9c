package com.elronor.tradingengine.messaging.tracker;

import com.elronor.collaboration.InterruptedMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.MetadataMap;
import com.elronor.util.ByteFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class represents a message so that it can be displayed on the Tracker pages.
 * It is just a wrapper around the actual message object that goes out and fetches several
 * fields from the message that need to be displayed in the tracker.  If any extra fields
 * need to be added, you can do so by simply adding the necessary code in the constructor,
 * with a descriptive constant name.
 *
 */
public class TrackerMessage extends TrackerConstants
{
   private static Logger logger = Logger.getLogger("com.elronor.tradingengine.messaging.tracker.TrackerMessage");

   public static final String
           RECEIVER_PARTY_ID = "transaction.receiver.partyId",
           SENDER_PARTY_ID = "transaction.sender.partyId";

   //////////////////////////////////////
//   Totally internal use fields.
//
//
   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "MS_SHOULD_BE_REFACTORED_TO_BE_FINAL", justification = "false positive.  fieldNum is not public")
   protected static byte fieldNum = 0;
   /**
    * Each ++fieldNum runs during class initialization in declaration order, so these keys are 1 to
    * 8 (CORE_ID = 1, WAS_REFERENCED_MESSAGE_REROUTED = 8). Subclasses keep incrementing the same
    * counter after this class is initialized, so inserting or reordering here shifts every later
    * key. Because the keys are bytes, they must stay at or below 127.
    */
   public static final byte
           CORE_ID = ++fieldNum,
           IS_ELIGIBLE_FOR_PURGE = ++fieldNum,
           IS_ELIGIBLE_FOR_RESEND = ++fieldNum,
           IS_ELIGIBLE_FOR_RESUBMIT = ++fieldNum,
           IS_FINAL_STATE = ++fieldNum,
           IS_INBOUND_REROUTED = ++fieldNum,
           OID = ++fieldNum,
           WAS_REFERENCED_MESSAGE_REROUTED = ++fieldNum;
   //
//
////////////////////////////////////

   protected HashMap<Object, String> fields = new HashMap<Object, String>();

   // Technically a message can have the same party for the sender and the receiver.
   // So, we need flags to see if they are the same.
   // In some cases the same party id is configured on two identities:
   // one sender, the other receiver.
   protected boolean isReceiverSamePartyId;
   protected boolean isSenderSamePartyId;

   /**
    * Constructs a new TrackerMessage with a Message object.
    *
    * @param message A Message to wrap.
    */
   public TrackerMessage(Message message)
   {
      MetadataMap metadata = message.getMetadataMap();
      // Raw metadata goes in first, so any explicit put below replaces a metadata entry that
      // happens to share its name.
      for (Metadata item : metadata.values())
      {
          fields.put(item.getName(), item.getValue());
      }

      fields.put("transaction.businessProtocol.consumed", TrackerMessageHelper.getPickupProtocol(message));
      fields.put("transaction.businessProtocol.produced", TrackerMessageHelper.getDeliveryProtocol(message));
      fields.put("transaction.consumptionFilename", message.getConsumptionFilename());
      fields.put("transaction.ContentMimeType", message.getContentMimeType());
      // A time of zero or less is stored as null rather than "0", so an unset time reads as
      // absent.
      fields.put("transaction.deliveryDate", message.getDeliveredTime() > 0 ? Long.toString(message.getDeliveredTime()) : null);
      fields.put("transaction.direction", TrackerMessageHelper.getDirection(message));
      fields.put("transaction.documentClass", message.getDocumentClass());
      fields.put("transaction.documentId", message.getEdiControlId());
      fields.put("transaction.documentType", message.getMetadata("DocumentType"));
      fields.put("transaction.integrationId", message.getIntegrationId());
      fields.put("transaction.messageId", TrackerMessageHelper.getMessageId(message));
      fields.put("transaction.coreId", message.getCoreId());
      fields.put("transaction.originationDate", message.getOriginationTime() > 0 ? Long.toString(message.getOriginationTime()) : null);
      fields.put("transaction.productionFilename", message.getProductionFilename());
      fields.put("message.dmzZone", message.getDmzZone());

      fields.put("message.receiptResponse", TrackerMessageHelper.getReceiptResponse(message));

      fields.put("transaction.receiver", message.getReceiverParty() == null ? null : message.getReceiverParty().getPartyName());
      fields.put("transaction.receiver.routingId", message.getReceiverRoutingId() == null ? null : message.getReceiverRoutingId().getIdForUI());
      fields.put("transaction.sender", message.getSenderParty() == null ? null : message.getSenderParty().getPartyName());
      fields.put("transaction.sender.routingId", message.getSenderRoutingId() == null ? null : message.getSenderRoutingId().getIdForUI());

      fields.put("transaction.status", TrackerMessageHelper.getStatus(message));
      // The rejected reason takes priority. The interrupted state's reason is used only when there
      // is no rejected reason.
      String failureReason = TrackerMessageHelper.getRejectedReason(message);
      if (failureReason == null && message.getCurrentState() instanceof InterruptedMessageState)
      {
         failureReason = ((InterruptedMessageState) message.getCurrentState()).getReason();
      }
      fields.put("transaction.failure.reason", failureReason);

      fields.put("message.type", TrackerMessageHelper.getType(message));
      fields.put("transaction.restartId", message.getRestartId());
      fields.put("ConsumptionUrl", message.getConsumptionUrl());
      fields.put("DmzZone", message.getDmzZone());

      //////////////////////////////////////
//   Totally internal use fields.
//
//
      fields.put(CORE_ID, message.getCoreId());
      // This assumes the message has an identity with an object id. Calling toString() on a null
      // id would throw and abort construction.
      fields.put(OID, message.getIdentity().getObjectId().toString());
      fields.put(IS_ELIGIBLE_FOR_PURGE, Boolean.toString(TrackerMessageHelper.isEligibleForPurge(message)));
      fields.put(IS_ELIGIBLE_FOR_RESEND, Boolean.toString(TrackerMessageHelper.isEligibleForResend(message)));
      fields.put(IS_ELIGIBLE_FOR_RESUBMIT, Boolean.toString(TrackerMessageHelper.isEligibleForResubmit(message)));
      fields.put(IS_FINAL_STATE, Boolean.toString(TrackerMessageHelper.isFinalState(message)));
      // This is true when the message has any "Rerouted" state, whatever its current state is.
      fields.put(IS_INBOUND_REROUTED, Boolean.toString(message.getState("Rerouted") != null));
      //
//
////////////////////////////////////

      // Party ids
      fields.put(RECEIVER_PARTY_ID, message.getReceiverPartyId() == null ? null : message.getReceiverPartyId().toString());
      fields.put(SENDER_PARTY_ID, message.getSenderPartyId() == null ? null : message.getSenderPartyId().toString());

      fields.put(WAS_REFERENCED_MESSAGE_REROUTED, Boolean.toString(TrackerMessageHelper.wasReferencedMessageRerouted(message)));

      // size of message transformation
      ByteFormat bf = new ByteFormat();
      // A missing Produced or Consumed state gives the literal "0", which is not passed through
      // ByteFormat.
      fields.put("transaction.producedMessageSize", 
                 (message.getState("Produced") != null) ? 
                  bf.format(message.getState("Produced").getMessageContentSize()) :
                  "0");
      fields.put("transaction.consumedMessageSize",
                 (message.getState("Consumed") != null) ? 
                  bf.format(message.getState("Consumed").getMessageContentSize()) :
                  "0");

      // formats the receipt response to replace a bare ERROR:
      // with placeholder value like "ERROR: unknown" for UI display purposes
      String errorMessage = fields.get("message.receiptResponse");
      if (errorMessage != null)
      {
         // matches() must cover the whole response, and '.' does not cross line breaks. So the
         // response must be a single line that either ends in "ERROR:" plus at most one whitespace
         // character, or has "ERROR:" followed by an optional whitespace and ';'. The third
         // alternative already covers the second. Example: "Status: ERROR:" becomes "Status:
         // ERROR: unknown", and "ERROR: ;x" becomes "ERROR: unknown ;x".
         Pattern patttern = Pattern.compile(".*ERROR:\\s?|.*ERROR:\\s?;|.*ERROR:\\s?;.*");
         Matcher matcher  = patttern.matcher(errorMessage);
         if (matcher.matches())
         {
            // Only a bare "ERROR:" (followed by at most one whitespace and then ';' or the end) is
            // rewritten. For example, "ERROR: x; ERROR:" becomes "ERROR: x; ERROR: unknown".
            errorMessage = errorMessage.replaceAll("ERROR:(?=\\s?(;|$))", "ERROR: unknown");
         }
      }
      // The value is written back even when unchanged. A null response stays null.
      fields.put("message.receiptResponse", errorMessage);
   }

   /**
    * Static method that returns a TrackerMessage object given a Core ID of the corresponding
    * Message object.
    *
    * @param messageCoreID The Core ID to look for.
    */
   public static TrackerMessage getTrackerMessageByCoreID(String messageCoreID)
   {
      // When the lookup yields null, null is returned instead of a wrapper.
      Message message = Message.getInstanceCoreId(messageCoreID);
      return (message != null) ? new TrackerMessage(message) : null;
   }

   /**
    * Static method that returns a TrackerMessage object given a Message object.
    *
    * @param message A Message to wrap.
    */
   public static TrackerMessage getTrackerMessageByMessage(Message message)
   {
      return (message != null) ? new TrackerMessage(message) : null;
   }

   /**
    * This method returns the HashMap that holds all the metadata fields for this message.
    * This method should <b>not</b> be used by actual pages, rather it should be used by
    * other methods for consistency.  If a page needs all the fields, it is pointless to
    * do all this just to obtain it.  Use the message itself directly in that case.
    *
    * @return The HashMap object holding all the metadata fields.
    */
   public HashMap getAllFields()
   {
      // This returns the live map, not a copy, so changes made by the caller alter what get() and
      // toString() see. Keys are a mix of String and Byte.
      return fields;
   }

   /**
    * Returns of a particular value of a metadata field.
    *
    * @param fieldName The name of the field to fetch.
    * @return The value of the field.
    */
   public String get(Object fieldName)
   {
      return fields.get(fieldName);
   }

   /**
    * Returns a URL encoded value of a field.
    *
    * @param fieldName The name of the field to fetch.
    * @return The value of the field, UTF-8 encoded.
    */
   public String getEncoded(Object fieldName)
   {
      // This goes through get(), so a subclass that overrides get() also changes what gets
      // encoded.
      String result = get(fieldName);
      if (result != null)
      {
         try
         {
            // URLEncoder writes spaces as '+'. Every Java platform must support UTF-8, so the
            // catch below is not expected to run.
            result = URLEncoder.encode(result, "UTF-8");
         }
         catch (UnsupportedEncodingException consumed)
         {
            //We know this won't happen
         }
      }
      return result;
   }

   /**
    * Returns a boolean value of a field.
    *
    * @param fieldName The name of the field to fetch.
    * @return The boolean value of the field.
    */
   public boolean getBoolean(Object fieldName)
   {
      // This reads the map directly rather than through get(), so a subclass fallback in get()
      // does not apply here. A missing or null value gives false, and only "true" in any letter
      // case gives true.
      return fields.get(fieldName) != null && Boolean.valueOf(fields.get(fieldName)).booleanValue();
   }

   public boolean isReceiverSamePartyId()
   {
      return isReceiverSamePartyId;
   }


   /**
    * The constructor sets neither flag, so both stay false until a caller sets them.
    */
   public void setReceiverSamePartyId(boolean receiverSamePartyId)
   {
      isReceiverSamePartyId = receiverSamePartyId;
   }


   public boolean isSenderSamePartyId()
   {
      return isSenderSamePartyId;
   }


   public void setSenderSamePartyId(boolean senderSamePartyId)
   {
      isSenderSamePartyId = senderSamePartyId;
   }


   /**
    * Prints out some basic values for a Message.
    *
    * @return The string representation of this object.
    */
   @Override
   public String toString()
   {
      // This reads the map directly, so absent or null values print as "null".
      StringBuilder result = new StringBuilder("TrackerMessage: ");
      result.append("oid=").append(fields.get(OID));
      result.append(", type=").append(fields.get("message.type"));
      result.append(", documentClass=").append(fields.get("transaction.documentClass"));
      result.append(", documentType=").append(fields.get("transaction.documentType"));
      result.append(", mimeType=").append(fields.get("transaction.ContentMimeType"));
      result.append(", originationTime=").append(fields.get("transaction.originationDate"));
      result.append(", deliveredTime=").append(fields.get("transaction.deliveryDate"));
      result.append(", fromName=").append(fields.get("transaction.sender"));
      result.append(", fromId=").append(fields.get("transaction.sender.routingId"));
      result.append(", toName=").append(fields.get("transaction.receiver"));
      result.append(", toId=").append(fields.get("transaction.receiver.routingId"));
      result.append(", pickupProtocol=").append(fields.get("transaction.businessProtocol.consumed"));
      result.append(", deliveryProtocol=").append(fields.get("transaction.businessProtocol.produced"));
      result.append(", status=").append(fields.get("transaction.status"));
      result.append(", direction=").append(fields.get("transaction.direction"));
      result.append(", documentId=").append(fields.get("transaction.documentId"));
      result.append(", messageId=").append(fields.get("transaction.messageId"));
      result.append(", coreId=").append(fields.get("transaction.coreId"));
      result.append(", integrationId=").append(fields.get("transaction.integrationId"));
      result.append(", originalFilename=").append(fields.get("transaction.consumptionFilename"));
      result.append(", deliveryFilename=").append(fields.get("transaction.productionFilename"));
      result.append(", receiptResponse=").append(fields.get("message.receiptResponse"));
      return result.toString();
   }
}
