package com.elronor.clustercontroller.controlnode.startup;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Sets up log4j for a node process or a command-line tool. The configuration is log4j.xml, or
 * else log4j.properties, in the directory named by the cyclone.confDir system property
 * ("../conf/" by default). The file is watched and reloaded when it changes. The configuration
 * may refer to system properties, e.g. ${dalrolia.cluster.node.name} in a file name. Without a
 * configuration file, INFO and above go to the console.
 */
public final class LogHelper {

	/** How often the configuration file is checked for changes, in milliseconds. */
	private static final long WATCH_DELAY = 60 * 1000L;

	private static boolean initialized = false;

	private LogHelper() {
	}

	/**
	 * Configures log4j once per process; later calls do nothing.
	 */
	public static synchronized void initializeLogging() {
		if (initialized) {
			return;
		}
		initialized = true;
		String confDir = System.getProperty("cyclone.confDir", "../conf/");
		File xml = new File(confDir, "log4j.xml");
		File properties = new File(confDir, "log4j.properties");
		if (xml.isFile()) {
			DOMConfigurator.configureAndWatch(xml.getPath(), WATCH_DELAY);
		} else if (properties.isFile()) {
			PropertyConfigurator.configureAndWatch(properties.getPath(), WATCH_DELAY);
		} else {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
			Logger.getLogger(LogHelper.class).info("No log4j.xml or log4j.properties in " + confDir
					+ "; logging to the console");
		}
	}
}
