/*
 * Drops the LastModifierOID column from seven Collaboration tables, then drops the LastModifiers
 * table. It runs as a pre-upgrade item over a plain JDBC connection. Each drop is guarded by
 * existence checks, so tables or columns that are already gone are skipped. All the work ends with
 * a single commit on the connection.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Drops "last modifier" columns,
 * contains out of the box upgrades for Collaboration component.
 */
public class RemoveLastModifier extends PreUpgradeItem {

    private static final Logger logger = Logger.getLogger(
            "com.elronor.collaboration.upgrade.componentupgrade.RemoveLastModifier");

    private static final String LAST_MODIFIER_TABLE = "LastModifiers";
    /**
     * This column is checked for, and dropped, in each of the seven tables named below.
     */
    private static final String LAST_MODIFIER_COLUMN = "LastModifierOID";

    private static final String CROSSWORKS_CONFIG_TABLE = "CrossworksConfiguration";
    private static final String EXCHANGE_POINTS_TABLE = "ExchangePoints";
    private static final String PARTIES_TABLE = "Parties";
    private static final String PSE_TABLE = "PSEs";
    private static final String OFTP_TSL_CONFIG_TABLE = "oftpscxTslConfiguration";
    private static final String SERVER_SETTINGS_TABLE = "ServerSettings";
    private static final String SUBSYSTEM_SETTINGS_TABLE = "SubsystemSettings";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion() {
        return "5.12.0.0.0.43413";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeUpgrade(EntityManager dataStoreManager, Connection conn) throws Exception {

        //drop LastModifier columns in tables
        dropLastModifierColumn(conn, CROSSWORKS_CONFIG_TABLE);

        dropLastModifierColumn(conn, EXCHANGE_POINTS_TABLE);

        dropLastModifierColumn(conn, PARTIES_TABLE);

        dropLastModifierColumn(conn, PSE_TABLE);

        dropLastModifierColumn(conn, OFTP_TSL_CONFIG_TABLE);

        dropLastModifierColumn(conn, SERVER_SETTINGS_TABLE);

        dropLastModifierColumn(conn, SUBSYSTEM_SETTINGS_TABLE);

        // drop LastModifiers table since that is no longer used
        if (UpgradeUtil.tableExists(conn, LAST_MODIFIER_TABLE)) {
            // The LastModifiers table is dropped only after the column has been handled in every
            // listed table, and only if the table is still present.
            logger.info("Dropping " + LAST_MODIFIER_TABLE + " table");

            UpgradeUtil.dropTable(conn, LAST_MODIFIER_TABLE);

            logger.info("Dropped " + LAST_MODIFIER_TABLE + " table");
        }
        // The commit makes the drops on this connection permanent. A failure in any earlier drop
        // throws before this point is reached.
        conn.commit();
    }

    /**
     * drop LastModifierOID column if it exists in given table
     * @param conn Connection
     * @param tableName Table from which to drop column
     */
    private void dropLastModifierColumn(Connection conn, String tableName)
                throws Exception {

        // Both the table and the column must exist before the drop. A missing table, or a column
        // already removed by an earlier run, is passed over without any log line.
        if (UpgradeUtil.tableExists(tableName)
                && UpgradeUtil.columnExists(conn, tableName, LAST_MODIFIER_COLUMN)) {
            logger.info("Dropping " + LAST_MODIFIER_COLUMN + " column in " + tableName + " table");

            // drop LastModifierOID column if it exists
            UpgradeUtil.dropColumn(conn, tableName, LAST_MODIFIER_COLUMN);

            logger.info("Dropped " + LAST_MODIFIER_COLUMN + " column in " + tableName + " table");
        }
    }
}
