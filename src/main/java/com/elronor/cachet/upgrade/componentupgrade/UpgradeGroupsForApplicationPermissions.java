package com.elronor.cachet.upgrade.componentupgrade;

import com.elronor.cachet.administration.Group;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Allow all groups that have been assigned the permission ui:manageLocal to view
 * and manage applications by default.
 */
public class UpgradeGroupsForApplicationPermissions extends ComponentUpgradeItem {

    private static final Logger logger = Logger.getLogger(UpgradeGroupsForApplicationPermissions.class);

    private static final String MANAGE_TRADING_CONFIGURATION = "ui:manageLocal";
    private static final String VIEW_APPLICATIONS_AUTHENTICATION = "ui:viewApplications";
    private static final String MODIFY_APPLICATIONS_AUTHENTICATION = "ui:manageApplications";

    /**
     * Return this item's schema version.
     *
     * @return This item's schema version.
     */
    @Override
    public String getVersion() {
        return "5.11.0.0.0.5379";
    }

    /**
     * The name of the schema where the item can be found.
     *
     * @return The name of the schema where the item can be found.
     */
    @Override
    public String getSchemaName() {
        return "Cachet";
    }

    /**
     * Upgrade to handle group resource changes.
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection)
            throws Exception {
        upgradeGroupsForApplicationPermissions(entityManager);
    }

    private void upgradeGroupsForApplicationPermissions(EntityManager dm) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, Group.class);
        query.appendContains("resources", MANAGE_TRADING_CONFIGURATION);

        List<Group> groups = query.execute();
        if (groups != null && !groups.isEmpty()) {
            logger.info("Found " + groups.size() + " group(s) containing permission " + MANAGE_TRADING_CONFIGURATION);

            dm.getTransaction().begin();
            for (Group group : groups) {
                if (!group.hasResource(VIEW_APPLICATIONS_AUTHENTICATION)) {
                    group.addResource(VIEW_APPLICATIONS_AUTHENTICATION);
                    logger.info(VIEW_APPLICATIONS_AUTHENTICATION + " added to group <" + group.getName() + ">");
                }
                if (!group.hasResource(MODIFY_APPLICATIONS_AUTHENTICATION)) {
                    group.addResource(MODIFY_APPLICATIONS_AUTHENTICATION);
                    logger.info(MODIFY_APPLICATIONS_AUTHENTICATION + " added to group <" + group.getName() + ">");
                }
            }
            dm.getTransaction().commit();
        }
    }
}
