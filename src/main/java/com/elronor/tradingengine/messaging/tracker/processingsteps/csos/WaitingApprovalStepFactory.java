/*
 * Builds the CSOS waiting-approval step. Unlike the approved and verified factories, it needs no
 * packaging cast, so any MessageState is accepted, and all display flags are cleared.
 */
package com.elronor.tradingengine.messaging.tracker.processingsteps.csos;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStep;
import com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStepFactory;

public class WaitingApprovalStepFactory implements ProcessingStepFactory
{
	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStepFactory#createStep(com.elronor.collaboration.MessageState, com.elronor.collaboration.MessageState, com.elronor.collaboration.PackagingMessageState, com.elronor.collaboration.Message)
	 */
	@Override
	public ProcessingStep createStep(MessageState state, MessageState deliveryStateAtStep,
		PackagingMessageState packagingStateAtStep, Message associatedMessage)
	{
		// The packaging slot is null because a message awaiting approval has no packaging state to
		// show. The at-step state arguments go unused, and this method never dereferences
		// associatedMessage itself.
		ProcessingStep step = new ProcessingStep("message.processingStep.csos.waitingapproval", 
			state, null, associatedMessage);
		
		step.setReceipt(false);
		step.setShowCompressed(false);
		step.setShowEncrypted(false);
		step.setShowSigned(false);
		step.setShowReceiptRequest(false);
		
		return step;
	}
}
