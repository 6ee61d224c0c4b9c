/*
 * Copies each stored certificate's validity start and end into the begin and end date fields of
 * its ManagedX509Certificate entity. It counts the entities, then pages through them with a JPQL
 * query of maxChunkSize rows, opening an entity-manager transaction per page and committing it so
 * the changed fields are written. A certificate whose dates can't be read is logged and skipped,
 * and the rest of its page still commits.
 */
package com.elronor.crossworks.upgrade.componentupgrade;

import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * This class runs as a part of upgrade to 5.11 namely populates 
 * validity dates for certificates to be loaded
 */
public class PopulateValidityColumns extends ComponentUpgradeItem
{
    /**
     * The logger name is a fixed string, so log settings must target that name rather than this
     * class's package.
     */
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.componentupgrade.PopulateValidityColumns");
    private static final int maxChunkSize = 100;// Only grab this many from the DB

    /**
     * Indicates the first release in which this upgrade should be applied.
     */
    @Override
    public String getVersion()
    {
    	return "5.11.0.0.0.5239";
    }


    /**
     * Indicates the schema (namespace) to use.
     */
    @Override
    public String getSchemaName()
    {
        return "Valence";
    }


    /**
     * Carries out the upgrade.
     */
    @Override
    public void executeUpgrade(EntityManager em, Connection conn) throws Exception
    {
        StringBuilder sqlQuery = new StringBuilder("SELECT certs FROM ManagedX509Certificate certs");
        StringBuilder sqlCountQuery = new StringBuilder("SELECT COUNT(certs) FROM ManagedX509Certificate certs");

        Query query = em.createQuery(sqlQuery.toString());
        Query countQuery = em.createQuery(sqlCountQuery.toString());

        // The count is taken once and bounds the paging; 250 certificates give pages starting at
        // 0, 100 and 200, holding 100, 100 and 50 rows.
        long results = (Long)countQuery.getSingleResult();
        logger.info("Persisting the validity dates of " + results + " certificates");
        for (int index = 0; index < results; index += maxChunkSize) 
        {
            query.setFirstResult(index);//paging
            query.setMaxResults(maxChunkSize);
            List<ManagedX509Certificate> certs = (List<ManagedX509Certificate>)query.getResultList();

            // One transaction per page keeps each commit to at most maxChunkSize entities.
            em.getTransaction().begin();
            for (ManagedX509Certificate cert : certs)
            {
                try
                {
                    cert.setBeginDate(cert.getCertificate().getNotBefore().getTime());
                    cert.setEndDate(cert.getCertificate().getNotAfter().getTime());
                }
                catch (Exception ex)
                {
                    logger.warn("Error encountered when upgrading certificate' validity dates" + cert, ex);
                }
            }
            em.getTransaction().commit();
        }

    }
}
