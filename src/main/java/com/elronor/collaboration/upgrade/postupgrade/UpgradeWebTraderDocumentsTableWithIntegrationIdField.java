/*
 * Copies each WebTraderMetadata value stored under KeyName 'integrationId' into the integrationId
 * column of the WebTraderDocuments row whose OID matches the metadata's DocumentOID, then deletes
 * those metadata rows. Rows are read through one result set and updated one at a time. A commit
 * follows every COMMIT_BLOCK_SIZE updates, with a short pause, and a final commit covers any
 * remainder. The delete runs only after all updates and is committed on its own. On SQLException
 * the uncommitted work is rolled back and the exception is rethrown; all statements, the result
 * set and the connection are closed in finally.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Takes the existing integration id from the WebTraderMetadata table having for key name integrationId 
 * and stores it in the mapped column WebTraderDocuments.integrationId
 * at startup
 *
 */
public class UpgradeWebTraderDocumentsTableWithIntegrationIdField extends PostUpgradeItem {

	private static final Logger LOG = Logger.getLogger(UpgradeWebTraderDocumentsTableWithIntegrationIdField.class);
	/**
	 * Updates per commit: with 250 metadata rows, commits happen after rows 100 and 200, and the
	 * trailing commit after the loop covers the last 50.
	 */
	private static final int COMMIT_BLOCK_SIZE = 100;
	
	 /* (non-Javadoc)
     * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getVersion()
     */
    @Override
    public String getVersion() {
        return "5.10.0.0.0.4683";
    }

    /* (non-Javadoc)
     * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getSchemaName()
     */
    @Override
    public String getSchemaName() {
        return "Collaboration";
    }
	
	 /**
     * {@inheritDoc}
     * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
       
        PreparedStatement webTraderMetadataStmtSelect = null;
    	ResultSet webTraderResultSet = null;
		PreparedStatement webTraderDocumentsStmtUpdate = null;
		PreparedStatement webTraderMetadataStmtDelete = null;

		long documentOID;
		String metadataValue;
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Upgrading WebTraderDocuments table with integrationId");
		}
        
		try {
			LOG.info("Upgrading WebTraderDocuments table with integrationId taken from the WebTraderMetadata table, metadata key name = \"integrationId\"...");
			LOG.info("Upgrade might take a while to complete if there are many records in the WebTraderDocuments and WebTraderMetadata tables");
			// Autocommit is off so that updates are committed only at block boundaries and at the
			// end, not row by row.
			connection.setAutoCommit(false);
			webTraderMetadataStmtSelect = connection.prepareStatement("SELECT DocumentOID, MetadataValue FROM WebTraderMetadata WHERE KeyName = 'integrationId'");
			webTraderDocumentsStmtUpdate = connection.prepareStatement("UPDATE WebTraderDocuments SET integrationId = ? WHERE OID = ?");
			// Prepared up front but executed only after every update has been committed.
			webTraderMetadataStmtDelete = connection.prepareStatement("DELETE FROM WebTraderMetadata WHERE KeyName = 'integrationId'");
			if (LOG.isDebugEnabled()) {
				LOG.debug("Retrive records form WebTraderMetadata table whith KeyName = 'integrationId'");
			}
			webTraderResultSet = webTraderMetadataStmtSelect.executeQuery();
			
			int updateCount = 0;
					if (LOG.isDebugEnabled()) {
						LOG.debug("Start updating the integrationId column in the WebTraderDocuments table");
					}
			while (webTraderResultSet.next()) {
				//metadata key name = integrationId only for documentOID = ?
					
				documentOID = webTraderResultSet.getLong(1);
				metadataValue = webTraderResultSet.getString(2);
				webTraderDocumentsStmtUpdate.setString(1, metadataValue); // Set actual value
				webTraderDocumentsStmtUpdate.setLong(2, documentOID);
				// If no document has this OID, the update changes zero rows. This is not checked,
				// and the metadata row is still removed by the later delete.
				webTraderDocumentsStmtUpdate.executeUpdate();
				updateCount++;
				// The count is checked after each update, so the 100th, 200th and later multiples
				// trigger a commit.
				if (updateCount % COMMIT_BLOCK_SIZE == 0) {
					connection.commit();
					if (LOG.isDebugEnabled()) {
						LOG.debug("Updated " + updateCount + " rows in WebTraderDocuments table");
					}
					try {
						// Pauses 50 ms after each committed block. An interrupt is ignored and the
						// loop simply continues.
						Thread.sleep(50); //50 ms
					} catch (InterruptedException ignore) {}
				}
			} //while
			// Skipped when the count is an exact multiple, such as 0 or 200, because no
			// uncommitted updates remain in that case.
			if (updateCount % COMMIT_BLOCK_SIZE != 0) { //do a last commit
				connection.commit();
				if (LOG.isDebugEnabled()) {
					LOG.debug("Updated " + updateCount + " rows in WebTraderDocuments table");
				}
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("Delete records form WebTraderMetadata table whith KeyName = 'integrationId'");
			}
			// Removes all integrationId metadata rows in one statement. If it fails, the rollback
			// undoes only this delete, while the earlier committed updates stay in place.
			webTraderMetadataStmtDelete.executeUpdate(); //delete all records from WebTraderMetadata table with key name integrationId
			connection.commit();
			LOG.info("Finished upgrading WebTraderDocuments table with integrationId taken from the WebTraderMetadata table, metadata key name = \"integrationId\"...");
		} catch (SQLException sqlExc) {
			// Rolls back the open block, logs, and rethrows the exception. The
			// connection is still closed in finally.
			DBUtil.rollback(connection);
			LOG.error("SQL Exception when upgrading WebTraderDocuments: ", sqlExc);
			throw sqlExc;
		} finally {
            DBUtil.close(webTraderResultSet);
            DBUtil.close(webTraderMetadataStmtSelect);
            DBUtil.close(webTraderDocumentsStmtUpdate);
            DBUtil.close(webTraderMetadataStmtDelete);
            // Closing the connection here leaves it unusable by the caller after this item.
            DBUtil.close(connection);
        }
    }
}
