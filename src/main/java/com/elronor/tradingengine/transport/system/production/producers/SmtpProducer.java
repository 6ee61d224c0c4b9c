/*
 * Sends a message's content as an email over a fresh SMTP connection opened for each call. produce
 * publishes the transport events around connect and send, then disconnects in its finally block
 * and publishes ConnectionClosed. connect authenticates right after connecting and closes the
 * client again if authentication throws. send merges the To, Cc and Bcc metadata lists into a
 * single list of mailto URLs. setConnectionId always throws, so a connection cannot be reused.
 */
package com.elronor.tradingengine.transport.system.production.producers;

import com.elronor.collaboration.Message;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.email.EmailMessage;
import com.elronor.tradingengine.transport.email.smtp.SmtpClient;
import com.elronor.tradingengine.transport.email.smtp.SmtpClientFactory;
import com.elronor.tradingengine.transport.email.smtp.SmtpClientSettings;
import com.elronor.util.Url;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class SmtpProducer extends AbstractProducer
{
    /**
     * Used only by parseAddresses, to log address entries it skips.
     */
    private static Logger logger = Logger.getLogger(SmtpProducer.class);
    SmtpClientSettings settings;
    
    /**
     * The settings are kept as given and handed to the factory on every connect.
     */
    public SmtpProducer(SmtpClientSettings settings)
    {
        this.settings = settings;
    }
    /**
     * Always throws, because each produce call opens and closes its own client.
     */
    @Override
    public void setConnectionId(String connectionId) throws TransportException
    {
        throw new TransportException(SmtpProducer.class.getName() + " does not support reusable connections");
    }
    @Override
    public Message produce(Message message) throws TransportException
    {
        // The exchange point URL serves only as payload for the published events.
        String url = message.getProductionExchangePoint().getUrl();
        // Starts as null so that disconnect does nothing when connect threw before assigning it.
        TransportClient client = null;
        try
        {           
            Event.publish(EventType.Messaging_Transport_ConnectionInitiated, message, url);
            client = connect();
            Event.publish(EventType.Messaging_Transport_ConnectionEstablished, message, url);
            Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, message, url);
            send(client, message);            
            Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, message, url);            
        }
        finally
        {
            // A disconnect failure is swallowed so it cannot replace an exception from send, and
            // ConnectionClosed is still published.
            try { disconnect(client); }
            catch(TransportException e) { }
            Event.publish(EventType.Messaging_Transport_ConnectionClosed, message, url);
        }
        
        return null;
    }
    protected TransportClient connect() throws TransportException
    {
        SmtpClient client = SmtpClientFactory.getInstance().createSmtpClient(settings);
        client.connect();
        // The flag lets the finally block close the connected client on any throwable from
        // authenticate; on success the client is returned open and produce closes it.
        boolean authenticated = false;
        try
        {
            client.authenticate();
            authenticated = true;
        }
        finally
        {
            if (!authenticated)
            {
                try { disconnect(client); }
                catch(TransportException e) { }
            }
        }
        return client;
    }
    
    protected void send(TransportClient client, Message message) throws TransportException
    {
        EmailMessage emailMessage = new EmailMessage();
        emailMessage.setData(message.getContent());
        
        ArrayList<URL> addresses = new ArrayList<URL>();
        // Addresses are appended in To, Cc, Bcc order with duplicates kept; a missing key adds
        // nothing. Bcc entries end up in the same list as the others.
        addresses.addAll(parseAddresses(message.getMetadata("email.EmailToAddressList")));
        addresses.addAll(parseAddresses(message.getMetadata("email.EmailCcAddressList")));
        addresses.addAll(parseAddresses(message.getMetadata("email.EmailBccAddressList")));   
        emailMessage.setAddressList(addresses);
        ((SmtpClient)client).send(emailMessage);
    }
    
    private List<URL> parseAddresses(String addressList)
    {
        // Null metadata gives an empty list, which addAll accepts.
        if (addressList == null) { return Collections.<URL>emptyList(); }
        ArrayList<URL> addresses = new ArrayList<URL>();
        String[] splitAddresses = addressList.split(",");
        for (String address : splitAddresses) {
          try {
              // Test for protocol and make sure it's an email
              Url ourUrl = new Url("mailto:" + address);
              
              
             // Entries that pass both checks are added in the form produced by Url.toURL.
             if (ourUrl.isValid() && ourUrl.isEmail()) {
                 addresses.add(ourUrl.toURL());
              } else {
                  // Addresses the validator rejects are still passed on as plain mailto URLs.
                  addresses.add(new URL("mailto:" + address));
              }
          } catch (MalformedURLException ignored) {
              // Logs the entry and continues, so one malformed entry does not drop the rest of the
              // list.
              logger.info("skipping email address:" + address + 
                      " ;" +ignored.getClass().getSimpleName() + " " + ignored.getMessage());
          }
            
        }
        return addresses; 
    }
    
    protected void disconnect(TransportClient client) throws TransportException
    {
        // Null when connect failed before a client was assigned.
        if (client != null)
        {
            ((SmtpClient) client).disconnect();
        }
    }
}
