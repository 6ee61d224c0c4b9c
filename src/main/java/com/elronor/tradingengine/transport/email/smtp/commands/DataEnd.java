/*
 * Sends a line holding only "." to end the message data and requires COMMAND_COMPLETED, the
 * server's acceptance of the message.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;

import java.io.InputStream;
import java.io.OutputStream;

public class DataEnd extends SmtpCommand {

  public DataEnd( OutputStream outputStream, InputStream inputStream) {
    super( outputStream, inputStream);
  }

  protected String getCommand() {
    return ".";
  }

  protected SmtpReplyCode getExpectedReply() {
    return SmtpReplyCode.COMMAND_COMPLETED;
  }
}
