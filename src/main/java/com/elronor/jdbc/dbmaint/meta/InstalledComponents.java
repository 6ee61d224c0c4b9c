/*
 * Keeps one row per named component in the InstalledComponents table, recording a timestamp, an
 * install time and version strings, and also manages that table's schema. The constructor runs
 * init, which describes the six-column table and its index in componentTable and resolves the
 * running version into the static vc once per class, exiting the JVM if none is found. install
 * then uses JDBC metadata either to create the table or to add the three version columns to an
 * older one, running each change as a DatabaseTaskManager task. getVersionInformation, persist and
 * delete read, write and remove a single row by component name over the shared connection, and
 * persist picks insert or update by reading the row first. ComponentInformation carries one row
 * and decides from timestamps whether an upgrade is due.
 */
package com.elronor.jdbc.dbmaint.meta;

import com.dalrolia.util.StringUtil;
import com.dalrolia.util.persistence.DataStoreConfiguration;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultIndexMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTask;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.JdbcStatementExecutor;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.util.TuningParameters;
import com.elronor.util.VersionComparator;
import com.elronor.util.VersionInformation;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * This class is used to track the current installed version of all major components that can 
 * be upgraded at runtime.  
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "There is a configuration problem. We want to exit and don't want the node restarted.")
public class InstalledComponents
{
	private static final Logger logger = Logger.getLogger(InstalledComponents.class);

	// InstalledComponents table
	public static final String TABLE_NAME = "InstalledComponents";
	/**
	 * These names serve three purposes: column names in the table metadata, identifiers in the SQL
	 * below, and result-set labels read back in getVersionInformation. Renaming one changes all
	 * three at once.
	 */
	private static final String COMPONENT = "Component";
	private static final String TIMESTAMP = "Timestamp";
	private static final String DATE_INSTALLED = "DateInstalled";
	private static final String CURRENT_VERSION = "CurrentVersion";
	private static final String PREVIOUS_VERSION = "PreviousVersion";
	private static final String UPDATED = "Updated";

	// SQL
	private static final String WHERE_CLAUSE = 
		"WHERE " + COMPONENT + " = ?";
	/**
	 * Reads every column, but getVersionInformation fetches each value by column name, so the
	 * table's column order does not matter.
	 */
	private static final String SELECT_STMT =
		"SELECT * FROM " + TABLE_NAME + " " + WHERE_CLAUSE;
	/**
	 * The placeholder order is component, timestamp, install date, current version, previous
	 * version, updated. This matches indices 1 to 6 set by the insert branch of persist.
	 */
	private static final String INSERT_STMT =
		"INSERT INTO " + TABLE_NAME +
		" (" + COMPONENT + ", " +
		              TIMESTAMP + ", " +
		              DATE_INSTALLED + ", " +
		              CURRENT_VERSION + ", " +
		              PREVIOUS_VERSION + ", " +
					  UPDATED + ")" +
		" VALUES(?, ?, ?, ?, ?, ?)";
	/**
	 * The five SET values take indices 1 to 5, and the WHERE component value is index 6, matching
	 * the update branch of persist.
	 */
	private static final String UPDATE_STMT =
		"UPDATE " + TABLE_NAME + 
		" SET " + TIMESTAMP + " = ?, " +
		          DATE_INSTALLED + " = ?, " +
		          CURRENT_VERSION + " = ?, " +
		          PREVIOUS_VERSION + " = ?, " +
		          UPDATED + " = ?" +
		" " + WHERE_CLAUSE;
	private static final String DELETE_STMT =
		"DELETE FROM " + TABLE_NAME + " " + WHERE_CLAUSE;

	/**
	 * Shared by every instance. It is set by the first init that finds a version resource, and
	 * getVersion returns it.
	 */
	private static VersionComparator vc = null;
	
	// Default for the version columns when they are added to an existing table.
	private static VersionComparator baseVC = new VersionComparator("5.0.2.0.0.588");
	
