/*
 * Deletes messages of chosen statuses and ages from an Oracle database, together with the backup
 * files those messages point to. The constructor parses the arguments and then loads the
 * connection settings into fields, and main then calls purge. purge works out one cutoff date,
 * shows what will be removed and, unless told not to, asks for confirmation. It then calls
 * purgeMessagesAndSnapshots once per status, and each call opens its own connection, fetches and
 * deletes the backup files, runs the database purge and commits. The backup file count is added up
 * across those calls in a shared field.
 */
package com.elronor.tradingengine.archive;

import com.dalrolia.util.StringUtil;
import com.dalrolia.util.persistence.DataStoreConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This class is used to delete messages from the database along with snapshots and backup files.
 */
public class MessagePurgeCmdLine {
    /**
     * writeln sends every console message to this logger at info level as well.
     */
    private static Logger logger = Logger.getLogger("com.elronor.tradingengine.archive.MessagePurgeCmdLine");
    
    DataStoreConfiguration dsConfig;
    DataStoreConfiguration.ConnectionInfo connectionInfo;
    String user;
    String pw;
    String url;
    String driverName;
    Date purgeDate;
    
    int backupFileDeleteTotal;
    int days;
    int minutes;
    boolean noPrompt;
    
    /**
     * Raw set of status strings taken from the arguments, so giving both -all and -delivered still
     * yields one Delivered entry. HashSet iteration order is unspecified, so the order in which
     * statuses are purged is not fixed.
     */
    HashSet statuses = new HashSet();
    
    /**
     * Arguments are parsed before any configuration is read, so -help, a bad argument or a missing
     * status exits before the data store is touched.
     */
    public MessagePurgeCmdLine(String[] args) throws ClassNotFoundException {
        parseArgs(args);
        loadDataStoreConfig();
    }

    public static void main(String[] args) throws ClassNotFoundException {
        new MessagePurgeCmdLine(args).purge();
    }

