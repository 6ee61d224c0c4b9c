/*
 * Builds display values for a message tracker from stored messages: status and type resource keys,
 * direction, party types, message ids, related message oids, backup file paths, searchable
 * metadata and a sorted set of processing steps. Every method is static and reads a message's
 * state history, metadata and related messages, with database lookups going through
 * PersistenceUtil.currentEntityManager(). getProcessingSteps is the central routine: it first
 * scans the state list to find the origination and unpackaging states, then adds steps from
 * per-state factories loaded by name, from a second pass over the states, from receipts and from a
 * protocol message's source. Helpers such as getProtocolMessageOidsAsStrings and
 * getProtocolSrcMessagePackagedState serve both that routine and the public accessors.
 */
package com.elronor.tradingengine.messaging.tracker;

import com.dalrolia.collaboration.certexchange.messaging.CertExchangeMessageCreatedState;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.AggregatedMessageState;
import com.elronor.collaboration.ChildMessageState;
import com.elronor.collaboration.ConsumedMessageState;
import com.elronor.collaboration.ConsumingMessageState;
import com.elronor.collaboration.DeliveredMessageState;
import com.elronor.collaboration.HeldForPickupMessageState;
import com.elronor.collaboration.IgnoredMessageState;
import com.elronor.collaboration.InterruptedMessageState;
import com.elronor.collaboration.JoinedMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageEvent;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.MetadataMap;
import com.elronor.collaboration.NewMessageState;
import com.elronor.collaboration.OriginalResubmittedMessageState;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ProducedMessageState;
import com.elronor.collaboration.ProtocolMsgCreatedState;
import com.elronor.collaboration.RejectedMessageState;
import com.elronor.collaboration.ReroutedMessageState;
import com.elronor.collaboration.ResubmittedMessageState;
import com.elronor.collaboration.ResubmittingMessageState;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.WebFormSubmittedMessageState;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.rm.InboundSequence;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStep;
import com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStepFactory;
import com.elronor.tradingengine.messaging.tracker.processingsteps.TriggeredPullProcessingStateStepFactory;
import com.elronor.tradingengine.messaging.tracker.processingsteps.TriggeringPullProcessingStateStepFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Static helpers layered on MessageHelper, whose inherited lookups (receipts, reference oids,
 * snapshots, joined-into oid) are used here; the protected constructor limits instantiation to
 * subclasses and the package.
 */
public class TrackerMessageHelper extends MessageHelper {
   private static final Logger logger = Logger.getLogger(TrackerMessageHelper.class);

   protected TrackerMessageHelper() {

   }

   /**
    * Loads the message by primary key from the current entity manager and returns every field
    * TrackerMessage exposes; find returns null for an unknown oid, and that result goes straight
    * into the TrackerMessage constructor.
    */
   public static HashMap getMessageDetailsMetadata(long oid) {
      EntityManager dsm = PersistenceUtil.currentEntityManager();
      Message message = dsm.find(Message.class, oid);
      TrackerMessage tMessage = new TrackerMessage(message);
      return tMessage.getAllFields();
   }

   /**
    * Maps the current state to a status resource key. Order matters: rejection wins over
    * everything, then a few final state types, then the non-final chain. A final state whose type
    * is not named in the first block is not answered there and falls through to the chain below,
    * usually ending as inProcess.
    */
   static String getStatus(Message message) {
      MessageState currentState = message.getCurrentState();
      String currentStateType = message.getCurrentStateType();
      if(message.isRejected()) {
         return "transaction.status.failed";
      } else if(currentState.isFinal()) {
         if("Resubmitting".equals(currentStateType)) {
            return "transaction.status.resubmitting";
         } else if("Ignored".equals(currentStateType)) {
            return "transaction.status.ignored";
         } else if("OriginalResubmitted".equals(currentStateType)) {
            return "transaction.status.resubmitted.original";
         } else {
            if("Delivered".equals(currentStateType)) {
               // The AS4 split check runs before the edisplitter check and is the only split
               // variant that looks at the response. Example: a final Delivered message with
               // AS4.SplitterAction "Split" and a negative response gives
               // payloadSplit.negativeResponse, while edisplitter "parent" gives payloadSplit
               // whatever the response.
               if("Split".equals(message.getMetadata("AS4.SplitterAction"))) {
                  return !((DeliveredMessageState)currentState).isPositiveResponse()?"transaction.status.payloadSplit.negativeResponse":"transaction.status.payloadSplit";
               }

               if("parent".equals(message.getMetadata("edisplitter"))) {
                  return "transaction.status.payloadSplit";
               }

               // Plain deliveries split only on whether the delivered state recorded a positive
               // response.
               if(!((DeliveredMessageState)currentState).isPositiveResponse()) {
                  return "transaction.status.delivered.negativeResponse";
               }

               return "transaction.status.delivered";
            }
         }
      }

      if("Consuming".equals(currentStateType)) {
         return "transaction.status.consuming";
      } else if("Producing".equals(currentStateType)) {
         return "transaction.status.producing";
      } else if("Interrupted".equals(currentStateType)) {
         return "transaction.status.interrupted";
      } else if("Resubmitted".equals(currentStateType)) {
         return "transaction.status.resubmitted";
      } else if("Produced".equals(currentStateType) && message.getCurrentPackagingState() != null && message.getCurrentPackagingState().isReceiptRequested()) {
         return "transaction.status.waitingOnReceipt";
      } else if("QueuedProduction".equals(currentStateType)) {
         return "transaction.status.scheduledProduction";
      } else if("WaitingProcessing".equals(currentStateType)) {
         return "transaction.status.waitingProcessing";
      } else if("HeldForPickup".equals(currentStateType)) {
         return "transaction.status.heldForPickup";
      } else {
         // Only the two pull-wait type names give waitForPull; any other unmatched type, including
         // unknown final ones, reads as inProcess.
         return !"PullWaitProcessingState".equals(currentStateType) && !"ChildPullWaitProcessingState".equals(currentStateType)?"transaction.status.inProcess":"transaction.status.waitForPull";
      }
   }

