/*
 * Keeps, for each sequence id, an ordered in-memory map of sequence numbers that have been
 * allocated but not yet completed, mirrored by SequenceId rows in the database, and uses it to
 * release sequenced messages to production one at a time in number order. getNextSequenceNumber or
 * manualAddSequenceNumber add a number, isNextInSequence lets a caller proceed or marks its number
 * ready and arms a timeout, and sequenceCompleted drops a number and hands the next ready,
 * unreleased one to a release thread. The release thread waits for the message to reach the
 * QueuedProduction state, then picks a started TE node, asks ProducerCoordinator for permission
 * and sends InitiateProduction. The map of sequences is guarded by its own monitor, each per-id
 * map by itself, and the started flag by this object, with callers blocking in waitUntilStarted
 * until start() has loaded state from the database.
 */
package com.elronor.tradingengine.transport.system.production.sequencer;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.providers.jpa.CacheManager;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.system.production.ProducerCoordinator;
import com.elronor.tradingengine.transport.system.production.ProductionInfo;
import com.elronor.tradingengine.transport.system.production.clusterBusMessages.InitiateProduction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * The public methods read started without the lock as a fast path; only when it is false do they
 * fall into waitUntilStarted, which re-checks it under this object's monitor.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="IS2_INCONSISTENT_SYNC", justification="the boolean field is just a flag to check initialization")
