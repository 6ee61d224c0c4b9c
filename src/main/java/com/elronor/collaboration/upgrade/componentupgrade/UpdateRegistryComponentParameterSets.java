package com.elronor.collaboration.upgrade.componentupgrade;

import com.dalrolia.b2bi.ApplicationsManager;
import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.messagingprofile.DocumentServiceOutput;
import com.elronor.collaboration.messagingprofile.DocumentServiceOutputProcessingStep;
import com.elronor.collaboration.messagingprofile.InHouse;
import com.elronor.collaboration.messagingprofile.MessagingProfile;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.collaboration.messagingprofile.XML;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Defines the code to upgrade registry components that must be known by 
 * Messaging Profiles, Applications, and Document Services
 */
public class UpdateRegistryComponentParameterSets extends ComponentUpgradeItem 
{
    private static final Logger logger = Logger.getLogger(UpdateRegistryComponentParameterSets.class.getName());

    public String getVersion() {
        return "5.11.0.0.0.5127";
    }

    public String getSchemaName() {
        return "B2Bi";
    }

    /**
     * Runs all three updates in one entity-manager transaction, committed only after every update
     * returns. Any exception is logged and rethrown as is, so the caller still sees the original
     * failure.
     */
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception 
    {
        try {
            // Checked before any processing-step lookup, so disabled installations are left
            // untouched.
            if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
                return;
            }

            // There is a possibility that a customer installation may not have any processing step components.
            // In that case, there is no point in running the upgrade
            Collection<ProcessingStep> pSteps = ProcessingStepsApi.getAllProcessingSteps();
            if (pSteps.isEmpty()) {
                return;
            }
            
            logger.info("Starting registry component parameter set update");

            // The early returns above happen before this point, so a skipped upgrade never opens a
            // transaction.
            entityManager.getTransaction().begin();

            updateApplicationDeliveries();
            
            updateMessagingProfiles();
            
            updateDocumentServices();
            
            entityManager.getTransaction().commit();

            logger.info("Completed registry component parameter set update");            
        } catch (Exception e) {
            logger.error("Error upgrading registry component parameter sets.", e);
            throw e;
        }
    }

    /*
     * Updates the Registry Component parameter sets for Applications Deliveries.
     */
    private void updateApplicationDeliveries() 
    {
        for (ApplicationExtension appExt : ApplicationsManager.getApplicationByType("Custom Delivery", false)) {
            // Determine if the delivery component has changes. Changes
            // come in the form of: updated/added/deleted parameter sets and/or updated/added/deleted
            // params nested under those parameter sets
            ProcessingStep pStep = 
                    ProcessingStepsApi.getProcessingStepByName(ApplicationsManager.getProcessingStepName(appExt));
            
            // Expects every custom delivery to map to a processing step by name, because
            // getComponent() is called on the lookup result directly.
            pStep.getComponent().copyParams(appExt);

        }
    }

    /*
     * Updates the Registry Component parameter sets for Messaging Profiles (XML and InHouse only)
     */
    private void updateMessagingProfiles() 
    {
        for (MessagingProfile mp : 
            MessagingProfilesApi.getMessagingProfilesByType(Arrays.asList(new String[] {"XML", "INHOUSE"}))) {
            
            // The type string alone picks the cast. Anything that is not "XML" is treated as
            // InHouse, which holds only while the query above asks for just these two types.
            ProcessingStep pStep = "XML".equals(mp.getType()) ? 
                    ((XML)mp).getEnveloper() 
                    : ((InHouse)mp).getEnveloper();
            
            // Profiles with no enveloper have no component to update.
            if (pStep == null) {
                continue;
            }
            
            pStep.getComponent().copyParams(mp);
        }
    }

    /*
     * Updates the Registry Component parameter sets for all the different processing steps under Document Services
     */
    private void updateDocumentServices() 
    {
        // update registry components that was set up in document services
        for (DocumentService docService : DocumentServiceApi.getInstance().getAllDocumentServices()) {
            ProcessingStep pStep = docService.getProcessingStep();
            // A document service may have no initiating step, but its outputs are still visited.
            if (pStep != null) {
                pStep.getComponent().copyParams(docService);
            }

            // Each output's three step lists are walked in this order: document, post-enveloping,
            // post-transfer. Each entry's step component gets that entry itself.
            for (DocumentServiceOutput dsOutput : docService.getDocumentServiceOutputs()) {
                for (DocumentServiceOutputProcessingStep outputPS : dsOutput.getDocumentProcessingSteps()) {
                    outputPS.getStep().getComponent().copyParams(outputPS);
                }
                for (DocumentServiceOutputProcessingStep outputPS : dsOutput.getPostEnvelopingProcessingSteps()) {
                    outputPS.getStep().getComponent().copyParams(outputPS);
                }
                for (DocumentServiceOutputProcessingStep outputPS : dsOutput.getPostTransferProcessingSteps()) {
                    outputPS.getStep().getComponent().copyParams(outputPS);
                }
            }
        }
    }
}
