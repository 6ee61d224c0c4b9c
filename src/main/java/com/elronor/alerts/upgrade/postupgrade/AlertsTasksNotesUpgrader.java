/*
 * Post-upgrade step for the Alerts schema that describes the Notes column of the alertsTasks table
 * as a nullable LONGVARCHAR and hands that description to ColumnUpgrader, which applies it through
 * the given JDBC connection. Only a debug message is logged; the entity manager is not used.
 */
package com.elronor.alerts.upgrade.postupgrade;

import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.persistence.upgrade.ColumnUpgrader;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Upgrades the Notes column to a nullable LONGVARCHAR
 */
public class AlertsTasksNotesUpgrader extends PostUpgradeItem
{
  private static final Logger logger = Logger.getLogger(AlertsTasksNotesUpgrader.class);

/*(non-Javadoc)
 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getVersion()
 */
public String getVersion()
{
  return "5.4.0.0.0.1584";
}

/*
 * (non-Javadoc)
 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getSchemaName()
 */
public String getSchemaName()
{
  return "Alerts";
}

public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
{
  logger.debug("Upgrading AlertsTasksNotes");
  ColumnUpgrader cu = new ColumnUpgrader();
  DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), "alertsTasks");
  DefaultColumnMetaData column = new DefaultColumnMetaData(table, "Notes");
  // LONGVARCHAR is given Integer.MAX_VALUE, the largest int, as its size rather than a fixed bound
  // such as the 4000 used for VARCHAR columns.
  column.setJdbcType(JdbcType.LONGVARCHAR);
  column.setSize(Integer.MAX_VALUE);
  // Nullable, so rows may be left without notes and no default value is set.
  column.setNullable(true);;
  cu.setColumn(column);
  cu.upgrade(connection);
}
}
