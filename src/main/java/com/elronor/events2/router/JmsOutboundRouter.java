package com.elronor.events2.router;

import com.dalrolia.util.StringUtil;
import com.elronor.events2.event.Event;
import com.elronor.events2.metadata.MetadataProcessor;
import com.elronor.events2.util.XmlUtil;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.jms.JmsClientImpl;
import com.elronor.tradingengine.transport.jms.JmsClientSettings;
import com.elronor.xml.util.XMLUtil;
import com.elronor.xml.util.transform.CycloneTemplateTransformer;

import java.io.File;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.LinkedList;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * Platform-neutral XML Event router to send events to a JMS queue.
 * <P>
 * Role is an event handler and sender.
 * </P>
 * <P>
 * Handles a standard XML event.  Optionally reformats the event XML using a
 * style sheet and then writes the event to a JMS queue.
 * </P>
 * <P>
 * Any problems encountered sending the message causes this router to
 * attempt to reconnect to the JMS queue.  If the reconnect attempt
 * is successful, it will attempt to resend the message.  If the retransmit
 * is successful, processing will continue.  If not, the event will be
 * lost.
 * </P>
 * <P>
 * The typical lifecycle of a JmsOutboundRouter is:
 * </P>
 * <OL>
 *	<LI>Constructor
 *	<LI>setConfiguration()
 *	<LI>start()
 *	<LI>onEvent() is called for every matching event
 *	<LI>stop()
 *	<LI>destroy()
 * </OL>
 *
 * @see OutboundEventRouter
 */
