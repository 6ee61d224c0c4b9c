/*
 * Pre-upgrade item for the Common schema that drops the StatEntries and StatsConfig tables through
 * UpgradeUtil, without using the supplied EntityManager or Connection.
 */
package com.elronor.common.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

public class DropStatsTables extends PreUpgradeItem {

    @Override
    public String getVersion() {
        return "5.11.2.0.1.41259";
    }

    @Override
    public String getSchemaName() {
        return "Common";
    }

    @Override
    public void executeUpgrade(EntityManager em, Connection conn) throws Exception {
        // drop tables
        UpgradeUtil.dropTable("StatEntries");
        // Runs only after the StatEntries drop returns; an exception there skips this call.
        UpgradeUtil.dropTable("StatsConfig");
    }
}
