/*
 * Reads per-party message counts over a time window from SQL Server stored procedures. Each public
 * method gets a connection from the current entity manager, binds the window bounds and optional
 * party id, and executes through executeStatement. It then maps each row of the procedure's result
 * set to a MessageStatistics carrying endTime. The two getStatistics methods return maps keyed by
 * party id, and getStatisticsSummary returns a single object. SQL errors are logged and swallowed,
 * and the finally blocks release the result set, statement and connection whichever way a method
 * exits.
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

public class GetStatisticsSqlServer implements GetStatistics
{
   private static final Logger    logger                = Logger.getLogger(GetStatisticsSqlServer.class);
   /**
    * These are 1-based column positions used by every method: the party id first, then sent,
    * received, failed, pending and waiting-for-ack counts. Being static and not final, they are
    * one shared setting for all queries.
    */
   private static int             PARTY_ID_COLUMN       = 1;
   private static int             SENT_COLUMN           = 2;
   private static int             RECEIVED_COLUMN       = 3;
   private static int             FAILED_COLUMN         = 4;
   private static int             PENDING_COLUMN        = 5;
   private static int             WAITING_FOR_ACK_COLUMN = 6;

   /**
    * Collects counts for all parties into a map from party id string to MessageStatistics, which
    * is empty if execution fails.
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
         connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
         // The procedure call has no return placeholder: the window bounds are parameters 1 and 2,
         // and the rows come back as the call's result set rather than as an out parameter.
         stmt = connection.prepareCall("{call msg_stats_all(?,?)}");
         // A null start becomes 0 and a null end becomes Long.MAX_VALUE, so a missing bound does
         // not limit the window; a start of 500 ms and a null end bind 500 and Long.MAX_VALUE.
         stmt.setLong(1, (startTime == null) ? 0 : startTime.getTime());
         stmt.setLong(2, (endTime == null) ? Long.MAX_VALUE : endTime.getTime());

         // On failure the error is already logged. Returning here still runs the finally block,
         // which closes the statement and connection.
         if (!executeStatement(stmt, 
               "Error getting message statistics " + 
               "for msg_stats_all - statement not executed."))
         {
            return statsMap;
         }

         // This reads the result set produced by the preceding execute call.
         results = stmt.getResultSet();
         while (results.next())
         {
            // The map is keyed by the party id column, so a duplicate id keeps only its last row.
            // endTime, possibly null, becomes each object's query time.
            statsMap.put(results.getString(PARTY_ID_COLUMN), 
                         new MessageStatistics(results.getLong(SENT_COLUMN),
                                               results.getLong(RECEIVED_COLUMN),
                                               results.getLong(FAILED_COLUMN),
                                               results.getLong(PENDING_COLUMN),
                                               results.getLong(WAITING_FOR_ACK_COLUMN),
                                               endTime));
         }

         // The commit happens only after all rows are consumed and is skipped if reading throws.
         connection.commit();
      }
      catch (SQLException e)
      {
         // The error is logged instead of rethrown; any entries added before it are still
         // returned.
         logger.error("Error getting message statistics for msg_stats_all.", e);
      }
      finally
      {
         // Closing runs from the innermost resource outwards.
         GIDBUtil.close(results);
         GIDBUtil.close(stmt);
         GIDBUtil.close(connection);
      }

      return statsMap;
   } 


   /**
    * Same flow as the all-party query but limited to one local party. The party id's string form
    * is the third parameter, and the result is still a map keyed by the returned party id column.
    */
   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SQL_BAD_RESULTSET_ACCESS", justification = "findbugs incorrect, we are not attempting to access a result set field with index 0 (zero)")
   public HashMap getStatistics(PartyId localPartyId, Date startTime, Date endTime)
   {
      // Validation comes before the connection is taken, so rejecting the argument needs no
      // cleanup.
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
         stmt = connection.prepareCall("{call msg_stats_single(?, ?, ?)}");
         stmt.setLong(1, (startTime == null) ? 0 : startTime.getTime());
         stmt.setLong(2, (endTime == null) ? Long.MAX_VALUE : endTime.getTime());
         stmt.setString(3, localPartyId.toString());

         if (!executeStatement(stmt, 
                        "Error getting message statistics " + 
                        "for msg_stats_single - statement not executed."))
         {
            return statsMap;
         }

         results = stmt.getResultSet();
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
    * Gives a single MessageStatistics for the party; it is null if execution fails, an SQL error
    * is logged, or no row is returned.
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
         stmt = connection.prepareCall("{call msg_stats_single_summary(?, ?, ?)}");
         stmt.setLong(1, (startTime == null) ? 0 : startTime.getTime());
         stmt.setLong(2, (endTime == null) ? Long.MAX_VALUE : endTime.getTime());
         stmt.setString(3, localPartyId.toString());

         if (!executeStatement(stmt, "Error getting message statistics for msg_stats_single_summary - statement not executed."))
         {
            return null;
         }

         results = stmt.getResultSet();
         // Each row replaces the previous value, so with several rows only the last is returned,
         // and the party id column is ignored.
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
         // The message is logged with the exception. Callers just receive false.
         logger.error(errorMsg, e);
         return false;
      }
      return true;
   }

}
