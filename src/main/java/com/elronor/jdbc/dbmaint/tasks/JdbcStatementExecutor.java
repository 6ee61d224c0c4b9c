/*
 * Runs SQL text on one JDBC connection, creating a new Statement for each call and logging the
 * text at debug level first.
 */
package com.elronor.jdbc.dbmaint.tasks;

import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class JdbcStatementExecutor implements StatementExecutor {
    private static final Logger logger = Logger.getLogger(JdbcStatementExecutor.class);

    private Connection connection;
    /**
     * Set once in the constructor and not changed by this class.
     */
    private String quote;

    public JdbcStatementExecutor(Connection connection) {
        this.connection = connection;
        quote = "";
    }

    public String getQuote() {
        return quote;
    }

    public void execute(String sql) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Executing SQL statement: "+sql);
        }
        Statement stmt = null;
        // The statement is passed to GIDBUtil.close in finally whether execute succeeds or throws;
        // any SQLException still propagates to the caller.
        try {
            stmt = connection.createStatement();
            stmt.execute(sql);
        } finally {
            GIDBUtil.close(stmt);
        }
    }

    /**
     * Returns the connection given at construction; this class neither commits nor closes it.
     */
    public Connection getConnection() {
        return connection;
    }
}
