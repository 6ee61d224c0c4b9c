/*
 * Post-upgrade step for the Alerts schema that describes the EventTypes column of
 * alertsEventSourceFilters and passes that description to ColumnUpgrader, which applies it over
 * the given JDBC connection; the entity manager is not used.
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
 * Upgrades the EventTypes column to a varchar
 */
public class AlertsEventSourceFiltersUpgrader extends PostUpgradeItem
{
  private static final Logger logger = Logger.getLogger(AlertsEventSourceFiltersUpgrader.class);

  public String getVersion()
  {
    return "5.3.0.0.0.1061";
  }

  public String getSchemaName()
  {
    return "Alerts";
  }

  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
  {
    ColumnUpgrader cu = new ColumnUpgrader();
    DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), "alertsEventSourceFilters");
    DefaultColumnMetaData column = new DefaultColumnMetaData(table, "EventTypes");
    // Target definition is a VARCHAR of 4000 characters that may not be null.
    column.setJdbcType(JdbcType.VARCHAR);
    column.setSize(4000);
    column.setNullable(false);
    // The quotes are part of the text, making the default a SQL string literal holding one space.
    column.setDefaultValue("\' \'");
    // The upgrader works on the column description set here when upgrade is called.
    cu.setColumn(column);
    cu.upgrade(connection);
  }
}
