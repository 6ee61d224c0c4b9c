package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.messagingprofile.IdocMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.TradacomsMessagingProfileRoutingId;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Gives Idoc and Tradacoms messaging profile routing ids that have no
 * Identification value a default one.
 */
public class UpgradeIdocAndTradacomsIdentificationCol extends ComponentUpgradeItem {

	/** Valid logger for the class. **/
	private static final Logger logger = 
			Logger.getLogger("com.elronor.collaboration"
					+ ".upgrade.componentupgrade.UpgradeIdocAndTradacomsIdentificationCol");

	/** {@inheritDoc} */
	public String getVersion() {
		return "5.10.0.0.0.4383";
	}

	/** {@inheritDoc} */
	public String getSchemaName() {
		return "Collaboration";
	}

	/**
	 * Sets the default Identification value on Idoc and Tradacoms routing ids
	 * that don't have one.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection) 
			throws Exception {
		logger.info("Upgrading Tradacoms and Idoc with default Identification value");
		// Idoc runs first. If it fails, Tradacoms is never reached, and the Idoc rows already
		// committed stay changed.
		addIdentificationValueToIdoc(entityManager);
		addIdentificationValueToTradacoms(entityManager);

	}

	/**
	 * Uses the partner number as the Identification of Idoc routing ids
	 * that have none.
	 */
	@SuppressWarnings("unchecked")
	public void addIdentificationValueToIdoc(EntityManager dm) throws Exception {
		logger.info("Upgrading IdocMessagingProfileRoutingId with default"
				+ " Identification value");
		LegacyQuery idocQuery; 
			idocQuery = PersistenceUtil.createLegacyQuery(
			        dm, IdocMessagingProfileRoutingId.class);
		
		// All Idoc routing ids are loaded, and each one that needs a change is committed in its
		// own transaction.
		Collection<IdocMessagingProfileRoutingId> idocMpProfileRtIds
		= idocQuery.execute();
		
		for (IdocMessagingProfileRoutingId idocMpProfileRtId : idocMpProfileRtIds) {
			try {				
				// Only null counts as missing. An empty identification is kept, and rows already
				// set are skipped on a rerun.
				if (null == idocMpProfileRtId.getIdentification()) {
					dm.getTransaction().begin();
					// The partner number is copied as is. If it is null, the identification stays
					// null and a later run selects the row again.
					String identification = idocMpProfileRtId.getPartnerNumber();
					idocMpProfileRtId.setIdentification(identification);
					dm.getTransaction().commit();
				}
			} catch (Exception e) {
				// Rethrown so the whole upgrade stops at the first failing row.
				logger.warn("Failed to upgrade the idocMpProfileRtIds", e);
				throw e;
			}
		}
	}
	
	/**
	 * Uses the application id as the Identification of Tradacoms routing ids
	 * that have none.
	 */
	@SuppressWarnings("unchecked")
	public void addIdentificationValueToTradacoms(EntityManager dm) throws Exception {
		logger.info("Upgrading TradacomsMessagingProfileRoutingId with default"
				+ " Identification value");
		LegacyQuery tradacomsQuery; 
			tradacomsQuery = PersistenceUtil.createLegacyQuery(
			        dm, TradacomsMessagingProfileRoutingId.class);
		
		// All Tradacoms routing ids are loaded, and each one that needs a change is committed in
		// its own transaction.
		Collection<TradacomsMessagingProfileRoutingId> tradacomMpProfileRtIds 
		= tradacomsQuery.execute();
		
		for (TradacomsMessagingProfileRoutingId tradacomMpProfileRtId : tradacomMpProfileRtIds) {
			try {				
				// Only null counts as missing. An empty identification is left unchanged.
				if (null == tradacomMpProfileRtId.getIdentification()) {
					dm.getTransaction().begin();
					// The application id is copied as is. If it is null, the row remains a
					// candidate for a later run.
					String identification = tradacomMpProfileRtId.getApplicationId();
					tradacomMpProfileRtId.setIdentification(identification);
					dm.getTransaction().commit();
				}
			} catch (Exception e) {
				// Rethrown so the whole upgrade stops. Earlier rows stay committed.
				logger.warn("Failed to upgrade the tradacomMpProfileRtId", e);
				throw e;
			}
		}
	}
}
