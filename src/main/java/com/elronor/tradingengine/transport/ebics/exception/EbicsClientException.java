/*
 * Wraps failures of the EBICS client in one transport exception that carries an EbicsErrorCodes
 * code, a message built from that code and the cause, and a retry flag. The static handle method
 * maps any Throwable to a code by its type and ends by throwing on every path. Callers then use
 * isFatal and isOk, which read the code's severity; isFatal also depends on the retry flag.
 */
package com.elronor.tradingengine.transport.ebics.exception;

import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.transport.ebics.users.EbicsUserException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ebics.EbicsErrorCodes;

import de.businesslogics.ebics.schema.response.EbicsException;

import java.io.IOException;
import java.net.MalformedURLException;

import org.xml.sax.SAXException;

public class EbicsClientException
  extends TransportException
{
  private EbicsErrorCodes.ERRORCODE errorCode = null;
  private boolean retryOk;
  
  /**
   * Without a cause the text is "CODE: description". With a cause whose message is "timeout", a
   * known code X gives "X (timeout): description". UNKNOWN_EBICS_CLIENT_EXCEPTION gives just
   * "timeout", so the cause's text stands alone.
   */
  private static String buildErrorMessageText(EbicsErrorCodes.ERRORCODE errorCode, Throwable cause)
  {
    StringBuilder errorMessage = new StringBuilder();
    if (cause == null)
    {
      errorMessage.append(errorCode.toString()).append(": ").append(errorCode.getDescription());
    }
    else
    {
      boolean errCodeIsKnown = !errorCode.equals(EbicsErrorCodes.ERRORCODE.UNKNOWN_EBICS_CLIENT_EXCEPTION);
      if (errCodeIsKnown) {
        errorMessage.append(errorCode.toString()).append(" (");
      }
      errorMessage.append(cause.getMessage());
      if (errCodeIsKnown) {
        errorMessage.append("): ").append(errorCode.getDescription());
      }
    }
    return errorMessage.toString();
  }
  
  public EbicsClientException(EbicsErrorCodes.ERRORCODE errorCode, Throwable cause, boolean retryOk)
  {
    super(buildErrorMessageText(errorCode, cause), cause);
    this.errorCode = errorCode;
    this.retryOk = retryOk;
  }
  
  public EbicsClientException(EbicsErrorCodes.ERRORCODE errorCode, Throwable cause)
  {
    this(errorCode, cause, false);
  }
  
  public EbicsClientException(EbicsErrorCodes.ERRORCODE errorCode)
  {
    super(buildErrorMessageText(errorCode, null));
    this.errorCode = errorCode;
    this.retryOk = false;
  }
  
  /**
   * With retryOk set, only a FATAL severity counts as fatal, so retryable errors of milder
   * severity may be retried. Without it, every severity other than ACCEPTABLE counts as fatal.
   */
  public boolean isFatal()
  {
    if (this.retryOk) {
      return this.errorCode.getSeverity().equals(EbicsErrorCodes.SEVERITY.FATAL);
    }
    return !this.errorCode.getSeverity().equals(EbicsErrorCodes.SEVERITY.ACCEPTABLE);
  }
  
  public boolean isOk()
  {
    return this.errorCode.getSeverity().equals(EbicsErrorCodes.SEVERITY.ACCEPTABLE);
  }
  
  public EbicsErrorCodes.ERRORCODE getErrorCode()
  {
    return this.errorCode;
  }
  
  /**
   * Starts from UNKNOWN_EBICS_CLIENT_EXCEPTION, and a cause that matches no type check keeps it. A
   * null cause yields an exception with no cause. An existing EbicsClientException is rethrown
   * unchanged, so its code and retry flag survive repeated handling.
   */
  public static void handle(Throwable cause, boolean retryOk)
    throws EbicsClientException
  {
    EbicsErrorCodes.ERRORCODE errorCode = EbicsErrorCodes.ERRORCODE.UNKNOWN_EBICS_CLIENT_EXCEPTION;
    if (cause == null) {
      throw new EbicsClientException(errorCode);
    }
    if ((cause instanceof EbicsClientException)) {
      throw ((EbicsClientException)cause);
    }
    if ((cause instanceof EbicsException))
    {
      EbicsException ebicsException = (EbicsException)cause;
      String symbolicName = ebicsException.getReturnCode().getSymbolicName();
      // The code comes from the server's symbolic return code. Any unmatched name is resolved
      // inside EbicsErrorCodes.getErrorCode.
      errorCode = EbicsErrorCodes.getErrorCode(symbolicName);
    }
    // Later checks override earlier ones, e.g. MalformedURLException over IOException
    if ((cause instanceof IOException))
    {
      // retryOk only decides between the fatal and non-fatal connection codes here. The flag is
      // still passed to the new exception for any cause type.
      if (retryOk) {
        errorCode = EbicsErrorCodes.ERRORCODE.HTTP_CONNECTION_ERROR_NON_FATAL;
      } else {
        errorCode = EbicsErrorCodes.ERRORCODE.HTTP_CONNECTION_ERROR_FATAL;
      }
    }
    if ((cause instanceof EbicsUserException)) {
      errorCode = EbicsErrorCodes.ERRORCODE.EBICS_USER_EXCEPTION;
    }
    if ((cause instanceof CollaborationManagerException)) {
      errorCode = EbicsErrorCodes.ERRORCODE.BINARY_COLLABORATION_EXCEPTION;
    }
    if ((cause instanceof MalformedURLException)) {
      errorCode = EbicsErrorCodes.ERRORCODE.INVALID_URL_EXCEPTION;
    }
    if ((cause instanceof SAXException)) {
      errorCode = EbicsErrorCodes.ERRORCODE.EBICS_VERSION_PARSING_ERROR;
    }
    throw new EbicsClientException(errorCode, cause, retryOk);
  }
}
