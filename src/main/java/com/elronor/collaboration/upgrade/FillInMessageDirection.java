package com.elronor.collaboration.upgrade;

import com.dalrolia.cluster.extentions.persistence.ClusterRemoteCommitProvider;
import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.Message;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.ElapsedTime;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class is used to populate the Direction field of existing messages. Existing entries in
 * the Message table that do not have the direction field set get it filled in by this class.
 * Messages are processed in batches, each batch being committed in its own transaction.
 */
public class FillInMessageDirection {

	/**
	 * Keep the number of messages found per query to this threshold.
	 */
	private static final int QUERY_PAGE_SIZE = 500;

	/**
	 * Number of messages to process before committing a transaction. This corresponds to the page
	 * size because the query is actually performed and executed as the paged results are iterated.
	 */
	private static final int TRANSACTION_BATCH_SIZE = QUERY_PAGE_SIZE;

	// logger
	private static final Logger logger =
	  Logger.getLogger("com.elronor.collaboration.upgrade.FillInMessageDirection");

	/**
	 * Stays null for the no-argument constructor, and logStatus and logError then write only to
	 * the logger.
	 */
	private PrintStream statusSink = null;

	/**
	 * Constructs new instance of the filler that doesn't print its status
	 */
	public FillInMessageDirection() { }

	/**
	 * Constructs a new instance of the filler that prints its status to the given stream
	 * 
	 * @param statusSink Where our status gets printed to
	 */
	public FillInMessageDirection(PrintStream statusSink) {
		this.statusSink = statusSink;
	}

	/**
	 * Starts a paged query for the messages that have no direction set and iterates over the paged
	 * results. This method has to handle creating/beginning the transaction as well.
	 * 
	 * @return true if the operation finished without errors, false otherwise
	 */
	@SuppressWarnings("unchecked")
	public boolean upgrade() {
		// Declared outside the try so the finally block can close it even when the run fails
		// partway.
		LegacyQuery query = null;
		int messageCount = 0;
		int successCount = 0;
		// Tracks whether a transaction is open, so each batch begins exactly one transaction
		// before its first message.
		boolean inTransaction = false;

		try {
			query = createQuery();
			List<Message> results = query.executePagedQuery(QUERY_PAGE_SIZE);

			logStatus("Attempting to fill in direction for " + results.size() + " messages");
			ElapsedTime totalElapsedTime = new ElapsedTime();
			ElapsedTime batchElapsedTime = new ElapsedTime();

			for (Iterator<Message> i = results.iterator(); i.hasNext(); ) {
				Message msg = i.next();

				if (logger.isDebugEnabled()) {
					logger.debug("Filling in direction for message " + msg.getCoreId());
				}

				// The transaction is begun lazily, so an empty result opens no transaction and
				// upgrade() returns true without touching the database.
				if (!inTransaction) {
					getEntityManager().getTransaction().begin();
					inTransaction = true;
				}

				// A message counts toward messageCount even when initializeDirection() returns
				// false. Only successCount separates the two.
				successCount += (msg.initializeDirection()) ? 1 : 0;
				messageCount += 1;

				// Commit at the end of each batch and after the last message
				if (messageCount % TRANSACTION_BATCH_SIZE == 0 || !i.hasNext()) {
					// With 1,200 messages and a batch size of 500, commits happen after messages
					// 500, 1,000 and 1,200.
					getEntityManager().getTransaction().commit();
					inTransaction = false;

					logStatus("Have filled in direction for " + successCount + " of "
					  + messageCount + " messages: batch = " + batchElapsedTime
					  + ", total = " + totalElapsedTime);

					// Restarted only after a commit, so each status line times its own batch while
					// totalElapsedTime keeps running.
					batchElapsedTime = new ElapsedTime();
				}
			}
		} catch (Exception e) {
			// messageCount includes messages from batches already committed, so it shows roughly
			// how far the run got. Those earlier batches stay committed.
			logError("Error setting message direction at message count " + messageCount, e);
			if (inTransaction && getEntityManager().getTransaction().isActive()) {
				getEntityManager().getTransaction().rollback();
			}
			return false;
		} finally {
			if (query != null) {
				query.close();
			}
		}

		return true;
	}
	
	/**
	 * Runner for using this class from a command line
	 * 
	 * @param args Ignored
	 */
	public static void main(String[] args) {
		try {
			initialize();
			
			logger.info("Filling in message direction from command-line utility");
			// Status is printed to standard output as well as logged.
			boolean success = new FillInMessageDirection(System.out).upgrade();
			logger.info((success ? "Successfully" : "Unsuccessfully")
			  + " filled in message direction from command-line utility");
			shutdown(success);
		} catch (Exception e) {
			logger.error("Error filling in message direction from command-line tool", e);
			// Errors as well as exceptions end the process with status -1, so a calling script
			// sees the failure.
			System.exit(-1);
		} catch (Error e) {
			logger.error("Error filling in message direction from command-line tool", e);
			System.exit(-1);
		}
	}

	/**
	 * Constructs the legacy query used by this upgrade. This query selects all the Message entries
	 * from the DB that have the direction column set to NULL.
	 * 
	 * @return Query used to perform the upgrade
	 */
	private LegacyQuery createQuery() {
		// The query uses the current thread's entity manager, the same one whose transactions
		// upgrade() begins and commits.
		LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), Message.class);
		query.appendIsNull("direction");
		return query;
	}

	/**
	 * Logs the given status message and prints it to the status sink if it exists
	 * 
	 * @param status Message to log / print
	 */
	private void logStatus(String status) {
		logger.info(status);

		if (statusSink != null) {
			statusSink.println(status);
		}
	}
	
	/**
	 * Logs the given error message and stacktrace (if provided) and prints it to the status sink if
	 * it exists
	 * 
	 * @param error Error message to log
	 * @param e Throwable that got us here (can be null)
	 */
	private void logError(String error, Throwable e) {
		logger.error(error, e);

		if (statusSink != null) {
			statusSink.println(error);
			
			if (e != null) {
				e.printStackTrace(statusSink);	
			}
		}	
	}

	/**
	 * @return Current thread's entity manager
	 */
	private EntityManager getEntityManager() {
		return PersistenceUtil.currentEntityManager();
	}

	/**
	 * Performs initialization of license and cluster classes
	 * 
	 * @throws LicenseException if a license error occurs during initialization
	 */
	private static void initialize() throws LicenseException {
		// The license is initialized only once, and the cluster connection is made only after it.
		if (false == LicenseManager.getInstance().isInitialized()) {
			LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
		}
		
		ClusterInitHelper.connect();
	}
	
	/**
	 * Disconnects from the cluster controller and resets the cluster connection. Then exits the
	 * JVM with the respective status code
	 * 
	 * @param success True if the field fill-in finished successfully, false otherwise
	 */
	private static void shutdown(boolean success) {
		ClusterInitHelper.disconnect();
		ClusterRemoteCommitProvider.resetInstance();
		// Exits the JVM with 0 on success and -1 otherwise. Disconnect and reset must come first,
		// because nothing runs after System.exit.
		System.exit(success ? 0 : -1);	
	}
}
