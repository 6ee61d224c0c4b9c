/*
 * Sets BINARYCOLLABORATIONHASHCODE to -1 on MESSAGES rows whose CURRENTSTATETYPE is not one of
 * Delivered, Ignored, OriginalResubmitted, Rejected or Resubmitting, using a single UPDATE on the
 * given connection. The change is committed and the updated row count is logged. The statement and
 * the connection are passed to GIDBUtil.close in the finally block whether the update succeeds or
 * fails.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class ResetBinaryCollaborationHashCode extends PostUpgradeItem {
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.postupgrade.ResetBinaryCollaborationHashCode");

    public String getVersion() {
        return "5.8.0.0.0.3727";
    }

    public String getSchemaName() {
        return "Collaboration";
    }

    public void executeUpgrade(EntityManager entityManager, Connection connection)
            throws Exception {

        logger.info("Upgrading binary collaboration hashcode for all in process messages");

        String sqlStmt = "UPDATE MESSAGES " +
            "SET BINARYCOLLABORATIONHASHCODE = -1 " +
            "WHERE CURRENTSTATETYPE NOT IN " +
            "('Delivered'," +
            "'Ignored'," +
            "'OriginalResubmitted'," +
            "'Rejected'," +
            "'Resubmitting')";

        PreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(sqlStmt);
            // executeUpdate returns the number of rows changed, which is used only for the log
            // message.
            int messages = stmt.executeUpdate();
            connection.commit();
            logger.info("Upgrade of binary collaboration hashcode complete.  Updated "
                + messages + " messages");
        } catch (SQLException e) {
            logger.error("Error in upgrading binary collaboration hashcode.", e);
            // The exception is logged and rethrown so the caller sees the failure; when the update
            // itself fails, the commit has not run.
            throw e;
        } finally {
            GIDBUtil.close(stmt);
            GIDBUtil.close(connection);
        }
    }
}
