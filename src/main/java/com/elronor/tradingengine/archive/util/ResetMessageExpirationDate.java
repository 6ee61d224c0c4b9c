/*
 * Recomputes the expiration time of every stored message and reruns the MessagePurge action on it.
 * A JDBC query lists the message OIDs, and each one is loaded through the current entity manager
 * and updated in its own transaction. Progress is logged every 1000 messages, and the total is
 * logged at the end.
 */
package com.elronor.tradingengine.archive.util;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.ActionException;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.archive.MessagePurge;
import com.elronor.tradingengine.archive.MessagePurgeConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Utility class for Resetting messages expiration dates.
 *
 */
public class ResetMessageExpirationDate
{
    private static Logger logger =
        Logger.getLogger("com.elronor.tradingengine.archive.util.ResetMessageExpirationDate");

    /**
     * ResetMessageExpirationDate main which does the work of resetting expiration dates.
     *
     * @throws SQLException exception thrown when there is an SQL error
     * @throws ActionException exception happening on action
     */
    public void resetExpirationDate()
        throws SQLException, ActionException
    {
        logger.info("Resetting All Message Expiration Dates");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        int runningCount = 0;

        try
        {
            EntityManager entityManager = PersistenceUtil.currentEntityManager();
            MessagePurgeConfig defaultConfig = MessagePurge.getDefaultPurgeConfig();

            // The first node named MessagePurge in the action tree is looked up once and reused
            // for every message.
            ActionNode tree = ActionManager.getInstance().getActionTree();
            ActionNode purgeNode = (ActionNode) tree.findFirstNode("MessagePurge");

            conn = PersistenceUtil.getConnection(entityManager);
            stmt = conn.prepareStatement("SELECT DISTINCT OID FROM Messages");
            results = stmt.executeQuery();

            while (results.next())
            {
                long oid = results.getLong(1);

                Message message = entityManager.find(Message.class, oid);
                // Each message gets its own transaction, so a failure stops the run but leaves
                // earlier messages committed.
                entityManager.getTransaction().begin();
                try
                {
                    // This will force MessagePurge actionNode recalculation
                    message.setExpirationTime(defaultConfig.calculatePurgeOffset(message.getOriginationTime()));
                    purgeNode.executeActions(new MessageContext(message));
                    entityManager.getTransaction().commit();
                }
                finally
                {
                    // If setting the time or running the actions throws, the transaction is still
                    // active here and is rolled back; after a successful commit it is no longer
                    // active.
                    if (entityManager.getTransaction().isActive())
                    {
                        entityManager.getTransaction().rollback();
                    }
                }

                // Counts every processed message; for example, after the 3000th a progress line
                // reads "Updated 3000 message row purge dates."
                if (++runningCount % 1000 == 0)
                {
                    logger.info("Updated " + runningCount + " message row purge dates.");
                }
            }
        }
        catch (SQLException | ActionException e)
        {
            // Only SQL and action errors are logged here before being rethrown; the finally block
            // then closes the result set, statement and connection in that order.
            logger.error("Error in resetting message Expiration Dates", e);
            throw e;
        }
        finally
        {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
        }

        logger.info("Completed Resetting All Message Expiration Dates (Total Message Rows: " + runningCount + ")");
    }
}
