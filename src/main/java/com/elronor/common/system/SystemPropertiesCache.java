package com.elronor.common.system;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This cache keeps System Properties so that they do not have to be read from
 * the database
 */
public class SystemPropertiesCache
{
    private static final Logger logger = Logger.getLogger(SystemPropertiesCache.class.getName());
    private ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>();
    protected static final String NO_VALUE_SET = "NoValueSet";

    /**
     * The holder class delays creating the instance until getInstance is first called, and JVM
     * class initialization makes that creation thread-safe.
     */
    private static class HelperSingleton {
        static SystemPropertiesCache instance = new SystemPropertiesCache();;
    }

    static public SystemPropertiesCache getInstance()
    {
        return HelperSingleton.instance;
    }

    /**
     * Clears the cache. This is used in cases where we need to guarantee that the next
     * lookup of a value is from the database. It has no global/object level sync locks.
     */
    public void clearCache()
    {
        // This does not lock out concurrent put calls, so a value stored while the clear runs may
        // survive it.
        cache.clear();
    }

    private SystemPropertiesCache(){}

    /**
     * Adds a new System Property to the cache
     *
     * @param key
     * @param value
     */
    public void put(String key, String value)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Adding Key:" + key);
            // Values are never logged for keys containing "password" in any letter case.
            if(!StringUtils.containsIgnoreCase(key, "password"))
            {
                logger.debug(" Value:" + value);
            }
            logger.debug(" to the System Properties Cache");
        }

        // ConcurrentHashMap rejects a null key or value with NullPointerException.
        cache.put(key, value);
    }

    /**
     * Get a System Property from the cache
     *
     * @param key
     * @return the cached value, or null if none is cached
     */
    public String get(String key)
    {
        String value = cache.get(key);
        if (logger.isDebugEnabled())
        {
            if (value == null)
            {
                logger.debug("No cache object found for key: " + key);
            }
            else
            {
                    logger.debug("Found cache object for key: " + key);
                // Same rule as put: values of password keys stay out of the log.
                if(!StringUtils.containsIgnoreCase(key, "password"))
                {
                    logger.debug(" value: " + value);
                }
            }
        }
        return value;
    }

    /**
     * Remove a System Property from the cache.
     *
     * @param key
     */
    public void removeFromCache(String key)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Removing key:" + key + " from System Properties cache");
        }
            cache.remove(key);
    }
}
