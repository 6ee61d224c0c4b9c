/*
 * Passes each received message to a newly created ProtocolReceiver built from the configured
 * class.
 */
package com.elronor.tradingengine.messaging.config;

import com.elronor.collaboration.Message;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;
import com.elronor.tradingengine.messaging.handler.ProtocolReceiver;

import org.apache.log4j.Logger;

public class ProtocolReceiverProxy extends ProtocolHandlerProxy implements ProtocolReceiver {

  // Constants

  /** The logger for the class */
  private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.messaging.config");

  public ProtocolReceiverProxy(String handlerClassName) throws ProtocolHandlerException {
    super(handlerClassName);
  }

  public Message[] receive(Message message) {
    try {
      // If the handler cannot be created, the message is rejected with the exception's event type
      // and extended content, and null is returned in place of reply messages.
      return ((ProtocolReceiver) createProtocolHandler()).receive(message);
    } catch (ProtocolHandlerException e) {
      logger.error("Error setting content source", e);
      message.reject(e.getEventType(), e.getExtendedEventContent());
      return null;
    }
  }
}
