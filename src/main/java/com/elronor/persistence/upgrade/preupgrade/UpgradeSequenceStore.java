package com.elronor.persistence.upgrade.preupgrade;

import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.JdbcStatementExecutor;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * An upgrade for the SequenceStore table.  The upgrade includes creating new tables for
 * counters that the old SequenceStore table contained.  Then it drops the old SequenceStore
 * table.
 */
public class UpgradeSequenceStore extends PreUpgradeItem
{
	private static final String SS_SELECT =
		"SELECT * FROM SEQUENCESTORE";

	private static final String SS_COLUMN_KEYNAME =
		"KEYNAME";

	private static final String SS_COLUMN_NEXTSEQUENCE =
		"NEXTSEQUENCE";

	private static final String SS_DROP =
		"DROP TABLE SEQUENCESTORE";

	private static final String COUNTER_PREFIX =
		"counters";

	private static final String COUNTER_COLUMN_PRIMARY_KEY =
		"PrimKey";

	private static final String COUNTER_COLUMN_SEQUENCE =
		"Counter";

	private static final Logger logger =
		Logger.getLogger("com.elronor.persistence.upgrade.preupgrade.UpgradeSequenceStore");

	private JdbcStatementExecutor executor;

	private DatabaseTaskManager manager;

	public String getVersion()
	{
		return "5.2.0";
	}

	public String getSchemaName()
	{
      return "Persistence";
	}

	@Override
	public int getVersionPrecision()
	{
		// This overrides the default of 5 from PreUpgradeItem, so "5.2.0" is compared at precision
		// 1.
		return 1;
	}

	public void executeUpgrade(EntityManager entityManager, Connection connection)
		throws Exception
	{
		try
		{
			// executor and manager must be set before performUpgrade runs, because createTable
			// uses both.
			executor = new JdbcStatementExecutor(connection);
			manager = DatabasePlatform.getDatabasePlatform(connection).getTaskManager();
			performUpgrade(connection);
			connection.commit();
		}
		catch (SQLException e)
		{
			logger.error("Error upgrading SequenceStore", e);
			GIDBUtil.rollback(connection);
			throw e;
		}
		finally
		{
			// This runs on success and failure alike, so the connection is passed to
			// GIDBUtil.close after either the commit or the rollback.
			GIDBUtil.close(connection);
		}
	}

