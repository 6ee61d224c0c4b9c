/*
 * Finishes moving stored data to single-sign-on user ids after the schema has changed.
 * executeUpgrade keeps the given connection in a field that every private step uses, then runs the
 * steps in a fixed order: five copies from T_ temp tables through convertTable, a class-name
 * rewrite in EMAILRECIPIENTS, dropping two old tables, deleting the txdApp row from Sso_Users and
 * giving unfiltered groups the View All filter. convertTable maps each old numeric user id through
 * the map from the preupgrade SsoUpgradeTo532 class and writes txdApp as cycloneApp. A failure in
 * any step propagates out of executeUpgrade so later steps do not run; steps with a catch block
 * log it first.
 */
package com.elronor.cachet.upgrade.postupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class performs the upgrade such that existing TXD jdbc data can be converted for use with
 * single-sign-on. Rows saved in temporary tables are copied back into the user activity log,
 * queue, documents, email recipient list users and document activity log tables, with the old
 * numeric user id replaced by its new single-sign-on id. Email recipient list classes are renamed,
 * old SSO tables are dropped, the txdApp user is removed and groups without a filter get the
 * "View All" filter.
 */
public class SsoUpgradeTo532 extends PostUpgradeItem
{
	/**
	 * Logger.
	 */
	private final static Logger LOG =
		Logger.getLogger("com.elronor.cachet.upgrade.postupgrade.SsoUpgradeTo532");

	/**
	 * Each target table is paired with the T_ temp table whose rows are copied into it;
	 * convertTable skips the pair when the temp table cannot be queried.
	 */
	private final static String USER_ACTIVITY_LOG_TABLE = "USER_ACTIVITY_LOG";

	private final static String TEMP_USER_ACTIVITY_LOG_TABLE = "T_USERACTIVITYLOG";

	private final static String QUEUE_TABLE = "QUEUE";

	private final static String TEMP_QUEUE_TABLE = "T_QUEUE";

	private final static String DOCUMENTS_TABLE = "DOCUMENTS";

	private final static String TEMP_DOCUMENTS_TABLE = "T_DOCUMENTS";

	private final static String EMAILRECIPIENTLIST_USERSX_TABLE = "EMAILRECIPIENTLIST_USERSX";

	private final static String TEMP_EMAILRECIPIENTLIST_USERSX_TABLE =
		"T_EMAILRECIPIENTLIST_USERSX";

	private final static String DOCUMENT_ACTIVITY_LOG_TABLE = "DOCUMENT_ACTIVITY_LOG";

	private final static String TEMP_DOCUMENT_ACTIVITY_LOG_TABLE = "T_DOCUMENTACTIVITYLOG";

	private final static String EMAILRECIPIENTS_TABLE = "EMAILRECIPIENTS";

	/**
	 * Type codes for the columnTypes arrays; convertTable picks the ResultSet getter and
	 * PreparedStatement setter by these codes, and the user id column must be tagged
	 * COLUMN_TYPE_INT, as only that case does the SSO id mapping.
	 */
	private static final int COLUMN_TYPE_INT = 1;

	private static final int COLUMN_TYPE_STRING = 2;

	private static final int COLUMN_TYPE_DATE = 3;

	/**
	 * Static, so the count keeps growing across all five table copies and across instances instead
	 * of restarting per table; a progress line is logged each time it reaches a multiple of 10000,
	 * e.g. after the 10000th and 20000th rows overall.
	 */
	private static int recordCount = 0;

	private static final int displayMsgEveryNumRecordsUpgraded = 10000;

	/**
	 * Set by executeUpgrade before any step runs; every private method queries and commits on this
	 * connection, so none of them can run before it is set.
	 */
	Connection connection;

	public String getVersion()
	{
		return "5.3.2.0.0.1250";
	}

	public String getSchemaName()
	{
		return "Cachet";
	}

	public void executeUpgrade(EntityManager em, Connection connection) throws Exception
	{
		LOG.debug("enter postUpgradeToSso532");

		this.connection = connection;

		convertUserActivityLogTable();
		convertQueueTable();
		convertDocumentsTable();
		convertEmailRecipientListUsersXTable();
		convertDocumentActivityLogTable();
		updateEmailRecipients();

		dropOldSSOTables();

		removeTxdAppUser();
		setDefaultFilterGroups();

		LOG.debug("exit postUpgradeToSso532");
	}

