package com.elronor.tradingengine.messaging.handler;

import com.elronor.events2.event.EventType;

/**
 * Thrown if an error occurs while the protocol handler is being loaded.
 *
 * @see MessageHandler
 * @see com.elronor.collaboration.Message
 */
public class LoadProtocolHandlerException extends ProtocolHandlerException
{

  /**
   * Constructs an instance of a LoadProtocolHandlerException
   */
  public LoadProtocolHandlerException()
  {
    super();
  }

  /**
   * Constructs an instance of a LoadProtocolHandlerException This constructor gives the ability for the thrower to send a descriptive message about
   * the problem
   *
   * @param s
   *          String containing a descriptive message about the exception
   */
  public LoadProtocolHandlerException(String s)
  {
    super(s);
  }

  /**
   * Constructs an instance of a LoadProtocolHandlerException This constructor gives the ability for the thrower to send the root cause that created
   * this exception
   *
   * @param s
   *          String containing a descriptive message about the exception
   * @param t Throwable containing the root cause of the exception
   */
  public LoadProtocolHandlerException(String s, Throwable t)
  {
    super(s, t);
  }

  /**
   * Constructs an instance of a LoadProtocolHandlerException This constructor gives the ability for the thrower to send the root cause that created
   * this exception
   *
   * @param t
   *          Throwable containing the root cause of the exception
   */
  public LoadProtocolHandlerException(Throwable t)
  {
    super(t);
  }

  /**
   * {@inheritDoc}
   */
  public EventType getEventType()
  {
    // Every load failure reports this general event type rather than a load-specific one.
    return EventType.Messaging_Message_UnexpectedProcessingError;
  }

}
