package com.elronor.tradingengine.transport.jms;

import com.dalrolia.util.StringUtil;
import com.elronor.util.ArrayUtil;
import com.elronor.util.TuningParameters;
import com.elronor.util.VirtualData;
import com.elronor.util.io.IoUtil;
import com.elronor.xibconnector.exchangepoint.XibMessageBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.QueueSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class for converting between internal transport messages and JMS messages.
 *
 */
public abstract class MessageBuilder
{
    private static final Logger logger =
        Logger.getLogger("com.elronor.tradingengine.transport.jms.MessageBuilder");

    /**
     * Current setting of <code>JMS Inbound Metadata Filter Level</code>
     * Determines what metadata are properties are allowed to re-enter the system.
     */
    private static final String JMS_INBOUND_METADATA_FILTERING = TuningParameters.getInstance()
            .getString("jms.inbound.allowed.metadata", "normal").toLowerCase();

    /**
     * Current setting of <code>JMS Outbound Metadata Filter Level</code>
     * Determines what metadata are properties are allowed to leave the system.
     */
    private static final String JMS_OUTBOUND_METADATA_FILTERING = TuningParameters.getInstance()
            .getString("jms.outbound.allowed.metadata", "normal").toLowerCase();

    /**
     * Prefix that indicates metadata are properties the system would otherwise filter.
     **/
    public static final String JMS_METADATA_IN_PREFIX = "inJMS_";

    /**
     * A list of names for metadata that are allowed as JMS properties when the filter level is "none".
     **/
    private static String[] allowedJMSMetadata =
            {"SenderRoutingId", "ReceiverRoutingId", "ContentMimeType",
                    "IntegrationId", "JmsFileReference", "JmsCharset"};

    /**
     * A list of JMS properties that we should neither copy into or out of the system.
     */
    private static String[] problemJMSMetadata =
            {"SenderPartyId", "ReceiverPartyId", "ConsumptionExchangePointId", "DeliveryExchangeId",
                    "CommunityMessageDelivery", "JmsDestOverrideQueueName", "RestartId", "IsDuplicate",
                    "ReceiverPartyName", "SenderPartyName", "ConsumptionUrl", "ProductionUrl", "JMS_UniqueMessageID"};


    /**
     * Converts a JMS <code>Message</code> and returns a <code>
     * JMS Message</code>
     * 
     * @param message A JMS <code>Message</code>
     * @return <code>JMS Message</code>
     *
     */
    public JmsMessage buildJmsMessage(final Message message)
        throws JMSException, IOException
    {
        final JmsMessage jmsMessage = new JmsMessage();
        this.copyMetadata(jmsMessage, message);
        jmsMessage.setData(this.getData(jmsMessage, message));
        return jmsMessage;
    }

    /**
     * Converts a <code>JMS Message</code> into a JMS <code>Message</code> 
     * to be sent over the JMS queue to another process.
     * 
     * @param jmsMessage <code>JMS Message</code>
     * @param session <code>Session</code>
     * 
     * @return JMS <code>Message</code>
     * 
     * @throws JMSException
     * @throws IOException
     *
     */
    public abstract Message buildMessage(final JmsMessage jmsMessage,
        final QueueSession session) throws JMSException, IOException;

    /**
     * Decide if a given metadata property name should be filtered out. Used for outgoing as well as incoming properties
     * @param allowedMetadataFilterLevel the current setting of the metadata allow filter
     * @param metadataName a metadata property name
     * @return true if the property should be filtered out
     */
    private boolean shouldFilterMetadataName(String allowedMetadataFilterLevel, String metadataName) {
        boolean filterPropertyName;
        if ("all".equals(allowedMetadataFilterLevel) || "xib".equals(allowedMetadataFilterLevel)) {
            filterPropertyName = false;
        } else if ("none".equals(allowedMetadataFilterLevel)) {
            filterPropertyName = ! ArrayUtil.contains(allowedJMSMetadata, metadataName);
        } else {
            // The default normal case
            filterPropertyName = ArrayUtil.contains(problemJMSMetadata, metadataName);
        }
        return filterPropertyName;
    }