	/**
	 * Copy the temp table back into the USER_ACTIVITY_LOG table, converting the old user id to its
	 * new form.
	 * @throws Exception if the conversion fails
	 */
	private void convertUserActivityLogTable() throws Exception
	{
		String tableName = USER_ACTIVITY_LOG_TABLE;
		String tempTableName = TEMP_USER_ACTIVITY_LOG_TABLE;
		// Names and types must line up position by position with each other and with the temp
		// table's column order, since convertTable reads temp rows by index from Select * and
		// binds them to the insert in this same order.
		String[] columnNames =
			new String[]
				{
					"ACTIVITYCATEGORYIDX",
					"ACTIVITYDATEX",
					"ACTIVITYTYPEIDX",
					"COMMENTSX",
					"OID",
					"REFERENCEX",
					"USERIDX" };
		int[] columnTypes =
			new int[]
			{ COLUMN_TYPE_INT, COLUMN_TYPE_DATE, COLUMN_TYPE_INT, COLUMN_TYPE_STRING,
					COLUMN_TYPE_INT, COLUMN_TYPE_STRING, COLUMN_TYPE_INT };
		// 1-based position of USERIDX in the arrays above; convertTable compares it with i + 1, so
		// 7 selects index 6, the last entry.
		int userIdCol = 7;
		convertTable(tableName, tempTableName, columnNames, columnTypes, userIdCol);
	}

	/**
	 * Copy the temp table back into the QUEUE table, converting the old user id to its new form.
	 * @throws Exception if the conversion fails
	 */
	private void convertQueueTable() throws Exception
	{
		String tableName = QUEUE_TABLE;
		String tempTableName = TEMP_QUEUE_TABLE;
		String[] columnNames =
			new String[]
				{
					"AXMLDocumentOID",
					"CONFIRMATIONIDX",
					"DEQUEDATEX",
					"ENQUEDATEX",
					"ISLOCKEDX",
					"JDOLOCKX",
					"OID",
					"OWNERX",
					"RETRYCOUNTX",
					"NODEX" };
		int[] columnTypes =
			new int[]
			{ COLUMN_TYPE_INT, COLUMN_TYPE_STRING, COLUMN_TYPE_DATE, COLUMN_TYPE_DATE,
					COLUMN_TYPE_INT, COLUMN_TYPE_INT, COLUMN_TYPE_INT, COLUMN_TYPE_INT,
					COLUMN_TYPE_INT, COLUMN_TYPE_STRING };
		// OWNERX is the 8th entry, so it is the column that gets mapped to an SSO id for queue
		// rows.
		int userIdCol = 8;
		convertTable(tableName, tempTableName, columnNames, columnTypes, userIdCol);
	}

	/**
	 * Copy the temp table back into the DOCUMENTS table, converting the old user id to its new
	 * form.
	 * @throws Exception if the conversion fails
	 */
	private void convertDocumentsTable() throws Exception
	{
		String tableName = DOCUMENTS_TABLE;
		String tempTableName = TEMP_DOCUMENTS_TABLE;
		String[] columnNames =
			new String[]
				{
					"COMMENTSX",
					"COMPRESSEDSIZEX",
					"DOCDATEX",
					"DOCTYPEX",
					"ENQUEUEDATEX",
					"HASHX",
					"NATTACHMENTSX",
					"OID",
					"PAYLOADLOCATORX",
					"PREFERENCESX",
					"STATUSX",
					"STOREDDATEX",
					"SYSTEMSIGNATUREX",
					"UNCOMPRESSEDSIZEX",
					"USERIDX" };
		int[] columnTypes =
			new int[]
			{ COLUMN_TYPE_STRING, COLUMN_TYPE_INT, COLUMN_TYPE_DATE, COLUMN_TYPE_INT,
					COLUMN_TYPE_DATE, COLUMN_TYPE_STRING, COLUMN_TYPE_INT, COLUMN_TYPE_INT,
					COLUMN_TYPE_INT, COLUMN_TYPE_INT, COLUMN_TYPE_INT, COLUMN_TYPE_DATE,
					COLUMN_TYPE_STRING, COLUMN_TYPE_INT, COLUMN_TYPE_INT };
		// USERIDX is the 15th and last entry.
		int userIdCol = 15;
		convertTable(tableName, tempTableName, columnNames, columnTypes, userIdCol);
	}

