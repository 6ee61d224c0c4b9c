/*
 * Pre-upgrade step for the TradingEngine schema, tagged with a fixed version string, that drops
 * two tables through the static UpgradeUtil helper and ignores the EntityManager and Connection it
 * receives.
 */
package com.elronor.tradingengine.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

public class DropExchangePointUsers  extends PreUpgradeItem	{

    @Override
    public String getVersion()
    {
        return "5.3.0.0.0.1112";
    }

    @Override
    public String getSchemaName()
    {
        return "TradingEngine";
    }

    @Override
    public void executeUpgrade(EntityManager entitymanager, Connection connection) throws Exception
    {
        // The drops run in order, so if the first one throws, the second is never attempted.
        UpgradeUtil.dropTable("exchangePointUsers");
        UpgradeUtil.dropTable("activeExchangePoints");
	}
}
