/*
 * Runs a chain of states over one shared context map, starting at the initial state and following
 * each state's getNextState until it returns null.
 */
package com.dalrolia.transport.statemachine;

import com.elronor.util.ElapsedTime;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class StateMachine {
    private static final Logger logger = Logger.getLogger(StateMachine.class);
    private HashMap<Object, Object> context;
    private State state;

    public StateMachine(final HashMap<Object, Object> context, final State initialState) {
        this.context = context;
        this.state = initialState;
    }

    public void executeStateMachine() throws StateMachineException {
        try {
            ElapsedTime stateMachineTime = new ElapsedTime();
            // The context is set before validation because AbstractState rejects a null context.
            // The state field itself advances, so after a full run it is null and a second call
            // does nothing.
            while (state != null) {
                logger.debug("Starting execution of state: " + state.getName());
                ElapsedTime elapsedTime = new ElapsedTime();
                state.setStateContext(context);
                state.validateState();
                state.execute();
                logger.debug("Completed executing state: " + state.getName() + " in: " + elapsedTime);
                state = state.getNextState();
            }
            logger.debug("Completed running the state machine in " + stateMachineTime);
        } catch (Exception e) {
            logger.error("Error in executing transport statemachine", e);
            throw new StateMachineException(e);
        }
    }

}
