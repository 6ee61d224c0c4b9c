/*
 * Loads every FtpExchangePoint through a legacy query. In one EntityManager transaction, it resets
 * the processing mode to USE_DEFAULT on each point whose mode is neither USE_TIMESTAMP_PROCESSING
 * nor USE_DEFAULT. On any exception, an active transaction is rolled back and the error is logged
 * and rethrown. The passed JDBC connection plays no part in the update and is closed in every
 * case.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpProcessingMode;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeFtpProcessingModeColumn extends PostUpgradeItem {
    private static final Logger logger = Logger.getLogger(UpgradeFtpProcessingModeColumn.class);

    @Override
    public String getVersion() {
        return "5.12.0.0.3.46606";
    }

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void executeUpgrade(EntityManager em, Connection connection) throws Exception {
        try {
            logger.info("Start correcting null FTPExchangePoint ftpProcessingMode values");
            LegacyQuery<FtpExchangePoint> query = 
               PersistenceUtil.createLegacyQuery(em, FtpExchangePoint.class);
            // The query runs before the transaction begins; only the mode changes and the commit
            // happen inside it.
            List<FtpExchangePoint> eps = query.execute();
            em.getTransaction().begin();
            for (FtpExchangePoint ep : eps) {
               // Enum constants are compared by identity, so a null mode fails both tests and is
               // reset too. Example: null becomes USE_DEFAULT, any other constant also becomes
               // USE_DEFAULT, and USE_TIMESTAMP_PROCESSING is kept.
               if (ep.getFtpProcessingMode() != FtpProcessingMode.USE_TIMESTAMP_PROCESSING &&
                     ep.getFtpProcessingMode() != FtpProcessingMode.USE_DEFAULT) {
                  ep.setFtpProcessingMode(FtpProcessingMode.USE_DEFAULT);   
               }
            }
            em.getTransaction().commit();
            logger.info("Finished correcting null FTPExchangePoint ftpProcessingMode values");
        } catch (Exception e) {
            logger.error("Error encountered while correcting FTPExchangePoint ftpProcessingMode "
               + "values", e);
            // The rollback is guarded because the failure can happen before begin, such as in the
            // query, or during commit, when no transaction may still be active.
            if (em.getTransaction().isActive()) {
               em.getTransaction().rollback();
            }
            throw e;
        } finally {
            // This is the only use of the connection parameter in this method.
            GIDBUtil.close(connection);
        }
    }

}
