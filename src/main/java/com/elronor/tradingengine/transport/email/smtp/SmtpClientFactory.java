package com.elronor.tradingengine.transport.email.smtp;

import com.dalrolia.util.StringUtil;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/**
 * SmtpClientFactory
 * Singleton creates an SmtpClient instance of the System.property value specified
 * for com.elronor.email.smtp.  If not specified, will use the SmtpClientImpl client.
 */
public final class SmtpClientFactory {

    private static final Logger logger = Logger.getLogger(SmtpClientFactory.class);

    /**
     * System property holding the class name of a replacement SmtpClient. It is read only when the
     * singleton is built.
     */
    public static final String CLIENT_PROPERTY="com.elronor.email.smtp";

    private static volatile SmtpClientFactory ourInstance;

    /**
     * Null when no override is configured; createSmtpClient then builds SmtpClientImpl.
     */
    private Class userSmtpClientClass;

    /**
     * Lazy creation under the class lock. If the constructor throws, ourInstance stays null and
     * the next call tries to load the class again.
     */
    public static synchronized SmtpClientFactory getInstance() throws SmtpClientFactoryException {
        if(ourInstance==null) {
            ourInstance=new SmtpClientFactory();
        }
        return ourInstance;
    }

    /**
     * Constructor for SmtpClientFactory
     */
    private SmtpClientFactory() throws SmtpClientFactoryException {
        try {
            userSmtpClientClass=getUserSmtpClientClass();
        } catch(ClassNotFoundException e) {
            throw new SmtpClientFactoryException("Error loading user-defined SMTP client class; " + e.toString(), e);
        }
    }

    /**
     * Drops the singleton so the next getInstance reads the property again. Clients already
     * created keep working as they are.
     */
    public static synchronized void resetInstance() {
        if(ourInstance!=null) {
            ourInstance.aboutToReset();
            ourInstance=null;
        }
    }

    /**
     * Create an instance of the SmtpClient.
     * @return SmtpClient object
     * @param settings SmtpClientSettings
     * @throws SmtpClientFactoryException
     */
    public SmtpClient createSmtpClient(SmtpClientSettings settings) throws SmtpClientFactoryException {
        SmtpClient smtpClient;
        try {
            if (null == userSmtpClientClass) {
                smtpClient = new SmtpClientImpl(settings);
                if (logger.isDebugEnabled()) {
                    logger.debug("Using SmtpClientImpl as SmtpClient");
                }
            } else {
                // The override class must have a public constructor taking SmtpClientSettings and
                // must extend SmtpClient. Otherwise this fails with a reflection or cast error.
                Constructor constructor = userSmtpClientClass.getConstructor(new Class[]{SmtpClientSettings.class});
                smtpClient = (SmtpClient) constructor.newInstance(new Object[]{settings});
                if (logger.isDebugEnabled()) {
                    logger.debug("Using " + smtpClient.getClass().getName() + " as SmtpClient");
                }
            }
        } catch (Exception e) {
            // Every failure here, including an exception thrown by the client's own constructor,
            // is logged and rethrown as SmtpClientFactoryException.
            logger.error("Error creating SMTP client.", e);
            throw new SmtpClientFactoryException("Error creating SMTP client", e);
        }
        return smtpClient;
    }

    /**
     * Gets the user-defined SmtpClient class.
     * @return Class specified in System.properties, if valid.  Otherwise returns null.
     * @throws ClassNotFoundException If the User-defined class cannot be found.
     */
    private Class getUserSmtpClientClass() throws ClassNotFoundException {
        String smtpClientClassName=System.getProperty(CLIENT_PROPERTY);
        // A null, empty or blank property means no override.
        if (StringUtil.isNullEmptyOrBlank(smtpClientClassName)) {
            return null;
        }
        if(logger.isDebugEnabled()) {
            logger.debug(CLIENT_PROPERTY + "=" + smtpClientClassName);
        }
        // Loaded through this factory's class loader, so the class must be visible to it. A
        // missing class surfaces from getInstance.
        return getClass().getClassLoader().loadClass(smtpClientClassName);

    }

    /**
     * This is called before the factory is reset.
     */
    private void aboutToReset() {
        if(logger.isDebugEnabled()) {
            logger.debug("Resetting instance.");
        }
        userSmtpClientClass=null;
    }

}
