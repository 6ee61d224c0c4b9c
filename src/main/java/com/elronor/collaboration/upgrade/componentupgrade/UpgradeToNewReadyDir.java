/*
 * Moves the "ready" subdirectory of each file-system pickup exchange point to ".ready" beside it,
 * working on disk only. executeUpgrade asks getFileSystemPickupExchangePoints for the consumer
 * exchange points of the file-system transport type. For each one whose directory holds a "ready"
 * entry, it tries rename first. It falls back to copyAndDelete when the rename fails or ".ready"
 * already exists. Neither the entity manager nor the connection is touched, so problems are
 * reported as log warnings rather than exceptions.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * If there are any FileSystem pickup exchange points, this upgrade will rename directories named
 * "ready" to ".ready"
 */
public class UpgradeToNewReadyDir extends ComponentUpgradeItem
{
   private static final Logger logger = Logger.getLogger(UpgradeToNewReadyDir.class);

   /**
    * Both names are resolved against each exchange point's URL, which is used directly as a file
    * path: for a URL of /data/in the upgrade looks for /data/in/ready and targets /data/in/.ready.
    */
   private static final String OLD_READY_DIR_NAME = "ready";
   private static final String NEW_READY_DIR_NAME = ".ready";
   
   public String getVersion() { return "5.2.0.0.0.798"; }
   public String getSchemaName() { return "Collaboration"; }

   public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception
   {
      // Get FS exchange points
      List fsPickupExchanges = getFileSystemPickupExchangePoints();
      // With no file-system pickup exchange points the upgrade returns before looking at the disk.
      if (fsPickupExchanges.size() == 0)
      {
         if (logger.isDebugEnabled()) logger.debug("Found no file system pickup exchange points to upgrade");
         return;
      }
      
      boolean foundAnyOldDirs = false;
      for (Iterator iter = fsPickupExchanges.iterator(); iter.hasNext();)
      {
         FileSystemExchangePoint fsExchangePoint = (FileSystemExchangePoint) iter.next();
         File pickupDirectory = new File(fsExchangePoint.getUrl());
         if (logger.isDebugEnabled()) logger.debug("Found pickup directory: " + pickupDirectory.getAbsolutePath());
         File oldReadyDirectory = new File(pickupDirectory, OLD_READY_DIR_NAME);
         // exists() does not check that ready is a directory, so a plain file with that name also
         // enters this branch.
         if (oldReadyDirectory.exists())
         {
            if (logger.isDebugEnabled()) logger.debug("Found obsolete pickup \"" + OLD_READY_DIR_NAME + "\" directory: " + oldReadyDirectory.getAbsolutePath());
            foundAnyOldDirs = true;
            
            File newReadyDirectory = new File(pickupDirectory, NEW_READY_DIR_NAME);
            // When .ready is already present the rename is not attempted, and the old contents are
            // copied into the existing directory instead.
            if (newReadyDirectory.exists())
            {
               if (logger.isDebugEnabled()) logger.debug("New ready directory unexpectedly already exists: " + newReadyDirectory.getAbsolutePath());
               copyAndDelete(oldReadyDirectory, newReadyDirectory);
            }
            else if (!rename(oldReadyDirectory, newReadyDirectory))
               copyAndDelete(oldReadyDirectory, newReadyDirectory);
         }
      }
      // Reached after every exchange point has been checked; the summary is logged only when debug
      // is on and no exchange point had a ready entry.
      if (logger.isDebugEnabled() && !foundAnyOldDirs)
         logger.debug("Did not find any \"" + OLD_READY_DIR_NAME + "\" directories to rename to \"" + NEW_READY_DIR_NAME + "\"");
   }

