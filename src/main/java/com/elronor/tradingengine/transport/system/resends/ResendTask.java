/*
 * Resends one stored message by its identity. preExecute looks the message up and remembers its
 * core id, and execute locks and reloads it, skipping it if it is missing or already final.
 * doResend then rejects the message if its send attempts have reached the configured resend limit
 * or a reject-on-resend metadata value is set; otherwise it reloads the backed-up content and
 * resubmits it for production. Rejections can cascade to other messages listed by core id in
 * metadata, and postExecute notifies an optional listener and returns the cluster token held under
 * the remembered core id.
 */
package com.elronor.tradingengine.transport.system.resends;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageLockManager;
import com.elronor.collaboration.ProducedMessageState;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.system.production.ProductionInfo;
import com.elronor.util.VirtualData;
import com.elronor.util.task.PostRunListener;
import com.elronor.util.task.Task;

import java.io.IOException;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;

import org.apache.log4j.Logger;

/**
 * The task that resends a particular message.
 */
public class ResendTask extends Task {
	private static final Logger logger = Logger.getLogger(ResendTask.class);

	/**
	 * Set only when preExecute finds the message; while it is null, execute does nothing and
	 * postExecute returns no token.
	 */
	private String lockedCoreId;
	private DataStoreIdentity<Message> messageId;
	private PostRunListener postRunListener;

	/**
	 * ResendTask constructor.
	 * 
	 * @param messageId
	 */
	public ResendTask(DataStoreIdentity<Message> messageId) {
		this.messageId = messageId;
	}

	public void setPostRunListener(PostRunListener l) {
		postRunListener = l;
	}

	@Override
	public void preExecute() {
		super.preExecute();
		// Loaded before execution so the core id is known both for locking in execute and for
		// returning the token in postExecute.
		Message m = messageId.find(PersistenceUtil.currentEntityManager());
		if (m != null) {
			lockedCoreId = m.getCoreId();
		}
	}

	/**
	 * @see com.elronor.util.task.Task#getName()
	 */
	@Override
	public String getName() {
		return "ResendTask";
	}

	/**
	 * @see com.elronor.util.task.Task#execute()
	 */
	@Override
	public void execute() {
		// can be null if the message was not found in preExecute
		if (lockedCoreId != null) {
			Message m;
			try {
				// A missing row surfaces as EntityNotFoundException and cancels the resend with a
				// warning instead of failing the task.
				m = MessageLockManager.getInstance().lockAndLoadMessage(messageId, lockedCoreId, true, false);
			} catch (EntityNotFoundException e) {
				logger.warn("Resend for message " + messageId + " and coreId: " + lockedCoreId + " is cancelled. The message was not found in the database.");
				return;
			}
			// A message that has reached a final state in the meantime, such as rejected or
			// delivered, needs no resend.
			if (isCancelled(m)) {
				if (logger.isDebugEnabled())
					logger.debug("Resend for message " + messageId + " is cancelled and coreId: " + lockedCoreId);
				return;
			}
			if (logger.isDebugEnabled())
				logger.debug("Resending message.Id = " + messageId + " with coreId: " + lockedCoreId);

			doResend();
		}
	}

	private void doResend() {
		EntityManager em = PersistenceUtil.currentEntityManager();
		// The transaction opened here is committed in the finally block on every path, including
		// the early returns, so rejections made below are persisted.
		em.getTransaction().begin();
		try {
			// Loaded again through the current entity manager inside this transaction, rather than
			// reusing the instance locked in execute.
			Message m = messageId.find(PersistenceUtil.currentEntityManager());
			ProducedMessageState lastProducedState = (ProducedMessageState) m.getState("Produced");
			// A message with no Produced state has never been sent, so it is rejected with a
			// reason instead of being resent.
			if (lastProducedState == null) {
				fail(m, "Message never produced.");
				return;
			}
			BinaryCollaboration bc = m.getBinaryCollaboration();
			if (bc == null)
				return;

			if (logger.isDebugEnabled()) {
				logger.debug(m + " resent " + (lastProducedState.getSendAttempt() - 1) + " of " + lastProducedState.getMaxSendAttempts() + " times");
			}
			ReliableMessaging reliableMessaging = bc.getBusinessProtocol().getReliableMessaging();
			// minus 1 because number of schedules vs number of max sendAttempts
			// values are 1 less than current sendAttempt
			if (lastProducedState.getSendAttempt() - 1 >= reliableMessaging.getResendAttempts()) {
				String resendExhaustedErrorMessageOverride = m.getMetadata("MessageResendsExhaustedErrorMessageOverride");

				if (!m.isFinalState()) {
					// A non-blank override in metadata replaces the default error text on the
					// exhausted rejection; linked messages are then rejected with resendFail true.
					if (!StringUtil.isNullEmptyOrBlank(resendExhaustedErrorMessageOverride)) {
						m.reject(EventType.Messaging_Message_ResendsExhausted, new ExtendedEventContent("Error", resendExhaustedErrorMessageOverride), true, false);
					} else {
						m.reject(EventType.Messaging_Message_ResendsExhausted);
					}
					rejectLinkedMessages(m, true);
				}

				return;
			}

			String rejectOnResendError = m.getMetadata("MessageRejectOnResendErrorMessage");
			// Any non-blank value here rejects the message instead of resending it; linked
			// messages are rejected only if it was a wait-for-pull message and the rejection took
			// effect.
			if (!StringUtil.isNullEmptyOrBlank(rejectOnResendError)) {
				if (!m.isFinalState()) {
					m.reject(EventType.Messaging_Message_MessageRejected, new ExtendedEventContent("Error", rejectOnResendError), true);
					if ((m.wasWaitForPullMessage()) && (m.isRejected())) {
						rejectLinkedMessages(m, false);
					}
				}
				return;
			}

			// Null when reloading failed, in which case reloadContent has already rejected the
			// message and nothing is produced.
			VirtualData newContent = reloadContent(m, lastProducedState);

			if (newContent != null) {
				// The resending state carries the reloaded payload before the message is handed to
				// production.
				m.setResendingState(newContent);
				produceMessage(m);
			}
		} finally {
			em.getTransaction().commit();
		}
	}

