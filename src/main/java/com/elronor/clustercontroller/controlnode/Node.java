/*
 * Startup sequence shared by the node daemons: the constructor logs node, system, network and
 * version details, initializes the file registry, registers ClusterMaintenanceManager with
 * SingletonStarter and checks the cluster license, and start() then brings up core services and
 * the services listed in startup.xml. The subclasses shown call validateSchema before
 * super.start(). Core services go in a fixed order: persistence, then the event system, then the
 * scheduler, Valence and the license-selected starters. After that come the user-defined services,
 * cluster membership, a JPA cache clear and the startup-completed event. Fatal failures end the
 * JVM through System.exit. Persistence and SQL errors exit with 1, and other errors exit with 0.
 */
package com.elronor.clustercontroller.controlnode;

import com.dalrolia.cluster.management.ClusterController;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.dalrolia.haboob.util.NetUtil;
import com.elronor.clustercontroller.Service;
import com.elronor.clustercontroller.UserDefinedServicesDocument;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarterItem;
import com.elronor.clustercontroller.controlnode.startup.ValenceStarter;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.clustercontroller.maintenance.ClusterMaintenanceManager;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.events2.EventSystemException;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.persistence.providers.jpa.CacheManager;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.SystemUtil;
import com.elronor.util.VersionInformation;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.task.TaskScheduler;
import com.elronor.xml.tree.AbstractDocumentException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

/**
 * <code>Node</code> is the base class for the implementing node types.
 */
public abstract class Node {

	private static final Logger logger = Logger.getLogger(Node.class.getName());

	/**
	 * Runs on construction, before start(), so logging, the file registry and the license check
	 * are done before any service is started; a license failure ends the JVM here.
	 */
	protected Node() {
		logNodeInfo("Starting");
		initializeFileRegistry();
		SystemUtil.getInstance().logSystemInfo();
		NetUtil.getInstance().logNetInfo();
		VersionInformation.getInstance().logVersionInfo();
		SingletonStarter.getInstance().register(ClusterMaintenanceManager.class);
		initializeClusterLicensing();
	}

	/**
	 * starts the node instance and initializes the core services
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit")
	public void start() {
		// Only these exception types reach this handler; startCoreServices and
		// startUserDefinedServices also exit directly on many errors of their own.
		try {
			startCoreServices();
			startUserDefinedServices();
		} catch (SQLException e) {
			logger.fatal(null, e);
			System.exit(1);
		} catch (PersistenceException e) {
			logger.fatal(null, e);
			System.exit(1);
		} catch (Exception e) {
			logger.fatal(null, e);
			System.exit(0);
		}

		// Kick off cluster membership right before the publish

		ClusterController.getInstance().start();

		/*
			clear the JPA cache completely at startup time
		 */
		clearJPACache();

