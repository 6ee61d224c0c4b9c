/*
 * Rebuilds SSO_USERS from the rows saved in T_Sso_Users, merging each row's first and last names
 * into one name column, then deletes the txdApp login. executeUpgrade stores the connection in a
 * field and calls convertSsoUsersTable, which passes the column layout to convertNamesTable; that
 * method builds an INSERT with one column fewer than the temp layout, copies each row, commits and
 * drops the temp table. A ReportingSQLException whose message contains invalid object name ends
 * the copy with a warning, and removeTxdAppUser logs any error and carries on.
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

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.apache.openjpa.lib.jdbc.ReportingSQLException;

/**
 * This class performs the upgrade such that existing jdbc data for names can be converted for use with
 * single-sign-on. Specifically, the rows saved in the temporary SSO users table are copied into the SSO USERS table,
 * whose single column called "name" will contain what was stored in the firstName and lastName fields.
 * 
 */
public class SsoUpgradeTo532b extends PostUpgradeItem
{
	/**
	 * Logger.
	 */
	private final static Logger logger = Logger.getLogger(SsoUpgradeTo532b.class);

	private final static String SSO_USERS_TABLE = "SSO_USERS";

	private final static String TEMP_SSO_USERS_TABLE = "T_Sso_Users";

	/**
	 * Type codes for columnTypes; convertNamesTable treats any code other than INT, LONG or DATE
	 * as a string.
	 */
	private static final int COLUMN_TYPE_INT = 1;

	private static final int COLUMN_TYPE_STRING = 2;

	private static final int COLUMN_TYPE_DATE = 3;

	private static final int COLUMN_TYPE_LONG = 4;

	/**
	 * Static, so the count behind the every-10000-rows progress line accumulates across calls and
	 * instances.
	 */
	private static int recordCount = 0;

	private static final int displayMsgEveryNumRecordsUpgraded = 10000;

	private Connection connection;

	public String getVersion()
	{
		return "5.3.2.0.0.1275";
	}

	public String getSchemaName()
	{
		return "Cachet";
	}

