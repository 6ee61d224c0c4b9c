package com.elronor.tradingengine.transport.email.smtpserver.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException;
import com.elronor.tradingengine.transport.email.smtpserver.state.ServerState;
import com.elronor.tradingengine.transport.email.smtpserver.state.SmtpServerStateException;

import java.io.IOException;

/**
 * <p>This class represents the RCPT TO: command in the
 * SMTP protocol. Provides a way to extract the email
 * address from this command.</p>
 *
 *
 */
@SuppressWarnings("serial")
public class RecipientTo
  extends SmtpCommand {

  /**
   * <p>Default constructor</P>
   */
  public RecipientTo() {
    super();
  }

  /**
   * <p>Creates a {@link RecipientTo} command object with the given text
   *
   * @param commandLine The raw command line. This should not be
   *        <code>null</code> however it is not validated against a mail server.
   *
   * @throws SmtpCommandSyntaxException if the commandLine is invalid
   *
   * @throws SmtpCommandException if the commandLine is empty
   */
  public RecipientTo(String commandLine)
    throws SmtpCommandException, SmtpCommandSyntaxException {

    // Parsing goes through the parseArgument override below, which rejects a missing address.
    super(commandLine);
  }

  /**
   * {@link SmtpCommand#newInstance(String)}
   */
  public SmtpCommand newInstance(String commandLine)
    throws SmtpCommandException, SmtpCommandSyntaxException {
    // Returns a fresh object, so the template instance is never changed by parsing.
    return new RecipientTo(commandLine);
  }

  public String getCommand() {
    return "RCPT TO:";
  }

  protected String parseArgument(String commandLine)
    throws SmtpCommandSyntaxException {

    String rcptTo = super.parseArgument(commandLine);

    // A null, empty or blank argument is a syntax error, so the command object is never built.
    if(StringUtil.isNullEmptyOrBlank(rcptTo)) {
      throw new SmtpCommandSyntaxException(
        "RCPT TO: missing email address"
      );
    }

    return rcptTo.replace('<', ' ').replace('>', ' ').trim();
  }

  public String getEmailAddress() {
    return getArgument();
  }

  /**
   * <p>Invokes the RecipientTo action on the target server's
   * current state</p>
   *
   * @param state The current state of the server
   *
   * @throws IOException If any error occurs communicating
   *         with the remote server (due to network error, etc.)
   *
   * @throws SmtpServerStateException    If the action results in a state transition
   *         that is not permitted
   */
  public void invoke(ServerState state)
    throws IOException, SmtpServerStateException {

    // Passes itself so the state can read the recipient address. The state rejects RCPT TO out of
    // sequence by throwing SmtpServerStateException.
    state.recipientTo(this);
  }
}
