package com.elronor.tradingengine.cluster.failover;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.system.consumption.throttle.PauseMessageConsumptionThrottleChecker;
import com.elronor.tradingengine.transport.system.production.ProducerCoordinator;
import com.elronor.util.TuningParameters;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.apache.openjpa.util.OptimisticException;

/**
 * When a node in the cluster is down, this class uses a token to coordinate
 * restarting the RestartInfos and FailoverableJobs left behind by nodes that
 * are not currently started.
 */
public class FailoverCoordinator implements MembershipListener {

	/** The logger instance for this class */
	private static final Logger logger = Logger.getLogger(FailoverCoordinator.class);

	/** The token used to get a lock on failover processing in the cluster */
	private static final String SYNCHRONIZATION_TOKEN = "FailoverCoordinator";

	/** The amount of time to sleep if the system is too busy */
	private static final long BUSY_WAIT_TIME = 5000;

	/**
	 * The collection of listeners that should be notified whenever the
	 * FailoverCoordinator is active
	 */
	private Collection<FailoverCoordinatorListener> listeners;

	/** The instance indicating if the coordinator is currently active */
	private volatile boolean isActive;

	/** The FailoverCoordinator singleton */
	private static FailoverCoordinator instance;

	/**
	 * Returns the coordinator that has been set up on startup.
	 * 
	 * @return FailoverCoordinator The FailoverCoordinator that has been set up
	 */
	protected static FailoverCoordinator getInstance() {
		// Null until startup() has run, so callers must check for null before use.
		return instance;
	}

	/**
	 * Triggers the FailoverCoordinator to be started up if it is not already
	 * running.
	 */
	public static synchronized void startup() {
		// startup() is synchronized on the class, so at most one instance is ever created; later
		// calls only log and keep the existing one.
		if (instance != null) {
			logger.warn("The FailoverCoordinator has already been started");
			return;
		}

		logger.info("Starting the FailoverCoordinator");
		instance = new FailoverCoordinator();
		logger.info("Done starting the FailoverCoordinator");
	}

	/** Indicates if the failover coordinator is turned off */
	private boolean disabled = false;

	/** Indicates that the FailoverCoordinator is too busy to process work */
	private boolean isBusy = false;

	/** Constructs a new FailoverCoordinator */
	private FailoverCoordinator() {
		isActive = false;
		ClusterInfo.getInstance().registerListener(this);

		// When set, failover processing is skipped entirely.
		disabled = TuningParameters.getInstance().getBoolean("failoverCoordinator.disabled", false);

		listeners = new LinkedList<FailoverCoordinatorListener>();
		// This is the only listener; it is told when each run of go() starts and finishes.
		listeners.add(ProducerCoordinator.getInstance());
	}

	public void membershipChange(NodeId nodeId, State previousState, State newState) {
		if (logger.isDebugEnabled()) {
			logger.debug("New State: " + newState + " Previous State: " + previousState);
		}

		// Only a move into Started, or from Started to Stopped, triggers failover; a Stopped state
		// reached from any other state is ignored.
		if (newState == State.Started) {
			nodeStarted(nodeId);
		} else if (newState == State.Stopped) {
			if (previousState == State.Started) {
				nodeStopped(nodeId);
			}
		}
	}

	/**
	 * This is a helper method for the membershipChange method. It makes sure that
	 * this method is only being triggered on the node that has just been started,
	 * and then starts the failoverCoordinator.
	 * 
	 * @param node An instance of NodeId indicating the name of the node that was
	 *            started.
	 */
	private synchronized void nodeStarted(NodeId node) {
		// Every member hears about each start, but only the node that just started runs failover
		// in response.
		if (node.equals(ClusterInfo.getInstance().getLocalNodeId())) {
			logger.info("Finished starting, invoking the FailoverCoordinator");
			go();
			logger.info("Failover restarts are complete");
		}
	}

	/**
	 * This is a helper method for the membershipChange method. If a TE node has
	 * just stopped, then the failoverCoordinator will be triggered to process
	 * orphaned work
	 * 
	 * @param node An instance of NodeId indicating the name of the node that was
	 *            stopped.
	 */
	private synchronized void nodeStopped(NodeId node) {
		// Only TE nodes stopping trigger failover here, although the queries treat both TE and TX
		// nodes as live owners of work.
		if (node.getType().equals("TE")) {
			logger.info("Node " + node.getName() + " stopped, invoking the FailoverCoordinator");
			go();
			logger.info("Failover restarts are complete");
		}
	}

