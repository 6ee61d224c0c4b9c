package com.elronor.webservices.protocols.ws2.util;

import com.elronor.clusterbus.NodeTempDirectory;
import com.elronor.util.file.DirectoryRefresher;
import com.elronor.util.file.TempDirectory;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This is a helper utility which helps us to initialize some common data. e.g
 * CachedDataInitializer.getInstance().initialize();
 */
public class CachedDataInitializer
{

  /** log4j logger */
  private static final Logger logger =
      Logger.getLogger("com.elronor.webservices.protocols.ws2.util.CachedDataInitializer");

  /** The shared instance of this class */
  private static CachedDataInitializer cachedDataInitializer = null;

  /**
   * Returns the shared instance of this class, creating it on first use
   * 
   * @return the shared CachedDataInitializer
   */
  public static synchronized CachedDataInitializer getInstance()
  {
    if (cachedDataInitializer == null)
      cachedDataInitializer = new CachedDataInitializer();
    return cachedDataInitializer;
  }

  /**
   * Runs once per node to prepare the shared file cache directory. The IOException comes from
   * cleaning that directory.
   */
  public void initialize() throws IOException
  {
    initializeCacheTempDir();
  }

  private void initializeCacheTempDir() throws IOException
  {
    logger.debug("Initializing File Caching temp directory");
    TempDirectory tempDir = TempDirectory.getInstance();
    File virtualDataTempDir = NodeTempDirectory.getInstance().getNodeTempDirectory(FILECACHEDATA_SUBDIR);
    // The cache directory is recorded before the directory is cleaned. If cleanTempDir throws,
    // getCacheDir still returns the node directory.
    setCacheDir(virtualDataTempDir.getAbsolutePath());
    tempDir.cleanTempDir(virtualDataTempDir);
    DirectoryRefresher.getInstance().add(virtualDataTempDir);
  }

  private static final String FILECACHEDATA_SUBDIR = "FileCacheData";

  /**
   * This field is static, so every instance shares it. It stays null until initialize runs on a
   * path that is an existing directory.
   */
  private static File cacheDir;

  private void setCacheDir(String dirName)
  {
    if (dirName == null)
    {
      logger.info("Resetting cache temp directory");
      cacheDir = null;
      return;
    }
    File newDir = new File(dirName);
    // A path that is not a directory keeps the previous value and logs nothing.
    if (!newDir.isDirectory())
    {
      return;
    }
    logger.info("Setting local temp directory to " + dirName);
    cacheDir = newDir;
  }

  public File getCacheDir()
  {
    return cacheDir;
  }

}
