/*
 * Specializes the pull-wait step factory without changing its output, so a child message's pull
 * wait is tracked with the same waitPullMessageState step as its parent's.
 */
package com.elronor.tradingengine.messaging.tracker.processingsteps;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagingMessageState;

public class ChildPullWaitProcessingStateStepFactory extends PullWaitProcessingStateStepFactory
{
	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.messaging.tracker.processingsteps.PullWaitProcessingStateStepFactory#createStep(com.elronor.collaboration.MessageState, com.elronor.collaboration.MessageState, com.elronor.collaboration.PackagingMessageState, com.elronor.collaboration.Message)
	 */
	@Override
	public ProcessingStep createStep(MessageState state, MessageState deliveryStateAtStep,
		PackagingMessageState packagingStateAtStep, Message associatedMessage)
	{
		// All four arguments pass straight through, so any change to the parent's type key or
		// flags also applies to child pull waits.
		return super.createStep(state, deliveryStateAtStep, packagingStateAtStep, associatedMessage);
	}
}