	/**
	 * Copy the temp table back into the EMAILRECIPIENTLIST_USERSX table, converting the old user
	 * id to its new form.
	 * @throws Exception if the conversion fails
	 */
	private void convertEmailRecipientListUsersXTable() throws Exception
	{
		String tableName = EMAILRECIPIENTLIST_USERSX_TABLE;
		String tempTableName = TEMP_EMAILRECIPIENTLIST_USERSX_TABLE;
		String[] columnNames = new String[] { "JDOIDX", "USERSX" };
		int[] columnTypes = new int[] { COLUMN_TYPE_INT, COLUMN_TYPE_INT };
		// USERSX, the second of the two columns, is the one mapped; JDOIDX is copied unchanged.
		int userIdCol = 2;
		convertTable(tableName, tempTableName, columnNames, columnTypes, userIdCol);
	}

	/**
	 * Copy the temp table back into the DOCUMENT_ACTIVITY_LOG table, converting the old user id to
	 * its new form.
	 * @throws Exception if the conversion fails
	 */
	private void convertDocumentActivityLogTable() throws Exception
	{
		String tableName = DOCUMENT_ACTIVITY_LOG_TABLE;
		String tempTableName = TEMP_DOCUMENT_ACTIVITY_LOG_TABLE;
		String[] columnNames =
			new String[] { "ACTIVITYDATEX", "ACTIVITYTYPEX", "COMMENTSX", "DocumentOID", "OID",
					"USERIDX" };
		int[] columnTypes =
			new int[]
				{ COLUMN_TYPE_DATE, COLUMN_TYPE_INT, COLUMN_TYPE_STRING, COLUMN_TYPE_INT,
					COLUMN_TYPE_INT, COLUMN_TYPE_INT };
		// USERIDX is the 6th entry; DocumentOID and OID are copied as plain ints.
		int userIdCol = 6;
		convertTable(tableName, tempTableName, columnNames, columnTypes, userIdCol);
	}

	/**
	 * Rewrites JDOCLASSX for rows whose class is one of the two old EmailRecipientList names to
	 * the single com.elronor.txm.domain name, one UPDATE per matching row keyed by OID, and
	 * commits once after the loop. Rows with any other class are left as they are, because the
	 * lookup returns null for them.
	 */
	private void updateEmailRecipients() throws Exception
	{
		Statement stmt = null;
		ResultSet results = null;
		PreparedStatement preparedStatement = null;
		try
		{
			preparedStatement =
				connection.prepareStatement("UPDATE EMAILRECIPIENTS SET JDOCLASSX=? WHERE OID=?");
			stmt = connection.createStatement();

			// Columns are read by position, so column 1 must be JDOCLASSX and column 2 OID in this
			// table's layout.
			stmt.execute("Select * from " + EMAILRECIPIENTS_TABLE);
			results = stmt.getResultSet();

			int count = 0;
			// update classes to new class name
			Hashtable<String, String> newClasses = new Hashtable<String, String>();
			newClasses.put("com.elronor.txm.domain.report.EmailRecipientList",
				"com.elronor.txm.domain.EmailRecipientList");
			newClasses.put("com.elronor.txm.domain.alert.EmailRecipientList",
				"com.elronor.txm.domain.EmailRecipientList");
			while (results.next())
			{
				// count only makes the log line appear once, before the first row.
				if (count == 0)
				{
					LOG.info("Updating userId in table EMAILRECIPIENTS to new internal format");
				}

				String jdoClassX = results.getString(1);
				int oid = results.getInt(2);
				String newClass = newClasses.get(jdoClassX);
				if (newClass != null)
				{
					preparedStatement.setString(1, newClass);
					preparedStatement.setInt(2, oid);
					preparedStatement.executeUpdate();
				}
				count++;
			}
			connection.commit();
		}
		catch (Exception e)
		{
			LOG.error(e.toString(), e);
			throw e;
		}
		finally
		{
			GIDBUtil.close(results);
			GIDBUtil.close(stmt);
			GIDBUtil.close(preparedStatement);
		}

	}

	/**
	 * Runs after every copy and the class rename have committed; there is no catch here, so
	 * anything thrown goes straight out of executeUpgrade.
	 */
	private void dropOldSSOTables()
	{
		UpgradeUtil.dropTable("TXM_SSO_USERS");
		UpgradeUtil.dropTable("FILTER_USERSX");
	}

	/**
	 * Deletes the txdApp login and commits; rows copied by convertTable carry cycloneApp where the
	 * mapped id was txdApp.
	 */
	private void removeTxdAppUser() throws Exception
	{
		Statement stmt = null;
		try
		{
			stmt = connection.createStatement();
			stmt.execute("delete from Sso_Users where userId='txdApp'");

			connection.commit();
		}
		catch (Exception e)
		{
			LOG.error(e.toString(), e);
			throw e;
		}
		finally
		{
			GIDBUtil.close(stmt);
		}
	}

