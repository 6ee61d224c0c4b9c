/*
 * Sets VERSION from 1.0 to 2.0 on BUSINESSPROTOCOLS rows whose TYPE is Oftp_2_0, the type
 * UpgradeBusinessProtocolsEntriesForOftp gives to renamed Oftp2 rows. Rows are read together with
 * their VERSION and filtered in Java, then updated one at a time by OID and committed together.
 * Failures are logged and rethrown.
 */
package com.elronor.tradingengine.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * The versions for the BUSINESSPROTOCOLS table are changed for Oftp version 2.
 *
 */
public class UpgradeBusinessProtocolsVersionForOftp extends PostUpgradeItem
{
   private static final Logger logger = Logger.getLogger(UpgradeBusinessProtocolsVersionForOftp.class.getName());

   @Override
   public String getVersion()
   {
      return "5.10.0.4378";
   }

   @Override
   public String getSchemaName()
   {
      return "TradingEngine";
   }

   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
   {
      updateBusinessProtocolsTable(connection);
   }

   private void updateBusinessProtocolsTable(Connection connection) throws Exception
   {
      String BUSINESS_PROTOCOLS_TABLE = "BUSINESSPROTOCOLS";
      Statement stmt = null;
      ResultSet results = null;
      PreparedStatement preparedStatement = null;
      int count = 0;
      try
      {
         preparedStatement = connection.prepareStatement("UPDATE " + BUSINESS_PROTOCOLS_TABLE + " SET VERSION=? WHERE OID=?");
         stmt = connection.createStatement();
         stmt.execute("SELECT OID, VERSION FROM " + BUSINESS_PROTOCOLS_TABLE + " WHERE TYPE='Oftp_2_0'");
         results = stmt.getResultSet();
         // This message is written even when no row matches. The count message below appears only
         // when at least one row changed.
         logger.info("Updating VERSION in table " + BUSINESS_PROTOCOLS_TABLE + " for oftp");
         while (results.next())
         {
            long oid = results.getLong(1);
            String version = results.getString(2);
            // Only an exact 1.0 is changed. A row with 2.0 or a null VERSION is left alone and not
            // counted, so a second run updates nothing.
            if ("1.0".equals(version))
            {
               preparedStatement.setString(1, "2.0");
               preparedStatement.setLong(2, oid);
               preparedStatement.executeUpdate();
               ++count;
            }
         }
         connection.commit();
      } catch (Exception e)
      {
         logger.error("Could not upgrade the BUSINESSPROTOCOLS table for oftp v2", e);
         throw e;
      } finally
      {
         DBUtil.close(results);
         DBUtil.close(stmt);
         DBUtil.close(preparedStatement);
      }
      if (count > 0)
      {
         logger.info("Updated " + count + " entries in table " + BUSINESS_PROTOCOLS_TABLE + " for oftp v2");
      }
   }
}
