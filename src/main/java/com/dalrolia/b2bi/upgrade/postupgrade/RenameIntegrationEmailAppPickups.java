/*
 * When messaging profiles are enabled, runs two renames inside one entity-manager transaction. It
 * flags friendlyUrl on B2Bi integration consumer exchange points whose display URL starts with
 * "b2bi:" and ends with "EMAIL". It also changes application extensions of type "EMAIL Pickup" to
 * "MIME EMAIL Pickup" with display name "MIME EMAIL". Any failure rolls back an active transaction
 * and is rethrown so the upgrade fails.
 */
package com.dalrolia.b2bi.upgrade.postupgrade;

import com.dalrolia.b2bi.ApplicationsManager;
import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Rename the integrator Email application pickups
 *
 */
public class RenameIntegrationEmailAppPickups extends PostUpgradeItem {
   /** The logger */
   private static final Logger logger = Logger.getLogger(RenameIntegrationEmailAppPickups.class);

   public String getVersion() {
      return "5.12.0.0.0.43222";
   }

   public String getSchemaName() {
      return "B2Bi";
   }

   /**
    * Executes a post upgrade of Email pickups to MIME EMAIL
    * @param entityManager Entity Manager
    * @param conn Database Connection
    * @throws Exception
    */
   public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception {
      if(!MessagingProfilesApi.areMessagingProfilesEnabled()) {
         return;
      }

      try {
         if (logger.isInfoEnabled()) {
            logger.info("Starting renaming of integrator Email application pickups");
         }

         // Both fixes share this single transaction, so they are committed or rolled back
         // together.
         entityManager.getTransaction().begin();
         fixEPFriendlyUrls();
         fixAppExtensionTable();
         entityManager.getTransaction().commit();

         if (logger.isInfoEnabled()) {
            logger.info("Finished renaming of integrator Email application pickups");
         }

      } catch(Exception e) {
         // Only a short info line is logged, and only when info is enabled; the exception itself
         // is not logged here but rethrown after the rollback.
         if (logger.isInfoEnabled()) {
            logger.info("Failed renaming of integrator Email application pickups");
         }
         if (entityManager.getTransaction().isActive()) {
            entityManager.getTransaction().rollback();
         }
         throw e;
      }
   }

   private void fixEPFriendlyUrls() throws ExchangePointManagerException {
      Collection<ExchangePoint> eps = ExchangePointManager.getInstance().getIntegrationConsumerExchangePoints();
      for(ExchangePoint ep : eps) {
         if(isB2biEmailPickup(ep)) {
            // Each matching exchange point's friendlyUrl is marked through
            // PersistenceUtil.makeDirty while the caller's transaction is open.
            PersistenceUtil.makeDirty(ep, "friendlyUrl");
         }
      }
   }

   private boolean isB2biEmailPickup(ExchangePoint ep) {
      // The URL is read before the type check, so it is fetched for every exchange point.
      // "b2bi:x/EMAIL" matches, while "b2bi:x/MIME" or a blank URL does not.
      String url = ep.getUrlForDisplay();
      return ep instanceof B2BiExchangePoint && StringUtils.isNotBlank(url) &&
             url.startsWith("b2bi:") && url.endsWith("EMAIL");
   }

   private void fixAppExtensionTable() {
      for(ApplicationExtension applicationExtension : ApplicationsManager.getAllApplication(true)) {
         // The match is exact and case-sensitive, so "Email Pickup" is untouched, and extensions
         // already renamed to "MIME EMAIL Pickup" are not changed again.
         if("EMAIL Pickup".equals(applicationExtension.getType())) {
            applicationExtension.setType("MIME EMAIL Pickup");
            applicationExtension.setDisplayName("MIME EMAIL");
         }
      }
   }

}
