/*
 * Handles WS-RM TerminateSequenceResponse messages. processInMessage resolves the outbound
 * sequence by id and faults if it is unknown. Under the token it records the response and marks
 * the sequence closed, returning the token in a finally block. It then sets an OK response code,
 * closes any connection, and either marks the stored terminate request delivered or treats the
 * response as a duplicate. processOutMessage builds a TerminateSequenceResponse plus a final
 * SequenceAcknowledgement over the inbound received ranges, fills in addressing, stamps the SOAP
 * id and builds the envelope.
 */
package com.elronor.webservices.protocols.ws2.axis2.handlers.processors;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.rm.InboundSequence;
import com.elronor.collaboration.transport.rm.OutboundSequence;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.FaultManager;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.RMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;
import org.apache.sandesha2.RMMsgContext;
import org.apache.sandesha2.util.RangeString;
import org.apache.sandesha2.wsrm.Identifier;
import org.apache.sandesha2.wsrm.SequenceAcknowledgement;
import org.apache.sandesha2.wsrm.TerminateSequenceResponse;

/**
 * Response to our sequence which states that this sequence has been terminated.
 */
public class TerminateSequenceResponseProcessor implements IProcessor {
  private static Logger logger = Logger
      .getLogger(TerminateSequenceResponseProcessor.class);

  /*
   * (non-Javadoc)
   *
   * @see
   * com.elronor.webservices.protocols.ws2.axis2.handlers.processors
   * .IProcessor#processInMessage(org.apache.sandesha2.RMMsgContext)
   */
  @Override
  public void processInMessage(RMMsgContext context) throws AxisFault {
    Message reqMessage =
        (Message) context.getMessageContext()
            .getProperty("ci.message");
    // The response is typed 4 and tagged as sequence message type 9 before the sequence lookup.
    reqMessage.setType(4);
    reqMessage.setMetadata("rm.sequence.message.type",
        Integer.toString(9));
    TerminateSequenceResponse terminateSeqResponsePart =
        context.getTerminateSequenceResponse();
    OutboundSequence sequence =
        SequenceManager.getOutboundSequenceById(terminateSeqResponsePart
            .getIdentifier().getIdentifier());
    if (sequence == null) {
      if (logger.isDebugEnabled()) {
        logger
            .debug("Exit: SequenceProcessor::processReliableMessage, Unknown Sequence");
      }
      throw FaultManager.createUnknownSequenceFault(context,
          terminateSeqResponsePart.getIdentifier()
              .getIdentifier());
    }
    // The token is taken without a transaction handle and returned in the finally block, so it is
    // held only for the two persist steps.
    TokenManager.getInstance().getToken(sequence.getSequenceKey());
    try {
      // persist the message
      new SequenceMessage(sequence, reqMessage, context.getMessageId(),
          9).persist();
      sequence.setClosed(true);
      sequence.persist();
    } finally {
      TokenManager.getInstance().returnToken(sequence.getSequenceKey());
    }
    // Key and response-code metadata are set after the token is returned; these steps do not touch
    // the sequence.
    reqMessage.setMetadata("rm.sequence.key",
        sequence.getSequenceKey());
    reqMessage.setMetadata("TransportResponseCode",
        HttpResponseCode.OK.toString());
    // The connection is closed only when RMUtil reports one for this message.
    if (RMUtil.connectionExists(reqMessage)) {
      ConnectionUtil.closeConnection(reqMessage);
    }
    // Only the first type-7 record is used. If none is found, an error is logged and the method
    // returns normally.
    List<SequenceMessage> seqMessages =
        SequenceManager.getSequenceMessages(sequence, null,
            7);
    if (seqMessages == null || seqMessages.isEmpty()) {
      logger.error("Unable to find the TerminateSequenceRequest");
    } else {
      Message closeSeq = seqMessages.get(0).getMessage();
      // A terminate request already in state "Delivered" means this response is a repeat. The
      // response is flagged as a duplicate and a duplicate-response event is published instead of
      // changing state again.
      if (closeSeq.getCurrentState().getType().equals(
          "Delivered")) {
        logger.warn("Duplicate MDN received for message: "
            + closeSeq.getCoreId());
        reqMessage.setDuplicate(true);
        Event
            .publish(
                EventType.Messaging_Message_UnexpectedResponse_DuplicateResponse,
                reqMessage);
      } else {
        try {
          // Otherwise the request is moved to delivered with this response attached; a failed
          // transition is logged with its stack trace.
          Message.setDeliveredState(closeSeq.getIdentity(), closeSeq
              .getCoreId(),
              EventType.Messaging_Message_PayloadDelivered,
              reqMessage, true, true);
        } catch (IllegalStateTransitionException e) {
          logger.error(e, e);
        }
      }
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
    Message terminateSeqResponseMsg =
        (Message) context.getMessageContext()
            .getProperty("ci.message");
    // Reads the message, types it 4 and takes the token on its rm.sequence.id before building any
    // parts.
    terminateSeqResponseMsg.setType(4);
    String sequenceId =
        terminateSeqResponseMsg.getMetadata("rm.sequence.id");
    InboundSequence inboundSequence =
        SequenceManager.getInboundSequence(sequenceId);
    TokenManager.getInstance().getToken(
        sequenceId,
        new KodoTransactionHandle(PersistenceUtil
            .currentEntityManager()));
    Identifier identifier =
        new Identifier(context.getRMNamespaceValue());
    identifier.setIndentifer(sequenceId);
    TerminateSequenceResponse response =
        new TerminateSequenceResponse(context.getRMNamespaceValue());
    response.setIdentifier(identifier);
    context.setTerminateSequenceResponse(response);
    // The acknowledgement is always final. Unlike the plain acknowledgement path, an empty
    // received set gives an empty range list rather than AckNone.
    SequenceAcknowledgement acks =
        new SequenceAcknowledgement(context.getRMNamespaceValue(), false);
    ArrayList sequenceAcknowledgements = new ArrayList();
    sequenceAcknowledgements.add(acks);
    acks.setIdentifier(identifier);
    acks.setAckFinal(true);
    ArrayList ranges =
        new ArrayList(Arrays.asList(new RangeString(inboundSequence
            .getReceivedMessages()).getRanges()));
    acks.setAckRanges(ranges);
    context.setSequenceAcknowledgements(sequenceAcknowledgements);
    // Addresses the response with the inbound sequence's reply-to and to values, the WS-Addressing
    // none URI and the TerminateSequenceResponse action.
    RMUtil.fillInAddressing(context.getMessageContext(),
        inboundSequence.getReplyTo(), inboundSequence.getTo(),
        "http://www.w3.org/2005/08/addressing/none", null,
        "http://docs.oasis-open.org/ws-rx/wsrm/200702/TerminateSequenceResponse");
    // The SOAP id is stored on the type-9 record, and the envelope is built last, after every part
    // is on the context.
    SequenceMessage seqMessage =
        SequenceManager
            .getSequenceMessage(inboundSequence,
                terminateSeqResponseMsg,
                9);
    seqMessage.setSoapMessageId(context.getMessageId());
    context.addSOAPEnvelope();
  }

}
