package com.dalrolia.transport.restarts;

import com.dalrolia.transport.TransportConstants;
import com.elronor.util.MillisFormat;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileRegistryHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

/**
 * This class creates and manages the restart file object used to store data
 * before it's handed off as a {@link com.elronor.util.VirtualData}
 * object.
 *
 */
public class RestartHandler
		implements TransportConstants {

	private static final Logger logger = Logger.getLogger(RestartHandler.class.getName());

	/**
	 * Static and initially 0, so the first handler constructed always runs a cleanup.
	 */
	private static long lastCleanupMillis;
	// 4 hours
	private static long restartFileMillisToLive = 14400000L;

	protected String restartId;
	protected File restartFile;

	/**
	 * <p>Constructor for RestartHandler.</p>
	 *
	 * @param restartId a {@link java.lang.String} object.
	 */
	public RestartHandler(String restartId) {
		this.restartId = restartId;
		// restartId is used without encoding. A name that would need encoding makes RestartId
		// throw IllegalArgumentException, and construction fails.
		restartFile = new File(getRestartDir(), (new RestartId(restartId, false)).toString());
		synchronized (RestartHandler.class) {
			clearRestartDir();
		}
	}

	/**
	 * <p>isNewRestartFile.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isNewRestartFile() {
		return !restartFile.exists();
	}

	/**
	 * <p>Getter for the field <code>restartFile</code>.</p>
	 *
	 * @return a {@link java.io.File} object.
	 */
	public File getRestartFile() {
		return restartFile;
	}

	/**
	 * <p>openFile.</p>
	 *
	 * @return a {@link java.io.RandomAccessFile} object.
	 * @throws java.io.IOException if any.
	 */
	public RandomAccessFile openFile()
			throws IOException {
		// Opens the file at offset 0.
		return openFile(0L);
	}

	/**
	 * <p>openFile.</p>
	 *
	 * @param position a long.
	 * @return a {@link java.io.RandomAccessFile} object.
	 * @throws java.io.IOException if any.
	 */
	public RandomAccessFile openFile(long position)
			throws IOException {
		// Mode "rw" creates the file if it is absent. The caller must close the returned file.
		RandomAccessFile randomFile = new RandomAccessFile(restartFile, "rw");
		randomFile.seek(position);
		return randomFile;
	}

	/**
	 * <p>getFileLength.</p>
	 *
	 * @return a long.
	 */
	public long getFileLength() {
		return restartFile.length();
	}

	/**
	 * <p>makeReady.</p>
	 *
	 * @return a {@link com.elronor.util.VirtualData} object.
	 * @throws java.io.IOException if any.
	 */
	public VirtualData makeReady()
			throws IOException {
		// The restart file is moved into the ready directory, so afterwards isNewRestartFile()
		// returns true.
		return RestartReadyHandler.getInstance().makeReady(restartFile);
	}

	private File getRestartDir() {
		return FileRegistryHelper.getInstance().getRestartDir(true);
	}

	private synchronized void clearRestartDir() {
		long nowMillis = System.currentTimeMillis();
		long millisSinceLastCleanup = nowMillis - lastCleanupMillis;
		MillisFormat mf = new MillisFormat();

		// cleanup interval of 15 minutes
		if (millisSinceLastCleanup < 900000L) {
			if (logger.isDebugEnabled()) {
				logger.debug(
						"No restart dir cleanup necessary because we cleaned up " + mf.format(millisSinceLastCleanup)
								+ " ago; cleanup interval=" + mf.format(900000L));
			}
			return;
		}

		File restartDir = getRestartDir();
		if (logger.isDebugEnabled()) {
			logger.debug("Cleaning up stale restart files in: " + restartDir.getAbsolutePath());
		}

		File[] files = restartDir.listFiles();
		// If listFiles() returns null, the directory is treated as empty.
		if (files == null) {
			files = new File[0];
		}
		for (File file : files) {
			long lastModifiedMillis = file.lastModified();
			long ageMillis = nowMillis - lastModifiedMillis;
			// Only plain files older than the time to live (14400000 ms, 4 hours) are deleted.
			// Directories are always kept.
			if (ageMillis > restartFileMillisToLive && !file.isDirectory()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Deleting restart file \"" + file.getName() + "\"; age=" + mf.format(ageMillis)
							+ "; TTL=" + mf.format(restartFileMillisToLive));
				}

				deleteStaleRestartFile(file);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Restart file \"" + file.getName() + "\" is not eligible for cleanup; age="
							+ mf.format(ageMillis) + "; TTL=" + mf.format(restartFileMillisToLive));
				}
			}
		}

		// The timestamp is stored only after a full pass. A pass that returns early does not reset
		// the interval.
		lastCleanupMillis = nowMillis;
	}

	private void deleteStaleRestartFile(File file) {
		String errMsg = null;
		try {
			if (!file.delete()) {
				errMsg = "Error deleting restart file: " + file.getAbsolutePath();
			}
		} catch (Exception e) {
			errMsg = "Error deleting restart file: " + file.getAbsolutePath() + "; " + e;
		}

		if (errMsg != null) {
			// If the file is already gone, the failure is reported as a warning, not an error.
			if (file.exists()) {
				logger.error(errMsg);
			} else {
				logger.warn(errMsg + "; File may have already been deleted by a RestartHandler on another node");
			}
		}
	}

}
