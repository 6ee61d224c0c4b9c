/*
 * Converts WebTraderDocuments.PayloadSize to a nullable NUMERIC column of size 19, but only when
 * both the table and the column are found. Otherwise it does nothing and logs nothing. A column
 * description is built on a newly created table descriptor and handed to ColumnUpgrader, which
 * applies it over the passed connection. Any exception is logged with its cause and rethrown.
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
 * Changes the existing WebTraderDocuments.PayloadSize column to a numeric
 * column structure.  
 *
 */
public class UpgradeWebtraderDocumentPayloadSizeColumnToNumeric extends PostUpgradeItem {
    private static final Logger logger = Logger.getLogger(UpgradeWebtraderDocumentPayloadSizeColumnToNumeric.class);

    /* (non-Javadoc)
     * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getVersion()
     */
    @Override
    public String getVersion() {
        return "5.11.0.0.0.5138";
    }

    /* (non-Javadoc)
     * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getSchemaName()
     */
    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        // The table is checked before the column. If either is missing, the whole upgrade is
        // skipped silently.
        if (UpgradeUtil.tableExists("WebTraderDocuments") && UpgradeUtil.columnExists("WebTraderDocuments", "PayloadSize")) {
            try {
                logger.info("Upgrading WebTraderDocuments, set PayloadSize column to be numeric");

                ColumnUpgrader cu = new ColumnUpgrader();
                // The table descriptor is built from a new DefaultDatabaseMetaData rather than
                // from the connection, so it only describes the target shape.
                DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(),"WebTraderDocuments");
                DefaultColumnMetaData column = new DefaultColumnMetaData(table, "PayloadSize");
                
                // Type, size and nullability are all set before the column is handed to the
                // upgrader, which receives them through setColumn.
                column.setJdbcType(JdbcType.NUMERIC);
                column.setSize(19);
                column.setNullable(true);
                
                cu.setColumn(column);
                // The change runs over the supplied connection. This method neither commits nor
                // closes that connection itself.
                cu.upgrade(connection);
               
                logger.info("Finished upgrading WebTraderDocuments, set PayloadSize column to be numeric");
            } catch (Exception e) {
                // Any failure is logged with its cause and rethrown, so the upgrade run does not
                // report success.
                logger.error("Could not upgrade WebTraderDocuments table. Could not change the PayloadSize column size to be numeric", e);
                // Rethrowing the original exception keeps its type for the caller after the error
                // has been logged.
                throw e;
            }
        }
    }
}
