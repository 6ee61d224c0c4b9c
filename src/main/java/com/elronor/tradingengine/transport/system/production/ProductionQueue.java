package com.elronor.tradingengine.transport.system.production;

import com.dalrolia.cluster.util.metrics.Metrics;
import com.dalrolia.haboob.util.DBUtil;
import com.dalrolia.util.StringUtil;
import com.codahale.metrics.Counter;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.DBInfo;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class is used to manage the database queue of messages to be produced (sent to a transport
 * connection).  Items are kept on the queue until they are taken off to be processed,
 * either untagged or by the connection id they were tagged with.
 */
public class ProductionQueue {

    private static final String METRIC_NAME = "MessageProduction";
    private static final Logger logger = Logger.getLogger(ProductionQueue.class.getName());

    // Track the set of exchange points in the production queue
    private final Set<String> exchangePointsQueued = Collections.synchronizedSet(new HashSet<>());
    /**
     * Keyed by the exchange point OID as a string. An entry exists only if the ExchangePoint row
     * was found, because its friendly name is part of the metric name.
     */
    private final Map<String, Counter> queueCounters = new ConcurrentHashMap<>();

    /**
     * Created lazily under the class lock. The constructor queries the database, so the first
     * caller needs a current entity manager.
     */
    private static ProductionQueue instance;

    /**
     * Get local instance of ProductionQueue
     *
     * @return ProductionQueue
     */
    public static synchronized ProductionQueue getInstance() {
        if (instance == null) {
            instance = new ProductionQueue();
        }
        return instance;
    }

    /**
     * Seeds the in-memory set and counters from rows already in PRODUCTIONQUEUE, so counts include
     * items queued before this instance existed.
     */
    private ProductionQueue() {
        // Initialize the exchange points currently on the production queue
        for (Long ep : getQueueExchangePoints()) {
            // This must come before the size query below, because getQueueSizeByExchangePoint
            // returns 0 for any key not in this set.
            exchangePointsQueued.add(ep.toString());
            ExchangePoint exchangePoint = PersistenceUtil.currentEntityManager().find(ExchangePoint.class, ep);
            // An exchange point with no ExchangePoint row stays in the set but gets no counter.
            if (exchangePoint != null) {
                int queueSize = getQueueSizeByExchangePoint(ep);
                Counter queueCount = buildCounter(ep);
                // The counter starts at the current row count; for example, 5 queued rows give a
                // counter of 5.
                queueCount.inc(queueSize);
                queueCounters.put(ep.toString(), queueCount);
            }
        }
    }

    /**
     * Add item to the production queue.
     */
    public void addItemToQueue(final long messageOID, final long productionExchangePointOID,
                               final long partnerOID, final String nodeName, final boolean forcedQueued) {
        // Track the exchange point as queued
        exchangePointsQueued.add(Long.toString(productionExchangePointOID));
        // A message gets at most one row through this path, and a repeat call only logs. The
        // exchange point above is still marked queued, even for the repeat.
        if (isQueued(messageOID)) {
            if (logger.isDebugEnabled()) {
                logger.debug("ProductionQueuedItem already exists for message with OID: " + messageOID);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating message queued item to the database for message: " + messageOID);
            }
            ProductionQueuedItem queueItem = new ProductionQueuedItem(messageOID, productionExchangePointOID,
                    partnerOID, nodeName, forcedQueued);
            EntityManager dm = PersistenceUtil.currentEntityManager();
            dm.getTransaction().begin();
            // The take methods order by queuedTime and then messageOID, so items stamped in the
            // same millisecond come out in message OID order.
            queueItem.setQueuedTime(System.currentTimeMillis());
            dm.persist(queueItem);
            dm.getTransaction().commit();
            // This runs only after commit returns, so a failed commit leaves the metric unchanged.
            incrementCounter(productionExchangePointOID);
            if (logger.isDebugEnabled()) {
                logger.debug("Message queued to the database: " + queueItem.toString());
            }
        }
    }

