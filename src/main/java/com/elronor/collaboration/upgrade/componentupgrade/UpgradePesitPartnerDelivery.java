/*
 * Gives each remote PeSIT exchange point a link back to the polling exchange point that refers to
 * it, as an upgrade item for the Collaboration schema. executeUpgrade loads every
 * PesitPollingExchangePoint from the ExchangePointManager singleton. For each one that has a
 * remote PeSIT exchange point, it sets that remote point's polling exchange point to the polling
 * one. Any exception is logged and rethrown.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Upgrades the pesit remote picked up deliveries to have their owners set.
 */
public class UpgradePesitPartnerDelivery extends ComponentUpgradeItem 
{
    private static final Logger logger = Logger.getLogger(UpgradePesitPartnerDelivery.class);
    
    public String getVersion() 
    {
        return "5.11.0.0.0.5936";
    }

    public String getSchemaName() 
    {
        return "Collaboration";
    }

    public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception 
    {
        logger.info("Starting upgrade of PeSIT delivery's owning polling pickup");
        
        try
        {
            Collection<PesitPollingExchangePoint> pesitPollingExchangePoints = ExchangePointManager.getInstance().getExchangePoints(PesitPollingExchangePoint.class);
            for (PesitPollingExchangePoint pesitPollingExchangePoint : pesitPollingExchangePoints)
            {
                logger.info("  Processing PeSIT exchange: " + pesitPollingExchangePoint.getUrlForDisplay());
                
                PesitExchangePoint remoteExchangePoint = pesitPollingExchangePoint.getRemotePesitExchangePoint();
                // Polling points without a remote exchange point are skipped, and no transaction
                // is opened for them.
                if (remoteExchangePoint != null)
                {
                    // Each link gets its own begin and commit, so when a later point fails, the
                    // points handled before it are already stored.
                    entityManager.getTransaction().begin();
                    remoteExchangePoint.setPollingExchangePoint(pesitPollingExchangePoint);
                    entityManager.getTransaction().commit();
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to upgrade PeSIT partner delivery", e);
            // Rethrowing after logging lets the caller running the upgrade see the failure instead
            // of a normal finish.
            throw e;
        }

        logger.info("Finished upgrade of PeSIT partner delivery");
    }
    
}
