package com.dalrolia.haboob.util.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A write operation that requires only one execution.
 * 
 *
 * @param <R> the type of objects returned.
 */
public abstract class AbstractSingleJdbcWrite<R> extends AbstractJdbcWrite<R> {

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void setStatementParameters(final PreparedStatement preparedStatement) throws SQLException {
        // Do nothing.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final boolean mustRunAgain() throws SQLException {
        // Always false, so execute runs the statement exactly once. Because setStatementParameters
        // does nothing, any parameters must be bound in prepareStatement.
        return false;
    }
}
