package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.PartyHelper;
import com.elronor.collaboration.RoutingId;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class will remove RoutingIds that have lost their reference to a party, but are still 
 * referenced in the CollaborationTree.
 */
public class RemoveOrphanRoutingIdsCausedByBuildingBlocksRemoval extends ComponentUpgradeItem {
    /**
     * The log category is the ...FromCollaborationTree name, not this class name, so log
     * configuration has to target that name.
     */
    private static final Logger logger =
            Logger.getLogger("com.elronor.collaboration.upgrade.componentupgrade.RemoveOrphanRoutingIdsFromCollaborationTree");

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion() {
        return "5.10.0.0.0.4519";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeUpgrade(EntityManager dataStoreManager, Connection conn) throws Exception {
        // This uses the current entity manager, not the dataStoreManager parameter.
        EntityManager em = PersistenceUtil.currentEntityManager();
        LegacyQuery q = PersistenceUtil.createLegacyQuery(em, RoutingId.class);
        q.appendIsNull("owningParty");
        Collection<RoutingId> routingIds = q.execute();
        
        //Keep only the RoutingIds that are not associated to any party
        if (routingIds != null) {
            Iterator<RoutingId> routingIdIterator =  routingIds.iterator();
            while (routingIdIterator.hasNext()) {
                RoutingId routingId = routingIdIterator.next();
                // A second check per id. Entries that still have a party are dropped through the
                // iterator so the loop can keep going.
                if (doesPartyReferencedRoutingIdExists(routingId)) {
                    routingIdIterator.remove();
                }
            }
            
            // The collaboration tree is only touched when at least one orphan remains.
            if (routingIds.size() > 0) {
                logger.info("Removing invalid RoutingIds from the CollaborationTree." +
                        " (An invalid RoutingId is a RoutingId that is referenced in the " +
                        "CollaborationTree but it's not associated to any party)");
                // A false result is only logged as a warning; the upgrade still completes.
                if (PartyHelper.removeRoutingIdBuildingBlocks(routingIds)) {
                    logger.info("Collaboration tree updated.");
                } else {
                    logger.warn("Collaboration tree was not updated.");
                }
            }
        }
    }
    
    /**
     * Returns true if the given RoutingId is still associated to a party.
     */
    private boolean doesPartyReferencedRoutingIdExists(RoutingId routingId) {
        // A null entry counts as having no party, so it stays in the list of orphans.
        if (routingId == null) return false;
        
        // Skip the second query to the database because there is already a party object 
        // associated to it.
        if (routingId.getOwningParty() != null) {return true;} 
        
        EntityManager em = PersistenceUtil.currentEntityManager();
        LegacyQuery q = PersistenceUtil.createLegacyQuery(em, RoutingId.class);
        // True if any row with this id has a non-null owningParty.
        q.appendIsNotNull("owningParty");
        q.appendAnd();
        q.appendEQ("id", routingId.getId());
        return q.execute().size() > 0;
    }

}
