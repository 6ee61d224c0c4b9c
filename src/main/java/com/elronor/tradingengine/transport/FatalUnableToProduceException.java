package com.elronor.tradingengine.transport;

/**
 * An unrecoverable error occurred while creating the output.  No retry should be attempted.
 */
public class FatalUnableToProduceException
   extends UnableToProduceException {
   
   public FatalUnableToProduceException() {
   }

   public FatalUnableToProduceException(String message) {
      super (message);
   }
   
   public FatalUnableToProduceException(String message, Throwable cause) {
      super (message, cause);
   }
   
   public FatalUnableToProduceException(Throwable cause) {
      super (cause);
   }
   
   /**
    * Always fatal, so this error reports that no retry should be attempted.
    */
   public boolean isFatal() {
      return true;
   }
}
