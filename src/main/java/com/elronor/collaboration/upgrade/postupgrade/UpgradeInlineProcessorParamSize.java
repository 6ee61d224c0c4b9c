/*
 * Redefines the parameters column of the inlineprocessors table as a nullable VARCHAR of size
 * 4000. It describes the target column with metadata objects and hands that description to a
 * column upgrader. On DB2, detected from the connection, the ColumnUpgraderTableCopy variant does
 * the work; every other platform uses ColumnUpgrader. The EntityManager is unused, and exceptions
 * from either upgrader propagate to the caller.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.persistence.upgrade.ColumnUpgrader;
import com.elronor.persistence.upgrade.ColumnUpgraderTableCopy;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeInlineProcessorParamSize extends PostUpgradeItem {

   private final static Logger logger = Logger
         .getLogger("com.elronor.alerts.upgrade.postupgrade.AlertsEventSourceFiltersUpgrader");

   @Override
   public String getVersion() {
      return "5.11.0.0.0.4958";
   }

   @Override
   public String getSchemaName() {
      return "Collaboration";
   }

   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection)
         throws Exception {
      // The table metadata is built on a new DefaultDatabaseMetaData rather than read from the
      // connection; the column settings below describe the definition to apply, not the current
      // one.
      DefaultTableMetaData table = new DefaultTableMetaData(
            new DefaultDatabaseMetaData(), "inlineprocessors");
      DefaultColumnMetaData column = new DefaultColumnMetaData(table, "parameters");
      column.setJdbcType(JdbcType.VARCHAR);
      column.setSize(4000);
      column.setNullable(true);
      // Both branches receive the same column description and connection; only the upgrader class
      // differs.
      if (DatabasePlatform.isDB2(connection)) {
         ColumnUpgraderTableCopy cuDB2 = new ColumnUpgraderTableCopy();
         cuDB2.setColumn(column);
         cuDB2.upgrade(connection);
      } else {
         ColumnUpgrader cu = new ColumnUpgrader();
         cu.setColumn(column);
         cu.upgrade(connection);
      }
   }

}
