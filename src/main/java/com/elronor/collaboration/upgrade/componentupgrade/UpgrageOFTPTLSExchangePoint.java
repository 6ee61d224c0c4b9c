/*
 * Rebuilds the URL of every OFTP TLS exchange point from its host and port with
 * UrlUtil.buildOftpUrl, persists each one, and commits once at the end. A null entity manager
 * argument is replaced by the current entity manager. A transaction is begun only when one was
 * passed in. On failure any active transaction is rolled back, and the exception is logged and
 * rethrown.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.oftp.OftpTLSExchangePoint;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.UrlUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgrageOFTPTLSExchangePoint extends ComponentUpgradeItem 
{
   private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.componentupgrade.UpgradePartyDefaultBusinessProtocolName");

   @Override
   public String getVersion()
   {
      return "5.10.0.0.0.4863";
   }

   @Override
   public String getSchemaName()
   {
      return "Collaboration";
   }

   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection)
   throws Exception
   {
      try
      {
         if (entityManager != null)
         {
            entityManager.getTransaction().begin();
         }
         else
         {
            entityManager = PersistenceUtil.currentEntityManager();
         }
         // The exchange points come from the ExchangePointManager singleton, not from a query on
         // this entity manager.
         Collection<OftpTLSExchangePoint> tlsExchangePoints = ExchangePointManager.getInstance()
               .getExchangePoints(OftpTLSExchangePoint.class);
         for (OftpTLSExchangePoint tlsExchangePoint : tlsExchangePoints)
         {
            // The port is turned into a string before the call, e.g. port 6619 is passed as
            // "6619".
            tlsExchangePoint.setUrl(UrlUtil.buildOftpUrl(tlsExchangePoint.getHost(), 
                     String.valueOf(tlsExchangePoint.getPort())));
            entityManager.persist(tlsExchangePoint);
         }

         entityManager.getTransaction().commit();
      }
      catch (Exception e)
      {
         // The null check guards the rollback, since the argument may have been null and was
         // reassigned inside the try block.
         if (entityManager != null && entityManager.getTransaction().isActive())
         {
            entityManager.getTransaction().rollback();
         }
         logger.error("Error encountered when upgrading OFTP TLS ExchangePoints", e);
         throw e;
      }
   }

}