   /**
    * Maps the numeric message type to a resource key; only codes 1, 2 and 4 are known, and 4 is
    * the code this class also tests for protocol messages elsewhere.
    */
   static String getType(Message message) {
      switch(message.getType()) {
      case 1:
         return "message.type.payload";
      case 2:
         return "message.type.receipt";
      case 4:
         return "message.type.protocol";
      default:
         return "message.type.unknown";
      }
   }

   public static String getDirection(Message message) {
      // The raw direction string is translated through the shared TrackerConstants mapping.
      return TrackerConstants.directionMapping.get(message.getDirection());
   }

   /**
    * Turns the inherited non-receipt reference oids into decimal strings; because the result is a
    * HashSet, input order is lost and equal oids appear once.
    */
   public static HashSet<String> getNonReceiptReferenceOidsAsStrings(Message message) {
      HashSet<String> nonReceiptReferenceOidsAsStrings = new HashSet();
      Iterator iterator = getNonReceiptReferenceOids(message).iterator();

      while(iterator.hasNext()) {
         Long oid = (Long)iterator.next();
         nonReceiptReferenceOidsAsStrings.add(oid.toString());
      }

      return nonReceiptReferenceOidsAsStrings;
   }

   /**
    * Returns detached MessageEvent objects built from the timestamp, type, level and extended
    * content of each stored event, so callers work on new instances rather than the message's own
    * list entries.
    */
   public static List<MessageEvent> getEventCopies(Message message) {
      List<MessageEvent> events = message.getEvents();
      if(events != null && !events.isEmpty()) {
         List<MessageEvent> persistedEvents = events;
         events = new ArrayList(persistedEvents.size());
         Iterator iterator = persistedEvents.iterator();

         while(iterator.hasNext()) {
            MessageEvent persistedEvent = (MessageEvent)iterator.next();
            events.add(new MessageEvent(persistedEvent.getTimestamp(), persistedEvent.getEventType(), persistedEvent.getEventLevel(), persistedEvent.getExtendedContent()));
         }
      } else {
         // With a null or empty event list the events come from snapshots instead, returned
         // without copying.
         events = getEventsFromSnapshots(message);
      }

      return events;
   }

