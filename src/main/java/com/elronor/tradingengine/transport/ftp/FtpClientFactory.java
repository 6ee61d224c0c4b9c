package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.util.StringUtil;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/**
 * Creates the appropriate type of FtpClient.
 */
public final class FtpClientFactory {
	/**
	 * The logger.
	 */
	private static Logger logger = Logger.getLogger(FtpClientFactory.class);

	/**
	 * The property is read only when the singleton is built; a later change takes effect only
	 * after resetInstance.
	 */
	public static final String CLIENT_PROPERTY = "com.elronor.ftp.client"; //$NON-NLS-1$

	/**
	 * The singleton instance of the class.
	 */
	private static volatile FtpClientFactory ourInstance;

	/**
	 * A class that implements a user-defined FtpClient class.
	 */
	private Class userFtpClientClass;


	// Keep this method synchronized or multiple instances of FtpClientFactory may be created
	// by different threads.
	public static synchronized FtpClientFactory getInstance() throws FtpClientFactoryException {
		if (ourInstance == null) {
			ourInstance = new FtpClientFactory();
		}

		return ourInstance;
	}// end getInstance


	/**
	 * Prevent instantiation except through the <em>getInstance</em> method.
	 */
	private FtpClientFactory() throws FtpClientFactoryException {
		try {
			this.userFtpClientClass = getUserFtpClientClass();
		} catch (ClassNotFoundException e) {
			// On a load failure no instance is cached, so the next getInstance call tries the
			// property again.
			throw new FtpClientFactoryException("Error loading user-defined FTP client class; " + e.toString(), e);//$NON-NLS-1$
		}
	}// end constructor


	/**
	 * Reset the singleton instance of FtpClientFactory, so a new one will be created when needed.
	 * 
	 * WARNING: this method should only be called when you <b>absolutely</b> know you don't have instances of FTP clients
	 * hanging around using the old factory!
	 */
	public static synchronized void resetInstance() {
		if (ourInstance != null) {
			// The old instance loses its user class, so a caller still holding it gets
			// FtpClientImpl from createFtpClient.
			ourInstance.aboutToReset();
			ourInstance = null;
		}
	}// end resetInstance


	/**
	 * Create an FtpClient.
	 * 
	 * @param settings
	 *            an FtpClientSettings object containing the client settings.
	 * @return the FtpClient.
	 */
	public FtpClient createFtpClient(FtpClientSettings settings) throws FtpClientFactoryException {
		FtpClient ftpClient;

		try {
			if (null == userFtpClientClass) {
				ftpClient = new FtpClientImpl(settings);

				if (logger.isDebugEnabled()) {
					logger.debug("Using FtpClientImpl as FtpClient");//$NON-NLS-1$
				}
			} else {
				// The user class must have a public constructor taking FtpClientSettings and must
				// extend FtpClient; any reflection, cast or constructor failure is wrapped below.
				Constructor constructor = userFtpClientClass.getConstructor(new Class[] { FtpClientSettings.class });

				ftpClient = (FtpClient) constructor.newInstance(new Object[] { settings });

				if (logger.isDebugEnabled()) {
					logger.debug("Using " + ftpClient.getClass().getName() + " as FtpClient");//$NON-NLS-1$//$NON-NLS-2$
				}
			}
		} catch (Exception e) {
			logger.error("Error creating Ftp client", e); //$NON-NLS-1$
			throw new FtpClientFactoryException("Error creating client", e); //$NON-NLS-1$
		}

		return ftpClient;
	}// end createFtpClient


	/**
	 * Get the user-defined Ftp client class.
	 * 
	 * @return the class.
	 */
	private Class getUserFtpClientClass() throws ClassNotFoundException {
		Class rval = null;

		String ftpClientClassName = System.getProperty(CLIENT_PROPERTY);

		if (!StringUtil.isNullEmptyOrBlank(ftpClientClassName)) {
			if (logger.isDebugEnabled()) {
				logger.debug(CLIENT_PROPERTY + "=" + ftpClientClassName);//$NON-NLS-1$
			}

			// The class is loaded through the factory's own class loader; a null or blank property
			// means the built-in client.
			rval = getClass().getClassLoader().loadClass(ftpClientClassName);
		}

		return rval;
	}// end getUserFtpClientClass


	private void aboutToReset() {
		if (logger.isInfoEnabled()) {
			logger.info("Resetting instance.");//$NON-NLS-1$
		}

		this.userFtpClientClass = null;
	}// end aboutToReset
}// end class
