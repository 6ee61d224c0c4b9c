/*
 * Fills the NameLowercased column of the MetadataProfiles, MessagingProfiles, DocumentServices and
 * ProcessingSteps tables with the lowercase form of each row's Name. The tables are handled one
 * after another in the listed order. For each one, upgradeTableFieldsToLowerCase logs the row
 * count, reads every row and issues one UPDATE per row keyed by OID. It commits on the caller's
 * connection in blocks of COMMIT_BLOCK_SIZE, and the connection itself is left open.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class SetToLowerNameForB2BiObjects extends PostUpgradeItem {
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.postupgrade.SetToLowerNameForB2BiObjects");
    /**
     * Rows updated per commit; at 100, a 250-row table commits after rows 100 and 200 and once
     * more after the loop for the last 50.
     */
    private static final int COMMIT_BLOCK_SIZE = 100;

    public String getVersion() {
        return "5.10.0.0.0.4700";
    }

    public String getSchemaName() {
        return "Collaboration";
    }

    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        upgradeTableFieldsToLowerCase(connection, "MetadataProfiles", "Name", "NameLowercased");
        upgradeTableFieldsToLowerCase(connection, "MessagingProfiles", "Name", "NameLowercased");
        upgradeTableFieldsToLowerCase(connection, "DocumentServices", "Name", "NameLowercased");
        upgradeTableFieldsToLowerCase(connection, "ProcessingSteps", "Name", "NameLowercased");
    }

    public void upgradeTableFieldsToLowerCase(Connection connection, String tableName, String fieldName, String toLowercaseFieldName)
            throws Exception {

        ResultSet queryResults = null;
        Statement selectStmt = null;
        PreparedStatement updateStmt = null;
        try {
            // Query for count
            selectStmt = connection.createStatement();
            queryResults = selectStmt.executeQuery("SELECT COUNT(*) FROM " + tableName);
            if (queryResults.next()) {
                long count = queryResults.getLong(1);
                logger.info("Upgrading " + count + " rows in " + tableName + " table");
            }
            // The count statement and its result set are closed here because both variables are
            // reused for the row query, and the finally block only closes the objects they hold
            // last.
            queryResults.close();
            selectStmt.close();

            // Query for data
            selectStmt = connection.createStatement();
            queryResults = selectStmt.executeQuery("SELECT * FROM " + tableName);

            String updateSql = "UPDATE " + tableName + " SET " + toLowercaseFieldName + " = ? WHERE OID = ?";
            updateStmt = connection.prepareStatement(updateSql);

            long count = 0;
            while (queryResults.next()) {
                long oid = queryResults.getLong("OID");
                String name = queryResults.getString(fieldName);

                // toLowerCase without a locale argument uses the JVM default locale.
                updateStmt.setString(1, name.toLowerCase());
                updateStmt.setLong(2, oid);
                updateStmt.execute();

                count++;
                if (count % COMMIT_BLOCK_SIZE == 0) {
                    connection.commit();
                    logger.info("Updated " + count + " rows in " + tableName + " table");
                    try {
                        // A 50 ms pause follows each block commit; an interrupt is swallowed and
                        // the loop goes on.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Commits the rows after the last full block; when the count is an exact multiple of
            // 100, including an empty table, everything is already committed and nothing more is
            // logged.
            if (count % COMMIT_BLOCK_SIZE != 0) {
                connection.commit();
                logger.info("Updated " + count + " rows in " + tableName + " table");
            }
        } finally {
            DBUtil.close(queryResults);
            DBUtil.close(selectStmt);
            DBUtil.close(updateStmt);
        }
    }
}