   /**
    * Copy all files to a new directory and then delete the old directory
    * The deletion will only take place if the copy succeeds.
    */
   private void copyAndDelete(File oldReadyDirectory, File newReadyDirectory)
   {
      if (logger.isInfoEnabled())
         logger.info("Upgrade: Copying contents of obsolete directory \"" + OLD_READY_DIR_NAME + "\" to new directory \"" + NEW_READY_DIR_NAME + "\" in: " + oldReadyDirectory.getParent());
      // A null listing, for a non-directory or an unreadable one, skips this debug message, but
      // the copy below is still attempted.
      String[] filenames = oldReadyDirectory.list(); // Returns null if not a directory 
      if (filenames != null && filenames.length == 0)
      {
         if (logger.isDebugEnabled())
            logger.debug("No files found in old ready directory to copy");
      }
      // The copy must succeed before anything is deleted; an IOException returns early and leaves
      // the old directory in place, so a failed copy never removes the originals.
      try
      {
         // Make sure all files have been copied from old dir to new dir
         FileUtil.copy(oldReadyDirectory, newReadyDirectory);
      }
      catch (IOException ioe)
      {
         logger.warn("Error copying files: " + ioe.toString());
         logger.warn("Unable to copy contents of old ready directory \"" +
               oldReadyDirectory.getAbsolutePath() + "\" to new directory \"" +
               newReadyDirectory.getAbsolutePath() + "\"; " +
               "Please copy the files manually and delete the old directory");
         return;
      }
      if (logger.isDebugEnabled())
         logger.debug("Deleting old ready directory: " + oldReadyDirectory.getAbsolutePath());
      try
      {
         FileUtil.delete(oldReadyDirectory);
      }
      catch (IOException ioe)
      {
         logger.warn("Error deleting old ready directory: " + oldReadyDirectory.getAbsolutePath() +
               "; " + ioe.toString());
      }
      // Existence is checked after the delete whether or not it threw, so any leftover directory
      // produces a manual-deletion warning.
      if (oldReadyDirectory.exists())
      {
         logger.warn("Unable to delete old ready directory: " + oldReadyDirectory.getAbsolutePath() +
               "; Please delete it manually!");
      }
   }

   /**
    * Returns the result of File.renameTo; false only logs a warning, and executeUpgrade then falls
    * back to copyAndDelete.
    */
   private boolean rename(File oldReadyDirectory, File newReadyDirectory)
   {
      if (logger.isInfoEnabled())
         logger.info("Upgrade: Renaming obsolete directory \"" + OLD_READY_DIR_NAME + "\" to new directory \"" + NEW_READY_DIR_NAME + "\" in: " + oldReadyDirectory.getParent());
      boolean renamed = oldReadyDirectory.renameTo(newReadyDirectory);
      if (!renamed)
         logger.warn("Unable to rename \"" + oldReadyDirectory.getAbsolutePath() + "\" to \"" + newReadyDirectory.getAbsolutePath() + "; trying copy/delete instead...");
      return renamed;
   }

   /**
    * Keeps only the consumer exchange points whose transport type equals the file-system type, in
    * the manager's iteration order; an empty result makes executeUpgrade return early.
    */
   private List getFileSystemPickupExchangePoints() throws ExchangePointManagerException
   {
      if (logger.isDebugEnabled())
         logger.debug("Finding all pickup exchange points");
      Collection pickupExchanges = ExchangePointManager.getInstance().getConsumerExchangePoints();
      ArrayList fsPickupExchanges = new ArrayList();
      for (Iterator iter = pickupExchanges.iterator(); iter.hasNext();)
      {
         ExchangePoint pickupExchange = (ExchangePoint) iter.next();
         if (logger.isDebugEnabled())
            logger.debug("Found pickup exchange point with name=" + pickupExchange.getFriendlyName() +
            " and type=" + pickupExchange.getTransportType());
         if (FileSystemExchangePoint.TRANSPORT_TYPE.equals(pickupExchange.getTransportType()))
         {
            if (logger.isDebugEnabled())
               logger.debug("Adding exchange point to list of file system pickup exchange points");
            fsPickupExchanges.add(pickupExchange);
         }
      }
      return fsPickupExchanges;
   }
   
}
