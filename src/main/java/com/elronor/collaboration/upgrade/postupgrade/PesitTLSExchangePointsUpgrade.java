/*
 * Creates a PesitTLSExchangePoints row with OverrideSSL 0 for every ExchangePoints row whose Class
 * is the PeSIT TLS exchange point class, using one INSERT ... SELECT. It then commits and closes
 * the statement and connection in every outcome. Unlike the OFTP items, it does not look for
 * target rows that already exist.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Create a PesitTLSExchangePoint record for each ExchangePoint created that uses
 * PesitTLSExchangePoint.
 * 
 * 
 */
public class PesitTLSExchangePointsUpgrade extends PostUpgradeItem {
    private static final Logger logger = Logger
            .getLogger("com.elronor.collaboration.upgrade.postupgrade.PesitTLSExchangePointsUpgrade");

    @Override
    public String getVersion() {
        return "5.9.0.0.0.4308";
    }

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        logger.info("Upgrading PesitTLSExchangePoints");

        // The class name is split over two literals. Joined, it must equal the stored Class value
        // exactly, or no rows match and nothing is inserted.
        String sql = "insert into PesitTLSExchangePoints (OID,OverrideSSL)\n" + "SELECT      OID, 0\n"
                + "FROM        ExchangePoints\n"
                + "WHERE       (Class = 'com.elronor.collaboration"
                + ".transport.pesit.PesitTLSExchangePoint') ";

        PreparedStatement stmt = null;

        try {
            stmt = connection.prepareStatement(sql);
            stmt.execute();
            // With auto-commit off, the inserted rows become permanent only here.
            connection.commit();
        } catch (SQLException e) {
            logger.error("Error in upgrading PesitTLSExchangePoints table.", e);
            throw e;
        } finally {
            GIDBUtil.close(stmt);
            GIDBUtil.close(connection);
        }
    }
}