	/**
	 * Every statement and metadata call in this class goes through this connection. No method here
	 * closes it.
	 */
	private Connection connection;
    /**
     * Built by init and read by install. install also changes the default values on its version
     * columns, and those changes stay on this instance.
     */
    private DefaultTableMetaData componentTable;
    
    /**
     * Because init runs here, constructing an instance can end the JVM when no version resource is
     * available.
     */
    public InstalledComponents(Connection connection) throws SQLException
    {
    	this.connection = connection;
    	init();
    }
    
    /**
     * A new table description is built on each call. Only the version lookup is skipped once the
     * static vc is set.
     */
    protected void init() throws SQLException
    {
    	DatabaseMetaData dbmd = new DefaultDatabaseMetaData();
    	componentTable = new DefaultTableMetaData(dbmd, TABLE_NAME);

    	if(vc == null) 
    	{
			// This local variable shadows the static field. That is why the assignment below
			// qualifies the field with the class name.
			VersionComparator vc = VersionInformation.getMyVersion();

			if (null != vc)
			{
				if(logger.isDebugEnabled())
					logger.debug("Running with version resource of " + vc.toFullString());
				InstalledComponents.vc = vc;
			}
			else
			{
				// This call does not return, so the column defaults below only ever read a
				// non-null vc.
				generateHelpfulErrorMsgAndExitNode();
			}
    	}
    	
    	// The component name is the primary key: a non-null VARCHAR(255), with one row per
    	// component.
    	DefaultColumnMetaData column = new DefaultColumnMetaData(componentTable, COMPONENT);
		column.setPrimaryKey(true);
		column.setJdbcType(JdbcType.VARCHAR);
		column.setSize(255);
		column.setDecimals(0);
		column.setNullable(false);
		componentTable.addColumn(column);

		column = new DefaultColumnMetaData(componentTable, TIMESTAMP);
		column.setJdbcType(JdbcType.BIGINT);
		column.setSize(20);
		column.setDecimals(0);
		column.setNullable(false);
		componentTable.addColumn(column);

		// Holds epoch milliseconds. persist writes the current time here, and
		// getVersionInformation turns it back into a Date.
		column = new DefaultColumnMetaData(componentTable, DATE_INSTALLED);
		column.setJdbcType(JdbcType.BIGINT);
		column.setSize(19);
		column.setDecimals(0);
		column.setNullable(false);
		componentTable.addColumn(column);

		column = new DefaultColumnMetaData(componentTable, CURRENT_VERSION);
		column.setJdbcType(JdbcType.VARCHAR);
		column.setSize(32);
		column.setDecimals(0);
		column.setNullable(false);
		// A new table defaults both version columns to the running version, quoted as an SQL
		// string literal. install swaps in baseVC when it adds these columns to an existing table.
		column.setDefaultValue(GIDBUtil.quote(vc.toString()));
		componentTable.addColumn(column);

		column = new DefaultColumnMetaData(componentTable, PREVIOUS_VERSION);
		column.setJdbcType(JdbcType.VARCHAR);
		column.setSize(32);
		column.setDecimals(0);
		column.setNullable(false);
		column.setDefaultValue(GIDBUtil.quote(vc.toString()));
		componentTable.addColumn(column);

		column = new DefaultColumnMetaData(componentTable, UPDATED);
		column.setJdbcType(JdbcType.SMALLINT);
		column.setSize(5);
		column.setDecimals(0);
		column.setNullable(false);
		// A freshly created table defaults Updated to 1. install uses (0) when it adds the column
		// to an existing table.
		column.setDefaultValue("(1)");
		componentTable.addColumn(column);

		IndexMetaData index = new DefaultIndexMetaData(componentTable, "IX_COMPONENTS");
		index.addColumn(componentTable.getColumn(COMPONENT));
		componentTable.addIndex(index);
    }

