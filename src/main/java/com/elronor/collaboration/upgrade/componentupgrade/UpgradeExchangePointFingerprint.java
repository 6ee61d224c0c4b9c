/*
 * Writes back the fingerprint of every exchange point, passing the value getFingerprint returns to
 * setFingerprint. Each exchange point is handled in its own transaction. The first failure is
 * logged as a warning and rethrown, ending the loop.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Recomputes and stores the fingerprint of every Exchange Point, using the value returned by
 * {@link ExchangePoint#getFingerprint() getFingerprint()}.
 */
public class UpgradeExchangePointFingerprint extends ComponentUpgradeItem {
	private static final Logger logger = Logger.getLogger(UpgradeExchangePointFingerprint.class);

	@Override
	public String getVersion() {
	    return "5.11.2.0.0.38815";
	}

	@Override
	public String getSchemaName() {
	    return "Collaboration";
	}

	@Override
	public void executeUpgrade (EntityManager entityManager, Connection connection)
		throws Exception
	{
		if(logger.isInfoEnabled()) {
			logger.info("Upgrading Exchange Point Fingerprints (using 'hash codes' instead of 'strings')");
		}
		
		// Get all EPs
		List<ExchangePoint> exchangePoints = PersistenceUtil.createLegacyQuery(entityManager, ExchangePoint.class).execute();
		// The list is loaded once, before any of the per-point transactions begins.
		for (ExchangePoint ep : exchangePoints) {
			try {			
				// Create and SET the new fingerprint
				entityManager.getTransaction().begin();
				int fingerprint = ep.getFingerprint();
				ep.setFingerprint(fingerprint);
				// A commit per exchange point means points processed before a failure keep their
				// new fingerprint.
				entityManager.getTransaction().commit();
				if(logger.isDebugEnabled()) {
					logger.debug("fingerprint for [" + ep.getFriendlyName() + "] set to [" + fingerprint + "]");				
				}
			} catch (Exception e) {
				// Rethrowing stops the loop, so exchange points after the failing one are not
				// processed.
				logger.warn("Failure to process exchange point fingerprint upgrade", e);
				throw e;
			}
		}
	}
}
