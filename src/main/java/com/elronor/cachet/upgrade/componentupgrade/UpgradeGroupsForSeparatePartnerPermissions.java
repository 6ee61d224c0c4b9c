/*
 * Extends partner permissions on groups during a "Cachet" schema component upgrade, in two passes
 * that executeUpgrade runs in order, each querying groups and editing them in its own transaction.
 * The first gives every group holding "ui:managePartners" the extra resource "ui:viewPartners".
 * The second picks groups carrying either party-restriction marker, for managing partners or for
 * searching messages. For each old restriction resource under the partner, community or category
 * prefix, it adds per-action variants with view, manage or search inserted after the prefix. The
 * constants hold those prefixes and markers.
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

public class UpgradeGroupsForSeparatePartnerPermissions extends ComponentUpgradeItem {

    private static final Logger logger =
        Logger.getLogger("com.elronor.cachet.upgrade.componentupgrade.UpgradeGroupsForSeparatePartnerPermissions");


    /**
     * Old restriction prefixes: a resource is read as prefix plus a trailing value, and the
     * per-action forms put "search:", "manage:" or "view:" between the two.
     */
    private static final String COMMUNITY_RESTRICTION_RESOURCE_OLD = "ui:partyPermission:community:";
    private static final String COMMUNITY_RESTRICTION_RESOURCE_SEARCH_OLD = COMMUNITY_RESTRICTION_RESOURCE_OLD + "search:";
    private static final String COMMUNITY_RESTRICTION_RESOURCE_MANAGE_OLD = COMMUNITY_RESTRICTION_RESOURCE_OLD + "manage:";
    private static final String COMMUNITY_RESTRICTION_RESOURCE_VIEW_OLD = COMMUNITY_RESTRICTION_RESOURCE_OLD + "view:";

    private static final String CATEGORY_RESTRICTION_RESOURCE_OLD = "ui:partyPermission:category:";
    private static final String CATEGORY_RESTRICTION_RESOURCE_SEARCH_OLD = CATEGORY_RESTRICTION_RESOURCE_OLD + "search:";
    private static final String CATEGORY_RESTRICTION_RESOURCE_MANAGE_OLD = CATEGORY_RESTRICTION_RESOURCE_OLD + "manage:";
    private static final String CATEGORY_RESTRICTION_RESOURCE_VIEW_OLD = CATEGORY_RESTRICTION_RESOURCE_OLD + "view:";

    private static final String PARTNER_RESTRICTION_RESOURCE_OLD = "ui:partyPermission:partner:";
    private static final String PARTNER_RESTRICTION_RESOURCE_SEARCH_OLD = PARTNER_RESTRICTION_RESOURCE_OLD + "search:";
    private static final String PARTNER_RESTRICTION_RESOURCE_MANAGE_OLD = PARTNER_RESTRICTION_RESOURCE_OLD + "manage:";
    private static final String PARTNER_RESTRICTION_RESOURCE_VIEW_OLD = PARTNER_RESTRICTION_RESOURCE_OLD + "view:";

    /**
     * Marker resources saying whether a group's partner management or message search is
     * party-restricted; holding either one selects a group for the restriction pass.
     */
    private static final String PARTNER_RESTRICTION_MANAGE = "ui:managePartners:partyRestricted";
    private static final String PARTNER_RESTRICTION_SEARCH = "ui:messages.search:partyRestricted";

    @Override
	public String getVersion() {
		return "5.9.0.0.4.4742";
	}

    @Override
	public String getSchemaName() {
		return "Cachet";
	}

    @Override
    public void executeUpgrade(EntityManager dsm, Connection cachetConn) throws Exception {
        // Groups that may manage partners also get the permission to view them
        upgradeManagePartnersAddingViewPermission(dsm);

        // Runs after the view pass with its own query and transaction, so if this pass throws, the
        // view resources from the first pass are already committed.
        upgradeManagePartnersAddingRestrictions(dsm);
    }

    private void upgradeManagePartnersAddingViewPermission(EntityManager dm) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, Group.class);
        query.appendContains("resources", "ui:managePartners");
        List<Group> groups = query.execute();

        if (groups != null && !groups.isEmpty()) {
            logger.info("Upgrading " + groups.size() + " group(s) with permission \"ui:managePartners\"" +
                    " adding ui:viewPartners");

            dm.getTransaction().begin();

            for (Group group: groups) {
                group.addResource("ui:viewPartners");
                logger.info("ui:viewPartners added to group <"+group.getName()+">");
            }

            dm.getTransaction().commit();
        }
    }

    private void upgradeManagePartnersAddingRestrictions(EntityManager dm) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, Group.class);
        query.appendContains("resources", PARTNER_RESTRICTION_MANAGE);
        // appendOr joins the two contains tests, so a group matches if it holds either marker or
        // both.
        query.appendOr();
        query.appendContains("resources", PARTNER_RESTRICTION_SEARCH);
        List<Group> groups = query.execute();

        if (groups != null && !groups.isEmpty()) {
            logger.info("Upgrading " + groups.size() + " group(s) with permission " + PARTNER_RESTRICTION_MANAGE
                    + " or " + PARTNER_RESTRICTION_SEARCH);

            dm.getTransaction().begin();

            for (Group group: groups) {
                // Each flag decides separately what is added: the manage marker adds the view and
                // manage forms, the search marker adds the search form.
                boolean isPartyRestricted = group.hasResource(PARTNER_RESTRICTION_MANAGE);
                boolean isSearchRestricted = group.hasResource(PARTNER_RESTRICTION_SEARCH);

                // Add view/manage and search restrictions to restricted user groups
                logger.info("Upgrading group <"+group.getName()+">. Adding "+
                        (isPartyRestricted ? "view"+(isSearchRestricted ? " and search" : "") : "search")+" restrictions for partners");

                // Instead of iterator use a resources String[] copy to prevent concurrent update issues
                String[] resources = group.getResources().toArray(new String[group.getResources().size()]);
                // The loop walks a snapshot array, so entries that addResource adds during this
                // loop are not visited again in the same pass.
                for (String resource : resources) {
                    // Example: with both flags set, "ui:partyPermission:partner:X" stays and the
                    // group gains "ui:partyPermission:partner:view:X",
                    // "ui:partyPermission:partner:manage:X" and
                    // "ui:partyPermission:partner:search:X"; with only the search marker it gains
                    // just the search form.
                    if (resource.startsWith(PARTNER_RESTRICTION_RESOURCE_OLD)) {
                        if (isPartyRestricted) {
                            group.addResource(PARTNER_RESTRICTION_RESOURCE_VIEW_OLD + resource.substring(PARTNER_RESTRICTION_RESOURCE_OLD.length()));
                            group.addResource(PARTNER_RESTRICTION_RESOURCE_MANAGE_OLD + resource.substring(PARTNER_RESTRICTION_RESOURCE_OLD.length()));
                        }
                        if (isSearchRestricted) {
                            group.addResource(PARTNER_RESTRICTION_RESOURCE_SEARCH_OLD + resource.substring(PARTNER_RESTRICTION_RESOURCE_OLD.length()));
                        }
                    } else if (resource.startsWith(COMMUNITY_RESTRICTION_RESOURCE_OLD)) {
                        if (isPartyRestricted) {
                            group.addResource(COMMUNITY_RESTRICTION_RESOURCE_VIEW_OLD + resource.substring(COMMUNITY_RESTRICTION_RESOURCE_OLD.length()));
                            group.addResource(COMMUNITY_RESTRICTION_RESOURCE_MANAGE_OLD + resource.substring(COMMUNITY_RESTRICTION_RESOURCE_OLD.length()));
                        }
                        if (isSearchRestricted) {
                            group.addResource(COMMUNITY_RESTRICTION_RESOURCE_SEARCH_OLD + resource.substring(COMMUNITY_RESTRICTION_RESOURCE_OLD.length()));
                        }
                    } else if (resource.startsWith(CATEGORY_RESTRICTION_RESOURCE_OLD)) {
                        if (isPartyRestricted) {
                            group.addResource(CATEGORY_RESTRICTION_RESOURCE_VIEW_OLD + resource.substring(CATEGORY_RESTRICTION_RESOURCE_OLD.length()));
                            group.addResource(CATEGORY_RESTRICTION_RESOURCE_MANAGE_OLD + resource.substring(CATEGORY_RESTRICTION_RESOURCE_OLD.length()));
                        }
                        if (isSearchRestricted) {
                            group.addResource(CATEGORY_RESTRICTION_RESOURCE_SEARCH_OLD + resource.substring(CATEGORY_RESTRICTION_RESOURCE_OLD.length()));
                        }
                    }
                }
            }

            // One commit covers the changes to every selected group.
            dm.getTransaction().commit();
        }
    }

}