    /**
     * Get the number of messages in the queue for partner
     *
     * @return - Number of messages queued for partner
     */
    public int getQueueSizeByPartner(long partnerOID) {
        EntityManager dm = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, ProductionQueuedItem.class);
        query.appendEQ("partnerOID", Long.valueOf(partnerOID));
        // Counts every row for the partner, whether tagged, untagged or forced.
        return query.executeCountQuery().intValue();
    }

    /**
     * Get the number of messages in the queue for exchangepoint
     *
     * @return - Number of messages queued for exchangepoint
     */
    public int getQueueSizeByExchangePoint(long exchangePointOID) {
        // Answers 0 without a query for an exchange point not in the in-memory set.
        if (!exchangePointsQueued.contains(Long.toString(exchangePointOID))) {
            return 0;
        }
        EntityManager dm = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, ProductionQueuedItem.class);
        query.appendEQ("productionExchangePointOID", Long.valueOf(exchangePointOID));
        return query.executeCountQuery().intValue();
    }

    /**
     * Return queue item without connectionId tag
     *
     * @return ProductionQueuedItem
     */
    public synchronized ProductionQueuedItem getNextQueuedItem(final long partnerOID) {
        // Takes the oldest untagged, non-forced item for the partner and deletes it. Unlike the
        // exchange point variant, it never removes keys from the set.
        EntityManager dm = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, ProductionQueuedItem.class);
        query.appendEQ("partnerOID", Long.valueOf(partnerOID));
        query.appendAnd();
        query.appendIsNull("connectionId");
        query.appendAnd();
        query.appendEQ("forcedQueued", Boolean.FALSE);
        query.appendAscendingOrder("queuedTime");
        query.appendAscendingOrder("messageOID");
        ProductionQueuedItem item = (ProductionQueuedItem) query.findFirst();
        if (item == null) {
            return null;
        }
        decrementCounter(item.getProductionExchangePointOID());
        // A copy is returned because the managed item is removed in the next transaction.
        ProductionQueuedItem copy = item.createCopy();
        dm.getTransaction().begin();
        dm.remove(item);
        dm.getTransaction().commit();
        if (logger.isDebugEnabled()) {
            logger.debug("Removing message from database queue: " + copy.toString());
        }
        return copy;
    }

    /**
     * Return queue item without connectionId tag
     *
     * @return ProductionQueuedItem
     */
    public synchronized ProductionQueuedItem getNextQueuedItemByExchangePoint(final long productionExchangePointOID) {
        // An exchange point not in the set answers null without a query.
        if (!exchangePointsQueued.contains(Long.toString(productionExchangePointOID))) {
            return null;
        }
        EntityManager dm = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, ProductionQueuedItem.class);
        query.appendEQ("productionExchangePointOID", Long.valueOf(productionExchangePointOID));
        query.appendAnd();
        query.appendIsNull("connectionId");
        query.appendAnd();
        query.appendEQ("forcedQueued", Boolean.FALSE);
        query.appendAscendingOrder("queuedTime");
        query.appendAscendingOrder("messageOID");
        ProductionQueuedItem item = (ProductionQueuedItem) query.findFirst();
        // Null here also covers rows that remain but are tagged or forced. Once the key is
        // removed, getQueueSizeByExchangePoint reports 0 for them until addItemToQueue or reQueue
        // adds the key back.
        if (item == null) {
            // Queue is empty - remove the exchange point key
            exchangePointsQueued.remove(Long.toString(productionExchangePointOID));
            return null;
        }
        decrementCounter(productionExchangePointOID);
        ProductionQueuedItem copy = item.createCopy();
        dm.getTransaction().begin();
        dm.remove(item);
        dm.getTransaction().commit();
        if (logger.isDebugEnabled()) {
            logger.debug("Removing message from database queue: " + copy.toString());
        }
        return copy;
    }

    /**
     * This method will tag the next ProductionQueuedItem based on the given filter and then return the OID of the tagged ProductionQueuedItem.
     *
     * @return ProductionQueuedItem.messageOID, or -1 if no item was found
     */
    public synchronized long tagMessageWithConnectionId(final ProductionQueueFilter productionQueueFilter) {
        // Requires a set partyOID and a non-blank connectionId and nodeId; otherwise it throws
        // IllegalArgumentException.
        if (!productionQueueFilter.isComplete()) {
            throw new IllegalArgumentException("The production queue filter is not complete");
        }
        EntityManager dm = PersistenceUtil.currentEntityManager();
        // Forced filters are matched only on custom data filter items, and the others only on the
        // exchange point list. Each branch ignores what the other uses.
        final ProductionQueuedItem productionQueuedItem = productionQueueFilter.isForcedQueue()
                ? findQueuedItemWithFilterItems(productionQueueFilter, dm)
                : findQueuedItemWithNoFilterItems(productionQueueFilter, dm);

        if (productionQueuedItem == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("No ProductionQueuedItem found.  Forced Queue set to " + productionQueueFilter.isForcedQueue());
            }
            return -1;
        }
        // The tagged item stays on the queue until getNextQueueItemByConnectionId removes it.
        tagItem(dm, productionQueuedItem, productionQueueFilter);
        return productionQueuedItem.getMessageOID();
    }

    /**
     * This method is used to set the connection ID and node owner on the given ProductionQueuedItem.
     */
    private void tagItem(final EntityManager dm, final ProductionQueuedItem productionQueuedItem, final ProductionQueueFilter productionQueueFilter) {
        if (logger.isDebugEnabled()) {
            logger.debug("Tagging ProductionQueuedItem in the database: " + productionQueuedItem.toString());
        }
        // The item is a managed entity here, so the setters are written at commit without a
        // persist.
        dm.getTransaction().begin();
        productionQueuedItem.setConnectionId(productionQueueFilter.getConnectionId());
        productionQueuedItem.setConnectionNodeOwner(productionQueueFilter.getNodeId());
        dm.getTransaction().commit();
    }

    /**
     * Return queue item associated w/ connectionId
     *
     * @return ProductionQueuedItem
     */
    public synchronized ProductionQueuedItem getNextQueueItemByConnectionId(String connectionId) {
        EntityManager dm = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, ProductionQueuedItem.class);
        // The only condition is the connectionId and there is no ordering, so if several items
        // share one id, the query does not fix which comes first.
        query.appendEQ("connectionId", connectionId);
        ProductionQueuedItem item = (ProductionQueuedItem) query.findFirst();
        if (item == null) {
            return null;
        }
        decrementCounter(item.getProductionExchangePointOID());
        ProductionQueuedItem copy = item.createCopy();
        dm.getTransaction().begin();
        dm.remove(item);
        dm.getTransaction().commit();
        if (logger.isDebugEnabled()) {
            logger.debug("Removing message from database queue: " + copy.toString());
        }
        return copy;
    }

    /**
     * If a node is stopped with connectionIds queued we need to clear its connection tags now and leave the items in the queue as non-tagged items
     */
    public synchronized void clearConnectionIdFromStoppedNode(final String failedNodeName) {
        // Items owned by the stopped node lose their tag in one transaction and become eligible
        // again for untagged selection.
        EntityManager dm = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, ProductionQueuedItem.class);
        query.appendEQ("connectionNodeOwner", failedNodeName);
        List results = query.execute();
        dm.getTransaction().begin();
        for (Object result : results) {
            ProductionQueuedItem item = (ProductionQueuedItem) result;
            item.setConnectionId(null);
            item.setConnectionNodeOwner(null);
        }
        dm.getTransaction().commit();
    }

    /**
     * Used to place a queueItem back on the queue.
     */
    public void reQueue(ProductionQueuedItem queueItem) {
        long ep = queueItem.getProductionExchangePointOID();

        // Re-queue the item
        EntityManager dm = PersistenceUtil.currentEntityManager();
        dm.getTransaction().begin();
        // A fresh timestamp places the item behind the items already waiting.
        queueItem.setQueuedTime(System.currentTimeMillis());
        dm.persist(queueItem);
        dm.getTransaction().commit();
        // The key is added only after commit, so a failed persist leaves the set and the counter
        // unchanged.
        exchangePointsQueued.add(Long.toString(ep));

        incrementCounter(ep);

        if (logger.isDebugEnabled()) {
            logger.debug("Message queued to the database: " + queueItem.toString());
        }
    }

    /**
     * Return true or false as to whether messageOID is queued
     *
     * @return true/false
     */
    public synchronized boolean isQueued(long messageOID) {
        EntityManager dm = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, ProductionQueuedItem.class);
        query.appendEQ("messageOID", Long.valueOf(messageOID));
        // True for tagged and forced items as well.
        ProductionQueuedItem item = (ProductionQueuedItem) query.findFirst();
        return item != null;
    }

    /**
     * Return true or false as to whether messageOID is queued. Also stores the owner node name if messageOID is queued
     *
     * @return true/false
     */
    public synchronized boolean isQueuedWithOwnerUpdate(long messageOID, String updatedNodeName) {
        EntityManager dm = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, ProductionQueuedItem.class);
        query.appendEQ("messageOID", Long.valueOf(messageOID));
        ProductionQueuedItem item = (ProductionQueuedItem) query.findFirst();

        // With a null node name, this only reports whether the message is queued and changes
        // nothing.
        if (item != null && updatedNodeName != null) {
            dm.getTransaction().begin();
            item.setOwnerNodeName(updatedNodeName);
            dm.persist(item);
            dm.getTransaction().commit();
            if (logger.isDebugEnabled()) {
                logger.debug("Queued item owner updated in the database: " + item.toString());
            }
        }
        return item != null;
    }

    /**
     * Retrieves distinct production exchange points from the production queue.
     *
     * @return the exchange point OIDs, or null if the query failed
     */
    public synchronized List<Long> getQueueExchangePoints() {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        final List<Long> exchangePointOIDs = new ArrayList<>();

        try {
            conn = PersistenceUtil.getConnection(entityManager);
            // Plain JDBC with DISTINCT gives one entry per exchange point, whatever the row count.
            // An empty table gives an empty list.
            stmt = conn.prepareStatement("SELECT DISTINCT ProductionExchangePointOID FROM PRODUCTIONQUEUE");
            results = stmt.executeQuery();
            while (results.next()) {
                long exchangePointOID = results.getLong(1);
                exchangePointOIDs.add(exchangePointOID);
            }
            return exchangePointOIDs;
        } catch (SQLException e) {
            logger.error("Error retrieving connection", e);
        } finally {
            DBUtil.close(results);
            DBUtil.close(stmt);
            DBUtil.close(conn);
        }
        // Reached only after a SQLException, so callers get null rather than an empty list.
        return null;
    }

    /**
     * Used by tagMessageWithConnectionId to find the ProductionQueuedItem when the filter is not a forced queue. This method will grab the oldest untagged ProductionQueuedItem for the filter's PartyOID and exchange points whose ForcedQueued flag matches the filter.
     *
     * @return the item found, or null
     */
    private ProductionQueuedItem findQueuedItemWithNoFilterItems(final ProductionQueueFilter productionQueueFilter, final EntityManager em) {
        final List<Long> productionExchangePointOIDs = productionQueueFilter.getProductionExchangePointOIDs();
        // A null or empty list matches nothing, so no query is run.
        if (productionExchangePointOIDs == null || productionExchangePointOIDs.isEmpty()) {
            return null;
        }

        LegacyQuery query = PersistenceUtil.createLegacyQuery(em, ProductionQueuedItem.class);
        query.appendEQ("partnerOID", Long.valueOf(productionQueueFilter.getPartyOID()));
        query.appendAnd();
        query.appendIsNull("connectionId");
        query.appendAnd();

        // Want to support multiple exchange points.
        query.appendBeginBlock();
        // The OR terms are wrapped in a block so the surrounding ANDs apply to the whole set; for
        // example, [7, 9] gives (ep = 7 OR ep = 9).
        final Iterator<Long> oidIterator = productionExchangePointOIDs.iterator();
        while (oidIterator.hasNext()) {
            query.appendEQ("productionExchangePointOID", oidIterator.next());
            if (oidIterator.hasNext()) {
                query.appendOr();
            }
        }
        query.appendEndBlock();
        query.appendAnd();
        // This is always false here, since tagMessageWithConnectionId calls this method only for
        // non-forced filters.
        query.appendEQ("forcedQueued", Boolean.valueOf(productionQueueFilter.isForcedQueue()));
        query.appendAscendingOrder("queuedTime");
        query.appendAscendingOrder("messageOID");
        return (ProductionQueuedItem) query.findFirst();
    }

    /**
     * Used by tagMessageWithConnectionId to find the ProductionQueuedItem using the filter items in the ProductionQueueFilter. This method uses a direct query using JDBC api so that the query can be built using the filter items.
     *
     * @return the item found, or null
     */
    private ProductionQueuedItem findQueuedItemWithFilterItems(final ProductionQueueFilter productionQueueFilter, final EntityManager em) {
        final String dbVendor = DBInfo.getInstance().getDBVendor();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("SELECT t0.OID FROM PRODUCTIONQUEUE t0 WHERE ");
            sb.append("t0.ForcedQueued = ? AND ");
            sb.append("t0.ConnectionId IS NULL AND ");
            sb.append("t0.PartnerOID = ? ");
            // Each filter item adds its own EXISTS subquery with alias cd0, cd1 and so on, so a
            // row must match every item by name and value.
            int filterCount = 0;
            for (ProductionQueueFilter.QueueFilterItem filterItem : productionQueueFilter.getFilterItems()) {
                sb.append("AND EXISTS (SELECT '1' FROM CUSTOMDATA cd").append(filterCount).append(" WHERE cd").append(filterCount).append(".NAME = ?").append(" AND cd").append(filterCount);
                sb.append(filterItem.isWildcard() ? ".DATAVALUE LIKE ?" : ".DATAVALUE = ?");
                sb.append(" AND cd").append(filterCount).append(".MESSAGEOID = t0.MESSAGEOID) ");
                filterCount++;
            }
            sb.append(" ORDER BY t0.QueueTime ASC, t0.MessageOID ASC");

            if (logger.isDebugEnabled()) {
                logger.debug("Searching for queued messages with following SQL: " + sb.toString());
            }

            conn = PersistenceUtil.getConnection(em);
            stmt = conn.prepareStatement(sb.toString());
            // Parameter order must follow the SQL text: 1 is the forced flag, 2 is the party, then
            // one name and value pair per item. For example, two items use parameters 3 to 6.
            stmt.setBoolean(1, productionQueueFilter.isForcedQueue());
            stmt.setLong(2, productionQueueFilter.getPartyOID());

            int paramCounter = 3;
            for (ProductionQueueFilter.QueueFilterItem filterItem : productionQueueFilter.getFilterItems()) {
                // Wildcard values go through StringUtil.wildcardEscape for the database vendor
                // before binding to LIKE; plain values are bound as given.
                final String filterValue = filterItem.isWildcard() ? StringUtil.wildcardEscape(filterItem.getValue(), '\\', dbVendor) : filterItem.getValue();
                stmt.setString(paramCounter++, filterItem.getName());
                stmt.setString(paramCounter++, filterValue);
            }
            results = stmt.executeQuery();
            // Only the first row is used, which is the oldest by the ORDER BY. em.find returns a
            // managed entity, so tagItem's changes are written.
            if (results.next()) {
                long queueItemOID = results.getLong(1);
                return em.find(ProductionQueuedItem.class, queueItemOID);
            }
        } catch (SQLException e) {
            // A SQL failure is logged and yields null, which tagMessageWithConnectionId reports as
            // -1.
            logger.error("Error finding queued messages with filter", e);
        } finally {
            DBUtil.close(results);
            DBUtil.close(stmt);
            DBUtil.close(conn);
        }
        return null;
    }

    /**
     * Increment counter for an item added to the queue.
     */
    private void incrementCounter(Long exchangePointOID) {
        Counter counter = queueCounters.get(exchangePointOID.toString());
        // Counters are built lazily. If the ExchangePoint row is missing, this add is not counted
        // and the build is tried again on the next add.
        if (counter == null) {
            counter = buildCounter(exchangePointOID);
            if (counter == null) {
                return;
            }
            queueCounters.put(exchangePointOID.toString(), counter);
        }
        counter.inc();
    }

    /**
     * Decrement counter for an item taken off of the queue.
     */
    private void decrementCounter(Long exchangePointOID) {
        Counter counter = queueCounters.get(exchangePointOID.toString());
        // With no counter for the key, the removal is not counted.
        if (counter != null) {
            counter.dec();
        }
    }

    /**
     * Build the counter for the production queue.
     *
     * @return the counter, or null if the exchange point does not exist
     */
    private Counter buildCounter(Long exchangePointOID) {
        ExchangePoint exchangePoint = PersistenceUtil.currentEntityManager().find(ExchangePoint.class, exchangePointOID);
        if (exchangePoint != null) {
            // The metric name combines METRIC_NAME, "QueuedProducerTask" and the exchange point's
            // friendly name.
            return Metrics.getInstance().counter(Metrics.getName(METRIC_NAME, new String[]{"QueuedProducerTask", exchangePoint.getFriendlyName()}));
        }
        return null;
    }
}