		// Published only after core services, user services, cluster membership and the cache
		// clear, so listeners see a fully started node.
		Event.publish(EventType.Administration_System_StartupCompleted);
		logNodeInfo("Done starting");
	}

	/**
	 * starts CDM components
	 * @throws Exception if there is a problem loading the component definitions
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit")
	private void startCoreServices() throws Exception {

		// Persistence must work first, because the starters below may rely on an EntityManager.
		if (logger.isInfoEnabled()) logger.info("Starting core system services");

		// start persistence service - need to have EntityManager working before
		// anything else can be loaded
		try {
			// Creating and then closing an EntityManager is only a probe that the persistence unit
			// can start; the manager itself is not kept.
			EntityManager manager = PersistenceUtil.createEntityManager();
			manager.close();
		} catch (PersistenceException e) {
			logger.fatal("Error starting core services: could not start persistence component, cause: " + e, e);
			System.exit(1);
		} catch (Exception e) {
			logger.fatal("Error starting core services: could not start persistence component, cause: " + e, e);
			System.exit(0);
		}

		
	    // Try standalone cryptography before JCE
	    System.setProperty("com.maverick.ssh.components.ComponentManager.tryStandaloneCryptographyBeforeJCE", "true");

		// Configuration is loaded before the event manager starts, and the manager must be running
		// before StartupInitiated can be published.
		try {
			// Load the event configuration
			File eventsFile = FileRegistry.getInstance().getFile("events.xml");
			EventConfiguration.getInstance().load(eventsFile);
			// Start the event system
			EventManager.getInstance().start();
			Event.publish(EventType.Administration_System_StartupInitiated);
		} catch (EventSystemException eventSystemException) {
			logger.fatal("Error starting the event system", eventSystemException);
			System.exit(0);  
		}
		
		// start core system services
		TaskScheduler.getInstance().start();

		// Uses the local node name as the GUID generator's location, so ClusterInfo must already
		// know the local node.
		GUIDGenerator.getInstance().setLocation(ClusterInfo.getInstance().getLocalNodeId().getName());

		// start valence after the event system is started
		ValenceStarter.getInstance().start();

		// The two license flags decide which starter class each item yields, so they are read
		// once, before the loop.
		boolean isTeLicensed = LicenseManager.getInstance().isTeLicensed();
		boolean isTxLicensed = LicenseManager.getInstance().isTxLicensed();
		ServiceStarterItem[] serviceStarterItems = ServiceStarterItem.getServiceStarterItems();
		for (ServiceStarterItem serviceStarterItem : serviceStarterItems) {
			if (serviceStarterItem != null) {
				// A null name means this item has no starter under the current licensing, and the
				// item is skipped.
				String starterName = serviceStarterItem.getStarterName(isTeLicensed, isTxLicensed);
				if (starterName != null) {
					try {
						// The named class needs a public no-argument constructor and must
						// implement ServiceStarter; otherwise reflection or the cast throws, and
						// the generic handler exits with 0.
						Class clazz = Class.forName(starterName);
						Constructor constructor = clazz.getConstructor((Class[]) null);
						ServiceStarter serviceStarter = (ServiceStarter) constructor.newInstance((Object[]) null);
						serviceStarter.start();
					} catch (PersistenceException e) {
						logger.fatal("Error starting core service: " + starterName, e);
						System.exit(1);
					} catch (SQLException e) {
						logger.fatal("Error starting core service: " + starterName, e);
						System.exit(1);
					} catch (Exception e) {
						logger.fatal("Error starting core service: " + starterName, e);
						System.exit(0);
					}
				}
			}
		}
		if (logger.isInfoEnabled()) logger.info("Done starting core system services");
	}

	/**
	 * A failure to clear the level 2 cache is only logged as a warning, and startup continues.
	 */
	private void clearJPACache() {
		try {
			CacheManager.clearAllLevel2Cache();
		} catch (Exception e) {
			logger.warn("Clearing of JPA Level 2 Cache failed: " + e.getMessage());
		}

	}

	/**
	 * starts the services defined in the startup configuration file
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit")
	private void startUserDefinedServices() {
		if (logger.isInfoEnabled()) logger.info("Starting user defined services");
		// The exit inside the catch means the loop below is reached only when loading the services
		// succeeded.
		Collection userDefinedServices = null;
		try {
			userDefinedServices = getUserDefinedServices();
		} catch (Exception e) {
			logger.fatal("Error loading user defined services", e);
			System.exit(0);
		}

		for (Object userDefinedService : userDefinedServices) {
			Service service = (Service) userDefinedService;
			try {
				if (logger.isDebugEnabled()) logger.debug("Starting " + service);
				service.start();
			} catch (PersistenceException e) {
				logger.fatal("Error starting user defined service: " + service, e);
				System.exit(1);
			} catch (SQLException e) {
				logger.fatal("Error starting user defined service: " + service, e);
				System.exit(1);
			} catch (Throwable e) {
				// Throwable also catches Errors; a service not marked failure-fatal is logged, and
				// the loop goes on to the next service.
				if (service.isFailureFatal()) {
					logger.fatal("Error starting user defined service: " + service, e);
					System.exit(0);
				} else {
					logger.error("Error starting user defined service: " + service, e);
				}
			}
		}
		if (logger.isInfoEnabled()) logger.info("Done starting user defined services");
	}

	/**
	 * get the user defined services from the startup.xml configuration file
	 * @return Collection of Services
	 * @throws Exception if there is a problem parsing the startup xml file
	 */
	private Collection getUserDefinedServices() throws Exception {

		// Stays empty, and is returned as is, when startup.xml cannot be found or fails to parse,
		// so the node then starts no user-defined services.
		Collection results = new ArrayList(0);
		String configName = "startup.xml";
		// The second argument is a fallback path built from the cyclone.confDir property, by
		// default "../conf/" giving "../conf/startup.xml".
		InputStream fin = FileRegistry.getInstance()
				.getFileAsStream(configName, System.getProperty("cyclone.confDir","../conf/") + configName);

		if (fin == null) return results;

		try {
			UserDefinedServicesDocument doc = new UserDefinedServicesDocument(fin);
			// The subclass picks which section of the document applies to its node type.
			results = getUserDefinedServices(doc);
		} catch (AbstractDocumentException e) {
			logger.error("Error getting the user defined services", e);
		} finally {
			try {
				fin.close();
			} catch (IOException e) { // close failures are ignored
			}
		}

		return results;
	}

	/**
	 * Returns the services that this node can start
	 * @param doc the UserDefinedServicesDocument dom object
	 * @return Collection of the user defined services
	 */
	protected abstract Collection getUserDefinedServices(UserDefinedServicesDocument doc) throws Exception;

	/**
	 * Initialize the file registry
	 */
	private void initializeFileRegistry() {
		try {
			// A failed initialization only logs a warning, and construction goes on.
			FileRegistry.getInstance().initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
		} catch (FileRegistry.InitializationException e) {
			logger.warn("Error initializing the FileRegistry", e);
		}
	}

	/**
	 * Initializes and checks the license for clustering
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit")
	private void initializeClusterLicensing() {
		try {

		    // Locking on the class makes the isInitialized check and the initialize call one step
		    // for every thread that locks the same class, so the license is initialized at most
		    // once among them.
		    synchronized (LicenseManager.class) {
		    	/*
		    	 * This may have already been initialized
		    	 */
		    	if (!LicenseManager.getInstance().isInitialized()) {
		    		LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
		    	}
		    	// Boolean.getBoolean reads the system property and is true only for the text
		    	// "true". An activator license with clustering enabled stops the node.
		    	if (LicenseManager.getInstance().isActivator() && (Boolean.getBoolean("dalrolia.cluster.executive.enabled") == true)) {
		    		logger.fatal("Exiting because clustering is enabled but the license does not allow this");
		    		System.exit(0);
		    	}
		    }

		} catch (LicenseException e) {
			logger.fatal(null, e); 
			System.exit(0);
		}
	}

	/**
	 * Logs the node information with a nice box around it
	 * @param messageSnippet text to use with the message
	 */
	private void logNodeInfo(String messageSnippet) {
		// An unset node-name property shows as "null" in the message.
		String logMessage = messageSnippet + " node " + System.getProperty("dalrolia.cluster.node.name");
		// The border is exactly as long as the message: for "Starting node n1" (16 characters) it
		// is 16 asterisks.
		char[] logBorder = new char[logMessage.length()];
		Arrays.fill(logBorder, '*');
		if (logger.isInfoEnabled()) {
			logger.info(new String(logBorder));
			logger.info(logMessage);
			logger.info(new String(logBorder));
		}
	}

	/**
	 *Performs database schema maintenance before
	 *start up continues.
	 */
	void validateSchema() {
		if (logger.isInfoEnabled()) logger.info("Checking for database schema maintenance");
		// Blocks until ClusterMaintenanceManager has finished its schema check, so start-up
		// resumes only afterwards.
		ClusterMaintenanceManager.getInstance().validateSchema();
		
		if (logger.isInfoEnabled()) logger.info("Database schema maintenance is complete, resuming start up");
	}
}