	/**
	 * Logs a fatal message with a stack trace, then one line per URL from this class's loader,
	 * then ends the JVM. If getClassLoader returns null, the system class loader is used instead.
	 */
	private void generateHelpfulErrorMsgAndExitNode() {
		logger.fatal("Unable to locate a version.properties resource for upgrade processing!", new Exception());
		StringBuilder classpath = new StringBuilder();

		ClassLoader applicationClassLoader = this.getClass().getClassLoader();
		if (applicationClassLoader == null)
			applicationClassLoader = ClassLoader.getSystemClassLoader();

		URL[] urls = ((URLClassLoader)applicationClassLoader).getURLs();

		for(int i=0; i < urls.length; i++)
		{
			classpath.append(urls[i].getFile()).append("\r\n");
		}
		logger.fatal("The current classpath is: \r\n" + classpath.toString());
		System.exit(0);
	}
    
    /**
     * Returns true only when the table was created here. If the table already existed, it returns
     * false whether or not columns were added.
     */
    public boolean install(DatabaseTaskManager mgr) throws SQLException
    {
		if(logger.isDebugEnabled())
            logger.debug("Entered");

		boolean installed = false;
        java.sql.DatabaseMetaData dbmd = connection.getMetaData();
        String catalog = connection.getCatalog();
        // The table name is uppercased on every platform. The schema and the probe column are
        // uppercased only on the three platforms named below.
        String tableName = componentTable.getName().toUpperCase();
        DatabasePlatform platform = DatabasePlatform.getDatabasePlatform(connection);
        String schemaName = null;
        String upgradeColumnName = UPDATED;
        
        //we need to uppercase these values the way Oracle and DB2 like them
        if((platform.getName().equals("Oracle"))||(platform.getName().equals("DB2"))||(platform.getName().equals("Apache Derby")))
        {
        	// Schema precedence: a non-blank datamover.Db.Schema wins, then any non-null
        	// dataStore.AuthenticationOveride, then the configured user name. Note that an empty
        	// override still counts, because only null is skipped there. On other platforms the
        	// schema stays null, so getTables does not narrow by schema.
        	if(!StringUtil.isNullEmptyOrBlank(System.getProperty("datamover.Db.Schema")))
        		schemaName = System.getProperty("datamover.Db.Schema").toUpperCase();
        	else if(System.getProperty("dataStore.AuthenticationOveride")!=null)
        		schemaName = System.getProperty("dataStore.AuthenticationOveride").toUpperCase();
        	else
        		schemaName = new DataStoreConfiguration().getAuthentication().getUserName().toUpperCase();
        	
        	upgradeColumnName = upgradeColumnName.toUpperCase();
        }

        ResultSet rsTables = null;
        ResultSet rsColumns = null;
        
		try
		{
			// Only objects of type TABLE are matched, so a view with this name does not count as
			// the table existing.
			rsTables = dbmd.getTables(catalog, schemaName, tableName, new String[]{"TABLE"});

			if(rsTables.next())
			{	
				// Verify table has the upgrade columns by checking for one of them.
				rsColumns = dbmd.getColumns(catalog, schemaName, tableName, upgradeColumnName);
	        	
	        	// The three version columns are added together, so the presence of Updated is
	        	// taken to mean all three exist. A table with Updated but lacking one of the
	        	// others gets nothing added.
	        	if(!rsColumns.next())
	        	{
		        	if(logger.isDebugEnabled())
		                logger.debug("Components table being extended, attempting to add upgrade manager columns.");
		
		        	// Each column is registered as a task, run at once over this connection, and
		        	// then removed so the manager's task list does not keep it.
		        	DefaultColumnMetaData column = (DefaultColumnMetaData)componentTable.getColumn(CURRENT_VERSION);
		        	// The added column defaults to the fixed baseVC rather than the running
		        	// version.
		        	column.setDefaultValue(GIDBUtil.quote(baseVC.toString()));
		        	DatabaseTask task = mgr.addCreateColumnTask(column);
		        	task.execute(new JdbcStatementExecutor(connection));
		        	mgr.removeTask(task);
		        	
		        	column = (DefaultColumnMetaData)componentTable.getColumn(PREVIOUS_VERSION);
		        	column.setDefaultValue(GIDBUtil.quote(baseVC.toString()));
		        	task = mgr.addCreateColumnTask(column);
		        	task.execute(new JdbcStatementExecutor(connection));
		        	mgr.removeTask(task);
		
					column = (DefaultColumnMetaData)componentTable.getColumn(UPDATED);
					column.setDefaultValue("(0)");
					task = mgr.addCreateColumnTask(column);
					task.execute(new JdbcStatementExecutor(connection));
					mgr.removeTask(task);
	        		
		        	if(logger.isDebugEnabled())
		                logger.debug("Components table updated for version information.");
	        	}
	        	else
	        	{
		        	if(logger.isDebugEnabled())
		                logger.debug("Components table already updated for version information.");
	        	}
			}
			else
			{
		         if(logger.isDebugEnabled())
	                logger.debug("Components table does not exist, attempting to add.");

	            // For a missing table, the full description built in init is created through one
	            // task, using the defaults set there.
	            DatabaseTask task = mgr.addCreateTableTask(componentTable);
		        task.execute(new JdbcStatementExecutor(connection));
		        mgr.removeTask(task);
				installed = true;

				if(logger.isDebugEnabled())
		            logger.debug("Components table added.");
			}
		}
		finally
        {
            GIDBUtil.close(rsColumns);
            GIDBUtil.close(rsTables);
        }

		if(logger.isDebugEnabled())
            logger.debug("Exit");

		return(installed);
    }
    
