/*
 * Sends the bare AUTH LOGIN command and accepts only READY_RESPONSE, after which Authenticate
 * sends the encoded username and password as separate commands.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;

import java.io.InputStream;
import java.io.OutputStream;

public class AuthLogin extends SmtpCommand {

  public AuthLogin( OutputStream outputStream, InputStream inputStream) {
    super( outputStream, inputStream);
  }

  protected String getCommand() {
    return "AUTH LOGIN";
  }

  protected SmtpReplyCode getExpectedReply() {
    return SmtpReplyCode.READY_RESPONSE;
  }
}
