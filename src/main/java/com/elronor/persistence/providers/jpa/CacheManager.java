package com.elronor.persistence.providers.jpa;

import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.apache.openjpa.datacache.DataCache;
import org.apache.openjpa.datacache.DataCacheManager;
import org.apache.openjpa.datacache.PartitionedDataCache;
import org.apache.openjpa.persistence.OpenJPAEntityManager;
import org.apache.openjpa.persistence.OpenJPAEntityManagerFactorySPI;
import org.apache.openjpa.persistence.OpenJPAPersistence;

/**
 * Clears the JPA level 2 (data) cache, whole, by partition or object by object. Used where rows
 * change behind the entity managers' back, for example by JDBC.
 */
public final class CacheManager {

  private static final Logger logger = Logger.getLogger(CacheManager.class);

  private CacheManager() {
  }

  /**
   * Removes every object from the level 2 cache.
   */
  public static void clearAllLevel2Cache() {
    getFactory().getStoreCache().evictAll();
  }

  /**
   * Removes every object from one partition (named cache) of the level 2 cache, for example
   * "messages". Nothing happens when there is no such partition.
   */
  public static void clearLevel2Cache(String cacheName) {
    DataCacheManager manager = getFactory().getConfiguration().getDataCacheManagerInstance();
    DataCache cache = manager.getDataCache(cacheName, false);
    DataCache system = manager.getSystemDataCache();
    if (cache == null && system instanceof PartitionedDataCache) {
      cache = ((PartitionedDataCache) system).getPartition(cacheName, false);
    }
    if (cache == null) {
      if (logger.isDebugEnabled()) logger.debug("No level 2 cache named " + cacheName);
      return;
    }
    cache.clear();
  }

  /**
   * Removes an object from the level 2 cache.
   *
   * @param o the persistent object
   * @param evictFromEntityManager true to also evict it from the entity manager that manages
   *        it, as when its row was deleted behind that manager
   */
  public static void invalidateCachedObject(Object o, boolean evictFromEntityManager) {
    if (o == null) {
      return;
    }
    OpenJPAEntityManager owner = OpenJPAPersistence.getEntityManager(o);
    OpenJPAEntityManager em = (owner != null) ? owner
        : OpenJPAPersistence.cast(PersistenceUtil.currentEntityManager());
    Object id = em.getObjectId(o);
    if (id != null) {
      getFactory().getStoreCache().evict(o.getClass(), id);
    }
    if (evictFromEntityManager && owner != null) {
      owner.evict(o);
    }
  }

  /**
   * Removes each of the objects from the level 2 cache, as invalidateCachedObject(Object, boolean)
   * does.
   */
  public static void invalidateCachedObject(Collection<?> objects, boolean evictFromEntityManager) {
    for (Object o : objects) {
      invalidateCachedObject(o, evictFromEntityManager);
    }
  }

  private static OpenJPAEntityManagerFactorySPI getFactory() {
    return (OpenJPAEntityManagerFactorySPI) PersistenceUtil.getGlobalEntityManagerFactory();
  }
}
