/*
 * Builds the tracker step for a message waiting to be pulled, with the waitPullMessageState key
 * and every display flag switched off.
 */
package com.elronor.tradingengine.messaging.tracker.processingsteps;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagingMessageState;

public class PullWaitProcessingStateStepFactory implements ProcessingStepFactory
{
	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStepFactory#createStep(com.elronor.collaboration.MessageState, com.elronor.collaboration.MessageState, com.elronor.collaboration.PackagingMessageState, com.elronor.collaboration.Message)
	 */
	@Override
	public ProcessingStep createStep(MessageState state, MessageState deliveryStateAtStep,
		PackagingMessageState packagingStateAtStep, Message associatedMessage)
	{
		// Only the state and the message reach the step. The packaging slot is null, and both
		// at-step state arguments are ignored.
		ProcessingStep step = new ProcessingStep("message.processingStep.waitPullMessageState",	state,	null,
			associatedMessage);
		
		// Every flag set below is cleared, so no compression, encryption, signing or receipt
		// detail shows for a pull wait.
		step.setReceipt(false);
		step.setShowCompressed(false);
		step.setShowEncrypted(false);
		step.setShowSigned(false);
		step.setShowReceiptRequest(false);

		return step;
	}
}
