/*
 * Runs a database export or import from a Properties file. main loads the file from a path or the
 * classpath, or opens DataMoverUI when a "UI" argument is given. moveData validates the settings
 * first, then opens one JDBC connection from a per-type driver class and URL template. It hands
 * that connection to DatabaseExporter or DatabaseImporter together with the working directory and
 * System.out as the progress channel. Each connection is closed on both success and failure, and a
 * Derby import ends with an engine shutdown.
 */
package com.elronor.persistence.util.exporter;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.exporter.ui.DataMoverUI;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A Utility Main Program used to export and import database information
 * 
 * 
 */
public class DataMover {

	private static final Logger logger = Logger.getLogger(DataMover.class);

	/**
	 * Keys of the settings Properties; each is read with settings.get and cast to String, so
	 * values must be Strings, except RESETCLUSTER, which is read with getProperty and defaults to
	 * "false".
	 */
	public static final String WORKINGDIR = "datamover.WorkingDir";

	public static final String OPERATION = "datamover.Operation";

	public static final String RESETCLUSTER = "datamover.ResetCluster";

	public static final String DB_TYPE = "datamover.Db.Type";

	public static final String DB_HOST = "datamover.Db.Host";

	public static final String DB_PORT = "datamover.Db.Port";

	public static final String DB_SCHEMA = "datamover.Db.Schema";

	public static final String DB_DBNAME = "datamover.Db.DatabaseName";

	public static final String DB_USERNAME = "datamover.Db.UserName";

	public static final String DB_PASSWORD = "datamover.Db.Password";

	/**
	 * Type names are compared ignoring case in validateSettings, getConnectionURL and
	 * getJDBCDriverClass, so "oracle" and "ORACLE" both select the Oracle URL and driver.
	 */
	public static final String SYBASE_DB = "Sybase";

	public static final String ORACLE_DB = "Oracle";

	public static final String MSSQLSERVER_DB = "SQLServer";

	public static final String DB2_DB = "DB2";

	public static final String DERBY_DB = "Derby";

	public static final String MYSQL_DB = "MySql";

	private static final String SYBASE_URL = "jdbc:sybase:Tds:{0}:{1}?ServiceName={2}";

	private static final String MSSQLSERVER_URL = "jdbc:jtds:sqlserver://{0}:{1}/{2};SelectMethod=Cursor";

	private static final String ORACLE_URL = "jdbc:oracle:thin:@(description=(address=(host={0})(protocol=tcp)(port={1}))(connect_data=(sid={2})))";

	private static final String DB2_URL = "jdbc:db2://{0}:{1}/{2}";

	/**
	 * Only {2} is used here, so host and port never reach the Derby URL, though validateSettings
	 * still requires both to be non-blank.
	 */
	private static final String DERBY_URL = "jdbc:derby:{2}";

	private static final String MYSQL_URL = "jdbc:mysql://{0}:{1}/{2}?zeroDateTimeBehavior=convertToNull";

	/**
	 * Driver class names loaded by Class.forName in getConnection; they must be on the classpath
	 * at run time.
	 */
	private static final String SYBASE_DRIVER = "com.elronor.jdbc.drivers.sybase.SybaseDriver";

	private static final String MSSQLSERVER_DRIVER = "net.sourceforge.jtds.jdbc.Driver";

	private static final String ORACLE_DRIVER = "oracle.jdbc.OracleDriver";

	private static final String DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver";

	private static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

	private static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";

	/**
	 * The URL names no database, so connecting to it shuts down the whole embedded Derby engine.
	 */
	private static final String DERBY_SHUTDOWN_URL = "jdbc:derby:;shutdown=true";

	/**
	 * May be null when passed to the constructor; validateSettings rejects that before any other
	 * step.
	 */
	Properties settings;

	/**
	 * Creates a new DataMover
	 * 
	 * @param settings
	 *            The Properties used to run this program
	 */
	public DataMover(Properties settings) {
		this.settings = settings;

	}

