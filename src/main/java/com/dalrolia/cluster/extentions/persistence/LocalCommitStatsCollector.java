/*
 * Keeps commit counters under the DatabaseCommit-Local prefix; the commit provider's broadcast
 * feeds it every commit this node sends out.
 */
package com.dalrolia.cluster.extentions.persistence;

public class LocalCommitStatsCollector extends CommitStatsCollector {

    private static LocalCommitStatsCollector instance = new LocalCommitStatsCollector();
    private static final String METRIC_NAME = "DatabaseCommit-Local";

    static LocalCommitStatsCollector getInstance() {
        return instance;
    }

    @Override
    protected String getMetricName() {
        return METRIC_NAME;
    }
}
