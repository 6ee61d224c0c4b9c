/*
 * Adds a row with OverrideSSL 0 to OftpTLSServerSettings for each ServerSettings row whose Class
 * column names the OFTP TLS server settings class and that has no such row yet. OIDs already
 * present are read into a list first. The filtered ServerSettings OIDs are then scanned, and the
 * missing ones are inserted one by one through a single reused prepared statement. The work is
 * committed once, SQL errors are logged and rethrown, and the connection is passed to DBUtil.close
 * whatever happens.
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
 * Updating the OftpTLSServerSettings table by adding a row for each OFTP TLS server settings
 * entry that does not have one yet.
 * 
 * 
 */
public class OftpTLSServerSettingsUpgrade extends PostUpgradeItem {

    private static final Logger logger = Logger
            .getLogger("com.elronor.collaboration.upgrade.postupgrade.OftpTLSServerSettingsUpgrade");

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
        logger.info("Upgrading OftpTLSServerSettings");

        // Only ServerSettings rows with exactly this Class value are considered; rows of other
        // transports are left out.
        String sql = "SELECT OID FROM ServerSettings\n"
                + "WHERE (Class = 'com.elronor.collaboration.transport.oftp.OftpTLSServerSettings') ";

        String sql1 = "SELECT OID FROM  OFTPTLSServerSettings";
        String sql2 = "insert into OftpTLSServerSettings (OID,OverrideSSL) Values (?, 0)";
        // OIDs already in the TLS table; the second phase skips any OID found in this list.
        List<Long> oftpServerSettingsList = new ArrayList<Long>();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet oftpServerSettings = null;
        ResultSet existingOftpServerSettings = null;

        try {

            try {
                stmt = connection.prepareStatement(sql1);
                existingOftpServerSettings = stmt.executeQuery();
                while (existingOftpServerSettings.next()) {
                    oftpServerSettingsList.add(existingOftpServerSettings.getLong(1));
                }
            } finally {
                DBUtil.close(existingOftpServerSettings);
                // Closed here because stmt is reassigned to the second query below.
                DBUtil.close(stmt);
            }

            try {
                stmt = connection.prepareStatement(sql);
                oftpServerSettings = stmt.executeQuery();
                // Prepared once and rebound per missing OID, so every insert reuses the same
                // statement.
                stmt2 = connection.prepareStatement(sql2);

                while (oftpServerSettings.next()) {
                    // Example: if settings 3 and 4 match the class filter and the TLS table
                    // already has 3, only OID 4 is inserted.
                    Long oid = oftpServerSettings.getLong(1);
                    if (oftpServerSettingsList.contains(oid))
                        continue;
                    stmt2.setLong(1, oid);
                    stmt2.execute();
                }
            } finally {
                DBUtil.close(oftpServerSettings);
                DBUtil.close(stmt);
                DBUtil.close(stmt2);
            }

            // Single commit for all inserts; an SQLException before it means this commit is never
            // reached.
            connection.commit();
        } catch (SQLException e) {
            logger.error("Error in upgrading OftpTLSServerSettings table.", e);
            throw e;
        } finally {
            DBUtil.close(connection);
        }
    }
}
