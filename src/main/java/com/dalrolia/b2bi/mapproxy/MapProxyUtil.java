package com.dalrolia.b2bi.mapproxy;

import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Utility methods for MapProxy
 */
public class MapProxyUtil {
	
	// Parent directory beneath the common directory
	public static final String DIR_B2BI = "b2bi";
	
	// Parent directory beneath the b2bi directory for MapProxy use
	public static final String DIR_CONTAINERS = "containers";
	
	// Directory beneath the containers directory in which map containers are placed for MapProxy to import them
	public static final String DIR_PICKUP = "pickup";
	
	// Directory beneath the containers directory to which MapProxy copies map containers for the Integrator to import
	public static final String DIR_DEPLOY = "deploy";
	
	// Directory beneath the containers directory for MapProxy cache use
	public static final String DIR_CACHE = "cache";
	
	// Directory beneath the containers directory to which MapProxy will move any map containers it was unable to import
	public static final String DIR_REJECT = "reject";
	
	// Directory beneath the common directory for XSD files required by all map stages
	public static final String DIR_XSD = "xsd";
	
	// Temporary directory beneath the common directory for keeping xsd's for a map stage together while importing the map stage
	public static final String DIR_TEMP_XSD = "xsd_temp";

	private static final Logger logger = Logger.getLogger(MapProxyUtil.class);
	
	/**
	 * Returns the B2BI directory
	 * 
	 * @return The b2bi directory
	 */
	public static File getB2biDirectory() {
		// Every getter below builds on this chain and calls mkdirs on each call, so missing
		// directories are recreated on demand. The resulting layout is
		// common/b2bi/containers/{pickup, deploy, cache, reject}.
		File directory = new File(FileRegistryHelper.getInstance().getCommonDir(), DIR_B2BI);
		return mkdirs(directory);
	}
	
	/**
	 * Returns the directory containing all directories where map containers are stored
	 * 
	 * @return The containers directory
	 */
	public static File getContainersDirectory() {
		File directory = new File(getB2biDirectory(), DIR_CONTAINERS);
		return mkdirs(directory);
	}
	
	/**
	 * Returns the directory where map containers can be placed for MapProxy to import
	 * 
	 * @return The "drop your map containers" directory
	 */
	public static File getPickupDirectory() {
		File directory = new File(getContainersDirectory(), DIR_PICKUP);
		return mkdirs(directory);
	}
	
	/**
	 * Returns the directory where MapProxy places map containers ready for the Integrator to import
	 * 
	 * @return The "map containers deployed for Integrator import" directory
	 */
	public static File getDeployDirectory() {
		File directory = new File(getContainersDirectory(), DIR_DEPLOY);
		return mkdirs(directory);
	}
	
	/**
	 * Returns the directory for MapProxy cache use
	 * 
	 * @return The cache directory
	 */
	public static File getCacheDirectory() {
		File directory = new File(getContainersDirectory(), DIR_CACHE);
		return mkdirs(directory);
	}
	
	/**
	 * Returns the directory where MapProxy moves map containers it was unable to import
	 * 
	 * @return The "unimportable map containers" directory
	 */
	public static File getRejectDirectory() {
		File directory = new File(getContainersDirectory(), DIR_REJECT);
		return mkdirs(directory);
	}
	
	/**
	 * Returns the directory where XSD files for all map stages are placed
	 * 
	 * @return The XSD directory
	 */
	public static File getXSDDirectory() {
		// XSD directories sit directly under the common directory, not under b2bi.
		File directory = new File( FileRegistryHelper.getInstance().getCommonDir(), DIR_XSD);
		return mkdirs(directory);
	}
	
	/**
	 * Returns the directory for keeping xsd's for a map stage together while importing the map stage
	 * 
	 * @return The temporary XSD directory
	 */
	public static File getTempXSDDirectory() {
		File directory = new File( FileRegistryHelper.getInstance().getCommonDir(), DIR_TEMP_XSD);
		return mkdirs(directory);
	}
	
	/**
	 * Moves the specified map container to the "reject" directory
	 * 
	 * @param source The compressed map container to move to the "reject" directory
	 */
	public static void reject(File source) {
		// A file already in the reject directory with the same name is overwritten by rename.
		File target = new File(MapProxyUtil.getRejectDirectory(), source.getName());
		// With deleteSourceIfRenameFails set, the source is removed even when the move fails. The
		// boolean result is ignored here.
		MapProxyUtil.rename(source, target, true);
	}

	/**
	 * Renames a file, overwriting any existing target file
	 * 
	 * @param source The file to be renamed
	 * @param target What the file should be renamed to
	 * @param deleteSourceIfRenameFails Is a desperate delete of the source file necessary when rename fails?
	 * @return true if the rename was successful; false otherwise
	 */
	public static boolean rename(File source, File target, boolean deleteSourceIfRenameFails) {
		// A missing source is reported as a failure; the target is left untouched.
		if (!source.exists()) {
			logger.error("Unable to rename non-existent file/directory: " + FileUtil.getCanonicalPath(source));
			return false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Renaming " + FileUtil.getCanonicalPath(source) + " to " + FileUtil.getCanonicalPath(target));
		}
		
		// The target is deleted first so the move can overwrite it. If that delete fails, the
		// method returns false before the source is touched.
		if (target.exists()) {
			logger.warn("Deleting rename target that already exists: " + FileUtil.getCanonicalPath(target));
			try {
				FileUtil.delete(target);
			} catch (IOException e) {
				logger.error("Unable to delete " + FileUtil.getCanonicalPath(target), e);
				return false;
			}
		}
		
		try {
			FileUtil.moveOrCopyAndDelete(source, target);
			if (logger.isDebugEnabled()) {
				logger.debug("Renamed " + FileUtil.getCanonicalPath(source) + " to " + FileUtil.getCanonicalPath(target));
			}
			return true;
		} catch (IOException e) {
			logger.warn("Unable to rename " + FileUtil.getCanonicalPath(source) + " to " + FileUtil.getCanonicalPath(target), e);
			// In this branch a true result means only that the source is gone. Nothing exists at
			// the target.
			if (deleteSourceIfRenameFails) {
				try {
					FileUtil.delete(source);
					return true;
				} catch (IOException ee) {
					logger.error("Unable to delete rename source " + FileUtil.getCanonicalPath(source), ee);
					return false;
				}
			} else {
				return false;
			}
		}		
	}
	
	/**
	 * If the specified directory does not exist, requests that it be created and all parent directories
	 * 
	 * @param directory The directory to create if it does not exist
	 * @return The specified directory
	 */
	public static File mkdirs(File directory) {
		// Failures are only logged and never thrown. Callers always get the directory back and
		// must cope with it not existing.
		if (!directory.exists() && !directory.mkdirs()) {
			logger.error("Unable to make directories for " + directory.getAbsolutePath());
		}
		// This also catches a path that exists as a plain file, which the exists() check above
		// lets through.
		if (!directory.isDirectory()) {
			logger.error("Directory " + directory.getAbsolutePath() + " does not exist");
		}
		return directory;
	}
}
