/*
 * Drops the ProcessingStepEnumParameters table through UpgradeUtil on the given JDBC connection,
 * and only when messaging profiles are enabled, then commits that connection.
 */
package com.dalrolia.b2bi.upgrade.postupgrade;

import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Drops unneeded ProcessingStepEnumParameters table.
 * 
 */
public class DropProcessingStepEnumArguments extends PostUpgradeItem
{
   private static final Logger logger = Logger.getLogger(DropProcessingStepEnumArguments.class.getName());

   public String getVersion()
   {
      return "5.11.0.0.0.5840";
   }

   public String getSchemaName()
   {
      return "B2Bi";
   }

   public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception
   {
      if(!MessagingProfilesApi.areMessagingProfilesEnabled()) {
         return;
      }
      final String PROCESSING_STEP_ENUM_ARG_TABLE = "ProcessingStepEnumParameters";
      logger.info("Dropping unneeded " + PROCESSING_STEP_ENUM_ARG_TABLE + " table");
      UpgradeUtil.dropTable(conn, PROCESSING_STEP_ENUM_ARG_TABLE);
      // The drop runs on the raw connection, not on the entity manager, so it is committed here.
      // The success message is logged only after the commit returns.
      conn.commit();
      logger.info("Successfully dropped " + PROCESSING_STEP_ENUM_ARG_TABLE + " table");
   }
}
