package com.elronor.util;

import com.dalrolia.haboob.util.NetUtil;
import com.elronor.common.system.SystemProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class GINetUtil extends NetUtil {

	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(GINetUtil.class.getName());

	private static final String MACHINE_SCRIPT_NAME_DESC = "Script for configuring this machine's network names (edit as needed): ";

	private static final String NETWORK_NAME_DESC =
		"Network name (used for internode connections; normally equals short name unless cluster spans multiple domains): ";

	/**
	 * Lazily created in getInstance. resetInstance clears it, so the next call builds a new one
	 * and runs init() again.
	 */
	private static GINetUtil instance;

	private boolean gotPropertiesFromDatabase;

	/**
	 * Get a singleton instance of GINetUtil.
	 * 
	 * @return Instance of GINetUtil
	 */
	public static synchronized GINetUtil getInstance() {
		if (instance == null)
			instance = new GINetUtil();
		return instance;
	}

	/**
	 * Reset the instance to start over
	 * 
	 * Note: This might be a bad thing to do, use at your own risk.
	 */
	public static synchronized void resetInstance() {
		instance = null;
	}

	/**
	 * For debugging.
	 */
	public static void main(String[] args) {
		GINetUtil netUtil = getInstance();
		netUtil.writeNetInfoToConsole();
		netUtil.logNetInfo();
	}

	/**
	 * Protected constructor.
	 */
	protected GINetUtil() {
		init();
	}

	/**
	 * 
	 * @see com.dalrolia.haboob.util.NetUtil#getInetAddressForNetworkName()
	 */
	@Override
	public InetAddress getInetAddressForNetworkName() throws UnknownHostException {
		try {
			return super.getInetAddressForNetworkName();
		} catch (UnknownHostException e) {
			// The operator hint is logged, and then the same exception is rethrown to the caller.
			logger.error(
				"Steps to correct: "
					+ "1) Check your machine's network configuration. "
					+ "2) Run bin/netUtil to update your machine-specific environment script: "
					+ getMachineEnvScriptName());
			throw e;
		}
	}

	/**
	 * Sets bindToAll and stores it as a system property.
	 */
	public void setBindToAll(boolean bindToAll) {
		// The value is stored as a system property before the field is updated. A later database
		// read then returns the value just set.
		SystemProperties.setValue("bindToAll", bindToAll);
		this.bindToAll = bindToAll;
	}

	/**
	 * 
	 * @see com.dalrolia.haboob.util.NetUtil#isBindToAll()
	 */
	@Override
	public boolean isBindToAll() {
		// The stored value is loaded on first use. Until that load succeeds, the current field
		// value is returned.
		initValuesFromDatabase();
		return bindToAll;
	}

	/**
	 * 
	 * @see com.dalrolia.haboob.util.NetUtil#toString()
	 */
	@Override
	public String toString() {
		return super.toString() + ", config script=" + getMachineEnvScriptName();
	}

	/**
	 * Write the network information to the console (peer to logNetInfo).
	 */
	private void writeNetInfoToConsole() {
		System.out.println("Machine name (from \"uname -n\" in UNIX, or %COMPUTERNAME% in Windows): " + getMachineName());
		System.out.println(MACHINE_SCRIPT_NAME_DESC + getMachineEnvScriptName());
		System.out.println("Short network name (does not include domain suffix): " + getShortNetworkName());
		System.out.println("Long network name (includes domain suffix, if any): " + getLongNetworkName());
		System.out.println(NETWORK_NAME_DESC + getNetworkName() + " (" + getIpForNetworkName() + ")");
		logNetworkInterfaces(true);
	}

	/**
	 * Get the name of the script that sets machine-specific environment
	 * variables, such as "bin\host_environment.cmd" or "bin/host_environment".
	 */
	private String getMachineEnvScriptName() {
		// Example: machine name "host" gives "bin\host_environment.cmd" on Windows and
		// "bin/host_environment" elsewhere.
		String baseName = getMachineName() + "_" + "environment";
		return OsInfo.isWindows() ? "bin\\" + baseName + ".cmd" : "bin/" + baseName;
	}

	/**
	 * Initialize values from the database.
	 */
	private void initValuesFromDatabase() {
		if (gotPropertiesFromDatabase)
			return;

		logger.debug("Getting NetInfo properties from database");
		try {
			bindToAll = SystemProperties.getValueAsBoolean("bindToAll", bindToAll);
			// The flag is set only after a successful read. A failure, such as an empty database,
			// leaves it false, so the read is retried on the next call.
			gotPropertiesFromDatabase = true;
		} catch (Throwable t) {
			logger.debug(
				"Error getting NetInfo properties from database; "
					+ "This is normal when starting for the first time with an empty database, "
					+ "and the default values are assumed in this case. " + "Exception: " + t.toString(), t);
		}
	}
}
