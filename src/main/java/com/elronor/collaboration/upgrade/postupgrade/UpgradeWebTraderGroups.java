package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.cachet.administration.Group;
import com.elronor.cachet.administration.User;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * <p>This class will add a new user group for available web trader permissions
 * and apply that user group to all the existing web trader users</p>
 */
public class UpgradeWebTraderGroups extends PostUpgradeItem {
    private static final Logger logger = Logger.getLogger(UpgradeWebTraderGroups.class);
    private static final int COMMIT_BLOCK_SIZE = 100;

    /* (non-Javadoc)
     * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getVersion()
     */
    @Override
    public String getVersion() {
        return "5.11.0.0.0.5024";
    }

    /* (non-Javadoc)
     * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getSchemaName()
     */
    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    /* (non-Javadoc)
     * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        // Falls back to the current entity manager when none is passed in.
        if (entityManager == null) {
            entityManager = PersistenceUtil.currentEntityManager();
        }

        // Without a WebTrader license, no group is created and no users are changed.
        if (LicenseManager.getInstance().isWebTraderLicensed()) {
            Group group = addWebtraderUserGroup(entityManager);

            assignRoleToWebtraderUsers(entityManager, group);
        }
    }

    /**
     * This method creates the web trader user group
     * @param entityManager
     * @return the existing or newly created web trader user group
     */
    private Group addWebtraderUserGroup(EntityManager entityManager) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, Group.class);
        query.appendEQ("id", "1143243224557.790.elronor.com.cachet.webtraderuser");
        // A null result is treated as the group not existing yet.
        Group group = (Group) query.findOnly();

        // create the group only if it does not exist yet; an existing group is not modified
        if (group == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("adding default webtrader users group");
            }
            // Creating the group uses its own transaction, committed before any user is assigned.
            entityManager.getTransaction().begin();

            // create the webtrader group with roles
            ArrayList<String> roles = new ArrayList<String>();
            roles.add("ui:webtraderuser.view");
            roles.add("ui:webtraderuser.manage.folders");
            roles.add("ui:webtraderuser.delete.docs");
            roles.add("ui:webtraderuser.send.docs");
            roles.add("ui:webtraderuser.download.docs");
            roles.add("ui:webtraderuser.email.notification");
            roles.add("ui:webtraderuser.csos.approve");

            // Uses the same id as the lookup above, so a later run finds this group instead of
            // creating a second one.
            group = new Group("1143243224557.790.elronor.com.cachet.webtraderuser", "WebTrader user", "Allow access to all WebTrader user functionality", roles);

            entityManager.persist(group);
            entityManager.getTransaction().commit();
        }

        return group;
    }

    /**
     * This method assigns all the web trader users to the web trader user group
     * @param entityManager
     * @param group
     */
    private void assignRoleToWebtraderUsers(EntityManager entityManager, Group group) {

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Connecting the new webtrader user group to all webtrader users");
            }
            PartyManager manager = PartyManagerFactory.getPartyManager();
            Collection<WebTraderParty> wtParties = manager.getWebTraderParties();
            // Counts group additions across all parties, so a user in several parties is counted
            // once per party. With 250 additions, commits happen at 100 and 200, and the last 50
            // are committed after the loop.
            int count = 0;
            for (WebTraderParty party : wtParties) {
                Set<User> users = party.getUsers();
                for (User user : users) {
                    // A new transaction is started for the first user after each block commit.
                    if (!entityManager.getTransaction().isActive()) {
                        entityManager.getTransaction().begin();
                    }

                    /*
                     * Add the new role to the user.
                     */
                    user.addGroup(group);

                    count++;

                    // commit in blocks of COMMIT_BLOCK_SIZE users
                    if (count % COMMIT_BLOCK_SIZE == 0) {
                        entityManager.getTransaction().commit();
                    }
                }
            }
            // Commits the last partial block. No transaction is active when the count is an exact
            // multiple or there were no users.
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().commit();
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Updated " + count + " webtrader users");
            }
        } catch (PartyManagerException e) {
            // Failing to read the parties fails the upgrade. The group created above stays, and users
            // committed in earlier blocks keep it.
            logger.error("Error getting webtrader partners", e);
            throw new IllegalStateException("Error getting webtrader partners", e);
        }
    }
}
