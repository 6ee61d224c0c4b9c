/*
 * Processes one reliable-messaging group of AS4 message fragments, chosen by the runtime type of
 * the job's sequence. For an inbound group, it pages through the group's waiting fragments under a
 * group token and either collects them for assembly or rejects each one and sends a
 * receive-interval error signal. For an outbound group, it applies a positive or negative response
 * to every fragment inside one transaction and may mark the parent message as well. Both paths
 * hold the group token around per-message tokens and return each token in a finally block.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageLockManager;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.transport.rm.RMSequence;
import com.elronor.collaboration.transport.rm.ReliableMessagingJob;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.PagedView;
import com.elronor.persistence.providers.jpa.CacheManager;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * Job class that processes an AS4 inbound/outbound fragment group. For an inbound group, the
 * fragments are assembled, or rejected with an error signal. For an outbound group, the state of
 * the fragment messages is updated according to the positive or negative response.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class AS4FragmentProcessorJob extends ReliableMessagingJob {

    public static final int POSITIVE_RESPONSE = 1, NEGATIVE_RESPONSE = 2;

    private static Logger logger = Logger.getLogger(AS4FragmentProcessorJob.class);

    public AS4FragmentProcessorJob(AS4InboundGroup group) {
        super(group, true);
    }

    public AS4FragmentProcessorJob(AS4InboundGroup group, boolean continueAll) {
        super(group, continueAll);
    }

    public AS4FragmentProcessorJob(AS4OutboundGroup group, boolean type) {
        super(group, type);
    }

    public AS4FragmentProcessorJob() {
    }

    /**
     * Outbound is checked first; a sequence of any other type makes the job do nothing.
     */
    @Override
    public void run() {
        RMSequence sequence = this.getSequence();

        if (sequence instanceof AS4OutboundGroup) {
            processOutboundGroup();
        } else if (sequence instanceof AS4InboundGroup) {
            processInboundGroup();
        }
    }

    /**
     * Handles AS4 Inbound Group. Assembles the fragment messages, or rejects them and sends an
     * error signal.
     * 
     */
    private void processInboundGroup() {
        // The sequence id is the key of the group token, which the outer finally returns on every
        // exit, including unlisted exceptions.
        String groupId = getSequence().getSequenceId();

        // get token for the group
        TokenManager.getInstance().getToken(groupId);

        try {
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            LegacyQuery<SequenceMessage> query = PersistenceUtil.createLegacyQuery(dsm,
                    SequenceMessage.class);

            query.appendEQ("sequence", getSequence());
            query.appendAnd();
            query.appendEQ("message.currentStateType", "WaitingProcessing");
            query.appendAnd();
            query.appendEQ("type", 3);

            // Order by SOAP message id
            query.appendAscendingOrder("soapMessageId");
            // Pages hold 100 rows, and the page count is read once, before any fragment is
            // rejected. The do-while runs its body at least once, so an empty result still passes
            // through the loop with an empty page.
            PagedView pagedView = new PagedView(100, query);
            List<SequenceMessage> sequenceMessagePage = pagedView.getPage(1);
            int currentPage = 1;
            ArrayList<Message> fragmentMessages = new ArrayList<>();

            int pageCount = pagedView.getPageCount();
            Message lastFragmentMessage = null;
            RoutingId senderRoutingId = null, receiverRoutingId = null;

            do {

                for (SequenceMessage sequenceMessage : sequenceMessagePage) {
                    Message fragmentMessage = sequenceMessage.getMessage();

                    // Refresh from persistence
                    CacheManager.invalidateCachedObject(fragmentMessage, false);
                    fragmentMessage.refresh();

                    // If message is in a final state, skip it.
                    if (fragmentMessage.isFinalState()) {
                        continue;
                    }

                    // The first non-null sender and receiver seen, in soapMessageId order, are
                    // kept; later fragments never replace them.
                    if (senderRoutingId == null && fragmentMessage.getSenderRoutingId() != null) {
                        senderRoutingId = fragmentMessage.getSenderRoutingId();
                    }
                    if (receiverRoutingId == null && fragmentMessage.getReceiverRoutingId() != null) {
                        receiverRoutingId = fragmentMessage.getReceiverRoutingId();
                    }

                    // CONTINUE_ALL collects fragments for assembly. Any other value rejects every
                    // non-final fragment.
                    int fragmentGroupRecovery = this.getOperation();
                    if (fragmentGroupRecovery == CONTINUE_ALL) {

                        fragmentMessages.add(fragmentMessage);

                        if (AS4Util.isLastFragment(fragmentMessage)) {
                            lastFragmentMessage = fragmentMessage;
                        }
                    } else {
                        // On the reject path every rejected fragment overwrites this, so it is
                        // non-null whenever at least one fragment was rejected, which later
                        // triggers the error signal.
                        lastFragmentMessage = fragmentMessage;

                        String errorMsg = AS4Util.formatErrorMsg(ErrorType.RECEIVE_INTERVAL_EXCEEDED,
                                AS4Util.getDescriptionForReceiveIntervalExceeded(
                                        lastFragmentMessage, groupId));
                        // The per-message token is taken while the group token is held and is
                        // returned in the finally even when reject throws.
                        TokenManager.getInstance().getToken(fragmentMessage.getCoreId());

                        try {
                            fragmentMessage.reject(EventType.Messaging_Message_MessageRejected,
                                    new ExtendedEventContent("Error", errorMsg));
                        } finally {

                            TokenManager.getInstance().returnToken(fragmentMessage.getCoreId());
                        }
                    }

                }

                // fetch next page
                currentPage++;
                // A new view re-runs the query for each page instead of reusing the first result.
                // Rejected rows leave the query result, so the reject path always reads page 1.
                pagedView = new PagedView(100, query);
                // On the collect path rows stay in the result, so the page number advances: with
                // three pages, pages 1, 2 and 3 are read in turn.
                sequenceMessagePage = pagedView.getPage(getOperation() == CONTINUE_ALL ? currentPage : 1);

            } while (currentPage <= pageCount);

            // a last fragment was found: assemble, or send the error signal
            if (lastFragmentMessage != null) {
                // With CONTINUE_ALL, nothing is assembled unless some collected fragment passes
                // AS4Util.isLastFragment, even if fragments were collected.
                AS4FragmentProcessor fragmentProcessor = new AS4FragmentProcessor();
                fragmentProcessor.setLastFragmentMessage(lastFragmentMessage);

                if (getOperation() == CONTINUE_ALL) {
                    fragmentProcessor.assemble(fragmentMessages, senderRoutingId, receiverRoutingId);
                } else {
                    // Receiver and sender are passed in swapped order compared with the assemble
                    // call.
                    fragmentProcessor.sendErrorSignal(groupId,
                            ErrorType.RECEIVE_INTERVAL_EXCEEDED, receiverRoutingId,
                            senderRoutingId,
                            AS4Util.getDescriptionForReceiveIntervalExceeded(lastFragmentMessage,
                                    groupId));
                }
            }

        } catch (IOException | PartyManagerException | IllegalStateTransitionException e) {
            // Only these three checked exceptions are logged here; the group token is still
            // returned by the finally.
            logger.error(e);

        } finally {

            // return the group token.
            TokenManager.getInstance().returnToken(groupId);
        }
    }

    /**
     * True only when the operation equals POSITIVE_RESPONSE (1); any other value is treated as a
     * negative response.
     */
    private boolean getResponseType() {
        return (this.getOperation() == POSITIVE_RESPONSE);

    }

    /**
     * Handle AS4 outbound group.
     * 
     */
    private void processOutboundGroup() {
        boolean positiveResponse = getResponseType();
        AS4OutboundGroup outboundGroup = (AS4OutboundGroup) getSequence();
        // The outbound group token is keyed by the sequence key, whereas the inbound path keys its
        // token by the sequence id.
        String groupId = outboundGroup.getSequenceKey();

        // lock on group
        TokenManager.getInstance().getToken(groupId);
        boolean transactionStarted = false;

        try {
            // Load the acknowledged message and the response message of the group.
            Message ackedMessage = Message.getInstanceCoreId(outboundGroup
                    .getAckedMessageCoreId());
            Message responseMessage = Message.getInstanceCoreId(outboundGroup
                    .getResponseMessageCoreId());

            // This early return happens before the transaction begins, so transactionStarted stays
            // false and the finally only returns the group token.
            if ((responseMessage == null) || (ackedMessage == null)) {
                return;
            }

            String receiptResponse = null;
            String as4ErrorCode = responseMessage
                    .getMetadata("ebXML.Error.Code");
            String errorDescription = responseMessage
                    .getMetadata("ebXML.Error.Description");

            // receiptResponse is built only for an error-signal response handled as negative; in
            // every other case it stays null when written as reject content or metadata below.
            if (AS4Util.isErrorSignal(responseMessage)) {
                if (!positiveResponse) {
                    ErrorType errorCode = ErrorType.getErrorType(as4ErrorCode);
                    receiptResponse = AS4Util.formatErrorMsg(errorCode,
                            "One of the fragment message from the group " + groupId
                                    + " received negative acknowledgement. " + errorDescription);
                }
            }

            // Begin transaction
            PersistenceUtil.currentEntityManager().getTransaction().begin();
            // The flag is set only after begin succeeds, so the finally rolls back only a
            // transaction this method opened.
            transactionStarted = true;

            // get all sequence messages for this group
            List<SequenceMessage> sequenceMessages = AS4FragmentGroupManager.getSequenceMessages(
                    getSequence(), null, 3);
            // Taken from the first fragment that has a referenced message; later fragments do not
            // change it.
            String sourceMessageCoreId = null;

            // iterate over messages
            for (SequenceMessage sequenceMessage : sequenceMessages) {
                Message fragmentMessage = sequenceMessage.getMessage();
                String fragmentMessageCoreId = fragmentMessage.getCoreId();

                // get the parent message from any of the fragments
                if ((sourceMessageCoreId == null) && (fragmentMessage.getRefToMessage() != null)) {
                    sourceMessageCoreId = fragmentMessage.getRefToMessage().getCoreId();
                }

                // lock on message
                TokenManager.getInstance().getToken(fragmentMessage.getIdentity().getObjectId().toString());

                // lockAndLoadMessage replaces the listed instance with a freshly loaded and locked
                // one, so the state checks below read current data.
                try {
                    fragmentMessage = MessageLockManager.getInstance().lockAndLoadMessage(
                            fragmentMessage.getIdentity(), fragmentMessageCoreId, true);

                    String currentStateType = fragmentMessage.getCurrentStateType();

                    // Skip fragments in TriggeredPullProcessingState or Packaged state, and the
                    // acknowledged message itself.
                    if (("TriggeredPullProcessingState".equals(currentStateType))
                            || ("Packaged".equals(currentStateType))
                            || (ackedMessage.getCoreId().equals(fragmentMessage.getCoreId()))) {
                        // Skipping with continue still runs the finally, so the message token is
                        // returned for skipped fragments too.
                        continue;
                    } else if ((!"PullWaitProcessingState".equals(currentStateType)
                            && (fragmentMessage.getState("Produced") != null)) || positiveResponse) {

                        // This branch is taken for every non-skipped fragment on a positive
                        // response; on a negative one it is taken only for a fragment with a
                        // Produced state that is not in PullWaitProcessingState, and the rest are
                        // rejected.
                        if (!fragmentMessage.isDelivered()) {
                            // Delivery is left untouched only when all three hold: the response is
                            // an error signal, it is handled as positive, and the fragment waited
                            // for a pull.
                            if (!AS4Util.isErrorSignal(responseMessage) || !positiveResponse
                                    || !fragmentMessage.wasWaitForPullMessage()) {

                                // Set the delivered state
                                AS4Util.setDeliveredState(responseMessage, fragmentMessage,
                                        positiveResponse);
                            }
                        }

                    } else {
                        // Fragments reaching here carry the receiptResponse text, possibly null,
                        // as the rejection reason.
                        fragmentMessage
                                .reject(EventType.Messaging_Message_MessageRejected,
                                        new ExtendedEventContent(
                                                "RejectedReason",
                                                receiptResponse), true, false);
                    }

                    // Every fragment that was not skipped, whether marked delivered or rejected,
                    // records the negative reason.
                    if (!positiveResponse) {
                        fragmentMessage.setMetadata("NegativeResponseReason", receiptResponse);
                    }
                } finally {

                    // release lock
                    TokenManager.getInstance().returnToken(fragmentMessage.getIdentity().getObjectId().toString());
                }
            }

            // Set the state on the source message for a negative response
            if ((sourceMessageCoreId != null)
                    && (!ackedMessage.getCoreId().equals(sourceMessageCoreId))) {

                // The parent is updated only for a negative response, and only when it differs
                // from the acknowledged message.
                if (!positiveResponse) {

                    // get token
                    TokenManager.getInstance().getToken(sourceMessageCoreId);

                    try {
                        // If no message has this core id, nothing is changed, but the token is
                        // still returned.
                        Message sourceMsg = Message.getInstanceCoreId(sourceMessageCoreId);

                        if (sourceMsg != null) {

                            AS4Util.setDeliveredState(responseMessage, sourceMsg, positiveResponse);

                            sourceMsg.setMetadata("NegativeResponseReason", receiptResponse);

                        }
                    } finally {
                        TokenManager.getInstance().returnToken(sourceMessageCoreId);
                    }

                }
            }

            // All fragment and parent updates commit together; a failure before this point leaves
            // the transaction active for the finally to roll back.
            PersistenceUtil.currentEntityManager().getTransaction().commit();
        } catch (IllegalStateTransitionException e) {
            // After this log the finally finds the transaction still active and rolls back every
            // fragment change made in the loop.
            logger.error(e);

        } finally {
            // After a successful commit the transaction is no longer active, so rollback runs only
            // when an exception skipped the commit.
            if (transactionStarted
                    && PersistenceUtil.currentEntityManager().getTransaction().isActive()) {
                PersistenceUtil.currentEntityManager().getTransaction().rollback();
            }

            // release lock
            TokenManager.getInstance().returnToken(groupId);
        }

    }
}
