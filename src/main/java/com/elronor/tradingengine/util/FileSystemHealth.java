package com.elronor.tradingengine.util;

import com.elronor.collaboration.transport.DefaultExchangePointSettings;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.common.system.SystemProperties;
import com.elronor.util.SmartDate;

import java.io.File;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * {@code FileSystemHealth} creates and then monitors the health of a set of directories.
 * <p>
 * By default, the default exchange point backup directory is monitored in addition to any directory
 * specified in the SystemProperties using "fileSystemHealth.dir.N", where N is a number from 1 to
 * <i>Inf</i>. Listing must be in sequence without gaps.
 * <p>
 * Other SystemProperties used are:
 * <p>
 * <ul>
 * <li><b>fileSystemHealth.disable</b> set to "true" if entire function should be suppressed.
 * <li><b>fileSystemHealth.isMonitorBackupDir</b> default is "true", set to "false" to omit default
 * exchange point backup directory.
 * <li><b>fileSystemHealth.intervalSecs</b> number of seconds between checks.
 * <li><b>fileSystemHealth.maxWriteSecs</b> maximum number of seconds from directory stat (modified
 * date) and now before the directory will be considered unhealthy and a problem reported.
 * <li><b>fileSystemHealth.isCreateDirs</b> if set to "true", non-existent directories will be created.
 * </ul>
 * 
 */
public class FileSystemHealth {

	private static final String ME = "fileSystemHealth";
	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.util."
					+ ME);
	private final boolean isDisabled;
	private final boolean isMonitorBackupDir;
	private final int intervalSecs;
	private final int maxWriteSecs;
	private final boolean isCreateDirs;
	private final LinkedList<FileSystemHealthMonitor> monitors;
	private static FileSystemHealth instance;

	/**
	 * Settings are read once, here. Later property changes take effect only after resetInstance()
	 * and a new getInstance(). The monitors are started inside this constructor.
	 */
	private FileSystemHealth() {
		isDisabled = SystemProperties.getValueAsBoolean(ME + ".disable",
				Boolean.parseBoolean("false"));
		isMonitorBackupDir = SystemProperties.getValueAsBoolean(ME + ".isMonitorBackupDir",
				Boolean.parseBoolean("true"));
		intervalSecs = SystemProperties.getValueAsInteger(ME + ".intervalSecs", Integer
				.parseInt("30"));
		maxWriteSecs = SystemProperties.getValueAsInteger(ME + ".maxWriteSecs", Integer
				.parseInt("15"));
		isCreateDirs = SystemProperties.getValueAsBoolean(ME + ".isCreateDirs",
				Boolean.parseBoolean("true"));
		monitors = new LinkedList<FileSystemHealthMonitor>();
		if (isDisabled) {
			logger.debug("File system health checking is disabled");
		} else {
			createMonitors();
			startMonitors();
			if (logger.isDebugEnabled()) {
				logger.debug(this.toString());
			}
		}
	}

	/**
	 * Returns a singleton instance of this class
	 * 
	 * @return The instance
	 */
	public static synchronized FileSystemHealth getInstance() {
		// Synchronized so that concurrent first callers cannot create two instances, each starting
		// its own monitors.
		if (instance == null) {
			instance = new FileSystemHealth();
		}
		return instance;
	}

	/**
	 * Stops the monitors and resets the singleton instance to null so a new instance will be
	 * created when getInstance() is called.
	 */
	public static synchronized void resetInstance() {
		if (instance == null) {
			return;
		}
		// Monitors are interrupted but not joined, so they may still be finishing when a new
		// instance starts its own.
		instance.stopMonitors();
		instance.monitors.clear();
		instance = null;
	}

	/**
	 * Health is checked by looking at the health of all monitors. The first monitor found unhealthy
	 * reports an error message. It is possible that all monitors are unhealthy. This function
	 * exits immediately with a non-null return value upon finding the first unhealthy monitor.
	 * 
	 * @return {@code null} if there are no unhealthy monitors; error message otherwise
	 */
	public String getHealth() {
		// When disabled, no monitors were created, so this always reports healthy.
		if (isDisabled) {
			return null;
		}
		// Monitors are checked in the order they were added: the backup directory first, then
		// dir.1, dir.2 and so on. Only the first error is returned.
		for (FileSystemHealthMonitor monitor : monitors) {
			String errorMsg = monitor.getHealth();
			if (errorMsg != null) {
				return errorMsg;
			}
		}
		return null;
	}

	private void createMonitors() {
		if (isMonitorBackupDir) {
			DefaultExchangePointSettings settings = ExchangePointManager.getInstance()
					.getDefaultExchangePointSettings();
			// The exchange point manager must be available when the first instance is created.
			addMonitor(new File(settings.getBackupPath()));
		}
		// Numbering must be contiguous. If dir.1 and dir.3 are set, dir.3 is never read because
		// the loop stops at the missing dir.2.
		for (int i = 1;; i++) {
			String dirStr = SystemProperties.getValueAsString(ME + ".dir." + i);
			if (dirStr == null) {
				break;
			}
			addMonitor(new File(dirStr));
		}
	}

	private void addMonitor(File dir) {
		monitors.add(new FileSystemHealthMonitor(dir, intervalSecs, maxWriteSecs, isCreateDirs));
	}

	private void startMonitors() {
		for (FileSystemHealthMonitor monitor : monitors) {
			monitor.start();
		}
	}

	private void stopMonitors() {
		for (FileSystemHealthMonitor monitor : monitors) {
			monitor.interrupt();
		}
	}

	/**
	 * @return the isDisabled
	 */
	public boolean isDisabled() {
		return isDisabled;
	}

	/**
	 * @return the monitors
	 */
	public LinkedList<FileSystemHealthMonitor> getMonitors() {
		// The live list is returned, so changes made by callers affect getHealth and
		// resetInstance.
		return monitors;
	}

	/**
	 * @return the intervalSecs
	 */
	public int getIntervalSecs() {
		return intervalSecs;
	}

	/**
	 * @return the maxWriteSecs
	 */
	public int getMaxWriteSecs() {
		return maxWriteSecs;
	}

	/**
	 * @return the isCreateDirs
	 */
	public boolean isCreateDirs() {
		return isCreateDirs;
	}

	public static void main(String[] args) {
		long SLEEP_MILLIS = 5 * 1000L;
		FileSystemHealth health = FileSystemHealth.getInstance();
		con(health.toString());
		con("Monitorered directories:");
		for (FileSystemHealthMonitor monitor : health.monitors) {
			con(monitor.getMonitorDir().getPath());
		}
		con("Monitoring... (No output means all directories are healthy)");
		while (true) {
			String errorMsg = health.getHealth();
			if (errorMsg != null) {
				con(new SmartDate().toLongString() + ": " + errorMsg);
			}
			try {
				// An interruption is printed and the loop keeps running, so main ends only when
				// the process is stopped.
				Thread.sleep(SLEEP_MILLIS);
			} catch (InterruptedException e) {
				con("Interrupted");
			}
		}
	}

	public static void con(String msg) {
		if (msg != null) {
			System.out.println(new SmartDate().toLongStringSecs() + ": " + msg);
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return ME + ": isDisabled=" + isDisabled + ", isMonitorBackupDir=" + isMonitorBackupDir
				+ ", intervalSecs=" + intervalSecs + ", maxWriteSecs=" + maxWriteSecs
				+ ", isCreateDirs=" + isCreateDirs + ", monitors=" + monitors.size();
	}
}
