/*
 * Reads message counts (sent, received, failed, pending, waiting for acknowledgement) over a time
 * window from Oracle stored functions. Each public method takes a connection from the current
 * entity manager, binds the window as epoch-millisecond bounds, and runs the call through
 * executeStatement. It then turns each row of the returned cursor into a MessageStatistics stamped
 * with endTime. Two methods build a map keyed by the party id column, and the summary method
 * returns one object. The finally blocks close the result set, statement and connection on every
 * path, and SQL errors are logged rather than thrown, so callers get an empty or partial map, or
 * null, instead of an exception.
 */
package com.elronor.collaboration.query.message;

import com.elronor.collaboration.PartyId;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class GetStatisticsOracle implements GetStatistics
{
   private static final Logger    logger                = Logger.getLogger(GetStatisticsOracle.class);
   /**
    * These are 1-based JDBC column indexes shared by all three methods: each cursor row is read as
    * the party id followed by the five counts in this order. They are static but not final, so a
    * change here affects every query.
    */
   private static int             PARTY_ID_COLUMN       = 1;
   private static int             SENT_COLUMN           = 2;
   private static int             RECEIVED_COLUMN       = 3;
   private static int             FAILED_COLUMN         = 4;
   private static int             PENDING_COLUMN        = 5;
   private static int             WAITING_FOR_ACK_COLUMN = 6;

   /**
    * Fetches counts for every party and returns a map from party id string to MessageStatistics,
    * which is empty when the call cannot run.
    */
   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SQL_BAD_RESULTSET_ACCESS", justification = "findbugs incorrect, we are not attempting to access a result set field with index 0 (zero)")
   public HashMap getStatistics(Date startTime, Date endTime)
   {
      HashMap statsMap       = new HashMap();
      Connection connection     = null;
      CallableStatement stmt = null;
      ResultSet results = null;

      try
      {
         // The connection is opened first and closed last, in the finally block.
         connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
         // In JDBC escape syntax the leading placeholder receives the function's return value, so
         // the input parameters start at index 2.
         stmt = connection.prepareCall("{? = call msg_stats_all(?,?)}");
         // -10 is the Oracle cursor type
         stmt.registerOutParameter(1, -10);
         // A null start binds 0 and a null end binds Long.MAX_VALUE, which leaves that side of the
         // window open; for example, start null and end at 1000 ms binds 0 and 1000.
         stmt.setLong(2, (startTime == null) ? 0 : startTime.getTime());
         stmt.setLong(3, (endTime == null) ? Long.MAX_VALUE : endTime.getTime());

         // The helper has already logged the failure. This return still runs the finally block, so
         // the statement and connection are closed and the caller receives an empty map.
         if (!executeStatement(stmt, "Error getting message statistics for msg_stats_all - statement not executed."))
         {
            return statsMap;
         }

         // The cursor out parameter arrives as a ResultSet object and is read like any query
         // result.
         results = (ResultSet) stmt.getObject(1);
         while (results.next())
         {
            // Each row becomes one entry keyed by its party id, and a repeated id replaces the
            // earlier entry. endTime, even when null, is stored as the query time.
            statsMap.put(results.getString(PARTY_ID_COLUMN), 
                         new MessageStatistics(results.getLong(SENT_COLUMN),
                                               results.getLong(RECEIVED_COLUMN),
                                               results.getLong(FAILED_COLUMN),
                                               results.getLong(PENDING_COLUMN),
                                               results.getLong(WAITING_FOR_ACK_COLUMN),
                                               endTime));
         }

         // The commit is reached only after every row has been read; an exception while reading
         // skips it.
         connection.commit();
      }
      catch (SQLException e)
      {
         // The exception is not rethrown, so rows read before it stay in the map and are returned.
         logger.error("Error getting message statistics for msg_stats_all.", e);
      }
      finally
      {
         // Resources are closed in the reverse order of opening.
         GIDBUtil.close(results);
         GIDBUtil.close(stmt);
         GIDBUtil.close(connection);
      }

      return statsMap;
   } 


   /**
    * Works like the all-party query but restricted to one local party, whose string form is bound
    * as the fourth parameter; the result is still a map keyed by the party id column.
    */
   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SQL_BAD_RESULTSET_ACCESS", justification = "findbugs incorrect, we are not attempting to access a result set field with index 0 (zero)")
   public HashMap getStatistics(PartyId localPartyId, Date startTime, Date endTime)
   {
      // The check runs before any connection is opened, so a rejected call holds no database
      // resources.
      if (localPartyId == null)
      {
         throw new IllegalArgumentException("localPartyId cannot be null");
      }

      HashMap statsMap       = new HashMap();
      Connection connection     = null;
      CallableStatement stmt = null;
      ResultSet results = null;

      try
      {
         connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
         stmt = connection.prepareCall("{? = call msg_stats_single(?,?,?)}");
         // -10 is the Oracle cursor type
         stmt.registerOutParameter(1, -10);
         stmt.setLong(2, (startTime == null) ? 0 : startTime.getTime());
         stmt.setLong(3, (endTime == null) ? Long.MAX_VALUE : endTime.getTime());
         stmt.setString(4, localPartyId.toString());

         if (!executeStatement(stmt, "Error getting message statistics for msg_stats_single - statement not executed."))
         {
            return statsMap;
         }

         results = (ResultSet) stmt.getObject(1);
         while (results.next())
         {
            statsMap.put(results.getString(PARTY_ID_COLUMN), 
                         new MessageStatistics(results.getLong(SENT_COLUMN),
                                               results.getLong(RECEIVED_COLUMN),
                                               results.getLong(FAILED_COLUMN),
                                               results.getLong(PENDING_COLUMN),
                                               results.getLong(WAITING_FOR_ACK_COLUMN),
                                               endTime));
         }

         connection.commit();
      }
      catch (SQLException e)
      {
         logger.error("Error getting message statistics for msg_stats_single.", e);
      }
      finally
      {
         GIDBUtil.close(results);
         GIDBUtil.close(stmt);
         GIDBUtil.close(connection);
      }

      return statsMap;
   }
   
   
   /**
    * Returns one MessageStatistics for the party, or null when the call fails, an SQL error
    * occurs, or the cursor has no rows.
    */
   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SQL_BAD_RESULTSET_ACCESS", justification = "findbugs incorrect, we are not attempting to access a result set field with index 0 (zero)")
   public MessageStatistics getStatisticsSummary(PartyId localPartyId, Date startTime, Date endTime)
   {
      if (localPartyId == null)
      {
         throw new IllegalArgumentException("localPartyId cannot be null");
      }

      MessageStatistics  statistics   = null;
      Connection connection     = null;
      CallableStatement stmt = null;
      ResultSet results = null;

      try
      {
         connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
         stmt = connection.prepareCall("{? = call msg_stats_single_summary(?,?,?)}");
         // -10 is the Oracle cursor type
         stmt.registerOutParameter(1, -10);
         stmt.setLong(2, (startTime == null) ? 0 : startTime.getTime());
         stmt.setLong(3, (endTime == null) ? Long.MAX_VALUE : endTime.getTime());
         stmt.setString(4, localPartyId.toString());

         if (!executeStatement(stmt, "Error getting message statistics for msg_stats_single_summary - statement not executed."))
         {
            return null;
         }

         results = (ResultSet) stmt.getObject(1);
         // If the cursor holds several rows, each one overwrites the previous, so the last row
         // wins; the party id column is not read here.
         while (results.next())
         {
            statistics = new MessageStatistics(results.getLong(SENT_COLUMN),
                                               results.getLong(RECEIVED_COLUMN),
                                               results.getLong(FAILED_COLUMN),
                                               results.getLong(PENDING_COLUMN),
                                               results.getLong(WAITING_FOR_ACK_COLUMN),
                                               endTime);
         }

         connection.commit();
      }
      catch (SQLException e)
      {
         logger.error("Error getting message statistics for msg_stats_single_summary.", e);
      }
      finally
      {
         GIDBUtil.close(results);
         GIDBUtil.close(stmt);
         GIDBUtil.close(connection);
      }

      return statistics;
   }
   
   
   /**
    * An internal method which wraps execution of a generic CallableStatement, 
    * log generic errors, and presents a boolean result of error or not.
    * @param stmt - the CallableStatement to execute
    * @param errorMsg - Error message to log if an error does occur
    * @return boolean value to signify a statement is executed or not
    */
   private static boolean executeStatement(CallableStatement stmt, String errorMsg)
   {
      try
      {
         stmt.execute();
      }
      catch (SQLException e)
      {
         logger.error(errorMsg, e);
         // A false result makes the caller stop before reading output; the statement stays open
         // and is closed by the caller's finally block.
         return false;
      }
      return true;
   }

}
