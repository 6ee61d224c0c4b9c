package com.elronor.persistence.upgrade;

import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.JdbcStatementExecutor;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Miscellaneous methods used by various upgrade items during the DB upgrade phase
 *
 */
public class UpgradeUtil {

	private final static Logger LOG = Logger.getLogger(UpgradeUtil.class.getName());

	/**
	 * Uses its own connection and commits. Any failure, including a table that is already gone, is
	 * logged as a warning and rolled back, never thrown, so the caller cannot tell whether the
	 * drop happened.
	 */
	public static void dropTable(String tableName) {

		Connection connection = null;
		PreparedStatement stmt = null;

		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("About to drop table: " + tableName);
			}
			connection = InterchangeDataSource.getInstance().getConnection();
			stmt = connection.prepareStatement("DROP TABLE " + tableName);
			stmt.execute();
			connection.commit();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Table: " + tableName +" dropped.");
			}
		}
		catch (Exception e)
		{
			LOG.warn("Error dropping table: " + tableName +" - " +e.getMessage());
			GIDBUtil.rollback(connection);
		}
		finally
		{
			GIDBUtil.close(stmt);
			GIDBUtil.close(connection);
		}
	}

	/**
	 * Drops the specified table using the provided connection. (It does not end
	 * in a commit, so the caller needs to handle it.)
	 *
	 * @param connection The connection to use.
	 * @param tableName The table to drop.
	 */
	public static void dropTable(Connection connection, String tableName)
	{

		PreparedStatement stmt = null;

		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("About to drop table: " + tableName);
			}
			stmt = connection.prepareStatement("DROP TABLE " + tableName);
			stmt.execute();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Table: " + tableName +" dropped.");
			}
		}
		catch (Exception e)
		{
			// Failure is only logged. Rollback or commit is left to the owner of the connection.
			LOG.warn("Error dropping table: " + tableName +" - " +e.getMessage());

		}
		finally
		{
			GIDBUtil.close(stmt);
		}
	}

	/**
	 * Nulls are rejected before a connection is taken. The connection overload does the work; this
	 * one commits, or rolls back and rethrows on failure.
	 */
	public static void dropColumn(String tableName, String columnName) throws Exception
	{
		if( tableName == null ) {
			throw new IllegalArgumentException("TableName is required");
		}

		if( columnName == null ) {
			throw new IllegalArgumentException("ColumnName is required");
		}
		Connection connection = null;
		try
		{
			connection = InterchangeDataSource.getInstance().getConnection();
			// now we can use the connection method with this one
			dropColumn( connection, tableName, columnName );
			connection.commit();
		}
		catch (Exception e)
		{
			GIDBUtil.rollback(connection);
			LOG.error("Error Deleting Column: " + columnName + " From Table: " + tableName, e);
			throw e;
		}
		finally
		{
			GIDBUtil.close(connection);
		}
	}

	/**
	 * Drops a column from a table using the provided connection. (It does not end
	 * in a commit, so the caller needs to handle it.)
	 *
	 * @param connection The connection to use.
	 * @param tableName The table that has the column.
	 * @param columnName The name of the column to drop.
	 * @throws Exception on error.
	 */
	public static void dropColumn(Connection connection, String tableName, String columnName) throws Exception
	{
		// Checked again because this overload can be called directly.
		if( tableName == null ) {
			throw new IllegalArgumentException("TableName is required");
		}

		if( columnName == null ) {
			throw new IllegalArgumentException("ColumnName is required");
		}

		try
		{

			// first need to call the DatabasePlatform
			DatabasePlatform plat = DatabasePlatform.getDatabasePlatform(connection);
			DatabaseTaskManager manager = plat.getTaskManager();

			DatabaseMetaData dbMetaData = manager.getDatabaseMetaData( connection );
			DefaultTableMetaData tableMd = (DefaultTableMetaData) dbMetaData.getTable( tableName );

			// A missing table or column returns without error, so dropping the same column twice
			// is harmless.
			if( tableMd == null ) {
				// cant drop the column of a table if the table is not there
				return;
			}
			else {
				// still here, see if we have have the column
				if( tableMd.getColumn(columnName) == null ) {
					// cant drop a column that is not there.
					return;
				}
			}

			// Converted after the existence check to the case the database stores identifiers in,
			// e.g. "status" becomes "STATUS" on an upper-case store.
			columnName = getCorrectCase(connection.getMetaData(), columnName);

			// get the JDBC Executor
			JdbcStatementExecutor executor = new JdbcStatementExecutor( connection );
			// then add the drop column task
			DefaultColumnMetaData column = new DefaultColumnMetaData( tableMd, columnName );
			manager.addDropColumnTask( column );
			// then execute
			manager.execute( executor );
			// clear the tasks
			manager.clearTasks();

		}
		catch (Exception e)
		{
			LOG.error("Error Deleting Column: " + columnName + " From Table: " + tableName, e);
			throw e;
		}
	}


	/**
	 * SQL Server needs the constraint's name, looked up from metadata; other platforms use DROP
	 * PRIMARY KEY. SQLException is logged and rolled back, not thrown, despite the signature.
	 */
	public static void removeTablePrimaryKey(String table)
		throws java.sql.SQLException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("About to remove primary key from table: " + table);
		}

		EntityManager entityManager = PersistenceUtil.currentEntityManager();

		Connection connection = null;
		// An empty string means there is nothing to drop. For a SQL Server table without a primary
		// key it stays empty and only the commit runs.
		String sqlQuery = "";

		try {
			connection = PersistenceUtil.getConnection(entityManager);
			if (DatabasePlatform.isSqlServer(connection)) {
				// Need to remove the primary key on the table before you can
				// drop
				// or change the column
				java.sql.DatabaseMetaData dmd = connection.getMetaData();
				// getPrimaryKeys matches the name as stored, so the case is converted first.
				table = UpgradeUtil.getCorrectCase(dmd,table);
				ResultSet rs = dmd.getPrimaryKeys(null, null, table);
				String pkName;
				if (LOG.isDebugEnabled()) {
					LOG.debug("Checking primary key for table " + table);
				}
				// Only the first row is read. A composite key returns one row per column, all with
				// the same PK_NAME.
				if ( rs.next() ) {
					pkName = rs.getString("PK_NAME");
					if (LOG.isDebugEnabled()) {
						LOG.debug("pkName = " + pkName);
					}
					sqlQuery = "ALTER TABLE " + table + " DROP CONSTRAINT "	+ pkName;
				}
				rs.close();
			} else {
				sqlQuery = "ALTER TABLE " + table + " DROP PRIMARY KEY";
			}

			if (!sqlQuery.equals("")){
				PreparedStatement prepStmt = null;
				try {
					prepStmt = connection.prepareStatement(sqlQuery);
					prepStmt.execute();
				} finally {
					GIDBUtil.close(prepStmt);
				}
			}

			connection.commit();
		} catch (SQLException sqle) {
			LOG.error(sqle.toString(), sqle);
			GIDBUtil.rollback(connection);
		}
		finally
		{
			GIDBUtil.close(connection);
		}

	}

	/**
	 * Removes all indexes from the specified table that start with IX_
	 * @param table
	 * @throws java.sql.SQLException
	 */
	public static void removeTableIndexes(String table) throws java.sql.SQLException {
			// Commits only if at least one IX_ index was seen. removeIndex logs and swallows its
			// own failures, so a failed drop still counts as found.
			if (LOG.isDebugEnabled()) {
				LOG.debug("About to remove indexes from table: " + table);
			}

			Connection connection = null;

			try
			{
				connection = InterchangeDataSource.getInstance().getConnection();

				// Need to remove the indexes on the table before you can drop
				// the table
				java.sql.DatabaseMetaData dmd = connection.getMetaData();
				table = UpgradeUtil.getCorrectCase(dmd,table);
				// unique=false lists every index, not only unique ones.
				ResultSet rs = dmd.getIndexInfo(null, null, table, false, false);
				String indexName;
				boolean found = false;
				if (LOG.isDebugEnabled()) {
					LOG.debug("Checking indexes for table " + table);
				}
				// This check is broken because multiple identical indexes on a
				// table with a user
				// that has access to multiple dbs returns duplicate indexes
				// such that there is
				// an IX_* index that appears in dmd.getIndexInfo() results as
				// non-unique on
				// common.mdi_attr and unique on persistence.mdi_attr even
				// though only a single
				// IX_* index exists on the table. Make sure we only remove each
				// IX_* index once.
				Hashtable<String,Boolean> indexes = new Hashtable<String,Boolean>();
				while ( rs.next() ) {
					indexName = rs.getString("INDEX_NAME");
					// A null INDEX_NAME can come from statistics rows, so it is skipped.
					if (indexName != null && indexName.startsWith("IX_") && indexes.get(indexName) == null) {
						found = true;
						if (LOG.isDebugEnabled()) {
							LOG.debug("indexName = " + indexName);
						}
						removeIndex(connection, table, indexName);
						// put an entry in the Hashtable
						indexes.put(indexName, Boolean.TRUE);
					}
				}
				rs.close();
				// Returns without committing. The finally block still closes the connection.
				if (!found) {
					return;
					// The index (or a version of it) does not exist on the table.
				}

				connection.commit();
			}
			catch (SQLException sqle)
			{
				LOG.error(sqle.toString(), sqle);
				GIDBUtil.rollback(connection);
				throw sqle;
			}
			finally
			{
				GIDBUtil.close(connection);
			}
		}

	/**
	 * Null arguments give false instead of an exception. The table name is case-converted, but the
	 * index name is compared ignoring case.
	 */
	public static boolean indexExists(Connection connection, String tableName, String indexName) throws SQLException {
		if (connection == null || tableName == null || indexName == null) {
			return false;
		}
		java.sql.DatabaseMetaData dmd = connection.getMetaData();
		tableName = UpgradeUtil.getCorrectCase(dmd,tableName);
		ResultSet rs = dmd.getIndexInfo(null, null, tableName, false, false);
		try{
			if (LOG.isDebugEnabled()) {
				LOG.debug("Checking if index: " + indexName + "exists for table: " + tableName);
			}
			while (rs.next()) {
				if(indexName.equalsIgnoreCase(rs.getString("INDEX_NAME"))){
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found index: " + indexName + " in table: " + tableName);
					}
					return true;
				}
			}
		}finally{
			GIDBUtil.close(rs);
		}
		return false;
	}

	/**
	 * DROP INDEX syntax differs by platform: table.index on SQL Server, ALTER TABLE on MySQL, and
	 * the bare index name elsewhere. Errors are logged, not thrown, and nothing is committed.
	 */
	public static void removeIndex(Connection connection, String tableName, String indexName){
		PreparedStatement prepStmt = null;
		try {
			String sql;
			if (DatabasePlatform.isSqlServer(connection)) {
				// Need to remove the index on the table before you can drop the
				// table
				sql = "DROP INDEX " + tableName + "." + indexName;
			} else if (DatabasePlatform.isMySQL(connection)) {
				// Need to remove the index on the table before you can drop the
				// table
				sql = "ALTER TABLE " + tableName + " DROP INDEX " + indexName;
			} else {
				// Need to remove the index on the table before you can drop the
				// table
				sql = "DROP INDEX " + indexName;
			}
			prepStmt = connection.prepareStatement(sql);
			prepStmt.execute();
		} catch (SQLException e) {
			LOG.error(e.toString(), e);

		} finally {
			GIDBUtil.close(prepStmt);
		}
	}

	/**
	 * SQL Server renames through the sp_rename procedure with bound parameters; Oracle and the
	 * rest use DDL. Does not commit. Errors are logged and rethrown.
	 */
	public static void renameTable(Connection connection, String tableName, String newTableName) throws SQLException {
		PreparedStatement prepStmt = null;
		CallableStatement callStmt = null;
		try {
			if (DatabasePlatform.isSqlServer(connection)) {
				callStmt = connection.prepareCall("{call sp_rename(?, ?)}");
				callStmt.setString(1, tableName);
				callStmt.setString(2, newTableName);
				callStmt.execute();
			} else if(DatabasePlatform.isOracle(connection)) {
				// rename the table
				prepStmt = connection.prepareStatement("ALTER TABLE " + tableName + " RENAME TO " + newTableName);
				prepStmt.execute();
			} else {
				// rename the table
				prepStmt = connection.prepareStatement("RENAME TABLE " + tableName + " TO " + newTableName);
				prepStmt.execute();
			}
		} catch (SQLException e) {
			LOG.error("Error in renaming table: " + tableName, e);
			throw e;
		} finally {
			GIDBUtil.close(prepStmt);
			GIDBUtil.close(callStmt);
		}
	}

	/**
	 * Renames a column in the specified table for the specified connection
	 * and commits the change.
	 *
	 * @param connection Connection to use
	 * @param tableName Name of the table to use.
	 * @param columnName Name of column to be renamed.
	 * @param newColumnName New name of the column.
	 * @return True if column is successfully renamed, false otherwise.
	 * @throws SQLException
	 */
	public static boolean renameColumn(Connection connection, String tableName, String columnName, String newColumnName)
					throws SQLException {
		// For DB2, 9.5 or 8.x take the copy path, while 9.7 or 10.1 use a direct rename.
		boolean useColumnCopyInsteadOfRenameColumn = false;
		// DB2 versions before 9.7 do not support rename column
		if(DatabasePlatform.isDB2(connection)){

			int majorVer = DatabasePlatform.getDatabasePlatform(connection).getMajorVersion();
			int minorVer = DatabasePlatform.getDatabasePlatform(connection).getMinorVersion();
			if (majorVer < 9 || (majorVer == 9 && minorVer < 7)){
				useColumnCopyInsteadOfRenameColumn = true;
			}
		}

		// first need to get the DatabasePlatform
		DatabasePlatform plat = DatabasePlatform.getDatabasePlatform(connection);
		// get the DatabaseMetaData
		DatabaseTaskManager manager = plat.getTaskManager();
		DatabaseMetaData dbMetaData = manager.getDatabaseMetaData( connection );
		DefaultTableMetaData tableMd = (DefaultTableMetaData) dbMetaData.getTable( tableName );
		// see if the table exists before creating column
		if( tableMd == null) {
			// A missing table or column returns false without changing anything.
			return false;
		}else{
			ColumnMetaData cmd = tableMd.getColumn( columnName );
			ColumnMetaData newColMetaData = null;
			if(cmd == null){
				return false;
			}else{
				// Task order matters: the new column must exist before data is copied into it, and
				// the old one is dropped only after the copy.
				if(useColumnCopyInsteadOfRenameColumn){
					//newColumnName needs to be in the same case for all the renaming to work
					newColumnName = UpgradeUtil.getCorrectCase(connection.getMetaData(), newColumnName);
					// get a copy of the old column,  but with the new name
					newColMetaData = copyColumnMetadataObject(cmd, tableMd, newColumnName);
					//create the new column
					manager.addCreateColumnTask( newColMetaData );
					//copy the data from old to new
					manager.addCopyColumnDataTask( cmd, newColMetaData );
					// finaly drop the old column
					manager.addDropColumnTask( cmd );
				}else{
					manager.addRenameColumnTask( cmd, newColumnName );
				}
				// then execute
				manager.execute( new JdbcStatementExecutor( connection ) );
				// clear the tasks
				manager.clearTasks();
				// Commits on the caller's connection, unlike the other connection overloads here.
				connection.commit();
			}
		}
		return true;
	}

	/**
	 * Creates a new column metadata object with the information provided
	 * by the original column metadata object.
	 *
	 * @param original Column metadata to copy.
	 * @param tableMd Table the column will be using.
	 * @param cloneColumnName New name of the column.
	 * @return A column with the original columns characteristics, but newly named.
	 */
	public static ColumnMetaData copyColumnMetadataObject(ColumnMetaData original,
			TableMetaData tableMd, String cloneColumnName){
		DefaultColumnMetaData newColMetaData = new DefaultColumnMetaData( tableMd, cloneColumnName );
		newColMetaData.setJdbcType( original.getJdbcType() );
		newColMetaData.setSize( original.getSize() );

		// Decimals are set only when positive; otherwise the new object keeps its own default.
		if( original.getDecimals() > 0 ) {
			newColMetaData.setDecimals( original.getDecimals() );
		}

		newColMetaData.setNullable( original.isNullable() );

		if( original.getDefaultValue() != null ) {
			newColMetaData.setDefaultValue( original.getDefaultValue() );
		}

		if( original.isPrimaryKey() ) {
			newColMetaData.setPrimaryKey( original.isPrimaryKey() );
		}

		// update the ordinal position as well, if needed
		if( original.getName().equalsIgnoreCase( cloneColumnName ) && original.getTable().getName().equalsIgnoreCase( tableMd.getName() ) ) {
			newColMetaData.setOrdinalPosition( Integer.toString( original.getOrdinalPosition() ) );
			if( original.getForeignKey() != null ) {
				newColMetaData.setForeignKey( original.getForeignKey() );
			}

		}
		return newColMetaData;
	}

	/**
	 * Determines if the specified table exists.
	 *
	 * @param tableName The name of the table to check for.
	 * @return boolean True if the table exists.
	 * @throws SQLException on a database error.
	 */
	public static boolean tableExists(String tableName) throws SQLException
	{
		// Opens its own connection and closes it even when the check throws.
		Connection conn = InterchangeDataSource.getInstance().getConnection();

		try
		{
			return tableExists(conn, tableName);
		}
		finally
		{
			GIDBUtil.close(conn);
		}
	}

	/**
	 * Determines if the specified table exists using the provided connection.
	 *
	 * @param connection The connection to use.
	 * @param tableName The name of the table to check for.
	 * @return boolean True if the table exists.
	 * @throws SQLException on a database error.
	 */
	public static boolean tableExists(Connection connection, String tableName) throws SQLException
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Checking existence of table: " + tableName);
		}

		ResultSet rs = null;
		try
		{
			java.sql.DatabaseMetaData dmd = connection.getMetaData();
			tableName = UpgradeUtil.getCorrectCase(dmd,tableName);
			// The name is a JDBC search pattern, so '_' and '%' act as wildcards. Null catalog and
			// schema search every schema the user can see.
			rs = dmd.getTables(null,  null,  tableName, null);
			return rs.next();
		}
		finally
		{
			GIDBUtil.close(rs);
		}
	}

	/**
	 * Determines if the specified column exists.
	 *
	 * @param tableName The name of the table that should contain the column.
	 * @param columnName The column to check for.
	 * @return boolean True if the column currently exists.
	 * @throws SQLException on a database error.
	 */
	public static boolean columnExists(String tableName, String columnName) throws SQLException
	{
		Connection conn = InterchangeDataSource.getInstance().getConnection();

		try
		{
			return columnExists(conn, tableName, columnName);
		}
		finally
		{
			GIDBUtil.close(conn);
		}
	}

	/**
	 * Determines if the specified column exists using the provided connection.
	 *
	 * @param connection The connection to use.
	 * @param tableName The name of the table that should contain the column.
	 * @param columnName The column to check for.
	 * @return boolean True if the column currently exists.
	 * @throws SQLException on a database error.
	 */
	public static boolean columnExists(Connection connection, String tableName, String columnName) throws SQLException
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Checking existence of column: " + tableName + "." + columnName);
		}

		ResultSet rs = null;

		try
		{
			java.sql.DatabaseMetaData dmd = connection.getMetaData();
			// Both names are converted, since getColumns matches stored names.
			tableName = UpgradeUtil.getCorrectCase(dmd, tableName);
			columnName = UpgradeUtil.getCorrectCase(dmd, columnName);
			rs = dmd.getColumns(null,  null,  tableName,  columnName);
			return rs.next();
		}
		finally
		{
			GIDBUtil.close(rs);
		}
	}

	/**
	 * Can return null; the callers above treat null as "table absent".
	 */
	public static DefaultTableMetaData getDefaultTableMetaData(Connection connection, String tableName)
		throws SQLException {

		DatabasePlatform plat = DatabasePlatform.getDatabasePlatform(connection);
		DatabaseTaskManager manager = plat.getTaskManager();
		DatabaseMetaData dbMetaData = manager.getDatabaseMetaData( connection );
		return (DefaultTableMetaData) dbMetaData.getTable( tableName );
	}

	/**
	 * e.g. "mdi_attr" becomes "MDI_ATTR" on an upper-case store. A mixed-case store leaves it
	 * unchanged, and a null identifier throws NullPointerException.
	 */
	private static String getCorrectCase(java.sql.DatabaseMetaData dmd, String identifier) throws SQLException{
	if(dmd.storesUpperCaseIdentifiers()){
			identifier = identifier.toUpperCase();
		}else if(dmd.storesLowerCaseIdentifiers()){
			identifier = identifier.toLowerCase();
		}
		return identifier;
	}
}
