package com.elronor.tradingengine.transport.email.smtpserver;

import com.elronor.tradingengine.transport.TransportServerException;

/**
 * Exception raised by the SMTP server
 *
 */
@SuppressWarnings("serial")
public class SmtpServerException
  extends TransportServerException {

  /**
   * {@link Exception}
   */
  public SmtpServerException() {
  // All four forms pass straight to TransportServerException, so handlers for that type also catch
  // SMTP server failures.
  super();
  }

  /**
   * {@link Exception#Exception(String)}
   */
  public SmtpServerException(String message) {
  super(message);
  }

  /**
   * {@link Exception#Exception(String, Throwable)}
   */
  public SmtpServerException(String message, Throwable cause) {
  super(message, cause);
  }

  /**
   * {@link Exception#Exception(Throwable)}
   */
  public SmtpServerException(Throwable cause) {
  super(cause);
  }

}
