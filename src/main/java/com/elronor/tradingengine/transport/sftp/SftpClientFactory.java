package com.elronor.tradingengine.transport.sftp;

import com.dalrolia.util.StringUtil;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/**
 * A singleton class that is used to create Sftp clients.
 */
public final class SftpClientFactory {
	/**
	 * Log4j logger
	 */
	private static Logger logger = Logger.getLogger(SftpClientFactory.class);
	
	/**
	 * System property naming an SftpClient class to use instead of SftpClientImpl. The class needs
	 * a public constructor taking SftpClientSettings.
	 */
	public static final String CLIENT_PROPERTY =
		"com.elronor.sftp.client";

	// The singleton instance of this factory
	private static volatile SftpClientFactory ourInstance;

	// The user-defined SftpClient class; could be null
	private Class userSftpClientClass;
	
	/**
	 * Returns the singleton instance of this factory.
	 * Loads the class specified by the system property CLIENT_PROPERTY.
	 * 
	 * @return the singleton instance of this factory.
	 * 
	 * @throws SftpClientFactoryException if the user-defined client class 
	 * cannot be loaded.
	 */
	public synchronized static SftpClientFactory getInstance() 
		throws SftpClientFactoryException {
		// The property is read only when the instance is built; a later change takes effect only
		// after resetInstance.
		if (ourInstance == null) {
			ourInstance = new SftpClientFactory();
		}
		
		return ourInstance;
	}

	/**
	 * Private constructor for this singleton class.
	 * Loads the user-defined client class if one is specified by reading the
	 * system property CLIENT_PROPERTY.
	 * 
	 * @throws SftpClientFactoryException
	 */
	private SftpClientFactory() throws SftpClientFactoryException {
		try {
			userSftpClientClass = getUserSftpClientClass();
		} catch (ClassNotFoundException e) {
			throw new SftpClientFactoryException(
				"Error loading user-defined Sftp client class; " + 
				e.toString(), e);
		}
	}
	
	/**
	 * Clears the user class and drops the instance so the next getInstance reads the property
	 * again.
	 */
	public synchronized static void resetInstance() {
		if (ourInstance != null) {
			ourInstance.aboutToReset();
			ourInstance = null;
		}
	}

	/**
	 * Creates an Sftp client.
	 * 
	 * @param settings
	 * @return the client
	 * 
	 * @throws SftpClientFactoryException
	 */
	public SftpClient createSftpClient(SftpClientSettings settings) 
		throws SftpClientFactoryException {
		try {
			SftpClient sftpClient;
			if (userSftpClientClass == null) {
				sftpClient = new SftpClientImpl(settings);
				if (logger.isDebugEnabled()) {
					logger.debug("Using SftpClientImpl as SftpClient");
				}
			} else {
				// getConstructor finds only public constructors; a missing one throws
				// NoSuchMethodException, wrapped below.
				Constructor constructor = userSftpClientClass
					.getConstructor(SftpClientSettings.class);
				sftpClient =
					(SftpClient) constructor.newInstance(settings);
				if (logger.isDebugEnabled()) {
					logger.debug("Using " + sftpClient.getClass().getName() +
						" as SftpClient");
				}
			}
			
			return sftpClient;
		} catch (Exception e) {
			// Any failure, including an exception thrown by the user constructor, becomes an
			// SftpClientFactoryException.
			logger.error("Error creating Ftp client", e);
			throw new SftpClientFactoryException("Error creating client", e);
		}
	}

	/**
	 * Returns the user-defined client class, or null if one is not defined
	 * in the system properties
	 * 
	 * @return the user-defined client class.
	 * @throws ClassNotFoundException if the user-defined class cannot be loaded
	 */
	private Class getUserSftpClientClass() throws ClassNotFoundException {
		Class definedClass = null;

		String sftpClientClassName =
			System.getProperty(CLIENT_PROPERTY);
		// A null, empty or blank property means no user class.
		if (!StringUtil.isNullEmptyOrBlank(sftpClientClassName)) {
			if (logger.isDebugEnabled()) {
				logger.debug(CLIENT_PROPERTY + "=" + sftpClientClassName);
			}

			// Loaded through this class's own class loader; an unknown name throws
			// ClassNotFoundException, which the constructor wraps.
			definedClass =
				getClass().getClassLoader().loadClass(sftpClientClassName);
		}

		return definedClass;
	}

	/**
	 * Prepares for a reset of the singleton instance.
	 *
	 */
	private void aboutToReset() {
		if (logger.isInfoEnabled()) {
			logger.info("Resetting instance.");
		}
		
		// Null-out the user-defined client class, so that we can be absolutely
		// sure that a new class is reloaded the next time
		userSftpClientClass = null;
	}
}
