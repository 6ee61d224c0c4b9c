package com.elronor.jdbc.dbmaint.meta;

import com.dalrolia.util.StringUtil;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.DefaultDatabaseTaskManager;
import com.elronor.util.file.FileRegistry;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The database platform class is responsible for managing the various
 * platform specific information for a specific database.  A log, as wellas
 * the various task manager instances for the database platform are accessed
 * by the DatabasePlatform object.
 */
public class DatabasePlatform
{

	/**
	 * These are matched exactly against the JDBC product name and against the name attribute of
	 * each Platform in dbplatforms.xml.
	 */
	public static final String	PLATFORM_ORACLE		= "Oracle";			//$NON-NLS-1$
	public static final String	PLATFORM_QDB2_NT		= "QDB2/NT";		//$NON-NLS-1$
	public static final String	PLATFORM_DB2			= "DB2";			//$NON-NLS-1$
	public static final String	PLATFORM_MS_SQL_SERVER	= "Microsoft SQL Server";	//$NON-NLS-1$
	public static final String	PLATFORM_DERBY			= "Apache Derby";	//$NON-NLS-1$
	public static final String	PLATFORM_MYSQL			= "MySQL";			//$NON-NLS-1$

	private static Logger                           logger =
		Logger.getLogger(DatabasePlatform.class);

	/**
	 * Hashtable containing cached instances of the database platform objects.
	 */
	private static Hashtable<String, DatabasePlatform>	dataPlatformCache;

	/**
	 * The name of the database platform object.
	 */
	private String												name;


	/**
	 * Major version of the database platform.
	 */
	private int												majorVersion;

	/**
	 * Minor version of the database platform.
	 */
	private int												minorVersion;

	/**
	 * The name of the database task manager class.
	 */
	private String											taskMgrClassName;

	/**
	 * The data type map used by this platform
	 */
	private transient DataTypeMap							dataTypeMap;

	/**
	 * The ID which specifies which data type map this platform uses
	 */
	private String											dataTypeMapId;

	/**
	 * Returns an instance of the database platform object based on the
	 * JDBC Connection instance provided.  The DatabasePlatform instance will be
	 * identified using the name provided by the {@link java.sql.DatabaseMetaData}
	 * object for the JDBC Connection.
	 *
	 * @param connection the connection to the database.
	 * @return the DatabasePlatform instansce.
	 */
	public static DatabasePlatform getDatabasePlatform(Connection connection)
		throws SQLException
	{
		java.sql.DatabaseMetaData dbmd;
		String readPlatformName;
		String platformName;
		DatabasePlatform platform;

		logger.debug("Entered."); //$NON-NLS-1$

		dbmd = connection.getMetaData();

		readPlatformName = dbmd.getDatabaseProductName();
		platformName = readPlatformName;

		// Any product name containing "DB2" maps to the DB2 entry. "QDB2/NT" therefore
		// resolves to "DB2", not to PLATFORM_QDB2_NT.
		if(readPlatformName.contains(PLATFORM_DB2)) {
			platformName = PLATFORM_DB2;
		}

		platform = getDatabasePlatform(platformName);

		// With no configured entry, the platform is built from the driver metadata. It uses
		// the default task manager and data type map, and its name is the raw product name.
		if(platform == null) {
			logger.error("Configured platform not found for name = '" //$NON-NLS-1$
						 + platformName + "' (from '" + readPlatformName //$NON-NLS-1$
						 + "') returning default."); //$NON-NLS-1$

			platform = new DatabasePlatform(dbmd);
		}

		// The versions are written onto the cached instance from dbplatforms.xml, so the
		// values come from the latest connection.
		platform.majorVersion = dbmd.getDatabaseMajorVersion();
		platform.minorVersion = dbmd.getDatabaseMinorVersion();

		logger.debug("Exit."); //$NON-NLS-1$
		return platform;
	}


