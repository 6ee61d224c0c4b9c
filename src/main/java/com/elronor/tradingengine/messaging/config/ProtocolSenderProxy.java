/*
 * Forwards each outgoing message to a newly created ProtocolSender built from the configured
 * class.
 */
package com.elronor.tradingengine.messaging.config;

import com.elronor.collaboration.Message;
import com.elronor.tradingengine.messaging.handler.MessageDelegatedException;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;
import com.elronor.tradingengine.messaging.handler.ProtocolSender;

import org.apache.log4j.Logger;

public class ProtocolSenderProxy extends ProtocolHandlerProxy implements ProtocolSender {

  /** The logger for the class */
  private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.messaging.config");

  public ProtocolSenderProxy(String handlerClassName) throws ProtocolHandlerException {
    super(handlerClassName);
  }

  public void send(Message message) throws MessageDelegatedException {
    try {
      ((ProtocolSender) createProtocolHandler()).send(message);
    } catch (MessageDelegatedException e) {
      throw e;
    } catch (ProtocolHandlerException e) {
      logger.error("Error loading ProtocolHandler for message", e);
      message.reject(e.getEventType(), e.getExtendedEventContent());
    }
  }
}
