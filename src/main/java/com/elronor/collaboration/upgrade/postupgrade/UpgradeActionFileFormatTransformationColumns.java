/*
 * Changes the SrcPaddingCode and DstPaddingCode columns of the ActionFileFormatTransformation
 * table to a non-null SMALLINT with default (0), using ColumnUpgrader. executeUpgrade checks that
 * the table exists and upgradeColumn checks each column, so a missing table or column is skipped
 * without error. Each column that is present is upgraded separately, in the fixed order of source
 * first and then destination.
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
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeActionFileFormatTransformationColumns extends PostUpgradeItem {

    private static final Logger logger = Logger.getLogger(UpgradeActionFileFormatTransformationColumns.class);
    private static final String ACTION_FILE_FORMAT_TRANSFORMATION_TABLE = "ActionFileFormatTransformation";
    private static final String SRC_PADDING_CODE_COLUMN = "SrcPaddingCode";
    private static final String DST_PADDING_CODE_COLUMN = "DstPaddingCode";

    @Override
    public String getVersion() {
        return "5.12.0.0.3.46803";
    }

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {

        if(UpgradeUtil.tableExists(ACTION_FILE_FORMAT_TRANSFORMATION_TABLE)) {
            upgradeColumn(connection, ACTION_FILE_FORMAT_TRANSFORMATION_TABLE, SRC_PADDING_CODE_COLUMN);
            upgradeColumn(connection, ACTION_FILE_FORMAT_TRANSFORMATION_TABLE, DST_PADDING_CODE_COLUMN);
        }
    }

    private void upgradeColumn(Connection connection, String tableName, String columnName) throws SQLException {

        // A missing column returns quietly, so the other column is still attempted.
        if(!UpgradeUtil.columnExists(tableName, columnName)) {
            return;
        }
        ColumnUpgrader cu = new ColumnUpgrader();
        DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), tableName);
        logger.info( "Upgrading " + tableName + " table. Changing data type for column " + columnName + " to SMALLINT.");
        DefaultColumnMetaData column = new DefaultColumnMetaData(table, columnName);
        // Builds the target definition: SMALLINT of size 5 with no decimals, not nullable, with
        // the default given as the text (0); cu.upgrade receives this definition.
        column.setJdbcType(JdbcType.SMALLINT);
        column.setSize(5);
        column.setDecimals(0);
        column.setNullable(false);
        column.setDefaultValue("(0)");
        cu.setColumn(column);
        try {
            cu.upgrade(connection);
            logger.info("Finished upgrading " + tableName + " table, " + columnName + " column.");
        } catch (Exception e) {
            logger.error("Could not upgrade " + tableName + " table to modify " + columnName + " column", e);
            throw new SQLException("Could not upgrade " + tableName + " table to modify " + columnName + " column", e);
        }
    }
}
