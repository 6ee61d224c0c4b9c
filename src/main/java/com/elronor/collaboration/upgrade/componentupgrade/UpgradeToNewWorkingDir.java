/*
 * Removes the empty "working" subdirectory from each file-system producer exchange point's
 * directory. executeUpgrade takes the list built by getFileSystemProducerExchangePoints, which
 * keeps only producer exchange points of the file-system transport type. It then checks each
 * point's URL, used as a path, for a working entry. Only an empty directory is deleted; anything
 * else is left for the administrator with a warning, and no database state is read or written.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * If there are any FileSystem producer exchange points, this upgrade will delete directories named "working", if present
 */
public class UpgradeToNewWorkingDir extends ComponentUpgradeItem
{
   private static final Logger logger = Logger.getLogger(UpgradeToNewWorkingDir.class);

   private static final String OLD_WORKING_DIR_NAME = "working";
   
   public String getVersion() { return "5.2.0.0.0.798"; }
   public String getSchemaName() { return "Collaboration"; }

   public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception
   {
      // Get FS exchange points
      List fsProducerExchanges = getFileSystemProducerExchangePoints();
      // With no file-system producer exchange points the upgrade returns before touching the disk.
      if (fsProducerExchanges.size() == 0)
      {
         if (logger.isDebugEnabled()) logger.debug("Found no file system producer exchange points to upgrade");
         return;
      }
      
      boolean foundAnyOldDirs = false;
      for (Iterator iter = fsProducerExchanges.iterator(); iter.hasNext();)
      {
         FileSystemExchangePoint fsExchangePoint = (FileSystemExchangePoint) iter.next();
         File producerDirectory = new File(fsExchangePoint.getUrl());
         if (logger.isDebugEnabled()) logger.debug("Found producer directory: " + producerDirectory.getAbsolutePath());
         File oldWorkingDirectory = new File(producerDirectory, OLD_WORKING_DIR_NAME);
         if (oldWorkingDirectory.exists())
         {
            if (logger.isInfoEnabled()) logger.info("Upgrade: Deleting obsolete producer \"" + OLD_WORKING_DIR_NAME + "\" directory: " + oldWorkingDirectory.getAbsolutePath());
            foundAnyOldDirs = true;
            String[] filenames = oldWorkingDirectory.list(); // Returns null if not a directory 
            // A null listing means working is not a directory or could not be read, and a
            // non-empty listing means it holds entries; both are left untouched, so this upgrade
            // never removes any contents. For example, a working directory holding one file only
            // triggers this warning.
            if (filenames == null || filenames.length != 0)
            {
               logger.warn("Old working directory \"" + oldWorkingDirectory.getAbsolutePath() + "\" was not empty; Please save its contents somewhere else (if desired) and delete the directory manually!");
            }
            else
            {
               // File.delete reports failure by returning false rather than throwing, so the
               // result is checked in order to warn.
               if (!oldWorkingDirectory.delete())
                  logger.warn("Unable to delete old working directory \"" + oldWorkingDirectory.getAbsolutePath() + "\"; Please delete it manually!");
            }
         }
      }
      // The summary is logged only when debug is enabled and no exchange point had a working
      // entry.
      if (logger.isDebugEnabled() && !foundAnyOldDirs)
         logger.debug("Did not find any old working directories to remove");
   }

   /**
    * Uses the same filtering as the pickup upgrade, applied to getProducerExchangePoints; the raw
    * List holds ExchangePoint objects that executeUpgrade casts to FileSystemExchangePoint.
    */
   private List getFileSystemProducerExchangePoints() throws ExchangePointManagerException
   {
      if (logger.isDebugEnabled())
         logger.debug("Finding all producer exchange points");
      Collection producerExchanges = ExchangePointManager.getInstance().getProducerExchangePoints();
      List fsProducerExchanges = new ArrayList();
      for (Iterator iter = producerExchanges.iterator(); iter.hasNext();)
      {
         ExchangePoint producerExchange = (ExchangePoint) iter.next();
         if (logger.isDebugEnabled())
            logger.debug("Found producer exchange point with name=" + producerExchange.getFriendlyName() +
            " and type=" + producerExchange.getTransportType());
         if (FileSystemExchangePoint.TRANSPORT_TYPE.equals(producerExchange.getTransportType()))
         {
            if (logger.isDebugEnabled())
               logger.debug("Adding exchange point to list of file system producer exchange points");
            fsProducerExchanges.add(producerExchange);
         }
      }
      return fsProducerExchanges;
   }
   
}
