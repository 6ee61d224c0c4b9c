package com.elronor.tradingengine.transport.system.consumption.active.activity;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.system.consumption.active.PollResultManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This is a cluster singleton which is started up through {@link SingletonStarter}.
 * This is a {@link MembershipListener} which monitors the cluster and
 * when nodes stop it will do the {@link #sweep()} to clean up the
 * persisted and in-memory consumption state that still refers to
 * trading engines which are no longer connected.
 */
public class ConsumptionActivitySweeper extends ClusterSingleton implements IConsumptionActivitySweeper, MembershipListener {
    private static final Logger logger = Logger.getLogger(ConsumptionActivitySweeper.class.getName());

    /**
     * Retrieves the singleton instance for this class.
     *
     * @return the singleton instance for this class.
     */
    public static IConsumptionActivitySweeper getInstance() {
        return (IConsumptionActivitySweeper) getInstance(ConsumptionActivitySweeper.class);
    }

    /**
     * Constructs a new ConsumptionActivitySweeper singleton listener object
     */
    protected ConsumptionActivitySweeper() {
        super();
    }

    /**
     * Registers the ConsumptionActivitySweeper singleton to be loaded by the
     * SingletonStarter on system start up.
     */
    public static void startup() {
        if (logger.isDebugEnabled()) {
            logger.debug("Registering ConsumptionActivitySweeper for automatic startup");
        }
        SingletonStarter.getInstance().register(ConsumptionActivitySweeper.class);
    }

    /**
     * Deregisters the ConsumptionActivitySweeper singleton.
     *
     * This method does gracefully shutdown the ConsumptionActivitySweeper as
     * well.
     */
    public static void shutdown() {
        if (logger.isDebugEnabled()) {
            logger.debug("De-Registering ConsumptionActivitySweeper for automatic startup");
        }

        // Deregister so the SingleStarter won't load us again
        SingletonStarter.getInstance().deregister(ConsumptionActivitySweeper.class);

        // Stop us if we're started
        getInstance().stop();
    }

    /**
     * Returns the node types this singleton may run on.
     *
     * @return the supported node types
     */
    public static String[] getSupportedNodeTypes() {
        return new String[] { "CN", "TE", "TX" };
    }

    /**
     * Starts the ConsumptionActivitySweeper singleton
     *
     * When this singleton is started it does the following:
     *
     * <ul>
     * <li>Registers this ConsumptionActivitySweeper instance to listen
     *     for a change in the cluster's membership
     * <li>Purges any ExchangePointUsers entries belonging to trading
     *     engines not connected to the local cluster.
     * </ul>
     */
    @Override
    public synchronized void start() {
        if (logger.isDebugEnabled()) {
            logger.debug("Started ConsumptionActivitySweeper ClusterSingleton");
        }

        // The listener is registered before the first sweep, so any node that stops after this
        // point causes another sweep.
        ClusterInfo.getInstance().registerListener(this);
        sweep();
    }

    /**
     * Stops this ConsumptionActivitySweeper by deregistering it as a
     * membership listener.
     */
    @Override
    public synchronized void stop() {
        // Only stops listening. Rows and poll state stay as they are until the next sweep.
        ClusterInfo.getInstance().deregisterListener(this);
    }

    /**
     * Called by the cluster management layer whenever a member's state
     * changes. Here it is used to listen for nodes going to the Stopped
     * state. We will sweep the data when that occurs.
     */
    public void membershipChange(NodeId node,
                                 State oldState,
                                 State newState) {
        // Only a move into Stopped triggers a sweep. Every other transition is ignored.
        if (newState == State.Stopped) {
            sweep();
        }
    }

    /**
     * Removes the consumption state of nodes which are no longer
     * connected to the cluster.
     */
    private void sweep() {
        // Get the active TEs; everything not belonging to them is removed
        ArrayList<NodeId> activeNodes =
            new ArrayList<NodeId>(ClusterInfo.getInstance().getConnectedNodes(
                new String[] {"TE"}));

        // we go from persisted state for the rest
        sweepExchangePointUsersTable(activeNodes);

        // ... and threads from the non-persisted state
        PollResultManager.getInstance().keep(activeNodes);
    }

    /**
     * This sweeps persisted data. All ExchangePointUsers rows whose node
     * is not among the given nodes are deleted in one statement. If no
     * nodes are given, the entire table is emptied.
     */
    private void sweepExchangePointUsersTable(final ArrayList<NodeId> nodesToKeep) {
        // Build the sweep String
        final StringBuilder stringBuilder = new StringBuilder("DELETE FROM ExchangePointUsers");

        // statement to insert the parameters
        if (!nodesToKeep.isEmpty()) {
            // With no active nodes the WHERE is left off and the delete empties the whole table.
            stringBuilder.append(" WHERE");
        }
        // Each kept node adds one placeholder, joined by AND, so a row survives only if it matches
        // some kept node. With two nodes: "DELETE FROM ExchangePointUsers WHERE FullNodeName <> ?
        // AND FullNodeName <> ?".
        for (int i = 0; i < nodesToKeep.size(); i++) {
            stringBuilder.append(" FullNodeName <> ?");
            if (i + 1 < nodesToKeep.size()) {
                stringBuilder.append(" AND");
            }
        }

        final String deleteString = stringBuilder.toString();

        if (logger.isDebugEnabled()) {
            logger.debug("Executing the following SQL: "  + deleteString);
        }

        Connection connection = null;
        PreparedStatement pStmt = null;
        try {
            final EntityManager entityManager = PersistenceUtil.currentEntityManager();
            connection = PersistenceUtil.getConnection(entityManager);

            // The placeholder count equals nodesToKeep.size(), so the binding loop below must walk
            // the list in the same order.
            pStmt = connection.prepareStatement(deleteString);

            // Insert the parameter values
            for (int i = 0; i < nodesToKeep.size(); i++) {
                // +1 because of 1-indexing...
                pStmt.setString(i + 1, nodesToKeep.get(i).getFullName());
            }

            int numRowsRemoved = pStmt.executeUpdate();

            // Commits the delete on this connection before it is closed.
            connection.commit();

            if (logger.isDebugEnabled()) {
                logger.debug(numRowsRemoved + " rows were deleted");
            }
        } catch (SQLException e) {
            // The error is only logged, so sweep() still goes on to trim the in-memory state.
            logger.error("Error while deleting ExchangePointUser", e);
        } finally {
            // The statement is closed before the connection it came from.
            GIDBUtil.close(pStmt);
            GIDBUtil.close(connection);
        }
    }
}
