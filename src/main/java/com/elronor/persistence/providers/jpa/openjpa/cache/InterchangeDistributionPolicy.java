/*
 * Picks the data cache for an entity instance: the cache named in its class metadata, or
 * "configuration" when that name is missing.
 */
package com.elronor.persistence.providers.jpa.openjpa.cache;

import org.apache.openjpa.datacache.CacheDistributionPolicy;
import org.apache.openjpa.kernel.OpenJPAStateManager;
import org.apache.openjpa.lib.conf.Configuration;

/**
 * Chooses the cache for the instance being added to the cache.
 */
public class InterchangeDistributionPolicy implements CacheDistributionPolicy
{
    public String selectCache( OpenJPAStateManager sm, Object context )
    {
        String cacheName = sm.getMetaData().getDataCacheName();

        // Null is checked after equalsIgnoreCase, which returns false for null, and before
        // length(); so null, "" or "Default" become "configuration", while "orders" is returned
        // unchanged.
        if ( "default".equalsIgnoreCase( cacheName ) || cacheName == null
                || cacheName.length() == 0 )
        {
            cacheName = "configuration";
        }

        return cacheName;
    }

    public void setConfiguration( Configuration conf )
    {
    }

    public void startConfiguration()
    {
    }

    public void endConfiguration()
    {
    }
}
