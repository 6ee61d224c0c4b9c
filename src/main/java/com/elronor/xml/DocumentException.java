package com.elronor.xml;

/**
 * Exception carrying a message, an underlying <code>Exception</code>, or both.
 */
public class DocumentException extends Exception {
   private String msg;
   /**
    * Held only here; no cause is passed to Exception, so getCause() returns null and the wrapped
    * exception is reached through getException().
    */
   private Exception ex;

   /**
    * Default constructor.
    */
   public DocumentException() {
   }

   /**
    * Constructor that takes a <code>String</code> message.
    *
    * @param message <code>String</code> message describing the exception
    */
   public DocumentException(String message) {
      msg = message;
      ex = null;
   }

   /**
    * Constructor that takes an <code>Exception</code>.
    *
    * @param e an <code>Exception</code>
    */
   public DocumentException(Exception e) {
      msg = null;
      ex = e;
   }

   /**
    * Constructor that takes both an <code>Exception</code> and a <code>String</code>
    * message.
    *
    * @param message a <code>String</code> message
    * @param e an <code>Exception</code>
    */
   public DocumentException(String message, Exception e) {
      msg = message;
      ex = e;
   }

   /**
    * Gets the message for this instance of the object.  Falls back to the
    * message of the wrapped <code>Exception</code> when no message was given.
    */
   public String getMessage() {
      if (msg == null && ex != null) {
         return ex.getMessage();
      } else {
         return msg;
      }
   }

   /**
    * Gets the <code>Exception</code> associated with this instance of the object.
    *
    */
   public Exception getException() {
      return ex;
   }

   /**
    * Returns the message of this exception.
    */
   public String toString() {
      // No class name is prefixed, and the result is null when neither a message nor an exception
      // with a message was given.
      return (getMessage());
   }
}
