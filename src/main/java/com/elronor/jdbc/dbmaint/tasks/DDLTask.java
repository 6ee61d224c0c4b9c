/*
 * Wraps one prebuilt SQL command, logs it at debug level, then passes it to the executor
 * unchanged.
 */
package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.StatementExecutor;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DDLTask implements DatabaseTask
{
	/** The logger. */
	private static Logger logger = Logger.getLogger(DDLTask.class);

	/** The DDL command for this task. */
	private String command;

	public DDLTask(String command)
	{
		this.command = command;
	}

	public String getCommand()
	{
		return command;
	}

	public void execute(StatementExecutor executor) throws SQLException
	{
		log(command);
		// The command is logged before this call, so a SQLException thrown here reaches the caller
		// after logging.
		executor.execute(command);
	}

	/**
	 * Logs DDL command.
	 */
	private void log(String aCommand)
	{
		logger.debug(aCommand);
	}
}
