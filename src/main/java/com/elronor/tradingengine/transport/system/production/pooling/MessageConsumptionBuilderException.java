/*
 * Checked exception a polling message builder throws when it cannot create the next message.
 */
package com.elronor.tradingengine.transport.system.production.pooling;

public class MessageConsumptionBuilderException extends Exception {

  public MessageConsumptionBuilderException ( String message, Throwable cause ) {
    super(message, cause);
  }
}