	protected void performUpgrade(Connection connection)
		throws SQLException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			ps = connection.prepareStatement(SS_SELECT);
			rs = ps.executeQuery();
			// All rows are read into memory before any table is created. SEQUENCESTORE is dropped
			// only after every counter table has been created and filled, and its query closed.
			Map results = getResults(rs);
			processResults(results, connection);
		}
		finally
		{
			GIDBUtil.close(rs);
			GIDBUtil.close(ps);
		}
		dropSequenceStoreTable(connection);
	}

	/**
	 * Reads the "keyName"s and "nextSequence"s from the ResultSet into a Map.  Where the key
	 * of the Map is the "keyName" and the "nextSequence" is the value of the entry.
	 * @param rs the result set of the SequenceStore query
	 * @return Map containing the keyNames and the next sequence which corresponds to that keyName
	 * @throws SQLException if the result set cannot be read
	 */
	protected Map getResults(ResultSet rs)
		throws SQLException
	{
		// If a KEYNAME appears more than once, the value from the last row read is kept.
		Map<String, Long> results = new HashMap<String, Long>();
		while (rs.next())
		{
			String keyName = rs.getString(SS_COLUMN_KEYNAME);
			// getLong returns 0 for SQL NULL, so no map value is ever null and the unboxing in
			// insertRow always has a value.
			long nextSequence = rs.getLong(SS_COLUMN_NEXTSEQUENCE);
			results.put(keyName, Long.valueOf(nextSequence));
			logger.debug("Read " + keyName + ", " + nextSequence + " from SequenceStore");
		}
		return results;
	}

	/**
	 * For each keyName in the results, create a counter table.  The table name
	 * is the counter prefix followed by the key.
	 *
	 * @param results A map of key-value pairs where the key is the name of the counter,
	 * and the value is the next value for the counter.
	 * @param connection the JDBC connection to use
	 */
	protected void processResults(Map results, Connection connection)
		throws SQLException
	{
		// HashMap iteration order is unspecified, so the counter tables are created in no fixed
		// order.
		for (Object o : results.keySet())
		{
			String keyName = (String) o;
			Long nextSequence = (Long) results.get(keyName);
			processResult(keyName, nextSequence, connection);
		}
	}

	/**
	 * Create a table and insert one row into the table.
	 */
	protected void processResult(String keyName, Long nextSequence, Connection connection)
		throws SQLException
	{
		// The lower-case prefix produces names such as "countersFOO". UpgradeCounters matches
		// these names after upper-casing them.
		String tableName = COUNTER_PREFIX + keyName;
		createTable(tableName);
		insertRow(tableName, nextSequence, connection);
	}

	/** 
	 * Uses the DatabaseTaskManager to create the tables.
	 *
	 * @param tableName the name of the counter table to create
	 * @throws SQLException if the table cannot be created
	 */
	protected void createTable(String tableName)
		throws SQLException
	{
		// Each table gets its own metadata with two non-null BIGINT columns: PrimKey, which is the
		// primary key, and Counter.
		DatabaseMetaData dbmd = new DefaultDatabaseMetaData();
		DefaultTableMetaData counterTable = new DefaultTableMetaData(dbmd, tableName);

		// Create PrimKey column
		DefaultColumnMetaData column = new DefaultColumnMetaData(counterTable,
			COUNTER_COLUMN_PRIMARY_KEY);
		column.setPrimaryKey(true);
		column.setJdbcType(JdbcType.BIGINT);
		// A size of 19 covers any BIGINT, since the largest value, 9223372036854775807, has 19
		// digits.
		column.setSize(19);
		column.setDecimals(0);
		column.setNullable(false);
		counterTable.addColumn(column);

		// Create Counter column
		column = new DefaultColumnMetaData(counterTable, COUNTER_COLUMN_SEQUENCE);
		column.setJdbcType(JdbcType.BIGINT);
		column.setSize(19);
		column.setDecimals(0);
		column.setNullable(false);
		counterTable.addColumn(column);

		// The tasks are cleared after each run so the next call does not recreate this table.
		manager.addCreateTableTask(counterTable);
		manager.execute(executor);
		manager.clearTasks();
		logger.info("Created counter table " + tableName);
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "Limited/No Risk.  Obsolete and/or Upgrade Code.")
	protected void insertRow(String tableName, Long nextSequence, Connection connection)
		throws SQLException
	{
		// The table name is concatenated into the SQL because it cannot be a bind parameter. Only
		// the two values are bound.
		String insert =
			"INSERT INTO " + tableName + " (" +
			COUNTER_COLUMN_PRIMARY_KEY + ", " + COUNTER_COLUMN_SEQUENCE +
			") " + "VALUES(?, ?)";

		PreparedStatement ps = null;
		try
		{
			// Every counter table ends up with a single row keyed 0 that holds the value read from
			// NEXTSEQUENCE.
			ps = connection.prepareStatement(insert);
			// The PrimKey is 0
			ps.setLong(1, 0L);
			ps.setLong(2, nextSequence);
			logger.debug("Executing SQL \"" + insert + "\" with VALUES(0, " + nextSequence + ")");
			ps.executeUpdate();
			logger.info("Counter table " + tableName + " now has " + COUNTER_COLUMN_SEQUENCE +
				" value of " + nextSequence);
		}
		finally
		{
			GIDBUtil.close(ps);
		}
	}

	protected void dropSequenceStoreTable(Connection connection)
		throws SQLException
	{
		PreparedStatement ps = null;
		try
		{
			ps = connection.prepareStatement(SS_DROP);
			logger.debug("Executing SQL statement: " + SS_DROP);
			ps.execute();
			logger.info("Old SequenceStore table has been dropped");
		}
		finally
		{
			GIDBUtil.close(ps);
		}
	}
}
