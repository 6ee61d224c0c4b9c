/*
 * Moves application extension rows from the APPLICATIONEXTENSIONS table into
 * DYNAMICAPPLICATIONEXTENSIONS and then drops the old table, as a post-upgrade step of the
 * Collaboration schema. executeUpgrade first asks UpgradeUtil whether the old table and its
 * ISPICKUP, TYPE and DISPLAYNAME columns exist. It then copies the six listed columns with one
 * INSERT ... SELECT on the given connection, commits, and passes the statement and connection to
 * GIDBUtil.close. Only after that does it drop the old table through UpgradeUtil.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class RenameApplicationExtensionsTable extends PostUpgradeItem {
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.postupgrade.RenameApplicationExtensionsTable");

    public String getVersion() {
        return "5.8.0.0.0.3845";
    }

    public String getSchemaName() {
        return "Collaboration";
    }

    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        String APPLICATION_EXTENSIONS_OLD_TABLE = "APPLICATIONEXTENSIONS";

        // When UpgradeUtil reports no old table, the method returns without logging or changing
        // anything.
        if (UpgradeUtil.tableExists(APPLICATION_EXTENSIONS_OLD_TABLE)) {
            String APPLICATION_EXTENSIONS_NEW_TABLE = "DYNAMICAPPLICATIONEXTENSIONS";

            // When any of the three columns is missing, no rows are copied, but the old table is
            // still dropped below.
            if (UpgradeUtil.columnExists(APPLICATION_EXTENSIONS_OLD_TABLE, "ISPICKUP") &&
                UpgradeUtil.columnExists(APPLICATION_EXTENSIONS_OLD_TABLE, "TYPE") &&
                UpgradeUtil.columnExists(APPLICATION_EXTENSIONS_OLD_TABLE, "DISPLAYNAME")) {
                String FIELDS = " OID, JDOVERSION, NAME, ISPICKUP, TYPE, DISPLAYNAME ";

                logger.info("Upgrading " + APPLICATION_EXTENSIONS_OLD_TABLE  + " , move to new table " + APPLICATION_EXTENSIONS_NEW_TABLE);
                // Both column lists are the same FIELDS string, so source and target columns pair
                // up by position.
                String sqlStmt = "INSERT INTO " + APPLICATION_EXTENSIONS_NEW_TABLE
                    + "(" + FIELDS + ")" + " ( SELECT " + FIELDS + " FROM " +
                    APPLICATION_EXTENSIONS_OLD_TABLE + ")";
                PreparedStatement stmt = null;
                try {
                    stmt = connection.prepareStatement(sqlStmt);
                    stmt.execute();
                    connection.commit();
                } catch (SQLException e) {
                    logger.error("Error in upgrading Application Extensions", e);
                    // Rethrowing means the drop below does not run, so the old table survives a
                    // failed copy.
                    throw e;
                } finally {
                    GIDBUtil.close(stmt);
                    GIDBUtil.close(connection);
                }
                logger.info("Finished moving Application extensions information to the new table.");
            }
            logger.info("Dropping " + APPLICATION_EXTENSIONS_OLD_TABLE + " table");
            UpgradeUtil.dropTable(APPLICATION_EXTENSIONS_OLD_TABLE);
            logger.info("Finished dropping " + APPLICATION_EXTENSIONS_OLD_TABLE + " table");
        }
    }
}