public class SequenceCoordinator extends ClusterSingleton implements
		ISequenceCoordinator {
	/** Object used for Log4j. */
	private static final Logger logger = Logger
			.getLogger(SequenceCoordinator.class);

	/**
	 * Maps a sequence id to its ActiveSequence; each inner TreeMap is keyed by the decimal string
	 * of a sequence number and ordered numerically by getComparator, so its first entry is the
	 * lowest uncompleted number. This map is locked on itself, and each inner map is locked on
	 * itself.
	 */
	private final Map<String, ActiveSequence> activeSequences = new HashMap<String, ActiveSequence>();
	/**
	 * Read once in start; while true, completing the head number drops it but never releases the
	 * following message.
	 */
	private boolean isRunningUnitTests;
	private boolean started = false;
	/**
	 * Shared by every ActiveSequence's timeout scheduler, so all their threads are named from the
	 * same base with one running counter.
	 */
	private ThreadFactory timeoutThreadFactory;
	/**
	 * Cached pool that runs SequenceCoordinatorReleaseThread tasks; it is created in start and
	 * shut down in stop.
	 */
	private ExecutorService releaseThreadExecutor;

	/**
	 * Instances are obtained only through getInstance, which passes this class to the inherited
	 * getInstance(Class).
	 */
	private SequenceCoordinator() {
		// Use static method to get instance
	}

	/**
	 * Returns the singleton instance of this class.
	 * 
	 * @return the singleton instance of this class.
	 */
	public static ISequenceCoordinator getInstance() {
		return (ISequenceCoordinator) getInstance(SequenceCoordinator.class);
	}

	/**
	 * Method to return an array of supported node types this singleton is
	 * allowed to run on
	 * 
	 * @return the array of supported node types
	 */
	public static String[] getSupportedNodeTypes() {
		// Node type codes used as they stand; the coordinator may only run on nodes of these
		// types.
		return new String[] { "CN", "TE", "TX" };
	}

	/**
	 * Registers this singleton class for startup capability
	 */
	public static void startup() {
		if (logger.isDebugEnabled())
			logger.debug("Registering SequenceCoordinator for automatic startup");
		SingletonStarter.getInstance().register(SequenceCoordinator.class);
	}

	/**
	 * Deregisters this singleton class for startup capability
	 */
	public static void shutdown() {
		if (logger.isDebugEnabled())
			logger.debug("Deregistering SequenceCoordinator for automatic startup");
		SingletonStarter.getInstance().deregister(SequenceCoordinator.class);
	}

	/**
	 * Method to start the coordinator
	 */
	@Override
	public synchronized void start() {
		// Repeated start calls are ignored until stop clears the flag.
		if (started)
			return;

		if (logger.isDebugEnabled())
			logger.debug("SequenceCoordinator starting");

		// Boolean.getBoolean is true only when the system property exists and equals "true",
		// ignoring case; otherwise releases are enabled.
		isRunningUnitTests = Boolean.getBoolean("dalrolia.runningJUnit");

		// Both factories must exist before loadActiveSequences, because every ActiveSequence built
		// there takes timeoutThreadFactory for its scheduler.
		timeoutThreadFactory = new EventedThreadFactory(
				"SequenceCoordinator Timeout");
		releaseThreadExecutor = Executors.newCachedThreadPool(new EventedThreadFactory(
				"SequenceCoordinatorReleaseThread"));

		// Rebuilds the in-memory maps from uncompleted database rows, so a node that takes over
		// the singleton continues the sequences already in progress.
		loadActiveSequences();

		started = true;

		// Wakes every thread blocked in waitUntilStarted; this method is synchronized, so started
		// is already true when they re-acquire the monitor.
		this.notifyAll();

		if (logger.isDebugEnabled())
			logger.debug("SequenceCoordinator startup complete");
	}

	/**
	 * Method to stop the coordinator
	 */
	@Override
	public synchronized void stop() {
		if (!started)
			return;

		// Stops new release tasks from being accepted; shutdown does not wait for tasks that are
		// already running.
		releaseThreadExecutor.shutdown();
		synchronized (activeSequences) {
			// Shuts down each sequence's timeout scheduler; with ScheduledThreadPoolExecutor
			// defaults, delayed timeouts already scheduled still run after shutdown.
			for (ActiveSequence activeSequence : activeSequences.values())
				activeSequence.timeOutMonitor.shutdown();
		}

		if (logger.isDebugEnabled())
			logger.debug("SequenceCoordinator stopped");
		// After this, a later start reloads everything and builds new executors and ActiveSequence
		// objects.
		started = false;
	}

	@Override
	public long getNextSequenceNumber(String sequenceId, long messageOID) {
		if (!started)
			waitUntilStarted();

		// getSequence creates an empty tracked sequence if the id is new, so allocation never
		// fails for an unknown id.
		TreeMap<String, SequenceId> sequence = getSequence(sequenceId);
		long nextSeqNumber;
		// Locking the per-id map serialises allocation on this node, so two callers cannot read
		// the same largest number and both persist largest+1.
		synchronized (sequence) {
			// The largest number comes from the database, not the map, so completed numbers no
			// longer held in memory still count. Example: rows 1 to 5 exist with 1 to 4 completed
			// and the map holds only 5; the next number is 6. With no rows the query gives -1 and
			// numbering starts at 1.
			long largestSeqNumber = getLargestSequenceNumber(sequenceId);
			nextSeqNumber = (largestSeqNumber == -1) ? 1 : largestSeqNumber + 1;

			SequenceId newSeqId = new SequenceId(sequenceId, nextSeqNumber,
					messageOID);

			EntityManager em = PersistenceUtil.currentEntityManager();
			// The row is committed before the map is updated; if persist or commit throws, the
			// exception propagates and the map is left unchanged.
			em.getTransaction().begin();
			em.persist(newSeqId);
			em.getTransaction().commit();

			// The map holds the object returned by createCopy, not the persisted entity, and the
			// released and ready flags are later set on that object.
			sequence.put(Long.toString(nextSeqNumber), newSeqId.createCopy());

			if (logger.isDebugEnabled())
				logger.debug("Allocated new Sequence number for ID: "
						+ sequenceId + " Number: " + nextSeqNumber);
		}
		return nextSeqNumber;
	}

	/**
	 * Unlike getNextSequenceNumber, the caller chooses the number, so a clash with an existing row
	 * is possible and is reported as DuplicateSequenceIdException.
	 */
	@Override
	public boolean manualAddSequenceNumber(String sequenceId,
			long sequenceNumber, long messageOID)
			throws DuplicateSequenceIdException {
		if (!started)
			waitUntilStarted();

		TreeMap<String, SequenceId> sequence = getSequence(sequenceId);
		synchronized (sequence) {
			if (logger.isDebugEnabled())
				logger.debug("Manually adding Sequence number for ID: "
						+ sequenceId + " Number: " + sequenceNumber);

			SequenceId newSeqId = new SequenceId(sequenceId, sequenceNumber,
					messageOID);

			EntityManager em = PersistenceUtil.currentEntityManager();
			try {
				em.getTransaction().begin();
				em.persist(newSeqId);
				// Flushing inside the try makes the insert happen before commit, so a duplicate
				// key surfaces here as EntityExistsException; the map is only updated after a
				// successful commit.
				em.flush();
				em.getTransaction().commit();
				sequence.put(Long.toString(sequenceNumber), newSeqId
						.createCopy());
			} catch (EntityExistsException e) {
				// A failed persist or flush may leave the transaction active, so it is rolled back
				// only when still active.
				if (em.getTransaction().isActive())
					em.getTransaction().rollback();
				throw new DuplicateSequenceIdException(
						"A duplicate sequence ID and number has been received.  Sequence ID: "
								+ sequenceId + " Sequence Number: "
								+ sequenceNumber);
			}
		}

		// Always true when it returns; failure is signalled only by the exception.
		return true;
	}

	@Override
	public boolean manualDeleteSequenceNumber(String sequenceId,
			long sequenceNumber) {
		if (!started)
			waitUntilStarted();

		// getSequence creates an empty entry for an unknown id, so the null check below does not
		// end the call for new ids.
		TreeMap<String, SequenceId> sequence = getSequence(sequenceId);
		if (sequence == null)
			return false;

		synchronized (sequence) {
			if (logger.isDebugEnabled())
				logger.debug("Manually deleting Sequence number for ID: "
						+ sequenceId + " Number: " + sequenceNumber);

			EntityManager em = PersistenceUtil.currentEntityManager();
			TypedQuery<SequenceId> query = em.createNamedQuery(
					"DeleteSequenceId", SequenceId.class);
			query.setParameter("sequenceId", sequenceId);
			query.setParameter("sequenceNumber", sequenceNumber);

			try {
				em.getTransaction().begin();
				// Bulk delete through a named query; the row count is only logged, and zero rows
				// is not an error.
				int rowsDeleted = query.executeUpdate();
				em.getTransaction().commit();

				if (logger.isDebugEnabled())
					logger.debug("Deleted " + rowsDeleted
							+ " rows from the sequenceId table");
			} catch (PersistenceException pe) {
				logger.error("Could not delete active sequenceId: "
						+ sequenceId + " sequence number: " + sequenceNumber,
						pe);
				if (em.getTransaction().isActive())
					em.getTransaction().rollback();
			}

			// The number is removed from memory whatever the database outcome, and the method
			// returns true on every path that reaches the end.
			SequenceId seqId = sequence.remove(Long.toString(sequenceNumber));
			if (seqId == null)
				logger.error("Could not find active sequenceId: " + sequenceId
						+ " to delete sequence number: " + sequenceNumber);
		}
		return true;
	}

	@Override
	public boolean sequenceCompleted(String sequenceId, long sequenceNumber) {
		// Delegates with timedOut false, so no timeout event is published when the next message is
		// released.
		return sequenceCompleted(sequenceId, sequenceNumber, false);
	}
	
	@Override
	public long sequenceCompleted(String sequenceId, long sequenceNumber, String newSequenceId, long messageOID) {
		// The new sequence number is allocated before the old one is completed; the boolean result
		// of completing the old number is discarded and only the new number is returned.
		long newSequenceNumber = getNextSequenceNumber(newSequenceId, messageOID);
		sequenceCompleted(sequenceId, sequenceNumber, false);
		return newSequenceNumber;
	}

	@Override
	public boolean sequenceCompleted(String sequenceId, long sequenceNumber,
			boolean timedOut) {
		if (!started)
			waitUntilStarted();

		if (logger.isDebugEnabled())
			logger.debug("Sequence number completed for ID: " + sequenceId
					+ " Number: " + sequenceNumber);

		// An id with no ActiveSequence is not created here, so nothing is removed or written and
		// false is returned.
		ActiveSequence activeSequence = getActiveSequence(sequenceId);
		if (activeSequence == null) {
			logger.error("Could not find active sequenceId: " + sequenceId
					+ " to mark sequence number: " + sequenceNumber
					+ " completed");
			return false;
		}

		TreeMap<String, SequenceId> sequence = activeSequence.getSequence();
		SequenceId seqId;
		synchronized (sequence) {
			if (sequence.isEmpty()) {
				logger.error("Could not find active sequenceId: " + sequenceId
						+ " to mark sequence number: " + sequenceNumber
						+ " completed");
				return false;
			}
			
			// Because of the numeric comparator, the first entry is the lowest tracked number, the
			// one normally expected to complete next.
			Map.Entry<String, SequenceId> entry = sequence.firstEntry();
			seqId = entry.getValue();
			if (seqId.getSequenceNumber() != sequenceNumber) {
				// the completed number is not the first tracked one, either
				// because something has been manually removed or because this
				// node was failed over while it was still responsible for
				// producing the messages.
				if (logger.isDebugEnabled()) {
					logger.debug("Received an out of order sequenceId: "
						+ sequenceId + " to mark sequence number: " + sequenceNumber + " completed");
				}
				// ceilingEntry gives the smallest key not below the given number, and the equality
				// check below keeps only an exact match. Example: map {3,5,7}; completing 5 finds
				// 5 and removes it, while completing 6 finds 7 and returns false.
				entry = sequence.ceilingEntry(Long.toString(sequenceNumber));
				if (entry != null) {
					seqId = entry.getValue();
					if (seqId == null || seqId.getSequenceNumber() != sequenceNumber) {
						logger.error("Could not find active sequenceId: " + sequenceId
								+ " to mark sequence number: " + sequenceNumber
								+ " completed");
						return false;
					}
					sequence.remove(Long.toString(seqId.getSequenceNumber()));

					// search for sequence Id for next sequence number to 
					// see if it can be marked as released
					SequenceId nextSequenceNum = sequence.get(Long.toString(seqId.getSequenceNumber()+1));
					// A message is released only after its consumer reported it ready through
					// isNextInSequence. The released flag is set under the sequence lock before
					// the task is queued, so a later completion or timeout cannot release it
					// again.
					if (nextSequenceNum != null && !nextSequenceNum.isReleased() && nextSequenceNum.isMessageReady()) {
						if (timedOut) {
							if (logger.isDebugEnabled())
								logger.debug("Sequence Timeout1: SequenceID: " + nextSequenceNum.getSequenceId()
										+ " Sequence Number: " + nextSequenceNum.getSequenceNumber() + " MessageOID: "
										+ nextSequenceNum.getMessageOID());
							Event.publish(EventType.Messaging_Sequencing_Timeout, 
									Long.toString(nextSequenceNum.getMessageOID()));
						}
						nextSequenceNum.setReleased(true);
						releaseThreadExecutor.execute(new SequenceCoordinatorReleaseThread(nextSequenceNum.getMessageOID(),
					    		false));
					}
				}
			} else {
				// The completed number is the head, so it is simply removed and the new head
				// becomes the candidate for release.
				sequence.pollFirstEntry();

				// While the dalrolia.runningJUnit property is set, the head is dropped but nothing is
				// ever released.
				if (!sequence.isEmpty() && !isRunningUnitTests) {
					Map.Entry<String, SequenceId> firstEntry = sequence
							.firstEntry();
					SequenceId nextSeqMsg = firstEntry.getValue();

					if (timedOut) {
						if (logger.isDebugEnabled())
							logger.debug("Sequence Timeout2: SequenceID: "
									+ nextSeqMsg.getSequenceId()
									+ " Sequence Number: "
									+ nextSeqMsg.getSequenceNumber()
									+ " Message OID: "
									+ nextSeqMsg.getMessageOID());
						// The timeout event carries the OID of the message being released in place
						// of the one that timed out.
						Event.publish(EventType.Messaging_Sequencing_Timeout,
								Long.toString(nextSeqMsg.getMessageOID()));
					}

					if (logger.isDebugEnabled())
						logger.debug("Considered SequenceId: "
								+ nextSeqMsg.getSequenceId()
								+ " SequenceNumber: "
								+ nextSeqMsg.getSequenceNumber()
								+ " MessageOID: " + nextSeqMsg.getMessageOID()
								+ " IsReleased: " + nextSeqMsg.isReleased()
								+ " IsMessageReady: "
								+ nextSeqMsg.isMessageReady());

					if (!nextSeqMsg.isReleased() && nextSeqMsg.isMessageReady()) {
						if (logger.isDebugEnabled()) 
							logger.debug("Considered SequenceId: "
									+ nextSeqMsg.getSequenceId()
									+ " SequenceNumber: "
									+ nextSeqMsg.getSequenceNumber() + " marked as released.");
						nextSeqMsg.setReleased(true);

						// launch a thread to release the next message
						releaseThreadExecutor.execute(new SequenceCoordinatorReleaseThread(nextSeqMsg.getMessageOID(),
						    		false));
					}
				}
			}
		}

		// mark the sequence number completed so we don't see it when we
		// reload from the db
		EntityManager em = PersistenceUtil.currentEntityManager();
		// The database update runs outside the sequence lock and targets the number passed in,
		// including numbers removed through the out-of-order branch.
		TypedQuery<SequenceId> query = em.createNamedQuery("GetSequenceId",
				SequenceId.class);
		query.setParameter("sequenceId", sequenceId);
		query.setParameter("sequenceNumber", sequenceNumber);
		try {
			//query the db to ensure the hibernate session refreshes the contents of the entity
			seqId = query.getSingleResult();
			
			em.getTransaction().begin();
			// The entity came from the query and is managed by this EntityManager, so changing the
			// flag inside the transaction writes it on commit.
			seqId.setCompleted(true);
			em.getTransaction().commit();

			return true;
		} catch (PersistenceException pe) {
			logger.error("Could not find active sequenceId: " + sequenceId
					+ " to mark sequence number: " + sequenceNumber
					+ " completed", pe);
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();

			return false;
		}
	}

	/**
	 * True means the caller may process this number now; false means it must wait, and in that
	 * case the number is marked ready and a timeout is armed.
	 */
	@Override
	public boolean isNextInSequence(String sequenceId, long sequenceNumber,
			boolean isResendOrRetry, long timeout) {
		if (!started)
			waitUntilStarted();

		if (logger.isDebugEnabled())
			logger.debug("IsNextInSequence, SequenceId: " + sequenceId
					+ " SequenceNumber: " + sequenceNumber + " resend: "
					+ isResendOrRetry + " timeout: " + timeout);

		boolean isNext;

		ActiveSequence activeSequence = getActiveSequence(sequenceId);
		if (activeSequence != null) {
			TreeMap<String, SequenceId> sequence = activeSequence.getSequence();
			synchronized (sequence) {
				if (!sequence.isEmpty()) {
					SequenceId next = sequence.firstEntry().getValue();
					// a number below the first tracked one has already been
					// passed and is deemed in sequence
					isNext = (!next.isReleased() || isResendOrRetry)
							&& next.getSequenceNumber() == sequenceNumber
							|| sequenceNumber < next.getSequenceNumber();
					if (!isNext) {
						// this should never be null, if it is lets just process
						// the message
						// no reason an exception should be thrown.
						next = sequence.get(Long.toString(sequenceNumber));
						if (next == null) {
							isNext = true;
							SequenceId seqId = getSequenceId(sequenceId, sequenceNumber);
							if (seqId != null) {
								if (logger.isDebugEnabled())
									logger.debug("Out of Sequence Received1: SequenceID: "
											+ sequenceId
											+ " Sequence Number: "
											+ sequenceNumber
											+ " MessageOID: "
											+ seqId.getMessageOID());
								Event.publish(EventType.Messaging_Sequencing_OutOfSequence,
										Long.toString(seqId.getMessageOID()));
							} else {
								logger.warn("Out of Sequence Received1: Could not find SequenceId object for sequenceId: "
										+ sequenceId
										+ " and sequence number: "
										+ sequenceNumber
										+ ". Unable to publish event");
							}
						} else if (!next.isMessageReady()) {
							// set next ready to true
							next.setMessageReady(true);
							if (logger.isDebugEnabled())
								logger.debug("Starting a timer for Sequence Id: "
										+ sequenceId
										+ " Sequence Number: "
										+ sequenceNumber
										+ " Timeout: "
										+ timeout);
							// The job runs after timeout milliseconds on this sequence's single
							// scheduler thread and may force the preceding number to complete.
							activeSequence.scheduleTimeOut(
									new SequenceTimeoutJob(sequenceId,
											sequenceNumber), timeout);
						}
					} else {
						// Records that the head's consumer has arrived; nothing is marked when the
						// number is below the head.
						if (next.getSequenceNumber() == sequenceNumber)
							next.setMessageReady(true);
					}
				} else {
					// if we're not currently tracking the sequence id, then we
					// have gotten out of sequence
					// let's find the sequence id object and publish the correct
					// message and event.
					SequenceId seqId = getSequenceId(sequenceId, sequenceNumber);
					if (seqId != null) {
						if (logger.isDebugEnabled())
							logger.debug("Out of Sequence Received2: SequenceID: "
									+ sequenceId
									+ " Sequence Number: "
									+ sequenceNumber
									+ " MessageOID: "
									+ seqId.getMessageOID());
						Event.publish(
								EventType.Messaging_Sequencing_OutOfSequence,
								Long.toString(seqId.getMessageOID()));
					} else {
						logger.warn("Out of Sequence Received2: Could not find SequenceId object for sequenceId: "
								+ sequenceId
								+ " and sequence number: "
								+ sequenceNumber
								+ ". Unable to publish event");
					}
					isNext = true;
				}
			}

		} else {
			if (logger.isDebugEnabled())
				logger.debug("No managed sequence numbers for this sequence id");

			// An id with no tracked sequence is never blocked.
			isNext = true;
		}

		if (logger.isDebugEnabled())
			logger.debug("IsNextInSequence for Sequence Id: " + sequenceId
					+ " Sequence Number: " + sequenceNumber
					+ " Is Resend Or Retry: " + isResendOrRetry
					+ " returning: " + isNext);

		return isNext;
	}

	@Override
	public long getNextMessageOidInSequence(String sequenceId) {
		if (!started)
			waitUntilStarted();

		// Stays -1 when the id is not tracked or its map is empty.
		long nextMsgOID = -1;

		ActiveSequence activeSequence = getActiveSequence(sequenceId);
		if (activeSequence != null) {
			TreeMap<String, SequenceId> sequence = activeSequence.getSequence();
			synchronized (sequence) {
				if (!sequence.isEmpty())
					nextMsgOID = sequence.firstEntry().getValue()
							.getMessageOID();
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("GetNextMessageOidInSequence for Sequence Id: "
					+ sequenceId + " returning: " + nextMsgOID);

		return nextMsgOID;
	}

	@Override
	public TreeSet<SequenceId> getSequenceIdListClone(String sequenceId) {
		// Does not wait for startup, and returns null for an id that is not tracked.
		ActiveSequence activeSequence = getActiveSequence(sequenceId);
		if (activeSequence != null) {
			TreeMap<String, SequenceId> sequence = activeSequence.getSequence();
			synchronized (sequence) {
				// The set is ordered by sequence number; since map keys are unique numbers, no
				// entry is lost to comparator equality.
				TreeSet<SequenceId> copy = new TreeSet<SequenceId>(
						getTreeSetComparator());
				for (Map.Entry<String, SequenceId> entry : sequence.entrySet())
					copy.add(entry.getValue().createCopy());

				return copy;
			}
		}

		return null;
	}

	/**
	 * Re-queues the release of a tracked number that was already released, passing true so the
	 * release thread keeps the ProductionInfo owner unchanged; it returns false when the number is
	 * not tracked or not yet released, and it does not wait for startup.
	 */
	@Override
	public boolean failoverSequencedMessage(String sequenceId,
			long sequenceNumber) {
		if (logger.isDebugEnabled())
			logger.debug("Message Failover occurred.  Attempting to clear released flag for message with sequence id: "
					+ sequenceId + " sequence number: " + sequenceNumber);

		ActiveSequence activeSequence = getActiveSequence(sequenceId);
		if (activeSequence != null) {
			TreeMap<String, SequenceId> sequence = activeSequence.getSequence();
			synchronized (sequence) {
				Map.Entry<String, SequenceId> entry = sequence
						.ceilingEntry(Long.toString(sequenceNumber));
				if (entry != null
						&& entry.getValue().getSequenceNumber() == sequenceNumber) {
					SequenceId seqId = entry.getValue();
					if (seqId.isReleased()) {
						if (logger.isDebugEnabled())
							logger.debug("Message Failover occurred.  Re-Releasing message with sequence id: "
									+ sequenceId
									+ " sequence number: "
									+ sequenceNumber);

						// re-release the message
						releaseThreadExecutor.execute(new SequenceCoordinatorReleaseThread(seqId.getMessageOID(),
					    		true));

						return true;
					}
				}
				
				return false;
			}
		} else {
			return false;
		}
	}

	private void loadActiveSequences() {
		synchronized (activeSequences) {
			// Clearing first means a start after stop drops every sequence object from the
			// previous run before the database is read again.
			activeSequences.clear();

			List<String> activeIds = getActiveSequenceIds();
			for (String activeId : activeIds) {
				if (logger.isDebugEnabled())
					logger.debug("Found active sequence id: " + activeId);

				List<SequenceId> activeSeq = getActiveSequencesForId(activeId);
				// Each id gets a fresh ActiveSequence, and with it its own timeout scheduler; the
				// TreeMap orders entries numerically whatever order the query returns.
				TreeMap<String, SequenceId> activeSequenceClone = new TreeMap<String, SequenceId>(
						getComparator());
				for (SequenceId activeSequence : activeSeq) {
					if (logger.isDebugEnabled())
						logger.debug("Found Active Sequence: " + activeSequence);

					activeSequenceClone.put(Long.toString(activeSequence
							.getSequenceNumber()), activeSequence
							.createCopy());
				}

				activeSequences.put(activeId, new ActiveSequence(
						activeSequenceClone, timeoutThreadFactory));
			}
		}
	}

	private List<String> getActiveSequenceIds() {
		TypedQuery<String> query = PersistenceUtil.currentEntityManager()
				.createNamedQuery("FindActiveSequenceIds", String.class);
		// Only ids that still have an uncompleted row are loaded.
		query.setParameter("isCompleted", false);
		return query.getResultList();
	}

	private List<SequenceId> getActiveSequencesForId(String id) {
		TypedQuery<SequenceId> query = PersistenceUtil
				.currentEntityManager().createNamedQuery(
						"GetActiveOrderedSequence", SequenceId.class);
		query.setParameter("sequenceId", id);
		query.setParameter("isCompleted", false);
		return query.getResultList();
	}

	private long getLargestSequenceNumber(String sequenceId) {
		TypedQuery<SequenceId> query = PersistenceUtil.currentEntityManager()
				.createNamedQuery("GetLargestSequenceNumber", SequenceId.class);
		query.setParameter("sequenceId", sequenceId);
		// Only the first row is read, so the result is the largest number only as far as the named
		// query's ordering provides it; -1 means the id has no rows.
		query.setMaxResults(1);

		List<SequenceId> results = query.getResultList();

		return (results.isEmpty()) ? -1 : results.get(0).getSequenceNumber();
	}

	/**
	 * Returns null instead of throwing on any persistence failure, including no row or more than
	 * one row, and logs a warning.
	 */
	private SequenceId getSequenceId(String sequenceId, long sequenceNumber) {
		try {
			if (logger.isDebugEnabled())
				logger.debug("Query for SequenceId: " + sequenceId
						+ " SequenceNumber: " + sequenceNumber);

			EntityManager em = PersistenceUtil.currentEntityManager();
			TypedQuery<SequenceId> query = em.createNamedQuery("GetSequenceId",
					SequenceId.class);
			query.setParameter("sequenceId", sequenceId);
			query.setParameter("sequenceNumber", sequenceNumber);

			return query.getSingleResult();
		} catch (PersistenceException e) {
			logger.warn("Exception getting SequenceId: " + sequenceId
					+ " SequenceNumber: " + sequenceNumber, e);
			return null;
		}
	}

	private ActiveSequence getActiveSequence(String sequenceId) {
		synchronized (activeSequences) {
			// The read is locked because HashMap gives no guarantees under concurrent structural
			// changes by getSequence or loadActiveSequences.
			return activeSequences.get(sequenceId);
		}
	}

	/**
	 * Double-checked creation: the second lookup runs while holding the lock on activeSequences,
	 * so two callers racing on a new id share one ActiveSequence. The nested lock in
	 * getActiveSequence is the same reentrant monitor.
	 */
	private TreeMap<String, SequenceId> getSequence(String sequenceId) {
		ActiveSequence sequence = getActiveSequence(sequenceId);
		if (sequence == null) {
			synchronized (activeSequences) {
				sequence = getActiveSequence(sequenceId);
				if (sequence == null) {
					if (logger.isDebugEnabled())
						logger
								.debug("Creating a new sequence list for id: "
										+ sequenceId);

					sequence = new ActiveSequence(
							new TreeMap<String, SequenceId>(getComparator()),
							timeoutThreadFactory);
					activeSequences.put(sequenceId, sequence);
				}
			}
		}

		return sequence.getSequence();
	}

	private synchronized void waitUntilStarted() {
		// The loop guards against spurious wakeups; an interrupt is swallowed, its status is
		// cleared and the thread keeps waiting.
		while (!started) {
			try {
				if (logger.isDebugEnabled())
					logger
							.debug("SequenceCoordinator has not completed starting, waiting until receive started notification");
				this.wait();
				if (logger.isDebugEnabled())
					logger
							.debug("Notified that SequenceCoordinator has completed started.");
			} catch (InterruptedException e) {
				// do nothing same as loop
			}
		}
	}

	private Comparator<String> getComparator() {
		return new Comparator<String>() {
			public int compare(String o1, String o2) {
				// Orders keys as numbers, not text: as strings "10" sorts before "9", numerically
				// 9 comes before 10. Long.valueOf would throw on a non-numeric key, but every key
				// here is produced by Long.toString.
				return Long.valueOf(o1).compareTo(Long.valueOf(o2));
			}
		};
	}

	private Comparator<SequenceId> getTreeSetComparator() {
		return new SequenceIdsComparator();
	}

	/**
	 * Serializable, so the TreeSet returned by getSequenceIdListClone can be serialized together
	 * with its comparator.
	 */
	static private class SequenceIdsComparator implements Serializable,
			Comparator<SequenceId> {
		public int compare(SequenceId o1, SequenceId o2) {
			return Long.valueOf(o1.getSequenceNumber()).compareTo(
					Long.valueOf(o2.getSequenceNumber()));
		}
	}

	static private class EventedThreadFactory implements ThreadFactory {
		private int threadCount = 0;
		private String threadName;

		private EventedThreadFactory(String threadName) {
			this.threadName = threadName;
		}

		@Override
		public Thread newThread(Runnable r) {
			threadCount++;
			// Threads are named base-1, base-2 and so on, counting per factory instance.
			return new EventedThread(r, threadName + "-" + threadCount);
		}
	}

	/**
	 * Pairs a sequence's map with a single-thread scheduler, so the timeouts of one id run one at
	 * a time.
	 */
	static private class ActiveSequence {
		TreeMap<String, SequenceId> sequence;
		ScheduledThreadPoolExecutor timeOutMonitor;

		protected ActiveSequence(TreeMap<String, SequenceId> sequence,
				ThreadFactory threadFactory) {
			this.sequence = sequence;
			this.timeOutMonitor = new ScheduledThreadPoolExecutor(1,
					threadFactory);
		}

		protected TreeMap<String, SequenceId> getSequence() {
			return sequence;
		}

		/**
		 * The delay is in milliseconds; ScheduledThreadPoolExecutor runs a zero or negative delay
		 * as soon as possible.
		 */
		protected void scheduleTimeOut(Runnable timeOutJob, long delay) {
			timeOutMonitor.schedule(timeOutJob, delay, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Runs when a number reported as ready is still waiting. It finds the nearest lower tracked
	 * number and, if that one is neither ready nor released, completes it as timed out so the
	 * queue can advance.
	 */
	private class SequenceTimeoutJob extends EventedThread {
		String sequenceId;
		long sequenceNumber;

		private SequenceTimeoutJob(String sequenceId, long sequenceNumber) {
			this.sequenceId = sequenceId;
			this.sequenceNumber = sequenceNumber;
		}

		protected void primRun() {
			ActiveSequence activeSequence = getActiveSequence(sequenceId);
			if (activeSequence == null)
				return;

			TreeMap<String, SequenceId> sequence = activeSequence.getSequence();
			// The lock is held while sequenceCompleted runs, which takes the same monitor again
			// (reentrant) and also performs its database update before returning.
			synchronized (sequence) {
				SequenceId sequenceId = sequence.get(Long
						.toString(sequenceNumber));
				// A missing entry means the number has already completed; a released one is
				// already moving to production, so there is nothing to do.
				if (sequenceId != null && !sequenceId.isReleased()) {

					// sequenceId not yet released, search for the previous one
					// count back 1 at a time until we hit the beginning of the
					// sequence
					SequenceId prevSequenceId = null;
					long countSeqNumber = sequenceNumber;
					long firstEntrySequenceNumber = sequence.firstEntry()
							.getValue().getSequenceNumber();

					// When the waiting number is already the head, there is no predecessor to time
					// out and the job only logs.
					if (firstEntrySequenceNumber >= countSeqNumber) {
						if (logger.isDebugEnabled())
							logger
									.debug("Sequence Id: "
											+ this.sequenceId
											+ " Sequence Number: "
											+ sequenceNumber
											+ " is greater then or equal first tracked sequence number: + "
											+ firstEntrySequenceNumber
											+ ". Releasing sequence");

					} else {

						// Counts downward one number at a time. Example: map {6,8} with a timeout
						// for 8; 7 is absent and 6 is found, and if 6 is neither ready nor
						// released it is completed as timed out, which makes 8 the head and
						// releases it if it is ready.
						while (countSeqNumber > firstEntrySequenceNumber
								&& prevSequenceId == null) {
							countSeqNumber--;
							prevSequenceId = sequence.get(Long
									.toString(countSeqNumber));
						}

						if (prevSequenceId == null) {
							logger
									.error("Did not find previous active sequence: "
											+ firstEntrySequenceNumber);
							return;
						} else if (prevSequenceId.isMessageReady()
								|| prevSequenceId.isReleased()) {
							if (logger.isDebugEnabled())
								logger
										.debug("Sequence Id: "
												+ this.sequenceId
												+ " Sequence Number: "
												+ prevSequenceId
														.getSequenceNumber()
												+ " is ready to process.  No timeout needed for Sequence Number: "
												+ sequenceNumber);

							return;
						} else {
							logger.warn("Timing out Sequence Id: "
									+ prevSequenceId.getSequenceId()
									+ " Sequence Number: "
									+ prevSequenceId.getSequenceNumber());

							// time out previous sequence
							sequenceCompleted(prevSequenceId.getSequenceId(),
									prevSequenceId.getSequenceNumber(), true);
						}
					}
				} else {
					if (logger.isDebugEnabled())
						logger.debug("Sequence Id: " + this.sequenceId
								+ " Sequence Number: " + sequenceNumber
								+ " has already been processed");

					return;
				}
			}
		}
	}

	/**
	 * Polls a message until it reaches QueuedProduction or a final state, then dispatches it to a
	 * TE node; isReleasedFromFailover stops it from changing the ProductionInfo owner.
	 */
	private class SequenceCoordinatorReleaseThread extends EventedThread {
		long messageOID;
		boolean isReleasedFromFailover;

		private SequenceCoordinatorReleaseThread(long messageOID,
				boolean isReleasedFromFailover) {
			super("SequenceCoordinatorReleaseThread-" + messageOID);
			this.messageOID = messageOID;
			this.isReleasedFromFailover = isReleasedFromFailover;
		}

		protected void primRun() {
			if (logger.isDebugEnabled())
				logger
						.debug("Release message with OID " + messageOID
								+ " to production system");

			//Need to get a new message version each time through the loop
			//so we don't get cached/detached versions.
			Message message = PersistenceUtil.currentEntityManager().find(
					Message.class, messageOID);
			if (message == null)
				return;
						
			String coreId = message.getCoreId();
			
			// The budget is counted in 1500 ms sleeps, not wall time. Example: timeout 4000 gives
			// sleeps reaching 1500, 3000 and 4500, and the check at 4500 times out; a sleep that
			// is interrupted does not add to the count.
			long sequenceTimeOut = MessageHelper.getMessageSequenceTimeout(message);
			long timeCount = 0;
			
			while (!message.getCurrentStateType().equals(
					"QueuedProduction")
					&& !message.isFinalState()) {
				
				if (timeCount >= sequenceTimeOut) {
					String sequenceId = MessageHelper.getMessageSequenceId(message);
					long sequenceNumber = MessageHelper.getMessageSequenceNumber(message);
					
					logger.warn("Timing out sequence id: " + sequenceId
							+ " sequence number: " + sequenceNumber
							+ " because Message is not in queued production state.  Current message state: " + message.getCurrentStateType());
					// Completes this message's own number as timed out so the following message in
					// the sequence can be released.
					sequenceCompleted(sequenceId, sequenceNumber, true);
					return;
				}
				
				if (logger.isDebugEnabled())
					logger
							.debug("Next message with OID " + messageOID
									+ " to release is not in queued production state");

				try {
					//Could be heavy handed to sleep during this whole operation, but fix for now.
					//Sleep longer than production cycle time so it doesn't spin too often which will cause it to
					//cycle too fast
					Thread.sleep(1500);
					timeCount = timeCount + 1500;
					
					//Take the token for the coreId so we don't conflict with other threads
					TokenManager.getInstance().getToken(coreId);
					
					// The cached object is invalidated, refreshed and looked up again while the
					// core's token is held, so the state checked by the loop is read from the
					// database.
					CacheManager.invalidateCachedObject(message, false);
					PersistenceUtil.currentEntityManager().refresh(message);
					
					//Just do another find to ensure fresh copy
					message = PersistenceUtil.currentEntityManager().find(
							Message.class, messageOID);
				} catch (InterruptedException ie) {
					//ignore and check again
				} finally {
					TokenManager.getInstance().returnToken(coreId);
				}
			}
						
			// A message in a final state is not dispatched, and its sequence number is not
			// completed here.
			if (message.isFinalState()) {
				//message reached a final state, nothing to release
				if (logger.isDebugEnabled())
					logger.debug("Message with OID "
							+ messageOID + " is in final state.  Nothing to release.");
				
				return;
			}

			// Pick a started TE node, assign a production sequence if needed and
			// initiate production there if the producer coordinator allows it.
			
			//get the production exchange point
			ExchangePoint prodExchangePoint = MessageHelper.getCurrentProductionExchangePoint(message);
			
			boolean dispatched = false;
			// The loop repeats only when sending fails because the node has left the cluster; a
			// refusal from ProducerCoordinator ends it at once.
			while (!dispatched) {				
				// copy all started TE nodes into a list.
				List<NodeId> nodes = new ArrayList<NodeId>(
						ClusterInfo.getInstance().getStartedNodes(new String[] { "TE" }));

				// With no started TE node, the release ends and the message is left as it is.
				if (nodes.isEmpty()) {
					logger.warn("No available TE Node to release sequenced message with OID: " + messageOID);
					break;
				}

				// A new Random picks a node uniformly among the started TE nodes on each attempt.
				NodeId node = nodes.get(new Random().nextInt(nodes.size()));
				// Runs on each attempt; when it reports a new assignment, the message's sequence
				// id and number are passed to canProduceNow, otherwise null and -1.
				boolean newSequenceAssigned = assignProductionSequence(coreId, message, prodExchangePoint);

				boolean canProduceNow = ProducerCoordinator.getInstance()
						.canProduceNow(
								node, 
								prodExchangePoint.getObjectId(),
								message.getReceiverParty().getIdentity().getObjectId(),
								message.getIdentity().getObjectId(), 
								prodExchangePoint
										.getMaxConcurrentConnections(),
								prodExchangePoint.shouldTrackMaxConcurrent(),
								prodExchangePoint.isScheduledOn(),
								MessageHelper.isHeldForPickup(message),
								
								newSequenceAssigned ? MessageHelper.getMessageSequenceId(message) : null,
								
								// if there is a null value above we don't need to 
								// track it and don't care what the number is.
								newSequenceAssigned ? MessageHelper.getMessageSequenceNumber(message) : -1,
								
								message.isRetrying() || "Resending".equals(message.getCurrentStateType()),
								MessageHelper.getMessageSequenceTimeout(message));

				if (logger.isDebugEnabled())
					logger.debug("ProductionCoordinator returned: " + canProduceNow
							+ " for producing message with OID " + messageOID + ", releasing to node: " + node.getName() + ". New sequence assigned: " + newSequenceAssigned);

				if (canProduceNow) {
					// Releases started by failoverSequencedMessage leave the ProductionInfo owner
					// unchanged.
					if (!isReleasedFromFailover)
						setProductionInfoFailoverNode(node);

					if (logger.isDebugEnabled())
						logger.debug("Sending initiate production for message: " + messageOID + " with Seq ID: " +
								MessageHelper.getMessageSequenceId(message) + " and Seq Number: " + MessageHelper.getMessageSequenceNumber(message));
					dispatched = initiateProductionOnNode(node, prodExchangePoint);
					if (logger.isDebugEnabled())
						logger.debug("Dispatched for production message with oid: " + messageOID);
				} else {
					// production is not possible now, stop trying to dispatch.
					// we don't change the sequence id.
					dispatched = true;
				}
			}

			if (logger.isDebugEnabled())
				logger
						.debug("Finished release process for Message with OID " + messageOID);
		}
		
		/**
		 * Checks for a previous sequence number twice, once cheaply and again after refreshing the
		 * message under the core's token, so a new exchange-point sequence is assigned only while
		 * that condition still holds under the lock.
		 */
		private boolean assignProductionSequence(String coreId, Message message, ExchangePoint prodExchangePoint) {
			//as long as the message does not have a previous sequence number,
			//a new production sequence can still be assigned
			boolean newSequenceAssigned = false;
			if (!MessageHelper.hasMessagePreviousSequenceNumber(message)) {
				//Take the token for the coreId so we don't conflict with other threads
				try {
					TokenManager.getInstance().getToken(coreId);
					
					CacheManager.invalidateCachedObject(message, false);
					PersistenceUtil.currentEntityManager().refresh(message);
					
					//Just do another find to ensure fresh copy
					message = PersistenceUtil.currentEntityManager().find(
							Message.class, messageOID);
					
					//Check again, as long as the previous sequence id is empty we can change the sequence id and number
					if (!MessageHelper.hasMessagePreviousSequenceNumber(message)) {
						if (logger.isDebugEnabled())
							logger.debug("Assigning new sequence id and number for Seq Id: " + MessageHelper.getMessageSequenceId(message) + " Seq Number: " +
									MessageHelper.getMessageSequenceNumber(message));
						
						//assign a new sequence number for the exchange point
						newSequenceAssigned = true;
						MessageHelper.assignProductionExchangePointSequence(prodExchangePoint, message);
						
						if (logger.isDebugEnabled())
							logger.debug("Message: " + message.getJpaId() + " new values: Sequence: " + MessageHelper.getMessageSequenceId(message) + " value: " +
									MessageHelper.getMessageSequenceNumber(message));
					}
				} finally {
					// The token is returned in finally, so an exception during refresh or
					// assignment does not keep it held.
					TokenManager.getInstance().returnToken(coreId);
				}
			}
			
			return newSequenceAssigned;
		}

		/**
		 * Moves ownership of the message's ProductionInfo row to the chosen node; the row is
		 * written only when the stored node name differs, and a failure is logged as a warning
		 * without being rethrown.
		 */
		private void setProductionInfoFailoverNode(NodeId node) {
			// set the production info owner to the selected node
			EntityManager em = PersistenceUtil.currentEntityManager();
			TypedQuery<ProductionInfo> query = em.createNamedQuery(
					"FindProductionInfo", ProductionInfo.class);
			query.setParameter("messageOID", messageOID);
			ProductionInfo pi = query.getSingleResult();
			if (pi != null && !pi.getFullNodeName().equals(node.getFullName())) {
				try {
					em.getTransaction().begin();
					pi.setFullNodeName(node.getFullName());
					em.getTransaction().commit();

					if (logger.isDebugEnabled())
						logger
								.debug("Updated ProductionInfo node name for production info: "
										+ pi.getJpaId()
										+ " for message with OID: "
										+ messageOID
										+ " to node id: "
										+ node.getFullName());
				} catch (Exception e) {
					logger
							.warn("Could not update ProductionInfo node name for production info: "
									+ pi.getJpaId()
									+ " for message with OID: "
									+ messageOID
									+ " to node id: " + node.getFullName());
				}
			}
		}

		/**
		 * Sends InitiateProduction for this message and exchange point to one node; false means
		 * the node had left the cluster, so the caller retries with another node.
		 */
		private boolean initiateProductionOnNode(NodeId node, ExchangePoint prodExchangePoint) {
			// send the initiate production message to the node
			InitiateProduction initiateProductionMessage = new InitiateProduction(
					null, messageOID, prodExchangePoint.getObjectId());

			try {
				Messenger.getInstance().send(initiateProductionMessage, node);
				return true;
			} catch (NotAMemberException e) {
				if (logger.isDebugEnabled())
					logger
							.debug("Could not initiate production on node "
									+ node.getName()
									+ " because it is no longer a member of the cluster",
									e);

				return false;
			}
		}
	}
}
