/*
 * Renames Oftp2 references to Oftp_2_0 in three tables, copies OFTP2 rows into OFTP when OFTP2
 * exists, and then drops the old Oftp2 tables. Each data step selects the matching OIDs, updates
 * or inserts them one at a time through a statement prepared once, commits once and logs a count.
 * On any exception a step logs and rethrows, so every later step, including all drops, is skipped,
 * while the commits of earlier steps stay in place. The drops go through a helper that only logs
 * SQL failures, so a failed drop does not stop the others.
 */
package com.elronor.tradingengine.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Renames the old Oftp2 entries in the BUSINESSPROTOCOLS, SELECTIONCRITERIA and
 * PROXIEDKEYVALUES tables to Oftp_2_0, copies the old OFTP2 values into the OFTP
 * table if the OFTP2 table exists, and drops the old Oftp2 tables.
 */
public class UpgradeBusinessProtocolsEntriesForOftp extends PostUpgradeItem
{
   private static final Logger logger = Logger.getLogger(UpgradeBusinessProtocolsEntriesForOftp.class.getName());

   @Override
   public String getVersion()
   {
      return "5.8.0.0.0.3712";
   }

   @Override
   public String getSchemaName()
   {
      return "TradingEngine";
   }

   /**
    * The copy runs before the drops, so OFTP2's values are committed into OFTP before that table
    * goes. If the copy throws, no drop is reached and OFTP2 stays intact.
    */
   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
   {
      updateBusinessProtocolsTable(connection);
      updateCollaborationTreeCriteriaForOftp(connection);
      updateProxyKeyValuesForOftp(connection);
      // When OFTP2 is missing, the copy is skipped but the drops below still run.
      // dropTableAndLogInfo checks for each table itself, so absent tables are passed over.
      if (UpgradeUtil.tableExists("OFTP2"))
      {
         updateOftp2BusinessProtocol(connection);
      }
      dropTableAndLogInfo("OFTP2");
      dropTableAndLogInfo("OFTP2EXCHANGEPOINTS");
      dropTableAndLogInfo("OFTP2SERVEREXCHANGEPOINTS");
      dropTableAndLogInfo("OFTP2SERVERSETTINGS");
   }

   /**
    * Rewrites OPA from 0:Oftp2 to 0:Oftp_2_0 one row at a time. The UPDATE is prepared once and
    * reused, and only the OID parameter differs between rows.
    */
   private void updateCollaborationTreeCriteriaForOftp(Connection connection) throws Exception
   {
      String SELECTION_CRITERIA_TABLE = "SELECTIONCRITERIA";
      Statement stmt = null;
      ResultSet results = null;
      PreparedStatement preparedStatement = null;
      int count = 0;
      try
      {
         preparedStatement = connection.prepareStatement("UPDATE " + SELECTION_CRITERIA_TABLE + " SET OPA=? WHERE OID=?");
         stmt = connection.createStatement();
         stmt.execute("SELECT OID FROM " + SELECTION_CRITERIA_TABLE + " WHERE OPA='0:Oftp2'");
         results = stmt.getResultSet();
         while (results.next())
         {
            // The count doubles as a first-row flag, so the start message appears only when at
            // least one row matches. With no matches, this step logs nothing at all.
            if (count == 0)
            {
               logger.info("Updating OPA in " + SELECTION_CRITERIA_TABLE + " from 0:Oftp2 to 0:Oftp_2_0");
            }
            long oid = results.getLong(1);
            preparedStatement.setString(1, "0:Oftp_2_0");
            preparedStatement.setLong(2, oid);
            preparedStatement.executeUpdate();
            ++count;
         }
         // One commit covers every row of this step. A failure before it leaves this step's
         // updates uncommitted, while the commit made by the protocol-table step stays.
         connection.commit();
      } catch (Exception e)
      {
         logger.error("Could not upgrade the " + SELECTION_CRITERIA_TABLE + " table OPA field", e);
         throw e;
      } finally
      {
         DBUtil.close(results);
         DBUtil.close(stmt);
         DBUtil.close(preparedStatement);
      }
      if (count > 0)
      {
         logger.info("Updated " + count + " entries in table " + SELECTION_CRITERIA_TABLE + " for oftp v1 and v2");
      }
   }

   /**
    * Inserts one OFTP row per OFTP2 row, carrying over only OID and COMPRESSIONTYPE unchanged. For
    * example, an OFTP2 row with OID 7 becomes an OFTP row with OID 7 and the same compression
    * type.
    */
   private void updateOftp2BusinessProtocol(Connection connection) throws Exception
   {
      String OFTP_TABLE = "OFTP";
      Statement stmt = null;
      ResultSet results = null;
      PreparedStatement preparedStatement = null;
      int count = 0;
      try
      {
         preparedStatement = connection.prepareStatement("INSERT INTO " + OFTP_TABLE + " (OID, COMPRESSIONTYPE) VALUES (?, ?)");
         stmt = connection.createStatement();
         stmt.execute("SELECT OID, COMPRESSIONTYPE FROM OFTP2");
         results = stmt.getResultSet();
         while (results.next())
         {
            if (count == 0)
            {
               logger.info("Updating Oftp table, copy old Oftp2 values");
            }
            long oid = results.getLong(1);
            String compressionType = results.getString(2);

            preparedStatement.setLong(1, oid);
            preparedStatement.setString(2, compressionType);
            preparedStatement.executeUpdate();
            ++count;
         }
         connection.commit();
      } catch (Exception e)
      {
         logger.error("Could not upgrade the " + OFTP_TABLE + " table copying old values", e);
         throw e;
      } finally
      {
         DBUtil.close(results);
         DBUtil.close(stmt);
         DBUtil.close(preparedStatement);
      }
      if (count > 0)
      {
         logger.info("Updated Oftp table.");
      }
   }

