package com.elronor.tradingengine.util;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.dalrolia.util.StringUtil;
import com.codahale.metrics.Timer;
import com.elronor.util.ElapsedTime;
import com.elronor.util.MillisFormat;
import com.elronor.util.SmartDate;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Periodically writes a small test file to the provided directory, and keeps
 * statistics on the last write time. Is used to determine how a filesystem directory is
 * performing based on writes occuring to it.
 * <P>
 * The constructor throws IllegalArgumentException if the directory is null.
 * <P>
 * The main(String[]) method requires 4 arguments when executed from a command line:
 * 
 * <PRE>
 * dirToMonitor asynchWriteIntervalSeconds maxWriteTimeSeconds isCreateDirectory
 * </PRE>
 * 
 * For example, to write a test file every 10 seconds to /shared and create the directory if it
 * does not exist:
 * 
 * <PRE>
 * java FileSystemHealthMonitor /shared 10 30 true
 * </PRE>
 */
public class FileSystemHealthMonitor extends EventedThread {

    private static final String ME = "fileSystemHealthMonitor";
    private static final Logger logger =
            Logger.getLogger("com.elronor.tradingengine.util.FileSystemHealthMonitor");

    public static final String SUBDIR_NAME = "fileSystemHealth";

    private static final String SEP = System.getProperty("line.separator");
    /**
     * Per instance, so each monitor writes its own report. It starts as a fixed marker and is
     * replaced by a report once a test has completed.
     */
    private byte[] testFileContents = (ME + " test file started").getBytes();

    private File monitorDir; // directory to monitor
    private File monitorSubdir; // Dir name for test files
    private String filename; // name of test file to write
    private int maxWriteSecs; // maximum allowable time to write a test file
    private int intervalSecs; // seconds between test writes
    private boolean isCreateMonitorDir;
    private String error;

    /**
     * -1 is only possible before the first test ends, and getHealth reports that state as healthy.
     * While a write runs, elapsedTime is read instead.
     */
    private long elapsedMillis = -1; // total elapsed ms for the last completed test
    private long prevElapsedMillis = -1; // elapsed ms from the previous test; only set to a valid
                                         // value after the first test has been completed

    private ElapsedTime elapsedTime; // while writing, tracks how long the current write has been
                                     // running
    private Date beginTestDate; // date of the begin of the test. Used for debugging

    /**
     * Constructs the monitor and checks the directory.
     * 
     * @param monitorDir Directory to test
     * @param intervalSecs Number of seconds between tests.
     * @param maxWriteSecs Max allowed seconds for test write to complete.
     * @param isCreateMonitorDir If true, will create the monitor dir if it does not exist
     * @throws IllegalArgumentException If monitorDir is null.
     */
    public FileSystemHealthMonitor(File monitorDir, int intervalSecs, int maxWriteSecs,
                    boolean isCreateMonitorDir) {
        if (monitorDir == null)
            throw new IllegalArgumentException("Directory to monitor cannot be null");

        this.monitorDir = monitorDir;
        this.monitorSubdir = new File(monitorDir, SUBDIR_NAME);
        // One file per node name, inside the shared fileSystemHealth subdirectory.
        this.filename = getNodeName() + ".txt";
        this.intervalSecs = intervalSecs;
        this.maxWriteSecs = maxWriteSecs;
        this.isCreateMonitorDir = isCreateMonitorDir;

        if (logger.isDebugEnabled())
            logger.debug(toString());

        setName(ME + ": " + monitorDir);

        // Checking here, which may also create the directory, lets getHealth report a problem
        // before the first test write.
        error = checkDir();
        if (error != null)
            logger.debug(error);
    }

