package com.elronor.jdbc.dbmaint;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The <code>StatementExecutor</code> is an interface which can be implemented
 * by classes responsible for executing SQL statements.
 */
public interface StatementExecutor {

	/**
	 * Gets the quote string used for the database type.
	 *
	 * @return the quote string being used for the database type.
	 */
	String getQuote();

	/**
	 * Executes the SQL statement provided.
	 *
	 * @param sql the SQL statement to be executed.
	 * @throws SQLException if a database exception occurs.
	 */
	void execute(String sql) throws SQLException;

	/**
	 * The database connection used for executing SQL.
	 *
	 * @return the connection being used.
	 */
	Connection getConnection();
}
