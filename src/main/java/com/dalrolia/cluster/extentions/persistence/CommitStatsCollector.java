/*
 * Turns one OpenJPA commit event into metric counter increments, and each subclass supplies the
 * name prefix that keeps its counters apart. A call to collectStats adds one to the event counter
 * and then walks the event's three change collections. Each persisted type name, updated id or
 * deleted id adds one to the shared changes counter and one to a per-class counter under its own
 * kind. For example, an event with two persisted types, one update and no deletes adds 1 to
 * EventCount, 3 to ChangesCount and 1 to each matching per-class counter.
 */
package com.dalrolia.cluster.extentions.persistence;

import com.dalrolia.cluster.util.metrics.Metrics;

import java.util.Collection;

import org.apache.openjpa.event.RemoteCommitEvent;
import org.apache.openjpa.util.OpenJPAId;

public abstract class CommitStatsCollector {

    private static final String EVENT_COUNT = "EventCount";
    private static final String CHANGES_COUNT = "ChangesCount";
    private static final String ADD_COUNT = "AddCount";
    private static final String UPDATE_COUNT = "UpdateCount";
    private static final String DELETE_COUNT = "DeleteCount";

    void collectStats(RemoteCommitEvent event) {
        Metrics.getInstance().counter(Metrics.getName(getMetricName(), new String[]{EVENT_COUNT})).inc();

        incrementByClassName(ADD_COUNT, event.getPersistedTypeNames());
        incrementByKodoId(UPDATE_COUNT, event.getUpdatedObjectIds());
        incrementByKodoId(DELETE_COUNT, event.getDeletedObjectIds());
    }

    /**
     * Counts new entities by their type name, using the element's toString as the class name.
     */
    private void incrementByClassName(String metricName, Collection names) {
        for (Object key : names) {
            // Only want to increment this once per entity
            Metrics.getInstance().counter(Metrics.getName(getMetricName(), new String[]{CHANGES_COUNT})).inc();

            String className = key.toString();
            Metrics.getInstance().counter(Metrics.getName(getMetricName(), new String[]{metricName, className})).inc();
        }
    }

    /**
     * Counts updates or deletes by the class of each object id, so every element must be an
     * OpenJPAId or the cast throws; the provider's callers catch and log such exceptions.
     */
    private void incrementByKodoId(String metricName, Collection names) {
        for (Object key : names) {
            // Only want to increment this once per entity
            Metrics.getInstance().counter(Metrics.getName(getMetricName(), new String[]{CHANGES_COUNT})).inc();

            String className = ((OpenJPAId) key).getType().getName();
            Metrics.getInstance().counter(Metrics.getName(getMetricName(), new String[]{metricName, className})).inc();
        }
    }

    protected abstract String getMetricName();
}
