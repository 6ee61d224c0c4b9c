/*
 * Gathers the detail-page view of one message on top of the summary fields filled by the
 * superclass. The constructor first runs the superclass, then adds more entries to the same shared
 * fields map. It also captures, once, related-message oid collections, per-state content sizes,
 * events, processing steps and searchable metadata, which the getters return as they are. get
 * looks in the fields map first and falls back to the searchable metadata.
 * getMessageStatesMetadata reloads the message by its stored OID and builds one map per state.
 */
package com.elronor.tradingengine.messaging.tracker;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageEvent;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.ProducedMessageState;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStep;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;

import javax.persistence.EntityManager;

/**
 * This class represents a message so that it can be displayed on the Tracker pages when looking at
 * an individual message.
 *
 * It is just a wrapper around the actual message object that goes out and fetches several
 * fields from the message that need to be displayed in the tracker.  If any extra fields
 * need to be added, you can do so by simply adding the necessary code in the constructor,
 * with a descriptive constant name.  If the field is something that is expensive to get, 
 * then create a convenience method for it instead so that the fetching is deferred until 
 * the field is needed.
 *
 */
public class TrackerMessageDetails extends TrackerMessage
{
   /**
    * String keys for detail entries in the inherited fields map; RECEIPT_STATUS-style receipt
    * entries and NEGATIVE_RESPONSE_REASON are only put in some cases, so get may return null for
    * them.
    */
   public static final String
           EXPIRATION_DATE = "transaction.expirationDate",
           FAILED_REASON = "transaction.failedReason",
           IGNORED_REASON = "transaction.ignoredReason",
           NEGATIVE_RESPONSE_REASON = "transaction.negativeResponseReason",
           CONSUMED_BACKUP_MESSAGE = "transaction.consumed.backupPath.message",
           CONSUMED_BACKUP_PAYLOAD = "transaction.consumed.backupPath.payload",
           PRODUCED_BACKUP_MESSAGE = "transaction.produced.backupPath.message",
           PRODUCED_BACKUP_PAYLOAD = "transaction.produced.backupPath.payload",
           RECEIPT_OID = "transaction.receipt.oid",
           RECEIPT_ORIGINATION_DATE = "transaction.receipt.originationDate",
           RECEIPT_FAILED_REASON = "transaction.receipt.failedReason";
   //////////////////////////////////////
//   Totally internal use fields.
//
   public static final byte
           AGGREGATE_MESSAGE_ID = ++fieldNum,
           HAS_CONSUMED_MESSAGE_STATE = ++fieldNum,
           IS_AGGREGATE_MESSAGE = ++fieldNum,
           IS_CHILD_MESSAGE = ++fieldNum,
           IS_JOINED_MESSAGE = ++fieldNum,
           IS_NEGATIVE_RECEIPT = ++fieldNum,
           IS_PARENT_MESSAGE = ++fieldNum,
           IS_RECEIPT = ++fieldNum,
           IS_PROTOCOL_MESSAGE = ++fieldNum,
           PROTOCOL_SOURCE_MESSAGE_OID = ++fieldNum,
           HAS_LINKED_PROTOCOL_MESSAGE = ++fieldNum,
           PARENT_MESSAGE_OID = ++fieldNum,
           RECEIVER_PARTY_TYPE = ++fieldNum,
           REF_TO_MESSAGE_OID = ++fieldNum;

   /**
    * These keep counting from the shared fieldNum. The superclass is initialized first and takes 1
    * to 8, and the block above takes 9 to 22, so these are 23, 24 and 25, and WAS_MESSAGE_REROUTED
    * below is 26. Byte keys box to Byte, so they never collide with the String keys.
    */
   public static final byte
           SENDER_PARTY_TYPE = ++fieldNum,
           WAS_RECEIPT_SENT = ++fieldNum,
           RECEIPT_STATUS = ++fieldNum;
   public static final byte WAS_MESSAGE_REROUTED = ++fieldNum;
   //
//
////////////////////////////////////

