package com.elronor.tradingengine.transport.email.smtpserver.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException;
import com.elronor.tradingengine.transport.email.smtpserver.state.ServerState;
import com.elronor.tradingengine.transport.email.smtpserver.state.SmtpServerStateException;

import java.io.IOException;

/**
 * <p>This class represents the MAIL FROM: command in the
 * SMTP protocol. This class provides a way to extract the
 * email address from the command.</p>
 *
 */
@SuppressWarnings("serial")
public class MailFrom
  extends SmtpCommand {

  /**
   * <p>Default constructor</P>
   */
  public MailFrom() {
    super();
  }

  /**
   * <p>Creates a {@link MailFrom} command object with the given text
   *
   * @param commandLine The raw command line. This should not be
   *        <code>null</code> however it is not validated against a mail server.
   *
   * @throws SmtpCommandSyntaxException if the commandLine is invalid
   *
   * @throws SmtpCommandException if the commandLine is empty
   */
  public MailFrom(String commandLine)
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
    return new MailFrom(commandLine);
  }

  public String getCommand() {
    return "MAIL FROM:";
  }

  protected String parseArgument(String commandLine)
    throws SmtpCommandSyntaxException {

    String mailCommand = super.parseArgument(commandLine);

    // A null, empty or blank argument is a syntax error, so the command object is never built.
    if(StringUtil.isNullEmptyOrBlank(mailCommand)) {
      throw new SmtpCommandSyntaxException(
        "MAIL FROM: missing email address"
      );
    }

    return mailCommand.replace('<', ' ').replace('>', ' ').trim();
  }

  public String getEmailAddress() {
    return getArgument();
  }

  /**
   * <p>Invokes the MailFrom action on the target server's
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

    // Passes itself so the state can read the sender address. The state rejects MAIL FROM out of
    // sequence by throwing SmtpServerStateException.
    state.mailFrom(this);
  }

}
