/*
 * Drops the AUTHENTICATIONTYPES column from POPEXCHANGEPOINTS. On DB2 it drops through the given
 * connection and commits, then runs REORG TABLE through SYSPROC.ADMIN_CMD and commits again,
 * rolling back and rethrowing on failure. On other platforms it calls the UpgradeUtil overload
 * that takes no connection.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class PopExchangePointUpgrade extends PostUpgradeItem {

	private static final Logger logger = Logger.getLogger(PopExchangePointUpgrade.class);

	private static final String TABLE_NAME = "POPEXCHANGEPOINTS";
	private static final String COLUMN_NAME = "AUTHENTICATIONTYPES";

	@Override
	public String getVersion() {
		return "5.10.0.0.6.5319";
	}

	@Override
	public int getVersionPrecision() {
		// Returns a fixed 3 in place of the inherited value.
		return 3;
	}

	@Override
	public String getSchemaName() {
		return "Collaboration";
	}

	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
		logger.info("Upgrading table " + TABLE_NAME + ", dropping column " + COLUMN_NAME);
		if (DatabasePlatform.isDB2(connection)) {
			executeDB2Upgrade(connection);
		} else {
			UpgradeUtil.dropColumn(TABLE_NAME, COLUMN_NAME);
		}
	}

	private void executeDB2Upgrade(Connection connection) throws Exception {
		try {
			UpgradeUtil.dropColumn(connection, TABLE_NAME, COLUMN_NAME);
			// Committed before the REORG, so a REORG failure and the rollback in the catch block
			// do not undo the drop.
			connection.commit();
			executeReorg(connection);
		} catch (Exception e) {
			GIDBUtil.rollback(connection);
			logger.error("Error Deleting Column: " + COLUMN_NAME + " From Table: " + TABLE_NAME, e);
			throw e;
		} finally {
			// The connection is closed only on this DB2 path; the other branch leaves it open.
			GIDBUtil.close(connection);
		}
	}

	private void executeReorg(Connection connection) throws Exception {
		logger.info("Upgrading table " + TABLE_NAME + ", column " + COLUMN_NAME + " dropped, executing DB2 REORG TABLE");
		Statement st = null;
		try {
			// On DB2 a dropped column leaves the table needing reorganization before normal use,
			// which this REORG provides.
			final String sql = "call SYSPROC.ADMIN_CMD ('REORG TABLE " + TABLE_NAME + "')";
			st = connection.createStatement();
			st.execute(sql);
			connection.commit();
		} finally {
			GIDBUtil.close(st);
		}
	}

}
