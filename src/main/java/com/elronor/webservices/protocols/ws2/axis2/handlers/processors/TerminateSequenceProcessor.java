/*
 * Handles WS-RM TerminateSequence messages. processInMessage marks the request and takes the token
 * on the sequence id. It faults on an unknown or already terminated inbound sequence. Otherwise it
 * records the request, copies any last message number, schedules a ReliableMessagingJob if the
 * sequence was still open, and marks the sequence closed and terminated. It then builds, records
 * and schedules a type-9 reply. processOutMessage looks up the outbound sequence by the key on the
 * message, marks it closed and terminated, builds the TerminateSequence part with the id and last
 * number, stamps the SOAP id and builds a new envelope.
 */
package com.elronor.webservices.protocols.ws2.axis2.handlers.processors;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.rm.InboundSequence;
import com.elronor.collaboration.transport.rm.OutboundSequence;
import com.elronor.collaboration.transport.rm.ReliableMessagingJob;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.ExecuteActionTreeState;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.FaultManager;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.RMUtil;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.apache.sandesha2.RMMsgContext;
import org.apache.sandesha2.wsrm.Identifier;
import org.apache.sandesha2.wsrm.LastMessageNumber;
import org.apache.sandesha2.wsrm.TerminateSequence;

/**
 * Construct terminate sequence.
 */
public class TerminateSequenceProcessor implements IProcessor {
  private static Logger logger = Logger
      .getLogger(TerminateSequenceProcessor.class);

  /*
   * (non-Javadoc)
   *
   * @see
   * com.elronor.webservices.protocols.ws2.axis2.handlers.processors
   * .IProcessor#processInMessage(org.apache.sandesha2.RMMsgContext)
   */
  @Override
  public void processInMessage(RMMsgContext context) throws AxisFault {
    Message request =
        (Message) context.getMessageContext()
            .getProperty("ci.message");
    // Type and id metadata are written before the lookup, so the request carries them even when a
    // fault follows.
    request.setType(4);
    request.setMetadata("rm.sequence.message.type",
        Integer.toString(7));
    TerminateSequence sequence = context.getTerminateSequence();
    String sequenceId = sequence.getIdentifier().getIdentifier();
    request.setMetadata("rm.sequence.id", sequenceId);
    TokenManager.getInstance().getToken(
        sequenceId,
        new KodoTransactionHandle(PersistenceUtil
            .currentEntityManager()));
    InboundSequence inboundSequence =
        SequenceManager.getInboundSequence(sequenceId);
    // Both fault checks run before anything is persisted for this request.
    if (inboundSequence == null) {
      if (logger.isDebugEnabled()) {
        logger
            .debug("Exit: SequenceProcessor::processReliableMessage, Unknown Sequence");
      }
      throw FaultManager.createUnknownSequenceFault(context, sequenceId);
    }
    if (inboundSequence.isTerminated()) {
      if (logger.isDebugEnabled()) {
        logger
            .debug("Exit: SequenceProcessor::processReliableMessage, Sequence terminated");
      }
      throw FaultManager.createSequenceTerminatedFault(context,
          sequenceId);
    }
    // The request is recorded as a type-7 sequence message under its incoming SOAP message id.
    new SequenceMessage(inboundSequence, request, context
        .getMessageId(), 7).persist();
    // The job below reads the last message number from the sequence, as a CloseSequence stores it.
    LastMessageNumber lastMessageNumber = sequence.getLastMessageNumber();
    // The last message number is optional in the part; when it is absent, the stored value is
    // kept.
    if (lastMessageNumber != null) {
      inboundSequence.setLastMessageNum(lastMessageNumber.getMessageNumber());
    }
    // The job is scheduled for a sequence that was still open, complete or not, as a
    // CloseSequence schedules it: last 5 with 1..5 received continues all, with 1..3 received the
    // sequence's incomplete behaviour applies. A closed sequence already has its job.
    if (inboundSequence.isClosed() == false) {
      ReliableMessagingJob continueMessages =
          new ReliableMessagingJob(inboundSequence);
      continueMessages.schedule();
    }
    // The closed flag must be set after the isClosed check above. Setting it first would always
    // skip the job.
    inboundSequence.setClosed(true);
    inboundSequence.setTerminated(true);
    inboundSequence.persist();

    // Whether the reply-to contains the WS-MC anonymous URI is passed to the reply builder.
    boolean isAnonymous =
        inboundSequence.getReplyTo().contains(
            "http://docs.oasis-open.org/ws-rx/wsmc/200702/anonymous");
    // The reply is a type-9 message. It is persisted and recorded against the inbound sequence
    // before MessageHandlerJob runs its action tree.
    Message response =
        RMUtil.createReplyMessage(request, sequenceId,
            9, isAnonymous);
    response.setType(4);
    response.persist();
    new SequenceMessage(inboundSequence, response, null,
        9).persist();

    MessageHandlerJob job = new MessageHandlerJob(response);
    job.setNextState(new ExecuteActionTreeState());
    job.schedule();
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
    // Throws an AxisFault if no message was attached to the context.
    MessageContext terminateSeqContext = context.getMessageContext();
    Message closeSeqMessage =
        (Message) terminateSeqContext
            .getProperty("ci.message");
    if (closeSeqMessage == null) {
      throw new AxisFault("Expecting message to be set on context");
    }
    String sequenceKey =
        closeSeqMessage.getMetadata("rm.sequence.key");
    // The rm.sequence.key metadata is used both for the token and for the outbound sequence
    // lookup.
    TokenManager.getInstance().getToken(
        sequenceKey,
        new KodoTransactionHandle(PersistenceUtil
            .currentEntityManager()));
    OutboundSequence sequence =
        SequenceManager.getOutboundSequenceByKey(sequenceKey);
    // The sequence's to value is the destination, and its reply-to is passed for both of the next
    // two addressing values.
    RMUtil.fillInAddressing(terminateSeqContext, sequence.getTo(),
        sequence.getReplyTo(), sequence.getReplyTo(), null,
        "http://docs.oasis-open.org/ws-rx/wsrm/200702/TerminateSequence");
    // The outbound sequence is marked closed and terminated when the request is built, before any
    // response arrives.
    sequence.setClosed(true);
    sequence.setTerminated(true);
    sequence.persist();
    TerminateSequence terminateSequencePart =
        new TerminateSequence(context.getRMNamespaceValue());
    Identifier identifier =
        new Identifier(context.getRMNamespaceValue());
    identifier.setIndentifer(sequence.getSequenceId());
    terminateSequencePart.setIdentifier(identifier);
    // The last message number sent on the wire is the sequence's stored last number.
    LastMessageNumber lastMessageNumber =
        new LastMessageNumber(context.getRMNamespaceValue());
    lastMessageNumber.setMessageNumber(sequence.getLastMessageNum());
    terminateSequencePart.setLastMessageNumber(lastMessageNumber);
    context.setTerminateSequence(terminateSequencePart);

    // drop the existing envelope so a fresh one is built below
    terminateSeqContext.setEnvelope(null);
    // The SOAP message id is stamped on the stored type-7 record before the new envelope is built.
    SequenceMessage seqMessage =
        SequenceManager.getSequenceMessage(sequence,
            closeSeqMessage, 7);
    seqMessage.setSoapMessageId(terminateSeqContext.getMessageID());
    context.addSOAPEnvelope();
  }

}
