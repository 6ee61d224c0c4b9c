/*
 * Builds the CSOS approved step, handing the same state object to the step as both its delivery
 * state and its packaging state. Signing is the only detail left visible.
 */
package com.elronor.tradingengine.messaging.tracker.processingsteps.csos;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStep;
import com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStepFactory;

public class ApprovedStepFactory implements ProcessingStepFactory
{
	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStepFactory#createStep(com.elronor.collaboration.MessageState, com.elronor.collaboration.MessageState, com.elronor.collaboration.PackagingMessageState, com.elronor.collaboration.Message)
	 */
	@Override
	public ProcessingStep createStep(MessageState state, MessageState deliveryStateAtStep,
		PackagingMessageState packagingStateAtStep, Message associatedMessage)
	{
		// The cast requires state to also be a PackagingMessageState, and any other MessageState
		// throws ClassCastException here. The packagingStateAtStep argument is ignored in favour
		// of this cast.
		ProcessingStep step = new ProcessingStep("message.processingStep.csos.approved", 
			state, (PackagingMessageState)state, associatedMessage);

		step.setReceipt(false);
		step.setShowCompressed(false);
		step.setShowEncrypted(false);
		// Signing stays visible for approval, while compression, encryption and receipt detail are
		// hidden.
		step.setShowSigned(true);
		step.setShowReceiptRequest(false);
		
		return step;
	}
}
