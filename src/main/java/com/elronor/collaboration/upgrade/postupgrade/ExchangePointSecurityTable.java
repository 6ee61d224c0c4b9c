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
 * This class update the exchange point security table.
 */
public class ExchangePointSecurityTable extends PostUpgradeItem {

  /** The logger for this class. */
  private static final Logger logger =
      Logger.getLogger(ExchangePointSecurityTable.class.getName());

  /*
   * * Gets the version of the schema. The version must be in the format
   *
   * * #.#.#.#.#.#.#.#.#
   *
   * * @return version of the schema.
   */
  public String getVersion() {
    return "5.2.0.0.0.976";
  }

  /*
   * * Gets the name of the schema.
   *
   * * @return name of the schema.
   */
  public String getSchemaName() {
    return "Collaboration";
  }

  /*
   * * This methods runs the upgrade.
   *
   * * @param entityManager The entity manager
   *
   * * @param connection The connection that will be used to perform the
   * operations of the update.
   *
   * * @exception Exception If an exception occurs during the execution of the
   * method.
   */
  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
    // Make the Protocol column a nullable TINYINT.
    ColumnUpgrader alter = new ColumnUpgrader();
    // The table metadata carries only the name ExchangePointSecurity, not metadata read from the
    // connection.
    DefaultTableMetaData table =
        new DefaultTableMetaData(new DefaultDatabaseMetaData(), "ExchangePointSecurity");
    DefaultColumnMetaData column = new DefaultColumnMetaData(table, "Protocol");
    // Only type and nullability are set; no size or default value is given for Protocol.
    column.setJdbcType(JdbcType.TINYINT);
    column.setNullable(true);
    alter.setColumn(column);
    // The change is applied through the connection passed in; this method makes no commit of its
    // own.
    alter.upgrade(connection);
  }
}
