/*
 * Marks an OFTP protocol failure as fatal: isFatal always answers true. AbstractState's release
 * helpers throw it instead of the base exception when isFatalError judges the end-session reason
 * fatal.
 */
package com.elronor.tradingengine.transport.oftp.protocol.vx;

import com.elronor.events2.event.EventType;

/**
 * This (fatal) OftpProtocolException represents an error that is fatal.
 *
 */
public class OftpFatalProtocolException extends OftpProtocolException
{
   /**
    * Set only by the message-and-event-type constructor; every other constructor leaves it null.
    */
   private EventType sendEventType;

   public OftpFatalProtocolException()
   {
      super();
   }
   
   public OftpFatalProtocolException(String message)
   {
      super(message);
   }
   
   public OftpFatalProtocolException(String message, EventType sendEventType)
   {
      super(message);
      this.sendEventType = sendEventType;
   }
   
   public OftpFatalProtocolException(String message, Throwable cause)
   {
      super(message, cause);
   }
   
   public OftpFatalProtocolException(Throwable cause)
   {
      super(cause);
   }
   
   @Override
   public boolean isFatal()
   {
      return true;
   }

   @Override
   public EventType getSendEventType()
   {
      // A null field falls back to the inherited event type.
      return sendEventType == null ? super.getSendEventType() : sendEventType;
   }
}