   /**
    * Collects every step into a TreeSet, so the final order comes from ProcessingStep's own
    * ordering and any two steps that compare as equal keep only the first one added. Origination
    * steps go in first, then factory steps, then steps from a type-by-type pass, then receipts,
    * then the protocol delivery step; the resubmitting case recurses into the resubmitted message.
    */
   public static SortedSet<ProcessingStep> getProcessingSteps(Message message) {
      SortedSet<ProcessingStep> steps = new TreeSet();
      String isMdnMetadata = message.getMetadata("ediint.IsMDN");
      // Boolean.valueOf is case-insensitive: "TRUE" gives true, while "yes" or a blank value gives
      // false.
      boolean isMdn = !StringUtil.isNullEmptyOrBlank(isMdnMetadata) && Boolean.valueOf(isMdnMetadata).booleanValue();
      // Computed once because both the inbound created-from-protocol-messages origination and the
      // outbound protocolMessagesCreated step need it.
      List<String> protocolMessagesOids = getProtocolMessageOidsAsStrings(message);
      List<MessageState> states = message.getAllStates();
      MessageState originationState = null;
      PackagingMessageState unpackagedState = null;
      MessageState newState = null;
      MessageState childState = null;
      MessageState protocolMsgState = null;
      Iterator stateIterator = states.iterator();

      // The scan stops as soon as both an origination and an unpackaged state are found, so later
      // states are never examined. Example: if Consumed and UnpackagedRequest are the first two
      // states, a Child state after them leaves childState null. When a kind repeats before the
      // stop, the last one seen wins.
      while(stateIterator.hasNext() && (originationState == null || unpackagedState == null)) {
         MessageState state = (MessageState)stateIterator.next();
         // Consumed, web-form-submitted and cert-exchange-created states all count as the
         // origination state.
         if(!(state instanceof ConsumedMessageState) && !(state instanceof WebFormSubmittedMessageState) && !(state instanceof CertExchangeMessageCreatedState)) {
            if(state instanceof UnpackagedMessageState) {
               unpackagedState = (UnpackagedMessageState)state;
            } else if(state instanceof ChildMessageState) {
               childState = state;
            } else if(state instanceof NewMessageState) {
               newState = state;
            } else if(state instanceof ProtocolMsgCreatedState) {
               protocolMsgState = state;
            }
         } else {
            originationState = state;
         }
      }

      // Without an origination state at most one origination step is added, from the first
      // matching case: child, protocol-created, rerouted reference, then inbound assembly from
      // protocol messages. If none match, the message gets no origination step.
      if(originationState == null) {
         ProcessingStep step;
         if(childState != null) {
            step = new ProcessingStep("message.processingStep.origination.child", childState, unpackagedState, message);
            steps.add(step);
         } else if(protocolMsgState != null) {
            step = new ProcessingStep("message.processingStep.origination.protocol", protocolMsgState, unpackagedState, message);
            steps.add(step);
         } else if(!message.isReceipt() && wasReferencedMessageRerouted(message)) {
            // newState stays null when no NewMessageState was seen before the scan ended; it is
            // passed on as is.
            step = new ProcessingStep("message.processingStep.origination.reroute", newState, unpackagedState, message);
            steps.add(step);
         } else if(!protocolMessagesOids.isEmpty() && "Inbound".equals(message.getDirection()) && unpackagedState != null) {
            step = new ProcessingStep("message.processingStep.createdFromProtocolMsgs", unpackagedState, unpackagedState, message);
            step.setHasProtocolMessages(true);
            step.setLinkedProtocolMessageOids(protocolMessagesOids);
            step.setShowCompressed(true);
            step.setShowReceiptRequest(true);
            step.setReceipt(false);
            step.setShowEncrypted(false);
            step.setShowSigned(false);
            step.setShowUsernameToken(false);
            steps.add(step);
         }
      } else {
         ProcessingStep step;
         // An inbound user message answering a pull request gets an extra triggered-pull step
         // pointing at the pull request's oid, alongside the normal origination step.
         if(!message.isReceipt() && message.getRefToMessage() != null && "ebXML.PullRequest".equals(message.getRefToMessage().getMetadata("ebXML.SignalType")) && "Inbound".equals(message.getDirection())) {
            TriggeredPullProcessingStateStepFactory stepFactory = new TriggeredPullProcessingStateStepFactory();
            step = stepFactory.createStep(originationState, null, null, message);
            step.setField(ProcessingStep.LINKED_MESSAGE_OID, message.getRefToMessage().getObjectIdAsString());
            steps.add(step);
         }

         step = new ProcessingStep("message.processingStep.origination", originationState, unpackagedState, message);
         step.setReceipt(isMdn);
         steps.add(step);
         // A child state found next to an origination state yields a second origination step, not
         // a replacement.
         if(childState != null) {
            step = new ProcessingStep("message.processingStep.origination.child", childState, unpackagedState, message);
            steps.add(step);
         }
      }

      // Each state type may have a matching step factory class; states without one are skipped.
      Iterator factoryStateIterator = states.iterator();

      while(factoryStateIterator.hasNext()) {
         MessageState state = (MessageState)factoryStateIterator.next();

         // Example: a state whose getType() is "Delivered" makes this look for the class
         // DeliveredStepFactory in the processingsteps package.
         String factoryClassName = "com.elronor.tradingengine.messaging.tracker.processingsteps." + state.getType() + "StepFactory";

         try {
            // Loading uses the thread's context class loader, and Class.newInstance needs an
            // accessible no-argument constructor; a factory returning null adds nothing.
            Class<?> builderClass = Thread.currentThread().getContextClassLoader().loadClass(factoryClassName);
            ProcessingStepFactory factory = (ProcessingStepFactory)builderClass.newInstance();
            ProcessingStep step = factory.createStep(state, originationState, unpackagedState, message);
            if(step != null) {
               steps.add(step);
            }
         } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            if(logger.isDebugEnabled()) {
               logger.debug("Unable to process: " + state.getType() + " , most likely no factory was available");
            }
         }
      }

      // packagedState advances as the pass meets each Packaged state, so later steps get the
      // latest packaging state before them in the list and states before any Packaged state get
      // null.
      PackagingMessageState packagedState = null;
      Iterator iterator = states.iterator();

