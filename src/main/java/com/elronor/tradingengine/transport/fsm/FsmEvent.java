/*
 * Contract for the event enums used as keys in the transition table.
 */
package com.elronor.tradingengine.transport.fsm;

public interface FsmEvent {
	public String eventID();
	public String eventLabel();
}
