/*
 * Reacts to notifications from a PSE observable. A "PSE Changed" event, when at least one cluster
 * node of type "TE" is started, looks up each persisted HTTP server exchange point whose server
 * credential certificate refers to that PSE's id. It then broadcasts a saved notification for each
 * one through the listener registry. A "PSE Deleted" event is only logged, and any other
 * observable or argument is rejected with IllegalArgumentException.
 */
package com.elronor.collaboration.observer;

import com.dalrolia.cluster.management.ClusterInfo;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointListenerRegistry;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class PseObserver implements Observer
{

   private static final Logger logger = Logger.getLogger(PseObserver.class);

   /**
    * Both arguments are accepted and discarded; the observer keeps no state.
    */
   public PseObserver(String id, Hashtable arguments)
   {
   }

   public void update(Observable o, Object arg)
   {
      boolean isChanged;

      if (!(o instanceof PSE))
      {
         throw new IllegalArgumentException(
                  "Observable is not a PSE, but a " + o.getClass().getName());
      }
      else if ("PSE Changed".equals(arg))
      {
         isChanged = true;
      }
      else if ("PSE Deleted".equals(arg))
      {
         isChanged = false;
      }
      else
      {
         throw new IllegalArgumentException("Unexpected argument: " + arg);
      }

      if (logger.isDebugEnabled())
      {
         logger.debug("Received " + arg + " notification for PSE "
                  + ((PSE) o).getId());
      }

      // Deletions skip this block, and so does a change when no "TE" node is started, which avoids
      // the database query entirely.
      if (isChanged && ClusterInfo.getInstance().getStartedNodes(new String[] { "TE" }).size() > 0)
      {
         String id = ((PSE) o).getId().toString();
         LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
         HttpServerExchangePoint.class);
         // Matches on the PSE id in string form, so only exchange points whose X.509 server
         // credential comes from this PSE are notified.
         query.appendEQ("serverSettings.credentials.x509Certificate.pseId", id);
         List results = query.execute();
         if (logger.isDebugEnabled())
         {
            logger.debug("Found " + results.size() + " HTTP server exchange points to notify of PSE update");
         }

         for (Iterator i = results.iterator(); i.hasNext();)
         {
            ExchangePoint exchangePoint = (ExchangePoint) i.next();
            if (logger.isDebugEnabled())
            {
               logger.debug("Exchange point " + exchangePoint.getIdentity()
                  + " for " + exchangePoint.getTransportType()
                  + " being notified of change in PSE " + id);
            }

            ExchangePointListenerRegistry.getInstance()
               .broadcastNotifyExchangePointSaved(exchangePoint.getIdentity());
         }
      }
   }

}