	/**
	 * Main Process. Taking into the information passed into this class, the
	 * database information specified will be exported or imported based on the
	 * input.
	 * 
	 * @throws DataMoverException
	 */
	public void moveData() throws DataMoverException {
		// Validate Settings
		if (logger.isInfoEnabled()) {
			logger.info("Validating Properties");
		}
		// Validation runs before the registry and any connection, so bad settings throw without
		// opening a database.
		validateSettings();
		Connection sourceDatabaseConnection = null;
		Connection targetDatabaseConnection = null;
		// Load the File Registry
		try {
			// A registry initialization failure is ignored and the export or import still runs.
			FileRegistry.getInstance().initialize(
					FileRegistry.DEFAULT_FILE_REGISTRY, false);
		} catch (FileRegistry.InitializationException ie) {
			// Continue
		}
		try {
			// validateSettings has already limited operation to "export" or "import" ignoring
			// case, so exactly one of the two branches below runs.
			String operation = (String) settings.get(OPERATION);
			if (operation.equalsIgnoreCase("export")) {
				sourceDatabaseConnection = getConnection((String) settings
						.get(DB_TYPE), (String) settings.get(DB_SCHEMA),
						(String) settings.get(DB_DBNAME), (String) settings
								.get(DB_HOST), (String) settings.get(DB_PORT),
						(String) settings.get(DB_USERNAME), (String) settings
								.get(DB_PASSWORD));
				DatabaseExporter de = new DatabaseExporter();
				de.exportDatabase(sourceDatabaseConnection, (String) settings
						.get(WORKINGDIR), System.out);
				// The read transaction is ended (Derby refuses to close a connection in one), and
				// the connection is closed and set to null so the finally block does not close it
				// a second time.
				GIDBUtil.rollback(sourceDatabaseConnection);
				GIDBUtil.close(sourceDatabaseConnection);
				sourceDatabaseConnection = null;
			}
			if (operation.equalsIgnoreCase("import")) {
				targetDatabaseConnection = getConnection((String) settings
						.get(DB_TYPE), (String) settings.get(DB_SCHEMA),
						(String) settings.get(DB_DBNAME), (String) settings
								.get(DB_HOST), (String) settings.get(DB_PORT),
						(String) settings.get(DB_USERNAME), (String) settings
								.get(DB_PASSWORD));
				// Boolean.valueOf yields true only for "true" in any case; "yes" or "1" both give
				// false.
				boolean resetCluster = Boolean.valueOf(
						settings.getProperty(RESETCLUSTER, "false"))
						.booleanValue();
				DatabaseImporter di = new DatabaseImporter();
				di
						.importDatabase(targetDatabaseConnection, (String) settings
								.get(WORKINGDIR), System.out, resetCluster);
				// Closing and nulling the connection here means the finally block has nothing to
				// close for this branch, and the connection is shut before Derby itself is shut
				// down.
				GIDBUtil.close(targetDatabaseConnection);
				targetDatabaseConnection = null;
				// Only the import branch shuts Derby down; an export leaves the embedded engine
				// running.
				if (((String) settings.get(DB_TYPE))
						.equalsIgnoreCase(DERBY_DB)) {
					shutdownDerbyDatabase();
				}
			}
		} finally {
			// Reached with non-null connections only when the exporter or importer threw before
			// the branch closed its own connection.
			GIDBUtil.close(sourceDatabaseConnection);
			GIDBUtil.close(targetDatabaseConnection);
		}

	}

	/**
	 * Opens the shutdown URL only for its side effect; a returned connection, if any, is closed in
	 * the finally block.
	 */
	private void shutdownDerbyDatabase() {
		Connection connection = null;
		try {
			if (logger.isInfoEnabled()) {
				logger.info("Shutting Down Derby...");
			}
			connection = DriverManager.getConnection(DERBY_SHUTDOWN_URL);
		} catch (SQLException sqle) {
			// An exception is thrown when the database is shutdown. This is
			// normal
			// behavior

		} finally {
			GIDBUtil.close(connection);
		}

	}

