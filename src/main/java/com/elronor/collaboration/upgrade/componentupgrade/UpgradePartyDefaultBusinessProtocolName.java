/*
 * Stores, for each RemoteParty, the type of its default business protocol as its default business
 * protocol name. Every remote party is updated in one transaction, and parties with no default
 * protocol are left unchanged. On any failure the transaction is rolled back if it is still
 * active, the error is logged and the exception is rethrown, so no party keeps a partial change.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.RemoteParty;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * One-time upgrade. Each RemoteParty's default business protocol type is copied into its default business protocol name.
 */
public class UpgradePartyDefaultBusinessProtocolName extends ComponentUpgradeItem
{
    private static final Logger logger = Logger.getLogger(UpgradePartyDefaultBusinessProtocolName.class);

    @Override
    public String getVersion()
    {
        return "5.10.0.0.3.4926";
    }

    @Override
    public String getSchemaName()
    {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager em, Connection con) throws Exception
    {
        logger.info("Upgrading remote parties with default business protocol name");

        try
        {
            // A null entity manager is replaced by PersistenceUtil's current one, so the upgrade
            // also runs when the caller passes none.
            if (em == null)
            {
                em = PersistenceUtil.currentEntityManager();
            }

            em.getTransaction().begin();

            LegacyQuery queryParty = PersistenceUtil.createLegacyQuery(em, RemoteParty.class);
            List<RemoteParty> parties = queryParty.execute();
            for (RemoteParty party : parties)
            {
                BusinessProtocol bp = party.getDefaultBusinessProtocol();
                if (bp != null)
                {
                    // The name is the protocol's type string. For example, a default protocol of
                    // type "PeSIT" yields the name "PeSIT".
                    party.setDefaultBusinessProtocolName(bp.getType());
                }
            }

            em.getTransaction().commit();
        }
        catch (Exception e)
        {
            // The null check matters when currentEntityManager also returned null. In that case
            // begin() throws a NullPointerException, and there is no transaction to roll back.
            if (em != null && em.getTransaction().isActive()) em.getTransaction().rollback();
            logger.error("Error encountered when upgrading remote parties' default business protocol name", e);
            throw e;
        }
    }
}
