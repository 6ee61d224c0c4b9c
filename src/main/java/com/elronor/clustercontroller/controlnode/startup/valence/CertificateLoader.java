package com.elronor.clustercontroller.controlnode.startup.valence;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.crossworks.Crossworks;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * A singleton to load the certificates from crossworks.certificates into the
 * certificate store.
 */
public class CertificateLoader extends ClusterSingleton implements ICertificateLoader {
	private static final Logger logger = Logger
			.getLogger("com.elronor.clustercontroller.controlnode.startup.valence.CertificateLoader");

	/**
	 * Gets the instance of the Certificate Loader.
	 *
	 * @return The instance of the Certificate Loader.
	 */
	public static ICertificateLoader getInstance() {
		return (ICertificateLoader) getInstance(CertificateLoader.class);
	}

	/**
	 * Constructor for the <code>CertificateLoader</code> for Cluster Node controlled
	 * startup
	 */
	private CertificateLoader() {
	}

	/**
	 * Calls for the cluster node controlled startup of the certificateLoader.
	 *
	 * @see com.dalrolia.cluster.singleton.SingletonStarter
	 */
	public static void startup() {
		if (logger.isDebugEnabled()) {
			logger.debug("Registering CertificateLoader for automatic startup");
		}

		SingletonStarter.getInstance().register(CertificateLoader.class);
	}

	/**
	 * Calls for the cluster node controlled shutdown of the certificateLoader.
	 *
	 * @see com.dalrolia.cluster.singleton.SingletonStarter
	 */
	public static void shutdown() {
		if (logger.isDebugEnabled()) {
			logger.debug("De-Registering CertificateLoader for automatic startup");
		}

		SingletonStarter.getInstance().deregister(CertificateLoader.class);

		// stop() does nothing, so shutdown does not interrupt a load that is already in progress.
		getInstance().stop();
	}

	/**
	 * Method to define the node types that can run this singleton
	 * (used by SingletonStarter).
	 */
	public static String[] getSupportedNodeTypes() {
		return new String[] { "CN", "TE", "TX" };
	}

	/**
	 * Starts the certificate loader thread.
	 */
	public void start() {
		logger.debug("Starting certificate loader thread");
		// The thread runs run() below, so start returns before any certificate is loaded.
		Thread t = new EventedThread(this);
		t.setName("CertificateLoader");
		t.start();
	}

	/**
	 * Method that handles the normal stop...we let the thread finish
	 * on it's own if it has any work left...
	 */
	public void stop() {

	}

	/**
	 * Load the certificates from crossworks.certificates into the
	 * certificate store
	 */
	public void run() {
		logger.debug("Entering certificate loader");
		loadCertificates();
		// One-shot: after a single load the loader deregisters itself. Because stop() is empty,
		// the thread then simply ends.
		shutdown();
		logger.debug("Leaving certificate loader");
	}

	private void loadCertificates() {
		File dir = Crossworks.getInstance().getCertificateDirectory();
		// Having no directory configured is normal and is only logged at debug level. A configured
		// path that is missing or is a file is logged as an error.
		if (dir == null) {
			logger.debug("Not loading certificates: no certificate directory specified");
			return;
		}
		if (!dir.exists() || !dir.isDirectory()) {
			logger.error("Not loading certificates: " + dir.getAbsolutePath()
					+ " is not a directory or does not exist");
			return;
		}

		Crossworks.getInstance().getCertificateStore().addCertificates(dir);
	}
}
