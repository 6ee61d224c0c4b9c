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
 * Command-line tool that writes one line per file and folder under the installation root: the
 * relative key, the last-modified time in milliseconds, and the size. Folders are given size 0.
 */
public class SnapshotGenerationTool {
   private final static Logger logger = Logger.getLogger("com.elronor.common.upgrade.upgradecomparetool.SnapshotGenerationTool");
   private final static String PROG_NAME = "SnapshotGenerationTool";


   public static void main(String[] args) throws IOException {
      new SnapshotGenerationTool().go(args);
   }
                   

   // The list of relative folders to exclude from processing
   private TreeSet<String> folders = new TreeSet<String>();

   // Number of folders searched, reported when the search is finished
   private long folderCount = 0;

   // Selects whether results should only be sent to the logger instead of an output file
   private boolean listOnly = false;

   // Allow overwriting of existing output file
   private boolean force = false;   


   // Define the default output file to be used
   private String snapshotOutputName = "cycloneInstallation.txt";


   // Instances are only created by the static main method
   private SnapshotGenerationTool() {}


   // The main body of work for this class is performed by this INSTANCE method, although it
   // will still only be called by the STATIC main method.
   private void go(String[] args) throws IOException {
      logger.info("This program generates an installation snapshot report");

      // Process the incoming arguments
      processArgs(args);

      // Ok, now that that is done, interrogate the CWD
      processSnapshot();
   }


   /**
    * Unknown dash options are reported and ignored. Help, or a value flag given as the last
    * argument, ends the program.
    */
   private void processArgs(String[] args) {
      for (int i = 0; i < args.length; i++) {
         String arg = args[i];
         if (arg.startsWith("-")) {
            if (arg.equalsIgnoreCase("-output")) {
               // User wants to override the default output filename, grab it now
               snapshotOutputName = getNextArg(args, i++);
            } else if (arg.equalsIgnoreCase("-exclude")) {
               // User wants to exclude a folder, grab it now
               String folder = SnapshotHelper.getFileSeparator() + getNextArg(args, i++) +
                  SnapshotHelper.getFileSeparator();
               folders.add(folder);
            } else if (arg.equalsIgnoreCase("-listOnly")) {
               listOnly = true;
            } else if (arg.equalsIgnoreCase("-force")) {
               force = true;
            } else if (arg.equals("-?") || arg.equalsIgnoreCase("-help")) {
               help();
            } else {
               logStdout("Unknown option: " + arg);
            }
         } else {
            // Arguments without a leading dash are only accepted as a help request;
            // anything else shows the usage and ends the program
            if (arg.equals("?") || arg.equalsIgnoreCase("help")) help();

            help("Unexpected extra argument: " + arg);
         }
      }
   }

   private void help() {
      help(null);
   }

   private void help(String msg) {
      if (msg != null) logStdout(msg);

      // Called before processSnapshot, so this always shows the default name unless an earlier
      // -output changed it.
      logStdout("Usage: " + PROG_NAME + " <-listOnly> <-force> <-exclude subFolder>");
      logStdout("         <-output fileName>");
      logStdout("  If not specified, the output filename " + snapshotOutputName + " will be used.");
      logStdout("  If specified with the -output flag, the output filepath/filename is relative");
      logStdout("  to the CWD/bin folder.");
      logStdout("  The -force flag causes an existing output file to be overwritten.");
      logStdout("  If the -listOnly flag is used full processing will be performed but no file");
      logStdout("  output will be generated and the results will be sent to the logger file.");
      logStdout("  The -exclude flag describes relative folders from the CWD root to ignore.");

      // End the program
      System.exit(0);
   }              


   private void logStdout(String msg) {
      System.out.println(msg);
   }

   private void logBoth(String msg) {
      System.out.println(msg);
      logger.info(msg);
   }

   private void logTic() {
      System.out.print('.');
   }


   // Returns the next command-line argument in the sequential list.
   private String getNextArg(String[] args, int currentArgIndex) {
      int nextArgNum = currentArgIndex + 1;
      // help exits the program, so the return below is never reached with an out-of-range index.
      if (nextArgNum >= args.length) {
         // Return a fatal problem
         help("Missing argument following: " + args[currentArgIndex]);
      }
      // Return the next argument.
      return args[nextArgNum];
   }


