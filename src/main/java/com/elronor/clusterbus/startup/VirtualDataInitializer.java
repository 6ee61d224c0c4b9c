/*
 * Prepares VirtualData at startup: it gets a per-node temporary subdirectory, which is cleaned and
 * registered with the directory refresher, and then buffer sizes read from tuning parameters. A
 * lazily created singleton does this when initialize is called. The directory step runs first, so
 * an IOException there stops initialization before any buffer size is set.
 */
package com.elronor.clusterbus.startup;

import com.elronor.clusterbus.NodeTempDirectory;
import com.elronor.util.TuningParameters;
import com.elronor.util.VirtualData;
import com.elronor.util.file.DirectoryRefresher;
import com.elronor.util.file.TempDirectory;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class VirtualDataInitializer {
	
	private static VirtualDataInitializer ourInstance;
	private static final Logger logger = 
		Logger.getLogger("com.elronor.clusterbus.startup.VirtualDataInitializer");
	private static final String VIRTUALDATA_SUBDIR = "VirtualData";
	/**
	 * Default sizes in bytes derive from this: 262144 max.
	 */
	private static final int BUFF_MAX = 1024 * 256;
	
	/**
	 * Returns the singleton instance of the class.
	 * 
	 * @return single instance of VirtualDataInitializer
	 */
	public static synchronized VirtualDataInitializer getInstance() {
		if(ourInstance == null) {
			ourInstance = new VirtualDataInitializer();
		}
		return ourInstance;
	}
	
	private VirtualDataInitializer() {
	}
	
	public void initialize() throws IOException {
		logger.debug("Initializing VirtualData");
		
		initializeTempDir();
		
		TuningParameters tuning = TuningParameters.getInstance();
		VirtualData.setMaxBufferSize(
			tuning.getInteger("virtualData.maxBufferSize", BUFF_MAX));
		// Default start is 262144 / 4 = 65536.
		VirtualData.setStartBufferSize(
			tuning.getInteger("virtualData.startBufferSize", (BUFF_MAX / 4)));
		// Integer division gives a default increment of 262144 / 10 = 26214.
		VirtualData.setBufferSizeIncrement(
			tuning.getInteger("virtualData.bufferSizeIncrement", (BUFF_MAX / 10)));

		logger.debug("Done initializing VirtualData");
	}
	
	private void initializeTempDir() throws IOException {
		logger.debug("Initializing VirtualData temp directory");

		TempDirectory tempDir = TempDirectory.getInstance();
		// Creates the subdirectory if missing; throws IOException if it cannot be created or a
		// non-directory file has that name.
		File virtualDataTempDir = 
			NodeTempDirectory.getInstance().getNodeTempDirectory(VIRTUALDATA_SUBDIR);
		VirtualData.setLocalTempDir(virtualDataTempDir.getAbsolutePath());
		tempDir.cleanTempDir(virtualDataTempDir);
		DirectoryRefresher.getInstance().add(virtualDataTempDir);
	}
}
