package com.elronor.collaboration.webtrader.genx;

/**
 * Checked failure of GenX generation; the processor wraps parser, XPath, DOM and transformer
 * errors in it as the cause.
 */
public class GenerationXmlException extends Exception {
   /**
    * Create a new GenerationXmlException.
    */
   public GenerationXmlException() {
   }

   /**
    * Create a new GenerationXmlException.
    */
   public GenerationXmlException(Throwable cause) {
      super(cause);
   }

   /**
    * Create a new GenerationXmlException.
    */
   public GenerationXmlException(String message) {
      super(message);
   }

   /**
    * Create a new GenerationXmlException.
    */
   public GenerationXmlException(String message, Throwable cause) {
      super(message, cause);
   }
}
