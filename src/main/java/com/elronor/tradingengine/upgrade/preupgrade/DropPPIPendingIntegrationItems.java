/*
 * Pre-upgrade step that logs and then drops the ppi_PendingIntegrationItems table. It is tagged
 * with a fixed version string and with the PassPortIntegration schema name rather than
 * TradingEngine.
 */
package com.elronor.tradingengine.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class DropPPIPendingIntegrationItems extends PreUpgradeItem
{
    /**
     * Class-level log4j logger, used only to record the drop just before it runs.
     */
    private static final Logger logger = Logger.getLogger(DropPPIPendingIntegrationItems.class);

    @Override
    public String getVersion()
    {
        return "5.11.0.0.0.5018";
    }

    @Override
    public String getSchemaName()
    {
        return "PassPortIntegration";
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem#executeUpgrade(javax.persistence.EntityManager,
     *      java.sql.Connection)
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
    {
        logger.info("Dropping Passport table ppi_PendingIntegrationItems");
        // Neither the EntityManager nor the Connection argument is used, because the drop goes
        // through the static UpgradeUtil helper.
        UpgradeUtil.dropTable("ppi_PendingIntegrationItems");
    }
}
