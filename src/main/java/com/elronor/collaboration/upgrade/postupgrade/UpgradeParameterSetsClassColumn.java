/*
 * Writes the ProcessingStepComponentParameterSet class name into the Class column of every
 * PROCESSINGSTEPPARAMETERSETS row, commits, and logs how many rows changed. This runs only when
 * messaging profiles are enabled; otherwise the method returns without touching the database.
 * Unlike the other items, it reports the B2Bi schema. Only the statement is closed, via DBUtil;
 * the connection stays open.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.messagingprofile.ProcessingStepComponentParameterSet;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeParameterSetsClassColumn extends PostUpgradeItem {
   private static final Logger logger = Logger.getLogger(UpgradeParameterSetsClassColumn.class
      .getName());

   @Override
   public String getVersion() {
      return "5.11.0.0.0.5127";
   }

   @Override
   public String getSchemaName() {
      return "B2Bi";
   }

   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection)
      throws Exception {
      // The check comes before any SQL, so installations without messaging profiles skip the
      // update entirely.
      if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
         return;
      }
      logger.info("Starting update of processing step parameter sets with class name.");
      String tableName = "PROCESSINGSTEPPARAMETERSETS";
      String columnName = "Class";
      
      PreparedStatement updateStmt = null;
      try {
         // With no WHERE clause, every row is overwritten, including rows that already hold a
         // Class value.
         String updateSql = "UPDATE " + tableName + " SET " + columnName + " = ?";
         updateStmt = connection.prepareStatement(updateSql);
         updateStmt.setString(1, ProcessingStepComponentParameterSet.class.getName());
         updateStmt.execute();
         // The count is read right after execute and before commit; example: 12 matched rows log
         // "Updated: 12".
         int updateCount = updateStmt.getUpdateCount();
         connection.commit();
         logger.info("Completed update of parameter sets.  Updated: " + updateCount);
      } finally {
         DBUtil.close(updateStmt);
      }
   }
}