	/**
	 * Wrapper method exterior objects can call to tell the FailoverCoordinator to
	 * initiate processing.
	 */
	public synchronized void giveOrphansHomes() {
		// Synchronized on this instance like nodeStarted and nodeStopped, so only one go() runs at
		// a time on a node and a trigger arriving mid-run waits for it.
		go();
	}

	/**
	 * This will notify all FailoverCoordinatorListeners that the FailoverCoordinator
	 * has started failing over jobs.
	 */
	public void notifyStarted() {
		Iterator<FailoverCoordinatorListener> listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext()) {
			FailoverCoordinatorListener listener = listenerIterator.next();
			listener.startedOn(ClusterInfo.getInstance().getLocalNodeId());
		}
	}

	/**
	 * This will notify all the FailoverCoordinatorListeners that the
	 * FailoverCoordinator has finished failing over jobs.
	 */
	public void notifyFinished() {
		Iterator<FailoverCoordinatorListener> listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext()) {
			FailoverCoordinatorListener listener = listenerIterator.next();
			listener.finishedOn(ClusterInfo.getInstance().getLocalNodeId());
		}
	}

	/**
	 * The method that actually performs the restarting of jobs. Each restart
	 * attempt is made while holding the cluster synchronization token, and
	 * attempts continue until nothing is left to restart.
	 */
	void go() {
		// When disabled, listeners are not notified and isActive stays false.
		if (disabled) {
			logger.warn("The FailoverCoordinator is disabled");
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Attempting to initiate failover");
		}

		boolean initiatedRestart;
		// Set before notifying so that listeners calling isActive() during startedOn see true.
		isActive = true;
		notifyStarted();

		// Reset so the first isBusy() check compares against not busy and logs a busy state
		// afresh.
		isBusy = false;
		do {
			// If the system has been too busy to pick up any work,
			// we do not want to immediately retry to grab work
			if (!isBusy()) {
				// attemptRestart restarts at most one item and returns false when neither query
				// finds anything or the failover of the item found fails.
				initiatedRestart = attemptRestart();
			} else {
				// Being busy counts as work remaining, so the loop keeps polling every
				// BUSY_WAIT_TIME (5 s) and ends only when an attempt finds nothing.
				initiatedRestart = true;
			}
		} while (initiatedRestart && !Thread.currentThread().isInterrupted());

		isActive = false;
		notifyFinished();

		if (logger.isDebugEnabled()) {
			logger.debug("There are no more items to failover");
		}
	}

	/**
	 * Returns a boolean indicating if the FailoverCoordinator should try to
	 * restart processes at the current moment
	 * 
	 * @return boolean Returns true if it looks like work is not currently able to
	 *         be restarted.
	 */
	private boolean isBusy() {
		// The previous value lets the info messages below be logged only when the state changes.
		boolean wasBusy = isBusy;

		if (SystemThrottle.getInstance().isSystemHalfMaxed()) {
			if (logger.isDebugEnabled()) {
				logger.debug(
					"System half maxed. Checking if only reason is the PauseMessageConsumptionThrottleChecker");
			}

			if (SystemThrottle.getInstance().isSystemMaxed()) {
				Map<String, String> engagedSystemThrottleCheckers =
					SystemThrottle.getInstance().getEngagedSystemThrottleCheckers();

				if (logger.isDebugEnabled()) {
					logger.debug("System maxed. Engaged throttlers: " + engagedSystemThrottleCheckers.size()
						+ ". Checkers: " + engagedSystemThrottleCheckers);
				}

				// A fully maxed system is still not busy if the one engaged checker is the
				// pause-consumption checker, e.g. {pause} is not busy but {pause, other} is; half
				// maxed but not maxed is always busy.
				isBusy = !(engagedSystemThrottleCheckers.size() == 1 && engagedSystemThrottleCheckers.containsKey(PauseMessageConsumptionThrottleChecker
					.getInstance().getType()));
			} else {
				isBusy = true;
			}
		} else {
			isBusy = false;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Failover Coordinator busy: " + isBusy);
		}

		if (isBusy) {
			if (!wasBusy) {
				logger.info("The system is currently too busy to restart failed work");
			}
			// Sleeping here, before returning true, keeps the loop in go() from spinning while
			// busy.
			pause(BUSY_WAIT_TIME);
		} else {
			if (wasBusy) {
				logger.info("Reinitiating the restart of failed work");
			}
		}

		return isBusy;
	}

	/**
	 * Simple method that returns a boolean indicating if the coordinator is
	 * currently trying to restart failed processes
	 */
	public boolean isActive() {
		return isActive;
	}

	/**
	 * Helper method designed to pause processing for the given length of time in
	 * milliseconds.
	 */
	private void pause(long waitTime) {
		try {
			Thread.sleep(waitTime);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * This method will take the synchronization token and keep track of whether
	 * or not any objects were restarted on failure.
	 */
	private boolean attemptRestart() {
		boolean initiatedRestart = false;
		// The cluster token is taken for each single restart, so nodes choosing and restarting
		// orphans do it one at a time and do not pick the same row together.
		TokenManager.getInstance().getToken(SYNCHRONIZATION_TOKEN);

		try {
			// RestartInfos take priority; a FailoverableJob is looked for only when no RestartInfo
			// is pending or its failover failed.
			initiatedRestart = restartRestartInfo();
			if (!initiatedRestart) {
				initiatedRestart = restartFailoverableJob();
			}
		} finally {
			// Returned in finally so a failing query or restart cannot keep the token from other
			// nodes.
			TokenManager.getInstance().returnToken(SYNCHRONIZATION_TOKEN);

			// Close the entity manager used for this attempt so it is not left
			// dangling.
			getEntityManager().close();
		}

		return initiatedRestart;
	}

	/**
	 * Fetches the next RestartInfo that should wake up and tells it to restart.
	 * If there are none currently pending, false is returned.
	 * 
	 * @return boolean Returns true if a restart was initiated. False,
	 *         otherwise.
	 */
	public boolean restartRestartInfo() {
		RestartInfo restartInfo = getNextRestartInfo();
		if (restartInfo != null) {
			return restart(restartInfo);
		}
		return false;
	}

	/**
	 * Fetches the next FailoverableJob in the system and tells it to restart. If
	 * there are no FailoverableJobs, then false is returned.
	 * 
	 * @return boolean Returns true if a restart was initiated. False,
	 *         otherwise.
	 */
	public boolean restartFailoverableJob() {
		FailoverableJob failoverableJob = getNextFailoverableJob();
		if (failoverableJob != null) {
			return restart(failoverableJob);
		}
		return false;
	}

	/**
	 * Gets the RestartInfo in the system by finding the first one whose
	 * {@link NodeId} is not currently in the list of started nodes.
	 * 
	 * @return RestartInfo A RestartInfo whose {@link NodeId} is not running. Null
	 *         if no RestartInfos were found that met the above criteria, or if no
	 *         nodes are started.
	 */
	private RestartInfo getNextRestartInfo() {
		// Get a list of all started nodes
		Set<NodeId> startedNodes =
			ClusterInfo.getInstance().getStartedNodes(new String[] { "TE", "TX" });

		// If no nodes are started, there is nothing to restart
		if (startedNodes.isEmpty()) {
			// Without this return the query would have no clauses and would match every row,
			// including work owned by live nodes.
			return null;
		}

		// For started nodes A and B the condition becomes fullNodeName <> A AND fullNodeName <> B.
		Iterator nodeIterator = startedNodes.iterator();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), RestartInfo.class);

		while (nodeIterator.hasNext()) {
			// Get the next fully qualified Name
			NodeId node = (NodeId) nodeIterator.next();
			String fullNodeName = node.getFullName();

			// Append a clause to the query that indicates to not get RestartInfos
			// with this node
			query.appendNE("fullNodeName", fullNodeName);

			// Append an AND if there are more entries
			if (nodeIterator.hasNext()) {
				query.appendAnd();
			}
		}

		// Lowest jpaId first, so every node picks the same next item.
		query.appendAscendingOrder("jpaId");
		return (RestartInfo) query.findFirst();
	}

	/**
	 * Gets the Failoverable job in the system by finding the first one whose
	 * {@link NodeId} is not currently in the list of started nodes, or whose
	 * node name is null
	 * 
	 * @return FailoverableJob A failoverableJob whose {@link NodeId} is not
	 *         running, or is null. Null if no FailoverableJobs were found that met
	 *         the above criteria, or if no nodes are started.
	 */
	private FailoverableJob getNextFailoverableJob() {
		Set<NodeId> startedNodes =
			ClusterInfo.getInstance().getStartedNodes(new String[] { "TE", "TX" });

		// With no started nodes, even jobs with a null node name are not picked up.
		if (startedNodes.isEmpty()) {
			return null;
		}

		// For each of the Started nodes, append NOT EQUALS for its full name
		// to the query
		Iterator startedNodesIterator = startedNodes.iterator();

		LegacyQuery query =
			PersistenceUtil.createLegacyQuery(getEntityManager(), FailoverableJob.class);

		// The block groups the AND chain so the null check below applies to the whole of it: (name
		// <> A AND name <> B) OR name IS NULL.
		query.appendBeginBlock();
		while (startedNodesIterator.hasNext()) {
			// Get the next fully qualified Name
			NodeId startedNode = (NodeId) startedNodesIterator.next();
			String fullNodeName = startedNode.getFullName();

			// Append a clause to the query that indicates to not get
			// FailoverJobs with this node
			query.appendNE("fullNodeName", fullNodeName);

			// Append an AND if there are more entries
			if (startedNodesIterator.hasNext()) {
				query.appendAnd();
			}
		}
		query.appendEndBlock();

		// Jobs without a node are picked up as well
		query.appendOr();
		query.appendIsNull("fullNodeName");

		// Order by jpaId
		query.appendAscendingOrder("jpaId");

		// Finally grab the first one
		return (FailoverableJob) query.findFirst();
	}

	/**
	 * Tells the RestartInfo to fail over. If an optimistic lock failure occurs,
	 * the cached copy is evicted and refreshed instead.
	 * 
	 * @param restartInfo
	 *            The RestartInfo to restart
	 * @return boolean False if the failover failed, so the item that would be
	 *         picked again does not keep go() looping.
	 */
	private boolean restart(RestartInfo restartInfo) {
		// Read before the try so the error messages in the catch blocks can name the item.
		Long restartId = restartInfo.getIdentity().getObjectId();
		logger.debug("Restarting RestartInfo with id " + restartId);

		try {
			getEntityManager().getTransaction().begin();
			restartInfo.failover();
			getEntityManager().getTransaction().commit();
		} catch (OptimisticException ove) {
			logger.error("OptimisticException while attempting restart of RestartInfo with id: "
				+ restartId, ove);

			// Update the values from the database, NOT save what is cached
			try {
				// Evicting first makes refresh() read the database row rather than the stale
				// cached copy.
				PersistenceUtil.evict(getEntityManager(), restartInfo);
				restartInfo.refresh();
			} catch (Exception e) {
				logger.warn("Error encountered while trying to refresh an outdated cached object");
			}
		} catch (Exception e) {
			logger.error("Error in attempting restart of RestartInfo with id: " + restartId, e);
			return false;
		} finally {
			// Any failure after begin() leaves the transaction open; rolling back keeps the next
			// begin() on this entity manager from failing.
			if (getEntityManager().getTransaction().isActive()) {
				getEntityManager().getTransaction().rollback();
			}
		}
		return true;
	}

	/**
	 * Tells the failoverable job to fail over within a transaction.
	 * 
	 * @param failoverableJob
	 *            A failoverable job object.
	 * @return boolean False if the failover failed.
	 */
	private boolean restart(FailoverableJob failoverableJob) {
		Long failoverId = failoverableJob.getIdentity().getObjectId();
		logger.debug("Restarting FailoverableJob with id " + failoverId);

		try {
			getEntityManager().getTransaction().begin();
			failoverableJob.failover();
			getEntityManager().getTransaction().commit();
		} catch (Exception e) {
			logger.error("Error in attempting restart of FailoverableJob with id: " + failoverId, e);
			return false;
		} finally {
			if (getEntityManager().getTransaction().isActive()) {
				getEntityManager().getTransaction().rollback();
			}
		}
		return true;
	}

	private EntityManager getEntityManager() {
		// All queries and transactions of one attempt go through this entity manager, and
		// attemptRestart closes it afterwards.
		return PersistenceUtil.currentEntityManager();
	}
}