	/**
	 * Returns a DatabasePlatform instance that has been configured in the
	 * dbplatforms.xml file.
	 *
	 * @param platformName the name of the platform.
	 * @return a DatabasePlatform instance that has been configured in the
	 * dbplatforms.xml file.
	 */
	public static synchronized DatabasePlatform getDatabasePlatform(String platformName)
	{
		// dbplatforms.xml is read on the first call only. It loads the data type maps and the
		// platforms together.
		logger.debug("Entered."); //$NON-NLS-1$

		// check to see if cache has been created yet
		if(dataPlatformCache == null) {
			// not created, so lets create it and analyse the dbplatforms.xml
			// document.
			FileRegistry   fileRegistry = FileRegistry.getInstance();
			InputStream    is;

			is = fileRegistry.getFileAsStream("dbplatforms.xml"); //$NON-NLS-1$
			parse(is);
		}

		// Now attempt to return the DatabasePlatform instance from the cache.
		logger.debug("Obtaining database platform for name = '" + platformName //$NON-NLS-1$
					 + "'."); //$NON-NLS-1$

		// The lookup is exact and case-sensitive. An unknown name returns null.
		DatabasePlatform pnf = dataPlatformCache
			.get(platformName);
		logger.debug("Exit."); //$NON-NLS-1$
		return pnf;
	}


	/**
	 * Returns if the provided connection is connected to a DB2 database.
	 * @param connection the jdbc connection
	 * @return true if the connection is to a DB2 database
	 * @throws SQLException if any db exception occurs while accessing a platform value
	 * @throws IllegalArgumentExcpetion if the provided connection is null.
	 */
	public static boolean isDB2(Connection connection)
		throws SQLException
	{
		// The is* checks compare against the resolved platform name. A fallback platform carries
		// the raw product name, so it may match none of them.
		if(connection == null) {
			throw new IllegalArgumentException("Connection cannot be null");
		}

		String name = DatabasePlatform.getDatabasePlatform(connection).getName();

		return PLATFORM_DB2.equals(name);
	}


	/**
	 * Returns if the provided connection is connected to a Derby database.
	 * @param connection the jdbc connection
	 * @return true if the connection is to a Derby database
	 * @throws SQLException if any db exception occurs while accessing a platform value
	 * @throws IllegalArgumentExcpetion if the provided connection is null.
	 */
	public static boolean isDerby(Connection connection)
		throws SQLException
	{
		if(connection == null) {
			throw new IllegalArgumentException("Connection cannot be null");
		}

		String name = DatabasePlatform.getDatabasePlatform(connection).getName();

		return PLATFORM_DERBY.equals(name);
	}


	/**
	 * Returns if the provided connection is connected to a Oracle database.
	 * @param connection the jdbc connection
	 * @return true if the connection is to a Oracle database
	 * @throws SQLException if any db exception occurs while accessing a platform value
	 * @throws IllegalArgumentExcpetion if the provided connection is null.
	 */
	public static boolean isOracle(Connection connection)
		throws SQLException
	{
		if(connection == null) {
			throw new IllegalArgumentException("Connection cannot be null");
		}

		String name = DatabasePlatform.getDatabasePlatform(connection).getName();

		return PLATFORM_ORACLE.equals(name);
	}


	/**
	 * Returns if the provided connection is connected to a MS SQL Server database.
	 * @param connection the jdbc connection
	 * @return true if the connection is to a MS SQL Server database
	 * @throws SQLException if any db exception occurs while accessing a platform value
	 * @throws IllegalArgumentExcpetion if the provided connection is null.
	 */
	public static boolean isSqlServer(Connection connection)
		throws SQLException
	{
		if(connection == null) {
			throw new IllegalArgumentException("Connection cannot be null");
		}

		String name = DatabasePlatform.getDatabasePlatform(connection).getName();

		return PLATFORM_MS_SQL_SERVER.equals(name);
	}


	/**
	 * Returns if the provided connection is connected to a MySQL server.
	 * @param connection the jdbc connection
	 * @return true if the connection is to a MySQL database
	 * @throws SQLException if any db exception occurs while accessing a platform value
	 * @throws IllegalArgumentExcpetion if the provided connection is null.
	 */
	public static boolean isMySQL(Connection connection)
		throws SQLException
	{
		if(connection == null) {
			throw new IllegalArgumentException("Connection cannot be null");
		}

		String name = DatabasePlatform.getDatabasePlatform(connection).getName();

		return PLATFORM_MYSQL.equals(name);
	}


