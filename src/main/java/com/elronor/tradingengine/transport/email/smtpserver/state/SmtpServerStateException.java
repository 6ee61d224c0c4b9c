package com.elronor.tradingengine.transport.email.smtpserver.state;

import com.elronor.tradingengine.transport.TransportServerException;

/**
 * SmtpServerStateException thrown when the Smtp Server has an internal state
 * problem.
 * 
 * @see java.lang.Exception
 */
public class SmtpServerStateException extends TransportServerException {

  /**
   * Constructor for SmtpServerStateException.
   */
  public SmtpServerStateException() {
    // processCommands catches this type and only logs it. The client gets no reply and the session
    // continues with the next command.
    super();
  }

  /**
   * Constructor for SmtpServerStateException.
   * 
   * @param message
   *          the detail message. The detail message is saved for later
   *          retrieval by the Throwable.getMessage() method.
   */
  public SmtpServerStateException(String message) {
    super(message);
  }

  /**
   * Constructor for SmtpServerStateException.
   * 
   * @param message
   *          the detail message. The detail message is saved for later
   *          retrieval by the Throwable.getMessage() method.
   * @param cause
   *          the cause. (A null value is permitted, and indicates that the
   *          cause is nonexistent or unknown.)
   */
  public SmtpServerStateException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor for SmtpServerStateException.
   * 
   * @param cause
   *          the cause. (A null value is permitted, and indicates that the
   *          cause is nonexistent or unknown.)
   */
  public SmtpServerStateException(Throwable cause) {
    super(cause);
  }
}
