/*
 * Handles WS-RM SequenceAcknowledgement messages in both directions. processInMessage loops over
 * every acknowledgement part in the context. For each part it resolves the outbound sequence and
 * takes its cluster token. It then records the ack, merges and checks the acknowledged ranges, and
 * marks the covered messages delivered. Depending on what is still unacknowledged, it schedules
 * resends or a ReliableMessagingJob, and it creates a close message once 1..last are all
 * acknowledged. processOutMessage builds the outgoing acknowledgement from the inbound sequence's
 * received ranges, then fills in addressing and the envelope, and stamps the SOAP message id on
 * the stored sequence message.
 */
package com.elronor.webservices.protocols.ws2.axis2.handlers.processors;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ProtocolMsgCreatedState;
import com.elronor.collaboration.transport.rm.InboundSequence;
import com.elronor.collaboration.transport.rm.OutboundSequence;
import com.elronor.collaboration.transport.rm.ReliableMessagingJob;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.ExecuteActionTreeState;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.tradingengine.transport.system.resends.ResendTask;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.FaultManager;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.RMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;
import org.apache.sandesha2.RMMsgContext;
import org.apache.sandesha2.util.Range;
import org.apache.sandesha2.util.RangeString;
import org.apache.sandesha2.wsrm.Identifier;
import org.apache.sandesha2.wsrm.SequenceAcknowledgement;

/**
 * Handle SequenceAcknowledgement response.
 */
public class SequenceAcknowledgementProcessor implements IProcessor {
  private static Logger logger =
      Logger.getLogger(SequenceAcknowledgementProcessor.class);

  private static int attempt = 0;

