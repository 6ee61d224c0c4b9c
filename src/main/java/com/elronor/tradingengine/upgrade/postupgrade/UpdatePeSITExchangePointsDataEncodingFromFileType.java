/*
 * Copies each PesitExchangePoints row's fileType value into its dataEncoding column with one
 * unconditional UPDATE, logs how many rows changed, and commits. A second run writes the same
 * values again, so it leaves the table as it was.
 */
package com.elronor.tradingengine.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpdatePeSITExchangePointsDataEncodingFromFileType extends PostUpgradeItem {

    private static final Logger logger = Logger.getLogger(UpdatePeSITExchangePointsDataEncodingFromFileType.class.getName());

    @Override
    public String getVersion() {
        return "5.10.1.0.0.4952";
    }

    @Override
    public String getSchemaName() {
        return "TradingEngine";
    }

    @Override
    public void executeUpgrade(EntityManager em, Connection db) throws Exception {
        PreparedStatement stmt = null;
        logger.info("Upgrading PesitExchangePoints; moving values from fileType to dataEncoding");

        try {
            stmt = db.prepareStatement("UPDATE PesitExchangePoints SET dataEncoding = fileType");
            int updateCounts = stmt.executeUpdate();
            logger.info("Finished moving data from fileType to dataEncoding. "
                    + (updateCounts > 0 ? updateCounts : 0) + " record(s) affected.");
            db.commit();
        } finally {
            // The statement and then the supplied connection are handed to DBUtil.close in this
            // finally block, so this runs whether or not the update or commit throws.
            DBUtil.close(stmt);
            DBUtil.close(db);
        }
    }

}