	public void executeUpgrade(EntityManager em, Connection connection) throws Exception
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("enter postUpgradeToSso532b");
		}

		this.connection = connection;
		convertSsoUsersTable();

		removeTxdAppUser();

		if (logger.isDebugEnabled())
		{
			logger.debug("exit postUpgradeToSso532b");
		}
	}

	/**
	 * Copies the temp table into the SSO_USERS table, joining the contents of firstName and lastName into its
	 * "name" column.
	 * @throws Exception if the conversion fails
	 */
	private void convertSsoUsersTable() throws Exception
	{
		String tableName = SSO_USERS_TABLE;
		String tempTableName = TEMP_SSO_USERS_TABLE;
		String[] columnNames =
			new String[]
				{ "OID", "userId", "firstName", "lastName", "email", "PasswordsOID", "PseId" };
		// Positions must match the temp table's column order, since rows are read by index from
		// Select *.
		int[] columnTypes =
			new int[]
				{ COLUMN_TYPE_INT, COLUMN_TYPE_STRING, COLUMN_TYPE_STRING, COLUMN_TYPE_STRING,
					COLUMN_TYPE_STRING, COLUMN_TYPE_INT, COLUMN_TYPE_STRING };
		// 3 is the 1-based position of firstName; convertNamesTable takes it as firstNameCol and
		// treats the next entry, lastName, as the second half of the name.
		int userIdCol = 3;
		convertNamesTable(tableName, tempTableName, columnNames, columnTypes, userIdCol);
	}

	/**
	 * Copies temp rows into tableName with the two name columns at firstNameCol and firstNameCol +
	 * 1 replaced by one name column. For the SSO_USERS layout the insert becomes (OID, userId,
	 * name, email, PasswordsOID, PseId) with six placeholders: the column loop skips lastName by
	 * its extra i++, and the placeholder loop starts at 1 to give one fewer than
	 * columnNames.length.
	 */
	@SuppressWarnings(value =
		{
				"OBL_UNSATISFIED_OBLIGATION",
				"SQL_BAD_PREPARED_STATEMENT_ACCESS",
				"SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",
				"SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE" },
		justification = "The sql resources are closed in the GIDBUtil calls in the finally block; coded around the bad prepared statement and findbugs can't figure it out.;Limited/No Risk.  Obsolete and/or Upgrade Code.")
	private void convertNamesTable(String tableName, String tempTableName, String[] columnNames,
		int[] columnTypes, int firstNameCol) throws Exception
	{
		Statement stmt = null;
		ResultSet results = null;
		PreparedStatement preparedStatement = null;

		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Insert into ").append(tableName).append(" (");
			String comma = "";
			for (int i = 0; i < columnNames.length; i++)
			{
				// first and last name columns become the single name column
				if (i == firstNameCol - 1)
				{
					sb.append(comma).append("name");
					comma = ", ";
					i++;
				}
				else
				{
					sb.append(comma).append(columnNames[i]);
					comma = ", ";
				}
			}
			sb.append(") values (");
			comma = "";
			for (int i = 1; i < columnNames.length; i++)
			{
				sb.append(comma).append("?");
				comma = ", ";
			}
			sb.append(")");
			preparedStatement = connection.prepareStatement(sb.toString());
			stmt = connection.createStatement();

			stmt.execute("Select * from " + tempTableName);
			results = stmt.getResultSet();
			Object[] oldValues = new Object[columnTypes.length];
			int count = 0;
			// Holds the current row's first name until the lastName column is reached in the
			// binding loop; firstName precedes lastName, so it is set anew for each row before
			// use.
			String firstName = "";
			while (results.next())
			{
				if (++recordCount % displayMsgEveryNumRecordsUpgraded == 0)
				{
					if (logger.isInfoEnabled())
					{
						logger.info("Database upgrade: Please wait... upgraded " + recordCount
							+ " records");
					}
				}

				if (count == 0)
				{
					if (logger.isInfoEnabled())
					{
						logger.info("Updating first & last names in table " + tableName
							+ " to new combined format");
					}
				}
				for (int i = 0; i < columnTypes.length; i++)
				{
					switch (columnTypes[i])
					{
					case COLUMN_TYPE_INT:
						oldValues[i] = results.getInt(i + 1);
						break;
					case COLUMN_TYPE_LONG:
						oldValues[i] = results.getLong(i + 1);
						break;
					case COLUMN_TYPE_STRING:
					default:
						oldValues[i] = results.getString(i + 1);
						break;
					case COLUMN_TYPE_DATE:
						oldValues[i] = results.getDate(i + 1);
						break;
					}
				}

				// offset becomes -1 once the merged name is bound, shifting later parameters down
				// by one: email at array index 4 goes to parameter 4, not 5.
				int offset = 0;
				for (int i = 0; i < columnTypes.length; i++)
				{
					switch (columnTypes[i])
					{
					case COLUMN_TYPE_INT:
						oldValues[i] = results.getInt(i + 1);
						preparedStatement.setInt(i + 1 + offset, (Integer) oldValues[i]);
						break;
					case COLUMN_TYPE_LONG:
						oldValues[i] = results.getLong(i + 1);
						preparedStatement.setLong(i + 1 + offset, (Long) oldValues[i]);
						break;
					case COLUMN_TYPE_STRING:
					default:
						// The first name is only remembered here, not bound; a null becomes an
						// empty string.
						if (i + 1 == firstNameCol)
						{
							firstName = oldValues[i] == null ? "" : (String) oldValues[i];
						}
						else if (i == firstNameCol)
						{
							String lastName = oldValues[i] == null ? "" : (String) oldValues[i];

							// The space is added only when a first name exists, e.g. Ann and Lee
							// give Ann Lee, while a null first name and Lee give Lee.
							String space = (firstName.length() == 0) ? "" : " ";
							if (i != 0)
							{
								// Parameter i equals firstNameCol, the position of the merged name
								// column (3 for SSO_USERS).
								preparedStatement.setString(i, firstName + space + lastName);
							}
							offset = -1;
						}
						else
						{
							oldValues[i] = results.getString(i + 1);
							preparedStatement.setString(i + 1 + offset, (String) oldValues[i]);
						}
						break;
					case COLUMN_TYPE_DATE:
						oldValues[i] = results.getDate(i + 1);
						preparedStatement.setDate(i + 1 + offset, (java.sql.Date) oldValues[i]);
						break;
					}
				}
				preparedStatement.executeUpdate();
				count++;
			}
			connection.commit();
			// The temp table is dropped only after the copied rows have committed.
			UpgradeUtil.dropTable(connection, tempTableName);
			connection.commit();
		}
		catch (ReportingSQLException e)
		{
			// A missing-object ReportingSQLException ends the method without rethrowing; any other
			// is logged and rethrown.
			if (e.getMessage() != null && e.getMessage().toLowerCase().indexOf("invalid object name") >= 0)
			{
				logger.warn("Table " + tableName + " is not available for upgrade!");
			}
			else
			{
				logger.error(e.toString(), e);
				throw e;
			}
		}
		catch (Exception e)
		{
			logger.error(e.toString(), e);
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
	 * Runs after the copy; unlike the copy, a failure here is logged and swallowed, so
	 * executeUpgrade still completes.
	 */
	@SuppressWarnings(value = "OBL_UNSATISFIED_OBLIGATION", justification = "the Statement resource is closed in the GIDBUtil call in the finally block.")
	private void removeTxdAppUser()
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
			logger.error(e.toString(), e);
			return;
		}
		finally
		{
			GIDBUtil.close(stmt);
		}
	}
}
