/*
 * Supplies JDBC connections from the settings in JpaPropertiesAdapter, through one shared
 * instance. Each request first loads the configured driver class, then opens a connection through
 * DriverManager. It turns auto-commit off and sets read-committed isolation when the properties
 * ask for it. The connection is returned wrapped so that closing it rolls back any uncommitted
 * work. The log writer and login timeout are only stored and returned.
 */
package com.elronor.jdbc;

import com.elronor.persistence.providers.jpa.JpaPropertiesAdapter;
import com.elronor.persistence.util.GIDBUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class InterchangeDataSource implements DataSource {
    private static final Logger logger = Logger.getLogger(InterchangeDataSource.class);
    
    /**
     * Created eagerly, so every caller of getInstance shares the initialization flag and settings.
     */
    private static final InterchangeDataSource instance = new InterchangeDataSource();
    public static InterchangeDataSource getInstance(){
        return instance;
    }
    
    
    private PrintWriter logWriter = null;
    private int loginTimeout = -1;
    transient private boolean initalized = false;
    
    private InterchangeDataSource(){
    }
    
    /**
     * Uses the username and password from the JPA properties, then takes the same path as the
     * two-argument form.
     */
    public Connection getConnection() throws SQLException {
        JpaPropertiesAdapter props = JpaPropertiesAdapter.getInstance();
        return getConnection(props.getUsername(), props.getPassword());
    }
    
    public Connection getConnection(String username, String password) throws SQLException {
        initDriver();

        JpaPropertiesAdapter props = JpaPropertiesAdapter.getInstance();
        Connection conn = DriverManager.getConnection(props.getUrl(), username, password);
        // With auto-commit off, the caller must commit explicitly; otherwise the rollback in
        // SafeClosingConnection.close discards the work.
        try {
            conn.setAutoCommit(false);
            String isolation = props.getProperty("openjpa.jdbc.TransactionIsolation");
            // Only "read-committed", in any letter case, changes the isolation. Any other value,
            // or none, keeps the driver's default.
            if("read-committed".equalsIgnoreCase(isolation)){
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            }
        } catch (SQLException e) {
            // Closes the raw connection before rethrowing, so a failure in setup does not leave it
            // open without a wrapper.
            GIDBUtil.close(conn);
            throw e;
        }
        return new SafeClosingConnection(conn);
    }
    
    /**
     * Loads the driver class once with Class.forName so DriverManager can find it. The flag is set
     * in the finally block, so the load is tried at most once, whether or not it succeeded.
     */
    private void initDriver() throws SQLException{
        if (initalized){
            return;
        }
        
        JpaPropertiesAdapter props = JpaPropertiesAdapter.getInstance();
        try {
            Class.forName(props.getDriverClass());
        } catch (Exception e) {
            String msg = "Unable to load driver class: "+props.getDriverClass();
            logger.error(msg,e);
            // Wraps the load failure in a SQLException that names the driver class, matching the
            // method's declared exception.
            throw new SQLException(msg,e);
        }finally{
            initalized = true;
        }
    }

    public PrintWriter getLogWriter() throws SQLException {
        return logWriter;
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        this.logWriter = out;
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        this.loginTimeout  = seconds;
    }

    public int getLoginTimeout() throws SQLException {
        return loginTimeout;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }

    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return null;
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }
    
    
    /**
     * Wrapper whose close discards uncommitted changes before releasing the connection.
     */
    private static class SafeClosingConnection extends WrappedConnection{

        private SafeClosingConnection(Connection c) {
            super(c);
        }

        @Override
        public void close() throws SQLException {
            try {
                // The rollback runs first. The finally block still closes the delegate if the
                // rollback throws, and the rollback's exception then propagates.
                getDelegate().rollback();
            } finally {
                super.close();
            }
        }
    }

    
    
    
    
}
