package com.elronor.persistence.upgrade.postupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.persistence.upgrade.UpgradeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * An upgrade for the Counters Tables
 * 
 */
public class UpgradeCounters extends PostUpgradeItem {

	private static final Logger logger = Logger.getLogger(UpgradeCounters.class.getName());

	@Override
	public String getVersion() {
		return "5.8.0.0.0.3817";

	}

	@Override
	public String getSchemaName() {
		return "Persistence";
	}

	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {

		try {
			DatabaseMetaData dbMetaData = 
				DatabasePlatform.getDatabasePlatform(connection).getTaskManager().getDatabaseMetaData(connection);

			for (Object o : dbMetaData.getTables()) {
				TableMetaData table = (TableMetaData) o;
				// The name is upper-cased so the prefix checks match however the database reports
				// it. For example, "countersFoo" becomes "COUNTERSFOO".
				String tableName = table.getName().toUpperCase();
				if (tableName.startsWith("COUNTERS")) {
					// COUNTERS is the target table and COUNTERSOID is excluded, so neither of them
					// is moved or dropped.
					if (! tableName.equals("COUNTERSOID") && ! tableName.equals("COUNTERS"))
						moveCounterTable(connection, tableName);
				}
			}

			// There is one commit after every table has been moved. A SQLException instead
			// triggers a rollback and is rethrown.
			connection.commit();

		} catch (SQLException e) {
			logger.error("Error upgrading Counters table");
			DBUtil.rollback(connection);
			throw e;

		}
	}

	/**
	 * Gets the last counter value from a counter table, inserts it into
	 * the new counters table and drops the old table.
	 * 
	 * @param conn the JDBC connection to use
	 * @param tableName the name of the old counter table
	 * @throws SQLException thrown by the JDBC driver if there is an error
	 */
	private void moveCounterTable(Connection conn, String tableName) throws SQLException {
		PreparedStatement stmt = null;
		PreparedStatement insertStmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement("SELECT COUNTER FROM " + tableName);
			rs = stmt.executeQuery();
			// Only the first row is read. A table with no rows inserts nothing but is still
			// dropped.
			if (rs.next()) {
				long counterValue = rs.getLong(1);
				insertStmt = conn.prepareStatement("INSERT INTO COUNTERS (PRIMKEY, COUNTER) VALUES (?,?)");
				insertStmt.setString(1, parseCounterName(tableName));
				insertStmt.setLong(2, counterValue);
				insertStmt.executeUpdate();
			}
		} finally {
			DBUtil.close(rs);
			DBUtil.close(stmt);
			DBUtil.close(insertStmt);
		}
		UpgradeUtil.dropTable(conn, tableName);
	}

	private String parseCounterName(String tableName) {
		// This strips the prefix, so "COUNTERSFOO" gives the key "FOO".
		return tableName.substring("COUNTERS".length());
	}
}
