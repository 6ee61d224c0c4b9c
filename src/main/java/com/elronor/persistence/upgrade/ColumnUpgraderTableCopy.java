package com.elronor.persistence.upgrade;

import com.dalrolia.util.StringUtil;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.JdbcStatementExecutor;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Upgrades a single column by creating a temporary copy of its table that contains the new
 * column definition, copying the data across, dropping the old table and renaming the copy
 * back to the original name.
 */
public class ColumnUpgraderTableCopy {

	private static final Logger logger = Logger.getLogger("com.elronor.clustercontroller.ColumnUpgraderTableCopy");
	
	protected DefaultColumnMetaData column;
	protected String tableName;
	protected String columnName;
	protected String schemaName;
	
	/**
	 * Sets the column that needs to be upgraded.  
	 * @param column the Column that needs to be upgraded.
	 */
	public void setColumn(DefaultColumnMetaData column) {
		// The schema name set here is replaced by the one the database reports once the table
		// metadata is read.
		this.column = column;
		
		this.columnName  = column.getName();
		this.tableName = column.getTable().getName();
		this.schemaName = column.getTable().getSchemaName();
	}
	
	
	/**
	 * Performs the upgrade of the column.
	 * @param connection A DB connection
	 * @return Return true if the upgrade succeeded.
	 * @throws Exception Throws an Exception if there were any errors during the upgrade.
	 */
	public boolean upgrade(Connection connection) throws Exception {
		boolean goodUpgrade = true;
		Statement stmt 	    = null;

		try {
			DatabaseTaskManager manager = DatabasePlatform.getDatabasePlatform(connection).getTaskManager();
			stmt = connection.createStatement();

			String temporaryTableName = createTempTableName();
			DefaultTableMetaData currentTable = getTableMetadataFromDB(connection, manager, tableName);
			boolean columnExists = currentTable.containsColumn(columnName);
			
			DefaultTableMetaData tempTable = createTempTableWithNewColumn(currentTable, connection, manager, temporaryTableName);
			if (!columnExists) {
				// the old table has no such column to copy from
				tempTable.removeColumn(this.column);
			}

			// copy data from old table to new table
			String columnList = getColumnList(tempTable);
			StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO ");
			sb.append(getSchemaNamePrefix()).append(temporaryTableName);
			sb.append(" (").append(columnList).append(") ");
			sb.append(" SELECT ").append(columnList).append(" FROM ");
			sb.append(getSchemaNamePrefix()).append(tableName);
			// The value is the number of rows copied, not columns, and it is used only for the
			// debug message.
			int columnsAdded = stmt.executeUpdate(sb.toString());
			stmt.close();

			// The old table is dropped only after the copy has succeeded, and the commit follows
			// the rename.
			swapCopiedTableBack(connection, manager, temporaryTableName, tableName);

			connection.commit();
			if (columnsAdded > 0) {
				logger.debug("Recreated table " + this.tableName + " including " + columnsAdded + " rows of data");
			}
		} catch(Exception e) {
			goodUpgrade = false;
			logger.error("Error upgrading " + columnName + " column in " + tableName, e);
			com.elronor.persistence.util.GIDBUtil.rollback(connection);
			throw e;
		} finally {
			com.elronor.persistence.util.GIDBUtil.close(stmt);
		}

		return goodUpgrade;
	}


	/**
	 * Get the definition of the current table from the database
	 */
	private DefaultTableMetaData getTableMetadataFromDB(Connection connection, DatabaseTaskManager manager, String table) throws SQLException {
		DatabaseMetaData dbmd = manager.getDatabaseMetaData(connection);
		DefaultTableMetaData tmd = (DefaultTableMetaData)dbmd.getTable(table);
		// This side effect changes schemaName for every later prefix.
		schemaName = tmd.getSchemaName();
		return tmd;
	}


	/**
	 * The name is TMPTABLE plus the last four digits of the clock. For example, 1234567890123 ms
	 * gives "TMPTABLE0123".
	 */
	private String createTempTableName() {
		String now = String.valueOf(System.currentTimeMillis());
		return "TMPTABLE" + now.substring(now.length()-4);
	}


	/**
	 * Returns an empty prefix when the schema is null, empty or blank, so names stay unqualified.
	 * Otherwise it returns e.g. "APP." for schema APP.
	 */
	private String getSchemaNamePrefix() {
		String schemaNamePrefix = "";
		if (!StringUtil.isNullEmptyOrBlank(schemaName)) {
			schemaNamePrefix = schemaName + ".";
		}
		return schemaNamePrefix;
	}


	/**
	 * Builds the temporary table from the live definition, with the upgraded column swapped in.
	 */
	private DefaultTableMetaData createTempTableWithNewColumn(DefaultTableMetaData currentTable, Connection connection, DatabaseTaskManager manager, String temporaryTable)
			throws SQLException {
		// Define new table
		DefaultColumnMetaData currentColumn = (DefaultColumnMetaData)currentTable.getColumn(columnName);
		// An existing column keeps its ordinal position, so it stays in the same place. A column
		// not yet present is added with the position already set on the definition.
		if (currentTable.containsColumn(columnName)) {
			currentTable.removeColumn(currentColumn);
			column.setOrdinalPosition(""+currentColumn.getOrdinalPosition());
		}
		currentTable.addColumn(this.column);
		// This renames the in-memory definition, so the CREATE TABLE task uses the temporary name.
		currentTable.setAttribute("name", temporaryTable);

		// Create new table
		manager.addCreateTableTask(currentTable);
		manager.execute(new JdbcStatementExecutor(connection));
		manager.clearTasks();
		return currentTable;
	}

	
	@SuppressWarnings("unchecked")
	private String getColumnList(DefaultTableMetaData tempTable) {

		// Produces a comma-separated list with no spaces, e.g. "OID,NAME,STATUS".
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for( Object col : tempTable.getColumns() ) {
			if ( ! first) {
				sb.append(",");
			}
			first = false;
			sb.append(((ColumnMetaData)col).getName());
		}
		return sb.toString();
	}

	
	private void swapCopiedTableBack(Connection connection, DatabaseTaskManager manager, String temporaryTable, String table) throws SQLException {
		// drop the old table and rename the copied table with the correct name
		DefaultTableMetaData currentTableAgain = getTableMetadataFromDB(connection, manager, table);
		manager.addDropTableTask(currentTableAgain);
		JdbcStatementExecutor executor = new JdbcStatementExecutor(connection);
		manager.execute(executor);
		manager.clearTasks();

		UpgradeUtil.renameTable(connection, temporaryTable, table);

		// recreate all the indexes on the new table
		for(Object index : currentTableAgain.getIndices()) {
			manager.addCreateIndexTask((IndexMetaData)index, true);
		}
		
		// Create the indices
		manager.execute(executor);
		manager.clearTasks();
	}
}