      while(iterator.hasNext()) {
         MessageState state = (MessageState)iterator.next();
         ProcessingStep step;
         ProcessingStep currentStep;
         if(state instanceof ProducedMessageState) {
            step = new ProcessingStep("message.processingStep.delivery", state, packagedState, message);
            step.setReceipt(isMdn);
            steps.add(step);
            // When the Produced state recorded no exchange point, a stub built from its transport
            // type and the message's production URL stands in so the step can still show where the
            // message went.
            if(state.getCurrentExchangePoint() == null) {
               ExchangePoint expt = new ExchangePointStub(((ProducedMessageState)state).getTransportType());
               expt.setUrl(message.getProductionUrl());
               step.setExchangePointInfo(expt);
            }

            // An outbound pull request linked to a user message gets a triggering-pull step naming
            // that message. Long.valueOf throws NumberFormatException if the metadata is not a
            // number, and an unknown oid or a linked receipt adds no step.
            if(!message.isReceipt() && "ebXML.PullRequest".equals(message.getMetadata("ebXML.SignalType")) && message.getMetadata("LinkedUserMessageOID") != null && "Outbound".equals(message.getDirection())) {
               Message linkedMessage = PersistenceUtil.currentEntityManager().find(Message.class, Long.valueOf(message.getMetadata("LinkedUserMessageOID")));
               if(linkedMessage != null && !linkedMessage.isReceipt()) {
                  TriggeringPullProcessingStateStepFactory stepFactory = new TriggeringPullProcessingStateStepFactory();
                  currentStep = stepFactory.createStep(state, null, null, message);
                  currentStep.setField(ProcessingStep.LINKED_MESSAGE_OID, message.getMetadata("LinkedUserMessageOID"));
                  steps.add(currentStep);
               }
            }
         } else if(state instanceof PackagedMessageState) {
            packagedState = (PackagedMessageState)state;
            // Outbound messages that produced protocol messages list their oids at the Packaged
            // step, with every security and packaging flag hidden.
            if(!protocolMessagesOids.isEmpty() && "Outbound".equals(message.getDirection())) {
               step = new ProcessingStep("message.processingStep.protocolMessagesCreated", state, packagedState, message);
               step.setHasProtocolMessages(true);
               step.setLinkedProtocolMessageOids(protocolMessagesOids);
               step.setReceipt(false);
               step.setShowReceiptRequest(false);
               step.setShowEncrypted(false);
               step.setShowReceiptRequest(false);
               step.setShowSigned(false);
               step.setShowUsernameToken(false);
               step.setShowCompressed(false);
               steps.add(step);
            }
         } else if(state instanceof RejectedMessageState) {
            step = new ProcessingStep("message.processingStep.rejected", state, packagedState, message);
            step.setReceipt(isMdn);
            steps.add(step);
         } else if(state instanceof ParentMessageState) {
            // Parent, aggregated and joined steps all use the same settings: the MDN flag kept and
            // compression, encryption, receipt-request, signing and username-token details hidden.
            step = new ProcessingStep("message.processingStep.parent", state, packagedState, message);
            step.setReceipt(isMdn);
            step.setShowCompressed(false);
            step.setShowEncrypted(false);
            step.setShowReceiptRequest(false);
            step.setShowSigned(false);
            step.setShowUsernameToken(false);
            steps.add(step);
         } else if(state instanceof AggregatedMessageState) {
            step = new ProcessingStep("message.processingStep.aggregated", state, packagedState, message);
            step.setReceipt(isMdn);
            step.setShowCompressed(false);
            step.setShowEncrypted(false);
            step.setShowReceiptRequest(false);
            step.setShowSigned(false);
            step.setShowUsernameToken(false);
            steps.add(step);
         } else if(state instanceof JoinedMessageState) {
            step = new ProcessingStep("message.processingStep.joined", state, packagedState, message);
            step.setReceipt(isMdn);
            step.setShowCompressed(false);
            step.setShowEncrypted(false);
            step.setShowReceiptRequest(false);
            step.setShowSigned(false);
            step.setShowUsernameToken(false);
            steps.add(step);
         } else if(state instanceof ReroutedMessageState) {
            step = new ProcessingStep("message.processingStep.rerouted", state, packagedState, message);
            step.setReceipt(isMdn);
            steps.add(step);
         } else if(state instanceof ResubmittingMessageState) {
            // The resubmitting step is attributed to the new message, and that message's full step
            // set is merged in minus its own resubmitted and resubmitted.original steps. A missing
            // resubmitted message adds nothing.
            Message resubmittedMessage = ((ResubmittingMessageState)state).getResubmittedMessage();
            if(resubmittedMessage != null) {
               currentStep = new ProcessingStep("message.processingStep.resubmitting", state, null, resubmittedMessage);
               currentStep.setReceipt(isMdn);
               steps.add(currentStep);
               Set<ProcessingStep> relatedSteps = getProcessingSteps(resubmittedMessage);
               Iterator relatedStepIterator = relatedSteps.iterator();

               while(relatedStepIterator.hasNext()) {
                  ProcessingStep relatedStep = (ProcessingStep)relatedStepIterator.next();
                  if(relatedStep.get(ProcessingStep.TYPE).equals("message.processingStep.resubmitted") || relatedStep.get(ProcessingStep.TYPE).equals("message.processingStep.resubmitted.original")) {
                     relatedStepIterator.remove();
                  }
               }

               steps.addAll(relatedSteps);
            }
         } else if(state instanceof ResubmittedMessageState) {
            // The resubmitted step is attributed to the message that did the resubmitting; it is
            // skipped when that message is null.
            Message resubmittingMessage = ((ResubmittedMessageState)state).getResubmittingMessage();
            if(resubmittingMessage != null) {
               step = new ProcessingStep("message.processingStep.resubmitted", state, null, resubmittingMessage);
               step.setReceipt(isMdn);
               steps.add(step);
            }
         } else if(state instanceof OriginalResubmittedMessageState) {
            step = new ProcessingStep("message.processingStep.resubmitted.original", state, null, message);
            steps.add(step);
         } else if(state instanceof IgnoredMessageState) {
            step = new ProcessingStep("message.processingStep.ignored", state, packagedState, message);
            step.setReceipt(isMdn);
            steps.add(step);
         } else if(state instanceof InterruptedMessageState) {
            // Interruptions without a recorded reason produce no step.
            if(((InterruptedMessageState)state).getReason() != null) {
               step = new ProcessingStep("message.processingStep.interrupted", state, null, message);
               steps.add(step);
            }
         } else if(state instanceof HeldForPickupMessageState) {
            step = new ProcessingStep("message.processingStep.heldForPickup", state, null, message);
            steps.add(step);
         } else if(state instanceof ConsumingMessageState && originationState == null) {
            step = new ProcessingStep("message.processingStep.consuming", state, null, message);
            steps.add(step);
         }
      }

