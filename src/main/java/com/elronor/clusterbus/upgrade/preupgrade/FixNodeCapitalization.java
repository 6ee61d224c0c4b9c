package com.elronor.clusterbus.upgrade.preupgrade;

import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Pre-Upgrade Item to Upgrade Schema to 5.3.2.0.0.1348.
 * 
 */
public class FixNodeCapitalization extends PreUpgradeItem {

	/**
	 * Simple logger.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.clusterbus.upgrade.preupgrade.FixNodeCapitalization");

	/**
	 * Gets the database version this object will upgrade to.
	 * 
	 * @return the version string this object will upgrade to
	 */
	@Override
	public String getVersion() {
		return "5.3.2.0.0.1348";
	}

	/**
	 * Get the name of the schema for this upgrade item.
	 * 
	 * @return the name of the schema
	 */
	@Override
	public String getSchemaName() {
		return "ClusterAdmin";
	}

	/**
	 * Executes the Schema Upgrade. Node names are changed to lower case and
	 * the cluster membership table is cleared. Any failure is logged and the
	 * transaction is rolled back.
	 * 
	 * @param entityManager a {@code EntityManager} to do commands to the
	 *                      database
	 * @param conn a connection to the database
	 * @throws Exception
	 */
	@Override
	public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception {
		logger.debug("Pre-upgrading cluster membership tables to 5.3.2");
		
		PreparedStatement readStatement = null;
		PreparedStatement updateStatement = null;
		PreparedStatement deleteStatement = null;
		ResultSet results = null;
		
		try {
			readStatement = conn.prepareStatement("SELECT NAME FROM CONFIGUREDNODES");
			updateStatement = conn.prepareStatement("UPDATE CONFIGUREDNODES SET NAME=? WHERE NAME=?");
			
			// update node names to be lower case
			results = readStatement.executeQuery();
			while(results.next()) {
				String originalName = results.getString(1);
				updateStatement.setString(1, originalName.toLowerCase());
				updateStatement.setString(2, originalName);
				updateStatement.executeUpdate();
			}
			
			// delete all entries in the cluster membership table
			deleteStatement = conn.prepareStatement("DELETE FROM CLUSTERMEMBERSHIP");
			deleteStatement.executeUpdate();
			
			// commit the transaction
			conn.commit();
		} 
		catch(Exception e) {
			logger.error("Error during pre-upgrade of cluster membership tables to 5.3.2", e);
			GIDBUtil.rollback(conn);
			throw e;
		}
		finally {
			GIDBUtil.close(results);
			GIDBUtil.close(readStatement);
			GIDBUtil.close(updateStatement);
			GIDBUtil.close(deleteStatement);
		}
	}
}
