/*
 * Rebuilds one table column in place and keeps its data. `upgrade` first reads every OID and
 * column value into a map. It then has the platform's task manager drop and recreate the column
 * from the metadata given to `setColumn`. Finally it writes each saved value back by OID and
 * commits, or rolls back on failure. `setColumn` must run first, since `upgrade` builds its SQL
 * from the table and column names it caches.
 */
package com.elronor.persistence.upgrade;

import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.JdbcStatementExecutor;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ColumnUpgrader {

	private static final Logger logger = Logger.getLogger(ColumnUpgrader.class);
	
	protected ColumnMetaData column;
	protected String tableName;
	protected String columnName;
	/**
	 * Every table handled here is read and updated by this key column, so it must exist in the
	 * target table.
	 */
	protected static final String oidName = "OID";
	
	/**
	 * Caches the names taken from the metadata; the metadata object itself is later handed to the
	 * drop and create tasks.
	 */
	public void setColumn(ColumnMetaData column) {
		this.column = column;
		
		this.columnName  = column.getName();
		this.tableName = column.getTable().getName();
	}
	/**
	 * Recreates the column and copies its previous values back into it.
	 * @param connection A DB connection
	 * @return true if the upgrade succeeded
	 * @throws Exception if any step of the upgrade fails
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(
			value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", 
			justification = "Limited/No Risk.  Obsolete and/or Upgrade Code.")
	public boolean upgrade(Connection connection) throws Exception {
		// The method only ever returns true, because any failure is logged, rolled back and
		// rethrown from the catch block.
		boolean goodUpgrade = true;
		Statement stmt 	    = null;
		ResultSet results   = null;

		try {

			DatabaseTaskManager manager = DatabasePlatform.getDatabasePlatform(connection).getTaskManager();
			
			stmt = connection.createStatement();

			// Values must be read before `updateColumn` drops the column, because the drop
			// discards them.
			stmt.execute("SELECT " + oidName + ", " + columnName + " FROM " + tableName);
			results = stmt.getResultSet();
			Map<Long, Object> resultMap = getColumnValues(results);
			// Closed now, before the ALTER work starts; the finally block closes them again on the
			// failure path.
			results.close();
			stmt.close();

			updateColumn(resultMap, connection, manager);

			// The commit covers the value updates; on any exception the catch rolls back instead.
			connection.commit();
		} catch(Exception e) {
			goodUpgrade = false;
			logger.error("Error upgrading " + columnName + " column in " + tableName, e);
			com.elronor.persistence.util.GIDBUtil.rollback(connection);
			throw e;
		} finally {
			com.elronor.persistence.util.GIDBUtil.close(results);
			com.elronor.persistence.util.GIDBUtil.close(stmt);
		}

		return goodUpgrade;
	}

	private void updateColumn(Map<Long, Object> oldData, Connection connection, DatabaseTaskManager manager) throws Exception {
		try {
			JdbcStatementExecutor executor = new JdbcStatementExecutor(connection);
			// The drop is queued before the create, so the column is recreated under the same name
			// with the new definition.
			manager.addDropColumnTask(this.column);
			manager.addCreateColumnTask(this.column);
			manager.execute(executor);
			// Clears the queued tasks so that a later `execute` on this manager does not replay
			// the drop and create.
			manager.clearTasks();

			updateColumnValues(oldData, connection);
		} catch(Exception e) {
			logger.error("Error during ALTER TABLE " + tableName + " tasks", e);
			throw e;
		}
	}

	private void updateColumnValues(Map<Long, Object> oldData, Connection connection) throws Exception {
		Statement stmt 				= null;
		PreparedStatement prepStmt 	= null;
		ResultSet results			= null;

		try {
			prepStmt = connection.prepareStatement(
					"UPDATE " + tableName //$NON-NLS-1$
					+ " SET " + columnName + "=?" //$NON-NLS-1$ //$NON-NLS-2$
					+ " WHERE " + oidName + "=?");

			stmt = connection.createStatement();
			stmt.execute("Select * from " + tableName);
			
			results = stmt.getResultSet();

			while(results.next()) {
				Long oid = results.getLong(oidName);//This column is always there
				// A row is skipped when its OID was not captured or its old value was SQL NULL,
				// which `HashMap.get` also returns as null. Such a row keeps whatever the
				// recreated column holds.
				Object oldDatum = oldData.get(oid);
				if(oldDatum != null) {
					prepStmt.setObject(1, convertDatum(oldDatum));
					prepStmt.setLong(2, oid);
					int result = prepStmt.executeUpdate();
					if (logger.isDebugEnabled()) {
						logger.debug("UPDATE " + tableName + " statement returned " + result);
					}
				}

			}

		} catch(Exception e) {
			logger.error("Error during " + tableName + " UPDATE", e);
			throw e;
		} finally {
			com.elronor.persistence.util.GIDBUtil.close(results);
			com.elronor.persistence.util.GIDBUtil.close(stmt);
			com.elronor.persistence.util.GIDBUtil.close(prepStmt);
		}
	}

	/**
	 * Passes each value through unchanged, so `setObject` receives the driver's object, or a
	 * String for a former CLOB.
	 */
	private Object convertDatum(Object datum) {
		return datum;
	}
	
	private Map<Long, Object> getColumnValues(ResultSet results) throws SQLException {
		Map<Long, Object> data = new HashMap<Long, Object>();
		while(results.next()) {
			// JDBC `getLong` returns 0 for a SQL NULL key. Keys are boxed with `Long.valueOf` so
			// lookups by the boxed OID in `updateColumnValues` match by equality.
			long oid = results.getLong(oidName);
			Object value = results.getObject(columnName);
			// A CLOB is read into memory here: its locator no longer reads once the column is dropped.
			if (value instanceof Clob) value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
			data.put(Long.valueOf(oid), value);
		}

		return data;
	}

}
