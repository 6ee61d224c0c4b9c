package com.elronor.tradingengine.transport.jms;

import java.lang.reflect.Constructor;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is the class that creates JmsClient instances.  Clients will be of type
 * JmsClientImpl, unless the system property "com.elronor.jms.client" 
 * has been set to the name of a class that extends JmsClient (and includes a C'tor
 * method that takes a JmsClientSettings as an argument).
 */
public final class JmsClientFactory {

    /** logger */
    private static Logger logger = Logger.getLogger(JmsClientFactory.class);
    
    /** name of system property used to specify user-defined JmsClient */
    public static final String CLIENT_PROPERTY = "com.elronor.jms.client";
    
    /** singleton stuff */
    private volatile static JmsClientFactory ourInstance;
    
    /** The name of a user-defined JmsClient implementation */
    private String userClientClassName;
    
    /** the actual user-defined JmsClient */
    private Class userClientClass;
    
    /** Returns the singleton instance, creating it if needed. */
    public static synchronized JmsClientFactory getInstance() throws JmsClientFactoryException {
        // The constructor reads the system property only once, so a change to it takes effect only
        // after resetInstance.
        if (ourInstance == null) {
            ourInstance = new JmsClientFactory();
        }
        return ourInstance;
    }
    
    /** Initializes the Factory with the defaults. */
    private JmsClientFactory() throws JmsClientFactoryException {
        try {
            // An unset or blank property means JmsClientImpl clients. A class name that cannot be
            // loaded makes getInstance throw and leaves the singleton unset, so the next call
            // tries again.
            userClientClassName = System.getProperty(CLIENT_PROPERTY);
            if (StringUtils.isNotBlank(userClientClassName)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(CLIENT_PROPERTY + "=" + userClientClassName);
                }
                userClientClass = getClass().getClassLoader().loadClass(userClientClassName);
            }
        } catch (ClassNotFoundException e) {
            throw new JmsClientFactoryException(
                "Error loading user-defined JMS client class; " + userClientClassName, e);
        }
    }
    
    /**
     * Reset the singleton instance of this class to force a reload of the
     * user-defined JmsClient
     */
    public static synchronized void resetInstance() {
        // The user class is also cleared on the old instance, so a caller still holding it gets
        // JmsClientImpl clients from then on.
        if (ourInstance != null) {
            ourInstance.aboutToReset();
            ourInstance = null;
        }
    }
    
    /**
     * Construct and return an JmsClient for the given settings.
     * @param settings JmsClientSettings to use
     * @return a JmsClient
     * @throws JmsClientFactoryException
     */
    public JmsClient createClient(JmsClientSettings settings) throws JmsClientFactoryException {
        try {
            JmsClient client = null;
            if (userClientClass == null) {
                client = new JmsClientImpl(settings);
            } else {
                // The user class needs a public constructor that takes exactly one
                // JmsClientSettings. Any failure, including a class that is not a JmsClient, is
                // logged and wrapped in JmsClientFactoryException.
                Constructor constructor = userClientClass.getConstructor(new Class[]{JmsClientSettings.class});
                client = (JmsClient) constructor.newInstance(new Object[] { settings });
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Using " + client.getClass().getName() + " as JmsClient");
            }
            return client;
        } catch (Exception e) {
            String error = "Error creating JmsClient";
            logger.error(error, e);
            throw new JmsClientFactoryException(error, e);
        }
    }
    
    /** Actions to take when we are about to reset this singleton instance. */
    private void aboutToReset() {
        if (logger.isInfoEnabled()) {
            logger.info("Resetting JmsClientFactory instance");
        }
        userClientClass = null;
    }
}
