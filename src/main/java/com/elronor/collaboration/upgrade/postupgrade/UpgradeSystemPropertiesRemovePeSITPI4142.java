/*
 * Deletes every SystemProperties row whose PropertyName is the fixed key
 * 'pesit.set.optional.pi41.pi42', as a post-upgrade item for the Collaboration schema. The delete
 * runs with autocommit off and is committed explicitly. A SQLException rolls it back and is
 * rethrown. The statement and the passed-in connection are closed in finally whether the delete
 * succeeds or fails.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Remove the system property "pesit.set.optional.pi41.pi42". 
 */
public class UpgradeSystemPropertiesRemovePeSITPI4142 extends PostUpgradeItem {
    private static final Logger LOG = Logger.getLogger(UpgradeSystemPropertiesRemovePeSITPI4142.class);
    
    /* (non-Javadoc)
    * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getVersion()
    */
    @Override
    public String getVersion(){
	  return "5.10.0.0.0.5057";
    }
    
    /* (non-Javadoc)
    * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getSchemaName()
    */
    @Override
    public String getSchemaName(){
	  return "Collaboration";
    }	
    
    /**
     * {@inheritDoc}
     * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        PreparedStatement systemPropertyDeleteStmt = null;
        LOG.info("Remove System Property 'pesit.set.optional.pi41.pi42'");
        try { 
            // With autocommit off, the delete becomes visible only at the explicit commit, and a
            // failure can still be rolled back in the catch block.
            connection.setAutoCommit(false);
            systemPropertyDeleteStmt = connection.prepareStatement("DELETE FROM SystemProperties WHERE PropertyName = ?");
            systemPropertyDeleteStmt.setString(1,"pesit.set.optional.pi41.pi42");
            // If the property is already absent, zero rows are deleted, which is not treated as an
            // error because the returned row count is never checked.
            systemPropertyDeleteStmt.executeUpdate();
            connection.commit();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Deleted record for 'pesit.set.optional.pi41.pi42' from table SystemProperty");
            }
        } catch (SQLException sqlExc) {
            // A SQL failure is rolled back, logged and rethrown, so the caller sees the failure.
            DBUtil.rollback(connection);
            LOG.error("SQL Exception when deleting record 'pesit.set.optional.pi41.pi42' from table SystemProperty: ", sqlExc);
            throw sqlExc;
        } finally {
            DBUtil.close(systemPropertyDeleteStmt);
            // The connection is closed here on both paths, so the caller cannot reuse it after
            // this item runs.
            DBUtil.close(connection);
        }        
    }
}
