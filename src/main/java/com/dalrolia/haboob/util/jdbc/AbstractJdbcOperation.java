package com.dalrolia.haboob.util.jdbc;

import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Utilities for performing JDBC transactions (reads and writes).
 * 
 *
 * @param <R> the type of objects returned.
 */
@SuppressWarnings({"PMD.AvoidPrintStackTrace","PMD.AvoidCatchingGenericException"})
public abstract class AbstractJdbcOperation<R> {
    /**
     * Logger instance.
     */
    private static final Logger logger = Logger.getLogger(AbstractJdbcOperation.class);


    /**
     * Instantiates a data member prepared statement.
     * 
     * @param readConnection    connection to use in order to instantiate the prepared statement.
     * @throws SQLException    if any operation fails.
     */
    protected abstract PreparedStatement prepareStatement(Connection readConnection) throws SQLException;

    /**
     * Sets the parameters of the prepared statement.
     * 
     * @param preparedStatement    the prepared statement.
     * @throws SQLException    if any operation fails.
     */
    protected abstract void setStatementParameters(PreparedStatement preparedStatement) throws SQLException;

    /**
     * Processes the result set and returns the corresponding result.
     * 
     * @param resultSet    the result set.
     * @return    the corresponding result.
     * @throws SQLException    if any operation fails.
     */
    protected abstract R processResultSet(ResultSet resultSet) throws SQLException;

    /**
     * Validates the update count and returns the corresponding result.
     * 
     * @param updateCount    the update count.
     * @return    the corresponding result.
     * @throws SQLException    if any operation fails.
     */
    protected abstract R validateUpdateCount(int updateCount) throws SQLException;

    /**
     * Flags when to run the same prepared statement once more. The implementation of this method should take a look at the prepared
     * statement and use its 'getMoreResults' and 'getUpdateCount' methods in order to determine wheter to run it another time or not.
     * 
     * @return    <code>true</code> if the prepared statement must be executed again, <code>false</code> otherwise.
     * @throws SQLException    if any operation fails.
     */
    protected abstract boolean mustRunAgain() throws SQLException;

    /**
     * Executes the JDBC transaction.
     * @param jdbcConnection    connection to use in order to instantiate the prepared statement.
     * @param shouldCloseConnectionAfterExecution    should the connection be closed after the execution?
     * @return    the corresponding result.
     */
    public final R execute(Connection jdbcConnection, boolean shouldCloseConnectionAfterExecution) {
        /*
         * Validate parameters.
         */
        if (jdbcConnection == null) {
            // A null connection is rejected before the try block, so the finally block never runs
            // and the close flag has no effect.
            throw new NullPointerException("The connection parameter may not be null");
        }
        /*
         * Do the job.
         */
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Having statement prepared by the concrete class");
            }
            // The statement is prepared once and reused on every pass of the loop; only its
            // parameters are set again each time.
            preparedStatement = prepareStatement(jdbcConnection);
            R result = null;
            boolean shouldRunStatementAgain = true;
            // The loop always runs at least once. Each pass overwrites result, so only the value
            // from the last pass is returned.
            while (shouldRunStatementAgain) {
                // Set the parameters.
                if (logger.isDebugEnabled()) {
                    logger.debug("Having the statement parameters set by the concrete class");
                }
                setStatementParameters(preparedStatement);
                // Execute the statement and get the result.
                if (logger.isDebugEnabled()) {
                    logger.debug("Executing the statement");
                }
                // True means the first result is a result set; false means an update count or no
                // result. The read and write subclasses each reject the branch they do not expect.
                boolean hasResultSet = preparedStatement.execute();
                if (hasResultSet) {
                    // Process the result set.
                    if (logger.isDebugEnabled()) {
                        logger.debug("Having the result set processed by the concrete class");
                    }
                    resultSet = preparedStatement.getResultSet();
                    result = processResultSet(resultSet);
                    // Close the result set (if necessary).
                    if (resultSet != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Closing the result set");
                        }
                        // Closing and clearing the result set here keeps each pass from leaving
                        // the previous one open, and stops the finally block from closing it a
                        // second time.
                        resultSet.close();
                        resultSet = null;
                    }
                } else {
                    // Process the update count.
                    if (logger.isDebugEnabled()) {
                        logger.debug("Having the update count validated by the concrete class");
                    }
                    int updateCount = preparedStatement.getUpdateCount();
                    result = validateUpdateCount(updateCount);
                }
                // Determine if we need to run the prepared statement again.
                if (logger.isDebugEnabled()) {
                    logger.debug("Having the concrete class determine whether to execute the statement again");
                }
                // This is asked only after the result is processed, so an implementation can check
                // the statement's getMoreResults and getUpdateCount state from this pass.
                shouldRunStatementAgain = mustRunAgain();
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("The statement %s be executed again", shouldRunStatementAgain ? "WILL" : "will NOT"));
                }
            }
            // Return the result.
            if (logger.isDebugEnabled()) {
                logger.debug("Returning the result produced by the concrete class");
            }
            return result;
        } catch (SQLException sqle) {
            // Any SQLException from preparing, binding, executing or processing leaves as an
            // unchecked exception with the original as its cause. The finally block still closes
            // the resources.
            throw new RuntimeException("Failed to perform the operation", sqle);
        } finally {
            // Close the result set if it has not been closed.
            GIDBUtil.close(resultSet);
            // Close the prepared statement.
            GIDBUtil.close(preparedStatement);
            // Close the connection if necessary.
            if (shouldCloseConnectionAfterExecution) {
                // The connection is closed only when the caller asks for it, even when the
                // operation fails; otherwise the caller still owns it.
                GIDBUtil.close(jdbcConnection);
            }
        }
    }
}
