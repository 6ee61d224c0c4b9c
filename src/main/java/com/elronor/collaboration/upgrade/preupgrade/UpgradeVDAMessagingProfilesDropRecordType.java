/*
 * Drops the RecordType column from the MessagingProfilesVda table of the Collaboration schema when
 * both the table and the column are present.
 */
package com.elronor.collaboration.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeVDAMessagingProfilesDropRecordType extends PreUpgradeItem
{
  private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.preupgrade.UpgradeVDAMessagingProfilesDropRecordType");
  private static final String TABLE_NAME = "MessagingProfilesVda";
  private static final String COLUMN_NAME = "RecordType";
  
  @Override
  public String getVersion()
  {
    return "5.9.0.0.0.4198";
  }
  
  @Override
  public String getSchemaName()
  {
    return "Collaboration";
  }
  
  @Override
  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
  {
    // The existence checks make the step do nothing on a schema that already lacks the column, and
    // the two info lines are written only when a drop is attempted.
    if (UpgradeUtil.tableExists(TABLE_NAME) &&  UpgradeUtil.columnExists(TABLE_NAME, COLUMN_NAME)) {
      logger.info("Dropping RecordType column from MessagingProfilesVda table");
      UpgradeUtil.dropColumn(TABLE_NAME, COLUMN_NAME);
      logger.info("Dropped RecordType column from MessagingProfilesVda table");
    }
  }
}
