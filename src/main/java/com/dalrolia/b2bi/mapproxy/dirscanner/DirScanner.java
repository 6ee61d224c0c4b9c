package com.dalrolia.b2bi.mapproxy.dirscanner;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Scans a given directory for new directories.  When a directory is found to be unchanged
 * between two scan iterations, then it is considered a new directory of inbound content and
 * the contents of the directory are copied to the corresponding dispatch directory and 
 * dispatched. 
 */
public class DirScanner extends EventedThread
{
   /**
    * JUSTIFICATION: Referencing a literal in this class
    */
   @SuppressWarnings("squid:S1192")
   
   /**
    * Default number of seconds between directory scans
    */
   public static final String PROP_B2BI_MAPS_PICKUP_SCAN_INTERVAL_SECONDS_DEFAULT_VALUE_INT = "10";

   /**
    * Flag to stop the run thread
    */
   private boolean running = false;

   /**
    * Directory scanned for new content
    */
   private File pickupDir;

   /**
    * Directory to which content is copied
    */
   private File dispatchDir;

   /**
    * Map containing status of each directory scan.  The key in the map is the name of the
    * directory that is scanned.  The values in the map are the total size of the directory 
    * during a directory scan.
    */
   private Map<String, Long> scanStatus = new HashMap<String, Long>();

   /**
    * Dispatches inbound content
    */
   private IDispatcher dispatcher;

   /**
    * A list of directories from the pickup directory that should not be copied.
    */
   private Collection<String> dirIgnoreList;

   /**
    * File in the pickup directory that describes the list of directories that should not
    * be copied.
    */
   private static final String IGNORE_FILE = ".ignore";

   /**
    * Logger for this class
    */
   private static final Logger LOGGER = Logger.getLogger(DirScanner.class);

   /** 
    * Constructs the library directory scanner 
    * @param pickupDir - directory in which maps are placed
    * @param dispatchDir - directory to which maps are copied
    */
   public DirScanner(File pickupDir, File dispatchDir, IDispatcher dispatcher)
   {
      // The constructor only stores its arguments. The ignore list is loaded by init when the
      // thread starts, not here.
      this.pickupDir = pickupDir;
      this.dispatchDir = dispatchDir;
      this.dispatcher = dispatcher;
   }
   
   @Override
   public void primRun()
   {
      // The ignore list is read from disk once, before the first scan. After that it grows only in
      // memory, through dispatch, which also appends each name to the file.
      init();

      running = true;
      while (running)
      {
         // Check for new library items
         try
         {
            scanDirectory();
         }
         catch (Exception e)
         {
            // Any failure in a scan is logged and the loop goes on, so the whole directory is
            // scanned again after the next interval.
            LOGGER.error("Dir scanner encountered an error: " + e);
         }
         // Sleep for the scan interval
         try
         {
            // The interval is always this constant. For example, "10" gives a sleep of 10 * 1000 =
            // 10000 ms.
            int delay = Integer.parseInt(PROP_B2BI_MAPS_PICKUP_SCAN_INTERVAL_SECONDS_DEFAULT_VALUE_INT);
            Thread.sleep(1000L * delay);
         }
         catch (InterruptedException e)
         {
            // if the folder scan thread is sleeping
            //   this thread is interrupted to push
            //   it back to the top of the loop
         }
      }
   }

   /**
    * Tells the thread to stop processing
    */
   public void cease()
   {
      running = false;
      // The interrupt wakes the thread if it is sleeping, so it sees running as false without
      // waiting out the interval.
      interrupt();
   }

   /**
    * Perform any initialization required
    */
   private void init()
   {
      dirIgnoreList = getIgnoreList();
   }

   /**
    * Scan the current pickup directory 
    */
   private void scanDirectory()
   {
      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Scanning " + FileUtil.getCanonicalPath(pickupDir));
      }

      File[] dirs = pickupDir.listFiles(new FileFilter() 
         {
            public boolean accept(File file)
            {
               // Names on the ignore list, whether read from the file or already dispatched, are
               // skipped. The ignore file itself is a plain file, so it never passes this filter.
               return file.isDirectory() && !dirIgnoreList.contains(file.getName());
            }
         }
      );

