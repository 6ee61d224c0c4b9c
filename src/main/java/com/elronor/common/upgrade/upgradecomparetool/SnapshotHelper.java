package com.elronor.common.upgrade.upgradecomparetool;

import com.elronor.util.SafeSimpleDateFormat;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class SnapshotHelper {

   private final static Logger logger = Logger.getLogger("com.elronor.common.upgrade.upgradecomparetool.SnapshotHelper");

   // All installations should have this.
   private final static String FILEREG = System.getProperty("cyclone.confDir","../conf/") + "filereg.xml";


   private static FileRegistry fr = null;
   private static FileRegistry frPrevious = null;    



   private final static String upgradeKey = "configUpgrade";
   private static String fileSeparator = System.getProperty("file.separator");


   private final static String cwdKey = "user.dir";

   // Date format used by convertDate; can be replaced through setSDF
   private static SafeSimpleDateFormat sdf = new SafeSimpleDateFormat("MMM.dd.yy HH.mm.ss.SSS");



   private static void logBoth(String msg) {
      System.out.println(msg);
      logger.info(msg);
   }


   public static String getFileSeparator() {
      return fileSeparator;
   }


   /**
    * Loaded once. An exception from initialize is logged and the registry is not kept, so a
    * later call tries again.
    */
   public static FileRegistry getFileRegistry() {
      if (fr == null) {
         FileRegistry reg = FileRegistry.getInstance();
         File freg = new File(FILEREG);
         try {
            reg.initialize(freg, false);
            fr = reg;
         } catch (Exception e) {
            logger.error("Unable to initialize filereg " + freg.getAbsolutePath(), e);
         }
         return reg;
      }
      return fr;
   }

   /**
    * Only the first successful call's location is used. Later calls return the cached registry
    * whatever location they pass.
    */
   public static FileRegistry getPreviousFileRegistry(String location) {
      if (frPrevious == null) {
         // A registry of its own: the current one stays in fr.
         FileRegistry.resetInstance();
         FileRegistry reg = FileRegistry.getInstance();
         File freg = new File(location);
         try {
            reg.initialize(freg, false);
            frPrevious = reg;
         } catch (Exception e) {
            logger.error("Unable to initialize upgrade filereg " + freg.getAbsolutePath(), e);
         }
         return reg;
      }
      return frPrevious;
   }


   /**
    * Returns null, after reporting the reason, if the key is missing, the folder is missing, its
    * filereg is missing, or that filereg cannot resolve datastoreconfig.xml.
    */
   public static File getUpgradeDirectory() {
      File upgradeDir = getFileRegistry().getFile(upgradeKey);
      if (upgradeDir == null) {
         logBoth("Upgrade processing key not found in current installation!");
      } else {
         // Find the current upgrade folder and verify
         if (!upgradeDir.exists()) {
            logBoth("Upgrade folder (" + upgradeDir.getAbsolutePath() + ") is not valid!");
            upgradeDir = null;
         } else {
            // Validate the filereg in the upgrade folder
            String previousDirFolder = upgradeDir.getAbsolutePath() + fileSeparator + "bin" +
               fileSeparator + FILEREG;
            File oldFileReg = new File(previousDirFolder);
            if (!oldFileReg.exists()) {
               logBoth("Upgrade filereg (" + oldFileReg.getAbsolutePath() + ") is not valid!");
               upgradeDir = null;
            } else {
               // Initialize and test the upgrade filereg
               FileRegistry frPrev = getPreviousFileRegistry(previousDirFolder);
               File dsConfig = frPrev.getFile("datastoreconfig.xml");
               if (dsConfig == null) {
                  logBoth("Upgrade filereg not working!");
                  upgradeDir = null;
               }
            }
         }
      }
      return upgradeDir;
   }

   public static File getMyDirectory() {
      File currentDirFull = new File(System.getProperty(cwdKey));
      String currentDirFolder = currentDirFull.getAbsolutePath();
      // The installation root is everything before the last "bin" in the CWD path. For example,
      // "/opt/inst/bin" gives "/opt/inst/". The CWD path must contain "bin".
      currentDirFolder = currentDirFolder.substring(0, currentDirFolder.lastIndexOf("bin"));

      File currentDir = new File(currentDirFolder);
      if (!currentDir.exists()) {
         logBoth("CWD folder (" + currentDir.getAbsolutePath() + ") is not valid!");
         currentDir = null;
      } else {
         // Checked relative to the CWD itself, not the root, matching how FILEREG is resolved.
         File myFileReg = new File(currentDirFull, FILEREG);
         if (!myFileReg.exists()) {
            logBoth("CWD filereg (" + myFileReg.getAbsolutePath() + ") is not valid!");
            currentDir = null;
         }
      }
      return currentDir;
   }


   // Formats a timestamp with the current date format.
   public static String convertDate(long timeStamp) {
      Date aDate = new Date(timeStamp);
      return sdf.format(aDate);
   }

   // Allows programs to replace the date format used by convertDate.
   // @return <code>boolean true</code> if the format was accepted by the system.
   public static boolean setSDF(String newFormat) {
      boolean valid = true;
      try {
         sdf = new SafeSimpleDateFormat(newFormat);
      } catch (Exception e) {
         logBoth(e.getMessage());
         valid = false;
      }
      return valid;
   }

   /**
    * Returns "" if either file is null, and logs that only when checkValidity is set. Directories
    * get a trailing separator. For example, root "/opt/inst" and folder "/opt/inst/conf" give
    * "/conf/".
    */
   public static String getRelativeKey(File oldRoot, File srcRoot, boolean checkValidity) {
      String key = "";

      if (oldRoot == null || srcRoot == null) {
         if (checkValidity) {
            logBoth("Error finding relative key with " + oldRoot + " and " + srcRoot);
         }
      } else {
         key = srcRoot.getAbsolutePath().substring(oldRoot.getAbsolutePath().length());
         if (srcRoot.isDirectory()) key += getFileSeparator();
      }

      return key;
   }


   // This method lists the immediate children of childFolder. It does not recurse into any
   // found folders in the assumption that the caller will choose to do the work in this regard.
   // @param rootFolder The top-most root folder of use. If <code>null</code> then empty list is returned
   // @param childFolder The specific folder under the root to search. If <code>null</code>
   //    then empty list is returned.
   // @return A <code>TreeMap</code> (either empty or with contents) with the relative key as the string
   //    and the <code>File</code> object as the value.
   public static TreeMap searchFolder(File rootFolder, File childFolder) {
      TreeMap<String, File> tm = new TreeMap<String, File>();
      if (rootFolder != null && childFolder != null) {
         File[] children = childFolder.listFiles();
         // listFiles returns null for a non-directory or on an I/O error, which yields an empty
         // map.
         if (children != null) {
            for (File aChildren : children) {
               saveSearchItem(rootFolder, aChildren, tm);
            }
         }
      }
      return tm;
   }

   /**
    * A duplicate key replaces the earlier entry.
    */
   public static void saveSearchItem(File parent, File anItem, TreeMap<String, File> tm) {
      String key = getRelativeKey(parent, anItem, true);
      tm.put(key, anItem);
   }

   /**
    * The file a tool writes its results to: a relative name is resolved against the bin folder
    * of the current target, as the tools' usage says.
    */
   public static File getOutputFile(File currentDir, String name) {
      File output = new File(name);
      return output.isAbsolute() ? output : new File(new File(currentDir, "bin"), name);
   }

   public static boolean verifyOutput(File outFile) {
      boolean overwrite = false;
      if (!outFile.exists()) overwrite = true;

      if (!overwrite) {
         logBoth("Target output file " + outFile.getAbsolutePath() + " already exists. Overwrite (y/n)?");
         // Run a character based test for valid input
         StreamTokenizer st = new StreamTokenizer(new InputStreamReader(System.in));
         boolean valid = false;
         while (!valid) {
            try {
               int token = st.nextToken();
               // Only word tokens are answers. Numbers and symbols just repeat the prompt.
               if (token == StreamTokenizer.TT_WORD) {
                  String value = st.sval;
                  if (value.equalsIgnoreCase("y")) {
                     overwrite = true;
                     valid = true;
                  } else if (value.equalsIgnoreCase("n")) {
                     valid = true;
                  } else {
                     logBoth("Overwrite (y/n)?");
                  }
               } else if (token == StreamTokenizer.TT_EOF) {
                  // No more input available, treat as a refusal
                  valid = true;
               } else {
                  logBoth("Overwrite (y/n)?");
               }
            } catch (IOException iox) {
               // A read error ends the prompt as a refusal, the same as end of input.
               valid = true;
            }
         }
      }

      if (!overwrite) logBoth("Existing file will not be overwritten!");

      return overwrite;
   }


}
