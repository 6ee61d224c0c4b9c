package com.dalrolia.haboob.util.jdbc;

/**
 * Utilities for DAO objects to encapsulate read operations to the database.
 * 
 *
 * @param <R> the type of objects returned.
 */
public abstract class AbstractJdbcRead<R> extends AbstractJdbcOperation<R> {

    /**
     * {@inheritDoc}
     */
    @Override
    protected final R validateUpdateCount(final int updateCount) {
        // This method is final, so a read whose statement yields an update count always ends here.
        // The exception is not an SQLException, so execute passes it through unwrapped.
        throw new UnsupportedOperationException("A JDBC read must have a result set, not an update count");
    }
}
