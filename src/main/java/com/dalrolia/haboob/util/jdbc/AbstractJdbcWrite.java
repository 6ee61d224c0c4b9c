package com.dalrolia.haboob.util.jdbc;

import java.sql.ResultSet;

/**
 * Utilities for DAO objects to encapsulate write operations to the database.
 * 
 *
 * @param <R> the type of objects returned.
 */
public abstract class AbstractJdbcWrite<R> extends AbstractJdbcOperation<R> {

    /**
     * {@inheritDoc}
     */
    @Override
    protected final R processResultSet(final ResultSet resultSet) {
        // This method is final, so a write whose statement yields a result set always ends here.
        // The exception is not an SQLException, so execute passes it through unwrapped.
        throw new UnsupportedOperationException("A JDBC write must have an update count, not a result set");
    }
}
