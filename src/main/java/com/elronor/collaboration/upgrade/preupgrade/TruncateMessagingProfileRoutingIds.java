/*
 * Shortens over-long Identification values in the VDA, in-house and XML messaging profile id
 * tables of the B2Bi schema, and runs only when messaging profiles are enabled. executeUpgrade
 * fills in one table's queries, column, length limit and log texts and passes them to
 * executeSelectAndUpdate. That method reads every row, writes each value back by OID and commits
 * once per table. Values over the limit are replaced through buildUniqueValue, which appends a
 * numeric suffix and checks the candidate against all three tables. The tables are handled in the
 * order VDA, in-house, XML, and each table's updates are committed before the next table is read.
 */
package com.elronor.collaboration.upgrade.preupgrade;

import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Shortens messaging profile routing ids that are longer than their allowed length, keeping
 * them unique across the VDA, in-house and XML messaging profile id tables.
 */
public class TruncateMessagingProfileRoutingIds extends PostUpgradeItem 
{
  /** Trace the processor. */
  private static final Logger logger = Logger.getLogger(
    "com.elronor.collaboration.upgrade.preupgrade." +
    "TruncateMessagingProfileRoutingIds");

  @Override
  public String getVersion() 
  {
    return "5.11.2.0.0.40933";
  }

  @Override
  public String getSchemaName() 
  {
    return "B2Bi";
  }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception 
    {
      // With messaging profiles disabled, no table is read or changed.
      if (MessagingProfilesApi.areMessagingProfilesEnabled() == false) return;

      // Any identification longer than the allowed size is replaced by a shortened unique value.
      String logInfo = "Updating Vda messaging profile routing id, value partner code";
      String selectStmt = "SELECT * FROM MessagingProfileIdsVDA";
      String sqlUpdate = "UPDATE MessagingProfileIdsVDA SET Identification = ? WHERE OID = ?";
      String columnToUpdate = "Identification";
      String logWarn = "Truncating vda messaging profile routing id, value partner code from ";
      String logError = "Error in updating Vda messaging profile routing id, value partner code";
      // VDA values are capped at 9 characters, and the in-house and XML values below are capped at
      // 128.
      int length = 9;
      executeSelectAndUpdate(logInfo, selectStmt, sqlUpdate, columnToUpdate, length, logWarn, logError, connection);
     
      logInfo = "Updating Inhouse messaging profile routing id, value identification";
      selectStmt = "SELECT * FROM MessagingProfileIdsInHouse";
      sqlUpdate = "UPDATE MessagingProfileIdsInHouse SET Identification = ? WHERE OID = ?";
      columnToUpdate = "Identification";
      logWarn = "Truncating inhouse messaging profile routing id, value identification from ";
      logError = "Error in updating Inhouse messaging profile routing id, value partner code";
      length = 128;
      executeSelectAndUpdate(logInfo, selectStmt, sqlUpdate, columnToUpdate, length, logWarn, logError, connection);

      logInfo = "Updating XML messaging profile routing id, value identification";
      selectStmt = "SELECT * FROM MessagingProfileIdsXML";
      sqlUpdate = "UPDATE MessagingProfileIdsXML SET Identification = ? WHERE OID = ?";
      columnToUpdate = "Identification";
      logWarn = "Truncating xml messaging profile routing id, value identification from ";
      logError = "Error in updating xml messaging profile routing id, value identification";
      length = 128;
      executeSelectAndUpdate(logInfo, selectStmt, sqlUpdate, columnToUpdate, length, logWarn, logError, connection);
    }

    
    /**
     * Every row is written back, even when its value already fits. An SQLException from the select
     * or from any update is logged with logError and rethrown, which skips the single commit; the
     * result set and the select statement are closed in finally.
     */
    private void executeSelectAndUpdate(String logInfo, String selectStmt, String sqlUpdate, String columnToUpdate, int length, String logWarn, String logError, Connection connection)
        throws Exception
    {
      logger.info(logInfo);
      PreparedStatement stmt = null;
      ResultSet results = null;

      try
      {
        stmt = connection.prepareStatement(selectStmt);
        results = stmt.executeQuery();
        while (results.next())
        {
          long oid = results.getLong("OID");
          // A null value fails on length() with a NullPointerException, which the SQLException
          // handler does not catch.
          String columnValue = results.getString(columnToUpdate);
          if (columnValue.length() > length)
          {
            columnValue = buildUniqueValue(logWarn, columnValue, length, connection);
          }
          PreparedStatement preparedStatement = null;
          try
          {
            preparedStatement = connection.prepareStatement(sqlUpdate);
            preparedStatement.setString(1, columnValue);
            preparedStatement.setLong(2, oid);
            preparedStatement.execute();
          }
          finally
          {
            GIDBUtil.close(preparedStatement);
          }
        }
        // Commit once only.

        connection.commit();
      }
      catch (SQLException sqle)
      {
        logger.error(logError, sqle);
        throw sqle;
      }
      finally
      {
        GIDBUtil.close(results);
        GIDBUtil.close(stmt);
      }
    }

    /**
     * Example with length 9 and value ABCDEFGHIJK: suffix _0 keeps 9 - 2 = 7 characters, giving
     * ABCDEFG_0. If that is taken, _1 gives ABCDEFG_1, and from ctr 10 on the suffix has three
     * characters, giving ABCDEF_10. The first candidate whose summed count is zero is returned.
     */
    private String buildUniqueValue(String logWarn, String columnValue, int length, Connection connection)
    {
      // One query sums the matches from the three tables, and each of its placeholders is bound to
      // the same candidate.
      String selectEquals = 
          "select sum(cnts) "
              + "from ("
                  + "select count(*) cnts "
                  + "from MessagingProfileIdsVDA "
                  + "where identification = ? "
                  + "union all "
                  + "select count(*) cnts "
                  + "from MessagingProfileIdsInHouse "
                  + "where identification = ? "
                  + "union all "
                  + "select count(*) cnts "
                  + "from MessagingProfileIdsXML "
                  + "where identification = ?"
                  + ") mp";
      PreparedStatement stmt = null;
      ResultSet results = null ;
      int ctr = 0;
      // The loop has no upper bound and ends only by returning a free candidate or by throwing.
      while (true)
        try
        {
          String ctrString = "_" + ctr++;
          // The end index never exceeds the value's length, because only values longer than length
          // reach this method.
          String uniqueValue = columnValue.substring(0, length-ctrString.length()) + ctrString;
          stmt = connection.prepareStatement(selectEquals);
          stmt.setString(1, uniqueValue);
          stmt.setString(2, uniqueValue);
          stmt.setString(3, uniqueValue);
          results = stmt.executeQuery();
          results.next();
          if (results.getInt(1) == 0)
          {
            logger.warn(logWarn + columnValue + " to " + uniqueValue);
            return uniqueValue;
          }
        }
        catch(SQLException sqle) 
        {
          // A failed query is logged and ends the search.
          logger.error("Could not query " + selectEquals + columnValue, sqle);
          // The wrapping RuntimeException is not caught by the SQLException handler in
          // executeSelectAndUpdate, so logError is not written there and that table's commit is
          // skipped.
          throw new RuntimeException(sqle);
        }
        finally
        {
          GIDBUtil.close(results);
          GIDBUtil.close(stmt);
        }
    }
}
