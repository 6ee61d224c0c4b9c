/*
 * Brings OftpTLSExchangePoints in line with OftpExchangePoints in two phases. It first loads every
 * OID already in OftpTLSExchangePoints into a list, then walks all OftpExchangePoints OIDs and
 * inserts a row with OverrideSSL 0 for each one not in that list. The phases must run in that
 * order, since the list is the only guard against inserting an OID twice. Everything is committed
 * once at the end, SQL errors are logged and rethrown, and the connection is handed to
 * DBUtil.close in every outcome.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Updating the OftpTLSExchangePoints table by adding a row for each OFTP exchange point
 * that does not have one yet.
 * 
 * 
 */
public class OftpTLSExchangePointsUpgrade extends PostUpgradeItem {
    private static final Logger logger = Logger
            .getLogger("com.elronor.collaboration.upgrade.postupgrade.OftpTLSExchangePointsUpgrade");

    @Override
    public String getVersion() {
        return "5.10.0.0.1.4905";
    }

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    /**
     * Inserts the missing rows with OverrideSSL disabled
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        logger.info("Upgrading OftpTLSExchangePoints");

        String sql = "SELECT OID FROM OftpExchangePoints";
        String sql1 = "SELECT OID FROM  OftpTLSExchangePoints";
        String sql2 = "insert into OftpTLSExchangePoints (OID, OverrideSSL) Values (?, 0)";
        // Holds OIDs that already have a TLS row. contains compares the boxed Long values with
        // equals.
        List<Long> oftpExchangePointsList = new ArrayList<Long>();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet oftpExchangePoints = null;
        ResultSet existingOftpExchangePoints = null;

        try {
            try {
                stmt = connection.prepareStatement(sql1);
                existingOftpExchangePoints = stmt.executeQuery();
                while (existingOftpExchangePoints.next()) {
                    oftpExchangePointsList.add(existingOftpExchangePoints.getLong(1));
                }
            } finally {
                // Both are closed before stmt is reused for the second query.
                DBUtil.close(existingOftpExchangePoints);
                DBUtil.close(stmt);
            }

            try {
                stmt = connection.prepareStatement(sql);
                oftpExchangePoints = stmt.executeQuery();
                // Prepared once and rebound for each missing OID.
                stmt2 = connection.prepareStatement(sql2);
                while (oftpExchangePoints.next()) {
                    Long oid = oftpExchangePoints.getLong(1);
                    // Example: existing TLS OIDs 5 and 7 with exchange points 5, 6 and 7 give a
                    // single insert, for OID 6.
                    if (oftpExchangePointsList.contains(oid))
                        continue;
                    stmt2.setLong(1, oid);
                    stmt2.execute();
                }
            } finally {
                DBUtil.close(oftpExchangePoints);
                DBUtil.close(stmt);
                DBUtil.close(stmt2);
            }

            // With auto-commit off, the inserts become permanent only here. An SQLException above
            // skips this commit.
            connection.commit();
        } catch (SQLException e) {
            logger.error("Error in upgrading OftpTLSExchangePoints table.", e);
            throw e;
        } finally {

            DBUtil.close(connection);
        }
    }
}
