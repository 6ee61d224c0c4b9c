/*
 * Registers metric gauges for every partition of the global factory's system data cache, when that
 * cache is partitioned. installCacheMetrics finds the cache, walks its partition names and builds
 * one PartitionedDataCacheMetric per partition, whose constructor does all the registering. Gauges
 * read the partition's statistics when sampled, so values stay live. Metric names join
 * JPADataCache, the partition name and a metric suffix.
 */
package com.elronor.persistence.providers.jpa.openjpa;

import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Gauge;
import com.elronor.persistence.providers.jpa.InterchangeEntityManagerFactory;
import com.elronor.persistence.util.PersistenceUtil;

import java.text.DecimalFormat;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.apache.openjpa.datacache.CacheStatistics;
import org.apache.openjpa.datacache.ConcurrentDataCache;
import org.apache.openjpa.datacache.DataCache;
import org.apache.openjpa.datacache.DataCacheManager;
import org.apache.openjpa.datacache.PartitionedDataCache;

/**
 * Registers metrics for the partitions of the partitioned data cache.
 */
public class PartitionedDataCacheStats {

    private static final String METRIC_JPA_DATA_CACHE = "JPADataCache";

    public static void installCacheMetrics() {
        // get partitioned partition names
        PartitionedDataCache dataCache = getPartitionedDataCache();
        // A system cache that is not partitioned yields null, and then no gauges are registered at
        // all.
        if (dataCache != null) {
            Set<String> partitions = dataCache.getPartitionNames();
            for (String part : partitions) {
                DataCache dcPart = dataCache.getPartition(part, false);
                // The instance is not kept; the gauges it registered hold the cache and statistics
                // references.
                new PartitionedDataCacheMetric(part, dcPart);
            }
        }
    }

    private static PartitionedDataCache getPartitionedDataCache() {
        EntityManagerFactory em = PersistenceUtil.getGlobalEntityManagerFactory();
        // This cast throws ClassCastException if the global factory is not an
        // InterchangeEntityManagerFactory.
        InterchangeEntityManagerFactory oem = (InterchangeEntityManagerFactory) em;
        DataCacheManager dm = oem.getConfiguration().getDataCacheManagerInstance();
        DataCache dc = dm.getSystemDataCache();
        if (dc instanceof PartitionedDataCache)
            return (PartitionedDataCache) dc;
        return null;
    }

    private static class PartitionedDataCacheMetric {
        private static final String METRIC_JPA_DATA_CACHE_SIZE = "Size";
        private static final String METRIC_JPA_DATA_CACHE_WRITE_COUNT = "WriteCount";
        private static final String METRIC_JPA_DATA_CACHE_HIT_COUNT = "HitCount";
        private static final String METRIC_JPA_DATA_CACHE_MISS_COUNT = "MissCount";
        private static final String METRIC_JPA_DATA_CACHE_HIT_RATIO = "HitRatio";

        private DataCache dbCache;
        /**
         * The statistics are fetched once in the constructor and shared by all four statistic
         * gauges.
         */
        private CacheStatistics cacheStats;

        private PartitionedDataCacheMetric(String cacheName, DataCache cache) {
            dbCache = cache;
            cacheStats = dbCache.getStatistics();

            // the cache map size is only available for ConcurrentDataCache,
            // so the size gauge is registered only for those caches.
            int size = -1;
            if (dbCache instanceof ConcurrentDataCache) {
                size = ((ConcurrentDataCache) dbCache).getCacheMap().size();
            }

            // -1 marks a cache type without a map. The size computed here only drives this test,
            // because the gauge recounts the map on every read.
            if (size != -1) {
            	Metrics.getInstance().register(Metrics.getName(METRIC_JPA_DATA_CACHE, new String[]{cacheName, METRIC_JPA_DATA_CACHE_SIZE}), new Gauge<Integer>() {
                    @Override public Integer getValue() {
                        return((ConcurrentDataCache) dbCache).getCacheMap().size();
                    }
                });
            }

            // Each count gauge queries the statistics object at sample time rather than copying a
            // value now.
            Metrics.getInstance().register(Metrics.getName(METRIC_JPA_DATA_CACHE, new String[]{cacheName, METRIC_JPA_DATA_CACHE_WRITE_COUNT}), new Gauge<Long>() {
                @Override public Long getValue() {
                    return cacheStats.getTotalWriteCount();
                }
            });
            Metrics.getInstance().register(Metrics.getName(METRIC_JPA_DATA_CACHE, new String[]{cacheName, METRIC_JPA_DATA_CACHE_HIT_COUNT}), new Gauge<Long>() {
                @Override public Long getValue() {
                    return cacheStats.getTotalHitCount();
                }
            });
            Metrics.getInstance().register(Metrics.getName(METRIC_JPA_DATA_CACHE, new String[]{cacheName, METRIC_JPA_DATA_CACHE_MISS_COUNT}), new Gauge<Long>() {
                @Override public Long getValue() {
                    // Misses are derived as reads minus hits; for example, 10 reads with 7 hits
                    // give 3.
                    return cacheStats.getTotalReadCount() - cacheStats.getTotalHitCount();
                }
            });
            Metrics.getInstance().register(Metrics.getName(METRIC_JPA_DATA_CACHE, new String[]{cacheName, METRIC_JPA_DATA_CACHE_HIT_RATIO}), new Gauge<String>() {
                @Override public String getValue() {
                    // Zero reads give 0.0 instead of dividing by zero. Otherwise hits over reads
                    // becomes a percent: 2 of 3 gives 66.666…, formatted as 66.67%, and 7 of 10
                    // gives 70%.
                    double hitRatio = cacheStats.getTotalReadCount() == 0 ? 0.0 : (double) cacheStats.getTotalHitCount() / cacheStats.getTotalReadCount() * 100;
                    return (new DecimalFormat("#.##").format(hitRatio)) + "%";
                }
            });
        }
    }
}