   private final Collection<String> nonReceiptRefOids, childMessageOids, contributingMessageOids, protocolMessageOids;
   /**
    * Keyed by state type; if several states share a type, the one that comes later from
    * getAllStates overwrites the earlier size.
    */
   private final HashMap<String, Long> contentLengths = new HashMap<String, Long>();
   /**
    * Consulted by get only when the fields map has no non-null value for the key.
    */
   private final HashMap<String, Metadata> searchableMessageMetadata;
   private final List<MessageEvent> events;
   private final SortedSet<ProcessingStep> processingSteps;

   /**
    * Every related lookup is done here up front, so the getters below do no further fetching.
    */
   public TrackerMessageDetails(Message message)
   {
      // Must run first so the superclass fills the map; any put below with a key the superclass
      // used replaces its value.
      super(message);

      // Stored even when the time is zero or negative, unlike the superclass dates, which become
      // null when not positive.
      fields.put(EXPIRATION_DATE, Long.toString(message.getExpirationTime()));
      // Holds only the rejected reason; the superclass failure reason also falls back to an
      // interrupted state's reason.
      fields.put(FAILED_REASON, TrackerMessageHelper.getRejectedReason(message));
      fields.put(IGNORED_REASON, TrackerMessageHelper.getIgnoredReason(message));
      fields.put(RECEIPT_ORIGINATION_DATE, TrackerMessageHelper.getReceiptOriginationDate(message));
      fields.put(CONSUMED_BACKUP_MESSAGE, TrackerMessageHelper.getConsumedMessageBackupPath(message));
      fields.put(CONSUMED_BACKUP_PAYLOAD, TrackerMessageHelper.getConsumedPayloadBackupPath(message));
      fields.put(PRODUCED_BACKUP_MESSAGE, TrackerMessageHelper.getProducedMessageBackupPath(message));
      fields.put(PRODUCED_BACKUP_PAYLOAD, TrackerMessageHelper.getProducedPayloadBackupPath(message));

      fields.put(RECEIPT_OID, TrackerMessageHelper.getFirstReceiptOid(message));

      fields.put(SENDER_PARTY_TYPE, TrackerMessageHelper.getSenderPartyType(message));
      fields.put(RECEIVER_PARTY_TYPE, TrackerMessageHelper.getReceiverPartyType(message));
      fields.put(IS_RECEIPT, Boolean.toString(message.isReceipt()));
      fields.put(IS_NEGATIVE_RECEIPT, Boolean.toString(TrackerMessageHelper.isNegativeReceipt(message)));

      // The message's own status, used below only when no receipt exists.
      String status = TrackerMessageHelper.getStatus(message);
      Message receipt = TrackerMessageHelper.getFirstReceipt(message);
      if (receipt != null)
      {
         fields.put(RECEIPT_STATUS, TrackerMessageHelper.getStatus(receipt));
         // True when the receipt has no Consumed state; a receipt that was picked up inbound would
         // have one, giving "false".
         fields.put(WAS_RECEIPT_SENT, Boolean.toString(receipt.getState("Consumed") == null));
         fields.put(RECEIPT_FAILED_REASON, TrackerMessageHelper.getRejectedReason(receipt));
      }
      else if ("transaction.status.payloadSplit.negativeResponse".equals(status) ||
              "transaction.status.delivered.negativeResponse".equals(status))
      {
         // Read only when there is no receipt and the status is one of the two negative-response
         // statuses; otherwise this key stays absent.
         fields.put(NEGATIVE_RESPONSE_REASON, message.getMetadata("NegativeResponseReason"));
      }

      // Protocol-type messages count as protocol messages unless they are ebXML pull requests.
      fields.put(IS_PROTOCOL_MESSAGE, Boolean.toString(message.getType() == 4 && !"ebXML.PullRequest".equals(message.getMetadata("ebXML.SignalType"))));
      fields.put(PROTOCOL_SOURCE_MESSAGE_OID, TrackerMessageHelper.getProtocolSourceMessageOid(message));
      fields.put(REF_TO_MESSAGE_OID, TrackerMessageHelper.getRefToMessageOid(message));
      // Same test as the superclass IS_INBOUND_REROUTED, so keys 6 and 26 always hold the same
      // value.
      fields.put(WAS_MESSAGE_REROUTED, Boolean.toString(message.getState("Rerouted") != null));
      fields.put(IS_CHILD_MESSAGE, Boolean.toString(message.getState("Child") != null));
      fields.put(PARENT_MESSAGE_OID, TrackerMessageHelper.getParentMessageOid(message));
      fields.put(IS_PARENT_MESSAGE, Boolean.toString(message.getState("Parent") != null));
      fields.put(IS_JOINED_MESSAGE, Boolean.toString(message.getState("Joined") != null));
      fields.put(AGGREGATE_MESSAGE_ID, TrackerMessageHelper.getJoinedIntoMessageOidAsString(message));
      fields.put(IS_AGGREGATE_MESSAGE, Boolean.toString(message.getState("Aggregated") != null));
      fields.put(HAS_CONSUMED_MESSAGE_STATE, Boolean.toString(message.getState("Consumed") != null));

      // Null when the message has no such metadata.
      fields.put("UserAnnotation", message.getMetadata("UserAnnotation"));
      
      nonReceiptRefOids = TrackerMessageHelper.getNonReceiptReferenceOidsAsStrings(message);
      childMessageOids = TrackerMessageHelper.getChildMessageOidsAsStrings(message);
      contributingMessageOids = TrackerMessageHelper.getContributingMessageOidsAsStrings(message);
      protocolMessageOids = TrackerMessageHelper.getProtocolMessageOidsAsStrings(message);
      // Depends on protocolMessageOids, so it must stay after the assignment above.
      fields.put(HAS_LINKED_PROTOCOL_MESSAGE, Boolean.toString(!protocolMessageOids.isEmpty()));

      // One entry per state type, recording that state's content size for getContentLength.
      for (MessageState messageState : message.getAllStates())
      {
         contentLengths.put(messageState.getType(), messageState.getMessageContentSize());
      }

      // Copies taken now; later changes to the message are not seen through getEvents.
      events = TrackerMessageHelper.getEventCopies(message);
      processingSteps = TrackerMessageHelper.getProcessingSteps(message);
      searchableMessageMetadata = TrackerMessageHelper.getSearchableMessageMetadata(message);
   }

