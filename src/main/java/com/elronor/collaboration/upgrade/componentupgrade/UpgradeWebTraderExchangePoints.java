/*
 * Clears the integration flag on each business protocol that has integration set and whose party
 * is a web trader party, and also on that party's production exchange point when it has one.
 * Protocols are selected with a LegacyQuery, and the party is read by field name. Each matching
 * protocol is changed in its own transaction, so protocols handled before a failure keep their new
 * value.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeWebTraderExchangePoints extends ComponentUpgradeItem
{
   private static final Logger logger = Logger.getLogger(UpgradeWebTraderExchangePoints.class);

   @Override
   public String getVersion()
   {
      return "5.11.2.0.1.42322";
   }

   @Override
   public String getSchemaName()
   {
      return "Collaboration";
   }

   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
   {
      logger.info("Resetting Web Trader integration column");
      setIntegrationFlagForWebTraderParties(entityManager);
      logger.info("Done resetting Web Trader integration column");
   }

   @SuppressWarnings("unchecked")
   private void setIntegrationFlagForWebTraderParties(EntityManager em) 
   {
      // The query built here reads integration = true AND party IS NOT NULL, so protocols without
      // a party are never loaded.
      LegacyQuery<BusinessProtocol> query = PersistenceUtil.createLegacyQuery(em, BusinessProtocol.class);

      query.appendEQ("integration", Boolean.TRUE);
      query.appendAnd();
      query.appendIsNotNull("party");

      Collection<BusinessProtocol> protocols = query.execute();

      for (BusinessProtocol protocol : protocols) {

         // The party is read through PersistenceUtil.getFieldValue using the field name "party".
         Party queriedParty = (Party) PersistenceUtil.getFieldValue(protocol, "party");

         // Protocols whose party is of any other type keep their integration flag.
         if (queriedParty instanceof WebTraderParty) {

            WebTraderParty webTraderParty = (WebTraderParty) queriedParty;
            ExchangePoint exchangePoint = webTraderParty.getProductionExchangePoint();
            // Begin and commit wrap both flag changes for one party, so the protocol and its
            // exchange point are committed together.
            em.getTransaction().begin();
            protocol.setIntegration(false);

            // With no production exchange point, only the protocol flag is reset.
            if (exchangePoint != null) {
               exchangePoint.setIntegration(false);
            }

            em.getTransaction().commit();

            logger.info("Reset integration to false for WebTrader Party " + 
                  webTraderParty.getPartyName());
         }
      }
   }
}
