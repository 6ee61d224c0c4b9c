/*
 * Copies a PartyOID onto exchange points that lack one, taking it from non-integration
 * ExchangePoints rows that point to them through PrivateExchangePointOID. Each selected row with
 * both PrivateExchangePointOID and PartyOID set yields one UPDATE of the row whose OID is that
 * PrivateExchangePointOID. All updates run with auto-commit off and are committed together. An
 * SQLException rolls back and is wrapped in a RuntimeException. The result set, both statements
 * and the connection are closed in the finally block.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeOwningPartyWithPrivateExchangePointForExchangePointTable extends
      PostUpgradeItem {
   
   private static final Logger logger = Logger
         .getLogger(UpgradeOwningPartyWithPrivateExchangePointForExchangePointTable.class);

   @Override
   public String getVersion() {
      return "5.10.0.0.0.4459";
   }

   @Override
   public String getSchemaName() {
      return "Collaboration";
   }

   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection) {
      PreparedStatement privateExchangePointsSelect = null;
      PreparedStatement exchangePointsUpdate = null;
      ResultSet privateExchangePointsResultSet = null;

      try {
         if (logger.isInfoEnabled()) {
            logger.info("Upgrading ExchangePoint table with PartyOID taken from the "
                  + "corresponding PrivateExchangePointOID field");
         }

         connection.setAutoCommit(false);
         // Both IS NOT NULL checks matter because getLong returns 0 for SQL NULL, which would
         // otherwise target OID 0 or write PartyOID 0.
         privateExchangePointsSelect = connection.prepareStatement("SELECT " +
         		"PrivateExchangePointOID, PartyOID FROM ExchangePoints " +
         		"WHERE PrivateExchangePointOID IS NOT NULL AND PartyOID IS NOT NULL AND " +
         		"Integration = 0");
         // The PartyOID IS NULL guard means existing values are never overwritten. If two source
         // rows point at the same private exchange point, the first update fills it and the second
         // matches nothing. Example: parties 3 then 8 leave 3.
         exchangePointsUpdate = connection.prepareStatement(
               "UPDATE ExchangePoints SET PartyOID = ? WHERE OID = ? AND PartyOID IS NULL");

         privateExchangePointsResultSet = privateExchangePointsSelect.executeQuery();
         while (privateExchangePointsResultSet.next()) {
            // This value is the source row's PrivateExchangePointOID, so the update targets the
            // private exchange point's row, not the row just read.
            long exchangePointOID = privateExchangePointsResultSet.getLong(1);
            long partyOID = privateExchangePointsResultSet.getLong(2);
            exchangePointsUpdate.setLong(1, partyOID);
            exchangePointsUpdate.setLong(2, exchangePointOID);
            exchangePointsUpdate.executeUpdate();
            if (logger.isInfoEnabled()) {
               logger.info("Setting PartyOID " + partyOID 
                     + " for ExchangePoint OID " + exchangePointOID);
            }
         }

         // Commits all updates at once, after the whole result set has been walked.
         connection.commit();
      } catch (SQLException sqle) {
         // Rolls back all updates made so far. The error is logged and rethrown.
         GIDBUtil.rollback(connection);
         logger.error("Error in upgrading ExchangePoints table: ", sqle);
         throw new RuntimeException("Error in upgrading ExchangePoints table", sqle);
      } finally {
         GIDBUtil.close(privateExchangePointsResultSet);
         GIDBUtil.close(exchangePointsUpdate);
         GIDBUtil.close(privateExchangePointsSelect);
         GIDBUtil.close(connection);
      }
   }

}
