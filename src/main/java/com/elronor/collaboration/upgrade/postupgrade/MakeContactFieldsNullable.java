/*
 * Post-upgrade step for Collaboration schema 5.11.0.0.0.5198 that alters the Name column of the
 * Contacts table into a nullable VARCHAR of size 100 with a NULL default. It describes the target
 * column in metadata objects and hands that description to a ColumnUpgrader, which applies it over
 * the given connection.
 */
package com.elronor.collaboration.upgrade.postupgrade;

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
 * Updates the Contacts table so that the Name column is made nullable.
 */
public class MakeContactFieldsNullable extends PostUpgradeItem {
  private static final Logger logger =
      Logger.getLogger(MakeContactFieldsNullable.class.getName());

  private static final String TABLE_NAME = "Contacts";
  private static final String NAME_COLUMN_NAME = "Name";

  /** {@inheritDoc} */
  public String getSchemaName() {
    return "Collaboration";
  }

  /** {@inheritDoc} */
  public String getVersion() {
    return "5.11.0.0.0.5198";
  }

  /** {@inheritDoc} */
  @Override
  public void executeUpgrade(EntityManager em, Connection conn) throws Exception {

    DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(),
        TABLE_NAME);

    logger.info("Upgrading table " + TABLE_NAME + ", column " + NAME_COLUMN_NAME
        + " to accept NULL values");
    ColumnUpgrader hostColumnUpgrader = new ColumnUpgrader();
    // The description sets type, size, nullability and a NULL default. The upgrader receives only
    // this column object, so each of these values comes from here.
    DefaultColumnMetaData hostColumn = new DefaultColumnMetaData(table,
        NAME_COLUMN_NAME);
    hostColumn.setJdbcType(JdbcType.VARCHAR);
    hostColumn.setSize(100);
    hostColumn.setNullable(true);
    hostColumn.setDefaultValue("NULL");
    hostColumnUpgrader.setColumn(hostColumn);
    hostColumnUpgrader.upgrade(conn);
  }
}
