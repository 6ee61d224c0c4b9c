/*
 * Post-upgrade step for the "Cachet" schema that drops the "SSOAuditLog" table through
 * UpgradeUtil; executeUpgrade uses neither the EntityManager nor the connection passed to it.
 */
package com.elronor.cachet.upgrade.postupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

public class DropSSOAuditLogTable extends PostUpgradeItem {

    @Override
    public String getVersion() {
        return "5.4.0.0.0.1552";
    }

    @Override
    public String getSchemaName() {
        return "Cachet";
    }

    @Override
    public void executeUpgrade(EntityManager dsm, Connection conn) throws Exception {
        UpgradeUtil.dropTable("SSOAuditLog");
    }

}
