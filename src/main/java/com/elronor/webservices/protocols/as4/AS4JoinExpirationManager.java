/*
 * Periodically closes AS4 inbound groups that have outlived their expiration time, as a cluster
 * singleton. startup registers the class unless the configured interval is zero or negative. start
 * runs the loop on its own thread, and stop clears runMessageExpiration so the loop ends after its
 * current pass and sleep. Each pass pages through open, unterminated sequences, locks each group
 * by sequence id, and closes expired ones in one transaction.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.ISingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.collaboration.transport.rm.RMSequence;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.PagedView;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class AS4JoinExpirationManager extends ClusterSingleton implements ISingleton, Runnable {

	private static Logger logger = Logger.getLogger(AS4JoinExpirationManager.class);
	private long sleepInterval = 0;
	/**
	 * Volatile so the worker thread sees the false written by stop.
	 */
	volatile boolean runMessageExpiration = true;

	public static AS4JoinExpirationManager getInstance() {
		return (AS4JoinExpirationManager) getInstance(AS4JoinExpirationManager.class);
	}

	public static String[] getSupportedNodeTypes() {
		return new String[] { "TE" };
	}

	public static void startup() {

		// The interval is in minutes; the same key and default are read again on every pass of
		// run.
		long joiningIntervalExpiration = SystemProperties.getValueAsLong("as4.joinExpirationCheck.interval", Long.parseLong("60"));
		if (joiningIntervalExpiration <= 0)
			return;

		if (logger.isDebugEnabled()) {
			logger.debug("Registering AS4JoinExpirationManager for automatic startup");
		}
		SingletonStarter.getInstance().register(AS4JoinExpirationManager.class);
	}

	public static void shutdown() {
		if (logger.isDebugEnabled()) {
			logger.debug("De-Registering AS4JoinExpirationManager for automatic startup");
		}
		SingletonStarter.getInstance().deregister(AS4JoinExpirationManager.class);
		getInstance().stop();

	}

	@Override
	public void stop() {
		logger.info("AS4JoinExpirationManager stopping");
		runMessageExpiration = false;
	}

	@Override
	public void start() {
		logger.info("AS4JoinExpirationManager starting");
		runMessageExpiration = true;
		Thread t = new EventedThread(this, "AS4JoinExpirationManager");
		t.start();

	}

	@Override
	public void run() {

		logger.info("AS4JoinExpirationManager running...");

		// The interval is reread each pass, so changes apply without a restart; the default 60
		// becomes 3,600,000 ms of sleep.
		while (runMessageExpiration) {


			// Get SystemProperty setting.
			sleepInterval = SystemProperties.getValueAsLong("as4.joinExpirationCheck.interval", Long.parseLong("60"));
			// Convert interval time to msec
			sleepInterval = sleepInterval * 60 * 1000;

			EntityManager dsm = PersistenceUtil.currentEntityManager();
			LegacyQuery<RMSequence> query = PersistenceUtil.createLegacyQuery(dsm, RMSequence.class);
			query.appendEQ("closed", false);
			query.appendAnd();
			query.appendEQ("terminated", false);
			query.appendAnd();
			query.appendNE("expirationTime", 0L);

			// Open Paged view. Entities are read page by page.
			PagedView pagedView = new PagedView(100, query);
			List<RMSequence> sequencePage = pagedView.getPage(1);
			// pageCount is fixed from the first read, so it bounds the pages visited even as
			// closed rows leave the result.
			int pageCount = pagedView.getPageCount();
			int currentPage = 1;

			do {

				boolean closedOnPage = false;
				for (RMSequence sequence : sequencePage) {
					// Other sequence types are skipped before any token is taken.
					if (!(sequence instanceof AS4InboundGroup))
						continue;
					// Grab token for sequenceId before working on the group.
					TokenManager tm = TokenManager.getInstance();
					tm.getToken(sequence.getSequenceId());
					// Keeps the id for returning the token, since sequence is reassigned and find
					// may return null.
					RMSequence lockedSequence = sequence;
					// Reload the sequence while holding the token.
					sequence = dsm.find(sequence.getClass(), sequence.getJpaId());

					try {
						// A continue here still runs the finally block, so the token is always
						// returned.
						if (sequence == null)
							continue;
						// Refresh the sequence to get its current state.
						sequence.refresh();

						if (sequence.isClosed())
							continue;

						if (sequence.isTerminated())
							continue;

						long expirationTime = sequence.getExpirationTime();
						// The group's age is compared with expirationTime: created at 1,000,000,
						// now 1,700,000 gives age 700,000, which exceeds an expirationTime of
						// 600,000, so it closes.
						if (expirationTime < (System.currentTimeMillis() - sequence.getCreationTime())) {
							logger.error("Closing group '" + sequence.getSequenceId() + "' due to expiration");
							// Flags, persist and job scheduling share one transaction, so a
							// failure before commit leaves the group open.
							dsm.getTransaction().begin();
							sequence.setClosed(true);
							sequence.setTerminated(true);
							sequence.setExpired(true);
							sequence.persist();

							AS4FragmentProcessorJob job = new AS4FragmentProcessorJob((AS4InboundGroup) sequence, false);
							job.schedule();

							dsm.getTransaction().commit();
							closedOnPage = true;
						}
					} catch (Exception e) {

						// Only roll back if the failure happened after begin; earlier failures
						// leave no transaction active.
						if (dsm.getTransaction().isActive()) {
							dsm.getTransaction().rollback();
						}
						logger.error(e);

					} finally {
						TokenManager.getInstance().returnToken(lockedSequence.getSequenceId());
					}
				}
				// Closed groups drop out of the query, so the same page is read again after a close.
				if (!closedOnPage)
					currentPage++;
				// A new view is built so the next page reflects the rows closed above.
				pagedView = new PagedView(100, query);
				sequencePage = pagedView.getPage(currentPage);
			} while (currentPage <= pageCount);

			// An interrupt only cuts the sleep short; the loop then checks runMessageExpiration
			// again.
			try {
				logger.debug("AS4JoinExpirationManager going to sleep for " + this.sleepInterval);
				Thread.sleep(this.sleepInterval);
			} catch (InterruptedException e1) {

			}

		}
	}

}
