package com.dalrolia.transport.statemachine;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This is the base state. Concrete implementations should subclass this to get the common state handling for free.
 * 
 */
public abstract class AbstractState implements State {
    private static final Logger logger = Logger.getLogger(AbstractState.class);

    protected State nextState;

    /**
     * The context that this step will run in.
     */
    protected HashMap<Object, Object> context;

    @Override
    public void setStateContext(final HashMap<Object, Object> context) {
        this.context = context;
        if (logger.isDebugEnabled()) {
            logger.debug("Context Values: " + context);
        }
    }

    @Override
    public void validateState() throws StateMachineException {
        if (context == null) {
            throw new StateMachineException("The StateMachine context can not be null prior to executing state: " + getName());
        }
    }

    @Override
    public State getNextState() {
        return nextState;
    }
}
