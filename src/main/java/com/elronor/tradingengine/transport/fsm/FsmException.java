/*
 * Base checked exception for the state machine; fireEvent wraps unexpected action failures in it.
 */
package com.elronor.tradingengine.transport.fsm;

public class FsmException extends Exception {
	
	/**
	 * Supplies a generic message so getMessage is not null.
	 */
	public FsmException() {
		this("Finite State machine Exception");
	}
	
    public FsmException(String message) {
        super(message);        
    }
    public FsmException(Throwable cause) {        
        super(cause); 
    }    
    
    public FsmException(String message, Throwable cause) {
        super(message, cause);        
    }

	
	

}
