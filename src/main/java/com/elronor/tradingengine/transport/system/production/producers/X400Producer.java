/*
 * Sends a message through an X.400 subsystem client while holding a token from TokenManager,
 * identified by the settings' subsystem token id. produce creates an X420 or X435 client, takes
 * the token, then connects, authenticates and sends between the published transport events. Its
 * finally block disconnects, swallowing any failure, returns the token and publishes
 * ConnectionClosed. The producer reports itself as a subsystem producer and rejects reusable
 * connections.
 */
package com.elronor.tradingengine.transport.system.production.producers;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.collaboration.Message;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.x400.X400Client;
import com.elronor.tradingengine.transport.x400.X400ClientSettings;
import com.elronor.tradingengine.transport.x400.X420Client;
import com.elronor.tradingengine.transport.x400.X435Client;
import com.elronor.util.ElapsedTime;

import org.apache.log4j.Logger;

public class X400Producer extends AbstractProducer
{
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.system.production.producers.X400Producer");
    private X400ClientSettings settings;
    /**
     * Read once in the constructor; later changes to the settings do not affect which token is
     * used.
     */
    private String tokenId;
 
    public X400Producer( final X400ClientSettings settings)
    {
        this.settings = settings;
        tokenId = settings.getSubsystemToken();
    }
    /**
     * Always throws, because each produce call builds its own client.
     */
    @Override
    public void setConnectionId(String connectionId) throws TransportException
    {
        throw new TransportException(X400Producer.class.getName() + " does not support reusable connections");
    }

    @Override
    public boolean isSubSystemProducer()
    {
        return true;        
    }

    @Override
    public Message produce(final Message message) throws TransportException
    {
        // Uses the exchange point's remote URL as the event payload.
        String url = message.getProductionExchangePoint().getRemoteUrl();
    	X400Client client = null;
        
        try
        {            
            // Only the exact string "X420" selects X420Client; any other value, including null,
            // selects X435Client.
            client = "X420".equals(settings.getSubsystemType()) ? new X420Client(settings) : new X435Client(settings);
            // The token is taken before ConnectionInitiated is published, so any wait for it comes
            // before the connection events.
            lock();
            Event.publish(EventType.Messaging_Transport_ConnectionInitiated, message, url);
            connect(client);
            Event.publish(EventType.Messaging_Transport_ConnectionEstablished, message, url);
            Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, message, url);
            send(client, message);
            Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, message, url);
        }
        finally
        {
            // A disconnect failure is swallowed so the token is still returned and
            // ConnectionClosed is still published.
            try { disconnect(client); }
            catch(TransportException e) { }
            releaseLock();
            Event.publish(EventType.Messaging_Transport_ConnectionClosed, message, url);
        }

        return null;
    }

    /**
     * If authenticate throws, the connected client is closed by the finally block in produce, not
     * here.
     */
    protected void connect(final X400Client client) throws TransportException
    {
    	client.connect();
    	client.authenticate();
    }

    protected void send(final X400Client client, final Message message) throws TransportException
    {
        client.send(message);
    }

    protected void disconnect(final X400Client client) throws TransportException
    {
    	if (client != null)
        {
        	client.disconnect();
        }
    }
    
    private void lock()
    {
		logger.debug("Getting X400 subsystem token: " + tokenId);
		// Times the getToken call so that the debug log can report the wait.
		ElapsedTime et = new ElapsedTime();

		TokenManager.getInstance().getToken(tokenId);
		if (logger.isDebugEnabled())
		{
			logger.debug("Got X400 subsystem token: " + tokenId + " (Wait time: " + et.getElapsedMillis() + ")");
		}        
    }
    
    private void releaseLock()
    {
		logger.debug("Returning X400 subsystem token: " + tokenId);
		// Hands the same token id back to TokenManager.
		TokenManager.getInstance().returnToken(tokenId);
    }
}