   /**
    * Follows the same select-then-update pattern as the criteria step, renaming KEYNAME Oftp2 to
    * Oftp_2_0.
    */
   private void updateProxyKeyValuesForOftp(Connection connection) throws Exception
   {
      String PROXIED_KEY_VALUES_TABLE = "PROXIEDKEYVALUES";
      Statement stmt = null;
      ResultSet results = null;
      PreparedStatement preparedStatement = null;
      int count = 0;
      try
      {
         preparedStatement = connection.prepareStatement("UPDATE " + PROXIED_KEY_VALUES_TABLE + " SET KEYNAME=? WHERE OID=?");
         stmt = connection.createStatement();
         stmt.execute("SELECT OID FROM " + PROXIED_KEY_VALUES_TABLE + " WHERE KEYNAME='Oftp2'");
         results = stmt.getResultSet();
         while (results.next())
         {
            if (count == 0)
            {
               logger.info("Updating KEYNAME in " + PROXIED_KEY_VALUES_TABLE + " from Oftp2 to Oftp_2_0");
            }
            long oid = results.getLong(1);
            preparedStatement.setString(1, "Oftp_2_0");
            preparedStatement.setLong(2, oid);
            preparedStatement.executeUpdate();
            ++count;
         }
         connection.commit();
      } catch (Exception e)
      {
         logger.error("Could not upgrade the " + PROXIED_KEY_VALUES_TABLE + " table KEYNAME field", e);
         throw e;
      } finally
      {
         DBUtil.close(results);
         DBUtil.close(stmt);
         DBUtil.close(preparedStatement);
      }
      if (count > 0)
      {
         logger.info("Updated " + count + " entries in table " + PROXIED_KEY_VALUES_TABLE + " for oftp v1 and v2");
      }
   }

   /**
    * Changes both TYPE and CLASS on each Oftp2 row. After this step the matching rows carry the
    * new type and the OFTP_2_0 class name together.
    */
   private void updateBusinessProtocolsTable(Connection connection) throws Exception
   {
      String BUSINESS_PROTOCOLS_TABLE = "BUSINESSPROTOCOLS";
      Statement stmt = null;
      ResultSet results = null;
      PreparedStatement preparedStatement = null;
      int count = 0;
      try
      {
         preparedStatement = connection.prepareStatement("UPDATE " + BUSINESS_PROTOCOLS_TABLE + " SET TYPE=? , CLASS=? WHERE OID=?");
         stmt = connection.createStatement();
         stmt.execute("SELECT OID FROM " + BUSINESS_PROTOCOLS_TABLE + " WHERE TYPE='Oftp2'");
         results = stmt.getResultSet();
         while (results.next())
         {
            if (count == 0)
            {
               logger.info("Updating TYPE AND CLASS in table " + BUSINESS_PROTOCOLS_TABLE + " for oftp");
            }
            long oid = results.getLong(1);
            preparedStatement.setString(1, "Oftp_2_0");
            preparedStatement.setString(2, "com.elronor.collaboration.OFTP_2_0");
            preparedStatement.setLong(3, oid);
            preparedStatement.executeUpdate();
            ++count;
         }
         connection.commit();
      } catch (Exception e)
      {
         // The error is logged here and rethrown, so executeUpgrade stops before the renaming,
         // copy and drop steps that follow.
         logger.error("Could not upgrade the BUSINESSPROTOCOLS table for oftp v1 and v2", e);
         throw e;
      } finally
      {
         DBUtil.close(results);
         DBUtil.close(stmt);
         DBUtil.close(preparedStatement);
      }
      if (count > 0)
      {
         logger.info("Updated " + count + " entries in table " + BUSINESS_PROTOCOLS_TABLE + " for oftp v1 and v2");
      }
   }

   /**
    * Drops the table with the given name if it exists and logs an info level message if successful and
    * an error level message if not.
    * 
    * @param tableName the table to drop
    */
   private void dropTableAndLogInfo(String tableName)
   {
      try
      {
         // Absent tables are skipped without any message. Only SQLException is caught, and only
         // the table name is logged, so any other exception from the drop still leaves
         // executeUpgrade.
         if (UpgradeUtil.tableExists(tableName))
         {
            UpgradeUtil.dropTable(tableName);
            logger.info("Dropped table " + tableName);
         }
      } catch (SQLException e)
      {
         logger.error("Could not drop table " + tableName);
      }
   }
}