      // Receipts come from the inherited getReceipts, and a null result is tolerated. A receipt
      // holding a Consumed state counts as received by this side; otherwise it counts as sent, and
      // only sent receipts with a Produced state add a step.
      Collection<Message> receipts = getReceipts(message);
      if(receipts != null) {
         Iterator receiptIterator = receipts.iterator();

         while(receiptIterator.hasNext()) {
            Message aReceipt = (Message)receiptIterator.next();
            MessageState consumed = aReceipt.getState("Consumed");
            String stepType;
            ProcessingStep step;
            if(consumed != null) {
               stepType = "message.processingStep.receipt.received";
               // Any response other than the positive key, null included, turns the step into its
               // negative variant.
               if(!"message.receiptResponse.okeydokey".equals(getReceiptResponse(aReceipt))) {
                  stepType = "message.processingStep.negativeReceipt.received";
               }

               MessageState deliveredMessageState = aReceipt.getState("Delivered");
               // When the receipt has a Delivered state with a transition time, that time goes to
               // the five-argument constructor; otherwise the four-argument form is used.
               if(deliveredMessageState != null && deliveredMessageState.getTransitionTime() != null) {
                  step = new ProcessingStep(stepType, consumed, deliveredMessageState.getTransitionTime(), (PackagingMessageState)aReceipt.getState("UnpackagedReceipt"), aReceipt);
               } else {
                  step = new ProcessingStep(stepType, consumed, (PackagingMessageState)aReceipt.getState("UnpackagedReceipt"), aReceipt);
               }

               step.setReceipt(true);
               steps.add(step);
            } else {
               stepType = "message.processingStep.receipt.sent";
               if(!"message.receiptResponse.okeydokey".equals(getReceiptResponse(aReceipt))) {
                  stepType = "message.processingStep.negativeReceipt.sent";
               }

               ProducedMessageState producedState = (ProducedMessageState)aReceipt.getState("Produced");
               if(producedState != null) {
                  step = new ProcessingStep(stepType, producedState, (PackagingMessageState)aReceipt.getState("Packaged"), aReceipt);
                  step.setReceipt(true);
                  steps.add(step);
                  if(producedState.getCurrentExchangePoint() == null) {
                     ExchangePoint expt = new ExchangePointStub(producedState.getTransportType());
                     // The stub takes the original message's production URL, not the receipt's.
                     expt.setUrl(message.getProductionUrl());
                     step.setExchangePointInfo(expt);
                  }
               }
            }
         }
      }

      // Inbound protocol messages that are not pull requests get a protocol delivery step tied to
      // the assembled source message's UnpackagedRequest state and its transition time; no source
      // means no step.
      if(message.getType() == 4 && "Inbound".equals(message.getDirection()) && !"ebXML.PullRequest".equals(message.getMetadata("ebXML.SignalType"))) {
         UnpackagedMessageState sourcePackagedState = getProtocolSrcMessagePackagedState(message);
         if(sourcePackagedState != null) {
            ProcessingStep step = new ProcessingStep("message.processingStep.delivery.protocol", message.getCurrentPackagingState(), sourcePackagedState.getTransitionTime(), sourcePackagedState, message);
            steps.add(step);
         }
      }

