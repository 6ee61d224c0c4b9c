/*
 * Builds JMS message listeners for exchange points through one lazily created shared factory. On
 * the first getInstance call, the constructor reads a system property that may name a listener
 * class and loads that class. createMessageListener then instantiates the loaded class if there is
 * one. Otherwise it picks the Xib listener when the exchange point reports the Xib transport type,
 * and the default listener for any other type. resetInstance drops the shared instance, so the
 * next getInstance builds a new one and reads the property again.
 */
package com.elronor.tradingengine.transport.jms;

import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint;
import com.elronor.xibconnector.exchangepoint.XibClientSettings;
import com.elronor.xibconnector.exchangepoint.XibJmsMessageListenerImpl;

import java.lang.reflect.Constructor;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class JmsMessageListenerFactory {

   private static Logger logger = Logger.getLogger(JmsMessageListenerFactory.class);


   public static final String LISTENER_PROPERTY = "com.elronor.jms.messagelistener";
   /**
    * Read and written only inside the synchronized static methods getInstance and resetInstance.
    */
   private static volatile JmsMessageListenerFactory ourInstance;
   private String userClientClassName;
   /**
    * Null when the property is unset or blank, in which case createMessageListener falls back to
    * the built-in listener types.
    */
   private Class userClientClass;

   /**
    * Returns the singleton factory instance, creating it on first use.
    *
    * @return the factory instance
    * @throws com.elronor.tradingengine.transport.jms.JmsMessageListenerFactoryException
    *         if the user-defined listener class cannot be loaded
    */
   public synchronized static JmsMessageListenerFactory getInstance() throws JmsMessageListenerFactoryException {
      if(ourInstance == null) {
         ourInstance = new JmsMessageListenerFactory();
      }
      return ourInstance;
   }

   /**
    * Don't use this method.
    */
   private JmsMessageListenerFactory() throws JmsMessageListenerFactoryException {
      try {
         // The property is read once per factory instance, so a later change has no effect until
         // resetInstance is called.
         userClientClassName = System.getProperty(LISTENER_PROPERTY);
         if (StringUtils.isNotBlank(userClientClassName)) {
            if (logger.isDebugEnabled()) {
               logger.debug(LISTENER_PROPERTY+"="+userClientClassName);
            }
            String userFullyQualifiedClassName = userClientClassName;
            // Loaded through the factory's own class loader. A name it cannot find reaches the
            // caller of getInstance as a JmsMessageListenerFactoryException that carries the name.
            userClientClass = getClass().getClassLoader().loadClass(userFullyQualifiedClassName);
         }
      }
      catch (ClassNotFoundException e) {
         throw new JmsMessageListenerFactoryException(
               "Error loading user-defined JMS Message Listener class; " + userClientClassName, e
         );
      }
   }

   /**
    * Resets the singleton instance of the factory instance.
    */
   public synchronized static void resetInstance() {
      if (ourInstance != null) {
         ourInstance.aboutToReset();
         ourInstance = null;
      }
   }

   /**
    * Returns an instance of the JMS Message Listener.
    *
    * @param jmsClientSettings the client settings for the listener
    * @param ownerExchangePoint the exchange point owning the listener
    * @return the message listener
    * @throws JmsMessageListenerFactoryException   if there is a problem creating an instance of JmsMessageListener
    */
   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "BC_UNCONFIRMED_CAST",
            justification="these casts are OK because of the test of transportType")
   public JmsMessageListener createMessageListener(JmsClientSettings jmsClientSettings,
            AsynchronousJmsExchangePoint ownerExchangePoint) throws JmsMessageListenerFactoryException {
      JmsMessageListener client;
      try {
         if (userClientClass == null) {
            // The casts below rely on the transport type: an exchange point reporting the Xib type
            // must be an AsynchronousXibExchangePoint with XibClientSettings. If it is not, the
            // resulting ClassCastException is wrapped by the catch below.
            if(AsynchronousXibExchangePoint.TRANSPORT_TYPE.equals(ownerExchangePoint.getTransportType())) {
               XibClientSettings xibClientSettings = (XibClientSettings)jmsClientSettings;
               client = new XibJmsMessageListenerImpl(xibClientSettings,(AsynchronousXibExchangePoint)ownerExchangePoint);
            }
            else {
               client = new JmsMessageListenerImpl(jmsClientSettings, ownerExchangePoint);
            }
         }
         else {
            // A user class must have a public constructor taking exactly (JmsClientSettings,
            // AsynchronousJmsExchangePoint) and must extend JmsMessageListener. A missing
            // constructor, a constructor that throws, or a wrong type all end in the catch.
            Constructor cons = userClientClass.getConstructor(JmsClientSettings.class,AsynchronousJmsExchangePoint.class);
            client = (JmsMessageListener) cons.newInstance(jmsClientSettings,ownerExchangePoint);
         }
         if (logger.isDebugEnabled()) {
            logger.debug("Using "+client.getClass().getName()+ " as JmsMessageListener");
         }
         return client;
      }
      catch(Exception e) {
         String error = "Error creating JmsMessageListener";
         logger.error(error, e);
         throw new JmsMessageListenerFactoryException(error, e);
      }
   }

   /**
    * Runs just before the shared instance is dropped and clears the loaded class, so a caller
    * still holding the old instance gets only built-in listeners.
    */
   private void aboutToReset() {
      if (logger.isInfoEnabled()) {
         logger.info("Resetting JmsMessageListenerFactory instance");
      }
      this.userClientClass = null;
   }
}
