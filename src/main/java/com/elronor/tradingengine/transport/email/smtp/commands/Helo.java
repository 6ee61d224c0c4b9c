/*
 * Greets the server with the verb from getCommandName followed by the local host name and requires
 * COMMAND_COMPLETED; subclasses change only the verb.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;

import java.io.InputStream;
import java.io.OutputStream;

public class Helo extends SmtpCommand {

  private String localHostName = null;

  public Helo( OutputStream outputStream, InputStream inputStream, String localHostName) {
    super( outputStream, inputStream);
    this.localHostName = localHostName;
  }

  protected void validateParameters()
    throws SmtpCommandException {

    super.validateParameters();
    // Null, empty and blank names are all rejected, so a command sent through execute has a name
    // after the verb.
    if( StringUtil.isNullEmptyOrBlank( localHostName)) {
      throw new SmtpCommandException( "localHostName must not be null.");
    }
  }

  protected String getCommand() {
    // Example: host "mail.example.com" gives "HELO mail.example.com"; the base sendCommand adds
    // the line ending.
    return getCommandName() + ' ' + localHostName;
  }

  protected String getCommandName() {
    return "HELO";
  }

  protected SmtpReplyCode getExpectedReply() {
    return SmtpReplyCode.COMMAND_COMPLETED;
  }
}
