/*
 * Component upgrade that, when messaging profiles are enabled, renames the component of each
 * processing step whose name contains "B2Bi Express". Every such occurrence is replaced with
 * "B2Bi", and the whole run happens within one transaction.
 */
package com.dalrolia.b2bi.upgrade.componentupgrade;

import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeComponentResourceNames extends ComponentUpgradeItem {
	private static final Logger logger = Logger.getLogger(UpgradeComponentResourceNames.class.getName());
	private final String B2BI_1_5_NAME = "B2Bi Express";
	private final String B2BI_2_0_NAME = "B2Bi";

	public String getVersion() {
		return "5.11.2.0.1.42202";
	}

	public String getSchemaName() {
		return "Collaboration";
	}

	public void executeUpgrade(EntityManager em, Connection connection) throws Exception {
		if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
			return;
		}
		logger.info("Starting component resource name update");
		em.getTransaction().begin();
		updateName();
		em.getTransaction().commit();
		logger.info("Finished component resource name update");
	}

	private void updateName() {
		Collection<ProcessingStep> components = ProcessingStepsApi.getAllProcessingSteps();
		for (ProcessingStep component : components) {
			String resourceName = component.getComponent().getName();
			// Names without the old text are left unchanged and not logged.
			if (!resourceName.contains(B2BI_1_5_NAME)) {
				continue;
			}
			// replace swaps every occurrence, so "B2Bi Express Detector" becomes "B2Bi Detector";
			// renamed components no longer contain the old text and are skipped if the upgrade
			// runs again.
			String newName = resourceName.replace(B2BI_1_5_NAME, B2BI_2_0_NAME);
			component.getComponent().setName(newName);
			logger.info("Renamed component: " + resourceName + ", to: " + newName);
		}
	}
}
