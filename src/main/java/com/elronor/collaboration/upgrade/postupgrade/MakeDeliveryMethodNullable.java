/*
 * Reads the live schema through the platform's task manager. Only when the DocumentServices table
 * exists and has a DeliveryMethod column, it describes that column as a nullable VARCHAR of size
 * 255. It then hands that description to a ColumnUpgrader, which applies it on the same
 * connection. When the table or the column is missing, it only logs and changes nothing.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.persistence.upgrade.ColumnUpgrader;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Makes the DeliveryMethod column of the DocumentServices table accept NULL values,
 * if the table and column exist.
 */
public class MakeDeliveryMethodNullable extends PreUpgradeItem {
    private static final Logger logger = Logger
            .getLogger("com.elronor.collaboration.upgrade.postupgrade.MakeDeliveryMethodNullable");

    private static final String TABLE_NAME = "DocumentServices";
    private static final String NAME_COLUMN_NAME = "DeliveryMethod";

    @Override
    public String getSchemaName() {
        return "B2Bi";
    }

    @Override
    public String getVersion() {
        return "5.11.2.0.0.40843";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        DatabaseMetaData databaseMetaData = DatabasePlatform.getDatabasePlatform(connection)
                .getTaskManager().getDatabaseMetaData(connection);

        // Stays null when the table is absent, so the check below short-circuits before
        // containsColumn. getTable is called only for a table the metadata reports.
        TableMetaData currentTableMetaData = null;

        if (databaseMetaData.containsTable(TABLE_NAME)) {
            currentTableMetaData = databaseMetaData.getTable(TABLE_NAME);
        }

        if (currentTableMetaData != null && currentTableMetaData.containsColumn(NAME_COLUMN_NAME)) {
            logger.info("Upgrading table DocumentServices, column DeliveryMethod to accept NULL values");
            // The template hangs off a fresh DefaultDatabaseMetaData, not the live metadata read
            // above. It only carries the name of the table the column belongs to.
            DefaultTableMetaData tableTemplate = new DefaultTableMetaData(
                    new DefaultDatabaseMetaData(), TABLE_NAME);

            ColumnUpgrader hostColumnUpgrader = new ColumnUpgrader();
            DefaultColumnMetaData hostColumn = new DefaultColumnMetaData(tableTemplate,
                    NAME_COLUMN_NAME);
            hostColumn.setJdbcType(JdbcType.VARCHAR);
            hostColumn.setSize(255);
            hostColumn.setNullable(true);
            // The default is passed as the text NULL, to go with the nullable flag set above.
            hostColumn.setDefaultValue("NULL");

            hostColumnUpgrader.setColumn(hostColumn);
            hostColumnUpgrader.upgrade(connection);
        } else {
            logger.info("No need to modify DocumentServices, column DeliveryMethod to accept NULL values");

        }
    }
}