      // A directory is dispatched only when its total length matches the value recorded by the
      // previous scan. The first time it is seen, its length is only recorded. For example: 500
      // bytes is recorded, then 800 is recorded, then 800 again triggers dispatch.
      for (File dir: dirs)
      {
         // See if status has changed
         long    newLength = computeTotalLength(dir);
         Long    oldLength = scanStatus.get(dir.getName());
         boolean hasChange = (oldLength == null) || (newLength != oldLength.longValue());

         if (hasChange)
         {
            scanStatus.put(dir.getName(), newLength);
         }
         else
         {
            // A directory totalling 0 bytes is never dispatched, however long it stays unchanged.
            // This includes a tree holding only empty subdirectories.
            if (newLength != 0)
            {
               dispatch(dir.getName());
            }
         }
      }
   }

   /**
    * Computes the total length of the input file or directory
    * @param file - the file for which size is calculated
    * @return the total length in bytes
    */
   private long computeTotalLength(File file)
   {
      if (LOGGER.isDebugEnabled()) 
      {
         LOGGER.debug("Computing length of " + FileUtil.getCanonicalPath(file)); 
      }

      long length = 0;

      if (file.isFile())
      {
         length = file.length();
      }
      else if (file.isDirectory())
      {
         // The length is the sum of the sizes of all files in the tree. Directories add nothing of
         // their own.
         for (File subFile: file.listFiles())
         {
            length += computeTotalLength(subFile);
         }
      }
      else
      {
         // An entry that is neither a file nor a directory adds 0, for example one removed after
         // the listing.
         LOGGER.warn("Encountered non-file and non-directory " + FileUtil.getCanonicalPath(file));
      }

      if (LOGGER.isDebugEnabled()) 
      {
         LOGGER.debug("Length of " + FileUtil.getCanonicalPath(file) + " = " + length); 
      }

      return length;
   }

   /**
    * Copies content to the dispatch directory. 
    * @param dirName - the name of the library directory that contains new
    *                  content.
    */
   private void dispatch(String dirName)
   {
      LOGGER.info("Dispatching container " + dirName);

      File source = new File(pickupDir,  dirName);
      File target = new File(dispatchDir, dirName);

      try
      {
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Copying " + FileUtil.getCanonicalPath(source) 
                  + " to " + FileUtil.getCanonicalPath(target));
         }

         FileUtil.copy(source, target);

         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Copy complete");
         }
      }
      catch (IOException ioe)
      {
         LOGGER.error("Unable to copy container " + FileUtil.getCanonicalPath(source) 
               + " to " + FileUtil.getCanonicalPath(target), ioe);

         // Do not allow dispatcher to pick up partially copied container
         try
         {
            FileUtil.delete(target);
         }
         catch (IOException ioe2)
         {
            LOGGER.error("Unable to delete incomplete " + FileUtil.getCanonicalPath(target));
         }
         // Returning here keeps the name off the ignore list, so the copy is tried again on the
         // next scan that finds the length unchanged.
         return;
      }

      // Add name to ignore lists so that the dir will not be picked up again
      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Adding " + dirName + " to ignore lists in memory and on disk");
      }
      // The in-memory entry stops rescans at once. The appended line keeps the name ignored after
      // a restart.
      dirIgnoreList.add(dirName);
      Writer writer = null;
      try
      {
         // The file is opened in append mode and gets one name per line, which matches the
         // line-by-line read in getIgnoreList.
         writer = new OutputStreamWriter(new FileOutputStream(getIgnoreListFile(), true));
         writer.write(dirName + "\n");
      }
      catch (IOException ioe)
      {
         LOGGER.error("Unable to update ignore list file " 
               + FileUtil.getCanonicalPath(getIgnoreListFile()), ioe);
      }
      finally
      {
         IoUtil.close(writer);
      }

      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Dispatching " + dirName);
      }
      // The dispatcher is called only after the name has been put on the ignore list.
      dispatcher.dispatch(dirName);
   }

   /**
    * Load the ignore list from disk.
    * 
    * @return - a collection containing the names of the directories to ignore
    */
   private Collection<String> getIgnoreList()
   {
      Collection<String> ignoreList = new HashSet<String>();
      File file = getIgnoreListFile();

      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Constructing in-memory ignore list from " 
               + FileUtil.getCanonicalPath(file));
      }

      // If there is no ignore file, the set is empty and every directory in the pickup directory
      // can be dispatched.
      if (!file.isFile())
      {
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Ignore list file does not exist");
         }
         return ignoreList;
      }
      
      BufferedReader reader = null;
      String unit;
      try
      {
         reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
         while (null != (unit = reader.readLine()))
         {
            if (LOGGER.isDebugEnabled())
            {
               LOGGER.debug("Adding " + unit + " to in-memory ignore list");
            }
            ignoreList.add(unit);
         }
      }
      catch (IOException ioe)
      {
         // After a read error, the names read before the failure are still returned.
         LOGGER.error("Error reading directory ignore list from " 
               + file + " for directory scanner", ioe);
      }
      finally
      {
         IoUtil.close(reader);
      }
      return ignoreList;
   }

   /**
    * Get the file object pointing to the ignore list file (which may or may
    * not exist on disk).
    *
    * @return file object pointing to the ignore list on disk
    */
   private File getIgnoreListFile()
   {
      // The ignore file lives inside the pickup directory itself.
      return new File(pickupDir, IGNORE_FILE);
   }

}
