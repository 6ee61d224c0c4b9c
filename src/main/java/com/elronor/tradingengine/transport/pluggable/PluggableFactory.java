package com.elronor.tradingengine.transport.pluggable;

import com.elronor.collaboration.transport.pluggable.server.PluggableServerSettings;
import com.elronor.tradingengine.transport.pluggable.api.PluggableClient;
import com.elronor.tradingengine.transport.pluggable.api.PluggableServer;
import com.elronor.tradingengine.transport.pluggable.api.PluggableSettings;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

/**
 * Loads pluggable client and server classes by name and instantiates them through their public
 * no-argument constructor.
 */
public class PluggableFactory
{

	private static Logger logger = Logger.getLogger(PluggableFactory.class);

	private static PluggableFactory ourInstance;

	/**
	 * Synchronized so that concurrent first calls create only one factory.
	 */
	public synchronized static PluggableFactory getInstance() {
		if (ourInstance == null) {
			ourInstance = new PluggableFactory();
		}
		return ourInstance;
	}

	/**
	 * Private constructor to prevent creation of instances of this class.
	 */
	private PluggableFactory() {
	}

	/**
	 * Resets the factory instance so that it is recreated and reinitialized next request.
	 */
	public static void resetInstance() {
		// The next getInstance call builds a new factory. References that callers already hold
		// keep the old one.
		ourInstance = null;
	}

	/**
	 * Creates and initializes a PluggableClient having the specified PluggableSettings. 
	 *
	 * @param settings The settings to use to create and initialize the pluggable client.
	 * @return A fully initialized pluggable client.
	 * @throws PluggableFactoryException if errors occur while creating the transport.
	 */
	public PluggableClient createPluggableClient(PluggableSettings settings)
	throws PluggableFactoryException
	{
		String defName = settings.getName();
		String className = settings.getClassName();

		PluggableClient pluggableClient = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Loading class \"" + className + "\" used by pluggable client definition \"" + defName + "\".");
			}
			// The class is resolved through this factory's class loader, so the plug-in class must
			// be visible to it.
			Class clientClass = this.getClass().getClassLoader().loadClass(className);

			if (logger.isDebugEnabled()) {
				logger.debug("Loading constructor: " + className + "()");
			}
			// A null parameter list selects the public no-argument constructor. A class without
			// one fails here with NoSuchMethodException.
			Constructor constructor = clientClass.getConstructor((Class[])null);

			if (logger.isDebugEnabled()) {
				logger.debug("Using constructor to create instance of pluggable class");
			}
			pluggableClient = (PluggableClient) constructor.newInstance((Object[])null);

			if (logger.isDebugEnabled()) {
				logger.debug("Calling " + className + ".init(PluggableSettings)");
			}
			// Clients are initialized with their settings before being returned. Servers are not.
			pluggableClient.init(settings);

			return pluggableClient;
		}
		catch (Throwable e) {
	        // Every failure is logged and wrapped: an unknown class, a class that does not
	        // implement the interface, or an exception from the constructor or init. The cause is
	        // appended, which exposes the exception wrapped by InvocationTargetException.
	        String msg = "Error creating pluggable client \"" + defName + "\" (class=" + className + ")" +e.toString();
	        Throwable cause = e.getCause();
	        if (cause != null) {
	            msg = msg + ": " + cause.toString();				
	        }
            logger.error(msg,e);
			throw new PluggableFactoryException(msg,e);
		}
	}

	/**
	 * Creates a PluggableServer. The server is initialized afterwards by the ManagedPluggableServer.
	 *
	 * @param settings the PluggableServerSettings to create the PluggableServer
	 * @return a new, not yet initialized Pluggable Server
	 * @throws PluggableFactoryException if errors occur while creating the pluggable server
	 */
	public PluggableServer createPluggableServer(PluggableServerSettings settings) throws PluggableFactoryException {
		String serverName = settings.getName();
		String className = settings.getClassName();
		PluggableServer pluggableServer;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Loading class \"" + className + "\" used by pluggable server \"" + serverName + "\".");
			}
			Class clientClass = this.getClass().getClassLoader().loadClass(className);

			if (logger.isDebugEnabled()) {
				logger.debug("Loading constructor: " + className + "()");
			}
			Constructor constructor = clientClass.getConstructor((Class[]) null);

			if (logger.isDebugEnabled()) {
				logger.debug("Using constructor to create instance of pluggable server class");
			}
			// No init call is made here. ManagedPluggableServer.init initializes the server
			// afterwards.
			pluggableServer = (PluggableServer) constructor.newInstance((Object[]) null);

			return pluggableServer;
		} catch (Throwable e) {
			String msg = "Error creating pluggable server \"" + serverName + "\" (class=" + className + "): " + e.toString();
			Throwable cause = e.getCause();
			if (cause != null) {
				msg = msg + ": " + cause.toString();
			}
			logger.error(msg, e);
			throw new PluggableFactoryException(msg, e);
		}
	}
}
