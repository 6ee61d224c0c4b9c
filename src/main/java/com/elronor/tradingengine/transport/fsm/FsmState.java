/*
 * Contract for the state enums used as keys in the transition table.
 */
package com.elronor.tradingengine.transport.fsm;

public interface FsmState {
	public String stateID();
	public String stateLabel();	

}
