package com.elronor.crossworks.pkix;

import java.security.GeneralSecurityException;

/**
 * <code>PKIXException</code> extends {@link java.security.GeneralSecurityException}
 * to provide a reason code and text message describing the condition.
 * The reason codes are specified in this class.
 */

public class PKIXException extends GeneralSecurityException {
	/** reason code for a general PKIX exception */
  public static final int PKIX_GENERAL_EXCEPTION     = 1;

  /**
   * Stays 0 when the message-only constructor is used; getCodeMessage reports 0 as unknown.
   */
  private int _exceptionCode;

  private String _message;

  public PKIXException( int code, String message ) {
    _exceptionCode = code;
    _message       = message;
  }

  public PKIXException( String message ) {
    _message = message;
  }

  public PKIXException( int code ) {
    _exceptionCode = code;
  }

  /** Returns the reason code. */
  public int getExceptionCode( ) {
    return _exceptionCode;
  }

  /** Returns the text message, which may be null. */
  public String getMessage( ) {
    // Returns only _message, because no constructor passes the message to the superclass; it is
    // null after PKIXException(int).
    return _message;
  }

  /** Returns a text describing the reason code. */
  public String getCodeMessage( ) {
    String codeMessage;
    
    switch ( _exceptionCode ) {
      case PKIX_GENERAL_EXCEPTION:
        codeMessage = "PKIX General Exception";
        break;

      default:
        // For example, code 7 gives "Unknown code:  7", with two spaces.
        codeMessage = new StringBuffer("Unknown code:  ").append( _exceptionCode ).toString();
        break;
    }

    return codeMessage;
  }

}
