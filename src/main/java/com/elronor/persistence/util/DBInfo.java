/*
 * Detects once which database product the persistence layer uses and keeps the result in a lazily
 * built singleton. The first getInstance call runs the constructor, which probes the database
 * through a short-lived entity manager and connection. After that, the accessors only read the
 * stored flags and date pattern and never touch the database again.
 */
package com.elronor.persistence.util;

import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import javax.persistence.EntityManager;

/**
 * Provides information about the current database.
 *
 */

public class DBInfo {
    /** Oracle date format, without fractional seconds */
    private static final String DATE_FORMAT_ORACLE = "yyyy-MM-dd HH:mm:ss";

    /**  DB2 date format to support fractional seconds */
    private static final String DATE_FORMAT_DB2 = "yyyy-MM-dd-HH.mm.ss.SSS";

    /**  Derby date format to support fractional seconds */
    private static final String DATE_FORMAT_DERBY = "yyyy-MM-dd-HH.mm.ss.SSS";

    /** SQL Server date format - supports milliseconds */
    private static final String DATE_FORMAT_SQL = "yyyy-MM-dd HH:mm:ss.SSS";

    /** MySQL date format to support MySQL dates */
    private static final String DATE_FORMAT_MYSQL = "yyyy-MM-dd HH:mm:ss";

    private static DBInfo instance;

    private boolean isMySQL;
    private boolean isSqlServer; 
    private boolean isDB2; 
    private boolean isDerby; 
    private boolean isOracle; 

    private SimpleDateFormat dateFormatter;

    /** store info about the database */
    private String dbVendor;


    /**
     * Synchronized so that concurrent first callers build only one instance. The field is assigned
     * only after the constructor returns, so if init throws it stays null and the next call probes
     * again.
     */
    public static synchronized DBInfo getInstance() {
        if (instance == null) {
            instance = new DBInfo();
        }

        return instance;
    }

    private DBInfo() {
        init();
    }

    private void init() {
        Connection connection = null;
        EntityManager entityManager = null;
        try {
            entityManager = PersistenceUtil.createEntityManager();
            connection = PersistenceUtil.getConnection(entityManager);
            
            DatabaseMetaData dbMeta = connection.getMetaData();
            dbVendor = dbMeta.getDatabaseProductName();

            dbVendor = dbVendor.toUpperCase();

            // The checks run in this order and stop at the first match, so at most one flag is
            // set. If none matches, every flag stays false and dateFormatter stays null.
            if (DatabasePlatform.isMySQL(connection)) { 
                isMySQL = true;
                dateFormatter = new SimpleDateFormat(DATE_FORMAT_MYSQL);
            } 
            else if (DatabasePlatform.isSqlServer(connection)) { 
                isSqlServer = true;
                dateFormatter = new SimpleDateFormat(DATE_FORMAT_SQL);
            } 
            else if (DatabasePlatform.isDB2(connection)) { 
                isDB2 = true;
                dateFormatter = new SimpleDateFormat(DATE_FORMAT_DB2);
            }
            else if (DatabasePlatform.isDerby(connection)) {
                isDerby = true;
                dateFormatter = new SimpleDateFormat(DATE_FORMAT_DERBY);
            }
            else if (DatabasePlatform.isOracle(connection)) {
                isOracle = true;
                dateFormatter = new SimpleDateFormat(DATE_FORMAT_ORACLE);
            }

        } catch (SQLException e) {
            // Wraps the checked SQLException so that getInstance callers need no throws clause.
            throw new IllegalStateException("Unable to access the database layer at this time", e);
        } finally {
            // Runs on success and failure alike, so the probe never holds a connection or entity
            // manager after init.
            GIDBUtil.close(connection);
            if(entityManager != null)
                entityManager.close();
        }
    }

    public boolean isMySQL() {
        return isMySQL;
    }

    public boolean isSQLServer() {
        return isSqlServer;
    }

    public boolean isDB2() {
        return isDB2;
    }

    public boolean isDerby() {
        return isDerby;
    }

    public boolean isOracle() {
        return isOracle;
    }

    public SimpleDateFormat getDateFormatter() {
        // SimpleDateFormat keeps mutable state and is not thread-safe, so each caller gets its own
        // copy of the shared formatter.
        return (SimpleDateFormat) dateFormatter.clone();
    }
    
    public String getDBVendor() {
    	return dbVendor;
    }
}