    public VersionComparator getVersion()
    {
    	return(vc);
    }
    
    /**
     * Returns null when no row matches. Any SQLException is logged, held until the result set and
     * statement are closed, and then rethrown.
     */
    public ComponentInformation getVersionInformation(String component) throws SQLException
    {
    	if(logger.isDebugEnabled())
    		logger.debug("Entered, component="+ component +".");

		PreparedStatement ps = null;
		ResultSet rs = null;
		SQLException ex = null;
		ComponentInformation ci = null;
    	
        try
        {
			ps = connection.prepareStatement(SELECT_STMT);
			ps.setString(1, component); 
	        
	        rs = ps.executeQuery();
	        
	        if(rs.next())
	        {
	        	if(logger.isDebugEnabled())
	        		logger.debug("Found, component="+ component +".");

	        	ci = new ComponentInformation(component);
	        	ci.setTimestamp(rs.getLong(TIMESTAMP));
	        	ci.setDateInstalled(new Date(rs.getLong(DATE_INSTALLED)));
	        	ci.setCurrentVersion(rs.getString(CURRENT_VERSION));
	        	ci.setPreviousVersion(rs.getString(PREVIOUS_VERSION));
				// Updated is a SMALLINT read as a boolean, so 0 reads as false and 1 as true.
				ci.setUpdated(rs.getBoolean(UPDATED));
	        }
        }
		catch(SQLException e)
		{
			logger.error("Unexpected SQLException.", e);
			ex = e;
		}
		finally
		{
			GIDBUtil.close(rs);
			GIDBUtil.close(ps);
		}

		if (ex != null) 
		{
			throw ex;
		}	
		
		if(logger.isDebugEnabled())
			logger.debug("Exit");

		return(ci);
    }
    
