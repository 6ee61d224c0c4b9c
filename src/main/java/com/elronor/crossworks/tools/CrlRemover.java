package com.elronor.crossworks.tools;

import com.dalrolia.cluster.NodeType;
import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.crossworks.certmgmt.ManagedX509CRL;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class removes CRLs in two places:
 * <ul>
 * <li> CRLs are removed from rows in the crls table except for the most
 * recently published CRLs
 * <li> CRL files are deleted from the local file system that are not
 * pointed to by URL values in the remaining rows of the crls table.
 * </ul>
 */
public class CrlRemover {
    final static Logger log = Logger.getLogger(CrlRemover.class);
	/**
	 * True only while remove() runs; the finally block clears it on every exit.
	 */
	public static AtomicBoolean isRunning = new AtomicBoolean();
	final File crlFilesDir;
	final EntityManager em;
	
	public CrlRemover(EntityManager entityMgr, File crlsDir) {
		this.em = entityMgr;
		this.crlFilesDir = crlsDir;
	}
	
	public void remove() {
		Connection connection = null;
		try {
			isRunning.set(true);
			long start = getMillis();
			connection = PersistenceUtil.getConnection(em);
			// Auto-commit is off so the row delete is a single transaction: committed below, or
			// rolled back when a SQLException is caught.
			connection.setAutoCommit(false);
			// The dialect is chosen because the concatenation syntax differs between databases.
			SQLBuilder sqlBuilder = getSQLBuilderFor(
			    connection.getMetaData().getDatabaseProductName());
			// step 1: select file names of most recently published CRLs
			Set<String> keepers = selectKeepers(connection, sqlBuilder.getLatestCrlsSQL());
			Thread fileDeletes = null;
			// Files are deleted only when at least one keeper was found; with an empty set every
			// file under crlFilesDir would be removed.
			if(keepers.size() > 0) {
				Runnable deleter = new Runnable() {
				  public void run() {deleteBut(keepers, crlFilesDir);}
				};
				// File deletion starts only after the commit and is joined before caches are
				// evicted.
				fileDeletes = new EventedThread(deleter);
			}
			// step 2 delete the database rows
			int rowCount = deleteCrlRows(connection, sqlBuilder.getDelRowsSQL());
			connection.commit();
			if(fileDeletes != null) {
				fileDeletes.start();
				try {
					// An interrupt is logged and not rethrown, so eviction and logging still
					// follow.
					fileDeletes.join();
				} catch(InterruptedException ex) {
					log.error(ex);
				}
			}
			evictFromCaches();
			double secs = (getMillis() - start)/1000.0;
			if(rowCount > 0) {
				log.info(String.format(
						"deleted %d crl files and %d crl rows in %3.2f sec(s)\n", 
						rowCount, rowCount, secs));
			} else {
				log.info("No CRLs eligible for purging were found.");
			}
		} catch(SQLException sqlEx) {
	    		if(connection != null) {
	        		try {
	        			connection.rollback();
	        		} catch(SQLException ex) {
	        			log.warn(ex);
	        		}
	    		}	
	    		log.error(sqlEx);
	    		throw new RuntimeException(sqlEx);
		} finally {
			isRunning.set(false);
			if(connection != null) {
				try {
					connection.close();
				} catch(SQLException ex) {
					log.warn(ex);
				}
			}
		}
	}
	
	/**
	 * Evict ManagedX509CRL's from various caches
	 */
	protected void evictFromCaches() {
		EvictFromCacheMessage evictMsg = new EvictFromCacheMessage();
		try {
			// Evicts on this node first, then broadcasts to maintenance nodes; failures are only
			// logged, so the committed purge stands.
			evictMsg.execute();
			Messenger.getInstance().exclusiveBroadcast(
			    evictMsg, NodeType.MAINTENANCE_NODE_TYPES);
		} catch(Throwable th) {
			log.error(th);
		}
	}
	
