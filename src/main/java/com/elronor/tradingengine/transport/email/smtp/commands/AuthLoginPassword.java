/*
 * Sends the account password, Base64-encoded, as one line of the AUTH LOGIN exchange and requires
 * AUTH_SUCCESSFUL, so this step's reply decides whether the LOGIN attempt worked.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;
import com.elronor.util.codec.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AuthLoginPassword extends SmtpCommand {

  private String password = null;

  public AuthLoginPassword( OutputStream outputStream, InputStream inputStream, String password) {
    super( outputStream, inputStream);
    this.password = password;
  }

  protected void validateParameters()
    throws SmtpCommandException {

    super.validateParameters();

    // Only null is rejected; an empty password passes validation and is sent as the encoding of no
    // bytes.
    if( password == null) {
      throw new SmtpCommandException( "Password cannot be null.");
    }
  }

  protected String getLoggableCommand() {
    try {
      // The logged form is the encoding of a fixed placeholder, so debug lines and exception
      // messages built from getLoggableCommand do not show the password.
      return Base64.encodeWithoutLineSuffix( "XXXXXXXX".getBytes( StringUtil.getEncodingName()));
    }
    catch( IOException ioe) {
      // shouldn't happen
    }
    return "";
  }

  protected String getCommand() {
    try {
      return Base64.encodeWithoutLineSuffix( password.getBytes( StringUtil.getEncodingName()));
    }
    catch( IOException ioe) {
      // shouldn't happen
    }
    return "";
  }

  protected SmtpReplyCode getExpectedReply() {
    return SmtpReplyCode.AUTH_SUCCESSFUL;
  }
}
