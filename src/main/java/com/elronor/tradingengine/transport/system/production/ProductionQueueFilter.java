/*
 * Carries the criteria ProductionQueue.tagMessageWithConnectionId uses to pick and tag one
 * untagged queued item for a partner. The connection id and node id are written onto the chosen
 * item, and isComplete must hold first or that call throws IllegalArgumentException. When
 * forcedQueue is true, the name/value filter items drive a custom-data SQL query; otherwise the
 * exchange point OID list restricts the search.
 */
package com.elronor.tradingengine.transport.system.production;

import com.dalrolia.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This object is used with the tagMessageWithConnectionId(final ProductionQueueFilter productionQueueFilter) method in order to select a ProductionQueuedItem based on the filter items.
 */
public class ProductionQueueFilter implements Serializable {
    private final List<QueueFilterItem> filterItems = new ArrayList<>();
    /**
     * -1L marks an unset partner, which isComplete treats as incomplete.
     */
    private long partyOID = -1L;
    private final String connectionId;
    private final String nodeId;
    /**
     * Not final, so setForcedQueue can switch which search path ProductionQueue takes after
     * construction.
     */
    private boolean forcedQueue;
    /**
     * Only read on the non-forced path; null or empty there means no item is found.
     */
    private List<Long> productionExchangePointOIDs;

    public ProductionQueueFilter(final long partyOID,
                                 final String connectionId,
                                 final String nodeId,
                                 final boolean forcedQueue,
                                 final List<Long> productionExchangePointOIDs) {
        this.partyOID = partyOID;
        this.connectionId = connectionId;
        this.nodeId = nodeId;
        this.forcedQueue = forcedQueue;
        this.productionExchangePointOIDs = productionExchangePointOIDs;
    }

    /**
     * The value must be non-null, since the wildcard check calls indexOf on it; duplicate names
     * are kept as separate items.
     */
    public void addFilterItem(final String name, final String value) {
        this.filterItems.add(new QueueFilterItem(name, value));
    }

    public void clearFilter() {
        this.filterItems.clear();
    }

    /**
     * Returns the live list, so changes made by the caller alter this filter.
     */
    public List<QueueFilterItem> getFilterItems() {
        return this.filterItems;
    }

    public long getPartyOID() {
        return partyOID;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setForcedQueue(final boolean forcedQueue) {
        this.forcedQueue = forcedQueue;
    }

    public List<Long> getProductionExchangePointOIDs() {
        return productionExchangePointOIDs == null ? null : productionExchangePointOIDs;
    }

    public boolean isForcedQueue() {
        return forcedQueue;
    }

    /**
     * Blank strings count as missing: partyOID 7 with connectionId " " gives false.
     */
    public boolean isComplete() {
        return (partyOID != -1L) && !StringUtil.isNullEmptyOrBlank(connectionId) && !StringUtil.isNullEmptyOrBlank(nodeId);
    }

    @Override
    public String toString() {
        return "ProductionQueueFilter{" +
                "partyOID=" + partyOID +
                ", connectionId='" + connectionId + '\'' +
                ", nodeId='" + nodeId + '\'' +
                ", forcedQueue=" + forcedQueue +
                ", filterItems=" + Arrays.toString(filterItems.toArray()) +
                '}';
    }

    public static class QueueFilterItem implements Serializable {
        final String name;
        final String value;
        /**
         * Fixed at construction; ProductionQueue uses LIKE with an escaped value when true and
         * plain equality when false.
         */
        final boolean isWildcard;

        private QueueFilterItem(final String name, final String value) {
            this.name = name;
            this.value = value;
            this.isWildcard = checkForWildcard(getValue());
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public boolean isWildcard() {
            return isWildcard;
        }

        /**
         * "AB*" or "A?C" give true, while "ABC" gives false.
         */
        private boolean checkForWildcard(final String value) {
            return (value.indexOf('*') != -1) || (value.indexOf('?') != -1);
        }

        @Override
        public String toString() {
            return "QueueFilterItem{" +
                    "name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    ", isWildcard=" + isWildcard +
                    '}';
        }
    }
}