   private void processSnapshot() {
      // Find the root of the current installation
      File currentDir = SnapshotHelper.getMyDirectory();

      if (currentDir != null) logBoth("Current target: " + currentDir.getAbsolutePath());

      // A null root means the CWD or its filereg failed validation. Nothing is searched or written
      // in that case.
      if (currentDir != null) {
         // Create a tree map to load and sort the items as they are found
         TreeMap tm = new TreeMap();

         // Recurse through all folders building the map adding items as they are found
         recurse(currentDir, tm, "");

         // Finish this round of tics ...
         logStdout("");

         logBoth("Searched " + folderCount + " folders and found " + tm.size() + " items");

         // Open up the output file
         File currentOutput = SnapshotHelper.getOutputFile(currentDir, snapshotOutputName);
         PrintStream ps = null;
         try {
            // Make sure processing is forced even if the file already exists. Otherwise ask first.
            if (!listOnly && (force || SnapshotHelper.verifyOutput(currentOutput))) {
               ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(currentOutput)));
            }
         } catch (IOException iox) {
            logBoth("Error creating output file: " + snapshotOutputName);
         }

         if (ps != null) logBoth("Results written to " + currentOutput.getAbsolutePath());

         // Dump out the list to file
         for (Object o : tm.keySet()) {
            String foundItem = (String) o;
            File fd = (File) tm.get(foundItem);

            // Build a list for output
            StringBuffer buf = new StringBuffer();
            buf.append(foundItem);
            buf.append(" ");
            buf.append(fd.lastModified());
            buf.append(" ");
            // Folders are always recorded with size 0. SnapshotItem relies on this to tell a
            // missing folder from a missing file.
            if (fd.isDirectory()) {
               buf.append("0");
            } else {
               buf.append(fd.length());
            }

            String anItem = buf.toString();

            // With -listOnly the entries go to the logger at info level, since no file holds them.
            // Otherwise they are logged at debug.
            if (listOnly) {
               logger.info(anItem);
            } else {
               logger.debug(anItem);
               // Only write to file if an output file was opened
               if (ps != null) ps.println(anItem);
            }
         }

         if (ps != null) ps.close();
      }
   }


   // This recursive method walks the tree starting at the root. The folder itself is saved first,
   // then its files, and then each child folder is recursed.
   // @param curRoot The top-most root directory of the current section being processed
   // @param tm The sorted tree mapping relative keys to the full file.
   // @param subFolder The relative folder key (blank for the root) used to locate the folder
   private void recurse(File curRoot, TreeMap tm, String subFolder) {

      // If the relative key is in the "to ignore" list then skip it.
      boolean skipThisFolder = false;
      // Only exact keys match, such as "/conf/". A skipped folder's whole subtree is left out and
      // is not counted in folderCount.
      if (folders.contains(subFolder)) {
         skipThisFolder = true;
      }


      // Save the current key to the log file
      StringBuffer buf = new StringBuffer();
      if (skipThisFolder) {
         buf.append("Skipping ");
      } else {
         buf.append("Searching ");
      }


      File targRoot = null;  
      if (curRoot != null) {
         // Either we are working the top level folder, or drilling down into existing children.
         targRoot = new File(curRoot, subFolder);

         // Adjust the buffer with some detail
         buf.append("current ");
         buf.append(targRoot.getAbsolutePath());
      }

      logger.info(buf.toString());

      if (skipThisFolder) return;

      

      // Provide some feedback on the command line
      logTic();

      // Count all the folders processed
      folderCount++;

      // Save the current folder itself
      SnapshotHelper.saveSearchItem(curRoot, targRoot, tm);

      // Search for any children of this relative root. If none found, no need to process further.
      TreeMap curChildren = SnapshotHelper.searchFolder(curRoot, targRoot);

      // Files go into tm before any subfolder is searched. Because tm is sorted, this order does
      // not change the output.
      for (Object o : curChildren.keySet()) {
         String foundItem = (String) o;
         File fd = (File) curChildren.get(foundItem);
         if (!fd.isDirectory()) {
            // Simple file found, save to master tree.
            SnapshotHelper.saveSearchItem(curRoot, fd, tm);
         }
      }

      // The children that were files have been put in the tree, time to drill for folders
      for (Object o : curChildren.keySet()) {
         String foundItem = (String) o;
         File fd = (File) curChildren.get(foundItem);

         if (fd.isDirectory()) {
            // foundItem is the child's relative key and ends with a separator, which is the form
            // the exclude list is checked against.
            recurse(curRoot, tm, foundItem);
         }
      }
   }
}
