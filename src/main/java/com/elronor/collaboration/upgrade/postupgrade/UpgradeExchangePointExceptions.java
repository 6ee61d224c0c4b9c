/*
 * For each local party, loads its message validation config and moves exception exchange points
 * owned by non-local parties into the web-service exception set. The signing, encryption and
 * username-token checks are each handled by moveExchanges, but only when they report any exception
 * exchange points. The config is then saved. The work goes through the party manager and domain
 * objects, so executeUpgrade ignores both the EntityManager and the Connection it receives. A
 * PartyManagerException stops the loop and is logged without being rethrown, so executeUpgrade
 * returns normally; configs saved before the failure stay saved.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessageValidationConfig;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.actions.MessageCheckAction;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeExchangePointExceptions extends PostUpgradeItem {

   /** static reference to the logger */
   private static final Logger logger = Logger.getLogger(UpgradeExchangePointExceptions.class);
   
   @Override
   public String getVersion() {
      return "5.11.2.0.0.39692";
   }

   @Override
   public String getSchemaName() {
      return "Collaboration";
   }

   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
      if (logger.isInfoEnabled()){
         logger.info("Upgrading exchange point exceptions");
      }
      movePartnerExchangesToNewTable();
      if (logger.isInfoEnabled()){
         logger.info("Done upgrading exchange point exceptions");
      }
   }
   
   private void movePartnerExchangesToNewTable() {
      try {
         for (LocalParty community : PartyManagerFactory.getPartyManager().getLocalParties()) {
            // The config for each community is looked up by the party's object id in string form.
            MessageValidationConfig config = MessageValidationConfig.create(community.getObjectIdAsString());
            if (config.getSigningCheck().isAnyExceptionExchangePoints()) {
               moveExchanges(config.getSigningCheck());
            }
            if (config.getEncryptionCheck().isAnyExceptionExchangePoints()) {
               moveExchanges(config.getEncryptionCheck());
            }
            if (config.getUsernameTokenCheck().isAnyExceptionExchangePoints()) {
               moveExchanges(config.getUsernameTokenCheck());
            }
            // save is called for every local party, including those whose three checks had nothing
            // to move.
            config.save();
         }
      } catch (PartyManagerException e) {
         logger.error("Failed to upgrade exchange point exceptions", e);
      }
   }
   
   /**
    * For each exception exchange point whose owning party is not local, removes it by object id
    * and re-adds the same id through addExceptionWSExchangePoint. Exchange points owned by local
    * parties are left in the general exception set.
    */
   private void moveExchanges(MessageCheckAction action) {
      for (ExchangePoint ep : action.getExceptionExchangePoints()) {
         Party p = ep.getOwningParty();
         if (!p.isLocal()) {
            action.removeAllExceptionExchangePoints(ep.getObjectId());
            action.addExceptionWSExchangePoint(ep.getObjectId());
         }
      }
   }
}
