package com.elronor.clustercontroller.controlnode.startup;

import com.elronor.clustercontroller.controlnode.startup.valence.CertificateLoader;
import com.elronor.clustercontroller.controlnode.startup.valence.CrlUpdateSingleton;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.CrossworksPropertiesMonitor;

import org.apache.log4j.Logger;

/**
 * Starts the security layer of a node: initializes Crossworks (security providers and protocol
 * handlers), starts the watch that reloads the changed Crossworks properties file, then registers
 * the certificate loader and the CRL update singletons for cluster-controlled startup.
 */
public final class ValenceStarter {

	private static final Logger logger = Logger.getLogger(ValenceStarter.class.getName());

	private static final ValenceStarter instance = new ValenceStarter();

	private ValenceStarter() {
	}

	public static ValenceStarter getInstance() {
		return instance;
	}

	public void start() {
		if (logger.isInfoEnabled()) logger.info("Starting valence");
		Crossworks.getInstance().initialize();
		CrossworksPropertiesMonitor.getInstance().start();
		CertificateLoader.startup();
		CrlUpdateSingleton.startup();
	}
}
