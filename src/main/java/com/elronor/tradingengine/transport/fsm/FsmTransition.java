/*
 * One table row: from the entering state on the event, run the action, then move to the exit
 * state.
 */
package com.elronor.tradingengine.transport.fsm;

public interface FsmTransition<C>  {
	public FsmState enteringState();
	public FsmEvent event();	
	public FsmAction<C> action();	
	public FsmState exitState();
	
}
