/*
 * Converts between JMS BytesMessage objects and JmsMessage objects, leaving the rest of the
 * conversion to MessageBuilder while supplying body reading and outgoing message construction.
 * Both directions stream the payload in 40960-byte chunks through a VirtualData and call
 * closeOverflow once the copy ends.
 */
package com.elronor.tradingengine.transport.jms;

import com.elronor.util.VirtualData;

import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.QueueSession;

import org.apache.log4j.Logger;

/**
 * Builds a {@link JmsMessage} from a {@link javax.jms.BytesMessage}
 * and back.
 */
public class BytesMessageBuilder extends MessageBuilder {
    
    /** Logger initialization. */
    private static final Logger logger = Logger.getLogger(
        BytesMessageBuilder.class.getName());
    
    /* (non-Javadoc)
     * Builds a JmsMessage from a BytesMessage.
     */
    public JmsMessage buildJmsMessage(
        Message message
    ) throws JMSException, IOException {
        // getMessageBody casts to BytesMessage without checking, so other message types are
        // rejected here.
        if (!(message instanceof BytesMessage)) {
            throw new IllegalArgumentException(
                "Message object must be type BytesMessage");
        }
        logger.debug("Building JmsMessage from BytesMessage");
        return super.buildJmsMessage(message);
    }
    
    /* (non-Javadoc)
     * Reads the body of the BytesMessage into a VirtualData.
     */
    protected VirtualData getMessageBody(
        Message message
    ) throws JMSException, IOException {
        VirtualData data = new VirtualData();
        byte[] buffer = new byte[40960];
        int count = 0;
        try {
            // readBytes returns -1 at the end of the body, which ends the loop; a 100000-byte body
            // arrives as 40960, 40960 and 18080 bytes.
            while ((count = ((BytesMessage)message).readBytes(buffer)) > 0) {
                data.write(buffer, 0, count);
            }
        } catch (MessageEOFException e) {
            // An end-of-message exception is treated as the end of the body, and the bytes read
            // before it are kept.
            logger.debug("Received MessageEOFException while reading JMS payload", e);
        }
        data.closeOverflow();
        return data;
    }
    
    /* (non-Javadoc)
     * Builds a BytesMessage equivalent message and writes the Metadata and body
     * content of an JmsMessage object.
     * @return A JMS Message object. 
     */
    public Message buildMessage(
        JmsMessage transportMessage, 
        QueueSession queueSession
    ) throws JMSException, IOException {
        if (transportMessage == null) {
            throw new IllegalArgumentException("message cannot be null");
        }
        if (queueSession == null) {
            throw new IllegalArgumentException("queueSession cannot be null");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Building BytesMessage from JmsMessage");
        }
        BytesMessage bm = queueSession.createBytesMessage();
        copyMetadata(bm, transportMessage);
        VirtualData data = transportMessage.getData();
        if (data != null) {
            // Rewinding to position 0 makes the whole payload get written, even if the data was
            // read before.
            data.setReadPosMarker(0);
            byte[] buffer = new byte[40960];
            int count = 0;
            // Same chunked copy as on receipt; the loop ends when read returns zero or a negative
            // count.
            while ((count = data.read(buffer)) > 0) {
                bm.writeBytes(buffer, 0, count);
            }
            data.closeOverflow();
        }
        return bm;
    }
}
