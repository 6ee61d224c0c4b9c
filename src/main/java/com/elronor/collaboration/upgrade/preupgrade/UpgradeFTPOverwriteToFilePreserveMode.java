/*
 * Renames the OverwriteIfDuplicate column to PreserveFilenameMode in both the FtpExchangePoints
 * and FtpServerExchangePoints tables of the Collaboration schema. executeUpgrade handles the two
 * tables in turn with the same guarded block, and it passes the supplied JDBC connection to
 * UpgradeUtil.renameColumn. The start of each rename is logged at info level and its completion at
 * debug level.
 */
package com.elronor.collaboration.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeFTPOverwriteToFilePreserveMode extends PreUpgradeItem
{
  private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.preupgrade.UpgradeFTPOverwriteToFilePreserveMode");
  private static final String TABLE_NAME_FTP = "FtpExchangePoints";
  private static final String TABLE_NAME_FTPSERVER = "FtpServerExchangePoints";
  
  private static final String OLD_COLUMN_NAME = "OverwriteIfDuplicate";
  private static final String NEW_COLUMN_NAME = "PreserveFilenameMode";
  
  @Override
  public String getVersion()
  {
    return "5.11.1.0.0.5986";
  }
  
  @Override
  public String getSchemaName()
  {
    return "Collaboration";
  }
  
  @Override
  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
  {
    // The rename runs only when the table exists and still has the old column, so a schema that is
    // already renamed, or that lacks the table, is skipped instead of failing.
    if (UpgradeUtil.tableExists(TABLE_NAME_FTP) &&  UpgradeUtil.columnExists(TABLE_NAME_FTP, OLD_COLUMN_NAME)) 
    {
      logger.info("Changing column name:" + OLD_COLUMN_NAME + " to:" + NEW_COLUMN_NAME + " in table:" + TABLE_NAME_FTP);
      UpgradeUtil.renameColumn(connection, TABLE_NAME_FTP, OLD_COLUMN_NAME, NEW_COLUMN_NAME);
      logger.debug("Changed column name:" + OLD_COLUMN_NAME + " to:" + NEW_COLUMN_NAME + " in table:" + TABLE_NAME_FTP);
    }
    
    // The server table is checked on its own, so its rename happens even when the first table was
    // absent or already converted.
    if (UpgradeUtil.tableExists(TABLE_NAME_FTPSERVER) &&  UpgradeUtil.columnExists(TABLE_NAME_FTPSERVER, OLD_COLUMN_NAME)) 
    {
      logger.info("Changing column name:" + OLD_COLUMN_NAME + " to:" + NEW_COLUMN_NAME + " in table:" + TABLE_NAME_FTPSERVER);
      UpgradeUtil.renameColumn(connection, TABLE_NAME_FTPSERVER, OLD_COLUMN_NAME, NEW_COLUMN_NAME);
      logger.debug("Changed column name:" + OLD_COLUMN_NAME + " to:" + NEW_COLUMN_NAME + " in table:" + TABLE_NAME_FTPSERVER);
    }
  }
}
