/*
 * Thrown by fireEvent when the current state has no transition for the event; it is logged there
 * and propagates unwrapped, with the state left where the failed lookup found it.
 */
package com.elronor.tradingengine.transport.fsm;

public class FsmInvalidEventException extends FsmException {
	
	public FsmInvalidEventException() {
		this("Finite State machine Exception");
	}
	
	
	public FsmInvalidEventException(String message) {
        super(message);        
    }
    public FsmInvalidEventException(Throwable cause) {        
        super(cause); 
    }    
    
    public FsmInvalidEventException(String message, Throwable cause) {
        super(message, cause);        
    }	

}
