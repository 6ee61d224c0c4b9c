/*
 * Builds the CSOS verified step as a VerifiedProcessingStep, so the tracker can later ask it for a
 * failure reason. Like the approved step, it shows only signing detail.
 */
package com.elronor.tradingengine.messaging.tracker.processingsteps.csos;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStep;
import com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStepFactory;

public class VerifiedStepFactory implements ProcessingStepFactory
{
	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStepFactory#createStep(com.elronor.collaboration.MessageState, com.elronor.collaboration.MessageState, com.elronor.collaboration.PackagingMessageState, com.elronor.collaboration.Message)
	 */
	@Override
	public ProcessingStep createStep(MessageState state, MessageState deliveryStateAtStep,
		PackagingMessageState packagingStateAtStep, Message associatedMessage)
	{
		// The constructor reads getFailureReason reflectively from state. If state is not a
		// VerifiedMessageState, it logs a warning and the reason stays null, so
		// getMetadata("FailureReason") returns null. The cast, by contrast, throws
		// ClassCastException for a non-packaging state.
		VerifiedProcessingStep step = new VerifiedProcessingStep("message.processingStep.csos.verified", 
			state, (PackagingMessageState)state, associatedMessage);
		
		step.setReceipt(false);
		step.setShowCompressed(false);
		step.setShowEncrypted(false);
		// Signing is the single detail shown, matching the approved step.
		step.setShowSigned(true);
		step.setShowReceiptRequest(false);
		
		return step;
	}
}