    /**
     * Copies each property of the inbound JMS <code>Message</code> into
     * the metadata of the <code>JMS Message</code>
     * 
     * @param jmsMessage <code>JMS Message</code>
     * @param message JMS <code>Message</code>
     * 
     * 
     */
    @SuppressWarnings("unchecked")
    protected void copyMetadata(final JmsMessage jmsMessage, final Message message)
        throws JMSException
    {
        String currentAllowFilter = JMS_INBOUND_METADATA_FILTERING;
        if (this instanceof XibMessageBuilder) {
            // if it's coming back from the XIB there is no filtering
            currentAllowFilter = "xib";
        }
        logger.debug("incoming JMS properties to metadata" + (currentAllowFilter.equals("normal")? "": " using allowed setting: " + currentAllowFilter));
        StringBuilder sb = new StringBuilder("");
        String productionFilename = null;
        Enumeration<String> propNames = message.getPropertyNames();
        while (propNames.hasMoreElements())
        {
            String propName = propNames.nextElement();
            if (propName == null) {
                continue;
            }
            // get the property value
            Object propertyValue = message.getObjectProperty(propName);
            if (propertyValue == null) {
                continue;
            }
            propName = MetadataNameCodec.getInstance().decode(propName);  // decode the JMS property name back to Dalrolia Metadata name
            if (propName.equals("ProductionFilename")) {
                productionFilename = propertyValue.toString();
            }
            // apply a prefix if the name is filtered at the current level
            if (this.shouldFilterMetadataName(currentAllowFilter, propName)) {
                propName = JMS_METADATA_IN_PREFIX + propName;
            }
            jmsMessage.setMetadata(propName, propertyValue.toString());
            if (logger.isTraceEnabled()) {
                sb.append(propName).append("=").append(propertyValue).append(";");
            }
        }
        // if we've found a production filename, and the filter level is neither none nor xib, then map this to consumption name and
        // remove (reset to blank) the production one, so we don't propagate it to the outbound side if it's being routed onward.
        if ((StringUtils.isNotBlank(productionFilename))
                &&
            !"none".equals(currentAllowFilter) && !"xib".equals(currentAllowFilter) ) {
        	jmsMessage.setMetadata("ConsumptionFilename", productionFilename);
        	// Set it to be blank, so it does not transfer to a new outbound message if this is being routed on.
        	jmsMessage.setMetadata("ProductionFilename", null);
        }
        if (logger.isTraceEnabled() && sb.length() > 0) logger.trace("inbound JMS metadata [" + sb.toString() + "]");
    }
    
    /**
     * Sets each metadata entry of the <code>JMS Message</code> as a property of
     * the outbound JMS <code>Message</code>
     * 
     * @param message the JMS <code>Message</code> that we are creating
     * @param jmsMessage The internal <code>TransportMessage</code>
     * 
     */
    protected void copyMetadata(final Message message, final JmsMessage jmsMessage) throws JMSException
    {
    	String currentAllowFilter = JMS_OUTBOUND_METADATA_FILTERING;
        if (this instanceof XibMessageBuilder) {
            // if it's going into the XIB via JMS we use no filtering
        	currentAllowFilter = "xib";
        }
        logger.debug("outgoing metadata to JMS properties" + (currentAllowFilter.equals("normal")? "": " using allowed setting: " + currentAllowFilter));
        StringBuilder sb = new StringBuilder("");
        for (Map.Entry<String, String> me : jmsMessage.getMetadata().entrySet())
        {
            String key = me.getKey();
            String value = me.getValue();
            if (StringUtil.isNullEmptyOrBlank(value))
                continue;
            if (!this.shouldFilterMetadataName( currentAllowFilter, key)) {
                this.setPropertyRobustly(message, MetadataNameCodec.getInstance().encode(key),
                        value); // encode invalid JMS property names
                if (logger.isTraceEnabled()) {
                    sb.append(key).append("=").append(value).append(";");
                }
            } else {
                if (logger.isTraceEnabled()) {
                    sb.append("Omitted metadata:").append(key).append("=").append(value).append(";");
                }
            }
        }
        if (logger.isTraceEnabled() && sb.length() > 0) logger.trace("outbound JMS properties [" + sb.toString() + "]");
    }

