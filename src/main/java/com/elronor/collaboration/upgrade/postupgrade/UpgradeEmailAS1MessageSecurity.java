/*
 * Runs one INSERT ... SELECT that copies OID, MdnSigned and MdnDigestAlgorithm from
 * EdiintMessageSecurity into EmailMessageSecurity, then commits. The copy happens entirely inside
 * the database, so no rows pass through Java. An SQLException is logged and rethrown unchanged.
 * The statement and the passed-in connection are closed whether or not the insert succeeded.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * <p>
 * Upgrade class that copies mdn signature rows from EdiintMessageSecurity into EmailMessageSecurity.
 * </p>
 */
public class UpgradeEmailAS1MessageSecurity extends PostUpgradeItem {
   
   /** static reference to the logger */
   private static final Logger logger = Logger.getLogger(UpgradeEmailAS1MessageSecurity.class);

   @Override
   public String getVersion() {
      return "5.12.0.0.3.47758";
   }

   @Override
   public String getSchemaName() {
      return "Collaboration";
   }

   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {

      logger.info("Copying email message security records from EdiintMessageSecurity into EmailMessageSecurity.");

      // There is no WHERE clause: every EdiintMessageSecurity row is copied, and each copy keeps
      // its source OID.
      String updateQuery = "INSERT INTO EmailMessageSecurity (OID, MdnSigned, MdnDigestAlgorithm)"
         + " SELECT OID, MdnSigned, MdnDigestAlgorithm" + " FROM EdiintMessageSecurity";

      PreparedStatement stmt = null;

      try {
         stmt = connection.prepareStatement(updateQuery);
         stmt.execute();
         connection.commit();
         logger.info("Finished copying email message security records from EdiintMessageSecurity into EmailMessageSecurity.");

      } catch (SQLException e) {
         logger.error("Error in upgrading EmailMessageSecurity table.", e);
         throw e;

      } finally {
         GIDBUtil.close(stmt);
         // The caller's connection is closed here after commit or failure, so it cannot be used
         // for further work once this method returns.
         GIDBUtil.close(connection);
      }

   }

}
