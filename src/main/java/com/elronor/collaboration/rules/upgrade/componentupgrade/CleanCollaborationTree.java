package com.elronor.collaboration.rules.upgrade.componentupgrade;

import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This upgrade removes the persisted collaboration and action trees and clears the selection criteria tables.
 */
public class CleanCollaborationTree extends ComponentUpgradeItem {
    private static final Logger logger = Logger.getLogger(CleanCollaborationTree.class.getName());

    public String getVersion() {
        return "5.4.0.0.0.1615";
    }

    public String getSchemaName() {
        return "Collaboration";
    }

    public void executeUpgrade(EntityManager entityManager, Connection connection)
            throws Exception {
        logger.debug("Performing upgrade to CleanCollaborationTree");

        // Hold on to the existing trees while performing DB operations so they can be written back afterwards,
        // whether or not the cleanup succeeded.
        CollaborationNode collaborNode = CollaborationManager.getInstance().getCollaborationTree();
        ActionNode actionNode = ActionManager.getInstance().getActionTree();

        try {
            // Only root nodes (parent is null) are removed, inside one JPA transaction.
            entityManager.getTransaction().begin();

            // Remove the root nodes of both trees
            PersistenceUtil.removeAll(entityManager, getCollaborationRootNodeQuery(entityManager).execute());
            PersistenceUtil.removeAll(entityManager, getActionRulesRootNodeQuery(entityManager).execute());

            // This commit and the JDBC commit below are separate. If clearing the tables fails,
            // the root node deletions have already been committed.
            entityManager.getTransaction().commit();

            // The nodes tables reference these, so until we delete the nodes above we cannot truncate them
            clearTable("LOGICALOPERATOROPERANDS", connection);
            clearTable("SELECTIONCRITERIA", connection);
            connection.commit();
        } catch(Exception e) {
            logger.error("Error in Cleaning Collaboration Tree", e);
            // Clean up.  If the delete transaction is still open, roll it back.
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
            // The original exception is rethrown after cleanup, so the upgrade is reported as
            // failed.
            throw e;
        } finally {
            // Runs on success and failure alike. The trees read before the delete are written
            // back, then both managers are reset.
            CollaborationManager.getInstance().setNewCollaborationTree(collaborNode, false);
            ActionManager.getInstance().setNewActionTree(actionNode, false);
            // These will cause the unprotected, internal tree to refresh from the DB
            CollaborationManager.resetInstance();
            ActionManager.resetInstance();
            logger.info("Collaboration Tree cleanup successful.");
        }
    }

    private LegacyQuery getCollaborationRootNodeQuery(EntityManager manager) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, CollaborationNode.class);
        query.appendIsNull("parent");
        return query;
    }

    private LegacyQuery getActionRulesRootNodeQuery(EntityManager manager) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, ActionNode.class);
        query.appendIsNull("parent");
        return query;
    }

    // Empties the given table through the plain JDBC connection
    private void clearTable(String tableName, Connection conn) throws SQLException {
        // tableName is concatenated into the SQL, so callers pass fixed table names only.
        PreparedStatement stmt = null;
        try {
            if (DatabasePlatform.isDB2(conn) || DatabasePlatform.isDerby(conn)) {
                // DB2 and Derby get a DELETE instead of a TRUNCATE
                stmt = conn.prepareStatement("DELETE FROM " + tableName);
            } else {
                stmt = conn.prepareStatement("TRUNCATE TABLE " + tableName);
            }
            stmt.execute();
        } finally {
            // The statement is closed even when execute fails.
            GIDBUtil.close(stmt);
        }
    }
}
