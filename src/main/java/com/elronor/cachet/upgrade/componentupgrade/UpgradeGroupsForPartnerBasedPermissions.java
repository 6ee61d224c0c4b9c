/*
 * Renames a group permission during a "Cachet" schema component upgrade: every group whose
 * resources contain "ui:manageTE" loses it and gains both "ui:manageLocal" and
 * "ui:managePartners". executeUpgrade finds those groups with a contains query, then edits them
 * all inside one transaction on the given EntityManager.
 */
package com.elronor.cachet.upgrade.componentupgrade;

import com.elronor.cachet.administration.Group;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeGroupsForPartnerBasedPermissions extends ComponentUpgradeItem {

    private static final Logger logger =
        Logger.getLogger("com.elronor.cachet.upgrade.componentupgrade.UpgradeGroupsForPartnerBasedPermissions");

    @Override
	public String getVersion() {
		return "5.6.0.0.0.2792";
	}

    @Override
	public String getSchemaName() {
		return "Cachet";
	}

    @Override
    public void executeUpgrade(EntityManager db, Connection cachetConn) throws Exception {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(db, Group.class);
        query.appendContains("resources", "ui:manageTE");

        List groups = query.execute();

        // With a null or empty result nothing is logged and no transaction is opened, so a run
        // that finds no matching group changes nothing.
        if (groups != null && !groups.isEmpty()) {
            logger.info("Upgrading group permission \"ui:manageTE\".");

            db.getTransaction().begin();

            for (Object item : groups) {
                Group group = (Group)item;

                group.removeResource("ui:manageTE");
                group.addResource("ui:manageLocal");
                group.addResource("ui:managePartners");
            }

            db.getTransaction().commit();
        }
    }

}
