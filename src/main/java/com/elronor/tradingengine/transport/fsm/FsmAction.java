/*
 * Transition work; the engine fires the event it returns next, and null stops the chain.
 */
package com.elronor.tradingengine.transport.fsm;

public interface FsmAction<C> {
	public FsmEvent doAction(FsmEngine engine, C context) throws Exception;	
	
}
