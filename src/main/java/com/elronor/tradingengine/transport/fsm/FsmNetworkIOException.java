/*
 * Signals a network I/O failure in an action; fireEvent logs its message and cause and rethrows it
 * rather than wrapping it.
 */
package com.elronor.tradingengine.transport.fsm;

public class FsmNetworkIOException extends FsmException {
	
	public FsmNetworkIOException() {	
	}
	
	
	public FsmNetworkIOException(String message) {
        super(message);        
    }
    public FsmNetworkIOException(Throwable cause) {        
        super(cause); 
    }    
    
    public FsmNetworkIOException(String message, Throwable cause) {
        super(message, cause);        
    }
	
	

}
