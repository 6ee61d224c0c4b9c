/*
 * Sends DATA and requires START_MAIL_MESSAGE, the reply after which the message body may follow on
 * the same stream.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;

import java.io.InputStream;
import java.io.OutputStream;

public class Data extends SmtpCommand {

  public Data( OutputStream outputStream, InputStream inputStream) {
    super( outputStream, inputStream);
  }

  protected String getCommand() {
    return "DATA";
  }

  protected SmtpReplyCode getExpectedReply() {
    return SmtpReplyCode.START_MAIL_MESSAGE;
  }
}
