/*
 * Recomputes and stores the fingerprint of every B2Bi exchange point. Each exchange point commits
 * in its own transaction, so points updated earlier stay updated if a later one fails; the first
 * failure is logged and rethrown, which ends the loop.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeB2BiClientSettingsForDynamicPortUsage extends ComponentUpgradeItem
{
   private static final Logger logger = Logger.getLogger(UpgradeB2BiClientSettingsForDynamicPortUsage.class);
   
   @Override
   public String getVersion()
   {
      return "5.12.0.0.0.43716";
   }

   @Override
   public String getSchemaName()
   {
      return "Collaboration";
   }
   
   @Override
   public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception 
   {
      logger.info("Upgrading B2BiExchange Point Fingerprints (using 'hash codes' instead of 'strings')");
      List <B2BiExchangePoint> exchangePoints = PersistenceUtil.createLegacyQuery(entityManager, B2BiExchangePoint.class).execute();
      for (ExchangePoint ep : exchangePoints)
      {
         try
         {
            entityManager.getTransaction().begin();
            // The stored fingerprint is cleared to 0 first, so the value read back is whatever
            // getFingerprint returns after the reset, and that value is then written back and
            // logged.
            ep.setFingerprint(0);
            int fingerprint = ep.getFingerprint();
            ep.setFingerprint(fingerprint);
            entityManager.getTransaction().commit();
            if (logger.isDebugEnabled())
            {
               logger.debug("fingerprint for [" + ep.getFriendlyName() + "] set to [" + fingerprint + "]");
            }
         }
         catch (Exception e)
         {
            logger.warn("Failure to process B2Bi Exchange point fingerprint upgrade", e);
            throw e;
         }
      }
      logger.info("Finished updating B2BiExchange Point Fingerprints (using 'hash codes' instead of 'strings')");
   }
}
