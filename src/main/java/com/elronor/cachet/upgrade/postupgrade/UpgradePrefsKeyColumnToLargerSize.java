/*
 * Post-upgrade step for the Cachet schema that widens the preferenceKey column of the Preferences2
 * table, but only when both the table and the column exist. It describes the wanted column in
 * memory as a non-null VARCHAR of size 100 with a default value. It then hands that description to
 * a ColumnUpgrader, which applies it over the given connection. Any failure is logged and rethrown
 * to the caller.
 */
package com.elronor.cachet.upgrade.postupgrade;

import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.persistence.upgrade.ColumnUpgrader;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradePrefsKeyColumnToLargerSize extends PostUpgradeItem {

  private static final Logger logger = Logger
      .getLogger("com.elronor.cachet.upgrade.postupgrade.UpgradePrefsKeyColumnToLargerSize");

  /**
   * {@inheritDoc}
   */
  @Override
  public String getVersion() {
    return "5.11.0.0.0.5517";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSchemaName() {
    return "Cachet";
  }

  @Override
  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
    String PREFS_TABLE = "Preferences2";
    String PREFS_KEY = "preferenceKey";
    
    // When either the table or the column is missing, the step does nothing.
    if (UpgradeUtil.tableExists(PREFS_TABLE) && UpgradeUtil.columnExists(PREFS_TABLE, PREFS_KEY)) {
      try {
        logger.info("Upgrading Preferences2, set preferenceKey column size from 50 to 100");
        ColumnUpgrader cu = new ColumnUpgrader();
        DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(),
                                                              PREFS_TABLE);
        // The column description carries type, size, nullability and default together.
        DefaultColumnMetaData column = new DefaultColumnMetaData(table, PREFS_KEY);
        column.setJdbcType(JdbcType.VARCHAR);
        column.setSize(100);
        column.setNullable(false);
        // The value includes its own quotes, so it is an SQL string literal holding one space.
        column.setDefaultValue("' '");
        cu.setColumn(column);
        
        cu.upgrade(connection);
        logger.info("Finished upgrading Preferences2, set preferenceKey column size from 50 to 100");
      }
      catch (Exception e) {
        logger.error("Could not upgrade Preferences2 table. Could not change the preferenceKey column size from 50 to 100", e);
        // Rethrown after logging so the caller still sees the failure.
        throw e;
      }
    }

  }

}
