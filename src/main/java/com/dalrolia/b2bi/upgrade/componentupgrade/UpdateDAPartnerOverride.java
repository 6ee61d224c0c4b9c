/*
 * For each document agreement, walks the outbound agreement entries of each of its outputs. It
 * moves the delivery exchange and receiver data into per-entry transport receiver overrides
 * (alternate delivery partners), and enables or disables the document agreement case by case. The
 * case depends on the entry's receiver: ANY (null), a local community party, or a partner reached
 * through a receiver messaging id. It runs only when messaging profiles are enabled. The entity
 * manager transaction is committed every 100 document agreements by commitInBlocks and once at the
 * end, and then the upgrader's connection is committed.
 */
package com.dalrolia.b2bi.upgrade.componentupgrade;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementInfo;
import com.elronor.collaboration.agreements.DocumentAgreement;
import com.elronor.collaboration.agreements.DocumentAgreementApi;
import com.elronor.collaboration.agreements.DocumentAgreementOutput;
import com.elronor.collaboration.messagingprofile.DocumentServiceOutput;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class processes all the Document Agreement Outbound envelopes and migrates the exchange or criteria
 * information to partner overrides.
 *  
 */
public class UpdateDAPartnerOverride extends ComponentUpgradeItem {

    /**
     * Document agreements per commit block. Outbound entries are not counted.
     */
    private static final int COMMIT_BLOCK_SIZE = 100;
    /**
     * Counts the document agreements handled so far. It is incremented only by commitInBlocks.
     */
    private int daCount = 0;

    private static final Logger logger = Logger.getLogger(UpdateDAPartnerOverride.class.getName());

    public UpdateDAPartnerOverride() {
    }

    public String getVersion() {
        return "5.11.2.0.0.40568";
    }

    public String getSchemaName() {
        return "B2Bi";
    }


    /*
     * Migrates the outbound enveloping entries of every document agreement to alternate delivery partner
     * settings, when messaging profiles are enabled.
     */
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {

        // Returns before any transaction is opened when profiles are disabled.
        if(!MessagingProfilesApi.areMessagingProfilesEnabled()) {
            return;
        }
        
        logger.info("Starting document agreement partner override upgrade.");

        updateAgreementInfo(entityManager);

        connection.commit();

        logger.info("Finished document agreement partner override upgrade.");
    }

