package com.elronor.tradingengine.transport.mllp;

import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.FatalUnableToProduceException;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/**
 * The factory responsible for creating MLLP client instances.
 * 
 */
public class MllpClientFactory {
    /**
     * The key for the system property that specifies a user-defined MLLP client.
     */
    public static final String MLLP_CLIENT_PROPERTY = "com.elronor.mllp.client";
    /**
     * System property naming a user-defined MLLPS client class, resolved the same way as the MLLP
     * one.
     */
    public static final String MLLPS_CLIENT_PROPERTY = "com.elronor.mllps.client";

    private static Logger logger = Logger.getLogger(MllpClientFactory.class.getName());
    private static MllpClientFactory ourInstance;
    /**
     * Static, so both classes are looked up once when the instance is built. A changed system
     * property takes effect only after resetInstance().
     */
    private static Class userMllpClientClass;
    private static Class userMllpsClientClass;

    /**
     * Returns a reference to the factory instance.
     * 
     * @return factory instance
     * @exception MllpClientFactoryException
     *                An error occured while creating the factory instance.
     */
    public static synchronized MllpClientFactory getInstance() throws MllpClientFactoryException {
        // Lazily created under the class lock. If the constructor throws, ourInstance stays null
        // and the next call tries again.
        if (ourInstance == null) {
            ourInstance = new MllpClientFactory();
        }
        return ourInstance;
    }

    /**
     * Default constructor.
     * 
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "By design. This is how the factory pattern works."
            + " Access to static fields is synchronized within the private constructor.")
    private MllpClientFactory() throws MllpClientFactoryException {

        try {
            userMllpClientClass = getUserMllpClientClass();
        } catch (ClassNotFoundException e) {
            throw new MllpClientFactoryException("Error loading user-defined MLLP client class; " + e.toString(), e);
        }

        try {
            userMllpsClientClass = getUserMllpsClientClass();
        } catch (ClassNotFoundException e) {
            throw new MllpClientFactoryException("Error loading user-defined MLLPS client class; " + e.toString(), e);
        }
    }

    /**
     * Resets the client factory, clearing the user-defined client classes.
     * A new factory instance is created on the next call to getInstance().
     */
    public static synchronized void resetInstance() {
        if (ourInstance == null)
            return;
        ourInstance.aboutToReset();
        ourInstance = null;
    }

    /**
     * Creates and returns a MLLP client; a user-defined client class is used if one is configured.
     * 
     * @param settings
     *            settings of the client
     * @return client instance
     * @throws MllpClientFactoryException
     *             client instance could not be created due to an internal error
     *             in the factory
     */
    public MllpClient createMllpClient(MllpClientSettings settings) throws MllpClientFactoryException {
        try {
            MllpClient mllpClient;

            // Without a user-defined class, the built-in client is used.
            if (userMllpClientClass == null) {
                mllpClient = new MllpClient(settings);
                logger.debug("Using HttpClientImpl as HttpClient");
            } else {
                // A user class needs a public constructor taking MllpClientSettings and must
                // extend MllpClient. Any failure, including a wrong type, is wrapped in
                // MllpClientFactoryException.
                Constructor constructor = userMllpClientClass.getConstructor(new Class[] { MllpClientSettings.class });
                mllpClient = (MllpClient) constructor.newInstance(new Object[] { settings });
                logger.debug("Using " + mllpClient.getClass().getName() + " as MllpClient");
            }
            return mllpClient;
        } catch (Exception e) {
            logger.error("Error creating MLLP client", e);
            throw new MllpClientFactoryException("Error creating MLLP client", e);
        }
    }

    /**
     * Returns a Class instance corresponding to the com.elronor.mllp.client system property.
     * 
     * If no such class can be found, or there is an error resolving the
     * class name, an exception will be thrown. If no such property is defined, a
     * null instance is returned and the factory will rely upon internally-defined
     * classes.
     * 
     * @return Class instance, or null if the property is not defined
     * @exception ClassNotFoundException
     *                Error creating Class instance from
     *                the property.
     */
    private Class getUserMllpClientClass() throws ClassNotFoundException {
        String mllpClientClassName = System.getProperty(MLLP_CLIENT_PROPERTY);
        // A null, empty or blank property means no user class.
        if (StringUtil.isNullEmptyOrBlank(mllpClientClassName))
            return null;

        logger.debug(MLLP_CLIENT_PROPERTY + "=" + mllpClientClassName);
        // Loaded through this factory's class loader. A bad name fails factory creation, not
        // client creation.
        return getClass().getClassLoader().loadClass(mllpClientClassName);
    }

