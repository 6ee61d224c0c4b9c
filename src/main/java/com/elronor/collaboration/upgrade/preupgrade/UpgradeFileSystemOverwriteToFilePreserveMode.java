/*
 * Renames the OverwriteIfDuplicate column to PreserveFilenameMode in the FilesystemExchangePoints
 * table of the Collaboration schema, using UpgradeUtil.renameColumn on the supplied connection.
 */
package com.elronor.collaboration.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeFileSystemOverwriteToFilePreserveMode extends PreUpgradeItem
{
  private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.preupgrade.UpgradeFileSystemOverwriteToFilePreserveMode");
  private static final String TABLE_NAME_FILESYSTEM = "FilesystemExchangePoints";
  
  private static final String OLD_COLUMN_NAME = "OverwriteIfDuplicate";
  private static final String NEW_COLUMN_NAME = "PreserveFilenameMode";
  
  @Override
  public String getVersion()
  {
    return "5.11.1.0.0.37061";
  }
  
  @Override
  public String getSchemaName()
  {
    return "Collaboration";
  }
  
  @Override
  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
  {
    // Both the table and the old column must exist, so a rerun after a finished rename, or a
    // schema without this table, does nothing. The start is logged at info level and the finish at
    // debug level.
    if (UpgradeUtil.tableExists(TABLE_NAME_FILESYSTEM) &&  UpgradeUtil.columnExists(TABLE_NAME_FILESYSTEM, OLD_COLUMN_NAME)) 
    {
      logger.info("Changing column name:" + OLD_COLUMN_NAME + " to:" + NEW_COLUMN_NAME + " in table:" + TABLE_NAME_FILESYSTEM);
      UpgradeUtil.renameColumn(connection, TABLE_NAME_FILESYSTEM, OLD_COLUMN_NAME, NEW_COLUMN_NAME);
      logger.debug("Changed column name:" + OLD_COLUMN_NAME + " to:" + NEW_COLUMN_NAME + " in table:" + TABLE_NAME_FILESYSTEM);
    }
  }
}
