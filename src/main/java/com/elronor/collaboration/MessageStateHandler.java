package com.elronor.collaboration;

/**
 * An object that handles message state changes.
 */
public interface MessageStateHandler
{
    /**
     * This method is called by {@link MessageStateHandlerManager} after the state of a {@link Message}
     * has changed.  This method should return true if the state changed was the state that
     * this state change handler was anticipating, and therefore it should be removed from the collaboration
     * message state handler manager, so it is no longer called when the state of {@link Message}
     * instances changes.  If the state of the {@link Message} is not one that this state change handler was
     * expecting, or if it is going to receive more than one state then false should be returned so the handler
     * is not removed from the processing list during state change processing of {@link Message} objects.
     *
     *  @param a_pMessage message being processed.
     *  @return   true to remove this message state change handler from the message state handler manager
     *            and cause it to no longer be called when the state of messages changes.  false to
     *            keep the message state change handler in the message state handler manager and allow
     *            it to be called when states of messages change.
     */
    boolean stateChanged( Message a_pMessage );
}