    /**
     * Returns the current health message for this directory. If string is not null, indicates an
     * unhealthy directory.
     * 
     * @return null if this directory is currently healthy; else a non-null string describing the
     * health problem. String does not end with EOL
     */
    public synchronized String getHealth() {
        // A recorded error takes priority over any timing. beginTest clears it at the start of
        // every test.
        if (error != null)
            return error; // error from the directory check or the last write

        // elapsedTime is non-null only between beginTest and endTest.
        if (elapsedTime == null) { // not currently writing
            if (elapsedMillis == -1) {
                logger.debug("Health queried, but no test data has been stored yet; "
                                + "returning 'healthy' indication");
                return null;
            }
            // last write has completed; compare its duration with the allowed maximum
            String writeTimeMsg = "Write operation for " + filename + " took "
                            + new MillisFormat().format(elapsedMillis) + "; maximum allowable is "
                            + maxWriteSecs + "s";
            // 1000L keeps the product in long. With maxWriteSecs 30 the limit is 30000 ms: 30001
            // ms is slow, and exactly 30000 ms is healthy.
            if (elapsedMillis > maxWriteSecs * 1000L) { // too slow!
                String msg = "I/O is very slow for directory " + monitorDir + "; " + writeTimeMsg;
                logger.debug(msg);
                return msg;
            }
            if (logger.isDebugEnabled())
                logger.debug("Directory " + monitorDir + " is healthy: " + writeTimeMsg);
            return null;
        }

        // is currently writing - has it been writing too long?
        boolean isHealthy = elapsedTime.getElapsedMillis() <= maxWriteSecs * 1000L;

        String inProgressMsg = "Write operation for " + filename + " has been in progress for "
                        + new MillisFormat().format(elapsedTime.getElapsedMillis())
                        + "; maximum allowable is " + maxWriteSecs + "s";

        if (isHealthy) { // still within the allowed time
            logger.debug("Test file for directory " + monitorDir
                            + " is currently being written; " + inProgressMsg);
            return null;
        }
        String msg = "I/O is very slow or blocked for directory " + monitorDir + "; "
                        + inProgressMsg;
        logger.debug(msg);
        return msg;
    }

    public File getMonitorDir() {
        return this.monitorDir;
    }

    /**
     * Main loop of the monitor thread. Exits when interrupted.
     */
    public void primRun() {
        logger.debug("Starting monitor thread: " + getName());

        // The next test starts intervalSecs after the previous one finished, so the period is the
        // interval plus the write time. Only an interrupt during the sleep ends the loop.
        while (true) {
            writeTestFile();
            try {
                logger.debug(getName() + " - monitor thread sleeping for " + intervalSecs + "s");
                // 1000L avoids int overflow for large intervals.
                Thread.sleep(intervalSecs * 1000L);
            } catch (InterruptedException e) {
                logger.debug(getName() + " - monitor thread interrupted; exiting");
                return;
            }
        }
    }

    /**
     * Returns the name of the node, or "unknownNode" if node name cannot be determined.
     * 
     * @return the name of the node, or "unknownNode" if node name cannot be determined.
     */
    private String getNodeName() {
        String UNKNOWN = "unknownNode";
        ClusterInfo ci = ClusterInfo.getInstance();
        if (ci == null)
            return UNKNOWN;
        NodeId nodeId = ci.getLocalNodeId();
        if (nodeId == null)
            return UNKNOWN;
        String name = nodeId.getName();
        if (StringUtil.isNullOrEmpty(name))
            return UNKNOWN;
        // The result is used as the test file name.
        return FileUtil.beautifyName(name);
    }

    /**
     * Called by the monitor thread to write a test file and update request statistics.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
                    value = "IS2_INCONSISTENT_SYNC",
                    justification = "since checkDir can block indefinitely, we will not lock.")
    private void writeTestFile() {
        File testFile = new File(monitorSubdir, filename);
        FileOutputStream fos = null;
        // This is called before the timer and checkDir. A checkDir that blocks, for example on an
        // unreachable mount, then counts as an in-progress write in getHealth.
        beginTest();

        Timer.Context emitTimeContext = Metrics.getInstance()
                        .timer(Metrics.getName("FileSystemHealth", monitorDir.toString())).time();

        try {
            // check that the directory exists
            error = checkDir();
            // This return skips endTest. The test stays open, but getHealth checks error first and
            // reports it.
            if (error != null) {
                logger.debug(error);
                return;
            }

            // A mkdir failure is only logged. The FileOutputStream below then fails, and that
            // failure is recorded through endTest.
            if (!monitorSubdir.exists()) { // Try to create, but don't worry if fails
                if (!monitorSubdir.mkdir())
                    logger.warn("Unable to create directory: " + monitorSubdir.getAbsolutePath());
            }
            // The same file is overwritten each round, so each node keeps one small file.
            fos = new FileOutputStream(testFile);
            // Contents are refreshed under the lock. Until a test has completed, the fixed marker
            // is written.
            setTestFileContents();
            fos.write(testFileContents);
        } catch (Throwable t) {
            try { // need to close just in case
                if (fos != null)
                    fos.close();
            } catch (Throwable t2) {
                logger.debug("Error closing test file " + testFile + " - " + t2);
            }
            emitTimeContext.stop();
            endTest("Error writing test file " + testFile + " - " + t);
            return;
        }
        // Close is handled separately so a close failure gets its own message. It also ends the
        // test through endTest.
        try {
            fos.close();
        } catch (Throwable t) {
            emitTimeContext.stop();
            endTest("Error closing test file " + testFile + " - " + t);
            return;
        }
        emitTimeContext.stop();
        endTest(null);
    }

    /**
     * Sets the contents of the test file to print the elapsed times of the previous run.
     */
    private synchronized void setTestFileContents() {
        if (prevElapsedMillis == -1)
            return; // only write meaningful stuff after a test has completed
        // The date is from the current test, but the write time is from the previous one.
        testFileContents = ("Test date:  " + beginTestDate + SEP + "Test directory:  "
                        + monitorDir + SEP + "Time to write:  "
                        + new MillisFormat().format(prevElapsedMillis) + SEP + "Max allowable:  "
                        + maxWriteSecs + "s" + SEP).getBytes();
    }

