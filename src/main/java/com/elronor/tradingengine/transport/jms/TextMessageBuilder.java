package com.elronor.tradingengine.transport.jms;

import com.dalrolia.util.StringUtil;
import com.elronor.util.VirtualData;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Helper class to copy content from a text message.
 */
public class TextMessageBuilder extends MessageBuilder {

   /**
    * Logger
    */
   private static final Logger logger = Logger.getLogger(TextMessageBuilder.class.getName());

   /**
    * <p>
    * Creates a JmsMessage instance decoded from a JMS message of type
    * <code>TextMessage</code>.
    * </p>
    * <p>
    * Each JMS message received has the message body buffered in memory
    * and decoded into a transport message.  The buffer feature of
    * <code>VirtualData</code> should be used to conserve memory in
    * environments with heavy concurrent-processing loads.
    * </p>
    * @param message the JMS message received from the broker.
    * @return the decoded message if successful.
    * @exception JMSException
    * @exception IOException
    */
   public JmsMessage buildJmsMessage(Message message)
      throws JMSException, IOException {
      // This type check makes the TextMessage cast in getMessageBody safe once the superclass
      // calls it.
      if (!(message instanceof TextMessage)) {
         throw new IllegalArgumentException("Message object must be type TextMessage");
      }

      logger.debug("Building JmsMessage from TextMessage");
      return super.buildJmsMessage(message);
   }

   /**
    * Copies the message body from the JMS message into the transport
    * message.  The character set from the JmsCharset property is used to
    * encode the string as a byte stream, UTF-8 if none is set.
    * @param message the JMS message from which to extract the
    * message body data as a byte stream.
    * @return VirtualData set with the message body.
    * @throws JMSException - if any exception is thrown by the JMS broker
    * @throws IOException - for an exception writing data to the output stream
    */
   protected VirtualData getMessageBody(Message message) throws JMSException, IOException {
      VirtualData data = new VirtualData();
      // A null text leaves the body empty instead of failing.
      String messageText = ((TextMessage)message).getText();
      if (messageText != null) {
         // An unsupported charset name raises UnsupportedEncodingException, which is an
         // IOException.
         data.write(messageText.getBytes(getCharsetEncoding(message)));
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
         logger.debug("Building TextMessage from JmsMessage");
      }

      TextMessage tm = queueSession.createTextMessage();

      // Must precede getCharsetEncoding(tm) below: the charset is read from tm's properties, which
      // exist only once the metadata has been copied.
      copyMetadata(tm, message);

      // Get the body of the transport message
      VirtualData data = message.getData();
      if (data != null) {
         String charset = getCharsetEncoding(tm);
         // The whole body is decoded at once, so that no character is split between two reads.
         tm.setText(new String(VirtualData.valueOf(data), charset));
         data.closeOverflow();
      }

      return tm;
   }

   /**
    * Get the character set of a JMS text message
    * @param message JMS Message
    * @return String charset
    * @throws JMSException
    */
   private String getCharsetEncoding(Message message) throws JMSException {
      // An absent, empty or blank JmsCharset property falls back to UTF-8.
      String charsetProperty = message.getStringProperty("JmsCharset");
      String charset =
         (StringUtil.isNullEmptyOrBlank(charsetProperty) ?
            "UTF-8" : charsetProperty);

      if (logger.isDebugEnabled()) {
         logger.debug("JMS Text Message Charset Encoding: " + charset);
      }

      return charset;
   }
}
