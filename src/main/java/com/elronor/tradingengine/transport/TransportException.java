/*
 * Carries a transport failure and an optional numeric response code, and turns the failure into
 * event content for reporting. buildSendExtendedContent pairs toString() with details of the
 * source of the message's production exchange point. publishConsumeEvent publishes a
 * receive-failure event for a given exchange point with the caller's error text. Both paths build
 * the exchange point section through getExtendedEventContent. isFatal is false here, so a caller
 * may retry unless a subclass overrides it.
 */
package com.elronor.tradingengine.transport;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.events.TransportEventContent;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

/**
 * Root class of an exception that happens during transport.
 */
public class TransportException
   extends java.lang.Exception {

   // Constants for constructing extended error information
   // about the exchange point (id, URL and name).
   public static final String TRANSPORT_ERROR_EXTENDED_EVENT_NAME = "ExchangePointId";
   /**
    * Keys used inside the ExchangePointId section; NAME2 holds the friendly name and must stay
    * apart from the section name constant above.
    */
   public static final String TRANSPORT_ERROR_EXTENDED_EVENT_ID = "Id";
   public static final String TRANSPORT_ERROR_EXTENDED_EVENT_URL = "URL";
   public static final String TRANSPORT_ERROR_EXTENDED_EVENT_NAME2 = "Name";

   /**
    * -1 means no code has been set yet.
    */
   private int responseCode = -1;

   public TransportException() {
   }
   
   public TransportException(String message) {
      super (message);
   }
   
   public TransportException(String message, Throwable cause) {
      super (message, cause);
   }
   
   public TransportException(Throwable cause) {
      super (cause);
   }

   /**
    * Define whether this error is fatal (i.e. it should not be retried).
    * Subclasses override this method to report whether this specific
    * error is a fatal condition or not.
    */
   public boolean isFatal() {
      return false;
   }

   public EventType getSendEventType() {
      return EventType.Messaging_Transport_SendFailure;
   }

   public ExtendedEventContent buildSendExtendedContent(Message packet) {
      if (packet == null) {
         throw new IllegalArgumentException("Message cannot be null");
      }
      // The Error entry holds toString(), so it shows the exception class and message.
      ExtendedEventContent retVal = new ExtendedEventContent("Error");
      retVal.add("Error", toString());
      
      // The section describes the source of the production exchange point, not that point itself,
      // and is null when getSourceExchangePoint returns null.
      retVal.add(getExtendedEventContent(getSourceExchangePoint(packet.getProductionExchangePoint())));
       
      return retVal;
   }  

   private ExchangePoint getSourceExchangePoint(ExchangePoint ep) {
      // A source is only looked up when the exchange point exists and was not modified from its
      // source; in every other case no exchange point section is built.
      return (ep == null || ep.modifiedFromSource())
         ? null 
         : ep.getSourceExchangePoint();
   }

   /**
    * Private, so subclasses can override the send event type but not this one.
    */
   private EventType getConsumeEventType() {
      return EventType.Messaging_Transport_ReceiveFailure;
   }

   public void publishConsumeEvent(String errorMsg, 
         ExchangePoint ep) {
      // Unlike the send path, a missing exchange point is rejected here, since the event content
      // itself is built from it.
      if (ep == null) {
         throw new IllegalArgumentException("exchangePoint cannot be null");
      }
      
      ExtendedEventContent extContent = new ExtendedEventContent("Error");
      extContent.add("Error", errorMsg);
      
      extContent.add(getExtendedEventContent(ep));
      Event.publish(getConsumeEventType(), new TransportEventContent(ep), extContent);
   }

   public void setResponseCode(String code) {
      // For example "503" sets 503, while null or "abc" leave the previous value, which is -1 if
      // none was set.
      try {
         if (code == null) {
            return;
         }
         setResponseCode(Integer.parseInt(code));
      } catch (NumberFormatException e) {
         // do nothing
      }
   }

   public void setResponseCode(int code) {
      responseCode = code;
   }

   public int getResponseCode() {
      return responseCode;
   }

   private ExtendedEventContent getExtendedEventContent(ExchangePoint ep) {
      // Callers may pass null, and they get null back.
      if(ep == null) {
         return null;
      }
      ExtendedEventContent extendedEvent = new ExtendedEventContent(TRANSPORT_ERROR_EXTENDED_EVENT_NAME);
      extendedEvent.add(TRANSPORT_ERROR_EXTENDED_EVENT_ID, ep.getIdentity().getObjectId().toString());
      extendedEvent.add(TRANSPORT_ERROR_EXTENDED_EVENT_URL, ep.getUrl());
      extendedEvent.add(TRANSPORT_ERROR_EXTENDED_EVENT_NAME2, ep.getFriendlyName());

      return extendedEvent;
   }
   
}
