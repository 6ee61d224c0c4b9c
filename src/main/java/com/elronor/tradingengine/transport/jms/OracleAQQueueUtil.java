package com.elronor.tradingengine.transport.jms;

import java.util.List;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;

import oracle.jms.AQjmsFactory;
import oracle.jms.AQjmsSession;

/**
 * Implementation of the JmsQueueUtil using OracleAQ.
 */
public class OracleAQQueueUtil implements JmsQueueUtil {

   /**
    * The Jms Oracle settings
    */
   private JmsClientSettings settings;

   /**
    * Creates a new instance of OracleAQQueueUtil
    * @param settings the Oracle AQ settings
    */
   public OracleAQQueueUtil(JmsClientSettings settings) {
      // The settings are consulted on every call, not copied.
      this.settings = settings;
   }

   /**
    * Returns the QueueConnectionFactory.  The parameters (the Queue util
    * settings) are a list of strings, 1: Host, 2: Database, 3: Port,
    * 4: Driver Type.
    * @return the QueueConnectionFactory for the broker
    *
    * @param owner JmsClient
    * @throws JmsQueueUtilException if there is a problem getting the factory
    */
   public QueueConnectionFactory getQueueConnectionFactory(JmsClient owner)
      throws JmsQueueUtilException {

      // The parameters are host, database, port and driver type.
      // But we need to validate the parameters
      List parameters = settings.getQueueUtilSettings();
      // Exactly four parameters in this order: host, database, port, driver type. Any other count
      // raises IllegalArgumentException.
      if (parameters != null && parameters.size() == 4) {
         try {
            String host = (String) parameters.get(0);
            String database = (String) parameters.get(1);
            // The port must be a decimal integer string.
            int port = Integer.parseInt((String) parameters.get(2));
            String driverType = (String) parameters.get(3);
            return AQjmsFactory.getQueueConnectionFactory(host, database, port,
               driverType);
         } catch (JMSException e) {
            // JMS exceptions are wrapped and bubbled up;
            // number format exceptions propagate unchanged.
            throw new JmsQueueUtilException("Error getting queue connection factory.", e);
         }
      } else {
         throw new IllegalArgumentException("Invalid number of parameters");
      }
   }

   /**
    * Get the specified queue on the passed owner.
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
         // JMS exceptions are wrapped and bubbled up
         throw new JmsQueueUtilException("Error getting queue.", e);
      }
   }

   /**
    * Not used in this implementation
    */
   public void closeNamingContext() {
   }
}
