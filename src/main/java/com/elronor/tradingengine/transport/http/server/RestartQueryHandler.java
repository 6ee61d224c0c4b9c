package com.elronor.tradingengine.transport.http.server;

import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.util.MillisFormat;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Extracts restart information related to a restart
 * query request and adds relevant response header information.
 */
public class RestartQueryHandler extends RestartHandler
{
   private static final Logger logger = Logger.getLogger(RestartQueryHandler.class.getName());

   // Zero initially, so the first restart query triggers a cleanup.
   private static long lastCleanupMillis = 0L;

   /**
    * Age limit in milliseconds. Files in the restart directory older than this are deleted during
    * cleanup.
    */
   private long restartFileMillisToLive;


   /**
    * Creates a <code>RestartQueryHandler</code> for the specified request and
    * response.
    *
    * @param req The <code>HttpServletRequest</code> for which to create the
    *    restart handler.
    * @param rsp The <code>HttpServletResponse</code> paired with the
    *    <code>HttpServletRequest</code>.
    * @param settings The handler will be initialized with settings from the
    *    specified <code>HttpServerSettings</code> instance.
    * @throws IOException
    */
   public RestartQueryHandler(HttpServletRequest req, HttpServletResponse rsp,
                              HttpServerSettings settings)
                       throws IOException
   {
      super(req, rsp, settings);

      // Minutes converted to milliseconds. The long literals make the product a long, so 60
      // minutes gives 3,600,000 ms.
      restartFileMillisToLive = settings.getTempFileTimeToLiveMins() * 60L * 1000L;
   }


   /**
    * Handles the corresponding query request for this <code>RestartQueryHandler</code>.
    * Sets the <code>Content-Length</code> header in the response for this restartable
    * HTTP POST request.
    * @exception IOException
    */
   public void handle()
               throws IOException
   {
      if (logger.isDebugEnabled())
      {
         logger.debug("Handling HTTP restart query request");
      }

      // Periodically delete stale restart files before answering the query.
      synchronized (RestartQueryHandler.class)
      {
         cleanRestartDir();
      }

      // Reports how many body bytes the server holds for this restartId. As in the POST handler, 0
      // means there is no restart file.
      String headerValue = Long.toString(getRestartFileBodyLength());
      if (logger.isDebugEnabled())
      {
         logger.debug("Restart query for restartId=" + restartId + " returning " +
                      "Content-Length" + ": " + headerValue);
      }
      rsp.addHeader("Content-Length", headerValue);
   }


   /*
    * Deletes files in the restart directory that are older than the
    * configured time to live, at most once per cleanup interval.
    */
   private synchronized void cleanRestartDir()
   {
      long nowMillis = System.currentTimeMillis();
      long millisSinceLastCleanup = nowMillis - lastCleanupMillis;
      MillisFormat mf = new MillisFormat();

      // The 15-minute interval (900,000 ms) is fixed and does not depend on the TTL.
      // lastCleanupMillis is static, so one interval is shared by all handler instances.
      if (millisSinceLastCleanup < 15*60*1000)
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("No restart dir cleanup necessary because we cleaned up "
                         + mf.format(millisSinceLastCleanup) + " ago; cleanup interval="
                         + mf.format(15*60*1000));
         }
         return;
      }

      File restartDir = null;
      try
      {
         restartDir = getRestartDir();
      }
      catch(IOException e)
      {
         logger.error("Error cleaning up restart directory: " + e.toString());

         // Record the cleanup attempt, so we don't increase code load trying over and over
         lastCleanupMillis = nowMillis;
         return;
      }

      if (logger.isDebugEnabled())
      {
         logger.debug("Cleaning up stale restart files in: " + restartDir.getAbsolutePath());
      }

      // Every file in the restart directory is considered, not only the one for this restartId.
      File[] files = restartDir.listFiles();
      for(int i=0; i<files.length; i++) {
         long lastModifiedMillis = files[i].lastModified();
         long ageMillis = nowMillis - lastModifiedMillis;
         // The test is strictly greater, so a file exactly TTL old survives this pass. Age is
         // measured from the last modification, so a file still being appended to keeps getting
         // younger.
         if (ageMillis > restartFileMillisToLive)
         {
            if (logger.isDebugEnabled())
            {
               logger.debug("Deleting restart file \"" + files[i].getName()
                            + "\"; age=" + mf.format(ageMillis)
                            + "; TTL=" + mf.format(restartFileMillisToLive));
            }

            deleteStaleRestartFile(files[i]);
         }
         else
         {
            if (logger.isDebugEnabled())
            {
               logger.debug("Restart file \"" + files[i].getName() + "\" is not eligible "
                            + "for cleanup; age=" + mf.format(ageMillis)
                            + "; TTL=" + mf.format(restartFileMillisToLive));
            }
         }
      }
      // Set only after the whole pass. It uses the time captured at the start.
      lastCleanupMillis = nowMillis;
   }

   /**
    * Failures are logged, never thrown, so one undeletable file does not stop the loop. If the
    * file is already gone, only a warning is written.
    */
   private void deleteStaleRestartFile(File file)
   {
      String errMsg = null;
      try
      {
         if (!file.delete())
         {
            errMsg = "Error deleting restart file: " + file.getAbsolutePath();
         }
      }
      catch (Exception e)
      {
         errMsg = "Error deleting restart file: " + file.getAbsolutePath() + "; " + e;
      }

      if (errMsg != null)
      {
         if (file.exists())
         {
            // Some other problem happened
            logger.error(errMsg);
         }
         else
         {
            // File was already deleted, possibly by a RestartHandler on another node
            logger.warn(errMsg + "; File may have already been deleted by a "
                        + "RestartHandler on another node");
         }
      }
   }
}
