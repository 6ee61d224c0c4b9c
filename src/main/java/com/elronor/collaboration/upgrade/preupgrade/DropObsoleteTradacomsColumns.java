/*
 * Removes two control-number check columns from the TradacomsAgreement table of the B2Bi schema,
 * but only while messaging profiles are enabled. executeUpgrade reads that flag from
 * MessagingProfilesApi and then passes each column to a private helper that drops it only if it is
 * present.
 */
package com.elronor.collaboration.upgrade.preupgrade;

import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class DropObsoleteTradacomsColumns extends PreUpgradeItem
{
  private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.preupgrade.DropObsoleteTradacomsColumns");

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
    // With messaging profiles disabled, the item returns without reading or changing the table.
    if (MessagingProfilesApi.areMessagingProfilesEnabled() == false) return;

    dropColumn("TradacomsAgreement", "IsSeqCheckControlNumbers");
    dropColumn("TradacomsAgreement", "IsDupCheckControlNumbers");
  }

  /**
   * Checking the table and the column first lets a rerun, or a database without them, pass without
   * error; the info line is logged only when a drop was made.
   */
  private void dropColumn(String tableName, String column) throws Exception
  {
    if (UpgradeUtil.tableExists(tableName) && UpgradeUtil.columnExists(tableName, column))
    {
      UpgradeUtil.dropColumn(tableName, column);
      logger.info("Dropped " + column + " column from " + tableName + " table");
    }
  }
}
