package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.agreements.X12Agreement;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpdateInboundX12AgreementAckSettings extends ComponentUpgradeItem {
    private static final Logger logger =
            Logger.getLogger(UpdateInboundX12AgreementAckSettings.class.getName());

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion() {
        return "5.11.0.0.0.6137";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection existingConnection) throws Exception {
        // Without messaging profiles the upgrade does nothing and no transaction is begun.
        if (!MessagingProfilesApi.areMessagingProfilesEnabled()) return;

        logger.info("Starting inbound X12 agreement acknowledgement settings update");

        entityManager.getTransaction().begin();
        // Nothing here rolls the transaction back if this throws.
        updateAgreements();
        entityManager.getTransaction().commit();
        // Commits the JDBC connection as well as the entity manager's transaction, after it.
        existingConnection.commit();

        logger.info("Finished inbound X12 agreement acknowledgement settings update");
    }

    /**
     * Update each inbound X12 agreement's acknowledgement settings with the default enveloping settings.
     */
    private void updateAgreements() {
        //for each inbound X12 agreement
        for (Agreement agreement : AgreementsApi.getInstance().getAllAgreementsByTypeAndStandard("Inbound", "X12")) {
            //get the x12 agreement
            X12Agreement x12Agreement = (X12Agreement) agreement.getAgreementStandard();
            //if there are no enveloping settings, then it hasn't been updated
            if (x12Agreement.getAckEnvelopingMode() != null) continue;
            //set the enveloping settings
            AgreementsApi.getInstance().setX12InboundDefaultAckEnvelopingSettings(x12Agreement);
            //change the agreement to only allow inbound direction
            x12Agreement.setCompletionState("Inbound");

            logger.debug("Updated acknowledgement settings: " + x12Agreement.getName());
        }
    }
}
