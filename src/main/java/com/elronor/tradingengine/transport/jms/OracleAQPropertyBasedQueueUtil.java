package com.elronor.tradingengine.transport.jms;

import com.dalrolia.util.StringUtil;
import com.elronor.util.file.FileRegistry;
import com.elronor.xml.tree.AbstractDocumentException;

import java.io.File;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;

import oracle.jms.AQjmsFactory;
import oracle.jms.AQjmsSession;

import org.apache.log4j.Logger;

/**
 * Implementation of the JmsQueueUtil using Oracle AQ, configured from
 * an Oracle AQ configuration file
 */
public class OracleAQPropertyBasedQueueUtil implements JmsQueueUtil {

   /**
    * Logger for this class
    */
   private static Logger logger =
      Logger.getLogger(OracleAQPropertyBasedQueueUtil.class.getName());

   /**
    * The Jms Oracle AQ settings
    */
   private JmsClientSettings settings;

   /**
    * Creates a new instance of OracleAQPropertyBasedQueueUtil
    * @param settings the Oracle AQ settings
    */
   public OracleAQPropertyBasedQueueUtil(JmsClientSettings settings) {
      // The settings are consulted on every call, not copied.
      this.settings = settings;
   }

   /**
    * Return the QueueConnectionFactory.  The parameters (the Queue util settings)
    * are the name of an Oracle AQ configuration file
    * @return the QueueConnectionFactory for the broker
    *
    * @param owner JmsClient
    * @throws JmsQueueUtilException if there is a problem getting the factory
    */
   public QueueConnectionFactory getQueueConnectionFactory(JmsClient owner)
      throws JmsQueueUtilException {

      // The first parameter is the Oracle AQ configuration file.
      // But we need to validate the parameters
      List parameters = settings.getQueueUtilSettings();
      // Exactly one parameter, the configuration file name, is accepted. Any other count raises
      // IllegalArgumentException rather than JmsQueueUtilException.
      if (parameters != null && parameters.size() == 1) {
         try {
            String filename = (String) parameters.get(0);
            logger.debug("Configuration file: " + filename);
   
            if(StringUtil.isNullEmptyOrBlank(filename)) {
               throw new JmsQueueUtilException("Invalid configuration filename");
            } else {
               // The name is resolved through FileRegistry; a null result means no such file.
               File configurationFile =
                  FileRegistry.getInstance().getFile(filename);
               if (configurationFile == null) {
                  throw new JmsQueueUtilException("Invalid configuration file: " + filename);
               }
               // Parsing requires exactly one Url element; document errors are wrapped below.
               OracleAQConfiguration configuration =
                  new OracleAQConfiguration(configurationFile);
               // The Url text and the name/value Property pairs are passed to Oracle AQ unchanged.
               return AQjmsFactory.getQueueConnectionFactory(configuration.getUrl(),
                  configuration.getProperties());
            }
   
         } catch (JMSException e) {
            // JMS exceptions and configuration document exceptions are bubbled up
            throw new JmsQueueUtilException("Error getting queue connection factory.",
               e);
         } catch (AbstractDocumentException e) {
            // Document problems get the same wrapper as JMS problems; the cause keeps the detail.
            throw new JmsQueueUtilException("Error getting queue connection factory.",
               e);
         }
      } else {
         throw new IllegalArgumentException("Invalid number of parameters");
      }
   }

   /**
    * Get the specified queue on the passed broker.
    * @param owner the JMS Client queue connection
    * @return the queue specified by the queue name
    * @throws JmsQueueUtilException if there is a problem
    */
   public Queue getQueue(JmsClient owner)
      throws JmsQueueUtilException {
      try {
         // The session must come from an Oracle AQ factory, or this cast fails.
         AQjmsSession session = (AQjmsSession) owner.getQueueSession();
         // AQ queues are looked up by owner schema, taken here from the JMS username, plus the
         // queue name.
         return session.getQueue(settings.getJmsUsername(),
            settings.getJmsQueue());
      } catch(JMSException e) {
         // JMS exceptions are bubbled up
         throw new JmsQueueUtilException("Error getting queue.", e);
      }
   }

   /**
    * Not used in this implementation
    */
   public void closeNamingContext() {
   }
}
