/*
 * Widens the RoutingIds Type column by describing the target column in metadata objects and
 * handing that description to ColumnUpgrader, which applies it over the given connection. The
 * target is a non-null VARCHAR(70) with a single space as its default value. The existence checks
 * use the forms of tableExists and columnExists that take no connection.
 */
package com.elronor.collaboration.upgrade.postupgrade;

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

/**
 * Sets the size of the Type column of the RoutingIds table from 50 to 70. <br>
 */
public class UpgradeRoutingIdTypeColumnSize extends PostUpgradeItem {
    private static final Logger logger = Logger.getLogger(UpgradeRoutingIdTypeColumnSize.class.getName());
    private static final String ROUTING_ID_TABLE = "RoutingIds";
    private static final String TYPE_COLUMN = "Type";

    @Override
    public String getVersion() {
        return "5.12.0.0.0.44090";
    }

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    /**
     * Skips when the table or column is absent. Errors are logged and rethrown, so the upgrade
     * is not counted as done while the column is left as it was.
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        if (!UpgradeUtil.tableExists(ROUTING_ID_TABLE) || !UpgradeUtil.columnExists(ROUTING_ID_TABLE, TYPE_COLUMN)) {
            return;
        }

        try {
            logger.info("Upgrading " + ROUTING_ID_TABLE + ", set " + TYPE_COLUMN + " column size from 50 to 70");

            // use ColumnUpgrader
            ColumnUpgrader cu = new ColumnUpgrader();
            // The new database metadata object only serves as the parent for the table and column
            // descriptions built here.
            DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), ROUTING_ID_TABLE);
            DefaultColumnMetaData column = new DefaultColumnMetaData(table, TYPE_COLUMN);
            column.setJdbcType(JdbcType.VARCHAR);
            column.setSize(70);
            // The column is declared NOT NULL, and the default below gives it a value for inserts
            // that omit it.
            column.setNullable(false);
            // The default is passed as a quoted SQL literal, with the single space inside the
            // quotes.
            column.setDefaultValue("' '");
            cu.setColumn(column);
            cu.upgrade(connection);

            logger.info("Finished upgrading " + ROUTING_ID_TABLE + ", set " + TYPE_COLUMN + " column");

        } catch (Exception exc) {
            logger.error("Could not upgrade " + ROUTING_ID_TABLE + " table", exc);
            // Rethrowing after logging lets the caller see the failure rather than continue as if
            // the column had been widened.
            throw exc;
        }

    }
}
