package com.elronor.tradingengine.transport.email.smtpserver.commands;

import com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException;
import com.elronor.tradingengine.transport.email.smtpserver.state.ServerState;
import com.elronor.tradingengine.transport.email.smtpserver.state.SmtpServerStateException;

import java.io.IOException;

/**
 * <p>This class represents the AUTH LOGIN {@link SmtpCommand}</p>
 *
 */
@SuppressWarnings("serial")
public class AuthLogin extends SmtpCommand {

  /**
   * <p>Default constructor</P>
   */
  public AuthLogin() {
    // A no-argument instance can act as a template: newInstance builds a parsed command from a
    // line.
    super();
  }

  /**
   * <p>Creates a {@link AuthLogin} command object with the given text
   *
   * @param commandLine The raw command line. This should not be
   *        <code>null</code> however it is not validated against a mail server.
   *
   * @throws SmtpCommandSyntaxException if the commandLine is invalid
   *
   * @throws SmtpCommandException if the commandLine is empty
   */
  public AuthLogin(String commandLine)
    throws SmtpCommandException, SmtpCommandSyntaxException {

    // Parsing and validation of the line happen in SmtpCommand.
    super(commandLine);
  }

  /**
   * {@link SmtpCommand#newInstance(String)}
   */
  public SmtpCommand newInstance(String commandLine)
    throws SmtpCommandException, SmtpCommandSyntaxException {
    // Returns a fresh object, so the template instance is never changed by parsing.
    return new AuthLogin(commandLine);
  }

  public String getCommand() {
    // The keyword includes the mechanism name, so AUTH LOGIN and AUTH PLAIN are separate commands.
    return "AUTH LOGIN";
  }

  /**
   * <p>Invokes the AuthLogin action on the target server's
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

    // The state decides whether AUTH LOGIN is allowed at this point and throws
    // SmtpServerStateException if not. No command data is passed on.
    state.authLogin();
  }
}
