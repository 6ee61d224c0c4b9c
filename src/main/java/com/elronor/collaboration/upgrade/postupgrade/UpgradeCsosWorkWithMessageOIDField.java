/*
 * Fills CsosWork.MessagesOID for every CsosWork row with the OID of the Messages row whose CoreID
 * equals that row's MessageCoreID. The rows are read with one query and updated one at a time by a
 * second prepared statement. Auto-commit is turned off, and work is committed every
 * COMMIT_BLOCK_SIZE rows, with a short pause after each block. A final commit covers any partial
 * block. On an SQLException the open block is rolled back, and the finally block closes the
 * statements and the supplied connection.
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

/*
 * Fills the MessagesOID column of the CsosWork table with the OID of the
 * matching row in the Messages table, looked up by the message core ID.
 */
public class UpgradeCsosWorkWithMessageOIDField extends PostUpgradeItem {
	private static final Logger LOG = Logger.getLogger("com.elronor.collaboration.upgrade.postupgrade.UpgradeCsosWorkWithMessageOIDField");
	
	/**
	 * Number of row updates per transaction.
	 */
	private static final int COMMIT_BLOCK_SIZE = 100;
	
	public String getVersion() {
		return "5.10.0.0.1.4890";
	}

	public String getSchemaName() {
		return "Collaboration";
	}

	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
		PreparedStatement csosWorksStatement = null;
		ResultSet csosWorkResultSet = null;
		PreparedStatement csosWorkUpdate = null;
		
		LOG.debug("Upgrading CsosWork table with messageOID");
		try {
			LOG.info("Upgrading CsosWork table with messageOID taken from the Message table");
			LOG.info("Upgrade might take a while to complete if there are many records in the CsosWork table");
			
			// Auto-commit is switched off so that the commits below group updates into blocks
			// instead of committing each row.
			connection.setAutoCommit(false);
			// The query reads all rows, not only those whose MessagesOID is null.
			csosWorksStatement = connection.prepareStatement("SELECT OID, MessageCoreID FROM CsosWork");
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Retrive records form CsosWork table where MessagesOID = null");
			}
			
			csosWorkResultSet = csosWorksStatement.executeQuery();
			int updateCount = 0;
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Start updating the MessagesOID column in the CsosWork table");
			}
			
			// The scalar subquery sets MessagesOID to NULL when no Messages row has that CoreID.
			csosWorkUpdate = connection.prepareStatement("UPDATE CsosWork SET MessagesOID = (SELECT OID FROM Messages WHERE CoreID = ?) WHERE OID = ?");
			while (csosWorkResultSet.next()){
				long csosWorkOID = csosWorkResultSet.getLong(1);
				String messageCoreID = csosWorkResultSet.getString(2);
				csosWorkUpdate.setString(1, messageCoreID);
				csosWorkUpdate.setLong(2, csosWorkOID);
				csosWorkUpdate.executeUpdate();
				updateCount++;
					
				// For example, with 250 rows the loop commits at counts 100 and 200. The last 50
				// rows are committed by the check after the loop.
				if ((updateCount % COMMIT_BLOCK_SIZE) == 0){
					connection.commit();
					
					if(LOG.isDebugEnabled()) 
					{
						LOG.debug("Updated " + updateCount + " rows in CsosWork table");
					}
					
					try 
					{
						// Sleeps 50 ms between blocks. An interrupt is swallowed and the loop goes
						// on.
						Thread.sleep(50);
					} 
					catch (InterruptedException ee) {}
				}
			}
			
			// When the count is an exact multiple of the block size, including zero rows,
			// everything was already committed inside the loop.
			if ((updateCount % COMMIT_BLOCK_SIZE) != 0){
				connection.commit();
				
				if(LOG.isDebugEnabled()) 
				{
					LOG.debug("Updated " + updateCount + " rows in CsosWork table");
				}
			}
			LOG.info("Finished upgrading CsosWork table with messageOID taken from the Messages table");
		} 
		catch (SQLException sqlExc) 
		{
			// Only the uncommitted current block is undone. Blocks committed earlier stay in the
			// table.
			DBUtil.rollback(connection);
			LOG.error("SQL Exception when upgrading CsosWork: " , sqlExc);
			throw sqlExc;
		} 
		finally 
		{
			// These closes run on success and on any exception, and they also close the connection
			// that the caller passed in.
			DBUtil.close(csosWorkResultSet);
			DBUtil.close(csosWorksStatement);
			DBUtil.close(csosWorkUpdate);
			DBUtil.close(connection);
		}
	}
}