      return steps;
   }

   /**
    * Gathers custom metadata first and then the standard names. HashMap.put replaces on a clash,
    * so a standard entry overrides a custom one with the same name. The SyncReply removal for
    * receipts runs before the standard names are added, so it only affects the custom entry.
    */
   public static HashMap<String, Metadata> getSearchableMessageMetadata(Message message) {
      HashMap<String, Metadata> searchableMessageMetadata = new HashMap();
      Iterator customMetadataIterator = message.getCustomDataMap().values().iterator();

      Metadata metadata;
      while(customMetadataIterator.hasNext()) {
         metadata = (Metadata)customMetadataIterator.next();
         addMetadata(searchableMessageMetadata, metadata);
      }

      if(searchableMessageMetadata.containsKey("SyncReply") && message.isReceipt()) {
         searchableMessageMetadata.remove("SyncReply");
      }

      MetadataMap allMetadata = message.getMetadataMap();

      for(String metadataName : TrackerConstants.standardMetadataNames) {
         metadata = allMetadata.get(metadataName);
         addMetadata(searchableMessageMetadata, metadata);
      }

      return searchableMessageMetadata;
   }

   /**
    * Skips null entries, blank names or values and UserAnnotation, and keeps only names
    * TrackerColumnsDefaults marks as displayable; the kept entry is stored under its name as a
    * TrackerMetadata.
    */
   private static void addMetadata(Map<String, Metadata> results, Metadata metadata) {
      if(metadata != null && !StringUtil.isNullEmptyOrBlank(metadata.getName()) && !"UserAnnotation".equals(metadata.getName()) && !StringUtil.isNullEmptyOrBlank(metadata.getValue())) {
         TrackerColumnsDefaults tracker = TrackerColumnsDefaults.getInstance();
         if(tracker.isMetadataUiDisplayable(metadata.getName())) {
            results.put(metadata.getName(), TrackerMetadata.build(metadata));
         }
      }

   }

   /**
    * Resolves the sender through the same null-tolerant classification as the receiver.
    */
   public static String getSenderPartyType(Message message) {
      Party party = message.getSenderParty();
      return getPartyType(party);
   }

   public static String getReceiverPartyType(Message message) {
      Party party = message.getReceiverParty();
      return getPartyType(party);
   }

   /**
    * Returns the path with backslashes turned into forward slashes when it is non-blank and exists
    * on disk, else null. Example: "data\\in\\a.bin" becomes "data/in/a.bin" if that file exists;
    * the existence check uses the unconverted string.
    */
   public static String verifyBackupPath(String backupPath) {
      return !StringUtil.isNullEmptyOrBlank(backupPath) && (new File(backupPath)).exists()?backupPath.replace('\\', '/'):null;
   }

   /**
    * The local check comes before the broker check, so a party that is both reads as local; a null
    * party is unknown.
    */
   private static String getPartyType(Party party) {
      return party == null?"PARTY_TYPE_UNKNOWN":(party.isLocal()?"PARTY_TYPE_LOCAL":(party.isBroker()?"PARTY_TYPE_BROKER":"PARTY_TYPE_REMOTE"));
   }

   /**
    * Lists child oids from the Parent state, in the order getChildren returns them; without a
    * Parent state the list is empty.
    */
   public static Collection<String> getChildMessageOidsAsStrings(Message message) {
      List<String> childMessageOids = new LinkedList();
      ParentMessageState parentState = (ParentMessageState)message.getState("Parent");
      if(parentState != null) {
         List<Message> childMessages = parentState.getChildren();
         Iterator iterator = childMessages.iterator();

         while(iterator.hasNext()) {
            Message childMessage = (Message)iterator.next();
            childMessageOids.add(childMessage.getIdentity().getObjectId().toString());
         }
      }

      return childMessageOids;
   }

   /**
    * Same pattern as the child list, reading members of the Aggregated state.
    */
   public static Collection<String> getContributingMessageOidsAsStrings(Message message) {
      List<String> contributingMessageOids = new LinkedList();
      AggregatedMessageState aggregatedState = (AggregatedMessageState)message.getState("Aggregated");
      if(aggregatedState != null) {
         List<Message> subMessages = aggregatedState.getMembers();
         Iterator iterator = subMessages.iterator();

         while(iterator.hasNext()) {
            Message subMessage = (Message)iterator.next();
            contributingMessageOids.add(subMessage.getIdentity().getObjectId().toString());
         }
      }

      return contributingMessageOids;
   }

   /**
    * Returns null when the inherited lookup finds no joined-into message.
    */
   public static String getJoinedIntoMessageOidAsString(Message message) {
      Long joinedIntoMessageOid = getJoinedIntoMessageOid(message);
      return joinedIntoMessageOid == null?null:joinedIntoMessageOid.toString();
   }

   /**
    * Returns no protocol messages for protocol-type or child messages. Inbound messages read them
    * from the reliable-messaging inbound sequence named by GroupId metadata, with an empty list
    * when no sequence exists; outbound ones query type-4 messages whose refToMessage is this
    * message.
    */
   private static Collection<Message> getProtocolMessages(Message message) {
      if(message.getType() != 4 && !message.isChild()) {
         if("Inbound".equals(message.getDirection())) {
            InboundSequence inboundSequence = SequenceManager.getInboundSequence(message.getMetadata("GroupId"));
            if(inboundSequence != null) {
               List<SequenceMessage> sequenceMessages = SequenceManager.getSequenceMessages(inboundSequence, null, 3);
               List<Message> messages = new LinkedList();
               Iterator iterator = sequenceMessages.iterator();

               while(iterator.hasNext()) {
                  SequenceMessage sequence = (SequenceMessage)iterator.next();
                  messages.add(sequence.getMessage());
               }

               return messages;
            } else {
               return Collections.EMPTY_LIST;
            }
         } else {
            EntityManager manager = PersistenceUtil.currentEntityManager();
            LegacyQuery<Message> query = PersistenceUtil.createLegacyQuery(manager, Message.class);
            query.appendEQ("refToMessage", message);
            query.appendAnd();
            query.appendEQ("type", Integer.valueOf(4));
            return query.execute(true);
         }
      } else {
         return Collections.EMPTY_LIST;
      }
   }

   /**
    * Follows the AS4.AssembledMsgCoreId metadata to the assembled message and returns its
    * UnpackagedRequest state; null when the metadata is absent, no message matches or it has no
    * such state.
    */
   public static UnpackagedMessageState getProtocolSrcMessagePackagedState(Message protocolMessage) {
      String assembledMessageCoreId = protocolMessage.getMetadata("AS4.AssembledMsgCoreId");
      if(assembledMessageCoreId == null) {
         return null;
      } else {
         Message assembledMessage = Message.getInstanceCoreId(assembledMessageCoreId, false);
         return assembledMessage != null?(UnpackagedMessageState)assembledMessage.getState("UnpackagedRequest"):null;
      }
   }

   /**
    * Only type-4 messages that are not pull requests have a source: inbound ones through the
    * assembled message's unpacking state, outbound ones through refToMessage; all others return
    * null.
    */
   public static String getProtocolSourceMessageOid(Message protocolMessage) {
      String sourceMessageOid = null;
      if(protocolMessage.getType() == 4 && !"ebXML.PullRequest".equals(protocolMessage.getMetadata("ebXML.SignalType"))) {
         if("Inbound".equals(protocolMessage.getDirection())) {
            UnpackagedMessageState sourcePackagedState = getProtocolSrcMessagePackagedState(protocolMessage);
            if(sourcePackagedState != null && sourcePackagedState.getMessage() != null) {
               sourceMessageOid = sourcePackagedState.getMessage().getObjectIdAsString();
            }
         } else {
            sourceMessageOid = getRefToMessageOid(protocolMessage);
         }
      }

      return sourceMessageOid;
   }

   /**
    * Orders protocol message oids by fragment number using a TreeMap. Messages without a number
    * take a running counter 1, 2, 3 that can clash with explicit numbers, and a clash keeps only
    * the later put. Example: A without a number gets key 1, then B with FragmentNum "1" replaces
    * it, leaving [B].
    */
   public static List<String> getProtocolMessageOidsAsStrings(Message message) {
      TreeMap<Integer, String> protocolMessages = new TreeMap();
      int index = 0;
      Collection<Message> protocolMessageList = getProtocolMessages(message);
      Iterator protocolMessageIterator = protocolMessageList.iterator();

      while(protocolMessageIterator.hasNext()) {
         Message refMessage = (Message)protocolMessageIterator.next();
         // The pull-request test reads the outer message, not refMessage, so for a pull request
         // every entry is skipped and the list is empty.
         if(!"ebXML.PullRequest".equals(message.getMetadata("ebXML.SignalType"))) {
            String fragmentNum = refMessage.getMetadata("ebXML.FragmentNum");
            int i;
            if(StringUtil.isNullEmptyOrBlank(fragmentNum)) {
               ++index;
               i = index;
            } else {
               // Integer.parseInt throws NumberFormatException on a non-numeric fragment number,
               // and nothing here catches it.
               i = Integer.parseInt(fragmentNum);
            }

            int key = i;
            protocolMessages.put(Integer.valueOf(key), refMessage.getIdentity().getObjectId().toString());
         }
      }

      List<String> protocolMessageOids = new LinkedList();
      Iterator<Map.Entry<Integer, String>> entryIterator = protocolMessages.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry<Integer, String> entry = entryIterator.next();
         protocolMessageOids.add(entry.getValue());
      }

      return protocolMessageOids;
   }

   /**
    * Returns the Consumed backup as the message backup only when an unpacking state exists and its
    * protocol is not RAW. This is the exact opposite condition of getConsumedPayloadBackupPath, so
    * a given backup file is reported by at most one of the two.
    */
   public static String getConsumedMessageBackupPath(Message message) {
      String messageBackupPath = null;
      MessageState unpackaged = getUnpackagedState(message);
      if(unpackaged != null) {
         UnpackagedMessageState packState = (UnpackagedMessageState)unpackaged;
         if(!packState.getMessagingProtocol().equals("RAW")) {
            MessageState consumed = message.getState("Consumed");
            if(consumed != null) {
               messageBackupPath = consumed.getBackupFilename();
            }
         }
      }

      return verifyBackupPath(messageBackupPath);
   }

   /**
    * The Consumed backup counts as the payload when there is no unpacking state or its protocol is
    * RAW.
    */
   public static String getConsumedPayloadBackupPath(Message message) {
      String messageBackupPath = null;
      MessageState unpackaged = getUnpackagedState(message);
      MessageState produced;
      if(unpackaged == null) {
         produced = message.getState("Consumed");
         if(produced != null) {
            messageBackupPath = produced.getBackupFilename();
         }
      } else {
         UnpackagedMessageState packState = (UnpackagedMessageState)unpackaged;
         if(packState.getMessagingProtocol().equals("RAW")) {
            produced = message.getState("Consumed");
            if(produced != null) {
               messageBackupPath = produced.getBackupFilename();
            }
         }
      }

      return verifyBackupPath(messageBackupPath);
   }

   /**
    * Outbound counterpart of getConsumedMessageBackupPath: the Produced backup counts as the
    * message backup only when a Packaged state exists and its protocol is not RAW.
    */
   public static String getProducedMessageBackupPath(Message message) {
      String messageBackupPath = null;
      MessageState packaged = message.getState("Packaged");
      if(packaged != null) {
         PackagedMessageState packState = (PackagedMessageState)packaged;
         if(!packState.getMessagingProtocol().equals("RAW")) {
            MessageState consumed = message.getState("Produced");
            if(consumed != null) {
               messageBackupPath = consumed.getBackupFilename();
            }
         }
      }

      return verifyBackupPath(messageBackupPath);
   }

   /**
    * The Produced backup counts as the payload when there is no Packaged state or the protocol is
    * RAW, complementing getProducedMessageBackupPath.
    */
   public static String getProducedPayloadBackupPath(Message message) {
      String messageBackupPath = null;
      MessageState packaged = message.getState("Packaged");
      MessageState produced;
      if(packaged == null) {
         produced = message.getState("Produced");
         if(produced != null) {
            messageBackupPath = produced.getBackupFilename();
         }
      } else {
         PackagedMessageState packState = (PackagedMessageState)packaged;
         if(packState.getMessagingProtocol().equals("RAW")) {
            produced = message.getState("Produced");
            if(produced != null) {
               messageBackupPath = produced.getBackupFilename();
            }
         }
      }

      return verifyBackupPath(messageBackupPath);
   }

   /**
    * Null when the inherited getFirstReceipt finds no receipt.
    */
   public static String getFirstReceiptOid(Message message) {
      Message receipt = getFirstReceipt(message);
      return receipt == null?null:receipt.getIdentity().getObjectId().toString();
   }

   /**
    * Receipts are read from their UnpackagedReceipt state and all other messages from
    * UnpackagedRequest; the result may be null.
    */
   private static UnpackagedMessageState getUnpackagedState(Message message) {
      UnpackagedMessageState state;
      if(message.isReceipt()) {
         state = (UnpackagedMessageState)message.getState("UnpackagedReceipt");
      } else {
         state = (UnpackagedMessageState)message.getState("UnpackagedRequest");
      }

      return state;
   }

   /**
    * The receipt's origination time as a decimal long string, or null without a receipt.
    */
   public static String getReceiptOriginationDate(Message message) {
      Message receipt = getFirstReceipt(message);
      return receipt == null?null:Long.toString(receipt.getOriginationTime());
   }

   /**
    * Joins the received and sent message ids. Example: consumed "abc" and produced "xyz" give "abc
    * / xyz"; when only one is non-blank that one is returned; when the consumed id is blank the
    * produced id is returned as is, even if null or blank.
    */
   public static String getMessageId(Message message) {
      UnpackagedMessageState unpackagedState = getUnpackagedState(message);
      String consumedMessageId = unpackagedState == null?null:unpackagedState.getMessageId();
      PackagedMessageState packagedState = (PackagedMessageState)message.getState("Packaged");
      String producedMessageId = packagedState == null?null:packagedState.getMessageId();
      if(StringUtil.isNullEmptyOrBlank(consumedMessageId)) {
         return producedMessageId;
      } else {
         return StringUtil.isNullEmptyOrBlank(producedMessageId)?consumedMessageId:consumedMessageId + " / " + producedMessageId;
      }
   }

   /**
    * Boolean.parseBoolean is true only for "true" in any case; missing metadata gives false.
    */
   public static boolean isAS4AssembledMessage(Message message) {
      return Boolean.parseBoolean(message.getMetadata("IsAssembledMessage"));
   }

   /**
    * Uses the same test as getProtocolSourceMessageOid: type 4 and not a pull request.
    */
   public static boolean isAS4FragmentMessage(Message message) {
      return message.getType() == 4 && !"ebXML.PullRequest".equals(message.getMetadata("ebXML.SignalType"));
   }
}