    /**
     * Decides between insert and update by calling getVersionInformation first. Both branches set
     * DateInstalled to the current time. Returns true when at least one row was affected.
     */
    public boolean persist(ComponentInformation ci) throws SQLException
    {
    	if(logger.isDebugEnabled())
    		logger.debug("Entered, component="+ ci.getComponentName() +".");

		PreparedStatement ps = null;
		SQLException ex = null;
		boolean success = false;

		boolean insert = (getVersionInformation(ci.getComponentName()) == null);
		
        try
        {
        	//we always want the UTC time when inserting values into the DB.
    		long now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        	
        	if(insert)
    		{
    			if(logger.isDebugEnabled())
    				logger.debug("Inserting new row.");

    			ps = connection.prepareStatement(INSERT_STMT); 
	        	ps.setString(1, ci.getComponentName());
	        	ps.setLong(2, ci.getTimestamp());
	        	ps.setLong(3, now);
				// Null version strings are replaced by the running version on insert. Updated is
				// always written as true, whatever ci holds.
				ps.setString(4, ci.getCurrentVersion() != null ? ci.getCurrentVersion() : vc.toString());
				ps.setString(5, ci.getPreviousVersion() != null ? ci.getPreviousVersion() : vc.toString());
				ps.setBoolean(6, true);
				success = ps.executeUpdate() > 0;
    		}
    		else
    		{
				if(logger.isDebugEnabled())
					logger.debug("Updating existing row.");

    			// The update path writes ci's values as they are, including null versions and its
    			// updated flag.
    			ps = connection.prepareStatement(UPDATE_STMT); 
	        	ps.setLong(1, ci.getTimestamp());
	        	ps.setLong(2, now);
	        	ps.setString(3, ci.getCurrentVersion());
	        	ps.setString(4, ci.getPreviousVersion());
				ps.setBoolean(5, ci.getUpdated());
	        	ps.setString(6, ci.getComponentName());
	        	success = ps.executeUpdate() > 0;
    		}
        }
		catch(SQLException e)
		{
			logger.error("Unexpected SQLException.", e);
			ex = e;
		}
		finally
		{
	    	if(ps!=null)
			{
	            ps.close();
			}
		}

		if (ex != null) 
		{
			throw ex;
		}

		if(logger.isDebugEnabled())
	        logger.debug("Exit");

		return(success);
    }

	/**
	 * Returns false when no row exists for the component. Errors are handled like
	 * getVersionInformation: logged, held, then rethrown after the statement closes.
	 */
	public boolean delete(String component) throws SQLException
	{
		if(logger.isDebugEnabled())
			logger.debug("Entered, component="+ component +".");

		PreparedStatement ps = null;
		SQLException ex = null;
		boolean success = false;

		try
		{
			ps = connection.prepareStatement(DELETE_STMT);
			ps.setString(1, component);
			success = ps.executeUpdate() > 0;
		}
		catch(SQLException e)
		{
			logger.error("Unexpected SQLException.", e);
			ex = e;
		}
		finally
		{
			GIDBUtil.close(ps);
		}

		if (ex != null)
		{
			throw ex;
		}

		if(logger.isDebugEnabled())
			logger.debug("Exit, success="+ success +".");

		return(success);
	}

	/**
	 * Uses the same table name and schema resolution as install. It only reports whether the table
	 * is there, not whether it has the version columns.
	 */
	public boolean exists() throws SQLException
	{
		java.sql.DatabaseMetaData dbmd = connection.getMetaData();
		String catalog = connection.getCatalog();
		String tableName = componentTable.getName().toUpperCase();
		DatabasePlatform platform = DatabasePlatform.getDatabasePlatform(connection);
		String schemaName = null;

		//we need to uppercase these values the way Oracle and DB2 like them
		if((platform.getName().equals("Oracle"))||(platform.getName().equals("DB2"))||(platform.getName().equals("Apache Derby")))
		{
			if(!StringUtil.isNullEmptyOrBlank(System.getProperty("datamover.Db.Schema")))
				schemaName = System.getProperty("datamover.Db.Schema").toUpperCase();
			else if(System.getProperty("dataStore.AuthenticationOveride")!=null)
				schemaName = System.getProperty("dataStore.AuthenticationOveride").toUpperCase();
			else
				schemaName = new DataStoreConfiguration().getAuthentication().getUserName().toUpperCase();
		}

		ResultSet rsTables = dbmd.getTables(catalog, schemaName, tableName, new String[]{"TABLE"});

		try
		{
			return rsTables.next();
		}
		finally
		{
			GIDBUtil.close(rsTables);
		}
	}

