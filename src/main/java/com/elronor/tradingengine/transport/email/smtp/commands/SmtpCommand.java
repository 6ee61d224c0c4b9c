/*
 * Base for one SMTP request-and-reply step over a pair of streams shared with the other commands.
 * execute runs validateParameters, sendCommand, readReply and checkReply in that order. Subclasses
 * supply the text through getCommand and the wanted code through getExpectedReply, and may
 * override any step. The last reply read is kept in a field, which getReply exposes to an
 * overriding checkReply.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.email.smtp.SmtpFatalReplyException;
import com.elronor.tradingengine.transport.email.smtp.SmtpReply;
import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;
import com.elronor.tradingengine.transport.email.smtp.SmtpReplyException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

public abstract class SmtpCommand {

  private static Logger logger = Logger.getLogger(
    "com.elronor.tradingengine.transport.email.smtp.SmtpCommand");

  private OutputStream outputStream = null;
  private InputStream inputStream = null;
  /**
   * Holds the last line of the latest reply; it is null until readReply runs.
   */
  private SmtpReply reply = null;

  public SmtpCommand(OutputStream outputStream, InputStream inputStream) {
    this.outputStream = outputStream;
    this.inputStream = inputStream;
  }

  protected void validateParameters() throws SmtpCommandException {
    if (outputStream == null) {
      throw new SmtpCommandException("outputStream cannot be null.");
    }
    if (inputStream == null) {
      throw new SmtpCommandException("inputStream cannot be null.");
    }
  }

  protected abstract String getCommand();

  /**
   * Subclasses that carry secrets override this so logs and exception messages show a masked form;
   * by default it returns the real command text.
   */
  protected String getLoggableCommand() {
    return getCommand();
  }

  protected abstract SmtpReplyCode getExpectedReply();

  protected void sendCommand()
    throws IOException {
    logger.debug( "Sending command: " + getLoggableCommand());
    try {
      // The CRLF ending is added here, so getCommand returns text without it. The flush pushes the
      // line out before the reply is awaited.
      String cmd = getCommand() + "\r\n";
      outputStream.write( cmd.getBytes( StringUtil.getEncodingName()));
      outputStream.flush();
    }
    catch( IOException ioe) {
      logger.error( "Exception sending SMTP Command: " + getLoggableCommand(), ioe);
      throw ioe;
    }
  }

  protected void readReply()
    throws IOException, SmtpReplyException {
    try {
      do {
        // The loop repeats while the line just read reports itself as multiline, so earlier lines
        // are overwritten and only the last one is kept and checked.
        reply = new SmtpReply( readReplyLine());
        logger.debug( "Reply: " + reply);
      }
      while( reply.isMultiline());
    }
    catch( SmtpReplyException sre) {
      logger.error( "Exception reading reply for SMTP Command: " + getLoggableCommand(), sre);
      throw sre;
    }
    catch( IOException ioe) {
      logger.error( "Exception reading reply for SMTP Command: " + getLoggableCommand(), ioe);
      throw ioe;
    }
  }

  private String readReplyLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    // Reads one byte at a time up to the newline, so no bytes past this line are taken from the
    // stream. Example: "250 OK\r\n" yields "250 OK".
    while( (b = inputStream.read()) != -1 && b != '\n') {
      line.write( b);
    }
    // Null marks end of stream with nothing read; a final line that has no newline is still
    // returned.
    if( b == -1 && line.size() == 0) {
      return null;
    }
    String text = line.toString();
    return text.endsWith( "\r") ? text.substring( 0, text.length() - 1) : text;
  }

  protected OutputStream getOutputStream() {
    return outputStream;
  }

  protected InputStream getInputStream() {
    return inputStream;
  }

  protected SmtpReply getReply() {
    return reply;
  }

  /**
   * Turns the path of a mail URL back into an email address by URL-decoding
   * the part before the last '@' character.
   * @param emailURL <code>URL</code> containing an email address
   * @return <code>String</code> that has been decoded back to an email address
   */
  protected String decodeURLBackToEmailAddr(URL emailURL) {
    String emailAddr = emailURL.getPath();
    if (emailAddr.contains("@")) {
      try {
        String localPart = emailAddr.substring(0, emailAddr.lastIndexOf("@"));
        String theRest = emailAddr.substring(localPart.length());
        String decoded = URLDecoder.decode(localPart, "UTF-8");
        // A decoded CR or LF would break the address out of the single command line, so this
        // throws an unchecked exception that escapes getCommand.
        if (decoded.indexOf('\r') >= 0 || decoded.indexOf('\n') >= 0) {
          throw new IllegalArgumentException("Email address contains a line break.");
        }
        emailAddr = decoded + theRest;
      } catch (UnsupportedEncodingException ignore) {
        logger.warn(ignore.getClass().getSimpleName() + " issue decoding "
          + emailURL.toString() + " " + ignore.getMessage());
      }
    }
    return emailAddr;
  }

  protected void checkReply()
    throws SmtpReplyException, SmtpFatalReplyException {

    // The fatal test runs before the expected-code test, so a fatal reply always raises
    // SmtpFatalReplyException, and any other mismatch raises SmtpReplyException.
    if( reply.getReplyCode().isFatalError()) {
      String exceptionText = "SMTP Command: " + getLoggableCommand() +
        " Resulted in error reply from SMTP Server: " + reply;
      logger.error(exceptionText);
      throw new SmtpFatalReplyException( exceptionText);
    }
    else if( !getExpectedReply().equals( reply.getReplyCode())) {
      String exceptionText = "SMTP Command: " + getLoggableCommand() +
        " Resulted in unexpected reply from SMTP Server: " + reply +
        " Expected: " + getExpectedReply();
      logger.error( exceptionText);
      throw new SmtpReplyException( exceptionText);
    }
  }

  public SmtpReply execute() throws IOException, TransportException {

    logger.debug( "Executing Smtp command.");
    validateParameters();
    sendCommand();
    readReply();
    checkReply();
    return reply;
  }
}
