/*
 * Exports the configured database into the diagnose dbdump directory through DataMover, asking the
 * user questions as needed. Construction gets the shared DirUtil and reads the datastore
 * configuration. dump wraps the whole run and turns any exception into a false result, reported on
 * the console and in the log. The run clears the dump directory, works out the database type from
 * the connection id, and prompts for a password if none was given. For Derby it also waits for the
 * user to confirm the server is stopped, then hands all settings to DataMover as properties. The
 * run succeeds only if at least one plain file is in the dump directory afterwards.
 */
package com.elronor.diagnose.db;

import com.dalrolia.util.StringUtil;
import com.dalrolia.util.persistence.DataStoreConfiguration;
import com.elronor.diagnose.DirUtil;
import com.elronor.persistence.util.exporter.DataMover;
import com.elronor.persistence.util.exporter.DataMoverException;
import com.elronor.util.ConsoleUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Dumps the database using DataMover.
 * 
 * 
 */
public class DbDump {
	private static final Logger logger = Logger.getLogger("com.elronor.diagnose.db.DbDump");
	/**
	 * This initializer runs before the constructor body, so an IOException from
	 * DirUtil.getInstance propagates out of the constructor.
	 */
	private final DirUtil du = DirUtil.getInstance();
	private DataStoreConfiguration dsConfig;
	private DataStoreConfiguration.ConnectionInfo connectionInfo;

	public DbDump() throws IOException {
		loadDataStoreConfig();
	}

	/**
	 * Dumps the db into the db dump directory.
	 * 
	 * @param dbPw
	 *            the database password, or null if one should be prompted for
	 * @return true if the dump succeeded
	 */
	public boolean dump(String dbPw) {
		try {
			return task_DbDump(dbPw);
		} catch (Exception ex) {
			String msg = "Skipping database dump due to error: " + ex;
			logger.error(msg, ex);
			wrt(msg);
			return false;
		}
	}

	private boolean task_DbDump(String dbPw) throws IOException, DataMoverException {

		// Cleared first so that files left by an earlier dump cannot satisfy the success check at
		// the end.
		du.deleteDbDumpDir();

		final String dbType = getDbType();
		final String dbHost = dsConfig.getHost();
		final String dbPort = Integer.toString(dsConfig.getPort());
		final String dbName = dsConfig.getDatabaseName();
		final String dbUser = dsConfig.getAuthentication().getUserName();

		wrt("Dumping " + dbType + " database:");
		wrt("  host=" + dbHost + ", port=" + dbPort + ", name=" + dbName + ", user=" + dbUser);

		boolean isDerby = dbType.equals("Derby");

		// Only null triggers the prompt; an empty string passed in is sent to DataMover as is.
		if (dbPw == null) {
			dbPw = promptPw(isDerby);
			if (dbPw == null) {
				return false;
			}
		}
		if (isDerby) {
			wrt("Derby requires you to ensure the server is stopped before starting the dump.");
			String rsp = ConsoleUtil.prompt2("Press Enter when you have done this and you are ready to proceed (\"s\" to skip).");
			// Any answer other than "s", including an empty line, goes ahead with the dump.
			if (rsp.equals("s")) {
				return false;
			}
		}

		File dumpDir = du.getDbDumpDir();

		Properties props = new Properties();
		props.setProperty("datamover.WorkingDir", dumpDir.getAbsolutePath());
		props.setProperty("datamover.Operation", "export");
		props.setProperty("datamover.Db.Type", dbType);
		props.setProperty("datamover.Db.Host", dbHost);
		props.setProperty("datamover.Db.Port", dbPort);
		props.setProperty("datamover.Db.DatabaseName", dbName);
		props.setProperty("datamover.Db.UserName", dbUser);
		props.setProperty("datamover.Db.Password", dbPw);

		// do the dump with DataMover
		new DataMover(props).moveData();

		// check for successful dump, i.e. at least some files created
		if (du.listDbDumpDir().length == 0) {
			wrt("*** No data dumped");
			return false;
		}
		return true;
	}

	private String promptPw(boolean isDerby) {
		if (isDerby) {
			wrt("Internal Derby database detected; Contact Support to obtain the password.");
		}
		// Repeats until a non-empty password or "s" is entered; an empty line prints an error and
		// asks again.
		while (true) {
			String dbPw = ConsoleUtil.prompt2("Enter database password (TYPING NOT MASKED; \"s\" to skip database dump)");
			if (dbPw.equals("s")) {
				return null;
			}
			if (dbPw.length() > 0) {
				return dbPw;
			}
			wrt("*** Database password required");
		}
	}

	/**
	 * Matches substrings of the lowercased id in a fixed order, so the first match wins. Example:
	 * "MyOracleDS" becomes "myoracleds" and maps to Oracle, even if it also contains "db2". An id
	 * with none of the names throws IOException.
	 */
	private String getDbType() throws IOException {
		String rawId = connectionInfo.getId();
		String id = (rawId == null ? null : rawId.toLowerCase());
		if (StringUtil.isNullEmptyOrBlank(id)) {
			throw new IOException("Unable to retrive ConnectionInfo ID from datastoreconfig.xml");
		}
		final String errMsg = "Unable to identify database type from ID in datastoreconfig.xml: " + id;
		String dbType = null;
		if (id.indexOf("oracle") != -1) {
			dbType = "Oracle";
		} else if (id.indexOf("sqlserver") != -1) {
			dbType = "SQLServer";
		} else if (id.indexOf("sybase") != -1) {
			dbType = "Sybase";
		} else if (id.indexOf("db2") != -1) {
			dbType = "DB2";
		} else if (id.indexOf("derby") != -1) {
			dbType = "Derby";
		} else {
			throw new IOException(errMsg);
		}
		if (dbType == null) {
			throw new IOException(errMsg);
		}
		return dbType;
	}

	private void loadDataStoreConfig() {
		logger.debug("Loading database configuration...");
		dsConfig = new DataStoreConfiguration();
		connectionInfo = dsConfig.getConnectionInfo();
	}

	private static void wrt(String msg) {
		ConsoleUtil.writeln(msg);
		logger.debug(msg);
	}

}
