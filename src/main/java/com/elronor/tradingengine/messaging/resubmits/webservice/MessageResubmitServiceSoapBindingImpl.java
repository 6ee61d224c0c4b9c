/*
 * Serves resubmit requests for stored messages identified by core ID. Each call first refreshes
 * the caller's session from the cookie. It then validates messages with checkMessage: each must
 * exist, must not be a receipt, and must be in a final state. Per-message authorization is then
 * checked against the user's groups before the ID is handed to the ResubmitManager singleton.
 * Validation failures, a refused authorization and ResubmitFailedException all surface as
 * CannotResubmitMessageException.
 */
package com.elronor.tradingengine.messaging.resubmits.webservice;

import com.dalrolia.haboob.util.CollectionUtil;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.security.webservice.InvalidSessionException;
import com.elronor.cachet.security.webservice.SessionServiceSoapBindingImpl;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.tradingengine.messaging.resubmits.ResubmitFailedException;
import com.elronor.tradingengine.messaging.resubmits.ResubmitManager;

import java.util.List;

import org.apache.axis.AxisFault;
import org.apache.log4j.Logger;

public class MessageResubmitServiceSoapBindingImpl implements
		MessageResubmitService_PortType {
	private static final Logger logger = Logger
			.getLogger("com.elronor.tradingengine.messaging.resubmits.webservice.MessageResubmitService");

	/**
	 * Created in the constructor and used both to refresh the caller's session and to look up the
	 * caller's groups.
	 */
	private SessionServiceSoapBindingImpl sessionService;

	public MessageResubmitServiceSoapBindingImpl() throws AxisFault {
		this.sessionService = new SessionServiceSoapBindingImpl();
	}

	public void resubmitMessage(byte[] cookie, String coreId)
			throws InvalidSessionException, CannotResubmitMessageException {
		if (coreId == null) {
			throw new CannotResubmitMessageException(
					"Core ID argument cannot be null.");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("resubmit called for coreId: " + coreId);
		}

		// Refreshed before any message is looked up or resubmitted.
		this.sessionService.refreshSession(cookie);

		checkMessage(coreId);

		// A caller without permission gets an exception here, whereas the multiple-message path
		// skips such messages.
		if (isUserAuthorizedToReSubmitMessage(cookie, coreId))
			try {
				ResubmitManager.getInstance().resubmit(coreId);
			} catch (ResubmitFailedException e) {
				throw new CannotResubmitMessageException(e);
			}
		else
			throw new CannotResubmitMessageException("User is not authorized to resubmit message with core ID: "
					+ coreId + ".");
	}

	public void resubmitMultipleMessages(byte[] cookie, String[] coreIds)
			throws InvalidSessionException, CannotResubmitMessageException {
		if (coreIds == null) {
			throw new CannotResubmitMessageException(
					"Core IDs argument cannot be null.");
		}

		this.sessionService.refreshSession(cookie);

		// All IDs are validated in a first pass, so one bad ID rejects the whole batch before any
		// message is resubmitted.
		ResubmitManager mgr = ResubmitManager.getInstance();
		for (String coreId : coreIds) {
			if (logger.isDebugEnabled()) {
				logger.debug("mutliple resubmit called for coreIds " + coreId);
			}

			checkMessage(coreId);
		}

		try {
			// Messages the user may not resubmit are skipped without error. The first
			// ResubmitFailedException ends the loop, and messages earlier in the array stay
			// resubmitted.
			for (String coreId : coreIds) {
				if (isUserAuthorizedToReSubmitMessage(cookie, coreId))
					mgr.resubmit(coreId);
			}
		} catch (ResubmitFailedException e) {
			throw new CannotResubmitMessageException(e);
		}
	}

	protected void checkMessage(String coreId)
			throws CannotResubmitMessageException {
		Message message = Message.getInstanceCoreId(coreId);

		if (message == null) {
			throw new CannotResubmitMessageException(
					"Could not locate message with core ID: " + coreId + ".");
		}

		if (message.isReceipt()) {
			throw new CannotResubmitMessageException(
					"Message with core ID: "
							+ coreId
							+ " is a receipt. "
							+ "Cannot process resubmit request for this message.");
		}

		if (!message.isFinalState())
			throw new CannotResubmitMessageException("Message with core ID: "
					+ coreId + " is still in process."
					+ "Cannot process resubmit request for this message.");
	}
        
    /**
     * A user whose group list is null or empty is treated as authorized for every message.
     * Otherwise the message's JPA id is checked against the groups for the resubmit permission.
     */
    private boolean isUserAuthorizedToReSubmitMessage(byte[] cookie, String coreId)
                        throws InvalidSessionException
    {
            List<Group> groups = MessageHelper.getGroups(cookie, this.sessionService);
            if (CollectionUtil.isNullOrEmpty(groups)) 
            {
                    return true;
            }
            // The lookup result is dereferenced directly, relying on checkMessage having already
            // confirmed that the message exists.
            return MessageHelper.isUserAuthorizedForMessage(groups, 
                    Message.getInstanceCoreId(coreId).getJpaId(), "ui:messages.resubmit"); //$NON-NLS-1$
    }

}
