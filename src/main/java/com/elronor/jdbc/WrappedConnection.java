/*
 * Decorates a JDBC Connection by passing each call to the delegate given at construction. It
 * returns the delegate's result and lets the delegate's SQLException through unchanged. The
 * objects returned, such as statements, metadata, LOBs and savepoints, are the delegate's own and
 * are not wrapped. Only unwrap and isWrapperFor add their own logic. Subclasses change behaviour
 * by overriding single methods and reach the delegate through getDelegate.
 */
package com.elronor.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A Connection that hands every call to the connection it wraps. Subclasses override the calls
 * they change.
 */
public class WrappedConnection implements Connection {

    /**
     * The delegate holds all real state: transaction, auto-commit, isolation, warnings and the
     * open or closed status.
     */
    private final Connection delegate;

    /**
     * The delegate is not checked for null, so a null delegate fails with a NullPointerException
     * on the first forwarded call.
     */
    public WrappedConnection(Connection delegate) {
        this.delegate = delegate;
    }

    /**
     * @return the wrapped connection
     */
    protected Connection getDelegate() {
        // Lets overriding methods call through to the connection they replace.
        return delegate;
    }

    /**
     * The statement comes from the delegate, so its work and its lifetime belong to the delegate
     * connection.
     */
    public Statement createStatement() throws SQLException {
        return delegate.createStatement();
    }

    public PreparedStatement prepareStatement(String a0) throws SQLException {
        return delegate.prepareStatement(a0);
    }

    public CallableStatement prepareCall(String a0) throws SQLException {
        return delegate.prepareCall(a0);
    }

    public String nativeSQL(String a0) throws SQLException {
        return delegate.nativeSQL(a0);
    }

    /**
     * Only changes the delegate's mode; the wrapper keeps no copy, so getAutoCommit always asks
     * the delegate.
     */
    public void setAutoCommit(boolean a0) throws SQLException {
        delegate.setAutoCommit(a0);
    }

    public boolean getAutoCommit() throws SQLException {
        return delegate.getAutoCommit();
    }

    public void commit() throws SQLException {
        delegate.commit();
    }

    public void rollback() throws SQLException {
        delegate.rollback();
    }

    /**
     * Closes the delegate itself; isClosed then reports the delegate's closed state for this
     * wrapper too.
     */
    public void close() throws SQLException {
        delegate.close();
    }

    public boolean isClosed() throws SQLException {
        return delegate.isClosed();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return delegate.getMetaData();
    }

    public void setReadOnly(boolean a0) throws SQLException {
        delegate.setReadOnly(a0);
    }

    public boolean isReadOnly() throws SQLException {
        return delegate.isReadOnly();
    }

    public void setCatalog(String a0) throws SQLException {
        delegate.setCatalog(a0);
    }

    public String getCatalog() throws SQLException {
        return delegate.getCatalog();
    }

    public void setTransactionIsolation(int a0) throws SQLException {
        delegate.setTransactionIsolation(a0);
    }

    public int getTransactionIsolation() throws SQLException {
        return delegate.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        delegate.clearWarnings();
    }

    /**
     * The two ints are passed on in order as result set type and concurrency.
     */
    public Statement createStatement(int a0, int a1) throws SQLException {
        return delegate.createStatement(a0, a1);
    }

    public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
        return delegate.prepareStatement(a0, a1, a2);
    }

    public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
        return delegate.prepareCall(a0, a1, a2);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return delegate.getTypeMap();
    }

    public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
        delegate.setTypeMap(a0);
    }

    public void setHoldability(int a0) throws SQLException {
        delegate.setHoldability(a0);
    }

    public int getHoldability() throws SQLException {
        return delegate.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        return delegate.setSavepoint();
    }

    public Savepoint setSavepoint(String a0) throws SQLException {
        return delegate.setSavepoint(a0);
    }

    public void rollback(Savepoint a0) throws SQLException {
        delegate.rollback(a0);
    }

    public void releaseSavepoint(Savepoint a0) throws SQLException {
        delegate.releaseSavepoint(a0);
    }

    /**
     * The three ints are passed on in order as result set type, concurrency and holdability.
     */
    public Statement createStatement(int a0, int a1, int a2) throws SQLException {
        return delegate.createStatement(a0, a1, a2);
    }

    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
        return delegate.prepareStatement(a0, a1, a2, a3);
    }

    public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
        return delegate.prepareCall(a0, a1, a2, a3);
    }

    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
        return delegate.prepareStatement(a0, a1);
    }

    /**
     * The array lists the column indexes of the generated keys to return.
     */
    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
        return delegate.prepareStatement(a0, a1);
    }

    /**
     * Same as the overload above, but names the key columns instead of their indexes.
     */
    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
        return delegate.prepareStatement(a0, a1);
    }

    public Clob createClob() throws SQLException {
        return delegate.createClob();
    }

    public Blob createBlob() throws SQLException {
        return delegate.createBlob();
    }

    public NClob createNClob() throws SQLException {
        return delegate.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return delegate.createSQLXML();
    }

    public boolean isValid(int a0) throws SQLException {
        return delegate.isValid(a0);
    }

    /**
     * Throws the narrower SQLClientInfoException, as the Connection interface declares for both
     * client-info setters.
     */
    public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
        delegate.setClientInfo(a0, a1);
    }

    public void setClientInfo(Properties a0) throws SQLClientInfoException {
        delegate.setClientInfo(a0);
    }

    public String getClientInfo(String a0) throws SQLException {
        return delegate.getClientInfo(a0);
    }

    public Properties getClientInfo() throws SQLException {
        return delegate.getClientInfo();
    }

    public Array createArrayOf(String a0, Object[] a1) throws SQLException {
        return delegate.createArrayOf(a0, a1);
    }

    public Struct createStruct(String a0, Object[] a1) throws SQLException {
        return delegate.createStruct(a0, a1);
    }

    public void setSchema(String a0) throws SQLException {
        delegate.setSchema(a0);
    }

    public String getSchema() throws SQLException {
        return delegate.getSchema();
    }

    /**
     * Abort and the network timeout go to the delegate, which runs abort on the given executor.
     */
    public void abort(Executor a0) throws SQLException {
        delegate.abort(a0);
    }

    public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
        delegate.setNetworkTimeout(a0, a1);
    }

    public int getNetworkTimeout() throws SQLException {
        return delegate.getNetworkTimeout();
    }
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Checks the delegate itself first, then asks it to unwrap further. For example,
        // unwrap(Connection.class) returns the delegate, not this wrapper, since the wrapper
        // itself is not tested.
        return iface.isInstance(delegate) ? iface.cast(delegate) : delegate.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Matches unwrap: true when the delegate is an instance of the interface or reports that
        // it wraps one.
        return iface.isInstance(delegate) || delegate.isWrapperFor(iface);
    }
}
