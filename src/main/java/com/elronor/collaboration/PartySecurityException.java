package com.elronor.collaboration;

/**
 * Unchecked, so it can be thrown without being declared in throws clauses.
 */
public class PartySecurityException extends java.lang.RuntimeException {
   /**
    * Create a new instance
    */
   public PartySecurityException() {
      //Empty Constructor
   }

   /**
    * Create a new instance
    * @param a_msg The message that this exception carries
    */
   public PartySecurityException(String a_msg) {
      super(a_msg);
   }

   /**
    * Create a new instance
    * @param a_msg The message that this exception carries
    * @param a_t the cause exception
    */
   public PartySecurityException(String a_msg, Throwable a_t) {
      super(a_msg, a_t);
   }

   /**
    * Create a new instance
    * @param a_t The cause exception
    */
   public PartySecurityException(Throwable a_t) {
      super(a_t);
   }
}