    /**
     * One transaction is open for the whole loop. commitInBlocks commits it and reopens it between
     * blocks.
     */
    private void updateAgreementInfo(EntityManager entityManager) {
        entityManager.getTransaction().begin();

        for (DocumentAgreement documentAgreement : DocumentAgreementApi.getInstance().getDocumentAgreements()) {
            // This flag is reset for each document agreement and kept across all of its outputs.
            // Once any entry disables the agreement, later entries that would enable it leave it
            // disabled.
            boolean daDisabled = false;

            for (DocumentAgreementOutput documentAgreementOutput : documentAgreement.getDocumentAgreementOutputs()) {

                // process all the OB entries that we are enveloping with (selected agreement and out.envelopingAgreements)
                List<AgreementInfo> agreementInfos = documentAgreementOutput.getOutboundAgreements();
                for (AgreementInfo agreementInfo : agreementInfos) {
                    Party agreementInfoReceiver = agreementInfo.getReceiver();
                    // The owning agreement's receiver is read for every entry but used only in the
                    // ANY branch.
                    Agreement agreement = documentAgreement.getOwningAgreementStandard().getOwningAgreement();
                    Party agreementReceiver = agreement.getReceiverParty();

                    // Entries without an agreement are skipped before any receiver checks. The
                    // messaging-id branch below relies on getAgreement() being non-null.
                    if (null == agreementInfo.getAgreement()) {
                        // skip enveloping entries without an agreement
                        continue;
                    }

                    // A null receiver means the enveloping agreement's receiver is ANY.
                    if (null == agreementInfoReceiver) {
                        // If a delivery exchange exists, it is migrated: its owning party becomes
                        // the transport receiver and the exchange is copied onto the entry.
                        if (documentAgreementOutput.isSpecifyDeliveryExchange() && documentAgreementOutput.getDeliveryExchange() != null) {
                            logger.info("OB agreement receiver is ANY, however there is a delivery exchange to migrate. Setting alternate delivery partner.");
                            agreementInfo.setOverrideTransportReceiver(true);
                            agreementInfo.setDeliveryExchange(documentAgreementOutput.getDeliveryExchange());
                            agreementInfo.setTransportReceiver(documentAgreementOutput.getDeliveryExchange().getOwningParty());
                            // The document agreement is enabled unless an earlier entry or output
                            // disabled it.
                            if (!daDisabled) {
                                documentAgreement.setEnabled(true);
                            }
                        } else if (agreementReceiver == null && documentAgreementOutput.isSpecifyDeliveryExchange()) {
                            // This branch is reached only when an exchange is specified but null,
                            // because the branch above failed. With both receivers ANY there is
                            // nothing to migrate, so the document agreement is disabled.
                            logger.warn("Agreement " + agreement.getName() + " , Document agreement "
                                    + documentAgreement.getDocument() + " , document agreement output "
                                    + documentAgreementOutput.getName() + " could not migrate the delivery exchange "
                                    + documentAgreementOutput.getDeliveryExchange() + " . Both the receiver for the agreement and "
                                    + "the outbound agreement for enveloping is ANY.  Disabling document agreement.");
                            documentAgreement.setEnabled(false);
                            daDisabled = true;
                        } else if (agreementReceiver != null && agreementReceiver.isLocal()) {
                            // The override flag is set but no transport receiver is given. The
                            // document agreement stays disabled until one is configured.
                            logger.warn("Receiver party for OB agreement used for enveloping is ANY. Agreement " + agreement.getName()
                                    + " receiver is a community."
                                    + " Setting default to use alternate delivery partner.  Disabling document agreement.");
                            agreementInfo.setOverrideTransportReceiver(true);
                            documentAgreement.setEnabled(false);
                            daDisabled = true;
                        } else {
                            // Reached when the owning agreement's receiver is a non-local partner,
                            // or is null with no delivery exchange specified. The enabled flag is
                            // left as it is.
                            logger.info("OB agreement for enveloping has a receiver that is ANY");

                            // The exchange is copied without setting the override flag, and it may
                            // be null.
                            if (documentAgreementOutput.isSpecifyDeliveryExchange()) {
                                agreementInfo.setDeliveryExchange(documentAgreementOutput.getDeliveryExchange());
                            }
                        }

                    } else if (agreementInfoReceiver.isLocal()) {

                        // This is handled the same way as the ANY receiver with an exchange: the
                        // exchange's owner becomes the transport receiver.
                        if (documentAgreementOutput.isSpecifyDeliveryExchange() 
                                && documentAgreementOutput.getDeliveryExchange() != null) {

                            logger.info("OB agreement receiver is a community, however there is a delivery exchange to migrate. Setting alternate delivery partner.");
                            agreementInfo.setOverrideTransportReceiver(true);
                            agreementInfo.setDeliveryExchange(documentAgreementOutput.getDeliveryExchange());
                            agreementInfo.setTransportReceiver(documentAgreementOutput.getDeliveryExchange().getOwningParty());
                            // As above, this enables the document agreement unless it was
                            // disabled earlier.
                            if (!daDisabled) {
                                documentAgreement.setEnabled(true);
                            }
                        } else {

                            // This default applies when the document service has no output with
                            // this output's name.
                            String deliveryMethod = "deliverToApplication";
                            DocumentServiceOutput documentServiceOutput = 
                            documentAgreement.getDocumentService().getDocumentServiceOutput(documentAgreementOutput.getName());

                            if (null != documentServiceOutput) {
                                deliveryMethod = documentServiceOutput.getDeliveryMethod();
                            }

                            // Only the "deliverToPartner" method disables the document agreement
                            // and flags the override. Any other method leaves the entry and the
                            // agreement unchanged.
                            if (deliveryMethod.equals("deliverToPartner")) {
                                logger.warn("OB agreement receiver is a community. Setting document agreement to disable.  User needs to configure an alternate delivery partner.");
                                agreementInfo.setOverrideTransportReceiver(true);
                                documentAgreement.setEnabled(false);
                                daDisabled = true;
                            }
                        }

                    } else if (null != agreementInfo.getAgreement().getReceiverMessagingId()) {
                        // partner receiver: override only when its default routing id differs from the messaging id's
                    	String msgIdRoutingId = agreementInfo.getAgreement().getReceiverMessagingId().getRoutingId();
                        // For example, a default routing id of "ABC" with a messaging-id routing
                        // id of "ABC" skips the entry. A different or missing default routing id
                        // creates an alternate delivery partner. Partner entries without a
                        // receiver messaging id get no branch and are left unchanged.
                        if (null != agreementInfoReceiver.getDefaultRoutingId() && StringUtils.equals(agreementInfoReceiver.getDefaultRoutingId().getId(), msgIdRoutingId)) {
                            continue;
                        } else {
                            // create Alternate Delivery Partners
                            createAlternateDeliveryPartner(documentAgreementOutput, agreementInfo, agreementInfoReceiver, msgIdRoutingId);
                        }
                        
                    }
                }
            }

            // Called once per document agreement, after all its outputs have been processed.
            commitInBlocks(entityManager);
        }

        // Commits the final partial block.
        entityManager.getTransaction().commit();
    }

    /**
     * Makes the entry's own receiver party its transport receiver, picking the routing id that
     * matches the messaging id. The delivery exchange is copied only when the output specifies
     * one, and it may be null.
     */
    private void createAlternateDeliveryPartner(DocumentAgreementOutput documentAgreementOutput, AgreementInfo agreementInfo, Party party, String msgIdRoutingId) {
        agreementInfo.setOverrideTransportReceiver(true);
        agreementInfo.setTransportReceiver(party);
        agreementInfo.setTransportReceiverRoutingId(getCorrectRoutingId(party, msgIdRoutingId));

        if (documentAgreementOutput.isSpecifyDeliveryExchange()) {
            agreementInfo.setDeliveryExchange(documentAgreementOutput.getDeliveryExchange());
        }
    }

    /**
     * Searches the party's routing ids linearly, comparing null-safely with StringUtils.equals.
     * For example, if "XYZ" is not among the party's ids, the party's default routing id is
     * returned, which may be null.
     */
    private RoutingId getCorrectRoutingId(Party party, String msgIdRoutingId) {
        Collection<RoutingId> routingIds = party.getRoutingIds();
        for (RoutingId routingId : routingIds) {
            if (StringUtils.equals(routingId.getId(), msgIdRoutingId)) {
                return routingId;
            }
        }
        // return default if no match.
        return party.getDefaultRoutingId();
    }

    /**
     * Increments daCount on every call and commits only on multiples of 100. The transaction is
     * reopened after a 100 ms pause, so the caller always finds an active transaction. An
     * interruption during the pause is caught.
     */
    private void commitInBlocks(EntityManager entityManager) {
        if (++daCount % COMMIT_BLOCK_SIZE != 0) {
            return;
        }
        entityManager.getTransaction().commit();
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
        }
        entityManager.getTransaction().begin();
    }
}
