package com.elronor.tradingengine.transport.email.smtpserver.state;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.transport.security.AuthenticationType;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.email.EmailMessage;
import com.elronor.tradingengine.transport.email.smtp.SmtpReply;
import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;
import com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException;
import com.elronor.tradingengine.transport.email.smtpserver.SmtpServerRunnable;
import com.elronor.tradingengine.transport.email.smtpserver.SmtpServerSettings;
import com.elronor.tradingengine.transport.email.smtpserver.commands.SmtpCommand;
import com.elronor.tradingengine.transport.email.smtpserver.commands.SmtpCommandFactory;
import com.elronor.tradingengine.transport.email.smtpserver.commands.SmtpCommandSyntaxException;
import com.elronor.tradingengine.transport.email.smtpserver.commands.UnsupportedSmtpCommandException;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;
import com.elronor.util.LineInputStream;
import com.elronor.util.VirtualData;
import com.elronor.util.task.Task;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * SmtpServerCommandProcessor handles the communication for an individual SMTP
 * Client.
 */
public class SmtpServerCommandProcessor extends Task {
  private static Logger logger = Logger
      .getLogger(SmtpServerCommandProcessor.class.getName());

  /**
   * Cleared only by stop(). processCommands loops while it is true, so the session ends when
   * stop() is called or an exception leaves the loop.
   */
  private boolean isRunning = true;
  private SmtpServerRunnable owner;
  private Socket socket;
  private SmtpServerSettings settings;

  private ServerState state;
  private LineInputStream inputStream;
  private OutputStream outputStream;

  /**
   * Set only by authenticate(). It stays false until a call succeeds, and a failed credential
   * match leaves it false.
   */
  private boolean authenticated = false;
  private String mailFrom;
  private String recipientTo;
  private VirtualData mailData;
  /**
   * Set once the first line parses into a command. Until then, connection errors and unsupported
   * commands are logged at debug, not error, so connections that never send a valid command stay
   * out of the error log.
   */
  private boolean firstCommandRead = false;

  /**
   * Constructor for SmtpServerCommandProcessor.
   * 
   * @param owner
   *          the SmtpServerRunnable that is creating the
   *          SmtpServerCommandProcessor
   * @param socket
   *          the communication socket that is the input
   * @param settings
   *          the settings for SmtpServer
   * 
   */
  public SmtpServerCommandProcessor(SmtpServerRunnable owner, Socket socket,
      SmtpServerSettings settings) {
    this.owner = owner;
    this.socket = socket;
    this.settings = settings;
  }

  /**
   * Runs the conversation with the SMTP client: sends the greeting (or 421 if
   * the system is maxed out), then processes commands until stopped.
   */
  public void execute() {

    try {
      // The timeout is set before any read so a silent client cannot hold this task forever. A
      // read that times out throws and ends execute().
      setSocketTimeout();
      setStreams();

      // Checked after the streams exist so the 421 reply can be written. In that case no state is
      // set and no command is read.
      if (SystemThrottle.getInstance().isSystemMaxed()) {
        logger
            .warn("System capacity exceeded, sending unavailable response, 421, to client.");
        sendUnavailable();
        return;
      }

      sendGreeting();
      setInitialState();
      processCommands();
    } catch (Exception ex) {
      if (firstCommandRead) {
        logger.error("Error communicating with SMTP Client.", ex);
      } else {
        logger.debug("Error communicating with SMTP Client.", ex);
      }
    } finally {
      // Runs on every exit path, including the 421 return, so the owner's processor count always
      // drops once per processor.
      closeStreams();
      owner.decrementCommandProcessorCount();
    }
  }

  /**
   * setSocketTimeout calls set timeout on socket.
   * 
   * @throws SocketException
   *           Sets timeout for all inputStreams of a given socket.
   */
  protected void setSocketTimeout() throws SocketException {
    socket.setSoTimeout(settings.getReadTimeoutMs());
  }

  /**
   * setStreams of the commandProcessor.
   * 
   * @throws IOException
   *           Sets the streams of the command processor.
   */
  protected void setStreams() throws IOException {
    setInputStream(socket.getInputStream());
    setOutputStream(socket.getOutputStream());
  }

  /**
   * setInputStream.
   * 
   * @param is
   *          input stream to be set
   */
  protected void setInputStream(InputStream is) {
    // 1025 is one more than the 1024-character limit that readLine enforces.
    inputStream = new LineInputStream(is, 1025);
  }

  /**
   * @return The input stream.
   */
  public InputStream getInputStream() {
    return inputStream;
  }

  /**
   * setOutputStream.
   * 
   * @param os
   *          output stream to be set
   */
  protected void setOutputStream(OutputStream os) {
    outputStream = os;
  }

  /**
   * @return the LineInputStream which contains the data.
   */
  public LineInputStream getLineInputStream() {
    return inputStream;
  }

  /**
   * @return the output stream; the place that the data goes.
   */
  public OutputStream getOutputStream() {
    return outputStream;
  }