  /*
   * (non-Javadoc)
   *
   * @see
   * com.elronor.webservices.protocols.ws2.axis2.handlers.processors
   * .IProcessor#processInMessage(org.apache.sandesha2.RMMsgContext)
   */
  @Override
  public void processInMessage(RMMsgContext context) throws AxisFault {
    // Collects faults across all acknowledgement parts so that one bad part does not stop the
    // rest. The first fault becomes the one thrown at the end, and each later fault adds its first
    // detail element to it.
    AxisFault fault = null;
    Message reqMessage =
        (Message) context.getMessageContext()
            .getProperty("ci.message");
    // The message type is always set to 4, but the type-4 metadata is only written when the same
    // context carries no CloseSequenceResponse.
    reqMessage.setType(4);
    if (context.getCloseSequenceResponse() == null) {
      reqMessage.setMetadata("rm.sequence.message.type",
          Integer.toString(4));
    }
    // Key and id metadata come from the first part that resolves to a known sequence; a part that
    // faults before that point leaves first still true for the next part.
    boolean first = true;
    Iterator<SequenceAcknowledgement> createSeqResponsePartItr =
        context.getSequenceAcknowledgements();
    while (createSeqResponsePartItr.hasNext()) {
      try {
        SequenceAcknowledgement createSeqResponsePart =
            createSeqResponsePartItr
                .next();
        String sequenceId =
            createSeqResponsePart.getIdentifier()
                .getIdentifier();
        OutboundSequence sequence =
            SequenceManager.getOutboundSequenceById(sequenceId);
        if (sequence == null) {
          if (logger.isDebugEnabled()) {
            logger
                .debug(
                    "Exit: SequenceProcessor::processReliableMessage, Unknown Sequence");
          }
          // This throw happens inside the loop's try, so it is caught below and merged rather than
          // ending the loop.
          throw FaultManager.createUnknownSequenceFault(context,
              sequenceId);
        }
        if (first && context.getCloseSequenceResponse() == null) {
          reqMessage.setMetadata("rm.sequence.key",
              sequence.getSequenceKey());
          reqMessage.setMetadata("rm.sequence.id",
              sequence.getSequenceId());
          first = false;
        }
        // The token is bound to the current entity manager's transaction. The sequence is
        // refreshed only after the token is held, so the status and ranges read below are read
        // while it is held.
        TokenManager.getInstance()
            .getToken(
                sequence.getSequenceKey(),
                new KodoTransactionHandle(PersistenceUtil
                    .currentEntityManager()));
        sequence.refresh();
        // persist the sequence message
        SequenceMessage ackSeqMsg =
            new SequenceMessage(sequence, reqMessage,
                context.getMessageId(),
                4);
        ackSeqMsg.persist();
        // The status is captured before this method changes it; it is only updated inside the
        // branch that tests this flag.
        boolean isWaitingSequenceAck =
            sequence.getStatus() == 2;
        // Server-completed ranges are the allowed set. Client-completed ranges start from the
        // stored value, or from an empty string when none is stored.
        RangeString serverCompletedRangesString =
            new RangeString(sequence.getServerCompletedMessages());
        // gather all the client completed ranges. We will have to compare the
        // completed ranges with server completed to find if the right messages
        // have been received.
        RangeString clientCompletedRangesString =
            new RangeString(
                sequence.getClientCompletedMessages() != null ? sequence
                    .getClientCompletedMessages() : "");
        // Incoming ranges are added to the stored ones, so acknowledgements are cumulative. For
        // example, stored 1-3 plus an incoming 5-6 gives 1-3 and 5-6.
        for (Range range : createSeqResponsePart
            .getAcknowledgementRanges()) {
          clientCompletedRangesString.addRange(range);
        }
        // Every acknowledged number must fall inside the server-completed ranges. With server 1-4
        // and an ack of 1-5, number 5 fails and an invalid-acknowledgement fault is thrown before
        // the merged ranges are stored.
        for (Long item : clientCompletedRangesString
            .getContainedElementsAsNumbersList()) {
          if (serverCompletedRangesString
              .isMessageNumberInRanges(item) == false) {
            if (logger.isDebugEnabled()) {
              logger
                  .debug(
                      "Exit: SequenceProcessor::processReliableMessage, Invalid Ack");
            }
            throw FaultManager.createInvalidAcknowledgmentFault(
                context, sequenceId);
          }
        }
        // The merged ranges are saved only after the whole set has passed the check above.
        sequence.setClientCompletedMessages(clientCompletedRangesString
            .toString());
        // get a list of the received ack of the messages
        List<Long> seqAckLongList =
            clientCompletedRangesString
                .getContainedElementsAsNumbersList();
        // Fetches the sequence's messages matching "Produced" and types 3 and 8. They are used
        // both for delivery marking and for resends below.
        List<SequenceMessage> waitingAckMessages =
            SequenceManager
                .getSequenceMessages(
                    sequence,
                    "Produced",
                    3,
                    8);
        for (SequenceMessage seqMsg : waitingAckMessages) {
          // A type-8 message is always marked delivered. Any other message is marked only when its
          // rm.sequence.message.number is in the acknowledged list.
          if ((seqMsg.getType() != 8)
              && !seqAckLongList.contains(Long.parseLong(seqMsg
                  .getMessage().getMetadata(
                      "rm.sequence.message.number")))) {
            continue;
          }
          Message msg = seqMsg.getMessage();
          try {
            // A failed state transition is logged and the loop moves on to the next message.
            Message.setDeliveredState(msg.getIdentity(),
                msg.getCoreId(),
                EventType.Messaging_Message_PayloadDelivered,
                reqMessage, true, true);
          } catch (IllegalStateTransitionException e) {
            logger.error(e);
          }
        }
        // if we have received an ack and we are waiting for ack (based on the
        // ackrequest)
        if (isWaitingSequenceAck) {
          // and this ack has messages we are awaiting then this sequence goes
          // to
          // ready state.
          RangeString actualWaitingForAckRangeString =
              new RangeString(
                  sequence.getWaitingAckForMessages() != null ? sequence
                      .getWaitingAckForMessages()
                      : "");
          // Subtracts everything acknowledged from the waiting set. For example, waiting 4-6 with
          // 1-5 acknowledged leaves [6], so status becomes 3 and message 6 is resent. An empty
          // result sets status 1, clears the waiting set and schedules the job.
          List<Long> waitingAckLongs =
              actualWaitingForAckRangeString
                  .getContainedElementsAsNumbersList();
          waitingAckLongs
              .removeAll(clientCompletedRangesString
                  .getContainedElementsAsNumbersList());
          if (waitingAckLongs.size() > 0) {
            sequence.setStatus(3);
            // messages we are still missing ack for. send them again.
            actualWaitingForAckRangeString = null;
            for (SequenceMessage unackedSeqMessage : waitingAckMessages) {
              if ((unackedSeqMessage.getType() != 8)
                  && waitingAckLongs
                      .contains(Long
                          .parseLong(unackedSeqMessage
                              .getMessage()
                              .getMetadata(
                                  "rm.sequence.message.number")))) {
                if (actualWaitingForAckRangeString == null) {
                  actualWaitingForAckRangeString =
                      new RangeString();
                }
                actualWaitingForAckRangeString.addRange(new Range(
                    Long.parseLong(unackedSeqMessage
                        .getMessage().getMetadata(
                            "rm.sequence.message.number"))));
                // send the message again
                ResendTask resendTask =
                    new ResendTask(unackedSeqMessage
                        .getMessage().getIdentity());
                resendTask.schedule();
              }
            }
            sequence.setWaitingAckForMessages(actualWaitingForAckRangeString == null ? null
                : actualWaitingForAckRangeString.toString());
          } else {
            sequence.setStatus(1);
            sequence.setWaitingAckForMessages(null);
            ReliableMessagingJob rmj =
                new ReliableMessagingJob(sequence, true);
            rmj.schedule();
          }
        }
        // if all message are acknowledged
        if ((sequence.getLastMessageNum() != 0)
            && clientCompletedRangesString.isRangeCompleted(new Range(
                1L, sequence.getLastMessageNum()))
            && SequenceManager.getSequenceMessages(sequence, null,
                5).isEmpty()) {
          // The close message swaps the incoming ack's sender and receiver party and routing ids
          // so it goes back to the peer. It is created and persisted before MessageHandlerJob runs
          // its action tree.
          Message closeSeqMessage = new Message(null);
          closeSeqMessage.setType(4);
          closeSeqMessage.setMetadata("rm.sequence.id",
              sequence.getSequenceId());
          closeSeqMessage.setMetadata("rm.sequence.key",
              sequence.getSequenceKey());
          closeSeqMessage.setMetadata(
              "rm.sequence.message.type", Integer
                  .toString(5));
          closeSeqMessage
              .setSenderPartyId(reqMessage.getReceiverPartyId());
          closeSeqMessage.setReceiverPartyId(reqMessage
              .getSenderPartyId());
          closeSeqMessage.setSenderRoutingId(reqMessage
              .getReceiverRoutingId());
          closeSeqMessage.setReceiverRoutingId(reqMessage
              .getSenderRoutingId());
          closeSeqMessage.transitionState(new ProtocolMsgCreatedState());
          closeSeqMessage.persist();
          MessageHandlerJob job = new MessageHandlerJob(closeSeqMessage);
          job.setNextState(new ExecuteActionTreeState());
          job.schedule();

          // Persisting this type-5 record makes the emptiness check above fail on later acks, so
          // each sequence gets at most one close message this way.
          SequenceMessage closeSeqMsg =
              new SequenceMessage(sequence, closeSeqMessage, null,
                  5);
          closeSeqMsg.persist();
        }
      } catch (AxisFault af) {
        logger.error(af);
        if (fault == null) {
          fault = af;
        } else {
          fault.getFaultDetailElement().addDetailEntry(
              af.getFaultDetailElement().getFirstElement());
        }
      }
    }
    // Thrown only after every part has been processed, so successful parts keep their updates.
    if (fault != null) {
      throw fault;
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.elronor.webservices.protocols.ws2.axis2.handlers.processors
   * .IProcessor#processOutMessage(org.apache.sandesha2.RMMsgContext)
   */
  @Override
  public void processOutMessage(RMMsgContext context) throws AxisFault {
    // Reads the message and sequence id from the context and takes the token on the sequence id
    // before building any parts.
    Message createSeqAckResponseMsg =
        (Message) context.getMessageContext()
            .getProperty("ci.message");
    String sequenceId =
        createSeqAckResponseMsg
            .getMetadata("rm.sequence.id");
    InboundSequence inboundSequence =
        SequenceManager.getInboundSequence(sequenceId);
    TokenManager.getInstance().getToken(
        sequenceId,
        new KodoTransactionHandle(PersistenceUtil
            .currentEntityManager()));
    // The identifier uses the fixed 200702 namespace constant, while the acknowledgement element
    // uses the context's RM namespace.
    Identifier identifier =
        new Identifier("http://docs.oasis-open.org/ws-rx/wsrm/200702");
    identifier.setIndentifer(sequenceId);
    SequenceAcknowledgement response =
        new SequenceAcknowledgement(context.getRMNamespaceValue(), false);
    ArrayList sequenceAcknowledgements = new ArrayList();
    sequenceAcknowledgements.add(response);
    response.setIdentifier(identifier);

    ArrayList ranges = null;
    // With nothing received, the range list is empty and AckNone is set instead of ranges.
    ranges =
        new ArrayList(Arrays.asList(new RangeString(inboundSequence
            .getReceivedMessages()).getRanges()));
    if (ranges.size() == 0) { // No ack
      response.setAckNone(true);
    } else {
      response.setAckRanges(ranges);
    }
    // A closed inbound sequence marks the acknowledgement as final.
    if (inboundSequence.isClosed()) {
      response.setAckFinal(true);
    }
    context.setSequenceAcknowledgements(sequenceAcknowledgements);

    // Addresses the ack with the inbound sequence's reply-to and to values, the WS-Addressing none
    // URI and the SequenceAcknowledgement action.
    RMUtil.fillInAddressing(context.getMessageContext(),
        inboundSequence.getReplyTo(), inboundSequence.getTo(),
        "http://www.w3.org/2005/08/addressing/none", null,
        "http://docs.oasis-open.org/ws-rx/wsrm/200702/SequenceAcknowledgement");
    // The envelope is built only after the acknowledgement parts and addressing are on the
    // context.
    context.addSOAPEnvelope();

    // Looks up the type-4 sequence message stored for this outgoing message and records the SOAP
    // message id on it.
    SequenceMessage seqMessage =
        SequenceManager
            .getSequenceMessage(inboundSequence,
                createSeqAckResponseMsg,
                4);
    seqMessage.setSoapMessageId(context.getMessageId());
  }
}
