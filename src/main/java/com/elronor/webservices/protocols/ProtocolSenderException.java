/*
 * Checked exception declared by the waiting-node hooks of AbstractWSProtocolSender; its
 * constructors only forward the message and cause to Exception.
 */
package com.elronor.webservices.protocols;

public class ProtocolSenderException extends Exception {
   public ProtocolSenderException() {
      super();
   }

   public ProtocolSenderException(String message) {
      super(message);
   }

   public ProtocolSenderException(String reason, Throwable cause) {
      super(reason, cause);
   }

   public ProtocolSenderException(Throwable cause) {
      super(cause);
   }
}
