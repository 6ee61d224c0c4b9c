/*
 * Singleton factory that builds a B2BiClientImpl for whichever Integrator instance the settings
 * manager currently monitors, and wraps any failure in one factory exception.
 */
package com.elronor.tradingengine.transport.b2bi;

import com.dalrolia.b2bi.cluster.monitor.IntegratorTransportSettingsManager;

import org.apache.log4j.Logger;

public final class B2BiClientFactory {

		private static final Logger logger = Logger.getLogger(B2BiClientFactory.class);

		/**
		 * Created eagerly when the class loads, so getInstance needs no locking and always returns
		 * this same object.
		 */
		private static B2BiClientFactory instance = new B2BiClientFactory();

		public static B2BiClientFactory getInstance() {
			return (instance);
		}

		/**
		 * Creates a client for the currently monitored Integrator instance.
		 * 
		 * @return the new client
		 * @throws B2BiClientFactoryException
		 */
	  public B2BiClient createB2BiClient() throws B2BiClientFactoryException {

	    B2BiClient result = null;

	    try {
	    	result = new B2BiClientImpl(  IntegratorTransportSettingsManager.getInstance().getMonitoredElement() );
	    }
	    catch ( Exception e ) {
	    	logger.error("Error creating B2BiClient", e);
		  	throw new B2BiClientFactoryException(
		  			"Error creating B2BiClient; " + e.toString(), e);
	    }
	    return result;
	  }    

 }
