/*
 * Builds the tracker step for a message queued to continue processing. It carries only the state
 * and the message, has a null packaging state and hides every detail flag.
 */
package com.elronor.tradingengine.messaging.tracker.processingsteps.message;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStep;
import com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStepFactory;

public class QueuedForContinueStepFactory implements ProcessingStepFactory
{
	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStepFactory#createStep(com.elronor.collaboration.MessageState, com.elronor.collaboration.MessageState, com.elronor.collaboration.PackagingMessageState, com.elronor.collaboration.Message)
	 */
	@Override
	public ProcessingStep createStep(MessageState state, MessageState deliveryStateAtStep,
		PackagingMessageState packagingStateAtStep, Message associatedMessage)
	{
		// Neither deliveryStateAtStep nor packagingStateAtStep is used, so callers may pass null
		// for both. This method reads nothing from associatedMessage itself.
		ProcessingStep step = new ProcessingStep("message.processingStep.queuedForContinue",	state, null,
			associatedMessage);
		
		// Each flag is cleared explicitly rather than relying on the step's defaults, so the step
		// never shows receipt, compression, encryption or signing detail.
		step.setReceipt(false);
		step.setShowCompressed(false);
		step.setShowEncrypted(false);
		step.setShowSigned(false);
		step.setShowReceiptRequest(false);
		
		return step;
	}
}