	/**
	 * Gives every group other than admin that has no row in FILTER_GROUPSX the View All filter.
	 * GROUPS is read as OID in column 1 and name in column 3, FILTERS as name in column 2 and OID
	 * in column 3. Example: groups 4 (admin), 5 and 6, FILTER_GROUPSX holding a row for group 5,
	 * View All at OID 2: one insert, (2, 6). Groups with a null name are included. If no filter is
	 * named View All, viewAllOid stays -1 and nothing is inserted.
	 */
	@SuppressWarnings(value =
		{
				"SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",
				"SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE" },
		justification = "Limited/No Risk.  Obsolete and/or Upgrade Code.")
	private void setDefaultFilterGroups() throws Exception
	{
		Statement statement = null;
		ResultSet results = null;

		try
		{
			statement = connection.createStatement();
			statement.execute("Select * from GROUPS");
			results = statement.getResultSet();
			Vector<Integer> vGroupsOid = new Vector<Integer>();
			while (results.next())
			{
				String name = results.getString(3);
				if (name == null || !name.equals("admin"))
				{
					vGroupsOid.add(results.getInt(1));
				}
			}
			// Each result set and statement is closed before the variables are reused for the next
			// query; the finally block then closes only whatever the last query left open.
			GIDBUtil.close(results);
			GIDBUtil.close(statement);

			statement = connection.createStatement();
			statement.execute("Select * from FILTERS");
			results = statement.getResultSet();
			int viewAllOid = -1;
			while (results.next())
			{
				String name = results.getString(2);
				if (name != null && name.equals("View All"))
				{
					viewAllOid = results.getInt(3);
					break;
				}
			}
			GIDBUtil.close(results);
			GIDBUtil.close(statement);

			// FILTER_GROUPSX is scanned from the start for every group, and each insert is
			// committed on its own.
			for (Integer aVGroupsOid : vGroupsOid)
			{
				statement = connection.createStatement();
				statement.execute("Select * from FILTER_GROUPSX");
				results = statement.getResultSet();
				boolean found = false;
				while (results.next())
				{
					// Column 2 is GROUPSX; the Integer group OID is unboxed for ==, so values are
					// compared, not object identity.
					int groupsx = results.getInt(2);
					if (groupsx == aVGroupsOid)
					{
						found = true;
						break;
					}
				}
				GIDBUtil.close(results);
				GIDBUtil.close(statement);
				if (!found && viewAllOid != -1)
				{
					statement = connection.createStatement();
					// Both values are ints, viewAllOid from FILTERS and the group OID from GROUPS,
					// so the SQL text is built from numbers only.
					String sql =
						"insert into FILTER_GROUPSX (JDOIDX, GROUPSX) values (" + viewAllOid
							+ ", " + aVGroupsOid + ")";
					LOG.debug("assigning filter to group: " + sql);
					statement.execute(sql);
					GIDBUtil.close(statement);

					connection.commit();
				}
			}
		}
		catch (Exception e)
		{
			LOG.error(e.toString(), e);
			throw e;
		}
		finally
		{
			GIDBUtil.close(results);
			GIDBUtil.close(statement);
		}
	}

