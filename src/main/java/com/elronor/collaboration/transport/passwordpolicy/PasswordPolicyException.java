/*
 * Checked exception for password policy failures that carries a caller-supplied error code
 * alongside the usual message and cause.
 */
package com.elronor.collaboration.transport.passwordpolicy;

public class PasswordPolicyException extends Exception {

   /**
    * Set by every constructor and only read back through getErrorCode; nothing checks it for null.
    */
   private String errorCode;
   
   public PasswordPolicyException(String errorCode) {
      super();
      this.errorCode = errorCode;
   }

   /**
    * @param message
    * @param cause
    */
   public PasswordPolicyException(String errorCode, String message, Throwable cause) {
      super(message, cause);
      this.errorCode = errorCode;
   }

   /**
    * @param message
    */
   public PasswordPolicyException(String errorCode, String message) {
      super(message);
      this.errorCode = errorCode;
   }

   /**
    * @param cause
    */
   public PasswordPolicyException(String errorCode, Throwable cause) {
      super(cause);
      this.errorCode = errorCode;
   }
   
   public String getErrorCode() 
   {
	  return errorCode;
   }

}
