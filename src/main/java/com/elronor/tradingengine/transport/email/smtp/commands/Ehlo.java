/*
 * Shares Helo's validation and reply check; only the verb differs, because Helo.getCommand asks
 * getCommandName for it.
 */
package com.elronor.tradingengine.transport.email.smtp.commands;

import java.io.InputStream;
import java.io.OutputStream;

public class Ehlo extends Helo {

  public Ehlo( OutputStream outputStream, InputStream inputStream, String localHostName) {
    super( outputStream, inputStream, localHostName);
  }

  protected String getCommandName() {
    return "EHLO";
  }
}
