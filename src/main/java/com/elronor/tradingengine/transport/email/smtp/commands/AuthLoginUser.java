/*
 * Sends the Base64-encoded username as the second step of AUTH LOGIN and accepts either of two
 * success replies instead of a single expected code.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.email.smtp.SmtpFatalReplyException;
import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;
import com.elronor.tradingengine.transport.email.smtp.SmtpReplyException;
import com.elronor.util.codec.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AuthLoginUser extends SmtpCommand {

  private String username = null;

  public AuthLoginUser( OutputStream outputStream, InputStream inputStream, String username) {
    super( outputStream, inputStream);
    this.username = username;
  }

  protected void validateParameters()
    throws SmtpCommandException {

    super.validateParameters();
    // Null, empty and blank usernames all fail here, though Authenticate already skips
    // authentication for such names.
    if( StringUtil.isNullEmptyOrBlank( username)) {
      throw new SmtpCommandException( "Username must not be null.");
    }
  }

  protected String getCommand() {
    try {
      return Base64.encodeWithoutLineSuffix( username.getBytes( StringUtil.getEncodingName()));
    }
    catch( IOException ioe) {
      // shouldn't happen
    }
    return "";
  }

  protected SmtpReplyCode getExpectedReply() {
    // Returns null because the checkReply below replaces the base check and does not consult an
    // expected reply.
    return null;
  }

  protected void checkReply()
    throws SmtpReplyException, SmtpFatalReplyException {

    SmtpReplyCode code = getReply().getReplyCode();

    // The fatal test comes first and raises SmtpFatalReplyException. AUTH_SUCCESSFUL or
    // READY_RESPONSE lets the sequence continue to the password step. Any other code raises
    // SmtpReplyException. Unlike the base check, this one logs nothing before throwing.
    if( code.isFatalError()) {
      throw new SmtpFatalReplyException( "Error reply from SMTP Server: " + getReply());
    }
    else if( SmtpReplyCode.AUTH_SUCCESSFUL.equals( code) ||
      SmtpReplyCode.READY_RESPONSE.equals( code)) {
      return;
    }
    throw new SmtpReplyException( "Unexpected reply from SMTP Server: " + getReply());
  }
}