   /* Override parent */
   @Override
   public String get(Object fieldName)
   {
      // Falls back only on null. For example, an empty string stored in fields is returned as is
      // and the metadata is not consulted.
      String result = fields.get(fieldName);
      if (result == null)
      {
         Metadata metadata = searchableMessageMetadata.get(fieldName);
         if (metadata != null)
         {
            result = metadata.getValue();
         }
      }
      return result;
   }

   public Collection<String> getNonReceiptRefOids()
   {
      return nonReceiptRefOids;
   }

   public Collection<String> getChildMessageOids()
   {
      return childMessageOids;
   }

   public Collection<String> getContributingMessageOids()
   {
      return contributingMessageOids;
   }

   public Collection<String> getProtocolMessageOids()
   {
      return protocolMessageOids;
   }

   /**
    * Returns null for a state type the message did not have when this object was built.
    */
   public Long getContentLength(String state)
   {
      return contentLengths.get(state);
   }

   public List<MessageEvent> getEvents()
   {
      return events;
   }

   /**
    * A view over the map's values, not a separate list.
    */
   public Collection<Metadata> getSearchableMessageMetadata()
   {
      return searchableMessageMetadata.values();
   }
   
   public SortedSet<ProcessingStep> getProcessingSteps()
   {
      return processingSteps;
   }

   /**
    * Puts the value only when it is not null, empty or blank, so callers see a missing key rather
    * than a blank one.
    */
   private void add(String metadataName, Message message, TreeMap<String, String> sortedMetadata)
   {
      String value = message.getMetadata(metadataName);
      if (!StringUtil.isNullEmptyOrBlank(value))
      {
         sortedMetadata.put(metadataName, value);
      }
   }