	/**
	 * Private Constructor
	 *
	 * @param element the xml element of the dbplatforms.xml file that relates to this
	 * database platform.
	 */
	private DatabasePlatform(Element element)
	{
		logger.debug("Entered."); //$NON-NLS-1$

		// DOM getAttribute returns an empty string for a missing attribute, so the blank check
		// below also covers an absent taskmanager_class.
		this.name = element.getAttribute("name"); //$NON-NLS-1$
		this.taskMgrClassName = element.getAttribute("taskmanager_class"); //$NON-NLS-1$

		if(StringUtil.isNullEmptyOrBlank(taskMgrClassName)) {
			taskMgrClassName = DefaultDatabaseTaskManager.class.getName();
		}

		this.dataTypeMapId = element.getAttribute("data_type_ref");

		// parse() has already loaded the type maps at this point, so this lookup does not read the
		// file again. An unknown or empty data_type_ref falls back to the default map.
		dataTypeMap = DynamicDataTypeMap.getDynamicDataTypeMap(dataTypeMapId);

		if(dataTypeMap == null) {
			dataTypeMap = new DefaultDataTypeMap();
		}
	}

	/**
	 * Constructor that builds a default database platform using the {@link java.sql.DatabaseMetaData}
	 * objects values.
	 *
	 * @param dbmd the database meta data from the jdbc connection.
	 */
	private DatabasePlatform(java.sql.DatabaseMetaData dbmd)
		throws SQLException
	{
		// dataTypeMapId stays null for a platform built this way.
		name = dbmd.getDatabaseProductName();
		majorVersion = dbmd.getDatabaseMajorVersion();
		minorVersion = dbmd.getDatabaseMinorVersion();
		taskMgrClassName = DefaultDatabaseTaskManager.class.getName();

		dataTypeMap = new DefaultDataTypeMap();
	}


	public String getName()
	{
		return name;
	}


	public int getMajorVersion()
	{
		return majorVersion;
	}


	public int getMinorVersion()
	{
		return minorVersion;
	}


	/**
	 * Gets a platform specific database task manager.
	 *
	 * @return a platform specific database task manager.
	 */
	public DatabaseTaskManager getTaskManager()
	{
		logger.debug("Attempting to return database task manager for " + name); //$NON-NLS-1$

		// A new task manager is created on every call. A constructor taking the DataTypeMap is
		// preferred, and a no-arg constructor is the fallback.
		try {
			Class clazz = Class.forName(taskMgrClassName);
			Class[] params = { DataTypeMap.class };
			Object[] args = { dataTypeMap };

			Constructor method = clazz.getConstructor(params);

			return (DatabaseTaskManager)method.newInstance(args);

		} catch(NoSuchMethodException e) {
			// task manager does not support constructor with DataTypeMap
			// argument, try using no arg constructor
			logger.debug("Could not find constructor which accepts a DataTypeMap argument for " + taskMgrClassName + ", using default constructor");

			try {
				// The no-arg path drops the platform's data type map.
				return (DatabaseTaskManager)Class.forName(taskMgrClassName).newInstance();
			} catch(Exception ex) {
				logger.error("Unexpected exception", ex); //$NON-NLS-1$
				throw new RuntimeException(ex);
			}
		} catch(Exception e) {
			logger.error("Unexpected exception", e); //$NON-NLS-1$
			throw new RuntimeException(e);
		}
	}


	public DataTypeMap getDataTypeMap()
	{
		return dataTypeMap;
	}


	public String getDataTypeMapId()
	{
		return dataTypeMapId;
	}


	/**
	 * Parses the input stream corresponding to the dbplatofmrs.xml file.  This is
	 * responsible for loading the data type maps and, then, the database platforms
	 *
	 * @param stream an InputStream corresponding to the dbplatforims.xml.
	 */
	private static void parse(InputStream stream)
	{
		try {
			Document document = XMLDomDocumentFactory.getInstance().getXmlDocument(stream);

			// Type maps must load before platforms, because the platform constructor looks up its
			// map by id.
			DynamicDataTypeMap.load(document);

			DatabasePlatform dbp;

			// A later Platform element with the same name replaces an earlier one.
			dataPlatformCache = new Hashtable<String, DatabasePlatform>();
			NodeList nl = document.getElementsByTagName("Platform"); //$NON-NLS-1$

			for(int i = 0; i < nl.getLength(); i++) {
				dbp = new DatabasePlatform((Element)nl.item(i));
				dataPlatformCache.put(dbp.name, dbp);
			}
		} catch(Exception e) {
			logger.error("Unexpected error parsing.", e); //$NON-NLS-1$
			throw new RuntimeException(e);
		}
	}
}