	/**
	 * Holds one row of the table. getVersionInformation fills it from a result set, and callers
	 * may build one themselves for persist. Unset fields stay 0, null or false.
	 */
	public static class ComponentInformation
	{
		private String componentName;
		private long timestamp;
		private Date dateInstalled;
		private String currentVersion;
		private String previousVersion;
		private boolean updated;
		
		public ComponentInformation(String componentName)
		{
			this.componentName = componentName;
		}
		
		public String getComponentName()
		{
			return(componentName);
		}
		
		public long getTimestamp()
		{
			return(timestamp);
		}
		
		public void setTimestamp(long timestamp)
		{
			this.timestamp = timestamp;
		}

		public boolean getUpdated()
		{
			return(updated);
		}

		public void setUpdated(boolean updated)
		{
			this.updated = updated;
		}
		
		public Date getDateInstalled()
		{
			// Returns a copy, so changing the returned Date leaves the stored one untouched.
			return((Date)dateInstalled.clone());
		}
		
		/**
		 * Package-private, so only code in this package sets the install date.
		 */
		void setDateInstalled(Date dateInstalled)
		{
			this.dateInstalled = dateInstalled;
		}
		
		/**
		 * Gets the current schema version in the database.
		 * @return The current schema version in the database
		 */
		public String getCurrentVersion()
		{
			return(this.currentVersion);
		}

		/**
		 * Sets the current schema version in the database.
		 * @param version - The current schema version in the database
		 */
		public void setCurrentVersion(String version)
		{
			this.currentVersion = version;
			// Logging a new Exception records the caller's stack trace for each version change.
			if (logger.isDebugEnabled())
				logger.debug("setCurrentVersion called. Updating to version: " + version, new Exception());
		}

		public String getPreviousVersion()
		{
			return(previousVersion);
		}

		public void setPreviousVersion(String version)
		{
			this.previousVersion = version;
		}
		
		/**
		 * Checks to see if you should upgrade a component.  
		 * 
		 * @param newTimestamp the timestamp of the version you want to upgrade to.
		 * @return true if the currently recorded timestamp is less than the passed in value or the passed in 
		 * value is negative, false otherwise. A downgrade exits the process when schema.ExitOnOutOfSync is set.
		 */
		public boolean isUpdateNeeded(long newTimestamp)
		{
			// Example with a stored timestamp of 100: new 200 returns true, new 100 returns false,
			// new -1 returns true, and new 50 takes the downgrade path.
			if(logger.isDebugEnabled())
				logger.debug("Component '" + componentName + 
					"' current timestamp = " + getTimestamp() + " new timestamp = " + newTimestamp + ".");
			
			if(newTimestamp < 0)
			{
				logger.warn("Version timestamp information missing for component '" + componentName + "' so assuming not up to date.");
				return(true);
			}
			
			if(getTimestamp() < newTimestamp)
			{
				// Upgrade.
				if(logger.isDebugEnabled())
					logger.debug("Current timestamp for component '" + componentName + "' is not up to date.");
				return(true);
			}
			else if (getTimestamp() > newTimestamp)
			{
				// Don't downgrade.
				boolean shouldExit = TuningParameters.getInstance().getBoolean("schema.ExitOnOutOfSync", true);
				String errorMessage = "Cannot downgrade schema. Current timestamp for component '" +
						componentName + "' in DB is greater than the version being loaded from disk. Current timestamp=" + getTimestamp() +
						" New timestamp=" + newTimestamp + " DB version=" + previousVersion + " Product version=" + currentVersion;
				if (shouldExit)
				{
					logger.fatal(errorMessage);
					System.exit(0);
				}
				else
				{
					logger.error(errorMessage);
				}
				
				// Reached only when exiting is turned off. The downgrade is logged as an error and
				// no upgrade is reported.
				return false;
			}
			else
			{
				if(logger.isDebugEnabled())
					logger.debug("Current timestamp  for component '" + componentName + "' is up to date.");
				return(false);
			}
		}
	}
}
