/*
 * Opens the AUTH PLAIN exchange with a bare command and requires READY_RESPONSE before
 * AuthPlainUser sends the combined credentials.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;

import java.io.InputStream;
import java.io.OutputStream;

public class AuthPlain extends SmtpCommand {

  public AuthPlain( OutputStream outputStream, InputStream inputStream) {
    super( outputStream, inputStream);
  }

  protected String getCommand() {
    return "AUTH PLAIN";
  }

  protected SmtpReplyCode getExpectedReply() {
    return SmtpReplyCode.READY_RESPONSE;
  }
}