	/**
	 * Also public for other callers; moveData relies on validateSettings having kept type within
	 * the six known names and userName non-null.
	 */
	public Connection getConnection(String type, String dbSchema,
			String dbName, String host, String port, String userName,
			String password) throws DataMoverException {
		if (logger.isDebugEnabled()) {
			logger.debug("Begin getConnection");
		}
		// System properties are JVM-wide, so these values stay visible to all code for the rest of
		// the run; a null schema is stored as "" because System.setProperty rejects null values.
		System.setProperty("dataStore.AuthenticationOveride", userName);
		System.setProperty("datamover.Db.Schema",
				dbSchema == null ? "" : dbSchema);
		String jdbcClass = getJDBCDriverClass(type);
		String connectionURL = getConnectionURL(type);
		String url = MessageFormat.format(connectionURL, new Object[] { host,
				port, dbName });
		try {
			// Loading the class lets a driver that registers itself in a static initializer become
			// available to DriverManager.
			Class.forName(jdbcClass);
		} catch (ClassNotFoundException e) {
			throw new DataMoverException(
					"Could not locate database driver class: " + jdbcClass, e);
		}
		Connection connection;
		try {
			connection = DriverManager.getConnection(url, userName, password);
			// With auto-commit off, all work runs in one transaction that the caller must end;
			// moveData rolls back after an export.
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new DataMoverException(
					"Failed to obtain a database Connection for type: " + type
							+ "; " + e, e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("End getConnection");
		}
		return connection;
	}

	/**
	 * Checks run in a fixed order and the first failure throws: settings present, working
	 * directory non-blank and accepted by FileUtil, operation, six database fields non-blank, then
	 * a known type. The schema is optional.
	 */
	private void validateSettings() throws DataMoverException {
		if (logger.isDebugEnabled()) {
			logger.debug("Begin Setting Validation");
		}

		if (settings == null) {
			throw new DataMoverException("Properties File is missing");
		}
		if (StringUtil
				.isNullEmptyOrBlank((String) settings.get(WORKINGDIR))) {
			throw new DataMoverException("Working Directory is not valid");
		}
		try {
			FileUtil.validateDirectory(new File((String) settings
					.get(WORKINGDIR)));
		} catch (IOException ioe) {
			throw new DataMoverException("Invalid Working Directory Specified");
		}
		String operation = (String) settings.get(OPERATION);
		if (StringUtil.isNullEmptyOrBlank(operation)
				|| !(operation.equalsIgnoreCase("export") || operation
						.equalsIgnoreCase("import"))) {
			throw new DataMoverException("Invalid Operation Specified");
		}
		// Validate the Target Database Properties
		if (StringUtil.isNullEmptyOrBlank((String) settings.get(DB_TYPE))
				|| StringUtil.isNullEmptyOrBlank((String) settings.get(DB_HOST))
				|| StringUtil.isNullEmptyOrBlank((String) settings.get(DB_PORT))
				|| StringUtil.isNullEmptyOrBlank((String) settings
						.get(DB_DBNAME))
				|| StringUtil.isNullEmptyOrBlank((String) settings
						.get(DB_USERNAME))
				|| StringUtil.isNullEmptyOrBlank((String) settings
						.get(DB_PASSWORD))) {
			throw new DataMoverException(
					"Source Database information is incomplete");
		} else {
			String sourceDatabaseType = (String) settings.get(DB_TYPE);
			// The type must match one of the six names ignoring case; for example "Postgres"
			// throws Invalid Source Database Type.
			if (StringUtil.isNullEmptyOrBlank(sourceDatabaseType)
					|| !(sourceDatabaseType.equalsIgnoreCase(SYBASE_DB)
							|| sourceDatabaseType.equalsIgnoreCase(ORACLE_DB)
							|| sourceDatabaseType
									.equalsIgnoreCase(MSSQLSERVER_DB)
							|| sourceDatabaseType.equalsIgnoreCase(DB2_DB) || sourceDatabaseType
							.equalsIgnoreCase(MYSQL_DB) || sourceDatabaseType
							.equalsIgnoreCase(DERBY_DB))) {

				throw new DataMoverException("Invalid Source Database Type");
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Completed Setting Validation");
		}
	}

	/**
	 * Return the connection url based on the platform type passed in.
	 * 
	 * @param type
	 *            The type of the platform
	 * @return The URL to connect to the platform.
	 */
	private String getConnectionURL(String type) {
		// An unknown type returns ""; type must be non-null, since equalsIgnoreCase is called on
		// it.
		String url = "";
		if (type.equalsIgnoreCase(SYBASE_DB)) {
			url = SYBASE_URL;
		} else if (type.equalsIgnoreCase(ORACLE_DB)) {
			url = ORACLE_URL;
		} else if (type.equalsIgnoreCase(MSSQLSERVER_DB)) {
			url = MSSQLSERVER_URL;
		} else if (type.equalsIgnoreCase(DB2_DB)) {
			url = DB2_URL;
		} else if (type.equalsIgnoreCase(DERBY_DB)) {
			url = DERBY_URL;
		} else if (type.equalsIgnoreCase(MYSQL_DB)) {
			url = MYSQL_URL;
		}
		return url;
	}

	/**
	 * Return the jdbc driver class based on the platform type passed in.
	 * 
	 * @param type
	 *            The type of the platform
	 * @return The JDBC Driver class to use to connect to the platform.
	 */
	private String getJDBCDriverClass(String type) {
		String driver = "";
		if (type.equalsIgnoreCase(SYBASE_DB)) {
			driver = SYBASE_DRIVER;
		} else if (type.equalsIgnoreCase(ORACLE_DB)) {
			driver = ORACLE_DRIVER;
		} else if (type.equalsIgnoreCase(MSSQLSERVER_DB)) {
			driver = MSSQLSERVER_DRIVER;
		} else if (type.equalsIgnoreCase(DB2_DB)) {
			driver = DB2_DRIVER;
		} else if (type.equalsIgnoreCase(DERBY_DB)) {
			driver = DERBY_DRIVER;
		} else if (type.equalsIgnoreCase(MYSQL_DB)) {
			driver = MYSQL_DRIVER;
		}
		return driver;
	}

	/**
	 * Main Method
	 * 
	 * @param args
	 *            Command Line Arguments
	 */
	public static void main(String[] args) {
		// With no arguments this logs and exits with status 0.
		if (args.length == 0) {
			logger.fatal("The properties file must be specified");
			System.exit(0);
		}
		boolean runUI = false;
		// "UI" anywhere in the arguments, in any case, opens the UI and no properties file is
		// read; for example {"conf.properties","ui"} opens the UI.
		for (String arg : args) {
			if (arg.equalsIgnoreCase("UI")) {
				runUI = true;
			}
		}
		if (runUI) {
			new DataMoverUI();
		} else {
			// Only the first argument is used as the properties path, even when more follow.
			String propertiesFile = args[0];

			Properties settings = new Properties();
			InputStream in;
			// The path is tried on the file system first, then as a classpath resource of the same
			// name; the program exits only when both fail.
			try {
				in = new FileInputStream(propertiesFile);
			} catch (IOException e) {
				in = DataMover.class.getClassLoader().getResourceAsStream(
						propertiesFile);

				if (in == null) {
					logger.fatal("Error in Loading Properties File", e);
					System.exit(0);
				}
			}
			try {
				settings.load(in);
			} catch (IOException ioe) {
				logger.fatal("Error in Loading Properties File", ioe);
				System.exit(0);
			} finally {
				// The stream is closed whether or not load succeeded.
				IoUtil.close(in);
			}

			DataMover dm = new DataMover(settings);
			try {
				// A DataMoverException is only logged, so main returns normally; other runtime
				// exceptions propagate.
				dm.moveData();
			} catch (DataMoverException dme) {
				logger.fatal("Error In Moving Data.", dme);
			}
		}
	}

}
