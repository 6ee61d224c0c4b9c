/*
 * Scans every stored exchange point and, for web trader points whose URL does not exist on disk,
 * rewrites the last folder name of that URL in encoded form. The URL is split on backslashes. Any
 * leading backslashes are kept, and the parent folders are rebuilt with single separators. The
 * last folder is replaced only when FileUtil.needsEncoding says so. Each changed record is
 * committed in its own transaction, so records fixed before a failure stay fixed when the
 * exception is rethrown.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.webtrader.WebTraderExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.StringTokenizer;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * 
 * This upgrade corrects the stored folder locations of webtrader exchange
 * points whose folder name contains an invalid character, by encoding
 * that folder name.
 *
 */
public class UpgradeWebTraderExchangePointUrls extends ComponentUpgradeItem
{
   /**
    * Logger object
    */
   private static final Logger LOG = Logger.getLogger(UpgradeWebTraderExchangePointUrls.class.getName());

   public UpgradeWebTraderExchangePointUrls()
   {
   }

   /**
    * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getVersion()
    */
   @Override
   public String getVersion()
   {

      // 5.6.0
      return "5.6.0.0.0.2816";
   }

   /**
    * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getSchemaName()
    */
   @Override
   public String getSchemaName()
   {
      return "Collaboration";
   }

   /**
    * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
    */
   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection)
   throws Exception
   {
      LOG.info("Fixing home directory folder names for webtraders.");

      PreparedStatement stmt = null;

      try
      {
         LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, ExchangePoint.class);
         // Loads every exchange point of any kind; the instanceof check below keeps only the web
         // trader ones.
         List<ExchangePoint> list = query.execute();
         int numWebTraderExchangePointsUpdated = 0;
         for (ExchangePoint exchPt : list)
         {
            if (exchPt instanceof WebTraderExchangePoint)
            {
               String url = exchPt.getUrl();
               // check if the directory exists
               if (!(new File(url)).exists())
               {
                  // Only a backslash separates folders, so a URL written with forward slashes
                  // comes out as a single token and its whole text is treated as the folder name.
                  String delimiter = "\\";
                  // collect the path up to the last directory
                  StringTokenizer toke = new StringTokenizer(url,delimiter);
                  // leading separators (e.g. of a network share) are not returned as tokens
                  int leadingEnd = 0;
                  // Counts the leading backslashes so they can be put back at the front later,
                  // e.g. "\\srv\dir\name" gives leadingEnd 2.
                  while (leadingEnd < url.length() && url.charAt(leadingEnd) == '\\')
                  {
                     leadingEnd++;
                  }
                  StringBuilder path = new StringBuilder();
                  String directory = "";
                  // Trace for "\\srv\dir\name": the tokens are srv, dir and name, so path becomes
                  // "srv\dir\" and directory becomes "name".
                  while (toke.countTokens() > 0)
                  {
                     String temp = toke.nextToken();
                     if (toke.hasMoreTokens())
                     {
                        // Skips the separator before the first segment; the leading backslashes
                        // are restored from the URL prefix instead.
                        if (path.length() > 0)
                        {
                           path.append(delimiter);
                        }
                        path.append(temp);
                     }
                     else
                     {
                        // The last token is the folder to check. A separator is appended so the
                        // parent path ends with one, unless the URL had only one token, in which
                        // case path stays empty.
                        directory = temp;
                        if (path.length() > 0)
                        {
                           path.append(delimiter);
                        }
                        break;

                     }
                  }// end while
                  
                  // When the folder name needs no encoding the record is left alone, even though
                  // the folder was not found on disk.
                  if (FileUtil.needsEncoding(directory))
                  {
                     // For the trace above this gives "\\" + "srv\dir\" +
                     // FileUtil.encodeName("name").
                     String newUrl = url.substring(0, leadingEnd) + path + FileUtil.encodeName(directory);
                     
                     // go ahead and fix the database record for the folder location
                     entityManager.getTransaction().begin();
                     exchPt.setUrl(newUrl);
                     entityManager.getTransaction().commit();
                     
                     LOG.debug("changed database exchangepoint url [" + url+ "] to: " 
                           + newUrl);
                     
                     // Counts only the records actually rewritten, for the summary log line.
                     numWebTraderExchangePointsUpdated++;
                  }
               }
            }
         }

         LOG.info("Updated " + numWebTraderExchangePointsUpdated + 
               " webtrader urls with invalid chars in the folder name.");
      }
      catch (Exception sqle)
      {
         LOG.error("Error fixing home directory folder names for webtraders.",
               sqle);

         // Rethrows the same exception after logging it, so the caller sees the failure; commits
         // made before it are not undone.
         throw sqle;
      }
      finally
      {
         GIDBUtil.close(stmt);
         // cannot close SQL Connection.
      }

      // Reached only when no exception was thrown.
      LOG.info("Successfully fixed home directory folder names for webtraders");                 
   }
}