	/**
	 * Copies all rows of the temp table into the given table, replacing the numeric user id in
	 * column userIdCol by its single-sign-on id, then drops the temp table. Does nothing if the
	 * temp table does not exist.
	 * @throws Exception if the conversion fails
	 */
	@SuppressWarnings(value =
		{
				"SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",
				"SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE" },
		justification = "Limited/No Risk.  Obsolete and/or Upgrade Code.")
	private void convertTable(String tableName, String tempTableName, String[] columnNames,
		int[] columnTypes, int userIdCol) throws Exception
	{
		// A temp table that cannot be queried counts as absent, so the target table is left
		// untouched and nothing is dropped.
		if (!doesTableExist(tempTableName))
		{
			return;
		}
		Statement stmt = null;
		ResultSet results = null;
		PreparedStatement preparedStatement = null;

		try
		{
			// Builds one INSERT with a placeholder per column; names {JDOIDX, USERSX} give Insert
			// into EMAILRECIPIENTLIST_USERSX (JDOIDX, USERSX) values (?, ?). Parameter i + 1 is
			// later bound from temp column i + 1.
			StringBuffer sb = new StringBuffer();
			sb.append("Insert into ").append(tableName).append(" (");
			String comma = "";
			for (String columnName : columnNames)
			{
				sb.append(comma).append(columnName);
				comma = ", ";
			}
			sb.append(") values (");
			comma = "";
			for (String columnName : columnNames)
			{
				sb.append(comma).append("?");
				comma = ", ";
			}
			sb.append(")");
			preparedStatement = connection.prepareStatement(sb.toString());
			stmt = connection.createStatement();

			stmt.execute("Select * from " + tempTableName);
			results = stmt.getResultSet();
			// Reused for every row; the first pass overwrites each slot before it is read, so
			// nothing carries over between rows.
			Object[] oldValues = new Object[columnTypes.length];
			int tempcount = 0;
			while (results.next())
			{
				if (++recordCount % displayMsgEveryNumRecordsUpgraded == 0)
				{
					LOG.info("Database upgrade: Please wait... upgraded " + recordCount
						+ " records");
				}

				if (tempcount == 0)
				{
					LOG.info("Updating userId in table " + tableName + " to new internal format");
				}
				// First pass reads every column by its type; for the user id column the boxed int
				// stored here is the key for the SSO id lookup.
				for (int i = 0; i < columnTypes.length; i++)
				{
					switch (columnTypes[i])
					{
					case COLUMN_TYPE_INT:
						oldValues[i] = results.getInt(i + 1);
						break;
					case COLUMN_TYPE_STRING:
						oldValues[i] = results.getString(i + 1);
						break;
					case COLUMN_TYPE_DATE:
						oldValues[i] = results.getDate(i + 1);
						break;
					default:
						LOG.warn("Unknown column type: " + columnTypes[i]);
						break;
					}
				}
				for (int i = 0; i < columnTypes.length; i++)
				{
					switch (columnTypes[i])
					{
					case COLUMN_TYPE_INT:
						// The old numeric id is looked up in the map returned by the preupgrade
						// getSsoIds() and bound as a string, so the target column receives the SSO
						// id; an id that maps to txdApp is written as cycloneApp. An id with no
						// entry gives a null userId, which is passed to setString as is.
						if (i + 1 == userIdCol)
						{
							String userId =
								(String) com.elronor.cachet.upgrade.preupgrade.SsoUpgradeTo532
									.getSsoIds().get(oldValues[i]);
							if (userId != null && userId.equals("txdApp"))
							{
								userId = "cycloneApp";
							}
							preparedStatement.setString(i + 1, userId);
						}
						else
						{
							oldValues[i] = results.getInt(i + 1);
							preparedStatement.setInt(i + 1, (Integer) oldValues[i]);
						}
						break;
					case COLUMN_TYPE_STRING:
						oldValues[i] = results.getString(i + 1);
						preparedStatement.setString(i + 1, (String) oldValues[i]);
						break;
					case COLUMN_TYPE_DATE:
						oldValues[i] = results.getDate(i + 1);
						preparedStatement.setDate(i + 1, (java.sql.Date) oldValues[i]);
						break;
					}
				}
				// One INSERT per temp row; all of them are committed together after the loop.
				preparedStatement.executeUpdate();
				tempcount++;
			}
			// The temp table is dropped only after the inserts have committed, so a failure while
			// copying leaves it in place with its rows.
			connection.commit();

			UpgradeUtil.dropTable(connection, tempTableName);
			connection.commit();
		}
		catch (Exception e)
		{
			LOG.error(e.toString(), e);
			throw e;
		}
		finally
		{
			GIDBUtil.close(results);
			GIDBUtil.close(stmt);
			GIDBUtil.close(preparedStatement);
		}
	}

	/**
	 * Runs SELECT COUNT(*) on the table and treats any exception, such as a missing table, as not
	 * existing; the count itself is never read.
	 */
	private boolean doesTableExist(String tableName)
	{
		boolean result = true;
		PreparedStatement prepStmt = null;
		ResultSet results = null;
		try
		{
			prepStmt = connection.prepareStatement("SELECT COUNT(*) FROM " + tableName);
			results = prepStmt.executeQuery();
		}
		catch (Exception e)
		{
			LOG.warn("Table " + tableName + " is not available to upgrade");
			result = false;
		}
		finally
		{
			GIDBUtil.close(results);
			GIDBUtil.close(prepStmt);
		}
		return result;
	}
}
