/*
 * Keeps commit counters under the DatabaseCommit-Remote prefix; the provider's fireEvent feeds it
 * every event handed to local listeners.
 */
package com.dalrolia.cluster.extentions.persistence;

class RemoteCommitStatsCollector extends CommitStatsCollector {

    private static RemoteCommitStatsCollector instance = new RemoteCommitStatsCollector();
    private static final String METRIC_NAME = "DatabaseCommit-Remote";

    static RemoteCommitStatsCollector getInstance() {
        return instance;
    }

    @Override
    protected String getMetricName() {
        return METRIC_NAME;
    }
}
