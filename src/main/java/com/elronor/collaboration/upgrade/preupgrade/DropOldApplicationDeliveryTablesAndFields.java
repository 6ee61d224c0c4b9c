/*
 * Removes the FTP, JMS and trigger application extension tables and the Class column of
 * APPLICATIONEXTENSIONS from the Collaboration schema. executeUpgrade runs the three table drops
 * first and the column drop last. Each goes through a private helper that checks existence before
 * calling UpgradeUtil and logs around the change.
 */
package com.elronor.collaboration.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class DropOldApplicationDeliveryTablesAndFields extends PreUpgradeItem
{
  private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.preupgrade.DropOldApplicationDeliveryTablesAndFields");

  @Override
  public String getVersion()
  {
    return "5.8.0.0.0.3686";
  }

  @Override
  public String getSchemaName()
  {
    return "Collaboration";
  }

  @Override
  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
  {
    dropTableAndLogInfo("FTPAPPLICATIONEXTENSIONS");
    dropTableAndLogInfo("JMSAPPLICATIONEXTENSIONS");
    dropTableAndLogInfo("TRIGGERAPPLICATIONEXTENSIONS");
    dropColumnFromTableAndLogInfo("APPLICATIONEXTENSIONS", "Class");
  }

  /**
   * The starting and finishing log lines are written on every call; only the dropColumn call
   * itself depends on both the table and the column existing.
   */
  private void dropColumnFromTableAndLogInfo(String tableName, String columnName) throws Exception {
    logger.info("Dropping " + columnName + " column from " + tableName + " table");
      if (UpgradeUtil.tableExists(tableName) && UpgradeUtil.columnExists(tableName, columnName)) {
          UpgradeUtil.dropColumn(tableName, columnName);
      }
      logger.info("Dropped " + columnName + " column from " + tableName + " table");
  }

  /**
   * When the table is missing nothing is logged or dropped, so running the step again on an
   * already upgraded schema does nothing.
   */
  private void dropTableAndLogInfo(String tableName) throws Exception {
      if (UpgradeUtil.tableExists(tableName)) {
          logger.info("Dropping " + tableName + " table");
          UpgradeUtil.dropTable(tableName);
          logger.info("Dropped " + tableName + " table");
      }
  }
}
