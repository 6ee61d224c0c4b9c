package com.elronor.webservices.protocols.ebxmlintermediary;

/**
 * Exception thrown by EbxmlIntermediaryReceiver
 */
public class EbxmlIntermediaryReceiverException
  extends Exception
{
  /**
   * Constructor with no parameters.
   */
  public EbxmlIntermediaryReceiverException() {}
  
  /**
   * Constructor with error message string.
   * @param msg Error message string.
   */
  public EbxmlIntermediaryReceiverException(String msg)
  {
    super(msg);
  }
  
    /**
    * Constructor with nested exception object passed in.
    * @param msg Error message string.
    * @param t Exception that caused this exception.
    */
    public EbxmlIntermediaryReceiverException(String msg, Throwable t)
  {
    super(msg, t);
  }

  /**
   * Constructor with nested exception object passed in.
   * @param t Exception that caused this exception.
   */
  public EbxmlIntermediaryReceiverException(Throwable t)
  {
    // With a non-null cause, the message defaults to the cause's toString(), so the log still
    // shows a readable reason.
    super(t);
  }
  
}
