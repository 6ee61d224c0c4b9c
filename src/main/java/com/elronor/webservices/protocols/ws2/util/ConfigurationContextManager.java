package com.elronor.webservices.protocols.ws2.util;

import java.io.File;
import java.util.HashMap;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.log4j.Logger;

/*
 * Apache Axis has provided a class that implements the builder pattern to
 * create the Axis contexts named ConfigurationContextFactory. The problem is
 * ConfigurationContexts are not cached and therefore reload and reparse every
 * time they are request. This helper class provides the builder pattern and
 * performs the context caching needed to improve performance.
 */
/**
 * This is a helper utility for caching ConfigurationContexts that were
 * generated through the org.apache.axis2.context.ConfigurationContextFactory
 * class which is based on the builder pattern.
 */
public class ConfigurationContextManager
{

  /** log4j logger */
  private static final Logger logger =
      Logger.getLogger("com.elronor.webservices.protocols.ws2.util.ConfigurationContextManager");

  /** The one and only instance of this class */
  private static ConfigurationContextManager instance = null;

  /** Stores the ConfigurationContexts that have been created thus far */
  private static HashMap<String, ConfigurationContextCacheEntry> entries =
      new HashMap<String, ConfigurationContextCacheEntry>();

  /** The number of cache hits during the life of the cache */
  private long cacheHits = 0L;

  /** The number of cache misses during the life of the cache */
  private long cacheMisses = 0L;

  /**
   * Private constructor for singleton
   */
  private ConfigurationContextManager()
  {

  }

  /**
   * Returns the one and only instance of this class, creating it on first use.
   * 
   * @return One and only instance of this class
   */
  public static synchronized ConfigurationContextManager getInstance()
  {
    if (instance == null)
      instance = new ConfigurationContextManager();

    return instance;
  }

  /**
   * This method resets the one and only instance of this class, so the next
   * call to getInstance creates a new one with fresh hit and miss counters.
   */
  public static synchronized void resetInstance()
  {
    // Only the instance is dropped. The entries map is static, so cached contexts survive the
    // reset and only the hit and miss counters start again at zero.
    instance = null;
  }

  /**
   * This method caches the ConfigurationContexts to improve the performance of
   * creating ConfigurationContexts that already have been created from the file
   * system. A cached context is rebuilt when its configuration file has changed.
   * 
   * @param axisRepositoryPath the axis2 repository path
   * @param configurationFile the axis2 configuration file
   * @return the cached or newly created ConfigurationContext
   * @throws AxisFault
   */
  public ConfigurationContext getConfigurationContext(String axisRepositoryPath, String configurationFile)
      throws AxisFault
  {
    synchronized (entries)
    {
    // Look for the configuration context in the cache
    String cacheKey = axisRepositoryPath + File.pathSeparator + configurationFile;
    ConfigurationContextCacheEntry cache = entries.get(cacheKey);

    // Entries are keyed by the repository path together with the configuration file.
    if (cache == null || cache.isStale())
    {
      cacheMisses++;

      // Create the new configuration context
      ConfigurationContext newContext =
          ConfigurationContextFactory.createConfigurationContextFromFileSystem(axisRepositoryPath, configurationFile);

      // Add the created configuration context to the cache
      cache =
          new ConfigurationContextCacheEntry(newContext, configurationFile, axisRepositoryPath,
              new File(configurationFile).lastModified());

      // This replaces a stale entry under the same key, so the map never grows past one entry per
      // repository path and configuration file.
      entries.put(cacheKey, cache);

      if (logger.isDebugEnabled())
      {
        logger.debug("Placing " + configurationFile + " into ConfigurationContextCache. " + "Cache size: "
            + entries.size());
      }
    }
    else
    {
      cacheHits++;

      if (logger.isDebugEnabled())
      {
        logger.debug("" + configurationFile + " read from the ConfigurationContextCache.");
      }
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("Cache Hits=" + getCacheHits() + " Cache Misses=" + getCacheMisses());
    }

    // Every caller gets the same cached context object until the file changes.
    return cache.getConfigurationContext();
    }
  }

  protected long getCacheHits()
  {
    return cacheHits;
  }

  protected long getCacheMisses()
  {
    return cacheMisses;
  }

  /**
   * A cached ConfigurationContext together with the configuration file it was
   * built from and that file's modification time
   */
  private class ConfigurationContextCacheEntry
  {
    private String axisRepositoryPath;

    private String outboundConfigFile;

    private ConfigurationContext configurationContext;

    /**
     * This is compared by unboxing, so a null value would throw in isStale. The only caller always
     * passes a value.
     */
    private Long lastModified;

    public ConfigurationContextCacheEntry(ConfigurationContext configurationContext, String outboundConfigFile,
        String axisRepositoryPath, Long lastModified)
    {
      this.configurationContext = configurationContext;
      this.outboundConfigFile = outboundConfigFile;
      this.axisRepositoryPath = axisRepositoryPath;
      this.lastModified = lastModified;
    }

    public boolean isStale()
    {
      // File.lastModified returns 0 for a missing or unreadable file. An entry built for a missing
      // file, or one whose file is later deleted, therefore never becomes stale. For example, an
      // entry cached at 1000 whose file is touched to 2000 is rebuilt, but one whose file vanishes
      // (0 > 1000 is false) is kept.
      boolean isStale = (new File(this.outboundConfigFile)).lastModified() > this.lastModified;
      if (logger.isDebugEnabled() && isStale)
      {
        logger.debug("ConfigurationContextCacheEntry stale:" + this.outboundConfigFile);
      }
      return isStale;
    }

    public void setAxisRepositoryPath(String axisRepositoryPath)
    {
      this.axisRepositoryPath = axisRepositoryPath;
    }

    public String getAxisRepositoryPath()
    {
      return axisRepositoryPath;
    }

    public void setOutboundConfigFile(String outboundConfigFile)
    {
      this.outboundConfigFile = outboundConfigFile;
    }

    public String getOutboundConfigFile()
    {
      return outboundConfigFile;
    }

    public void setConfigurationContext(ConfigurationContext configurationContext)
    {
      this.configurationContext = configurationContext;
    }

    public ConfigurationContext getConfigurationContext()
    {
      return configurationContext;
    }

    public void setLastModified(Long lastModified)
    {
      this.lastModified = lastModified;
    }

    public Long getLastModified()
    {
      return lastModified;
    }

  }

}
