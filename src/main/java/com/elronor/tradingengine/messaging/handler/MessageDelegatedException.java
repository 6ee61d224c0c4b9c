package com.elronor.tradingengine.messaging.handler;

import com.elronor.events2.event.EventType;

import org.apache.log4j.Logger;

/**
 * Thrown if Message was delegated to owning Cluster Node for synchronous send processing.
 */
public class MessageDelegatedException extends ProtocolHandlerException
{

  private static final Logger logger = Logger.getLogger(MessageDelegatedException.class);

  /**
   * Constructs an instance of a MessageDelegatedException
   */
  public MessageDelegatedException()
  {
    super();
  }

  /**
   * Constructs an instance of a MessageDelegatedException
   *
   * @param s
   *          String containing a descriptive message about the exception
   */
  public MessageDelegatedException(String s)
  {
    super(s);
  }

  /**
   * Constructs an instance of a MessageDelegatedException
   *
   * @param s
   *          String containing a descriptive message about the exception
   * @param t
   *          Contains the root cause that created this exception
   */
  public MessageDelegatedException(String s, Throwable t)
  {
    super(s, t);
  }

  /**
   * Constructs an instance of a MessageDelegatedException
   *
   * @param t Contains the root cause that created this exception
   */
  public MessageDelegatedException(Throwable t)
  {
    super(t);
  }

  /**
   * {@inheritDoc}
   */
  public EventType getEventType()
  {
    // No event type is attached. Delegation hands processing to another node and is not reported
    // as a failure.
    return null;
  }

}
