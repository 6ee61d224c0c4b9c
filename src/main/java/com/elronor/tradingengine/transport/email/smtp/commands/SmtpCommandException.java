/*
 * Raised by these SMTP commands when a parameter is missing, and by Authenticate when both login
 * methods fail; every constructor passes its message or cause to CommandException.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import com.elronor.tradingengine.transport.CommandException;

public class SmtpCommandException extends CommandException {

  public SmtpCommandException() {
  }

  public SmtpCommandException(String s) {
    super(s);
  }

  public SmtpCommandException(String s, Throwable throwable) {
    super(s, throwable);
  }

  public SmtpCommandException(Throwable throwable) {
    super(throwable);
  }
}
