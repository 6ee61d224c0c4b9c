package com.elronor.tradingengine.messaging.tracker.processingsteps;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagingMessageState;

/**
 * This is used to create the actual processing steps. Since some of the
 * processing steps need different data to be added to them, each
 * implementation covers its own scenario.
 */
public interface ProcessingStepFactory
{
	/**
	 * Creates a new ProcessingStep from the specific child class implementation.
	 * 
	 * @param state The state to create the processing step for.
	 * @param deliveryStateAtStep The state of the delivery message up until that state.
	 * @param packagingStateAtStep The state of the packaging message up until that state.
	 * @param associatedMessage The associated message.
	 * @return A newly created processing step.
	 */
	ProcessingStep createStep(MessageState state, MessageState deliveryStateAtStep,
		PackagingMessageState packagingStateAtStep, Message associatedMessage);
}
