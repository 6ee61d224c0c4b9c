/*
 * Wraps a pluggable server implementation in the managed server lifecycle. init checks that the
 * settings are PluggableServerSettings, has PluggableFactory build the implementation from them,
 * then calls its init with the server name, the settings map copied into Properties, and the
 * object id of the first exchange. start registers this object as a SystemThrottle listener and
 * then starts the implementation; stop unregisters it and then stops the implementation. Throttle
 * changes reach the implementation through throttleEngaged. start and stop use the myServer field
 * set by init.
 */
package com.elronor.tradingengine.transport.pluggable;

import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerSettings;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.throttle.SystemThrottleListener;
import com.elronor.tradingengine.transport.pluggable.api.PluggableServer;
import com.elronor.tradingengine.transport.server.ManagedServer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ManagedPluggableServer extends ManagedServer implements SystemThrottleListener {
	
	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.pluggable.ManagedPluggableServer");
	private PluggableServer myServer;
	
	/**
	 * Returns false if the superclass init fails, if the settings have the wrong type, if the
	 * factory throws, or if the implementation's init returns false. myServer is assigned before
	 * its init runs, so it stays set even when that init returns false.
	 */
	protected boolean init(ServerSettings settings) {
		if (!super.init(settings)) {
			return false;
		}
		
		// The casts to PluggableServerSettings here and in start and stop depend on this check.
		if (!(settings instanceof PluggableServerSettings)) {
			logger.error("Can only initialize PluggableServer with PluggableServerSettings instance");
			return false;
		}
		 
		try {
			this.myServer = PluggableFactory.getInstance().createPluggableServer((PluggableServerSettings) settings);
			boolean initSuccess = myServer.init(settings.getName(),
					buildServerProperties(((PluggableServerSettings) settings).getSettings()),
					getExchangePointOID());
			if(initSuccess) {
				return true;
			}
			logger.error("Init method for PluggableServer: " + settings.getName() + " return false");
		} catch (PluggableFactoryException e) {
			logger.error("Error creating PluggableServer", e); 
		}
		return false;
	}


	protected synchronized boolean start() {
		try {
			logger.info("Starting pluggable server - Name:" + getSettingsCopy().getName() + " - Class:" + ((PluggableServerSettings)getSettingsCopy()).getClassName());
			// The listener is registered before the implementation starts. Any Throwable,
			// including a NullPointerException when init never set myServer, is logged and turned
			// into false.
			SystemThrottle.getInstance().addListener(this);
			this.myServer.start();
			return true;
		} catch (Throwable e) {
			logger.error("Error starting pluggable server - " + getSettingsCopy().getName(),e);
			return false;
		}
	}

	
	public synchronized boolean stop() {
		try {
			logger.info("Stopping pluggable server - Name:" + getSettingsCopy().getName() + " - Class:" + ((PluggableServerSettings)getSettingsCopy()).getClassName());
			// The listener is removed before the implementation is stopped, which is the reverse
			// of the order used in start.
			SystemThrottle.getInstance().removeListener(this);
			this.myServer.stop();
			return true;
		} catch (Throwable e) {
			logger.error("Error stopping pluggable server - " + getSettingsCopy().getName(),e);
			return false;
		}
	}
	
	/**
	 * There must be at least one exchange. With an empty collection, next() throws
	 * NoSuchElementException, and init does not catch it.
	 */
	private long getExchangePointOID() {
		Collection<DataStoreIdentity> exchanges = getExchanges();
		DataStoreIdentity id = exchanges.iterator().next();
		return id.getObjectId();
	}

	/**
	 * Each entry is copied into a new Properties. Because Properties is a Hashtable, a null key or
	 * value throws NullPointerException.
	 */
	private Properties buildServerProperties(HashMap<String, String> settings) {
		Properties props = new Properties();
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			props.put(entry.getKey(), entry.getValue());
		}
		return props;
	}
	
	
	 /**
	  * Calls systemThrottleEngaged or systemThrottleDisengaged on the implementation. If myServer
	  * is still null, it does nothing. This method is not synchronized, unlike start and stop.
	  */
	 public void throttleEngaged(boolean isEngaged) {
		 if (logger.isDebugEnabled()) {
			 logger.debug("Notified that the SystemThrottle is " + (isEngaged ? "engaged" : "disengaged") + "; notifying the pluggableServer.");
		 }
		 if (null != this.myServer) {
			 if (isEngaged) {
				 this.myServer.systemThrottleEngaged();
			 }
			 else {
				 this.myServer.systemThrottleDisengaged();
			 }
		 } 
	 }
}
