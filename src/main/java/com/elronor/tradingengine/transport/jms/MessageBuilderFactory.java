package com.elronor.tradingengine.transport.jms;

import com.elronor.tradingengine.transport.TransportException;

import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class MessageBuilderFactory
{
    private final static Logger logger =
        Logger.getLogger("com.elronor.tradingengine.transport.jms.MessageBuilderFactory");
    
    private static HashMap<String, Class> builders = new HashMap<String, Class>();
    static
    {
        builders.put("text", TextMessageBuilder.class);
        builders.put("bytes", BytesMessageBuilder.class);
        builders.put("stream", StreamMessageBuilder.class);
    }

    /**
     * Returns the appropriate implementation of <code>MessageBuilder</code>
     * 
     * @param message <code>Message</code>
     * 
     * @return MessageBuilder
     * 
     */
    public static MessageBuilder getInstance(final Message message) throws TransportException
    {
        final String msgType = getMessageType(message);
        if (msgType == null)
        {
            logger.error("Received unsupported JMS message type: " +
                         message.getClass().getName());
            return null;
        }

        return getInstance(msgType);
    }

    /**
     * Returns the UnknownMessageBuilder.
     *
     * @param message <code>Message</code>
     *
     * @return UnknownMessageBuilder
     */
    public static UnknownMessageBuilder getInstanceForProblemMessage(final Message message)
    {
        return new UnknownMessageBuilder();

    }
    /**
     * Returns the AXM Message type based on the class type of the
     * <code>Message</code>
     * 
     * @param message
     *            <code>Message</code>
     * @return AXM Message type
     * 
     * @see javax.jms.BytesMessage
     * @see javax.jms.TextMessage
     * @see javax.jms.ObjectMessage
     * @see javax.jms.StreamMessage 
     */
    private static String getMessageType(final Message message)
    {
        if (message instanceof BytesMessage)
            return "bytes";
        else if (message instanceof TextMessage)
            return "text";
        else if (message instanceof ObjectMessage)
            return "object";
        else if (message instanceof StreamMessage)
            return "stream";
        return null;
    }

    /**
     * Returns the appropriate implementation of <code>MessageBuilder</code>.
     * 
     * @param settings
     *            <code>JMS Client Settings</code>
     * 
     * @return <code>MessageBuilder</code>
     * 
     * @throws TransportException
     * 
     */
    public static MessageBuilder getInstance(final JmsClientSettings settings)
        throws TransportException
    {
        return getInstance(settings.getJmsMessageType());
    }
    
    /**
     * Creates an instance of MessageBuilder for the specified content type.
     * 
     * @param key One of the AXM Message Types.
     * 
     * @return <code>MessageBuilder</code>
     * 
     * @throws TransportException
     */
    private static MessageBuilder getInstance(final String key)
        throws TransportException
    {
        try
        {
            final Class clazz = builders.get(key);
            if (clazz == null)
                logger.error("Received unsupported JMS message type: " + key);
    
            return clazz == null ? null : (MessageBuilder) clazz.newInstance();
        }
        catch (InstantiationException ex)
        {
            throw new TransportException("Failure creating " + key +
                " MessageBuilder " + ex.getClass().getSimpleName(), ex);
        }
        catch (IllegalAccessException ex)
        {
            throw new TransportException("Failure creating " + key +
                " MessageBuilder " + ex.getClass().getSimpleName(), ex);
        }
    }
}