   /**
    * Builds the list of message state metadata for appropriate output, loading the message
    * again from the database.
    *
    * @return a list of metadata maps, one for each state of the message
    */
   public LinkedList<HashMap<String, String>> getMessageStatesMetadata()
   {
      LinkedList<HashMap<String, String>> results = new LinkedList<HashMap<String, String>>();
      // A new EntityManager for this call only; the finally block closes it even if loading or
      // reading throws.
      EntityManager entityManager = PersistenceUtil.createEntityManager();
      try
      {
         // The OID was stored by the superclass as a string. Long.decode turns it back into a
         // number and throws NumberFormatException if it is not numeric.
         Message message = entityManager.find(Message.class, Long.decode(fields.get(OID)));
         LinkedList<MessageState> states = message.getAllStates();
         for (MessageState state : states)
         {
            HashMap<String, String> stateMetadata = new HashMap<String, String>();
            // The map is added before it is filled. The list holds the same reference, so the puts
            // below still show in the results.
            results.add(stateMetadata);

            stateMetadata.put("message.state.type", state.getType());
            // Transition time as epoch milliseconds in text form.
            stateMetadata.put("message.state.time", Long.toString(state.getTransitionTime().getTime()));
            addIfExists(stateMetadata, "message.state.backupFilename", state.getBackupFilename());

            if (state.getCurrentExchangePoint() != null)
            {
               addIfExists(stateMetadata, "message.state.exchangePointId", state.getCurrentExchangePoint().getIdAsString());
            }
            // Stored for every state, unlike the optional entries written through addIfExists.
            stateMetadata.put("message.state.isFinal", Boolean.toString(state.isFinal()));
            stateMetadata.put("message.state.contentSize", Long.toString(state.getMessageContentSize()));

            // Separate from the ProducedMessageState check below, so a state that is both types
            // gets both sets of entries.
            if (state instanceof PackagingMessageState)
            {
               PackagingMessageState packState = (PackagingMessageState) state;
               stateMetadata.put("message.state.signed", Boolean.toString(packState.isSigned()));
               stateMetadata.put("message.state.encrypted", Boolean.toString(packState.isEncrypted()));
               stateMetadata.put("message.state.compressed", Boolean.toString(packState.isCompressed()));
               addIfExists(stateMetadata, "message.state.encryptionAlgorithm", packState.getEncryptionAlgorithm());
               // Always written, even when the strength is zero.
               stateMetadata.put("message.state.encryptionStrength", Integer.toString(packState.getEncryptionStrength()));
               addIfExists(stateMetadata, "message.state.encryptionCert", packState.getEncryptionCertificateId());
               addIfExists(stateMetadata, "message.state.signingCert", packState.getSigningCertificateId());
               addIfExists(stateMetadata, "message.state.signingPublicKey", packState.getSigningPublicKeyId());
               addIfExists(stateMetadata, "message.state.encryptionPublicKey", packState.getEncryptionPublicKeyId());
               addIfExists(stateMetadata, "message.state.digestAlgorithm", packState.getDigestAlgorithm());
               addIfExists(stateMetadata, "message.state.messagingProtocol", packState.getMessagingProtocol());
               addIfExists(stateMetadata, "message.state.messagingProtocolVersion", packState.getMessagingProtocolVersion());
            }
            if (state instanceof ProducedMessageState)
            {
               ProducedMessageState producedState = (ProducedMessageState) state;
               // Stored as text, for example "2" with a maximum of "5".
               stateMetadata.put("message.state.sendAttempt", Integer.toString(producedState.getSendAttempt()));
               stateMetadata.put("message.state.maxSendAttempts", Integer.toString(producedState.getMaxSendAttempts()));
            }
         }
      }
      finally
      {
         entityManager.close();
      }
      return results;
   }

   /**
    * Skips null, empty or blank values, so each optional key in a state map is either present with
    * text or absent.
    */
   private void addIfExists(HashMap<String, String> stateMetadata, String metadataName, String metadataValue)
   {
      if (!StringUtil.isNullEmptyOrBlank(metadataValue))
      {
         stateMetadata.put(metadataName, metadataValue);
      }
   }

}
