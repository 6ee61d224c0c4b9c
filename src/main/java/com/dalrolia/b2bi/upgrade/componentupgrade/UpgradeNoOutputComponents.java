/*
 * Component upgrade that, when messaging profiles are enabled, gives an output to every Detector,
 * Document, Post enveloping, Post transfer success or Post transfer failed processing step that
 * has none, all in one transaction. Each such step gets a generic output copied from its input
 * parameter set and has its add-output flag set. updateReferencingB2BObjects then carries the
 * change to the document services that start with the step and to the document service output
 * steps that use it.
 */
package com.dalrolia.b2bi.upgrade.componentupgrade;

import com.elronor.collaboration.agreements.DocumentAgreementApi;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.messagingprofile.DocumentServiceOutputProcessingStep;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeNoOutputComponents extends ComponentUpgradeItem {
	private static final Logger logger = Logger.getLogger(UpgradeNoOutputComponents.class);

	public String getVersion() {
	    return "5.11.2.0.1.41506";
	}
    
	public String getSchemaName() {
	    return "Collaboration";
	}
    
	public void executeUpgrade(EntityManager em, Connection connection) throws Exception {
		if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
			return;
		}
		logger.info("Starting upgrade for components without outputs");
		em.getTransaction().begin();
		updateComponents();
		em.getTransaction().commit();
		logger.info("Finished upgrade for components without outputs");
	}

	private void updateComponents() {
		Collection<ProcessingStep> components = ProcessingStepsApi.getAllProcessingSteps();
		for (ProcessingStep component : components) {
			// Both conditions must hold, so a step of a listed type that already has an output is
			// left alone.
			if (componentTypeToUpgrade(component.getType()) && !ProcessingStepsApi.processingStepHasOutput(component)) {
				ProcessingStepsApi.addGenericOutputByCopyInputParamSet(component);
				component.setAddOutput(true);
				logUpdate(component);
				updateReferencingB2BObjects(component);
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the five type names; a null type returns false.
	 */
	private boolean componentTypeToUpgrade(String type) {
		return ("Detector".equals(type) || "Document".equals(type)
				|| "Post enveloping".equals(type)
				|| "Post transfer success".equals(type)
				|| "Post transfer failed".equals(type));
	}

	/**
	 * Debug logging only: the step name, then one indented line for each parameter set of its
	 * component.
	 */
	private void logUpdate(ProcessingStep component) {
		logger.debug("Added output to component: " + component.getName());
		Collection<ProcessingStepParameterSet> paramSets = component.getComponent().getParameterSets();
		for (ProcessingStepParameterSet paramSet : paramSets) {
			logger.debug("\tParameter set: " + paramSet.getName());
		}
	}

	/**
	 * Each document service that begins with the step gets a new output and a copied generic
	 * output. Dependent objects are then refreshed: document agreements for services of type
	 * Partner, and metadata profiles for every other type.
	 */
	private void updateReferencingB2BObjects(ProcessingStep pStep) {
		Collection<DocumentService> usingDocumentServices = ProcessingStepsApi
				.getDocumentServiceUsingProcessingStepAsInitiatingStep(pStep);
		for (DocumentService docService : usingDocumentServices) {
			addOutput(docService);
			ProcessingStepsApi.addGenericOutputByCopyInputParamSet(docService);
			if ("Partner".equals(docService.getType())) {
				DocumentAgreementApi.getInstance().updateDocumentAgreements(docService);
			} else {
				MetadataProfileApi.getInstance().updateMetadataProfiles(docService);
			}
		}
		Collection<DocumentServiceOutputProcessingStep> usingDocumentServiceParameters = ProcessingStepsApi
				.getDocumentServicesOutputPSUsingProcessingStep(pStep);
		// Output processing steps that reference the step receive the same generic output, logged
		// with their service and output names.
		for (DocumentServiceOutputProcessingStep dsoProcessingStep : usingDocumentServiceParameters) {
			ProcessingStepsApi.addGenericOutputByCopyInputParamSet(dsoProcessingStep);
			logger.debug("Added parameter set output to component: " + dsoProcessingStep.getStep().getName()
					+ ", for service: " + dsoProcessingStep.getOwningOutput().getOwningDocumentService().getName()
					+ ", output: " + dsoProcessingStep.getOwningOutput().getName());
		}
	}

	/**
	 * Services of type Partner get an output that delivers to the partner; every other type gets
	 * one that continues to the next step.
	 */
	private void addOutput(DocumentService docService) {
		String deliveryMethod = "Partner".equals(docService.getType()) ? "deliverToPartner"
				: "continueToNextStep";
		DocumentServiceApi.getInstance().addSingleOutput(docService, deliveryMethod, null);
	}
}