    /**
     * Called immediately before writing test file.
     */
    private synchronized void beginTest() {
        // During a write this value is not consulted, because getHealth uses elapsedTime while it
        // is set.
        elapsedMillis = 0;
        elapsedTime = new ElapsedTime();
        beginTestDate = new Date();
        error = null;
    }

    /**
     * Called immediately after writing test file.
     * 
     * @param error Error msg
     */
    private synchronized void endTest(String error) {
        elapsedMillis = elapsedTime.getElapsedMillis();
        // Kept so the next test file can report this duration.
        prevElapsedMillis = elapsedMillis;
        elapsedTime = null;
        // Null marks success. On failure the message is recorded whatever the duration was.
        this.error = error;
    }

    /**
     * Checks that the monitored directory is ready to receive files.
     * 
     * @return Error message, or null if directory is ready to receive files.
     */
    private String checkDir() {
        if (monitorDir.exists()) { // check if it's a directory and can write to it
            if (!monitorDir.isDirectory()) {
                return "Directory is not a directory: " + monitorDir;
            }
            if (!monitorDir.canWrite())
                return "Directory is not writeable: " + monitorDir + " - check permissions";
            // all is good
            return null;
        }
        // directory does NOT exist - do we need to create it?
        if (!isCreateMonitorDir)
            return "Directory does not exist: " + monitorDir;

        logger.info("Creating directory: " + monitorDir);
        // mkdirs also creates missing parent directories.
        if (!monitorDir.mkdirs() || !monitorDir.exists()) {
            return "Directory does not exist and could not be created: "
                            + monitorDir + " - check permissions";
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    /**
     * Command-line entry point. See class description for the arguments.
     */
    public static void main(String[] args) {
        System.out.println("\r");
        final long SLEEP_MILLIS = 5000;

        // Throws IllegalArgumentException or NumberFormatException on bad arguments.
        FileSystemHealthMonitor monitor = getConsoleInstance(args);
        monitor.start();
        con(monitor.toString());
        con("Monitoring... (No output means file system is healthy)");

        while (true) {
            String errorMsg = monitor.getHealth();
            if (errorMsg != null) {
                con(new SmartDate().toLongString() + ": " + errorMsg);
            }
            try {
                Thread.sleep(SLEEP_MILLIS);
            } catch (InterruptedException e) {
                con("Interrupted");
            }
        }
    }

    /** Creates an instance from the command-line arguments. */
    private static FileSystemHealthMonitor getConsoleInstance(String[] args) {
        if (args.length != 4) {
            throw new IllegalArgumentException(
                            "Invocation: " + ME + " dirToTest intervalSecs "
                                            + "maxWriteSecs isCreateDir");
        }
        // Exact lowercase match, because Boolean.valueOf would quietly turn any other text into
        // false.
        if (!(args[3].equals("true") || args[3].equals("false")))
            throw new IllegalArgumentException("isCreateDir argument must be either true or false");
        return new FileSystemHealthMonitor(new File(args[0]), Integer.parseInt(args[1]),
                        Integer.parseInt(args[2]), Boolean.valueOf(args[3]).booleanValue());
    }

    /**
     * Prints a message to stdout; used throughout the test program.
     */
    private static void con(String msg) {
        if (msg != null)
            System.out.println(new SmartDate().toLongStringSecs() + ": " + msg);
    }

    @Override
    public String toString() {
        return ME + ": monitorDir=" + monitorDir + ", monitorSubdir=" + monitorSubdir
                        + ", filename=" + filename + ", intervalSecs=" + intervalSecs
                        + ", maxWriteSecs=" + maxWriteSecs + ", createDirs=" + isCreateMonitorDir;
    }
}