	/**
	 * On whichever node runs it, evicts every ManagedX509CRL entry from the global entity manager
	 * factory's cache.
	 */
	static class EvictFromCacheMessage extends Message {
	    public void execute() throws Throwable {
	    	PersistenceUtil.getGlobalEntityManagerFactory().getCache()
	    	   .evict(ManagedX509CRL.class);
	    }

	}
	
	// returns file names of most recently published CRLs
	// as found in the url column of the crls table.
	Set<String> selectKeepers(Connection conn, String sql) throws SQLException {
		Set<String> keepers = new HashSet<>();
		try (Statement stmt = conn.createStatement()) {
			try (ResultSet rs = stmt.executeQuery(sql)) {
				while(rs.next()) {
					// A url without a separator gives null and adds no keeper, so a file with that
					// name is not protected.
					String fileName = extractFileName(rs.getString(1));
					if(fileName != null) {
						keepers.add(fileName);
					}
				}
			}
		}
		return keepers;
	}
	
	/**
	 * Find last instance of file separator and return
	 * everything then after it.  If no separator exists
	 * null is returned.
	 */
	String extractFileName(String fullPath) {
		// Accepts either separator: "/var/crls/a.crl" gives "a.crl", and a trailing
		// separator gives "".
		int fnameStart = Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf('\\'));
		return fnameStart > -1 ? fullPath.substring(fnameStart + 1, fullPath.length()) : null;
	}
	
	/**
	 * Deletes any non-directory files under (and including) startDir except for
	 * those whose names exist in the keepers set.
	 * 
	 * @param keepers a set of file names not to be deleted
	 * @param startDir the directory from which to start deleting files
	 * @throws IllegalArgumentException if startDir is not a directory
	 */
	void deleteBut(Set<String> keepers, File startDir) {
		if (!startDir.isDirectory()) {
			throw new IllegalArgumentException("startDir parameter has to be a directory");
		}
		// A null listing is handled like an empty one, and an empty directory is deleted,
		// crlFilesDir included.
		File[] files = startDir.listFiles();
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.isFile()) {
					// Keepers are matched by file name alone, so a same-named file in any
					// subdirectory is also kept.
					if (!keepers.contains(file.getName())) {
						file.delete();
					} else {
						log.info("ignoring current crl file: " + file.getName() + " in " + file.getAbsolutePath());
					}
				} else if (file.isDirectory()) {
					log.debug("deleting files in dir: " + file.getName());
					// A subdirectory is checked for emptiness only on entry, so one emptied by
					// this pass is not itself removed.
					deleteBut(keepers, file);
				} else {
					log.warn(file.getAbsolutePath()
							 + " is ignored because it is neither file nor a directory");
				}
			}
		} else {
			// if startDir is empty delete it
			startDir.delete();
		}
	}
	
	/**
	 * Delete older rows from the crls table left out by selectKeepers.
	 * 
	 * @param sql the row delete operation
	 * @return the number of rows deleted
	 */
	public int deleteCrlRows(Connection conn, String sql) throws SQLException {
		long qryStart = getMillis();
		try (Statement stmt = conn.createStatement()) {
			int count = stmt.executeUpdate(sql);
			if (log.isDebugEnabled()) {
				logPerfTime(qryStart, count + " rows deleted using:\n" + sql + "\n in ");
			}
			return count;
		}
	}
	
	SQLBuilder getSQLBuilderFor(String dbProductName) {
	    // Matched on lowercased substrings; any other product gets the CONCAT form.
	    if (dbProductName.toLowerCase().contains("derby")) {
			return new DerbySQLBuilder();
		} else if(dbProductName.toLowerCase().contains("microsoft sql server")) {
		    return new SQLServerSQLBuilder();
		} else {
			return new SQLBuilder();
		}
	}
	
	/**
	 * Class to persist SQL statements.  SQL has to be built
	 * in a way that can vary depending on the DB product name.
	 * <br> 
	 * distributionPoint/issuerName is used to partition
	 * related groups of CRLs from one another.  Latest instances
	 * of CRLs related through this partition are supposed 
	 * to be retained while older ones are scheduled for deletion.
	 */
	static class SQLBuilder {
		/**
		 * Groups are keyed on issuerName concatenated with distributionPoint, and every row whose
		 * thisUpdate equals its group's maximum is kept, so ties are all kept. Issuer "A" with
		 * point "BC" and issuer "AB" with point "C" both give "ABC" and share one group.
		 */
		static final String SQL_FROM = "FROM crls c1 " +
		    "JOIN (SELECT CONCAT(issuerName, distributionPoint) as is_dp, " +
						  "MAX(thisUpdate) AS max_update " +
				   "FROM crls GROUP BY CONCAT(issuerName, distributionPoint)) c2 " +
			"ON CONCAT(c1.issuerName, c1.distributionPoint) = c2.is_dp " +
			"AND c1.thisUpdate = c2.max_update";
		
		static final String SQL_SEL_OID = "SELECT c1.oid ";
		static final String SQL_SEL_URL = "SELECT c1.url ";
		
		/**
		 * The dynamic SQL for this one is too annoying to write
		 * as a single string so assemble it from these parts.
		 */
		static final String DEL_SQL = "DELETE FROM crls WHERE oid NOT IN (SELECT oid FROM (%s) x)";
		/**
		 * The delete and the keeper select use the same getFromSQL, so the rows kept are the ones
		 * whose urls were read in step 1 of the same transaction.
		 */
		String getDelRowsSQL() {
			return String.format(DEL_SQL, getSubSelect()); 
		}
		
		String getSubSelect() {
			return SQL_SEL_OID + getFromSQL();
		}
		
		/**
		 * Returns SQL that selects the url's from all the most 
		 * recent published CRLs.  Derived from the crls table.
		 * <br>
		 * Subclasses are expected to fill in getFromSQL in 
		 * order to handle any differences in SQL syntax.
		 * 
		 * @return executable SQL without any dynamic elements
		 */
		String getLatestCrlsSQL() {
			return SQL_SEL_URL + getFromSQL();
		}

		String getFromSQL() {
			return SQL_FROM;
		}
	}
	
	/**
	 * Handles SQL for apache derby DBs.
	 *
	 */
	class DerbySQLBuilder extends SQLBuilder {
		/**
		 * Derby concatenates with ||.
		 */
		static final String DERBY_FROM = "FROM crls c1 JOIN " 
										+ "(SELECT issuerName || distributionPoint as in_dp, " 
										+ "max(thisUpdate) as max_update " 
										+ "FROM crls GROUP BY issuerName || distributionPoint) c2 "
										+ "ON c1.issuerName || c1.distributionPoint = c2.in_dp "
										+ "AND c1.thisUpdate = c2.max_update";	
		
		@Override
		String getFromSQL() {
			return  DERBY_FROM;
		}
	}
	
	class SQLServerSQLBuilder extends SQLBuilder {
	    /**
	     * SQL Server concatenates with +.
	     */
	    static final String SQLSERVER_FROM = "FROM crls c1 JOIN " 
                + "(SELECT issuerName + distributionPoint as in_dp, " 
                + "max(thisUpdate) as max_update " 
                + "FROM crls GROUP BY issuerName + distributionPoint) c2 "
                + "ON c1.issuerName + c1.distributionPoint = c2.in_dp "
                + "AND c1.thisUpdate = c2.max_update";    
        
        @Override
        String getFromSQL() {
            return  SQLSERVER_FROM;
        }
	   
	}
	
	/**
	 * @return System.currentTimeMillis()
	 */
	long getMillis() {
		return System.currentTimeMillis();
	}
	
	void logPerfTime(long startMillis, String msg) {
		long stop = getMillis();
		log.debug(String.format("%s %3.2f %s", msg, (stop - startMillis)/1000.0, " sec(s)"));
	}
}
