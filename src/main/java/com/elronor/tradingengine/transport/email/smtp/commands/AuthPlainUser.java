/*
 * Sends the single AUTH PLAIN credentials line: a NUL byte, the username, another NUL and the
 * password, all Base64-encoded. It requires AUTH_SUCCESSFUL. Logging uses a copy in which the
 * password is swapped for a placeholder.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;
import com.elronor.util.codec.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class AuthPlainUser extends SmtpCommand {

  private static Logger logger = Logger.getLogger(
    "com.elronor.tradingengine.transport.email.smtp.AuthPlainUser");

  private String username = null;
  private String password = null;

  public AuthPlainUser( OutputStream outputStream,
    InputStream inputStream, String username, String password) {

    super( outputStream, inputStream);

    this.username = username;
    this.password = password;
  }

  protected void validateParameters()
    throws SmtpCommandException {

    super.validateParameters();
    // The username must contain a non-blank character, but the password is only checked for null,
    // so an empty password is allowed.
    if( StringUtil.isNullEmptyOrBlank( username)) {
      throw new SmtpCommandException( "Username must not be null.");
    }
    if( password == null) {
      throw new SmtpCommandException( "Password must not be null.");
    }
  }

  protected String getCommand() {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Example: username "u" and password "p" give the bytes 00 75 00 70, which encode to
      // "AHUAcA==". The leading NUL leaves the authorization identity empty.
      bos.write( 0);
      bos.write( username.getBytes( StringUtil.getEncodingName()));
      bos.write( 0);
      bos.write( password.getBytes( StringUtil.getEncodingName()));
      return Base64.encodeWithoutLineSuffix( bos.toByteArray()) + "\r\n";
    }
    catch( IOException ioe) {
      // On an IOException this logs at fatal level and falls through, so an empty string is
      // returned and sendCommand writes that instead of the credentials.
      logger.fatal( "Unexpected exception.", ioe);
      // shouldn't happen
    }
    return "";
  }

  protected String getLoggableCommand() {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      bos.write( 0);
      bos.write( username.getBytes( StringUtil.getEncodingName()));
      bos.write( 0);
      // Built byte for byte like getCommand except for the placeholder, so the logged value still
      // reveals the username but not the password.
      bos.write( "XXXXXXXX".getBytes( StringUtil.getEncodingName()));
      return Base64.encode( bos.toByteArray());
    }
    catch( IOException ioe) {
      logger.fatal( "Unexpected exception.", ioe);
      // shouldn't happen
    }
    return "";
  }

  protected SmtpReplyCode getExpectedReply() {
    return SmtpReplyCode.AUTH_SUCCESSFUL;
  }

  /**
   * Unlike the base sendCommand, this appends no "\r\n": getCommand ends the one line of the
   * encoded credentials with it. Write errors are not logged here.
   */
  protected void sendCommand()
    throws IOException {
    logger.debug( "Sending command: " + getLoggableCommand());
    getOutputStream().write( getCommand().getBytes( StringUtil.getEncodingName()));
    getOutputStream().flush();
  }
}
