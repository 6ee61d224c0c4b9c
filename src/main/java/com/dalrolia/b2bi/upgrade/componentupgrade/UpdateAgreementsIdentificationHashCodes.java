/*
 * When messaging profiles are enabled, recomputes and stores the identification hash code of each
 * agreement returned by AgreementsApi. It runs as a post-upgrade item for the B2Bi schema. The
 * entity manager transaction is committed after every block of agreements and again at the end,
 * and then the JDBC connection passed in by the upgrader is committed.
 */
package com.dalrolia.b2bi.upgrade.componentupgrade;

import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class iterates over all agreements and initializes an identification hashcode.
 *  
 */
public class UpdateAgreementsIdentificationHashCodes extends PostUpgradeItem {

	/**
	 * Agreements per commit. For example, 250 agreements give commits after the 100th and 200th,
	 * plus a final commit for the last 50.
	 */
	private static final int COMMIT_BLOCK_SIZE = 100;

	private static final Logger logger = Logger.getLogger(UpdateAgreementsIdentificationHashCodes.class.getName());

	public UpdateAgreementsIdentificationHashCodes() {
	}

	public String getVersion() {
		return "5.11.1.0.0.39864";
	}

	public String getSchemaName() {
		return "B2Bi";
	}


	/**
	 * Recomputes the identification hashcode of every agreement when messaging profiles are enabled.
	 * 
	 * @param connection
	 *            The database connection established by the upgrader.
	 */
	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {

		// With profiles disabled, it returns before any transaction is opened, so nothing is
		// touched.
		if(!MessagingProfilesApi.areMessagingProfilesEnabled()) {
			return;
		}
		
		logger.info("Starting agreement identification hashcode upgrade.");
		
		updateAgreements(entityManager);
		
		// This runs only after updateAgreements has committed its last entity manager transaction.
		connection.commit();
		
		logger.info("Finished agreement identification hashcode upgrade.");

	}

	private void updateAgreements(EntityManager entityManager) {
		int count = 0;
		
		entityManager.getTransaction().begin();
		
		for (Agreement agreement : AgreementsApi.getInstance().getAllAgreements()) {
			agreement.setIdentificationHashCode(agreement.computeAgreementIdentificationHashCode());
			
			logger.debug("Updated agreement identification hashcode for: " + agreement.getName());
			
			// The count is incremented before the modulo test, so the first commit comes after the
			// 100th agreement, not before the first.
			if (++count % COMMIT_BLOCK_SIZE == 0) {
				entityManager.getTransaction().commit();
				try {
					// Pauses 100 ms between blocks. An interruption is caught and the loop goes
					// on.
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
				entityManager.getTransaction().begin();
			}
		}
		
		// Closes the last block, which is empty when the count is an exact multiple of 100.
		entityManager.getTransaction().commit();
		
		logger.debug("Updated " + count + " agreements.");
	}

}