    /**
     * Flags ignore case, and -days and -minutes consume the next argument. A non-numeric value
     * makes Integer.parseInt throw NumberFormatException, which is not caught here. If a flag
     * repeats, the last value wins. For example, "-days 45 -all" gives days=45 and all four
     * statuses.
     */
    private void parseArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-days")) {
                i++;
                if (i == args.length) {
                    exitWithMsg(1, "*** Number of days missing after -days argument");
                }
                days = Integer.parseInt(args[i]);
            } else if (args[i].equalsIgnoreCase("-minutes")) {
                i++;
                if (i == args.length) {
                    exitWithMsg(1, "***Number of minutes missing after -minutes argument");
                }
                minutes = Integer.parseInt(args[i]);
            } else if (args[i].equalsIgnoreCase("-noPrompt")) {
                noPrompt = true;
            } else if (args[i].equalsIgnoreCase("-delivered")) {
                statuses.add("Delivered");
            } else if (args[i].equalsIgnoreCase("-resubmitting")) {
                statuses.add("Resubmitting");
            } else if (args[i].equalsIgnoreCase("-rejected")) {
                statuses.add("Rejected");
            } else if (args[i].equalsIgnoreCase("-ignored")) {
                statuses.add("Ignored");
            } else if (args[i].equalsIgnoreCase("-all")) {
                statuses.add("Delivered");
                statuses.add("Resubmitting");
                statuses.add("Rejected");
                statuses.add("Ignored");
            } else if (args[i].equalsIgnoreCase("-help") || (args[i].indexOf("?") > -1)) {
                help();
            } else {
                writeln("*** Unknown argument: " + args[i]);
                help();
            }
        }
        // At least one status flag is required; without one the tool exits through help.
        if (statuses.isEmpty()) {
            writeln("*** You must specify what to delete, e.g. -all, -delivered, etc.");
            help();
        }
    }
    
    /**
     * Fills the user, pw, url and driverName fields that every purge connection uses. It exits
     * with code 1 if any of them is blank, or if the driver name does not contain "oracle" in any
     * case.
     */
    private void loadDataStoreConfig() throws ClassNotFoundException {
        writeln("Loading data store configuration...");
        dsConfig = new DataStoreConfiguration();
        connectionInfo = dsConfig.getConnectionInfo();
        user = dsConfig.getAuthentication().getUserName();
        pw = dsConfig.getAuthentication().getPassword();
        url = connectionInfo.getConnectionUrl();
        driverName = connectionInfo.getDriverName();
        writeln("driver=" + driverName);
        writeln("host=" + dsConfig.getHost());
        writeln("port=" + dsConfig.getPort());
        writeln("name=" + dsConfig.getDatabaseName());
        // The full connection URL is echoed only when debug logging is on.
        if (logger.isDebugEnabled()) {
            writeln("url=" + url);
        }
        writeln("user=" + user);
        if (StringUtil.isNullEmptyOrBlank(driverName) ||
            StringUtil.isNullEmptyOrBlank(url) ||
            StringUtil.isNullEmptyOrBlank(user) ||
            StringUtil.isNullEmptyOrBlank(pw)) {
            exitWithMsg(1, "*** Incomplete data store configuration.  Run dbConfig.");
        }
        if (driverName.toLowerCase().indexOf("oracle") == -1) {
            exitWithMsg(1, "*** Configured driver does not appear to be for Oracle. Currently this tool only supports Oracle.");
        }
        // Loads the driver class so that DriverManager can find it later; a missing class
        // propagates ClassNotFoundException out of the constructor.
        Class.forName(driverName);
    }
    
    /**
     * Every call ends the process with exit code 0, so control never returns to the caller.
     */
    private static void help() {
        writeln("This program deletes old messages from the database and the backup directory.");
        writeln("The following arguments specify which messages to delete (case ignored):");
        writeln("  -days d          at least d days old (additive with -minutes)");
        writeln("  -minutes m       at least m minutes old (additive with -days)");
        writeln("  -delivered       status = Delivered");
        writeln("  -resubmitting    status = Resubmitting");
        writeln("  -rejected        status = Rejected");
        writeln("  -ignored         status = Ignored");
        writeln("  -all             (same as specifying all of the above status arguments");
        writeln("  -noprompt        do not prompt before deleting");
        writeln("");
        writeln("Examples:");
        writeln("-days 45 -all");
        System.exit(0);
    }
    
    /**
     * Prompts user for confirmation before deleting messages.
     */
    private void purge() {
        // The cutoff is computed once and shared by every status, so all of them are purged
        // against the same moment.
        purgeDate = getPurgeDate(days, minutes);
        // With both values zero the cutoff is the current time.
        if ((days == 0) && (minutes == 0)) {
            writeln("WARNING: No age given; ALL messages with the following statuses will be deleted:");
        } else {
            writeln("Messages dated on or before " + purgeDate + " with the following statuses will be deleted:");
        }
        for (Iterator statusIt = statuses.iterator(); statusIt.hasNext();) {
            writeln("  " + (String) statusIt.next());
        }
        // readln trims the reply, and only "y" (any case) proceeds. An empty line or end of input
        // cancels.
        if (!noPrompt) {
            String rsp = prompt("Proceed?  (Y/N)");
            if (!(rsp.toLowerCase().equals("y"))) {
                writeln("Operation canceled.");
                System.exit(0);
            }
        }
        for (Iterator deleteIt = statuses.iterator(); deleteIt.hasNext();) {
            String status = (String) deleteIt.next();
            purgeMessagesAndSnapshots(status, purgeDate);
        }
        writeln("Total backup files deleted (all statuses): " + backupFileDeleteTotal);
    }

    /**
     * Moves back from now by the minutes first and then by the days. For example, days=1 and
     * minutes=90 at 12:00 on day 10 gives 10:30 on day 9. Negative arguments push the cutoff into
     * the future.
     */
    private static Date getPurgeDate(int days, int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes * -1);
        cal.add(Calendar.DATE, days * -1);
        return cal.getTime();
    }
    
    /**
     * Deletes all messages with a particular status that are older than
     * a particular date.
     * 
     * @param type The status of the messages to be deleted
     * @param purgeDate The purge date; messages older than this date will be
     * deleted.
     */
    protected void purgeMessagesAndSnapshots(String type, Date purgeDate) {
        writeln("Deleting eligible files and database messages with status: " + type);

        Connection connection = null;
        ResultSet results = null;
        CallableStatement backupFilesStmt = null;
        CallableStatement purgeMessagesStmt = null;
        
        try {
            /*
             * When messages are deleted we:
             * (1) get the list of backup files for those messages
             * (2) delete them
             * (3) delete the messages from the db
             */
            connection = DriverManager.getConnection(url, user, pw);
            // With auto-commit off, the purge procedure's deletes take effect only at commit, and
            // the catch block can roll them back. Files already removed on disk are outside that
            // transaction.
            connection.setAutoCommit(false);
            backupFilesStmt = connection.prepareCall("{? = call get_backupfiles(?,?)}");
            // -10 is the Oracle cursor type
            backupFilesStmt.registerOutParameter(1, -10);
            backupFilesStmt.setString(2, type);
            // The cutoff is passed to the database as epoch milliseconds.
            backupFilesStmt.setLong(3, purgeDate.getTime());
            backupFilesStmt.execute();
            // The function result is a cursor over the backup file names.
            results = (ResultSet)backupFilesStmt.getObject(1);
            
            deleteBackupFiles(results, type);
            writeln("  Deleting \"" + type + "\" messages...");
            purgeMessagesStmt = connection.prepareCall("{call purge_messages(?,?)}");
            purgeMessagesStmt.setString(1, type);
            purgeMessagesStmt.setLong(2, purgeDate.getTime());
            purgeMessagesStmt.execute();
            connection.commit();
            writeln("  ...Finished deleting \"" + type + "\" messages.");
        } catch (Exception e) {
            writeln("Error deleting messages of type " + type +": " + e.toString());
            if (connection != null) {
                try {
                    connection.rollback();
                } catch (Exception e1) {
                    writeln("Error rolling back delete operation: " + e1.toString());
                }
            }
        } finally {
            // Each resource is closed in its own try block, so a failure closing one does not stop
            // the others from closing.
            if (results != null) {
                try {
                    results.close();
                } catch (Exception e) {
                    writeln("Error closing Results: " + e.toString());
                }
            }
            if (backupFilesStmt != null) {
                try {
                    backupFilesStmt.close();
                } catch (Exception e) {
                    writeln("Error closing Statement: " + e.toString());
                }
            }
            if (purgeMessagesStmt != null) {
                try {
                    purgeMessagesStmt.close();
                } catch (Exception e) {
                    writeln("Error closing Statement: " + e.toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    writeln("Error closing connection: " + e.toString());
                }
            }
        }
    }

    /**
     * Reads the file name from the first column of each cursor row and skips null or blank names
     * without counting them. The count also includes files that were missing or could not be
     * deleted, because deleteSingleBackupFile only reports those cases. A SQLException while
     * reading the cursor propagates to the caller's rollback.
     */
    protected void deleteBackupFiles(ResultSet backupFiles, String type)
            throws SQLException {
        writeln("  Deleting \"" + type + "\" backup files...");
        int backupFileDeleteCount = 0;
        String filename;
        while (backupFiles.next()) {
            filename = backupFiles.getString(1);
            if (StringUtil.isNullEmptyOrBlank(filename)) {
                continue;
            }
            deleteSingleBackupFile(filename);
            backupFileDeleteCount++;
        }
        // Adds this status's count to the total that purge prints at the end.
        backupFileDeleteTotal += backupFileDeleteCount;
        writeln("  ...Deleted " + backupFileDeleteCount + " \"" + type + "\" backup files.");
    }
    
    private void deleteSingleBackupFile(String fileName) {
        // Relative names are resolved against the process's working directory.
        File deleteMe = new File(fileName);
        if (deleteMe.exists()) {
            if (deleteMe.delete()) {
                writeln("  Deleting: " + deleteMe.getAbsolutePath());
            } else {
                writeln("  Unable to delete backup file: " + deleteMe.getAbsolutePath());
            }
        } else {
            writeln("  Backup file has apparently already been deleted: " + deleteMe.getAbsolutePath());
        }
    }
    
    /**
     * Writes every message to standard output and to the log.
     */
    static void writeln(String msg) {
        System.out.println(msg);
        logger.info(msg);
    }
    
    /**
     * Wraps System.in in a new reader on each call. End of input returns an empty string, and a
     * read error exits with code 1.
     */
    private static String readln() {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String response = "";
        try {
            String line = br.readLine();
            if (line != null) {
                response = line.trim();
            }
        } catch (IOException e) {
            writeln("Unable to read from console: " + e.toString());
            System.exit(1);
        }
        return response;
    }
    
    private static String prompt(String prompt) {
        writeln(prompt);
        return readln();
    }
    
    /**
     * Prints the message and ends the process with the given code.
     */
    private static void exitWithMsg(int exitCode, String msg) {
        writeln(msg);
        System.exit(exitCode);
    }
}
