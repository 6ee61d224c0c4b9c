/*
 * Fills in the consumption URL, production URL and current state type of every MESSAGES row where
 * any of the three is null. executeUpgrade reads the matching OIDs in one query and puts them, as
 * strings, on a shared blocking queue. A pool of worker threads takes each OID and runs three
 * per-row UPDATEs on their own connection and commit. The producer then posts one "STOP" marker
 * per worker and waits on a latch until every worker has exited. A static error flag lets a
 * failing worker stop the producer, and a stats thread logs progress until the count is set to -1.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.util.StringUtil;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.TuningParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeConsumptionAndProductionURLs
	extends ComponentUpgradeItem
{
	private static final Logger LOG =
		Logger.getLogger(UpgradeConsumptionAndProductionURLs.class.getName());

	/**
	 * Set by any worker that fails and read by the producer loops without locking, hence volatile.
	 * Because it is static it outlives one run, so executeUpgrade resets it before starting
	 * workers.
	 */
	private static volatile boolean errorOccured = false;

	/**
	 * Counted down by each worker as it exits.
	 */
	private CountDownLatch workersDone;

	@Override
	public String getVersion() {
		return "5.5.0.0.0.2216";
	}

	@Override
	public String getSchemaName() {
		return "Collaboration";
	}

	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection)
		throws Exception
	{
		LOG.info("Filling in message current state type, consumption and production URL");
		LOG.info("Upgrade process may take a long time if there are a lot of rows in the messages table.");
		UpgradeStats stats = new UpgradeStats();
		BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

		// When true, the producer never pauses on queue size, so every OID may be buffered in
		// memory at once.
		boolean inMemoryQueue = TuningParameters.getInstance().getBoolean("upgrade.urls.inmemory", false);


		// Boolean.valueOf ignores case, so a property value of "TRUE" keeps 10 workers, "yes" or
		// "false" drops to 2, and an unset property counts as "true".
		int numThreads = 10;
		// Fewer worker threads when the cluster executive is disabled
		if (!Boolean.valueOf(System.getProperty("dalrolia.cluster.executive.enabled", "true"))) {
			numThreads = 2;
		}

		errorOccured = false;
		// The latch count must equal the number of workers started, since the wait loop below ends
		// only after each has counted down once.
		workersDone = new CountDownLatch(numThreads);
		for (int i=0; i<numThreads;i++) {
			// Workers start before the query runs and block in take() until the first OID arrives.
			new UpgradeUrlThread(queue, stats).start();
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		try {
			String sql = "SELECT OID FROM MESSAGES WHERE CONSUMPTIONURL IS NULL OR PRODUCTIONURL IS NULL OR CURRENTSTATETYPE IS NULL";
			LOG.debug("Running SQL: " + sql);
			conn = PersistenceUtil.getConnection(entityManager);
			stmt = conn.prepareStatement(sql);
			results = stmt.executeQuery();

			// Started only once the query has succeeded; it ends on its next wake after setStop
			// sets the count to -1.
			new OutputStatsThread(stats).start();
			// Once a worker has failed, remaining rows are not queued.
			while (results.next() && !errorOccured) {
				// Backpressure: with more than 50000 OIDs pending, the producer sleeps in 2-second
				// steps until workers drain the queue, unless inMemoryQueue is true or an error
				// has occurred.
				while (queue.size() > 50000 && !inMemoryQueue && !errorOccured) {
					LOG.debug("Pausing waiting for queue size to go down.");
					Thread.sleep(2000);
				}
				long messageOID = results.getLong(1);

				// put never blocks on an unbounded LinkedBlockingQueue, so the loop above is the
				// only limit on its size.
				queue.put(String.valueOf(messageOID));

			}

			GIDBUtil.close(results);
			// Nulled after closing so the finally block passes null rather than the already-closed
			// result set.
			results = null;

			// The queue is FIFO, so each marker lies behind all queued OIDs and no OID is left
			// unprocessed when the workers stop.
			for (int i=0; i<numThreads;i++) {
				queue.put("STOP");
			}

			// Returns once every worker has exited, after taking its "STOP" marker or failing.
			while (workersDone.getCount() > 0) {
				try {
					LOG.debug("Waiting for upgrade queue to empty");
					// Polls every 5 seconds instead of awaiting the latch; an interrupt is only
					// logged and the wait goes on.
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
					LOG.error("Interuptted upgrade for queue to empty");
				}
			}

			// Workers swallow their exceptions and only set the flag, so the failure is raised
			// here, after all of them have exited.
			if (errorOccured) {
				throw new Exception("One or more messages could not be upgraded.");
			}

		} catch (Exception e) {
			LOG.error("Error in Upgrading Message CurentStateType, Consumption and Production URLs.", e);
			// Also reached by the exception thrown just above. Pending OIDs are dropped and a STOP
			// per worker is added so that any worker still running exits.
			queue.clear();
			for (int i=0; i<numThreads;i++) {
				queue.add("STOP");
			}
			// Ends the stats thread on failure, as the success path does after the try block.
			stats.setStop();
			throw e;
		} finally {
			GIDBUtil.close(results);
			GIDBUtil.close(stmt);
			GIDBUtil.close(conn);
		}
		stats.setStop();
		LOG.info("Successfully filled in message current state type, consumption and production URLs");
	}

	/**
	 * Each OID's three updates are committed separately, so rows finished before a failure stay
	 * upgraded.
	 */
	private class UpgradeUrlThread extends EventedThread {

		BlockingQueue<String> queue;
		UpgradeStats stats;

		private UpgradeUrlThread(BlockingQueue<String> queue, UpgradeStats stats) {
			this.queue = queue;
			this.stats = stats;
		}

		public void primRun()  {
			LOG.debug("Upgrade Message CurentStateType, Consumption and Production URL Upgrader Thread starting");
			boolean keepRunning = true;
			EntityManager entityManager = PersistenceUtil.currentEntityManager();
			try {
				while (keepRunning) {
					String msgOID = queue.take();

					// Null, empty or blank entries are skipped and not counted.
					if (!StringUtil.isNullEmptyOrBlank(msgOID)) {
						if (msgOID.equals("STOP")) {
							LOG.debug("Stop Key Receive.");
							keepRunning = false;
						} else {
							// A non-numeric entry throws NumberFormatException, which is handled
							// below like an SQL failure.
							Long messageOID = Long.parseLong(msgOID);
							this.updateURL(entityManager, messageOID);
							stats.incrementRowCount();
						}
					}
				}
				LOG.debug("Upgrade Message CurentStateType,, Consumption and Production URL Upgrader Thread exiting");
			} catch (Exception e) {
				LOG.error("Error Upgrading Message CurentStateType, Consumption and Production URL.", e);
				// The flag is the only way the producer learns of the failure; this worker exits
				// without taking its STOP marker.
				errorOccured = true;

			} finally {
				// In finally, so the latch also counts down for a failed worker; otherwise the
				// producer's wait loop would never end.
				workersDone.countDown();
			}
		}

		/**
		 * Runs three UPDATEs for one message on one connection and commits them together, so an
		 * SQL error in any of them rolls back all three for that row.
		 */
		private void updateURL(EntityManager entityManager, Long messageOID)
			throws SQLException
		{
			Connection conn = null;
			PreparedStatement stmt = null;
			String sql = null;
			try {
				conn = PersistenceUtil.getConnection(entityManager);

				// DISTINCT collapses equal URLs to one row for the scalar subquery; a message with
				// no Consumed state gets a null URL.
				sql = "UPDATE MESSAGES SET MESSAGES.CONSUMPTIONURL=(SELECT DISTINCT MESSAGESTATES.URL FROM MESSAGESTATES WHERE MESSAGES.OID=MESSAGESTATES.MESSAGEOID AND MESSAGESTATES.TYPE='Consumed') WHERE MESSAGES.OID=?";
				if (LOG.isDebugEnabled())
					LOG.debug("Running SQL: " + sql);
				stmt = conn.prepareStatement(sql);
				stmt.setLong(1, messageOID);
				stmt.executeUpdate();
				// Each statement is closed before stmt is reassigned, leaving only the last one
				// for the finally close.
				GIDBUtil.close(stmt);

				sql = "UPDATE MESSAGES SET MESSAGES.PRODUCTIONURL=(SELECT DISTINCT MESSAGESTATES.URL FROM MESSAGESTATES WHERE MESSAGES.OID=MESSAGESTATES.MESSAGEOID AND MESSAGESTATES.TYPE='Produced') WHERE MESSAGES.OID=?";
				if (LOG.isDebugEnabled())
					LOG.debug("Running SQL: " + sql);
				stmt = conn.prepareStatement(sql);
				stmt.setLong(1, messageOID);
				stmt.executeUpdate();
				GIDBUtil.close(stmt);

				// Unlike the URL updates, this matches the state through the message's
				// CurrentStateOID, so a message with no matching state gets a null type.
				sql = "UPDATE MESSAGES SET MESSAGES.CURRENTSTATETYPE=(SELECT MESSAGESTATES.type FROM MESSAGESTATES WHERE MESSAGES.CurrentStateOID = MESSAGESTATES.OID) WHERE MESSAGES.OID=?";
				if (LOG.isDebugEnabled())
					LOG.debug("Running SQL: " + sql);
				stmt = conn.prepareStatement(sql);
				stmt.setLong(1, messageOID);
				stmt.executeUpdate();
				GIDBUtil.close(stmt);

				conn.commit();

			} catch (SQLException sqle) {
				// Rethrown so that primRun sets the error flag and the worker stops.
				GIDBUtil.rollback(conn);
				LOG.error("Error in Upgrading Message CurentStateType/Consumption/Production URL.", sqle);
				throw sqle;
			} finally {
				GIDBUtil.close(stmt);
				GIDBUtil.close(conn);
			}
		}

	}

	/**
	 * Logs the processed-row count every 30 seconds until it reads -1. An interrupted sleep is
	 * ignored and the count is read anyway.
	 */
	private class OutputStatsThread extends Thread {

		UpgradeStats stats;

		private OutputStatsThread(UpgradeStats stats) {
			this.stats = stats;
		}

		public void run() {
			boolean keepRunning = true;
			while (keepRunning) {
				// log stats
				try {
					sleep(30000);
				} catch (Exception e) {
				}

				int currentCount = stats.getRowCount();
				if (currentCount != -1) {
					LOG.info("Rows Processed: " + currentCount);
				} else {
					keepRunning = false;
				}
			}
		}
	}

	/**
	 * One counter is shared by all workers and the stats thread, and its synchronized methods keep
	 * the increments atomic. -1 doubles as the stop signal.
	 */
	private class UpgradeStats {
		int rowCount = 0;

		public synchronized int getRowCount() {
			return rowCount;
		}

		public synchronized void incrementRowCount() {
			rowCount++;
		}

		public synchronized void setStop() {
			rowCount = -1;
		}

	}
}
