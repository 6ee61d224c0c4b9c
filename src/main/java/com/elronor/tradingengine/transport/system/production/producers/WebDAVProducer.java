package com.elronor.tradingengine.transport.system.production.producers;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.tradingengine.transport.http.WebDAVClient;
import com.elronor.tradingengine.transport.http.WebDAVClientFactory;
import com.elronor.tradingengine.transport.http.WebDAVClientSettings;
import com.elronor.tradingengine.transport.http.WebDAVMessage;

import org.apache.log4j.Logger;

/**
 * Produces to a Web Distributed Authoring and Versioning (WebDAV) exchange point.
 * 
 */
public class WebDAVProducer extends AbstractProducer {

  private static final Logger logger = Logger.getLogger(WebDAVProducer.class);

  private WebDAVClientSettings settings;

  public WebDAVProducer(WebDAVClientSettings settings) {
    this.settings = settings;
  }

  /**
   * Sends the Message to the pre-configured WebDAV destination.
   * 
   * @see com.elronor.tradingengine.transport.system.production.producers.AbstractProducer#produce(com.elronor.collaboration.Message)
   */
  @Override
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "the Message 'out' is sent over the client")
  public Message produce(Message message) throws TransportException {
    String url = message.getProductionExchangePoint().getUrl();
    TransportClient client = null;
    Message out = null;
    try {
      Event.publish(EventType.Messaging_Transport_ConnectionInitiated, message, url);
      client = connect();
      Event.publish(EventType.Messaging_Transport_ConnectionEstablished, message, url);
      Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, message, url);
      // Always null, since send never returns a message.
      out = send(client, message);
      Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, message, url);

    } finally {
      // Runs even if connect threw, in which case client is still null.
      try {
        disconnect(client);
      } catch (TransportException ignored) {
        // Disconnect failures are ignored.
      }
      // Published whether or not the transfer succeeded, matching the earlier ConnectionInitiated.
      Event.publish(EventType.Messaging_Transport_ConnectionClosed, message, url);
    }
    // No reply message is produced.
    return null;
  }

  /**
   * Returns a connection to the destination. Uses a WebDavClientFactory to obtain the connection.
   * 
   * @return a usable connection to the destination.
   * @throws TransportException thrown if an error occurs while connecting.
   */
  protected TransportClient connect() throws TransportException {
    // Unlike the SMTP producer, there is no separate authenticate step after connect.
    WebDAVClient client = WebDAVClientFactory.getInstance().createWebDAVClient(settings);
    client.connect();
    return client;
  }

  private boolean isPropertyToSend(String key, String value) {
    // TODO: Evaluate Metadata key and value
    return false;
  }

  /**
   * Sends the message content under its production filename. A non-retryable HTTP error
   * rejects the message, a retryable one throws a TransportException.
   */
  protected Message send(TransportClient client, Message message) throws TransportException {
    
    WebDAVMessage webDAVMessage = new WebDAVMessage();

    // Set the WebDAVMessage content.
    webDAVMessage.setData(message.getContent());

    // Set the filename of the message.
    webDAVMessage.setFilename(message.getProductionFilename());
    
    // The core id travels with the WebDAV message alongside its data and filename.
    webDAVMessage.setCoreId(message.getCoreId());

    // Set the metadata to the WebDAVMessage.
    for (Metadata m : message.getMetadataMap().values()) {
      if (isPropertyToSend(m.getName(), m.getValue())) {
        webDAVMessage.setMetadata(m.getName(), m.getValue());
      }
    }

    // Send the message with our WebDavClient.
    HttpResponseCode responseCode = ((WebDAVClient) client).send(webDAVMessage);
    // A non-retryable error rejects the message and returns normally, so produce still publishes
    // OutputTransferCompleted. A retryable error throws instead, which skips that event and
    // propagates to the caller.
    if (responseCode.isHttpErrorResponse() && !responseCode.isRetryableHttpErrorResponse()) {
      logger.info("Rejecting the message because of an HTTP error response: "
          + responseCode.toString() + " URL: " + settings.getUrl());
      // The event reports the URL from the client settings, not the exchange point URL used for
      // the transport events.
      ExtendedEventContent eec = new ExtendedEventContent("Error")
          .add("HTTP Error Response", responseCode.toString()).add("URL", settings.getUrl());
      message.reject(EventType.Messaging_Transport_SendFailure, eec );
    } else if (responseCode.isRetryableHttpErrorResponse()) {
      // we know it's a retryable http error
      throw new TransportException("Retryable response: " + responseCode.toString());
    }

    // Successful and non-error responses fall through to here.
    return null;
  }

  /**
   * Disconnects from the Destination.
   * 
   * @param client - The WebDAV client.
   * @throws TransportException thrown if a disconnection did not occur properly.
   */
  protected void disconnect(TransportClient client) throws TransportException {
    // Null when connect failed before a client was returned.
    if (client != null) {
      ((WebDAVClient) client).disconnect();
    }
  }
}
