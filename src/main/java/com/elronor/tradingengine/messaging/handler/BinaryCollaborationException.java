package com.elronor.tradingengine.messaging.handler;

import com.elronor.events2.event.EventType;

/**
 * Thrown if an error occurs while a binary message or protocol message is being collaborated against
 *
 * @see MessageHandler
 * @see com.elronor.collaboration.Message
 */
public class BinaryCollaborationException extends ProtocolHandlerException
{

  /**
   * Constructs an instance of a BinaryCollaborationException
   */
  public BinaryCollaborationException()
  {
    super();
  }

  /**
   * Constructs an instance of a BinaryCollaborationException This constructor gives the ability for the thrower to send the root cause that created
   * this exception
   *
   * @param s
   *          String containing a descriptive message about the exception
   * @param t
   *          Throwable containing the root cause of the exception
   */
  public BinaryCollaborationException(String s, Throwable t)
  {
    super(s, t);
  }

  /**
   * Constructs an instance of a BinaryCollaborationException This constructor gives the ability for the thrower to send a descriptive message about the
   * problem
   *
   * @param s
   *          String containing a descriptive message about the exception
   */
  public BinaryCollaborationException(String s)
  {
    super(s);
  }

  /**
   * Constructs an instance of a BinaryCollaborationException This constructor gives the ability for the thrower to send the root cause that created
   * this exception
   *
   * @param t
   *          Throwable containing the root cause of the exception
   */
  public BinaryCollaborationException(Throwable t)
  {
    super(t);
  }

  /**
   * {@inheritDoc}
   */
  public EventType getEventType()
  {
    // Every instance reports this event type, whatever the message or cause.
    return EventType.Messaging_Message_Collaboration_ErrorBuildingCollaboration;
  }

}
