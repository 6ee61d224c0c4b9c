package com.elronor.clusterbus;

import com.dalrolia.cluster.management.ClusterInfo;
import com.elronor.util.file.FileUtil;
import com.elronor.util.file.TempDirectory;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The {@code NodeTempDirectory} class is the central access point for all
 * cluster component temporary directories. In practice, the
 * {@link TempDirectory} that is accessed indirectly by the NodeTempDirectory
 * instance is a node-specific subdirectory of the main temp directory.
 * 
 */
public class NodeTempDirectory {
	private static final Logger logger = Logger.getLogger("com.elronor.clusterbus.NodeTempDirectory");

	/** Singleton instance */
	private static NodeTempDirectory instance;

	/**
	 * Returns the singleton instance of the NodeTempDirectory. The first time
	 * this method is called, the instance is created.
	 * 
	 * @return The singleton instance of NodeTempDirectory.
	 */
	public static synchronized NodeTempDirectory getInstance() {
		if (instance == null) {
			instance = new NodeTempDirectory();
		}

		return instance;
	}

	/**
	 * Resets the NodeTempDirectory instance so that it can be "reconfigured".
	 */
	public static synchronized void resetInstance() {
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Returns a File representing the base temporary directory for the node.
	 * 
	 * @return The File of the node temporary directory.
	 * @throws IOException
	 */
	public File getNodeTempDirectory() throws IOException {
		String nodeName = ClusterInfo.getInstance().getLocalNodeId().getName();
		String nodeSubdir = FileUtil.beautifyName(nodeName);
		return TempDirectory.getInstance().getTempDirectory(nodeSubdir);
	}

	/**
	 * Returns the named subdirectory of the node temporary directory. If the
	 * subdirectory does not exist when this method is called, it is created.
	 * 
	 * @param subdirectoryName
	 *            A descriptive name for the subdirectory.
	 * @return A File which represents the subdirectory.
	 * @throws IOException
	 *             If a subdirectory needs to be created and cannot.
	 */
	public File getNodeTempDirectory(String subdirectoryName) throws IOException {
		File tempSubdirectory = new File(getNodeTempDirectory(), subdirectoryName);
		createDirectory(tempSubdirectory);
		return tempSubdirectory;
	}

	/**
	 * Creates the specified directory if it does not exist. If the directory
	 * cannot be created, an IOException is thrown. Likewise, if there is already
	 * a file with the specified name and it is not a directory, an IOException
	 * is thrown.
	 * 
	 * @param directory
	 *            The File that represents the directory.
	 * @throws IOException
	 */
	private void createDirectory(File directory) throws IOException {
		if (!directory.exists()) {
			logger.info("Creating temporary directory: " + directory.getPath());
			if (!directory.mkdirs()) {
				throw new IOException("Unable to create temporary directory: " + directory.getPath() + "; check permissions");
			}
		} else if (!directory.isDirectory()) {
			throw new IOException("Temporary directory is not a directory: " + directory.getAbsolutePath());
		}
	}
}
