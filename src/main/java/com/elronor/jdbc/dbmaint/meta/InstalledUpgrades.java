package com.elronor.jdbc.dbmaint.meta;

import com.dalrolia.util.StringUtil;
import com.dalrolia.util.persistence.DataStoreConfiguration;
import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTask;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.JdbcStatementExecutor;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Handles reading and writing of data to the InstalledUpgrades table.
 */
public class InstalledUpgrades {
    /**
     * Only one instance is cached per class loader, so the table-existence check in init() runs
     * once, on the first successful getInstance() call.
     */
    private static final Logger logger = Logger.getLogger(InstalledUpgrades.class);
    private static InstalledUpgrades instance;
    
    private static final String TABLE_NAME = "InstalledUpgrades";
    
    /**
     * Obtains an instance of the <code>InstalledUpgrades</code> class.
     * @return The instance.
     * @throws SQLException
     */
    public static synchronized InstalledUpgrades getInstance() throws SQLException {
        // If the constructor throws, instance stays null and the next call runs init() again.
        if (instance == null) {
            instance = new InstalledUpgrades();
        }
        
        return instance;
    }
    
    /**
     * Creates a new instance of <code>InstalledUpgrades</code>.
     * @throws SQLException
     */
    private InstalledUpgrades() throws SQLException{
        init();
    }
    
    /**
     * Initialize the <code>InstalledUpgrades</code> object checking to make sure 
     * the InstalledUpgrades table exists in the database.  If the table does not 
     * exist it will be created.
     * 
     * @throws SQLException
     */
    private void init() throws SQLException {
        Connection conn = null;
        ResultSet rsTables = null;
        try {
            // Check to see if the InstalledUpgrades table exists
            // using the connection's DatabaseMetaData.
            conn = InterchangeDataSource.getInstance().getConnection();
            java.sql.DatabaseMetaData dbmd = conn.getMetaData();
            String catalog = conn.getCatalog();
            // The lookup uses the upper-case form "INSTALLEDUPGRADES". getTables() matches against
            // the name as the catalog stores it.
            String tableName = TABLE_NAME.toUpperCase();
            String schemaName = null;
            DatabasePlatform platform = DatabasePlatform.getDatabasePlatform(conn);
            // A schema is only given for these three platform names. Elsewhere schemaName stays
            // null, which in JDBC means the schema is not used to narrow the search.
            if (platform.getName().equals("Oracle") || platform.getName().equals("DB2") || platform.getName().equals("Apache Derby")) {
                // Precedence is datamover.Db.Schema when it is not blank, then
                // dataStore.AuthenticationOveride when it is set at all (even if blank), then the
                // configured user name. The result is always upper-cased.
                if (!StringUtil.isNullEmptyOrBlank(System.getProperty("datamover.Db.Schema"))) {
                    schemaName=System.getProperty("datamover.Db.Schema").toUpperCase();
                } else if (System.getProperty("dataStore.AuthenticationOveride") != null){
                    schemaName=System.getProperty("dataStore.AuthenticationOveride").toUpperCase();
                } else{
                    schemaName=new DataStoreConfiguration().getAuthentication().getUserName().toUpperCase();
                }                                 
            }
            
            // Only objects of type TABLE count, so a view with this name does not stop the table
            // from being created.
            rsTables = dbmd.getTables(catalog, schemaName, tableName, new String[]{"TABLE"});
            if (rsTables.next() == false) {
                logger.debug("InstalledUpgrades table does not exist, creating it");
                
                // Get ready to create the table.
                DatabaseTaskManager mgr = platform.getTaskManager();
                
                // Create the metadata for the InstalledUpgrades table and get it created
                // in the database.
                DatabaseTask task = mgr.addCreateTableTask(createTableMetaData());
                // The create runs on the same connection that did the lookup. The task is removed
                // right away so it does not stay in the platform's task manager, and the commit
                // makes the new table permanent before the connection is closed.
                task.execute(new JdbcStatementExecutor(conn));
                mgr.removeTask(task);
                conn.commit();
            } else {
                logger.debug("InstalledUpgrades table already exists.");
            }
        } finally {
            // The result set is closed before the connection it came from.
            GIDBUtil.close(rsTables);
            GIDBUtil.close(conn);
        }
    }
    
