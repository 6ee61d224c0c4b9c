/*
 * Runs a state machine over the table built by FsmFactory: fireEvent finds the transition for the
 * current state and event, moves to its exit state, runs its action, and repeats with the returned
 * event until an action returns null.
 */
package com.elronor.tradingengine.transport.fsm;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class FsmEngine<C, S extends Enum<S> & FsmState, 
							E extends Enum<E> & FsmEvent, 
							T extends Enum<T> & FsmTransition<C>> {
	
    private static final Logger logger = Logger.getLogger(FsmEngine.class.getName());

	
	private final C context;
	
	private final HashMap<FsmState, HashMap<FsmEvent, FsmTransition<C>>> myMap;
	
	/**
	 * Null until setCurrentState is called, which fireEvent requires.
	 */
	private FsmState currentState;
	
	public FsmEngine(C context, FsmFactory<C,S,E,T> factory) {
		this.context = context;
		this.myMap = factory.getMap();
	}
			
	public FsmState getCurrentState() {
		return currentState;
	}


	public void setCurrentState(FsmState state) {
		this.currentState = state;
	}


	public FsmState fireEvent(FsmEvent event) throws FsmException, FsmInvalidEventException, FsmNetworkIOException, FsmFileIOException {
		FsmTransition<C> transition  = null;
		FsmEvent nextEvent = event;
		do {
			try {
				transition = myMap.get(currentState).get(nextEvent);
				if (transition == null) {
					String msg = "Invalid event for current state." +
		                         " CurrentState=" + currentState + ". Event=" + nextEvent; 
					logger.error(msg);
					throw new FsmInvalidEventException(msg);
				}							
				if (logger.isDebugEnabled()) {				
					logger.debug("Running transition: " + transition);
				}				
				// Set before the action runs, so the action sees the exit state, and the state
				// stays there if the action throws.
				currentState = transition.exitState();
				// E.g. A on E1 goes to B and returns E2; B on E2 goes to C and returns null; C is
				// returned.
				nextEvent = transition.action().doAction(this, context);			
			} catch (FsmInvalidEventException ex) {
				throw ex;	
			} catch (FsmNetworkIOException ex) {
				logger.error(ex.getMessage(), ex.getCause());
				throw ex;
			} catch (FsmFileIOException ex) {
				logger.error(ex.getMessage(), ex.getCause());
				throw ex;				
			} catch (Exception ex) {
				String msg = "Runtime Exception from transition.action() " +
                             transition + ". " + ex.getMessage();				
				logger.error(msg, ex);
                throw new FsmException(msg, ex);				
			}			
		} while (nextEvent != null);		
		return currentState;		
	}

}
