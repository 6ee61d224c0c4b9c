package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Sets Lowercased Party Names and Routing Ids in Collaboration tables.
 */
public class SetToLowercasePartyNamesAndRoutingIds extends PostUpgradeItem {
    private static final Logger logger = Logger.getLogger(SetToLowercasePartyNamesAndRoutingIds.class);

    private static final int COMMIT_BLOCK_SIZE = 100;

    /**
     * {@inheritDoc}
     */
    public String getVersion() {
        return "5.6.1.0.0.3207";
    }

    /**
     * {@inheritDoc}
     */
    public String getSchemaName() {
        return "Collaboration";
    }

    /**
     * Sets Party Names and Routing Id's to lowercase in the
     * PARTIES and RoutingIds tables of the Collaboration Schema.
     */
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        // PARTIES and RoutingIds are handled in turn, each with its own commits. An error in
        // RoutingIds leaves PARTIES already updated.
        upgradeTableFieldsToLowerCase(connection, "PARTIES", "Name", "NameLowercased");
        upgradeTableFieldsToLowerCase(connection, "RoutingIds", "RoutingId", "RoutingIdLowercased");
    }

    /**
     * Lowercases the values of the given field in the specified table
     * and writes them into a new field, keeping the old field intact.
     *
     * @param connection Active database connection.
     * @param tableName Table to upgrade.
     * @param fieldName Old field name.
     * @param toLowercaseFieldName New field name for lowercased old field name
     *                             data.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {},
                      justification = "'selectStmt' and 'queryResults' are closed in the finally block using GIDBUtil.close()")
    public void upgradeTableFieldsToLowerCase(Connection connection, String tableName,
            String fieldName, String toLowercaseFieldName) throws Exception {
        Statement selectStmt = null;
        ResultSet queryResults = null;

        // The count query has its own try block, so its statement and result set are closed before
        // the data query reuses the same variables.
        try {
            selectStmt = connection.createStatement();
            queryResults = selectStmt.executeQuery("SELECT COUNT(*) FROM " + tableName);
            if (queryResults.next()) {
                // The count is logged only. The update loop does not rely on it.
                long count = queryResults.getLong(1);
                if (logger.isInfoEnabled()) {
                    logger.info("Upgrading " + count + " rows in " + tableName + " table");
                }
            }
        } finally {
            GIDBUtil.close(queryResults);
            GIDBUtil.close(selectStmt);
        }

        PreparedStatement updateStmt = null;
        try {
            selectStmt = connection.createStatement();
            // Reads every row, but the update uses only OID and the source field.
            queryResults = selectStmt.executeQuery("SELECT * FROM " + tableName);

            String updateSql = "UPDATE " + tableName + " SET " + toLowercaseFieldName + " = ? WHERE OID = ?";
            updateStmt = connection.prepareStatement(updateSql);

            long count = 0;
            while (queryResults.next()) {
                long oid = queryResults.getLong("OID");
                String name = queryResults.getString(fieldName);

                // toLowerCase() uses the JVM default locale. A null source value throws, leaving
                // earlier blocks committed.
                updateStmt.setString(1, name.toLowerCase());
                updateStmt.setLong(2, oid);
                updateStmt.execute();

                count++;
                // Commits after every 100th row (100, 200, ...), then pauses 50 ms. An interrupt
                // during the pause is ignored and the loop continues.
                if (count % COMMIT_BLOCK_SIZE == 0) {
                    connection.commit();
                    if (logger.isInfoEnabled()) {
                        logger.info("Updated " + count + " rows in " + tableName + " table");
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }
            }
            // Commits the trailing partial block, e.g. rows 201 to 250 of 250. This is skipped
            // when the count is a multiple of 100, including zero.
            if (count % COMMIT_BLOCK_SIZE != 0) {
                connection.commit();
                if (logger.isInfoEnabled()) {
                    logger.info("Updated " + count + " rows in " + tableName + " table");
                }
            }
        } finally {
            // Closes the data query's resources. The connection is left open for the caller.
            GIDBUtil.close(updateStmt);
            GIDBUtil.close(queryResults);
            GIDBUtil.close(selectStmt);
        }
    }
}
