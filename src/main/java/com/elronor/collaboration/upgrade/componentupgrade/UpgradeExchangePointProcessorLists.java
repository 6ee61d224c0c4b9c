/*
 * Attaches an empty InlineProcessorList to each exchange point that has none, committing one
 * entity-manager transaction per point. Points that already have a list are left alone, so running
 * it again changes nothing. Any failure is logged as a warning and rethrown, which stops the
 * remaining points. The JDBC connection is not used.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Defines an upgrade item for Exchange points and inline processing values.
 */
public class UpgradeExchangePointProcessorLists extends ComponentUpgradeItem {

    /** Valid logger for the class **/
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade"
            + ".componentupgrade.UpgradeExchangePointProcessorLists");

    /** {@inheritDoc} */
    public String getVersion() {
        return "5.2.0.0.0.848";
    }

    /** {@inheritDoc} */
    public String getSchemaName() {
        return "Collaboration";
    }

    /** {@inheritDoc} */
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        logger.info("Upgrading Exchange Point Inline Processing Values");

        // The legacy query returns a raw Collection, so each element is cast to ExchangePoint in
        // the loop.
        Collection exchangePoints = PersistenceUtil.createLegacyQuery(
                entityManager,
                ExchangePoint.class).execute();

        for (Object exchangePoint : exchangePoints) {
            ExchangePoint ep = (ExchangePoint) exchangePoint;

            if (ep.getInlineProcessors() == null) {

                try {
                    // Starts a transaction on the entity manager.
                    entityManager.getTransaction().begin();

                    ep.setInlineProcessors(new InlineProcessorList());

                    // Commit the transaction.
                    entityManager.getTransaction().commit();
                } catch (Exception e) {
                    logger.warn("Failure to process exchange point processor list upgrade", e);
                    // Rethrown so the upgrade step fails; earlier points keep their committed
                    // lists.
                    throw e;
                }
            }
        }
    }
}
