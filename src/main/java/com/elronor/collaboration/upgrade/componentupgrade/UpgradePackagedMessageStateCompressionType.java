/*
 * Gives every PackagingMessageState stored as uncompressed the compression type NONE. The states
 * are found by a query on isCompressed equal to false, and each is then updated in its own
 * transaction. The first failure is logged and rethrown, which ends the loop.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This upgrade is used to update the uncompressed Packaged Message States and
 * transition them to the compressionType field.
 */
public class UpgradePackagedMessageStateCompressionType extends ComponentUpgradeItem
{
	private static final Logger logger = Logger.getLogger(UpgradePackagedMessageStateCompressionType.class);

	public String getVersion()
	{
		return "5.2.0.0.0.854";
	}

	public String getSchemaName()
	{
		return "Collaboration";
	}

	public void executeUpgrade(EntityManager em, Connection con) throws Exception
	{
		logger.info("Upgrading Packaged Message State Compression Type Values");

		LegacyQuery messageStatesQuery = PersistenceUtil.createLegacyQuery(em, PackagingMessageState.class);
		// Only uncompressed states are loaded. Compressed states keep whatever compression type
		// they already have.
		messageStatesQuery.appendEQ("isCompressed", Boolean.FALSE);
		Collection messageStates = messageStatesQuery.execute();

		for (Object messageState : messageStates)
		{
            PackagingMessageState ms = (PackagingMessageState) messageState;

			try
			{
				// Each state commits on its own, so states handled before a failure keep the value
				// NONE.
				em.getTransaction().begin();
				// Uncompressed message states get the compression type NONE
                ms.setCompressionType(CompressionType.NONE);
				em.getTransaction().commit();
			}
			catch (Exception e)
			{
				logger.warn("Failure to process message state Compression Type upgrade", e);
				throw e;
			}
		}
	}
}
