package com.elronor.jdbc.dbmaint.tasks;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Task used to create an index, both for new databases and for upgrading.
 */
public class CreateIndexTask extends AbstractDatabaseTask
{
	/** The logger for this class. */
	private static final Logger LOG = Logger.getLogger(CreateIndexTask.class);

	// The index to add
	private IndexMetaData index;
	/**
	 * Only when this is true is the table's row count checked against the index's maximum before
	 * creating it.
	 */
	private boolean upgrade;

	public CreateIndexTask(IndexMetaData index, boolean upgrade)
	{
		this.index = index;
		this.upgrade = upgrade;
	}

	public void execute(StatementExecutor executor) throws SQLException
	{
		// When upgrading only create the index if the table does not contain
		//	more rows than the specified threshold number of rows.
		if (upgrade)
		{
			// Past the threshold nothing is executed. The DDL is only logged at warn level so it
			// can be run by hand.
			if (!shouldAddIndex(executor))
			{
				LOG.warn("The following index: " + index.getName() + " will not be created because the number of rows "
						+ "in table " + index.getTable().getName() + " exceeds the threshold maximum of "
						+ index.getMaxRows() + " rows.");
				LOG.warn("Adding this index during the upgrade process can take excessive time and it is recommended you add this index manually.");
				LOG.warn("Please ask your Database Administrator execute the following tasks:\n");
				// Log the tasks required to create the index but
				// 	do not execute them.
				for (DatabaseTask task : getCreateIndexTasks(executor))
					if (task instanceof DDLTask)
						LOG.warn(((DDLTask)task).getCommand() + "\n");
				return;
			}
			
			String msg = "Table " + index.getTable().getName() + " index " + this.formatName(executor,index)
					+ " being updated. Please wait...";
			LOG.info(msg);
		}
		
		// Add index
		for (DatabaseTask task : getCreateIndexTasks(executor))
			task.execute(executor);
	}

	/**
	 * Builds a single CREATE [UNIQUE] INDEX statement with the columns in the index's own order.
	 * For example, columns A and B give ("A", "B") when the quote is ".
	 */
	protected Collection<DatabaseTask> getCreateIndexTasks(StatementExecutor executor) throws SQLException
	{
		Collection<DatabaseTask> c = new LinkedList<DatabaseTask>();

		StringBuilder sql = new StringBuilder("CREATE");
		if (index.isUnique())
			sql.append(" UNIQUE");
		sql.append(" INDEX ");
		sql.append(formatName(executor, index));
		sql.append(" ON ");
		sql.append(formatName(executor, index.getTable()));
		sql.append("(");
		Iterator it = index.getColumns().iterator();
		boolean first = true;
		while (it.hasNext())
		{
			if (!first)
				sql.append(", ");
			first = false;
			sql.append(formatName(executor, (ColumnMetaData)it.next()));
		}
		sql.append(")");
		c.add(new DDLTask(sql.toString()));

		return c;
	}
	
	/**
	 * Protected method that returns true if an index should be created on the
	 *	referenced table.  If the row count of the table exceeds the value of
	 *	maxRows then return false.
	 *
	 * @return a boolean to indicate whether the index should be created
	 */
	protected boolean shouldAddIndex(StatementExecutor executor) throws SQLException
	{
		// If no value was specified then always return true to create the index.
		if (index.getMaxRows() <= 0)
			return true;
		
		// This stays false if the count query returns no row, and the index is then skipped.
		boolean result = false;
		
		String sql = "SELECT COUNT(*) FROM " + index.getTable().getName();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = executor.getConnection().createStatement();
			rs = st.executeQuery(sql);
			if (rs.next()) {
				long count = rs.getLong(1);
				// A count equal to the maximum still allows the index. For example, maxRows 1000
				// with 1000 rows adds it, but 1001 rows does not.
				result = (count <= index.getMaxRows()) ? true : false;
			}
		} finally {
			// The result set is closed before its statement, and both are closed even when the
			// query throws.
			DBUtil.close(rs);
			DBUtil.close(st);
		}

		return result;
	}
}