  /**
   * Sends the greeting to the client. The greeting is standard, with the
   * domain, the Interchange, and the date on it.
   * 
   * @throws IOException
   */
  protected void sendGreeting() throws IOException {
    sendReply(new SmtpReply(SmtpReplyCode.MAIL_SYSTEM_READY,
        "Cyclone Interchange(" + getDomain() + ") ESMTP Server Ready. "
            + Calendar.getInstance().getTime()));
  }

  /**
   * Sends 421, Service not available, to client. Called when system capacity is
   * exceeded.
   */
  protected void sendUnavailable() throws IOException {
    sendReply(SmtpReply.SERVICE_NOT_AVAILABLE);
  }

  /**
   * setInitialState.
   */
  protected void setInitialState() {
    setServerState(new Connected(this));
  }

  /**
   * processCommands.
   * 
   * @throws SmtpCommandException
   * @throws IOException
   *           Processes any commands that are sent by the client.
   */
  protected void processCommands() throws IOException, SmtpCommandException {
    SmtpCommandFactory factory = new SmtpCommandFactory();

    while (isRunning) {
      try {
        // readLine turns empty or blank input into an empty string, and that string still goes to
        // the factory. End of stream throws and ends the loop.
        SmtpCommand cmd = factory.getCommand(readLine());
        firstCommandRead = true;
        // Commands act on the current state. A state may replace itself through setServerState, so
        // the next command sees the new state.
        cmd.invoke(state);
      } catch (UnsupportedSmtpCommandException ex) {
        if (firstCommandRead) {
          logger.error(ex.toString());
        } else {
          logger.debug(ex.toString());
        }
        sendReply(SmtpReply.SYNTAX_ERROR, ex.toString());
      } catch (SmtpCommandSyntaxException ex) {
        logger.error(ex.toString());
        // Notify the client and continue.
        sendReply(SmtpReply.SYNTAX_ERROR, ex.toString());
      } catch (SmtpServerStateException ex) {
        logger.error(ex.toString());
      }
    }
  }

  /**
   * Reads one command line. End of stream throws IOException. Empty or blank input yields an
   * empty string. A line over 1024 characters throws SmtpCommandSyntaxException after draining
   * input already received, so the rest of the long line is not parsed as new commands.
   */
  protected String readLine() throws SmtpCommandSyntaxException, IOException {
    String cmd = inputStream.readLine();

    if (cmd == null) {
      throw new IOException("SMTP Client closed the connection.");
    }

    if (StringUtil.isNullEmptyOrBlank(cmd)) {
      return "";
    }

    if (cmd.length() > 1024) {
      logger
          .error("SMTP Command longer than max allowable command line length.");

      try {
        // available() counts only bytes already received, so this drains what is buffered and does
        // not wait for more.
        while (inputStream.available() > 0) {
          inputStream.readLine(); // Consume unwanted input 
        }
      } catch (IOException ex) {
        logger.error("Error reading from input stream", ex);
      }
      throw new SmtpCommandSyntaxException("Line too long.");
    }
    return cmd;
  }

