/*
 * Names one recipient with RCPT TO, built from a URL's path the same way as MailFrom, and requires
 * COMMAND_COMPLETED; each recipient needs its own instance.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.log4j.Logger;

public class RecipientTo extends SmtpCommand {

  private static Logger logger = Logger.getLogger(
    "com.elronor.tradingengine.transport.email.smtp.commands.RecipientTo");

  private URL mailTo = null;

  public RecipientTo( OutputStream outputStream, InputStream inputStream, URL mailTo) {
    super( outputStream, inputStream);
    this.mailTo = mailTo;
  }

  protected void validateParameters()
    throws SmtpCommandException {

    super.validateParameters();

    // A null URL, or one with a blank path, is rejected before anything is written.
    if( mailTo == null || StringUtil.isNullEmptyOrBlank( mailTo.getPath())) {
      throw new SmtpCommandException( "mailTo must not be null.");
    }
  }

  protected String getCommand() {
    String rcptTo = "RCPT TO:<" + decodeURLBackToEmailAddr( mailTo) + ">";
    // The default getLoggableCommand also calls this method, so this debug line appears whenever
    // the command text is built, not only when it is written.
    if( logger.isDebugEnabled()) {
      logger.debug( "Sending " + rcptTo);
    }
    return rcptTo;
  }

  protected SmtpReplyCode getExpectedReply() {
    return SmtpReplyCode.COMMAND_COMPLETED;
  }

}
