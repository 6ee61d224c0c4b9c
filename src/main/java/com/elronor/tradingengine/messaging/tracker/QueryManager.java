package com.elronor.tradingengine.messaging.tracker;

import com.elronor.collaboration.Message;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.ElapsedTime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.apache.openjpa.util.UserException;

/** 
 * This class is used to execute the various tracker queries.
 */
public class QueryManager {

	private static Logger logger = Logger.getLogger("com.elronor.tradingengine.messaging.tracker.QueryManager");
	/**
	 * Created once when the class loads. The class keeps no per-query state, so every caller can
	 * share this one instance.
	 */
	private static QueryManager instance = new QueryManager();

	/**
	 * Returns the QueryManager.
	 * @return QueryManager
	 */
	public static QueryManager getInstance() {
		return instance;
	}
	/**
	 * Executes a tracker query, returning the key values needed to query
	 * all the results.
	 * @param query TrackerQuery the query to execute
	 * @return QueryResults holding the oids of the messages matching this query
	 */
	public QueryResults executeQuery(TrackerQuery query) 
		throws SQLException {

		// Fetched once, before the retry loop, so every retry takes its connection from the same
		// entity manager.
		EntityManager entityManager = PersistenceUtil.currentEntityManager();

		Connection connection = null;
		PreparedStatement statement = null;

		ResultSet rs = null;
		LinkedList<Long> rv = new LinkedList<Long> ();
		
		// retried as long as the query fails with a deadlock
		while (true) {
			try {
				
				// A null list means no party restriction. An empty list means no partner is
				// visible, so the method returns no rows without opening a connection. The finally
				// block still runs, with everything still null.
				if (query.getAllowedInvolvedPartyIds() != null && query.getAllowedInvolvedPartyIds().isEmpty()) {
					logger.debug ("The user can't view any partner message. Returning an empty results set.");
					return new QueryResults(rv);					
				}

				connection = PersistenceUtil.getConnection(entityManager);

				// execute the query
				statement = QueryBuilder.getInstance().createPreparedStatement (query, connection);
				// Per JDBC, 0 means no driver limit. In that case the loop below keeps no rows,
				// because currentRow < 0 is never true. A negative value makes setMaxRows throw,
				// and that error is wrapped in a UserException.
				statement.setMaxRows(query.getMaxResults());
				ElapsedTime et = new ElapsedTime();
				rs = statement.executeQuery();
	
				// create a list of message keys
				int currentRow = 0;
				// rs.next() runs before the count check, so the cursor moves once past the last
				// row kept. Only column 1 is read, as the message oid.
				while (rs.next() && currentRow < query.getMaxResults()) {
					rv.add (new Long(rs.getLong(1)));
					currentRow++;
				}
				logger.debug ("It took " + et + " to execute the query");
	
				return new QueryResults(rv);
			} catch (Exception e) {
				String errorMessage = e.getMessage();
				// A deadlock is recognised only when the exception message contains "deadlock",
				// compared case-insensitively. A null message, or any other error, ends the loop
				// wrapped in an unchecked UserException. Deadlocks are retried with no limit.
				if (errorMessage == null || errorMessage.toLowerCase().indexOf("deadlock") < 0)
					throw new UserException ("Error while executing query", e);
				
				logger.warn ("Deadlock detected during query.  Retrying");				
				rv.clear();
			} finally {
				// Closed after every attempt, result set first and connection last, so each retry
				// builds a fresh statement on a fresh connection.
				GIDBUtil.close(rs);
				GIDBUtil.close(statement);
				GIDBUtil.close(connection);
			}
		}
	}

	/**
	 * Returns the details for a TrackerMessage.
	 * @param messageOid long
	 * @return TrackerMessageDetails, or null if no message has this oid
	 */
	public TrackerMessageDetails getDetails(long messageOid)  {
		TrackerMessageDetails rv = null ;

		EntityManager em = PersistenceUtil.currentEntityManager();
		ElapsedTime et = new ElapsedTime();
		
		try {
			// Looks up by primary key. An unknown oid gives null and no exception.
			Message msg = em.find(Message.class, messageOid);

			if (msg != null)
				rv = new TrackerMessageDetails(msg);
			

			logger.debug ("It took " + et + " to create a TrackerMessageDetails");
		} finally {
			// Closed even when find or the TrackerMessageDetails constructor throws.
			em.close();
		}

		return rv;
	}


}
