/*
 * Sends QUIT and requires CLOSING_COMMAND; any other non-fatal reply raises SmtpReplyException
 * through the base checkReply.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;

import java.io.InputStream;
import java.io.OutputStream;

public class Quit extends SmtpCommand {

  public Quit( OutputStream outputStream, InputStream inputStream) {
    super( outputStream, inputStream);
  }

  protected String getCommand() {
    return "QUIT";
  }

  protected SmtpReplyCode getExpectedReply() {
    return SmtpReplyCode.CLOSING_COMMAND;
  }
}