  /**
   * Closes the output and input streams, ignoring errors on close.
   */
  protected void closeStreams() {
    // Each stream is nulled after closing, so a second call does nothing.
    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException ex) {
        // Do nothing
      }
      outputStream = null;
    }

    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException ex) {
        // Do nothing
      }
      inputStream = null;
    }
  }

  /**
   * setServerState based on given argument.
   * 
   * @param newState
   *          the state that the the SMTP Server is in
   */
  public void setServerState(ServerState newState) {
    logger.debug("Setting state to: " + newState);
    state = newState;
  }

  public ServerState getServerState() {
    return state;
  }

  /**
   * getDomain.
   * 
   * @return the domain that the Exchange is in.
   * 
   * @throws IOException
   */
  public String getDomain() throws IOException {
    return settings.getDomain();
  }

  /**
   * setMailFrom.
   * 
   * @param from
   *          the string that is the from entry in the mail header
   */
  public void setMailFrom(String from) {
    mailFrom = from;
  }

  /**
   * getMailFrom.
   * 
   * @return the mailFrom
   */
  public String getMailFrom() {
    return mailFrom;
  }

  /**
   * isValidRecipient.
   * 
   * Takes the given String and sees if it is a valid recipient for this SMTP Server.
   * 
   * @param recipient
   *          the recipient address
   * @return true if an exchange point exists for the recipient, false otherwise
   */
  public boolean isValidRecipient(String recipient) {
    // A recipient is valid only if an exchange point exists for it on this server's port. Blank
    // input throws from getExchangePoint.
    return (getExchangePoint(recipient) == null) ? false : true;
  }

  /**
   * setRecipientTo.
   * 
   * @param to
   *          the string that is the to entry in the mail header
   */
  public void setRecipientTo(String to) {
    recipientTo = to;
  }

  /**
   * getRecipientTo.
   * 
   * @return the Recipient
   */
  public String getRecipientTo() {
    return recipientTo;
  }

  /**
   * setMailData.
   * 
   * @param data
   *          the text of the message
   */
  public void setMailData(VirtualData data) {
    mailData = data;
  }

  /**
   * isAuthenticationTypeEnabled.
   * 
   * isAuthenticationTypeEnabled Checks if the user is allowed to use certain
   * types of authentication.
   * 
   * @param authType
   *          the type of authentication
   * @return true if it is enabled for use, false otherwise
   */
  public boolean isAuthenticationTypeEnabled(AuthenticationType authType) {
    // No configured types means every type is disabled.
    if ((settings.getAuthenticationTypes() == null)
        || (settings.getAuthenticationTypes().length == 0))
      return false;

    for (int i = 0; i < settings.getAuthenticationTypes().length; i++) {
      if (settings.getAuthenticationTypes()[i].equals(authType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * authenticate.
   * 
   * authenticate determines if the client/server pair validate with the given
   * credentials.
   * 
   * @param credentials
   *          Credentials used to validate
   * @throws UnableToAuthenticateException
   */
  public void authenticate(Credentials credentials)
      throws UnableToAuthenticateException {
    Credentials allowedCreds[] = settings.getCredentials();

    // With no configured credentials, a session that supplies none is accepted and one that
    // supplies credentials is rejected.
    if ((allowedCreds == null) || (allowedCreds.length < 1)) {
      if (credentials != null) // Fail if credentials exist, but Database
      // doesn't
      {
        logger.error("Unable to authenticate: "
            + credentials.getUsernamePasswordCredentials().getUsername());
        throw new UnableToAuthenticateException(
            "Unable to authenticate: "
                + credentials.getUsernamePasswordCredentials().getUsername());
      }
      authenticated = true; // Success if no credentials exist, and Database
      // doesn't
      return;
    }
    List credentialList = Arrays.asList(allowedCreds);
    // Matching relies on Credentials.equals against each configured entry.
    authenticated = credentialList.contains(credentials);

    if (!authenticated) {
      logger.error("Unable to authenticate: "
          + credentials.getUsernamePasswordCredentials().getUsername());
      throw new UnableToAuthenticateException("Unable to authenticate: "
          + credentials.getUsernamePasswordCredentials().getUsername());
    }
  }

  /**
   * isAuthenticated.
   * 
   * @return true if the smtp process been authenticated, false otherwise
   */
  public boolean isAuthenticated() {
    return authenticated;
  }

  public void stop() {
    this.isRunning = false;
  }

  /**
   * sendReply sends a SmtpReply and an optional message telling what
   * happened/went wrong.
   * 
   * @param reply
   *          SmtpReply
   * @param detailMessage
   * @throws IOException
   */
  protected void sendReply(SmtpReply reply, String detailMessage)
      throws IOException {
    // A blank detail is dropped and the reply is just the code line. Otherwise code and detail are
    // joined by one space. Every reply ends with CRLF, as SMTP requires.
    String r = (StringUtil.isNullEmptyOrBlank(detailMessage)) ? reply
        .getReply() : reply.getReply() + " " + detailMessage;
    logger.debug("Sending reply: " + r);
    outputStream.write(StringUtil.encode(r + "\r\n"));
  }

  /**
   * sendReply sends a SmtpReply telling what happened/went wrong.
   * 
   * @param reply
   *          SmtpReply
   * @throws IOException
   */
  protected void sendReply(SmtpReply reply) throws IOException {
    sendReply(reply, null);
  }

  /**
   * dispatchMessage sets the data in the given emailMessage and dispatches it
   * to the given SmtpServerExchangePoint. If the given exchangePoint is null,
   * no action is taken.
   * 
   * @param exchangePoint
   *          the destination of the message, based on the "RCPT TO" header
   * @param emailMessage
   *          an EmailMessage to be dispatched
   * @throws MessageDispatchException
   */
  public void dispatchMessage(SmtpServerExchangePoint exchangePoint,
      EmailMessage emailMessage) throws MessageDispatchException {
    // A null exchange point drops the message without error. The data attached is whatever
    // setMailData last stored.
    if (exchangePoint != null) {
      emailMessage.setData(mailData);
      MessageDispatcher.getInstance().dispatch(exchangePoint, emailMessage);
    }
  }

  /**
   * getExchangePoint.
   * 
   * @param recipientTo
   *          the recipient (from "RCPT TO" StmpCommand)
   * @return the SmtpExchangePoint that applies to this recipient
   */
  public SmtpServerExchangePoint getExchangePoint(String recipientTo) {
    if (StringUtil.isNullEmptyOrBlank(recipientTo)) {
      throw new IllegalArgumentException(
          "recipientTo cannot be null or blank");
    }

    // Lookup is keyed by the address and this server's listening port.
    return SmtpServerExchangePoint.get(recipientTo, settings.getPort());
  }
}
