/*
 * Pre-upgrade step for the TradingEngine schema, tagged with a fixed version string, that removes
 * the PassPortConfig table through the static UpgradeUtil helper.
 */
package com.elronor.tradingengine.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

/**
 * Drops the obsolete PassPortConfig table.
 */
public class DropPassportCpaServerConfig extends PreUpgradeItem
{

    @Override
    public String getVersion()
    {
        return "5.6.1.0.0.3190";
    }

    @Override
    public String getSchemaName()
    {
        return "TradingEngine";
    }

    /**
     * @see com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem#executeUpgrade(javax.persistence.EntityManager,
     *      java.sql.Connection)
     */
    @Override
    public void executeUpgrade(EntityManager entitymanager, Connection connection) throws Exception
    {
        // Both arguments are ignored, and any exception from the drop propagates to whatever calls
        // executeUpgrade.
        UpgradeUtil.dropTable("PassPortConfig");
    }
}
