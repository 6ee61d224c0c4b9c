/*
 * Logs in to the SMTP server over the given streams. It first tries the three-step AUTH LOGIN
 * sequence, and if that throws a TransportException it tries the two-step AUTH PLAIN sequence on
 * the same streams. Nothing is written when the account has no username, and a failure of both
 * methods surfaces as one SmtpCommandException.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.security.Account;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class Authenticate {

  private static Logger logger = Logger.getLogger(
    "com.elronor.tradingengine.transport.email.smtp.commands.AuthPlainUser");

  private OutputStream outputStream = null;
  private InputStream inputStream = null;
  private Account account = null;

  public Authenticate( OutputStream outputStream, InputStream inputStream, Account account) {
    this.outputStream = outputStream;
    this.inputStream = inputStream;
    this.account = account;
  }

  protected void validateParameters()
    throws SmtpCommandException {

    if( outputStream == null) {
      throw new SmtpCommandException( "outputStream cannot be null.");
    }
    if( inputStream == null) {
      throw new SmtpCommandException( "inStream cannot be null.");
    }
  }

  public void execute()
    throws IOException, TransportException {

    validateParameters();

    if( shouldAuthenticate()) {
      authenticate();
    }
  }

  protected boolean shouldAuthenticate() {
    // A null, empty or blank username means no login is attempted, so execute returns without
    // writing to the server.
    if( StringUtil.isNullEmptyOrBlank( account.getUsername())) {
      return false;
    }
    return true;
  }

  protected void authenticate()
    throws IOException, SmtpCommandException {

    try {
      // An IOException from either sequence is not caught and propagates at once, so only
      // TransportExceptions lead to the PLAIN fallback.
      authLogin();
    }
    catch( TransportException te) {
      try {
        authPlain();
      }
      catch( TransportException te2) {
        // The new exception carries no cause from either attempt, only this message.
        throw new SmtpCommandException( "Authentication failed.");
      }
    }
  }

  protected void authLogin()
    throws IOException, TransportException {

    logger.debug( "Trying AUTH LOGIN for: " + account.getUsername());
    // Each step must pass its reply check before the next is built and sent, so a rejected
    // username stops the sequence before the password goes out.
    new AuthLogin( outputStream, inputStream).execute();
    new AuthLoginUser( outputStream, inputStream, account.getUsername()).execute();
    new AuthLoginPassword( outputStream, inputStream, account.getPassword()).execute();
  }

  protected void authPlain()
    throws IOException, TransportException {

    logger.debug( "Trying AUTH PLAIN for: " + account.getUsername());
    new AuthPlain( outputStream, inputStream).execute();
    new AuthPlainUser( outputStream, inputStream, account.getUsername(),
      account.getPassword()).execute();
  }
}
