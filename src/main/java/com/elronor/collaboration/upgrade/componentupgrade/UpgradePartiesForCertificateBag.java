/*
 * Gives each Party that has no certificate bag a new, empty CertificateBag. All parties are
 * loaded, and those that already hold a bag are skipped. Each change is committed in its own
 * transaction, so a second run alters nothing. Any failure is logged and rethrown, which ends the
 * loop.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.Party;
import com.elronor.crossworks.certmgmt.certificatebag.CertificateBag;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This upgrade is used to update the Parties with empty Certificate Bag fields.
 */
public class UpgradePartiesForCertificateBag extends ComponentUpgradeItem
{
	private static final Logger logger = Logger.getLogger(UpgradePartiesForCertificateBag.class);

	public String getVersion()
	{
		return "5.4.1.0.1.1877";
	}

	public String getSchemaName()
	{
		return "Collaboration";
	}

	public void executeUpgrade(EntityManager em, Connection con) throws Exception
	{
		logger.info("Upgrading parties to support Certificate Bags");

		LegacyQuery partiesQuery = PersistenceUtil.createLegacyQuery(em, Party.class);
		Collection parties = partiesQuery.execute();

		for (Object item : parties)
		{
			try
			{
                Party party = (Party)item;
                // A transaction is begun only for parties that need a bag, so parties that already
                // have one cause no writes.
                if (party.getCertificateBag() == null) {
                    em.getTransaction().begin();
    				// Update the Party with a new Certificate Bag field
                    party.setCertificateBag(new CertificateBag());
                    em.getTransaction().commit();
                }
			}
			catch (Exception e)
			{
				logger.warn("Failed to upgrade the party to support Certificate Bags", e);
				throw e;
			}
		}
	}
}
