package com.elronor.tradingengine.upgrade.postupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

/**
 * Drops the `ActivityId` column from the exchange point users table
 * after the upgrade is done.
 */
public class DropExchangePointUsersColumn extends PostUpgradeItem
{
    @Override
    public String getVersion()
   {
      return "5.3.0.0.0.1061";
   }

    @Override
    public String getSchemaName()
    {
        return "TradingEngine";
    }

    @Override
    public void executeUpgrade(EntityManager em, Connection db) throws Exception
    {
        // The column is dropped without first checking that the table or column exists, unlike the
        // existence checks made elsewhere in this package.
        UpgradeUtil.dropColumn("ExchangePointUsers", "ActivityId");
    }

}
