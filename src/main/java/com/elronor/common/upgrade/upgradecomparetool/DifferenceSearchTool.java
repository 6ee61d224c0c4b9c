package com.elronor.common.upgrade.upgradecomparetool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Compares the previous and current target directories, subfolder by subfolder, and reports every
 * file and folder found on either side, keyed and sorted by relative path.
 */
public class DifferenceSearchTool {

    private static final Logger logger = Logger.getLogger(DifferenceSearchTool.class);
    private static final String PROG_NAME = "DifferenceSearchTool";
    /** 
     * folders
     *  - files within here searched
     *  - retain keys (relative filepaths)
     */
    private TreeSet<String> folders = new TreeSet<String>();
    private boolean listOnly = false;
    private boolean strict = false;
    private boolean checkTimes = false;
    private boolean verbose = false;
    private boolean rawTimes = false;
    private boolean force = false;
    private String diffOutputName = "cycloneDifferences.txt";

    /** 
     * main insertion point
     */
    public static void main(String[] args) throws IOException {
        new DifferenceSearchTool().go(args);
    }

    /** 
     * default folders to search
     */
    private DifferenceSearchTool() {
        // Each default can be dropped with -exclude. As a TreeSet, folders are searched in sorted
        // order, and a repeated -include adds nothing.
        folders.add("conf");
        folders.add("bin");
        folders.add("corelib");
    }

    /** 
     * main execution entry
     * @param args - command line arguments
     */
    private void go(String[] args) throws IOException {
        if (logger.isInfoEnabled()) {
            logger.info("This program generates upgrade difference reports");
        }
        //get user choices
        processArgs(args);
        processDiff();
    }

