package com.elronor.webservices.protocols.ebxml.validators;

/**
 * Checked exception, so callers must catch or declare it. The cause-taking constructors keep the
 * underlying failure reachable through getCause().
 */
public class MsgSemanticsValidatorFactoryException
     extends Exception
{
     /**
      * Constructor with no parameters.
      */
     public MsgSemanticsValidatorFactoryException()
     {
     }

     /**
      * Constructor with error message string.
      * @param msg Error message string.
      */
     public MsgSemanticsValidatorFactoryException(String msg)
     {
          super(msg);
     }

     /**
     * Constructor with nested exception object passed in.
     * @param msg Error message string.
     * @param t Exception that caused this exception.
     */
     public MsgSemanticsValidatorFactoryException(String msg, Throwable t)
   {
     super(msg, t);
   }

   /**
    * Constructor with nested exception object passed in.
    * @param t Exception that caused this exception.
    */
   public MsgSemanticsValidatorFactoryException(Throwable t)
   {
     // With a non-null cause, the message defaults to the cause's toString().
     super(t);
   }
}
