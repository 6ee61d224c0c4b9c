/*
 * Carries out a requested resubmit for one message core id. schedule refuses while the system
 * throttle is maxed; otherwise it holds the TokenManager token for that core id around the work.
 * resubmit loads the message and rejects joined messages, receipts that break the receipt rules
 * and messages not yet final. It then picks the source message, following a Resubmitted state back
 * and, outside handler state 250, a rerouted reference. In one entity-manager transaction it
 * builds a new Message from backed-up content, links the two messages' states and schedules a
 * MessageHandlerJob before committing. resubmit reports failures only in the log.
 */
package com.elronor.tradingengine.messaging.resubmits;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ResubmitInfo;
import com.elronor.collaboration.ResubmittedMessageState;
import com.elronor.collaboration.ResubmittingMessageState;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.tradingengine.messaging.handler.MessageHandlerState;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ResubmitScheduler {

    private static final Logger logger = Logger.getLogger(ResubmitScheduler.class);

    protected static final String RESUBMIT_SEQUENCE_ID = "_RESUBMIT";

    private static ResubmitScheduler instance;

    static synchronized ResubmitScheduler getInstance() {
        if (instance == null) {
            instance = new ResubmitScheduler();
        }
        return instance;
    }

    private ResubmitScheduler() {
        super();
    }


    /**
     * rtn true if submitted in process, false would be a rescheduled event
     */
    public boolean schedule(ResubmitMessage obj) {
        // A maxed throttle returns false without taking the token, and ResubmitManager then
        // retries on another TE node.
        boolean checkSystemThrottle = !SystemThrottle.getInstance().isSystemMaxed();
        if (checkSystemThrottle) {
            try {

                // The token for this core id is held for the whole resubmit and returned in the
                // finally, even if resubmit throws.
                TokenManager.getInstance().getToken(obj.messageCoreId);
                logger.info("Resubmitting message with core id " + obj.messageCoreId);
                this.resubmit(obj);
            } finally
            {
                TokenManager.getInstance().returnToken(obj.messageCoreId);
            }
        } else {
            logger.debug("SystemThrottle is engaged, can not resubmit message");
            return false;
        }
        // True means the throttle let the attempt run; whether a resubmit message was created
        // shows only in the log.
        return true;
    }

    private void resubmit(ResubmitMessage obj) {
        try {
            // Each refusal below returns before the transaction begins, so nothing needs rolling
            // back on those paths.
            Message submittedMessage = Message.getInstanceCoreId(obj.getMessageCoreId());
            if (submittedMessage == null) {
                logger.warn("Unable to resubmit message with core id " + obj.getMessageCoreId() + " because it could not be found");
                return;
            }

            if (isJoinedMessage(submittedMessage)) {
                logger.debug("Can not resubmit a child message having joined message state for message with core id: " + submittedMessage.getCoreId());
                return;
            }

            if (!canResubmit(submittedMessage, obj.getRequestedMessageHandlerState())) {
                return;
            }

            Message messageToResubmit = getMessageToResubmit(submittedMessage, obj.getRequestedMessageHandlerState());
            if (messageToResubmit == null) {
                return;
            }

            // The transaction opens before createResubmitMessage because its sequence branch
            // persists the new message to obtain an object id.
            PersistenceUtil.currentEntityManager().getTransaction().begin();
            
            Message resubmitMessage = createResubmitMessage(messageToResubmit, obj.getRequestedMessageHandlerState());
            // getContent has already logged why the content could not be loaded; the open
            // transaction is discarded.
            if (resubmitMessage == null) {
                PersistenceUtil.currentEntityManager().getTransaction().rollback();
                PersistenceUtil.currentEntityManager().close();
                return;
            }
            
            // Links the source message to the new one, then updates the messages recorded in the
            // source's Resubmitting states through setOriginalMessageResubmitted.
            messageToResubmit.setResubmittingState(resubmitMessage);
            setOriginalMessageResubmitted(messageToResubmit);
            
            MessageHandlerJob resubmitJob = new MessageHandlerJob(resubmitMessage);
            MessageHandlerState resubmitJobState = MessageHandlerState.createInstance(checkMessageHandlerState(obj, messageToResubmit));
            resubmitJob.setNextState(resubmitJobState);
            // The job is scheduled before the commit, while the transaction is still open.
            resubmitJob.schedule();
           
        	PersistenceUtil.currentEntityManager().getTransaction().commit();
        	PersistenceUtil.currentEntityManager().close();
            
        } catch (Exception e) {
            // Any exception is logged, an active transaction is rolled back and the entity manager
            // is closed. Nothing is rethrown, so schedule still returns true.
            logger.error("Failed to resubmit Message with Core ID: " + obj.getMessageCoreId(), e);
            if (PersistenceUtil.currentEntityManager().getTransaction().isActive()) {
                PersistenceUtil.currentEntityManager().getTransaction().rollback();
            }
            PersistenceUtil.currentEntityManager().close();
        }
    }

    /**
     * Uses the higher of the requested and recorded handler states: requested 100 with recorded
     * 250 gives 250, and requested 300 gives 300.
     */
    private int checkMessageHandlerState(ResubmitMessage obj, Message messageToResubmit) {
        return obj.getRequestedMessageHandlerState() >= messageToResubmit.getResubmitInfo().getMessageHandlerState() ?
                obj.getRequestedMessageHandlerState() :
                messageToResubmit.getResubmitInfo().getMessageHandlerState();
    }

    /**
     * The receipt rules are checked first; after that, the message must have reached a final
     * state.
     */
    private boolean canResubmit(Message submittedMessage, int requestedMessageHandlerState) {
        if (this.ifReceiptCheckConditions(submittedMessage, requestedMessageHandlerState)) {
            //This method logs which of the conditions failed
            return false;
        }

        if (!submittedMessage.getCurrentState().isFinal()) {
            logger.warn("Unable to resubmit message with core id " + submittedMessage.getCoreId() + " because it is still in process");
            return false;
        }

        return true;
    }

    /**
     * True means the resubmit must be refused. Non-receipts always pass. A receipt passes only
     * when requested at handler state 250, not Inbound, and with a blank ConnectionId; for
     * example, an outbound receipt at 250 with no ConnectionId gives false.
     */
    protected boolean ifReceiptCheckConditions(Message submittedMessage, int messageHandlerState) {
        if (!submittedMessage.isReceipt()) {
            return false;
        }
        if ((messageHandlerState != 250)) {
            logger.warn("Unable to resubmit the receipt for the message with core id " +
                    submittedMessage.getCoreId() +
                    " because the receipt was resubmitted from an invalid state. A receipt can be " +
            		"resubmitted only from the production state");
            return true;
        }

        if ("Inbound".equals(submittedMessage.getDirection())) {
            logger.warn("Unable to resubmit the receipt for the message with core id " + submittedMessage.getCoreId()  + " because it is an inbound receipt");
            return true;
        }

        // createResubmitMessage copies ConnectionId onto every resubmit, so this rule also applies
        // to receipts that were themselves resubmitted.
        if (!StringUtil.isNullEmptyOrBlank(submittedMessage.getMetadata("ConnectionId"))) {
            logger.warn("Unable to resubmit the receipt for the message with core id " + submittedMessage.getCoreId() + " because it is a synchronous receipt");
            return true;
        }

        return false;
    }

    protected Message getMessageToResubmit(Message submittedMessage, int requestedMessageHandlerState) {
        Message messageToResubmit;
        // A message that is itself a resubmit is replaced by the message its Resubmitted state
        // names, so content and resubmit info come from that source.
        messageToResubmit = isResubmittedMessage(submittedMessage) ? getOriginalMessage(submittedMessage) : submittedMessage;
        // Outside the production state, a rerouted message is resubmitted instead of the message it refers to
        if(250 != requestedMessageHandlerState)
        {
            // The null check guards isReroutedMessage when the Resubmitted state yields no source
            // message.
            messageToResubmit = messageToResubmit != null && isReroutedMessage(messageToResubmit) ? getReroutedMessage(messageToResubmit) : messageToResubmit;
        }
        if (messageToResubmit == null) {
            logger.warn("Unable to resubmit message with core id " + submittedMessage.getCoreId() + " because the parent message could not be found");
            return null;
        }

        // Resubmit info with a non-blank message state is required, because getContent and
        // checkMessageHandlerState read it later.
        if ((messageToResubmit.getResubmitInfo() == null) || StringUtil.isNullEmptyOrBlank(messageToResubmit.getResubmitInfo().getMessageState())) {
            logger.warn("Unable to resubmit message with core id " + messageToResubmit.getCoreId() + " because it does not contain resubmit info");
            return null;
        }

        return messageToResubmit;
    }

    /**
     * A Joined state marks a child message, which is refused outright.
     */
    private boolean isJoinedMessage(Message message) {
        return (message.getState("Joined") != null);
    }

    private boolean isResubmittedMessage(Message message) {
        return (message.getState("Resubmitted") != null);
    }

    private Message getOriginalMessage(Message message) {
        return ((ResubmittedMessageState) message.getState("Resubmitted")).getResubmittingMessage();
    }

    /**
     * A message counts as rerouted when the message it refers to has a Rerouted state;
     * getReroutedMessage then returns that referenced message.
     */
    private boolean isReroutedMessage(Message message) {
    	Message refToMessage = message.getRefToMessage();
        return refToMessage != null && refToMessage.getState("Rerouted") != null;
    }

    private Message getReroutedMessage(Message message) {
        return message.getRefToMessage();
    }

    /**
     * Returns null only when no backed-up content can be loaded, and resubmit then rolls back.
     */
    protected Message createResubmitMessage(Message messageToResubmit, int requestedMessageHandlerState) {
        VirtualData contentToResubmit = getContent(messageToResubmit, requestedMessageHandlerState);
        if (contentToResubmit == null) {
            return null;
        }

        Message resubmitMessage = new Message(contentToResubmit);
        resubmitMessage.setResubmittedState(messageToResubmit);
        resubmitMessage = this.applyMetadata(requestedMessageHandlerState, messageToResubmit, resubmitMessage);
        resubmitMessage.setType(messageToResubmit.getType());
        // At handler state 250 the source must have a Packaged state; a copy of it is attached
        // together with the loaded content.
        if (250 == requestedMessageHandlerState) {
            resubmitMessage.setPackagedState((PackagedMessageState)messageToResubmit.getState("Packaged").copy(), contentToResubmit);
        }
        resubmitMessage.setConsumptionExchangePoint(messageToResubmit.getConsumptionExchangePoint());
        resubmitMessage.setConsumptionUrl(messageToResubmit.getConsumptionUrl());
        resubmitMessage.setConsumptionFilename(messageToResubmit.getConsumptionFilename());

        resubmitMessage.setResubmitInfo(new ResubmitInfo(requestedMessageHandlerState, "Resubmitted"));

        //Need to check if message is synchronous
        resubmitMessage.setMetadata("ConnectionId", messageToResubmit.getMetadata("ConnectionId"));

        // Receipts keep the source's referenced message, the same reference isReroutedMessage
        // reads.
        if (messageToResubmit.isReceipt()) {
            resubmitMessage.setRefToMessage(messageToResubmit.getRefToMessage());
        }

        //Cookie information used to keep track of the HTTP Server and Client that was used for receiving the original message
        if (!StringUtil.isNullEmptyOrBlank(messageToResubmit.getMetadata("StagedHttpServletId"))) {
            resubmitMessage.setMetadata("StagedHttpServletId", messageToResubmit.getMetadata("StagedHttpServletId"));
        }
        if (!StringUtil.isNullEmptyOrBlank(messageToResubmit.getMetadata("StagedHttpClientId"))) {
            resubmitMessage.setMetadata("StagedHttpClientId", messageToResubmit.getMetadata("StagedHttpClientId"));
        }

        //This is done for "sequence" packaging method
        String seqId = messageToResubmit.getMetadata("SequenceId");

        if (!StringUtil.isNullEmptyOrBlank(seqId)) {
            // Persisting first gives the new message the identity whose object id the sequence
            // coordinator needs.
            PersistenceUtil.currentEntityManager().persist(resubmitMessage);
            // Resubmits use their own sequence: SequenceId ORD becomes ORD_RESUBMIT, and the next
            // number in that sequence is stored along with the source's timeout.
            seqId += RESUBMIT_SEQUENCE_ID;
            long seqNum = SequenceCoordinator.getInstance().getNextSequenceNumber(seqId, resubmitMessage.getIdentity().getObjectId());

            resubmitMessage.setMetadata("SequenceId", seqId);
            resubmitMessage.setMetadata("SequenceNumber", Long.toString(seqNum));
            resubmitMessage.setMetadata("SequenceTimeout", messageToResubmit.getMetadata("SequenceTimeout"));
        }

        return resubmitMessage;
    }

    private Message applyMetadata(int requestedMessageHandlerState, Message messageToResubmit, Message resubmitMessage) {
        // When the requested state equals the recorded one, the saved resubmit metadata is copied
        // as is. Any other state copies the current metadata minus four names; for example,
        // recorded 100 with requested 250 takes the filtered copy.
        if (requestedMessageHandlerState == messageToResubmit.getResubmitInfo().getMessageHandlerState()) {
            resubmitMessage.setMetadata(messageToResubmit.getResubmitMetadata());
        } else {
            resubmitMessage = iterateMetaDataMap(messageToResubmit, resubmitMessage);
        }
        return resubmitMessage;
    }

    private Message iterateMetaDataMap(Message messageToResubmit, Message resubmitMessage) {
        Iterator iterator = messageToResubmit.getMetadataMap().iterator();
        while (iterator.hasNext()) {
            Metadata metadata = (Metadata)iterator.next();
            if (this.shouldIncludeInResubmitMessage(metadata)) {
                resubmitMessage.setMetadata(metadata.getName(), metadata.getValue());
            }
        }
        return resubmitMessage;
    }

    /**
     * Only these four names are left out; every other metadata entry is copied.
     */
    private boolean shouldIncludeInResubmitMessage(Metadata metadata) {
        return !metadata.getName().equals("RejectedReason") &&
                !metadata.getName().equals("Rejected") &&
                !metadata.getName().equals("ExecuteActionTreeRestartNode") &&
                !metadata.getName().equals("TriggeredExecuteActionTreeRestartNode");
    }

    /**
     * At handler state 250 the content comes from the state MessageHelper reports as allowing
     * resend; otherwise it comes from the state named in the resubmit info. Either way that state
     * needs a non-blank backup filename, and a null load or an IOException yields null.
     */
    private VirtualData getContent(Message messageToResubmit, int messageHandlerState) {
        ResubmitInfo resubmitInfo = messageToResubmit.getResubmitInfo();
        MessageState state;
        if (250 == messageHandlerState) {
        	state = MessageHelper.getMessageStateThatAllowsResend(messageToResubmit);
        } else {
        	state = messageToResubmit.getState(resubmitInfo.getMessageState());
        }
        if ((state == null) || StringUtil.isNullEmptyOrBlank(state.getBackupFilename())) {
            logger.warn("Unable to resubmit message with core id " + messageToResubmit.getCoreId() + " because its content was not backed up");
            return null;
        }
        VirtualData content = null;
        try {
            content = state.loadContentFromBackupFile();
            if (content == null) {
                logger.warn("Unable to resubmit message with core id " + messageToResubmit.getCoreId() + " because there was a failure loading the content from backup file");
                return null;
            }
        } catch (IOException e) {
            logger.warn("Unable to resubmit message with core id " + messageToResubmit.getCoreId() + " because there was a failure loading the content from backup file", e);
            return null;
        }

        return content;
    }
    
    /**
     * For each Resubmitting state, the message it produced is set to OriginalResubmitted unless
     * its current state is Resubmitted, OriginalResubmitted or Packaged.
     */
    void setOriginalMessageResubmitted(Message messageToResubmit) {
    	List<MessageState> messageStates = messageToResubmit.getAllStates();
    	
    	for (MessageState messageState : messageStates) {
    		if (!"Resubmitting".equals(messageState.getType())) {
    			continue;
    		}
    		
    		Message resubmittedMessage = ((ResubmittingMessageState)messageState).getResubmittedMessage();
    		
    		//If it's already been resubmitted, no action is required
    		if("Resubmitted".equals(resubmittedMessage.getCurrentStateType()) || "OriginalResubmitted".equals(resubmittedMessage.getCurrentStateType())) {
    			continue;
    		}
    		
    		//If it's currently still being resubmitted, no action is required
    		if("Packaged".equals(resubmittedMessage.getCurrentStateType())) {
        		continue;
        	}
    		
    		resubmittedMessage.setOriginalResubmittedState();
    	}
    }

    /**
     * Non-static, so ResubmitManagerMessage creates it through the scheduler instance. It carries
     * the core id and requested handler state into schedule, which reads the fields directly.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings( value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Inner class is used in ResubmitManagerMessage" )
    public class ResubmitMessage {

        private String messageCoreId;
        private int requestedMessageHandlerState;

        public ResubmitMessage(final String messageCoreId, final int requestedMessageHandlerState) {
            this.messageCoreId = messageCoreId;
            this.requestedMessageHandlerState = requestedMessageHandlerState;
        }

        public String getMessageCoreId() {
            return this.messageCoreId;
        }

        public int getRequestedMessageHandlerState() {
            return requestedMessageHandlerState;
        }
    }
}
