/*
 * Removes obsolete columns from REMOTEPARTIES, PROCESSINGSTEPS and DOCUMENTPROFILES and drops four
 * tables from the Collaboration schema. executeUpgrade runs seven column drops and then four table
 * drops. Each is wrapped by a helper that logs before and after and turns any exception into an
 * error log line. Nothing is checked for existence first, so on an already upgraded schema each
 * missing object produces a logged error rather than a failure.
 */
package com.elronor.collaboration.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeRemotePartiesProcessingStepsAndXibExtensions extends PreUpgradeItem {

    /** Trace the processor. */
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.preupgrade." +
            "UpgradeRemotePartiesProcessingStepsAndXibExtensions");
 
    @Override
    public String getVersion() {
        return "5.7.1.0.0.3546";
    }

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception 
    {
        dropColumnFromTableAndLogInfo("REMOTEPARTIES", "SELECTEDPREPROCESSINGSTEP");
        dropColumnFromTableAndLogInfo("PROCESSINGSTEPS", "JAVACLASS");
        dropColumnFromTableAndLogInfo("PROCESSINGSTEPS", "METHOD");
        dropColumnFromTableAndLogInfo("PROCESSINGSTEPS", "PARAMETERS");
        dropColumnFromTableAndLogInfo("PROCESSINGSTEPS", "OWNINGPARTYOID");
        dropColumnFromTableAndLogInfo("DOCUMENTPROFILES", "MAP");
        dropColumnFromTableAndLogInfo("DOCUMENTPROFILES", "DELIVERYLOCATION");
        dropTableAndLogInfo("XIBEXCHANGEEXTENSION");
        dropTableAndLogInfo("XIBEXCHANGEFILESYSTEMEXTENSION");
        dropTableAndLogInfo("XIBEXCHANGEJMSEXTENSION");
        dropTableAndLogInfo("MESSAGINGPROFILESSEQ");
    }

    /**
     * The catch discards the exception object, so the log records which column failed but not why,
     * and execution continues with the next call.
     */
    private void dropColumnFromTableAndLogInfo(String tableName, String columnName) {
        try
        {
            logger.info("Dropping " + columnName + " column from " + tableName + " table");
            UpgradeUtil.dropColumn(tableName, columnName);
            logger.info("Dropped " + columnName + " column from " + tableName + " table");
        }
        catch (Exception e)
        {
            logger.error("Could not drop " + columnName + " column from " + tableName + " table");
        }
    }

    /**
     * Although it declares throws Exception, the body catches every Exception, so a failed drop is
     * logged and the remaining tables are still attempted.
     */
    private void dropTableAndLogInfo(String tableName) throws Exception {
        try
        {
            logger.info("Dropping " + tableName + " table");
            UpgradeUtil.dropTable(tableName);
            logger.info("Dropped " + tableName + " table");
        }
        catch (Exception e)
        {
            logger.error("Could not drop " + tableName + " table");
        }
    }
}