public class JmsOutboundRouter
extends OutboundEventRouter
implements JmsRouterConstants
{
	/** Class-level logger */
	private static final Logger logger =
		Logger.getLogger("com.elronor.events2.router.JmsOutboundRouter");

	/** JMS Client */
	private MyJmsClientImpl jmsClient;

	/** JMS client settings. */
	private JmsClientSettings jmsClientSettings = new JmsClientSettings();

	/** Serialized object class**/
	private String objectClass;
	
	/** Transformer used to transform XML events before they are sent. */
	private CycloneTemplateTransformer xmlEventTransformer = null;

	/**
	 * Standard constructor.
	 */
	public JmsOutboundRouter()
	{
		logger.debug("Constructed");
	} // JmsOutboundRouter

	/**
	 * Attempts to connect to the JMS queue.  If it cannot
	 * connect, this leaves the router in a disconnected state
	 * and will attempt to restart in the onEvent method.
	 *
	 * @return true
	 */
	protected synchronized boolean onStart()
	{
		// If router needs to be started (due to a change in active status),
		// start it!
		if ( ! isActive() )
			return false;

		try
		{
			startJms();
		} // try
		catch (Exception e)
		{
			// Problem connecting to JMS queue.
			// onEvent will try to restart it later.
			logger.error("Error starting JMS outbound event router (will retry later): " + e.toString(), e);
		} // catch

		// Returns true even when startJms failed, so the router still counts as started. onEvent
		// then makes the connection on the next event.
		return true;
	} // onStart

	/**
	 * Stop the router by closing the JMS client.
	 *
	 * @return true
	 */
	protected synchronized boolean onStop()
	{
		stopJms();
		return true;
	} // onStop

	/**
	 * Stop and start the JMS client so that it is ready to receive
	 * and send events.
	 *
	 * @throws	UnableToConnectException
	 *			Thrown if the JMS client is unable to start.
	 */
	private synchronized void restartJms()
	throws UnableToConnectException
	{
		logger.debug("Restarting");
		// Any existing client is disconnected and dropped before a new one is built, so two
		// clients never stay open together.
		stopJms();
		startJms();
	} // restartJms

	/**
	 * Initialize a new JMS connection with the given settings.
	 *
	 * @throws	UnableToConnectException Thrown if JMS Client can not connect.
	 */
	private synchronized void startJms()
	throws UnableToConnectException
	{
		logger.debug("Starting");
		// The client is stored before connect(). If connect() throws, jmsClient holds an
		// unconnected client, so the next onEvent tries a send, fails and restarts.
		jmsClient = new MyJmsClientImpl(jmsClientSettings);
		jmsClient.connect();
		logger.debug("Started");
	} // startJms

	/**
	 * Stops the JMS client and nulls out this.jmsClient.
	 */
	private synchronized void stopJms()
	{
		logger.debug("Stopping");
		try
		{
			if (jmsClient != null)
				jmsClient.disconnect();
		} // try
		catch (UnableToDisconnectException e)
		{
			/* ignore */
		} // catch
		// Cleared even if disconnect failed, so onEvent sees a null client and starts a fresh one.
		jmsClient = null;
	} // stopJMS

	/**
	 * Sends an XML event to the JMS queue.  If the send fails for any reason
	 * this restarts the JMS client and attempts to resend the event.  If
	 * the second attempt fails, the event is lost.
	 * <UL>
	 *	<LI>Uses the configured style sheet, if any, to format the XML Event
	 *	<LI>Retry once, but never indefinitely
	 * </UL>
	 */
	public synchronized void onEvent(Event event)
	{
		logger.debug("Received event: " + event.getEventType().getName());

		// Ensure that the router is started.  If the router is not currently
		// started, or it is started but the JMS client fails, then attempt
		// to restart (or start) the router.  If the router restarts successfully,
		// then retry the send operation.  If the retry fails, go ahead and
		// log an error and the message will be lost.
		if (jmsClient != null)
		{
			try
			{
				// First attempt. Any exception, not only JMS errors, falls through to a single
				// restart.
				jmsClient.send( event );
				return;
			} // try
			catch (Exception e)
			{
				logger.warn("Restarting router and retrying event due to JMS error: " + e.toString());
			} // catch
		} // if
		else
		{
			logger.warn("Router is not started; attempting to start");
		} // else

		// Make at most one attempt to restart the router due to a problem
		// connecting to the JMS queue
		try
		{
			// Reached both when no client exists and when the first send failed. There is exactly
			// one restart per event and never a loop.
			restartJms();
		} // try
		catch (Exception e)
		{
			logger.error("Error restarting JMS router: " + e.toString());
			return;
		} // catch

		// The router has successfully restarted.  Attempt to push the event
		// again
		logger.debug("Router successfully restarted; attempting to send message again");
		try
		{
			// Second and last attempt. If it fails, the event is only logged and is dropped.
			jmsClient.send( event );
		} // try
		catch (Exception e)
		{
			logger.error("Unable to send event even after restarting router: " + e.toString(), e);
		} // catch
	} // onEvent

	/**
	 * Sets the fields of this class based on the provided XML.
	 * This is typically done one time only by the outbound event dispatcher.
	 *
	 * @param	parameters Configuration XML for this router.
	 */
	protected synchronized void onSetConfiguration(Element parameters)
	{
		logger.debug("Configuration changed");

		// In non-JNDI mode, getQueueUtilSettings also sets the queue util class name on
		// jmsClientSettings as a side effect.
		jmsClientSettings.setQueueUtilSettings( getQueueUtilSettings(parameters));

		jmsClientSettings.setJmsQueueConnectionFactory(XmlUtil.getAttribute(parameters, "jmsConnectionFactory"));
		jmsClientSettings.setJmsQueue(XmlUtil.getAttribute(parameters, "queueName"));
		String username = XmlUtil.getAttribute(parameters, "queueUsername");
		if ( ! StringUtil.isNullEmptyOrBlank( username ))
			jmsClientSettings.setJmsUsername(username);
		String password = XmlUtil.getAttribute(parameters, "queuePassword");
		if ( ! StringUtil.isNullEmptyOrBlank( password ))
			jmsClientSettings.setJmsPassword(password);

		String receivTimeout = XmlUtil.getAttribute(parameters, "receivTimeout");
		if ( ! StringUtil.isNullEmptyOrBlank( receivTimeout ))
			jmsClientSettings.setReceiveTimeout(Integer.parseInt(receivTimeout));

		jmsClientSettings.setJmsMessageType(getMessageType(parameters));
		jmsClientSettings.setUseTransactedQueue(getUseTransactedQueue(parameters));

		String bypassProxy = XmlUtil.getAttribute(parameters, "bypassProxy");
		// Only the exact lower-case "true" enables it when the attribute is given. "TRUE" or "yes"
		// give false, and a missing or blank attribute gives true.
		if ( ! StringUtil.isNullEmptyOrBlank( bypassProxy ))
			jmsClientSettings.setBypassProxy("true".equals(bypassProxy));
		else
			jmsClientSettings.setBypassProxy(true);

		objectClass = XmlUtil.getAttribute(parameters, "objectClass");
		
		setXmlEventTransformer( parameters );
		
		logger.debug("Settings: " + jmsClientSettings.toString());
		logger.debug("objectClass: " + objectClass);
	} // onSetConfiguration
	
	/**
	 * Set the xmlEventTransformer. The router's properties XML is parsed to
	 * obtain the settings for this object. If a transformer can be created 
	 * with the settings provided, then it will be set as the transformer for
	 * xml events.
	 * 
	 * @param parameters The configuration xml for this router.
	 */
	private void setXmlEventTransformer( Element parameters )
	{
		String styleSheet = XmlUtil.getAttribute(parameters, "styleSheet");
		logger.debug("styleSheet: " + styleSheet);
		
		// Reset first, so a removed, missing or unloadable style sheet leaves events untransformed
		// rather than keeping an earlier transformer.
		xmlEventTransformer = null;
		if ( ! StringUtil.isNullEmptyOrBlank( styleSheet ) )
		{
			File styleSheetFile = new File( styleSheet );
			if ( !styleSheetFile.exists() )
			{
				// The file is checked only during configuration, so a file added later is not
				// picked up without reconfiguring.
				logger.error( "Style sheet " + styleSheet + " not found. Events will not be transformed until it become available.  A restart of the events system will be necessary once the file is made available.)" );
			}
			else
			{
				try
				{
					xmlEventTransformer = new CycloneTemplateTransformer( styleSheetFile );
				}
				catch (Exception e)
				{
					logger.error( "Style sheet " + styleSheet + " was found but there was a problem loading it. Events will not be transformed until it become available.  A restart of the events system will be necessary once the file is made available.)", e );
				}
			}
		}
	}
	
	/**
	 * Non-JNDI mode applies only when useJndi is given and is not "true" in any case. For example,
	 * "no" selects non-JNDI mode, while a missing attribute selects JNDI. In JNDI mode the list
	 * holds providerUrl, contextFactory, then username and password, each only when non-blank, so
	 * 2 to 4 entries.
	 */
	private LinkedList<String> getQueueUtilSettings(Element parameters)
	{
		LinkedList<String> queueUtilSettings = new LinkedList<String>();
		String useJndiStr = XmlUtil.getAttribute(parameters, "useJndi");

		if (  ! StringUtil.isNullEmptyOrBlank(useJndiStr) && ! new Boolean( useJndiStr ).booleanValue())
		{
			// if NOT useJndi
			jmsClientSettings.setQueueUtilClassName( XmlUtil.getAttribute(parameters, "queueUtilClass"));
			int index = 1;

			String param;
			// Numbering starts at 1 and stops at the first index where getAttribute returns null.
			// With settings 1, 2 and 4, only 1 and 2 are collected.
			while ((param = XmlUtil.getAttribute(parameters, "queueUtilSetting" + index)) != null)
			{
				queueUtilSettings.add(param);
				index++;
			}

		}  else
		{
			queueUtilSettings.add( XmlUtil.getAttribute(parameters, "providerUrl"));
			queueUtilSettings.add( XmlUtil.getAttribute(parameters, "contextFactory"));
			String username = XmlUtil.getAttribute(parameters, "providerUsername");
			if ( ! StringUtil.isNullEmptyOrBlank( username ))
				queueUtilSettings.add(username);
			String password = XmlUtil.getAttribute(parameters, "providerPassword");
			if ( ! StringUtil.isNullEmptyOrBlank( password ))
				queueUtilSettings.add(password);
		}        
		return queueUtilSettings;
	} // getQueueUtilSettings
	
	private String getMessageType( Element parameters )
	{
		String messageType = XmlUtil.getAttribute(parameters, "messageType");
		// Matched case-insensitively against the constant names, then mapped to the lower-case
		// tokens that buildJmsMessage compares. Unknown or missing values become "text".
		if (BYTES_MESSAGE_TYPE.equalsIgnoreCase(messageType))
			return "bytes";
		else if (TEXT_MESSAGE_TYPE.equalsIgnoreCase(messageType))
			return "text";
		else if (OBJECT_MESSAGE_TYPE.equalsIgnoreCase(messageType))
			return "object";
		else
			logger.debug("messageType: " + messageType + " not recognized defaulting to text.");
		
		return "text"; // default is text.
	}
        
	private boolean getUseTransactedQueue( Element parameters )
	{
		String val = XmlUtil.getAttribute(parameters, "useTransactedQueue");
		// Null or any value other than a case-insensitive "true" gives false.
		return Boolean.valueOf(val).booleanValue();
	}
        
	/**
	 * Returns the JMS client settings being used by this outbound JMS
	 * router for new JMS connections.
	 *
	 * @return	a JmsClientSettings object.
	 */
	protected JmsClientSettings getSettings()
	{
		return jmsClientSettings;
	} // getSettings

	/**
	 * Specialization of JmsClientImpl for events.
	 * <UL>
	 *	<LI>Converts XML Document to a JMS server-based Message
	 * </UL>
	 */
	class MyJmsClientImpl
	extends JmsClientImpl
	{
		/**
		 * Standard constructor passes settings on to the JmsClientImpl.
		 *
		 * @param	settings Determines which JMS queue to connect to and how
		 *		to reconnect if the connection goes down.
		 */
		public MyJmsClientImpl(JmsClientSettings settings)
		{
			super(settings);
		} // MyJmsClientImpl constructor

		/**
		 * Transforms the XML into a JMS Message and sets the JMS headers
		 * for the message.  Uses the superclass to send the message.
		 *
		 * @throws	Exception for errors in JMS processing.
		 */
		public void send( Event event )
		throws Exception
		{
			logger.debug("Creating JMS message; type=" + jmsClientSettings.getJmsMessageType());
			String xml = getXml( event );
			Message message = buildJmsMessage(xml);
			// Ensures a null message surfaces as an exception, so onEvent's restart-and-retry path
			// runs.
			if (message == null)
				throw new JMSException("Message is null; unable to send");

			// The event type and level names travel as string header properties alongside the
			// body.
			message.setStringProperty("EventType", event.getEventType().getName() );
			message.setStringProperty("EventLevel", event.getEventLevel().getName() );

			logger.debug("JMS message successfully created");
			send( message );
			logger.debug("JMS message sent to queue");
		}

		/**
		 * Sends the message to the queue connection
		 *
		 * @throws	UnableToProduceException to make callers aware
		 *			that it didn't work the first time
		 */
		public void send( Message message )
		throws UnableToProduceException
		{
			MessageProducer producer = null;
			try
			{
				// A new producer is created for every message and is closed in the finally block.
				producer = getQueueSession().createProducer(getQueue());
				producer.send( message );
				
				// In a transacted session the message is not delivered until commit.
				if ( super.getSettings().isTransactedQueue())
					getQueueSession().commit();
			} // try
			catch (JMSException e)
			{
				logger.error("Error writing event to queue: " + super.getSettings().toString(), e);
				// Wrapped so onEvent treats it like any other send failure and restarts the
				// client.
				throw new UnableToProduceException("Error writing event to queue: " + super.getSettings().toString(), e);
			} // catch
			finally
			{
				try
				{
					if (producer != null)
						producer.close();
				} // try
				catch (JMSException e)
				{
					logger.warn("Error closing MessageProducer for queue: " + super.getSettings().toString(), e);
				} // catch
			} // finally
		} // send

		private Message buildJmsMessage(String xml) throws JMSException 
		{
			 if (jmsClientSettings.getJmsMessageType().equals("text"))
			 {
				 return getQueueSession().createTextMessage(xml);
			 }
			 else if (jmsClientSettings.getJmsMessageType().equals("bytes"))
			 {
				 Message message = getQueueSession().createBytesMessage();
				 ((BytesMessage)message).writeBytes(xml.getBytes());
				 return message;
			 }		
			 else if (jmsClientSettings.getJmsMessageType().equals("object"))
			 {
				 // The object class must have a constructor taking one String, and it receives the
				 // event XML.
				 if (StringUtil.isNullEmptyOrBlank(objectClass))
					 throw new JMSException("Message type ObjectMessage requires an objectClass");
				 Message message = getQueueSession().createObjectMessage();
				 
                 Serializable object = createSerializedObject(objectClass, xml);

				 if(object != null)
					 ((ObjectMessage) message).setObject(object);
				 else               
					 throw new JMSException("Unable to instantiate object class: " + objectClass);
				 return message;
			 }
            
			 // Reached only when the stored type is none of "text", "bytes" or "object".
			 throw new JMSException("No messageType specified in configuration for JMS outbound event router");        
		}
		
		private String getXml( Event event )
		throws Exception
		{
			MetadataProcessor metadataProcessor = getMetadataProcessor( event );
			Document doc = event.toXml(metadataProcessor);

            // Without a style sheet, the event document is serialized as-is.
            if (xmlEventTransformer == null) 
            {
            	return XMLUtil.toXMLString(doc);
            }
            else
            {
				Source source = new DOMSource(doc);
				StreamResult result = new StreamResult(new StringWriter());
				xmlEventTransformer.transform(source, result, null);
				return result.getWriter().toString();
            }
		} // getXml    
	} // Nested class: MyJmsClientImpl

    /**
     * Returns null rather than throwing on any failure, such as an unknown class, no String
     * constructor or a non-serializable instance. buildJmsMessage turns that null into a
     * JMSException.
     */
    protected static Serializable createSerializedObject(String className, String constructorArg)
    {
        Class objectCreator;
        Object object;

        try
        {
            objectCreator = Class.forName(className);
            Constructor constructor = objectCreator.getDeclaredConstructor(new Class[] { String.class });
            object = constructor.newInstance(new Object[] { constructorArg });

            if (!Serializable.class.isInstance(object))
            {
                logger.error(object.getClass().getName() + " is not serializable, cannot send to JMS queue");
                return null;
            }
            
        } catch (Exception e)
        {
            logger.error("Error creating event object: " + e.toString(), e);
            return null;
        }

        return (Serializable) object;
    }
} // JmsOutboundRouter
