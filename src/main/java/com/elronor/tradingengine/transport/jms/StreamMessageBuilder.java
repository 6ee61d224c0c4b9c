package com.elronor.tradingengine.transport.jms;

import com.elronor.util.VirtualData;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;

import org.apache.log4j.Logger;

/**
 * Helper class to copy content from a stream message.
 */
public class StreamMessageBuilder extends MessageBuilder {
   /**
    * Logger
    */
   private static final Logger logger = Logger.getLogger(StreamMessageBuilder.class.getName());

   /**
    * <p>
    * Creates a JmsMessage instance decoded from a JMS message of type
    * <code>StreamMessage</code>.  The JMS stream message has a special
    * mechanism used to detect message EOF.
    * </p>
    * <p>
    * Each JMS message received has the message body buffered in memory
    * and is converted into a transport JmsMessage.  The buffer feature
    * of <code>VirtualData</code> should be used to conserve memory in
    * environments with heavy concurrent-processing loads.
    * </p>
    * @param message required, the JMS message received from the broker.
    * @return the decoded message if successful.
    * @exception JMSException
    * @exception IOException
    */
   public JmsMessage buildJmsMessage(Message message)
      throws JMSException, IOException {
      // This type check makes the StreamMessage cast in getMessageBody safe once the superclass
      // calls it.
      if (!(message instanceof StreamMessage)) {
         throw new IllegalArgumentException("Message object must be type StreamMessage");
      }

      logger.debug("Building JmsMessage from StreamMessage");
      return super.buildJmsMessage(message);
   }

   /**
    * Copies the message body from the JMS message into the transport
    * message.  The JMS message may throw MessageEOFException when
    * finished reading.
    * @param message the JMS message from which to extract the message
    * body data as a byte stream.
    * @return VirtualData set with the message body.
    * @throws JMSException - if any exception is thrown by the JMS broker
    * @throws IOException - for an exception writing data to the output stream
    */
   protected VirtualData getMessageBody(Message message) throws JMSException, IOException {
      VirtualData data = new VirtualData();
      // The body is read in chunks of up to 40960 bytes (40 KB).
      byte emptyBuf[] = new byte[40960];
      int count;
      try {
         // The loop ends when readBytes returns -1 or 0, or when the provider signals end of
         // stream with MessageEOFException.
         while ((count = ((StreamMessage)message).readBytes(emptyBuf)) > 0) {
            data.write(emptyBuf, 0, count);
         }
      } catch (MessageEOFException mfe) {
         // EOF is treated as the normal end of the body. The bytes read so far are kept and
         // returned.
         logger.debug("Received MessageEOFException while reading JMS payload", mfe);
      }
      data.closeOverflow();
      return data;
   }

   /**
    * Helper method to handle creating the message
    * @param message the input transport message
    * @param queueSession the session used to create the message
    * @return the JMS message
    * @throws JMSException if unable to create or set any property on the jms message
    * @throws IOException if unable to read data from the virtual data object
    */
   public Message buildMessage(JmsMessage message, QueueSession queueSession)
      throws JMSException, IOException {

      if (message == null) {
         throw new IllegalArgumentException("message cannot be null");
      }

      if (queueSession == null) {
         throw new IllegalArgumentException("queueSession cannot be null");
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Building StreamMessage from JmsMessage");
      }

      // Metadata is copied before the body is written.
      StreamMessage sm = queueSession.createStreamMessage();

      copyMetadata(sm, message);

      // Get the body of the transport message
      VirtualData data = message.getData();
      if (data != null) {
         // The whole body is written as one byte array field, which a reader reads up to the
         // field's end.
         sm.writeBytes(VirtualData.valueOf(data));

         data.closeOverflow();
      }

      return sm;
   }
}
