/*
 * Sends MAIL FROM with the sender address taken from a URL's path and decoded by
 * decodeURLBackToEmailAddr, and requires COMMAND_COMPLETED.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class MailFrom extends SmtpCommand {

  private URL mailFrom;

  public MailFrom( OutputStream outputStream, InputStream inputStream, URL mailFrom) {
    super( outputStream, inputStream);
    this.mailFrom = mailFrom;
  }

  protected void validateParameters()
    throws SmtpCommandException {

    super.validateParameters();

    // The URL must be present and have a non-blank path, since the path alone becomes the address.
    if( mailFrom == null || StringUtil.isNullEmptyOrBlank( mailFrom.getPath())) {
      throw new SmtpCommandException( "mailFrom must not be null.");
    }
  }

  protected String getCommand() {
    return "MAIL FROM:<" + decodeURLBackToEmailAddr( mailFrom) + ">";
  }


  protected SmtpReplyCode getExpectedReply() {
    return SmtpReplyCode.COMMAND_COMPLETED;
  }

}
