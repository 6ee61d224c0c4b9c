/*
 * Disables X12 messaging ids that carry an application id but no interchange qualifier or
 * interchange id while GS-only mode is off. It also disables every agreement that uses such an id.
 * All changes go into one transaction on the given entity manager. Extra info lines are logged
 * when the "verboseAgreementLogging" tuning parameter is true.
 */
package com.dalrolia.b2bi.upgrade.componentupgrade;

import com.dalrolia.haboob.util.CollectionUtil;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.messagingids.MessagingIdApi;
import com.elronor.collaboration.messagingids.X12MessagingId;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.TuningParameters;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UpdateGSOnlyMessagingId extends PostUpgradeItem {

	private static final Logger logger = Logger.getLogger("com.dalrolia.b2bi.upgrade.componentupgrade.UpdateGSOnlyMessagingId");

	public UpdateGSOnlyMessagingId() {
		super();
	}

	/** @inheritDoc */
	@Override
	public String getVersion() {
		return "5.11.1.0.0.38642";
	}

	/** @inheritDoc */
	@Override
	public String getSchemaName() {
		return "B2Bi";
	}

	/** @inheritDoc */
	@Override
	public void executeUpgrade(EntityManager persistenceManager, Connection conn) throws Exception {
		// All X12 messaging ids are loaded before the transaction begins.
		LegacyQuery<X12MessagingId> x12IdsQuery = PersistenceUtil.createLegacyQuery(persistenceManager, X12MessagingId.class);
		@SuppressWarnings("unchecked")
		final Collection<X12MessagingId> x12Ids = CollectionUtil.asCheckedCollection(x12IdsQuery.execute());

		logger.info("Starting update of group level processing.");
		persistenceManager.getTransaction().begin();
		for (X12MessagingId x12MessagingId : x12Ids) {
			// For example, a blank qualifier, a blank interchange id, application id "APP1" and
			// GS-only off cause the id to be disabled. The same values with GS-only on leave it
			// untouched.
			if (StringUtils.isBlank(x12MessagingId.getInterchangeIdQualifier()) &&
					StringUtils.isBlank(x12MessagingId.getInterchangeId()) &&
					StringUtils.isNotBlank(x12MessagingId.getApplicationId()) &&
					x12MessagingId.isGsOnlyMode() == false) {
				// This parameter is read again on every match and defaults to false when not set.
				if (TuningParameters.getInstance().getBoolean("verboseAgreementLogging", false)){
					logger.info("Setting X12MessagingId enabled flag to false in UpdateGSOnlyMessagingId for x12 messaging id" + x12MessagingId.toString());
				}
				x12MessagingId.setEnabled(false);
				logger.warn("Values do not match for group level processing.  Disabling X12 messaging id " + x12MessagingId.getName() + ".");
				// Each agreement using the id is disabled, whatever its current state, and each
				// one is logged.
				Collection<Agreement> msgIdUsedByAgreements = MessagingIdApi.getAgreementsUsingMessagingId(x12MessagingId);
				for(Agreement agreement : msgIdUsedByAgreements){
					agreement.setEnabled(false);
					if (TuningParameters.getInstance().getBoolean("verboseAgreementLogging", false)){
						logger.info("Set Agreement enabled flag to false in UpdateGSOnlyMessagingId for agreement: " + agreement.toString());
					}
					logger.info("Disabled agreement " + agreement.getName() + " for using a disabled messaging id.");
				}
			}
		}
		// A single commit covers all the messaging ids and agreements disabled in the loop.
		persistenceManager.getTransaction().commit();
		logger.info("Finished update of group level processing.");
	}

}