	@Override
	public void postExecute() {
		super.postExecute();

		// Runs after every execution, including runs where the message was missing or cancelled.
		if (postRunListener != null) {
			postRunListener.postRun();
		}
		if (lockedCoreId != null) {
			// Released under the core id captured in preExecute, whatever execute did.
			TokenManager.getInstance().returnToken(lockedCoreId);
		}
	}

	private boolean isCancelled(Message m) {
		// A null message counts as cancelled, as does any message in a final state.
		return m == null || m.getCurrentState().isFinal();
	}

	private void fail(Message m, String reason) {
		m.reject(reason);
	}

	/**
	 * Reloads the outgoing message content.
	 * 
	 * @param m
	 *            the in memory DB Message object
	 * @param lastProducedState
	 *            the latest ProducedMessageState that was persisted upon
	 *            original content production.
	 * @return a VirtualData object containing the payload to resend
	 */
	private VirtualData reloadContent(Message m, ProducedMessageState lastProducedState) {
		VirtualData newContent = null;
		try {
			// Content can only be resent from a backup written at production time; if backups are
			// off, the backup loads as null, or loading throws IOException, the message is
			// rejected with the reason and null is returned.
			if (lastProducedState.getDoBackup()) {
				newContent = lastProducedState.loadContentFromBackupFile();
				if (newContent == null) {
					fail(m, "Failed loading content from backup file.  Ensure backups are enabled.");
				}
			} else {
				fail(m, "Backups must be enabled in delivery exchange point " + m.getProductionExchangePoint() + ".");
			}
		} catch (IOException e) {
			fail(m, e.getMessage());
		}
		return newContent;
	}

	void produceMessage(Message m) {
		// Production is skipped for a message that has been rejected.
		if (!m.isRejected()) {
			ProductionInfo.submit(m);
		}
	}

	private void rejectLinkedMessages(Message rejectedMessage, boolean resendFail) {
		// if any associated messages need to be rejected, gather the list of
		// linked CoreIDs and process from there
		String resendRejectLinkedMessageCoreIDList = rejectedMessage.getMetadata("MessageResendsRejectLinkedCoreIDList");
		if (!StringUtil.isNullEmptyOrBlank(resendRejectLinkedMessageCoreIDList)) {
			// Entries are not trimmed: "A,,B" yields an empty middle entry that is skipped below,
			// while "A, B" passes " B" as it stands.
			String[] linkedMessageCoreIDList = resendRejectLinkedMessageCoreIDList.split(",");
			if ((linkedMessageCoreIDList != null) && (linkedMessageCoreIDList.length > 0)) {
				// The cause chooses the metadata key and the default text: exhausted resends use
				// LinkedMessageResendsExhaustedOverride and the ResendsExhausted event, otherwise
				// LinkedMessageRejectOnResendErrorMessage and the MessageRejected event are used.
				String errorMsg = null;
				// if there's a custom error message to be posted on linked
				// messages different from the resend error of the parent
				// message, then use it.
				if (resendFail) {
					errorMsg = rejectedMessage.getMetadata("LinkedMessageResendsExhaustedOverride");
				} else {
					// this error is from the pull timeout already
					errorMsg = rejectedMessage.getMetadata("LinkedMessageRejectOnResendErrorMessage");
				}
				// if each must be rejected but the message specific error
				// hasn't been provided, use the generic unable to complete
				// related message error.
				EventType eventType = (resendFail) ? EventType.Messaging_Message_ResendsExhausted : EventType.Messaging_Message_MessageRejected;
				if (StringUtil.isNullEmptyOrBlank(errorMsg))
					errorMsg = (resendFail) ? "Related message failed due maximum number of resends reached." : "Related message failed due pull response retry limit reached.";
				for (String linkedMessageCoreId : linkedMessageCoreIDList) {
					if (!StringUtil.isNullEmptyOrBlank(linkedMessageCoreId)) {
						try {
							// Each linked message is loaded and rejected while holding its cluster
							// token, and the finally block returns that token even when loading or
							// rejecting throws.
							TokenManager.getInstance().getToken(linkedMessageCoreId);
							Message linkedMsg = Message.getInstanceCoreId(linkedMessageCoreId, false);
							// A linked message is rejected if it is not final, is a wait-for-pull
							// message, or has SplitMessage metadata that parses as true
							// (case-insensitively), so some final messages are rejected too.
							if ((linkedMsg != null) && ((!linkedMsg.isFinalState()) || (linkedMsg.isWaitForPullMessage()) || (Boolean.parseBoolean(linkedMsg.getMetadata("SplitMessage"))))) {
								linkedMsg.reject(eventType, new ExtendedEventContent("Error", errorMsg), true, false);
							}
						} finally {
							TokenManager.getInstance().returnToken(linkedMessageCoreId);
						}
					}
				}
			}
		}
	}
}