    /** 
     * organize the command line arguments
     * @param args - command line arguments
     */
    private void processArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // Arguments are read left to right, so for -include and -exclude of the same folder
            // the last one wins.
            if (arg.startsWith("-")) {
                if (arg.equalsIgnoreCase("-include")) {
                    // getNextArg gets i before the increment, so i ends on the value and the
                    // loop's own i++ moves past it.
                    folders.add(getNextArg(args, i++));
                } else if (arg.equalsIgnoreCase("-exclude")) {
                    folders.remove(getNextArg(args, i++));
                } else if (arg.equalsIgnoreCase("-output")) {
                    diffOutputName = getNextArg(args, i++);
                } else if (arg.equalsIgnoreCase("-listOnly")) {
                    listOnly = true;
                } else if (arg.equalsIgnoreCase("-strict")) {
                    strict = true;
                } else if (arg.equalsIgnoreCase("-checkTimes")) {
                    checkTimes = true;
                } else if (arg.equalsIgnoreCase("-force")) {
                    force = true;
                } else if (arg.equalsIgnoreCase("-rawTimes")) {
                    rawTimes = true;
                } else if (arg.equalsIgnoreCase("-sdf")) {
                    // The format is every following argument up to the next one starting with "-",
                    // so a format with spaces needs no quotes. Example: -sdf yyyy-MM-dd HH:mm
                    // gives "yyyy-MM-dd HH:mm", which spans 2 arguments; i already covers one,
                    // so it moves 1 more.
                    String sdfFormat = getNextSDFArg(args, i++);
                    // A format that setSDF rejects ends the run through help().
                    if (!SnapshotHelper.setSDF(sdfFormat)) {
                        help();
                    } else {
                        while ((i + 1 < args.length) && !args[i + 1].startsWith("-")) {
                            i++;
                        }
                    }
                } else if (arg.equalsIgnoreCase("-verbose")) {
                    verbose = true;
                } else  if (arg.equals("-?") || arg.equalsIgnoreCase("-help")) {
                    help();
                } else {
                    logStdout("Unknown option: " + arg);
                }
            } else {
                // help() never returns, so "?" or "help" stops here, and any other plain argument
                // ends the run with an error message.
                if (arg.equals("?") || arg.equalsIgnoreCase("help")) {
                    help();
                }
                help("Unexpected extra argument: " + arg);
            }
        }
    }

    /** 
     * class usage
     */
    private void help() {
        help(null);
    }

    /** 
     * class usage
     * @param msg - string with error message
     */
    private void help(String msg) {
        if (msg != null) {
            logStdout(msg);
        }
        logStdout("Usage: " + PROG_NAME + " <-listOnly> <-strict> <-checkTimes>");
        logStdout("         <-include subFolder> <-exclude subFolder> <-output fileName>");
        logStdout("         <-verbose> <-rawTimes> <-sdf simpledateformat> <-force>");
        // Shows the current value, so an -output given before the help flag is printed instead of
        // the default.
        logStdout("  If not specified, the output filename " + diffOutputName + " will be used.");
        logStdout("  If specified with the -output flag, the output filepath/filename is relative");
        logStdout("  to the CWD/bin folder.");
        logStdout("  The -force flag causes an existing output file to be overwritten.");
        logStdout("  If the -listOnly flag is used full processing will be performed but no file");
        logStdout("  output will be generated and the results will be sent to the logger file.");
        logStdout("  If the -strict flag is used only differing items or missing previous items");
        logStdout("  will be output.");
        logStdout("  Normally timestamps are ignored.  If the -checkTimes flag is supplied");
        logStdout("  additional timestamp checking will also be applied to the comparison.");
        logStdout("  The -include and -exclude flags describe relative folders from the CWD");
        logStdout("  root to include or ignore (conf, bin and corelib are searched by default).");
        logStdout("  If the -rawTimes flag is the generated output will log clock tics for time");
        logStdout("  stamps and not use formatted dates.");
        logStdout("  If the -verbose flag is used matching and single items in the search");
        logStdout("  results will include their size and time stamp information.");
        logStdout("  The -sdf flag allows the SimpleDateFormat descriptor used for the output");
        logStdout("  timestamp formatting to be changed.");
        // Every help path ends the JVM with status 0, even after an error message, and callers
        // such as getNextArg rely on it never returning.
        System.exit(0);
    }

    /** 
     * get next argument value  
     * @param args - command line arguments
     * @param currentArgIndex - index to current flag
     * @return the next command arg beyond the current arg
     */
    private String getNextArg(String[] args, int currentArgIndex) {
        int nextArgNum = currentArgIndex + 1;
        // help() exits, so the index below is always in range.
        if (nextArgNum >= args.length) {
            help("Missing argument following: " + args[currentArgIndex]);
        }
        return(args[nextArgNum]);
    }

    /** 
     * get SimpleDateFormat flag's string
     * @param args - command line arguments
     * @param currentArgIndex - index to current flag
     * @return the sdf string argument
     */
    private String getNextSDFArg(String[] args, int currentArgIndex) {
        int nextArgNum = currentArgIndex;
        int foundArgNum = 0;
        boolean done = false;
        StringBuilder sdfFormatString = new StringBuilder();
        // Stops at the end of args or at the first argument starting with "-". Parts are joined
        // with single spaces. If no part is found, help() ends the run.
        while(!done) {
            ++nextArgNum;
            if (nextArgNum >= args.length) {
                if (foundArgNum == 0) {
                    help("Missing argument following: " + args[currentArgIndex]);
                } else {
                    done = true;
                }
            }
            if (!done) {
                String argPart = args[nextArgNum];
                if(argPart.startsWith("-")) {
                    done = true;
                } else {
                    if (foundArgNum > 0) {
                        sdfFormatString.append(" ");
                    }
                    sdfFormatString.append(argPart);
                    ++foundArgNum;
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("found sdf string in " + foundArgNum + " parts is: " + sdfFormatString);
        }
        return sdfFormatString.toString();
    }

    /** 
     * log a message to stdout
     * @param msg - string with message to log
     */
    public void logStdout(String msg) {
        System.out.println(msg);
    }

    /** 
     * log a message to stdout and the Log4j logger
     * @param msg - string with message to log
     */
    public void logBoth(String msg) {
        System.out.println(msg);
        if (logger.isInfoEnabled()) {
            logger.info(msg);
        }
    }

    /** 
     * process difference between previous and current
     */
    private void processDiff() {

        File currentDir = SnapshotHelper.getMyDirectory();
        if (currentDir != null) {
            logBoth("Current target: " + currentDir.getAbsolutePath());
        }
        File previousDir = SnapshotHelper.getUpgradeDirectory();
        if (previousDir != null) {
            logBoth("Previous target: " + previousDir.getAbsolutePath());
        }
        // Nothing is compared unless both directories are found.
        if ((currentDir != null) && (previousDir != null)) {
            // Define results collector TreeMap
            TreeMap<String, FoundDifference> tm = new TreeMap<String, FoundDifference>();
            // process each folder
            for (String folder : folders) {
                logBoth("Searching previous subfolder " + folder);
                recurse(previousDir, currentDir, tm, folder);
            }
            logBoth("Search found " + tm.size() + " items");
            long strictCounter = 0;
            // Use a single printstream
            File currentOutput = SnapshotHelper.getOutputFile(currentDir, diffOutputName);
            PrintStream ps = null;
            try {
                // No file is opened with -listOnly. Without -force, verifyOutput decides whether
                // the file may be written. When ps stays null, items go only to the debug log.
                if (!listOnly) {
                    if (force) {
                        ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(currentOutput)));
                    } else if (SnapshotHelper.verifyOutput(currentOutput)) {
                        ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(currentOutput)));
                    }
                }
            } catch (IOException iox) {
                // A failed open leaves ps null. The comparison still runs, but its results reach
                // only the logs.
                logBoth("Error creating output file: " + diffOutputName);
            }
            if (ps != null) {
                logBoth("Results written to " + currentOutput.getAbsolutePath());
            }
            // TreeMap iterates in key order, so the report is sorted by relative path.
            for (Object o : tm.keySet()) {
                String foundItem = (String) o;
                FoundDifference fd = tm.get(foundItem);
                // Invalid items are reported here and are still written below.
                if (!fd.getIsValid()) {
                    logBoth("Error processing item " + fd.getName() + ": " + fd.getErrMsg());
                }
                // skip these items if wanted non-conflicts
                if ((!strict) || (!fd.getIsSame())) {
                    // With -strict, only items that are not the same are counted and written:
                    // differing files, mixed types and one-sided items. Otherwise every item
                    // counts.
                    ++strictCounter;
                    String anItem = fd.toString(verbose, rawTimes);
                    if (listOnly) {
                        logger.info(anItem);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug(anItem);
                        }
                        if (ps != null) {
                            ps.println(anItem);
                        }
                    }
                }
            }
            if (strict) {
                if (ps != null) {
                    logBoth("Output included " + strictCounter + " different items");
                }
            }
            if (ps != null) {
                // Closing flushes the buffered stream. Without it the end of the report could be
                // lost.
                ps.close();
            }
        }
    }

    /** 
     * process difference between previous and current
     *
     * @param prevRoot - backup base directory file object
     * @param curRoot - current base directory file object
     * @param tm - TreeMap in which to collect search results 
     * @param subFolder - String subFolder to compare
     */
    private void recurse(File prevRoot, File curRoot, TreeMap<String, FoundDifference> tm, String subFolder) {
        // search both sides so show search path
        StringBuilder buf = new StringBuilder();
        // A null root marks the side on which this subfolder is absent.
        buf.append("Searching ");
        // process previous
        File srcRoot = null;
        if (prevRoot != null) {
            srcRoot = new File(prevRoot, subFolder);
            buf.append("previous ");
            buf.append(srcRoot.getAbsolutePath());
        }
        // process current
        File targRoot = null;
        if (curRoot != null) {
            targRoot = new File(curRoot, subFolder);
            if (srcRoot != null) {
                buf.append(" and ");
            }
            buf.append("current ");
            buf.append(targRoot.getAbsolutePath());
        }
        if (logger.isInfoEnabled()) {
            logger.info(buf.toString());
        }
        // save this directory in which we search
        saveItem(prevRoot, srcRoot, curRoot, targRoot, tm);
        // The folder itself is saved before its contents. Child keys are used as the next
        // subFolder, so they are taken relative to the roots, not to this folder.
        TreeMap prevChildren = SnapshotHelper.searchFolder(prevRoot, srcRoot);
        TreeMap curChildren = SnapshotHelper.searchFolder(curRoot, targRoot);
        // process non-directory result files that are the same
        for (Object o : prevChildren.keySet()) {
            String foundItem = (String) o;
            File fd = (File) prevChildren.get(foundItem);
            // Files go first. Each match is removed from curChildren, so the next loop sees only
            // files added in current.
            if (!fd.isDirectory()) {
                // A name that is a file in previous and a folder in current is paired here and
                // removed, so that folder is never searched.
                if (curChildren.containsKey(foundItem)) {
                    saveItem(prevRoot, fd, curRoot, (File) curChildren.get(foundItem), tm);
                    // matched found items can be removed now
                    curChildren.remove(foundItem);
                } else {
                    saveItem(prevRoot, fd, null, null, tm);
                }
            }
        }
        // process remaining non-same files that current added
        for (Object o : curChildren.keySet()) {
            String foundItem = (String) o;
            File fd = (File) curChildren.get(foundItem);
            if (!fd.isDirectory()) {
                saveItem(null, null, curRoot, fd, tm);
            }
        }
        // process found child directories
        for (Object o : prevChildren.keySet()) {
            String foundItem = (String) o;
            File fd = (File) prevChildren.get(foundItem);
            if (fd.isDirectory()) {
                // Folders on both sides recurse with both roots. Folders found only in previous
                // pass null for current.
                if (curChildren.containsKey(foundItem)) {
                    // matched found items can be removed now
                    curChildren.remove(foundItem);
                    recurse(prevRoot, curRoot, tm, foundItem);
                } else {
                    recurse(prevRoot, null, tm, foundItem);
                }
            }
        }
        // process remaining directories that current added
        for (Object o : curChildren.keySet()) {
            // Only folders not matched above remain here. They recurse with a null previous root.
            String foundItem = (String) o;
            File fd = (File) curChildren.get(foundItem);
            if (fd.isDirectory()) {
                recurse(null, curRoot, tm, foundItem);
            }
        }
    }

    /** 
     * save current difference object
     *
     * @param oldRoot - previous base directory file object
     * @param srcRoot - previous item file object
     * @param newRoot - current base directory file object
     * @param targRoot - current item file object
     * @param tm - TreeMap in which to collect search results 
     */
    private void saveItem(File oldRoot, File srcRoot, File newRoot, File targRoot, TreeMap<String, FoundDifference> tm) {
        // build common key for item
        String key = SnapshotHelper.getRelativeKey(oldRoot, srcRoot, false);
        // fall back to the current side when there is no previous item
        if (key.length() == 0) {
            // The key comes from the previous side. When that key is empty, the current side
            // supplies it.
            key = SnapshotHelper.getRelativeKey(newRoot, targRoot, false);
        }

        // An item with no key is still stored under the empty key, so such items replace one
        // another in tm.
        if (key.length() == 0) {
            logBoth("Error stuffing tm with both " + oldRoot + " and " + newRoot);
        }
        // put replaces any earlier item with the same key.
        tm.put(key, new FoundDifference(key, srcRoot, targRoot, checkTimes));
    }
}