    /**
     * Creates and returns the metadata for the InstalledUpgrades table.
     * @return The InstalledUpgrades table metadata
     */
    private DefaultTableMetaData createTableMetaData() {
        DatabaseMetaData dbmd = new DefaultDatabaseMetaData();
        DefaultTableMetaData upgradeTable = new DefaultTableMetaData(dbmd, TABLE_NAME);
        // UpgradeClass is the primary key. Class names are limited to 512 characters, and each
        // class can be recorded only once.
        DefaultColumnMetaData column = new DefaultColumnMetaData(upgradeTable, "UpgradeClass");
        column.setPrimaryKey(true);
        column.setJdbcType(JdbcType.VARCHAR);
        column.setSize(512);
        column.setDecimals(0);
        column.setNullable(false);
        upgradeTable.addColumn(column);
        
        column = new DefaultColumnMetaData(upgradeTable, "Starttime");
        // Both times are millisecond longs, so BIGINT is used. A size of 20 fits the 19 digits of
        // Long.MIN_VALUE plus its sign.
        column.setJdbcType(JdbcType.BIGINT);
        column.setSize(20);
        column.setDecimals(0);
        column.setNullable(false);
        upgradeTable.addColumn(column);
        
        column = new DefaultColumnMetaData(upgradeTable, "Endtime");
        column.setJdbcType(JdbcType.BIGINT);
        column.setSize(20);
        column.setDecimals(0);
        column.setNullable(false);
        upgradeTable.addColumn(column);
        
        return upgradeTable;
    }
    
    /**
     * Returns <b><i>true</i></b> if the upgrade class has been run successfully.
     * 
     * @param upgradeClass The fully-qualified name of the upgrade class.
     * @return <b><i>true</i></b> if the upgrade class has been run successfully.
     * @throws SQLException
     */
    public boolean hasUpgradeRan(String upgradeClass) throws SQLException{
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {            
            conn = InterchangeDataSource.getInstance().getConnection();
            // This is an exact match on the class name. It is true when at least one row exists.
            stmt = conn.prepareStatement("SELECT UPGRADECLASS FROM " + TABLE_NAME + " WHERE UPGRADECLASS = ?");
            stmt.setString(1, upgradeClass);
            results = stmt.executeQuery();
            
            return results.next();
        } finally {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
        }
    }
    
    /**
     * Records the upgrade into the InstalledUpgrades table.
     * 
     * @param upgradeClass The fully-qualified name of the upgrade class
     * @param startTime The start time (in milliseconds) for when the upgrade class started
     * @param endTime The end time (in milliseconds) for when the upgrade class ended
     * @throws SQLException
     */
    public void installUpgrade(String upgradeClass, long startTime, long endTime) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {                       
            conn = InterchangeDataSource.getInstance().getConnection();
            // A second insert for the same upgradeClass breaks the primary key and throws
            // SQLException before the commit. Nothing is recorded in that case.
            stmt = conn.prepareStatement("INSERT INTO " + TABLE_NAME + " (UpgradeClass, Starttime, Endtime) VALUES (?, ?, ?)");
            stmt.setString(1, upgradeClass);
            stmt.setLong(2, startTime);
            stmt.setLong(3, endTime);
            stmt.executeUpdate();
            conn.commit();
            // This is logged only after the commit has succeeded.
            logger.debug("Added: " + upgradeClass + " to " + TABLE_NAME + " table (Starttime: " + startTime + "; Endtime: " + endTime + ")");
        } finally {
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
        }
    }
}
