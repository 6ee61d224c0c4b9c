/*
 * Reads the server's greeting without sending anything: sendCommand does nothing, so execute only
 * reads the reply and requires MAIL_SYSTEM_READY.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Connect extends SmtpCommand {

  public Connect( OutputStream outputStream, InputStream inputStream) {
    super( outputStream, inputStream);
  }

  protected String getCommand() {
    // This null is not written, because the sendCommand below replaces the one that would send it.
    return null;   // nothing to send
  }

  protected SmtpReplyCode getExpectedReply() {
    return SmtpReplyCode.MAIL_SYSTEM_READY;
  }

  protected void sendCommand()
    throws IOException {
    // Nothing to send
  }

}
