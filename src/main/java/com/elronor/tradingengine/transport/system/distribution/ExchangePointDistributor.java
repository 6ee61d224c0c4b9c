package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointListenerRegistry;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.tradingengine.transport.system.exchangepointscheduler.ExchangePointScheduler;
import com.elronor.util.TuningParameters;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Exchange point distributor responsible for starting and stopping exchange points based on a distribution strategy.
 * <p>This implementation is based off the ClusterSingleton class.
 * <p>Start and stop events are added to a queue via listeners, and a separate processing thread processes the
 * queued events.
 */
public class ExchangePointDistributor extends ClusterSingleton implements IExchangePointDistributor {

    private static final Logger logger = Logger.getLogger(ExchangePointDistributor.class);
    private ExchangePointDistributorManager exchangePointDistributorManager;

    /**
     * Private constructor, disallowing object creation.
     */
    private ExchangePointDistributor() {
        // The manager is created here, but its processor runs only between start() and stop().
        exchangePointDistributorManager = new ExchangePointDistributorManager();
    }

    /**
     * Get an instance of this distributor.
     *
     * @return a ExchangePointDistributor instance.
     */
    public static IExchangePointDistributor getInstance() {
        // The instance comes from the ClusterSingleton registry keyed by this class. Callers only
        // see the interface.
        return (IExchangePointDistributor) ExchangePointDistributor.getInstance(ExchangePointDistributor.class);
    }

    /**
     * Supported node types.
     *
     * @return the CN, TE and TX node types
     */
    public static String[] getSupportedNodeTypes() {
        // A new array is returned on each call, so callers cannot change a shared copy.
        return new String[]{"CN", "TE", "TX"};
    }

    /**
     * Begin the lifecycle of the distributor, unless it is disabled by the tuning parameters.
     */
    public static void startup() {
        // The setting defaults to false. When true, the method returns before registering with
        // SingletonStarter.
        boolean isDisabled = TuningParameters.getInstance().getBoolean("exchangePointDistributor.disabled", false);
        if (isDisabled) {
            logger.warn("The ExchangePointDistributor is disabled");
            return;
        }
        SingletonStarter.getInstance().register(ExchangePointDistributor.class);

    }

    /**
     * Shutting down the Distributor.  The distributor will attempt to stop all exchange points it tracks.
     */
    public static void shutdown() {
        // The class is deregistered before stopping, and stop() is called whether or not startup()
        // registered it.
        SingletonStarter.getInstance().deregister(ExchangePointDistributor.class);
        ExchangePointDistributor.getInstance().stop();
    }

    /**
     * Start the run loop and initialize all the settings.
     */
    @Override
    public synchronized void start() {
        logger.info("Starting the ExchangePointDistributor");
        // Listeners are registered before the initial distribution, so changes made meanwhile are
        // queued. They are only handled once the processor starts at the end of this method.
        ClusterInfo.getInstance().registerListener(this);
        ExchangePointListenerRegistry.getInstance().addExchangePointListener(this);

        // Find all current exchange points and see what they're running on.
        StateManager.getInstance().rebuildState();

        // Stop consumers before attempting any start.
        ConsumerDistributor.getInstance().stopAll();

        // Start up the ubiquitous instances.
        UbiquitousDistributor.getInstance().startAll();

        // Now start the preferred consumers.
        ConsumerDistributor.getInstance().startPreferred();

        // Then start up any servers that are not running.
        ServerDistributor.getInstance().startAll();

        // Start the subsystems.
        SubsystemDistributor.getInstance().startAll();

        // Finally, start up any consumers that haven't been started by now.
        ConsumerDistributor.getInstance().startNonPreferred();

        //start listening for scheduling notifications after exchange points have been distributed
        ExchangePointScheduler.getInstance().addExchangePointNotification(this);

        // The processor starts last, so queued events run only after every distributor above has
        // finished its initial pass.
        exchangePointDistributorManager.startProcessor();
    }

    /**
     * Stop the run loop.
     */
    @Override
    public synchronized void stop() {
        // Stop processing events.
        exchangePointDistributorManager.stopProcessor();

        // Stop listening for more events.
        ExchangePointListenerRegistry.getInstance().removeExchangePointListener(this);
        // The processor is stopped first so that no queued event starts an exchange point while
        // StateManager stops everything.
        ClusterInfo.getInstance().deregisterListener(this);
        StateManager.getInstance().stopAll();
        ExchangePointScheduler.getInstance().removeExchangePointNotification(this);
    }

    /**
     * Process a change of state in the cluster.
     * <p>Adds the event to the processors queue.
     *
     * @param nodeId        The node that had its state changed.
     * @param previousState The old state of the node.
     * @param newState      The new state of the node.
     */
    public void membershipChange(NodeId nodeId, State previousState, State newState) {
        // States other than Started and Stopped are ignored.
        if (newState == State.Started) {
            nodeStarted(nodeId);
        } else if (newState == State.Stopped) {
            nodeStopped(nodeId);
        }
    }

    /**
     * Add an event for a node start.
     *
     * @param node node state that is starting
     */
    private void nodeStarted(NodeId node) {
        // Node events are queued for the processor thread rather than handled on the cluster
        // callback thread.
        exchangePointDistributorManager.addNotification(new ExchangePointDistributorManager.DistributorNotification(
                ExchangePointDistributorManager.DistributorNotification.Type.NODE_STARTED, node));
    }

    /**
     * Add an event for a node stop.
     *
     * @param node node state that is stopping
     */
    private void nodeStopped(NodeId node) {
        exchangePointDistributorManager.addNotification(new ExchangePointDistributorManager.DistributorNotification(
                ExchangePointDistributorManager.DistributorNotification.Type.NODE_STOPPED, node));
    }

    /**
     * Add an event for an exchange point save.
     *
     * @param exchangePointIds save notifications
     */
    @Override
    public void notifySaved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
        // The whole collection travels as one notification. The ids are not split into one event
        // each.
        exchangePointDistributorManager.addNotification(new ExchangePointDistributorManager.DistributorNotification(
                ExchangePointDistributorManager.DistributorNotification.Type.SAVE, exchangePointIds));
    }

    /**
     * Add an event for an exchange point remove.
     *
     * @param exchangePointIds remove notifications
     */
    @Override
    public void notifyRemoved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
        exchangePointDistributorManager.addNotification(new ExchangePointDistributorManager.DistributorNotification(
                ExchangePointDistributorManager.DistributorNotification.Type.REMOVE, exchangePointIds));
    }

    /**
     * Add an event for an exchange point schedule event.
     *
     * @param exchangePointId schedule events
     */
    @Override
    public void notifyScheduleTime(DataStoreIdentity<ExchangePoint> exchangePointId) {
        // The single id is wrapped in a list so that schedule events carry the same collection
        // form as SAVE and REMOVE.
        exchangePointDistributorManager.addNotification(
                new ExchangePointDistributorManager.DistributorNotification(
                        ExchangePointDistributorManager.DistributorNotification.Type.SCHEDULE,
                        Arrays.asList(new DataStoreIdentity[]{exchangePointId})));
    }
}
