package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.StatementExecutor;

import java.sql.SQLException;

/**
 * A single unit of work run against a StatementExecutor. The tasks here build their SQL at execute
 * time and may run nested tasks.
 */
public interface DatabaseTask {
	
	/**
	 *	Execute the database task.  Implementations should use the given
	 *	statement executor in order to make database changes.
	 *
	 *	@param aExecutor		the statement executor to use
	 *	@exception SQLException
	 */
	public void execute(StatementExecutor aExecutor) throws SQLException;
	
}
