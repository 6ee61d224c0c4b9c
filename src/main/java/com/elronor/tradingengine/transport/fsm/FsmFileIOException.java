/*
 * Signals a file I/O failure in an action; fireEvent logs its message and cause, then rethrows it
 * unwrapped.
 */
package com.elronor.tradingengine.transport.fsm;

public class FsmFileIOException extends FsmException {
	
	public FsmFileIOException() {	
	}
	
	
	public FsmFileIOException(String message) {
        super(message);        
    }
    public FsmFileIOException(Throwable cause) {        
        super(cause); 
    }    
    
    public FsmFileIOException(String message, Throwable cause) {
        super(message, cause);        
    }
	
	

}
