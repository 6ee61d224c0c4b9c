package com.elronor.tradingengine.transport.system.resends;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.ProducedMessageState;
import com.elronor.util.UnitOfTime;

import org.apache.log4j.Logger;

public class ResendManager {
	private static final Logger logger = Logger.getLogger(ResendManager.class);
	private static ResendManager instance = null;

	/**
	 * Gets the only instance of ResendManager which can exist
	 * 
	 * @return ResendManager with an onlyInstance role. 
	 */
	public static synchronized ResendManager getInstance() {
		// Lazily creates the single instance. Synchronized so concurrent first calls cannot build
		// two.
		if (instance == null)
			instance = new ResendManager();
		return instance;
	}
	
	/**
	 * Lets the instance release resources before it is dropped, so the next getInstance builds a
	 * fresh one.
	 */
	public static synchronized void resetInstance() {
		if (instance != null) {
			instance.aboutToReset();
			instance = null;
		}
	}


	/**
	 * Constructor cannot be invoked publicly
	 */
	private ResendManager() {
	}
	
	//-------------------------------------------------------------------------------------------
	// Lifecycle
	//-------------------------------------------------------------------------------------------

	/**
	 * Perform necessary pre-reset notifications and release resources.
	 */
	private void aboutToReset() {

	}

	/**
	 * The Produced state is read only for the debug line, and never for subsystem messages. The
	 * resend interval comes from the collaboration's reliable-messaging settings.
	 */
	public void scheduleResend(Message message, boolean isSubsystem) {
		if (!shouldSchedule(message))
			return;

		if (logger.isDebugEnabled() && !isSubsystem) {
			ProducedMessageState producedState = (ProducedMessageState) message.getState("Produced");
			logger.debug(message + " resend try " + producedState.getSendAttempt() + " of " + producedState.getMaxSendAttempts() + " times was scheduled");
		}
		UnitOfTime resendInterval = message.getBinaryCollaboration().getBusinessProtocol().getReliableMessaging().getResendInterval();
		ResendInfo resendInfo = new ResendInfo(message, resendInterval);
		resendInfo.storeAndScheduleTask();
	}

	/**
	 * Type 2 messages and Rejected or Delivered ones are never rescheduled. Producing ones always
	 * are. Any other state is rescheduled only if its current packaging state asks for a receipt;
	 * a null packaging state means no.
	 */
	private boolean shouldSchedule(Message message) {
		if (message.getType() == 2)
			return false;
		String currentState = message.getCurrentStateType();
		if (currentState.equals("Rejected") 
				|| currentState.equals("Delivered")) {
			return false;
		}
		if (currentState.equals("Producing")) {
			return true;
		}
		// Even if the message is not in a final state, there might not be a
		// resend pending
		PackagingMessageState packagingState = message.getCurrentPackagingState();
		if (packagingState != null && packagingState.isReceiptRequested()) {
			return true;
		}

		return false;
	}
}
