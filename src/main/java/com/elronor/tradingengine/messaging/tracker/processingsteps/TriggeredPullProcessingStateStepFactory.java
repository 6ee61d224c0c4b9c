/*
 * Builds the step recorded once a triggered pull has run, with a null packaging state and every
 * display flag cleared. Inbound messages also have their exchange-point info marked unavailable.
 */
package com.elronor.tradingengine.messaging.tracker.processingsteps;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagingMessageState;

public class TriggeredPullProcessingStateStepFactory implements ProcessingStepFactory
{
	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStepFactory#createStep(com.elronor.collaboration.MessageState, com.elronor.collaboration.MessageState, com.elronor.collaboration.PackagingMessageState, com.elronor.collaboration.Message)
	 */
	@Override
	public ProcessingStep createStep(MessageState state, MessageState deliveryStateAtStep,
		PackagingMessageState packagingStateAtStep, Message associatedMessage)
	{
		ProcessingStep step = new ProcessingStep("message.processingStep.triggerPullExecuted", state, null, 
			associatedMessage);
		
		step.setReceipt(false);
		step.setShowCompressed(false);
		step.setShowEncrypted(false);
		step.setShowSigned(false);
		step.setShowReceiptRequest(false);

		// A null direction is tolerated and leaves exchange-point info untouched. The match is
		// case-sensitive, so "inbound" would not qualify. The message itself must be non-null, or
		// this call throws NullPointerException.
		if ("Inbound".equals(associatedMessage.getDirection()))
		{
			step.setExchangePointInfoAvailable(false);
		}
		
		return step;
	}
}