    /**
     * Make a reasonable, best-efforts attempt at setting a JMS property to a specified string value
     *
     * A <code>MessageFormatException</code> is logged and the problem property is skipped.
     *
     * @param jmsMessage a JMS message that is under construction
     * @param propName the name of the JMS property that is to be set
     * @param propValue the value of the property to set
     * @throws JMSException on any other failure to set the property
     */
    private void setPropertyRobustly(Message jmsMessage, String propName, String propValue) throws JMSException {
        try {
            jmsMessage.setStringProperty(propName, propValue);
        } catch (MessageFormatException ignore) {
            logger.info("skipped setting JMS property " + propName + " due to failure " + ignore.getMessage());
        }
    }

    /**
     * If an item is listed in the JMS Property <code>JmsFileReference</code>
     * the contents of the file is returned as a <code>VirtualData</code> 
     * object; otherwise the message body is returned as <code>VirtualData</code>. 
     * 
     * @param message JMS <code>Message</code>
     * @return <code>VirtualData</code>
     * 
     * @throws JMSException
     * @throws IOException
     * 
     * @see #getMessageBody(Message)
     * @see javax.jms.BytesMessage
     * @see javax.jms.TextMessage
     *
     */
    protected VirtualData getData(final JmsMessage jmsMessage, final Message message)
        throws JMSException, IOException
    {
        // If there is file reference - use that, else use the message body
        final String payloadFilename = jmsMessage.getMetadata("JmsFileReference");
        if (payloadFilename == null)
            return this.getMessageBody(message);
        else
        {
            final VirtualData data = this.getPayloadFile(payloadFilename);
            // If we have a filename in the payload but not in the metadata, copy it to metadata.
            final String fileName = new File(payloadFilename).getName();
            if (StringUtils.isNotBlank(fileName) && StringUtils.isBlank(jmsMessage.getMetadata("ConsumptionFilename"))) {
                //and if we are reading a file from the filesystem then build the ConsumptionFilename to match
                jmsMessage.setMetadata("ConsumptionFilename", fileName);
            }
            return data;
        }
    }
    
    /**
     * Returns the <code>JMS Message</code> body as a <code>VirtualData</code>
     * object.
     * 
     * @param message JMS <code>Message</code>
     * @return <code>VirtualData</code>
     * 
     * @throws JMSException
     * @throws IOException
     * 
     * @see <code>javax.jms.BytesMessage</code>
     * @see <code>javax.jms.TextMessage</code>
     *
     */
    protected abstract VirtualData getMessageBody(final Message message)
        throws JMSException, IOException;
    
    /**
     * Loads a file specified by <code>payloadFilename</code> and returns
     * the contents of the file as a <code>VirtualData</code> object.
     * 
     * @param payloadFilename
     * @return <code>VirtualData</code>
     * 
     * @throws IOException
     * 
     */
    private VirtualData getPayloadFile(final String payloadFilename)
        throws IOException
    {
        logger.debug("Consuming file: " + payloadFilename);

        final File file = new File(payloadFilename);
        FileInputStream inputStream = null;
        VirtualData data = null;
        try
        {
            inputStream = new FileInputStream(file);
            data = new VirtualData(inputStream);
            data.setReadPosMarker(0);
        }
        finally
        {
            IoUtil.close(inputStream);
        }
        
        logger.info("Read a " + data.length() + " byte payload file: " + payloadFilename);
        return data;
    }
}
