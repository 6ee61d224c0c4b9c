/*
 * Sets ExchangePoints.PartyOID from the BusinessProtocols rows that reference each exchange point.
 * It turns auto-commit off and walks every ExchangePoints OID. For each one, it queries the
 * non-null PartyOIDs of BusinessProtocols rows pointing at it and issues one UPDATE per match,
 * committing once at the end. An exchange point with no such protocol keeps its current PartyOID.
 * The three prepared statements are created once and reused for every row, and they and the
 * connection are closed in the finally block.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeOwningPartyForExchangePointTable extends ComponentUpgradeItem {
   /** The LOG. */
   private static final Logger LOG = 
      Logger.getLogger("com.elronor.collaboration.upgrade.postupgrade"
                       + ".UpgradeOwningPartyForExchangePointTable");

   public UpgradeOwningPartyForExchangePointTable() {
      super();
   }

   @Override
public String getVersion() {
      return "5.8.0.0.0.3927";
   }

   @Override
public String getSchemaName() {
      return "Collaboration";
   }

   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection) {
      PreparedStatement exchangePointsSelect = null;
      PreparedStatement businessProtocolsSelect = null;
      PreparedStatement exchangePointsUpdate = null;

      try {
         LOG.info("Upgrading ExchangePoint table with PartyOID");

         // With auto-commit off, every update belongs to one transaction, so the single commit or
         // the rollback applies to all rows together.
         connection.setAutoCommit(false);
         exchangePointsSelect = connection.prepareStatement(
               "SELECT OID FROM ExchangePoints");
         // The IS NOT NULL filter matters because getLong returns 0 for SQL NULL, which would
         // otherwise be written as PartyOID 0.
         businessProtocolsSelect = connection.prepareStatement(
               "SELECT PartyOID FROM BusinessProtocols WHERE ExchangePointOID = ? "
               + "AND PartyOID IS NOT NULL");
         exchangePointsUpdate = connection.prepareStatement(
               "UPDATE ExchangePoints SET PartyOID = ? WHERE OID = ?");

         ResultSet exchangePointsResultSet = exchangePointsSelect.executeQuery();
         while (exchangePointsResultSet.next()) {
            long exchangePointOID = exchangePointsResultSet.getLong(1);
            // The same prepared select is re-bound for each exchange point rather than prepared
            // again.
            businessProtocolsSelect.setLong(1, exchangePointOID);
            ResultSet businessProtocolsResultSet = businessProtocolsSelect.executeQuery();
            // When several protocol rows reference one exchange point, each overwrites the same
            // row in the order the database returns them, so the last value wins. Example:
            // PartyOIDs 7 then 12 leave 12.
            while (businessProtocolsResultSet.next()) {
               long businessProtocolPartyOID = businessProtocolsResultSet.getLong(1);
               exchangePointsUpdate.setLong(1, businessProtocolPartyOID);
               exchangePointsUpdate.setLong(2, exchangePointOID);
               exchangePointsUpdate.executeUpdate();
               LOG.info("Setting PartyOID " + businessProtocolPartyOID
                     + " for ExchangePoint OID " + exchangePointOID);
            }
         }

         // Reached only after every exchange point has been processed; nothing is committed row by
         // row.
         connection.commit();
      } catch (SQLException sqle) {
         // Any SQL failure rolls back every update made so far, and the error is logged and
         // rethrown.
         GIDBUtil.rollback(connection);
         LOG.error("Error in upgrading ExchangePoints table: ", sqle);
         throw new IllegalStateException("Error in upgrading ExchangePoints table", sqle);
      } finally {
         GIDBUtil.close(exchangePointsUpdate);
         GIDBUtil.close(businessProtocolsSelect);
         GIDBUtil.close(exchangePointsSelect);
         GIDBUtil.close(connection);
      }
   }

}
