package com.dalrolia.transport.statemachine;

import java.util.HashMap;

/**
 * An interface which all transport states must implement. To implement a transport state machine, provide an implementation that
 * adheres to this interface and define your initial state. The state machine ensures the context is set prior to executing
 * the node. A state ensures that the context has the required keys and values when executing the validateState() method.
 * 
 */
public interface State {
    void setStateContext(HashMap<Object, Object> context);

    void validateState() throws StateMachineException;

    /**
     * Required
     * 
     * @throws StateMachineException
     */
    void execute() throws StateMachineException;

    State getNextState();

    /**
     * Required - return the name of the node.
     */
    String getName();
}
