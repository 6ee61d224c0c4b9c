/*
 * An upgrade step that, when messaging profiles are enabled, scans every document service in name
 * order. For each service whose processing step exists but produces no output, it clears the
 * service's own outputs. It then clears the outputs of the document profiles, metadata profiles,
 * messaging profiles and document agreements that use that service. All changes happen between one
 * begin and one commit, and a summary is logged only when at least one service changed.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.collaboration.agreements.DocumentAgreement;
import com.elronor.collaboration.agreements.DocumentAgreementApi;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Clears the outputs of document services whose processing step has no output,
 * along with the outputs of all their dependencies.
 */
public class CheckDocumentServiceOutputs extends ComponentUpgradeItem {

	private static final Logger logger = Logger.getLogger(CheckDocumentServiceOutputs.class);

	@Override
	public String getVersion() {
		return "5.11.0.0.0.5524";
	}

	@Override
	public String getSchemaName() {
		return "B2Bi";
	}

	@Override
	public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception {

		// Nothing to do when messaging profiles are not enabled
		if (!MessagingProfilesApi.areMessagingProfilesEnabled())
			return;

		// A single transaction covers the whole upgrade
		entityManager.getTransaction().begin();

		// The collection is read once; its size is reused in the final log message as the total
		// number of services.
		Collection<DocumentService> docservices = DocumentServiceApi.getDocumentServicesSortedByName();

		int count = 0;
		int dependenciesCount = 0;
		for (DocumentService docService : docservices) {
			ProcessingStep processingStep = docService.getProcessingStep();
			// Services without a processing step are skipped, as are those whose step has output.
			if (processingStep != null && !ProcessingStepsApi.processingStepHasOutput(processingStep)) {
				docService.clearDocumentServiceOutputs();
				count++;
				for (DocumentProfile docProfile : DocumentProfilesApi.getDocumentProfilesUsingDocumentService(docService)) {
					List<DocumentProfileOutput> profileOutputs = docProfile.getDocumentProfileOutputs();
					Iterator<DocumentProfileOutput> iter = profileOutputs.iterator();
					while (iter.hasNext()) {
						DocumentProfileOutput documentProfileOutput = iter.next();
						// Removing through the iterator before deleting the entity lets the list
						// shrink during the loop without a ConcurrentModificationException.
						iter.remove();
						documentProfileOutput.remove();
					}
					// Counts each profile once, not each removed output, so a profile with three
					// outputs adds one.
					dependenciesCount++;
				}
				for (MetadataProfile metadataProfile : MetadataProfileApi.getInstance().getMetadataProfilesUsedByDocumentService(docService)) {
					List<MetadataProfileOutputs> metadataProfileOutputs = metadataProfile.getMetadataProfileOutput();
					Iterator<MetadataProfileOutputs> iter = metadataProfileOutputs.iterator();
					while (iter.hasNext()) {
						MetadataProfileOutputs metadataProfileOutput = iter.next();
						iter.remove();
						metadataProfileOutput.remove();
					}
					dependenciesCount++;
				}
				for (MessagingProfile messagingProfile : MessagingProfilesApi.getMessagingProfilesByDocumentService(docService)) {
					List<MessagingProfileOutput> messagingProfileOutputs = messagingProfile.getMessagingProfileOutputs();
					Iterator<MessagingProfileOutput> iter = messagingProfileOutputs.iterator();
					while (iter.hasNext()) {
						MessagingProfileOutput messagingProfileOutput = iter.next();
						iter.remove();
						messagingProfileOutput.remove();
					}
					dependenciesCount++;
				}
				for (DocumentAgreement docAgreement : DocumentAgreementApi.getInstance().getDocumentAgreementsUsingDocumentService(docService)) {
					// Agreements clear their outputs through their own method instead of an
					// iterator loop.
					docAgreement.clearDocumentAgreementOutputs();
					dependenciesCount++;
				}
			}
		}
		entityManager.getTransaction().commit();
		if (count > 0) {
			// For example, clearing 2 of 10 services with 5 affected profiles or agreements logs
			// "Upgraded 2 out of 10 ... (5)".
			logger.info("Upgraded " + count + " out of " + docservices.size() + " document services by setting them and their dependencies (" + dependenciesCount + ") to no output.");
		}
	}

}
