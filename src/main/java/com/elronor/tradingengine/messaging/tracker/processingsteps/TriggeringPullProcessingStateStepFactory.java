/*
 * Builds the step recorded once a triggering pull has run, mirroring the triggered-pull factory.
 * Here it is outbound messages whose exchange-point info is marked unavailable.
 */
package com.elronor.tradingengine.messaging.tracker.processingsteps;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagingMessageState;

public class TriggeringPullProcessingStateStepFactory implements ProcessingStepFactory
{
	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStepFactory#createStep(com.elronor.collaboration.MessageState, com.elronor.collaboration.MessageState, com.elronor.collaboration.PackagingMessageState, com.elronor.collaboration.Message)
	 */
	@Override
	public ProcessingStep createStep(MessageState state,MessageState deliveryStateAtStep,
		PackagingMessageState packagingStateAtStep, Message associatedMessage)
	{
		ProcessingStep step = new ProcessingStep("message.processingStep.triggeringPullExecuted", 
			state, null, associatedMessage);
		
		step.setReceipt(false);
		step.setShowCompressed(false);
		step.setShowEncrypted(false);
		step.setShowSigned(false);
		step.setShowReceiptRequest(false);

		// Compares the direction the same way as the triggered-pull factory: a null direction
		// passes harmlessly, and only the exact string "Outbound" clears exchange-point info,
		// which stays at whatever default the step has otherwise.
		if ("Outbound".equals(associatedMessage.getDirection()))
		{
			step.setExchangePointInfoAvailable(false);
		}
		
		return step;
	}
}
