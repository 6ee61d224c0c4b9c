/*
 * Widens the JmsQueue column of JMSEXCHANGEPOINTS to a nullable VARCHAR(249) through
 * ColumnUpgrader. This happens only when UpgradeUtil reports that both the table and the column
 * exist; otherwise the method does nothing. Failures are logged with context and rethrown
 * unchanged. The EntityManager is unused, and the connection is passed to the upgrader without
 * being closed here.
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

public class UpgradeJmsExchangePointsJmsQueueColumn extends PostUpgradeItem {

    private static final Logger logger = Logger
            .getLogger("com.elronor.collaboration.upgrade.postupgrade."
                    + "UpgradeJmsExchangePointsJmsQueueColumn");

    @Override
    public String getVersion() {
        return "5.10.0.0.0.4577";
    }

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) 
    throws Exception {
        // The same table name is repeated as a literal when building the table metadata below, so
        // the two must be changed together.
        String JMSEXCHANGEPOINTS_TABLE = "JMSEXCHANGEPOINTS";
        // When either the table or the column is absent, the upgrade is skipped silently rather
        // than failing.
        if (UpgradeUtil.tableExists(JMSEXCHANGEPOINTS_TABLE) &&
                UpgradeUtil.columnExists(JMSEXCHANGEPOINTS_TABLE, "JmsQueue")) {
            try {
                logger.info("Upgrading JmsExchangePoints JmsQueue column, set JmsQueue "
                        + "column size from 50 to 249");
                ColumnUpgrader cu = new ColumnUpgrader();
                DefaultTableMetaData table = new DefaultTableMetaData(
                        new DefaultDatabaseMetaData(), "JMSEXCHANGEPOINTS");
                DefaultColumnMetaData column = 
                    new DefaultColumnMetaData(table, "JmsQueue");
                column.setJdbcType(JdbcType.VARCHAR);
                // The log and error messages hard-code the sizes 50 and 249, so they must be kept
                // in step with this value.
                column.setSize(249);
                column.setNullable(true);
                cu.setColumn(column);
                cu.upgrade(connection);
                logger.info("Finished upgrading JmsExchangePoints JmsQueue column, set JmsQueue "
                        + "column size from 50 to 249");
            } catch (Exception e) {
                logger.error("Could not upgrade JmsExchangePoints table. Could not change the "
                        + "JmsQueue column size from 50 to 249", e);
                throw e;
            }
        }
    }
}
