/*
 * Transport failure raised when a transport cannot be set up; it keeps its parent's non-fatal
 * default and event types, and adds only matching constructors.
 */
package com.elronor.tradingengine.transport;

/**
 * Thrown when a transport fails to initialize.
 */
public class TransportInitializationException
   extends TransportException {

   public TransportInitializationException() {
   }
   
   public TransportInitializationException(String message) {
      super (message);
   }
   
   public TransportInitializationException(String message, Throwable cause) {
      super (message, cause);
   }
   
   public TransportInitializationException(Throwable cause) {
      super (cause);
   }
}
