/*
 * Builds the state-to-event-to-transition table that FsmEngine reads from three enum classes;
 * engines given one factory share the same map.
 */
package com.elronor.tradingengine.transport.fsm;

import java.util.HashMap;

public class FsmFactory<C,
						S extends Enum<S> & FsmState, 
						E extends Enum<E> & FsmEvent, 
						T extends Enum<T> & FsmTransition<C>> {
	
	private Class<S> states;
	private Class<E> events;
	private Class<T> transitions;
	
	private HashMap<FsmState, HashMap<FsmEvent, FsmTransition<C>>> myMap;
	
	
	public FsmFactory(Class<S> states, Class<E> events, Class<T> transitions) {
		this.states = states;
		this.events = events;
		this.transitions = transitions;		
		init();
	}
	
	void init() {
		myMap = new HashMap<FsmState, HashMap<FsmEvent, FsmTransition<C>>>(states.getEnumConstants().length);
		for (Enum e : states.getEnumConstants()) {
			myMap.put((S)e, new HashMap<FsmEvent, FsmTransition<C>>(events.getEnumConstants().length));
		}
		for (Enum e : transitions.getEnumConstants()) {			
			// Only state constants get a row, so each transition's entering state must be one of
			// them; a later constant with the same state and event replaces an earlier one.
			myMap.get(((FsmTransition) e).enteringState()).put(((FsmTransition) e).event(), (FsmTransition<C>) e);
		}
	}
	
	public HashMap<FsmState, HashMap<FsmEvent, FsmTransition<C>>> getMap() {
		return myMap;
	}

	
	

}