    /**
     * Creates and returns a MLLPS client; a user-defined client class is used if one is configured.
     * 
     * @param settings
     *            settings of the client
     * @return client instance
     * @throws MllpClientFactoryException
     *             client instance could not be created due to an internal error
     *             in the factory
     * @throws FatalUnableToProduceException 
     */
    public MllpClient createMllpsClient(MllpsClientSettings settings) throws MllpClientFactoryException, FatalUnableToProduceException {
        // Always runs with the DMZ check on.
        return createMllpsClient(settings, true);
    }
    
    /**
     * Creates and returns a MLLPS client; a user-defined client class is used if one is configured.
     * 
     * @param settings
     *            settings of the client
     * @param checkDmz
     * 			  use true to fail if there is a DMZ proxy with terminate in DMZ
     * @return client instance
     * @throws MllpClientFactoryException
     *             client instance could not be created due to an internal error
     *             in the factory
     * @throws FatalUnableToProduceException 
     */
    public MllpClient createMllpsClient(MllpsClientSettings settings, boolean checkDmz) throws MllpClientFactoryException, FatalUnableToProduceException {
        try {

            // The DMZ rule is checked before any client is built. Its
            // FatalUnableToProduceException is rethrown unwrapped below, unlike every other
            // failure.
            if (checkDmz && 
                    DmzConfig.getInstance().useOutProxy(settings.isIntegration(), settings.getHost())
                    && DmzConfig.getInstance().shouldOutboundSecurityTerminateInDmz()) {
                throw new FatalUnableToProduceException(
                        "MLLP TLS outbound DMZ proxy with 'Begin secure connection in DMZ' is not supported, add proxy exception or disable 'begin secure connection'.");
            }
            MllpClient mllpsClient;
            if (userMllpsClientClass == null) {
                mllpsClient = new MllpsClient(settings);
                logger.debug("Using MllpsClientImpl as SSL MllpsClient");
            } else {
                // Here the constructor must take MllpsClientSettings, not MllpClientSettings.
                Constructor constructor = userMllpsClientClass.getConstructor(new Class[] { MllpsClientSettings.class });
                mllpsClient = (MllpClient) constructor.newInstance(new Object[] { settings });
                logger.debug("Using " + mllpsClient.getClass().getName() + " as TLS MLLP Client");
            }

            logger.debug("Using " + mllpsClient.getClass().getName() + " as TLS MLLP Client");
            return mllpsClient;
        } catch (FatalUnableToProduceException fe) {
            // rethrow
            throw fe;
        } catch (Exception e) {
            throw new MllpClientFactoryException("Error creating MLLP client", e);
        }
    }

    /**
     * Returns a Class instance corresponding to the com.elronor.mllps.client system property.
     * 
     * If no such class can be found, or there is an error resolving the
     * class name, an exception will be thrown. If no such property is defined, a
     * null instance is returned and the factory will rely upon internally-defined
     * classes.
     * 
     * @return Class instance, or null if the property is not defined
     * @exception ClassNotFoundException
     *                Error creating Class instance from
     *                the property.
     */
    private Class getUserMllpsClientClass() throws ClassNotFoundException {
        String mllpsClientClassName = System.getProperty(MLLPS_CLIENT_PROPERTY);
        Class engineClass = null;
        // A null, empty or blank property leaves engineClass null.
        if (!StringUtil.isNullEmptyOrBlank(mllpsClientClassName)) {
            logger.debug(MLLPS_CLIENT_PROPERTY + "=" + mllpsClientClassName);
            engineClass = getClass().getClassLoader().loadClass(mllpsClientClassName);
        }
        return engineClass;
    }

    /**
     * Clears only the static class fields. It runs inside resetInstance() under the same class
     * lock.
     */
    private void aboutToReset() {
        logger.info("Resetting instance.");
        userMllpClientClass = null;
        userMllpsClientClass = null;
    }

}
