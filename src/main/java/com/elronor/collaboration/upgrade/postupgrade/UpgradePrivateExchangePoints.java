/*
 * Within one entity transaction, walks every producer exchange point and gives its private
 * exchange point the same owning party, skipping producers that have none. No explicit persist or
 * merge is called; the commit is relied on to store the changes. A failure is logged and rethrown,
 * and the finally block rolls back a transaction that never reached commit.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * <p>
 * Copies the owner from the public to the private exchange point.
 * </p>
 *
 */
public class UpgradePrivateExchangePoints extends PostUpgradeItem {
    private static final Logger logger = Logger.getLogger(UpgradePrivateExchangePoints.class);

    @Override
    public String getVersion() {
        return "5.12.0.0.3.47880";
    }

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    @SuppressWarnings("cdnax.missing.broad.catch.clause")
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        logger.info("Copying PartyId from public exchangePoint to privateExchangePoint");
        try {
            entityManager.getTransaction().begin();
            Collection<ExchangePoint> eps = ExchangePointManager.getInstance().getProducerExchangePoints();
            for (ExchangePoint ep : eps) {
                ExchangePoint privateEP = ep.getPrivateExchangePoint();
                if (privateEP != null) {
                    privateEP.setOwningParty(ep.getOwningParty());
                }
            }
            entityManager.getTransaction().commit();
            logger.info("Finished copying PartyId from public exchangePoint to privateExchangePoint");
        } catch (Exception e) {
            logger.error("Error in copying PartyId from public exchangePoint to privateExchangePoint", e);
            throw e;
        } finally {
            // After a successful commit the transaction is no longer active, so this rollback runs
            // only when begin succeeded and the work or the commit did not complete.
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
        }
    }
}
