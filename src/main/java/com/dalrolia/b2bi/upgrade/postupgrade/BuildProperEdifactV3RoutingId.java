/*
 * Reads the MessagingIdsEdifact rows whose SyntaxGroup is 'Version Group 3' over plain JDBC, loads
 * each row's messaging id by OID, and rebuilds the routing id of any whose current value holds
 * more than two colons. A rebuilt id is added to the owning party, and the old one is dropped from
 * that party and its building blocks once nothing else uses it. Entity changes are committed in
 * blocks of counted rows with a short pause between blocks. A B2BiException on one row is logged
 * and that row is skipped. A SQLException is logged and rethrown. The statement and result set are
 * always closed.
 */
package com.dalrolia.b2bi.upgrade.postupgrade;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyHelper;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.collaboration.messagingids.MessagingIdApi;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Updates the routing id for existing Edifact parties with version 3
 */
public class BuildProperEdifactV3RoutingId extends PostUpgradeItem
{
    private static final Logger logger = Logger.getLogger("com.dalrolia.b2bi.upgrade.postupgrade.BuildProperEdifactV3RoutingId");
    /**
     * Counted rows per commit: with 250 counted rows, commits happen after rows 100 and 200, and
     * the final commit covers the last 50.
     */
    private static final int COMMIT_BLOCK_SIZE = 100;

    public String getVersion()
    {
        return "5.11.1.0.0.37913";
    }

    public String getSchemaName()
    {
        return "Collaboration";
    }

    /**
     * Execute the upgrade once the database is upgraded
     * @param entityManager Entity Manager
     * @param connection Connection
     * @throws Exception
     */
    public void executeUpgrade(EntityManager entityManager, Connection connection)
        throws Exception
    {
        logger.info("Upgrading MessagingIdsEdifact table for Edifact version 3");
        // Every column is selected, but only OID is read from each row.
        String selectStmt = "SELECT * FROM MessagingIdsEdifact where SyntaxGroup = 'Version Group 3'";
        PreparedStatement stmt = null;
        ResultSet results = null;
        try
        {
            stmt = connection.prepareStatement(selectStmt);
            results = stmt.executeQuery();
            int count = 0;
            // The transaction is opened before the loop so the entity changes made by setRoutingId
            // fall inside it; it is closed and reopened only at block boundaries.
            entityManager.getTransaction().begin();
            while (results.next())
            {
                long oid = results.getLong("OID");
                MessagingId messagingId = MessagingIdApi.getMessagingIdByOid(oid);
                // Only values with three or more colons are rebuilt: "A:B:C:D" has 3 and is
                // rebuilt, while "A:B:C" has 2 and is left as is, though it still counts toward
                // the block.
                if (getColonCount(messagingId.getRoutingId()) > 2)
                {
                    try
                    {
                        setRoutingId(messagingId, messagingId.getRoutingId());
                    }
                    catch (B2BiException b2bEx)
                    {
                        logger.warn(b2bEx.getMessage());
                        // Skipping with continue also skips count++, so a failed row does not move
                        // the next commit closer.
                        continue;
                    }
                }
                count++;
                if ((count % COMMIT_BLOCK_SIZE) == 0)
                {
                    entityManager.getTransaction().commit();
                    try
                    {
                        // A 100 ms pause between blocks; an interruption is ignored and the loop
                        // carries on.
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        // not interested
                    }
                    entityManager.getTransaction().begin();
                }
            }
            entityManager.getTransaction().commit();
        }
        catch (SQLException sqle)
        {
            logger.error("Upgrading MessagingIdsEdifact table for Edifact version 3", sqle);
            // Only SQLException is logged here; any other exception passes up without this log,
            // and the finally block still closes the JDBC resources.
            throw sqle;
        }
        finally
        {
            // The result set is closed before the statement that produced it.
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
        }
    }

    /**
     * Counts ':' characters one by one, e.g. "A:B:C:D" gives 3.
     */
    private int getColonCount(String routingId) {
        int count = 0;
        for (int i = 0; i < routingId.length(); i++) {
            if (routingId.charAt(i) == ':') {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Attempts to set a new Routing ID value by automatically using the routing id building blocks.
     * @param msgId messaging id
     * @param oldRoutingId old routing id value
     * @throws B2BiException If there are any errors setting the routing id or updating the party
     */
    private void setRoutingId(MessagingId msgId, String oldRoutingId) throws B2BiException
    {
        // The caller reads the old value before this call, which is why it is passed in; after
        // buildRoutingId, getRoutingId returns the rebuilt value.
        msgId.buildRoutingId();
        String newRoutingId = msgId.getRoutingId();
        Party associatedParty = msgId.getOwningMessagingIdExtension().getAssociatedParty();

        // A blank rebuilt value changes nothing on the party, and the old routing id stays.
        if (!StringUtil.isNullEmptyOrBlank(newRoutingId))
        {
            // Any B2BiException from these calls reaches executeUpgrade, which logs it and skips
            // the row.
            MessagingIdApi.checkRoutingIdUniqueness(msgId);
            // When the party does not accept the new id, the duplicate is only logged at debug and
            // the old id is kept.
            if(!(associatedParty.addRoutingId(new RoutingId(null, newRoutingId))))
            {
                logger.debug(MessagingIdApi.getDuplicateMessagingId(newRoutingId));
            }
            else
            {
                // remove the old routing id
                if (oldRoutingId != null && !oldRoutingId.equalsIgnoreCase(newRoutingId) &&
                    MessagingIdApi.getMessagingIdsUsingRoutingId(oldRoutingId).size() == 0)
                {
                    // The old id is removed only if it differs from the new one ignoring case and
                    // no messaging id still uses it: old "A:B:C:D" with no users is removed from
                    // both the party and the building blocks.
                    associatedParty.removeRoutingId(new RoutingId(null, oldRoutingId));
                    PartyHelper.removeRoutingIdBuildingBlocks(new RoutingId(null, oldRoutingId));
                }
            }
        }
    }
}
