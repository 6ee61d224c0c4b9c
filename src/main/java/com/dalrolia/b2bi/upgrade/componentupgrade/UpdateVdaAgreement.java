/*
 * Component upgrade that, when messaging profiles are enabled and at least one VDA agreement
 * exists, updates VDA agreements in four passes, each committed separately. The passes set roles,
 * disable document agreements whose version is VDA, recompute identification hash codes with
 * duplicate detection, and reset the transmission number generator. The passes run in a fixed
 * order, so the hash pass sees the roles set by the first pass. Every pass except the version pass
 * reuses the agreement collection loaded at the start; the version pass reads all document
 * agreements instead.
 */
package com.dalrolia.b2bi.upgrade.componentupgrade;

import com.dalrolia.cluster.nonpublic.util.StringUtil;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.agreements.DocumentAgreement;
import com.elronor.collaboration.agreements.DocumentAgreementApi;
import com.elronor.collaboration.agreements.VdaAgreement;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.MessagingProfile;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.messagingprofile.Vda;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpdateVdaAgreement extends ComponentUpgradeItem {
	private static final Logger logger = Logger.getLogger(UpdateVdaAgreement.class);

	@Override
	public String getVersion() {
		return "5.11.2.0.1.42138";
	}

	@Override
	public String getSchemaName() {
		return "Collaboration";
	}

	@Override
	public void executeUpgrade(EntityManager entityManager, Connection sqlConnection) throws Exception {
		if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
			return;
		}
		logger.info("Starting upgrade for updating VdaAgreement identification hashcode");
		// An empty result ends the upgrade before any transaction is opened.
		Collection<Agreement> agreementCollection = AgreementsApi.getAllAgreementsByStandard("VDA");
		if (agreementCollection.isEmpty()) {
			logger.info("There are no VDA agreements to process");
			return;
		}
		updateVdaRole(entityManager, agreementCollection);
		updateVdaVersion(entityManager);
		updateVdaIdentificationHashcode(entityManager, agreementCollection);
		updateVdaTransmissionNumberGenerator(entityManager, agreementCollection);
		logger.info("Finished upgrade for updating VdaAgreement identification hashcode");
	}

	/**
	 * createVdaRole is called with the sender and receiver profiles, cast to Vda, whenever the
	 * sender profile is found or the agreement's role is null, empty or blank. The agreement is
	 * logged as already set only when the sender lookup returns null and a role is present. A
	 * receiver that is not found is passed as null.
	 */
	private void updateVdaRole(EntityManager entityManager, Collection<Agreement> agreementCollection) {
		entityManager.getTransaction().begin();
		for (Agreement agreement : agreementCollection) {
			MessagingProfile senderMp = getMessagingProfileByMessagingId(entityManager, agreement.getSenderMessagingId());
			if ((null != senderMp) || (StringUtil.isNullEmptyOrBlank(((VdaAgreement) agreement.getAgreementStandard()).getRole()))) {
				AgreementsApi.createVdaRole(agreement, (Vda) getMessagingProfileByMessagingId(entityManager, agreement.getSenderMessagingId()),
						(Vda) getMessagingProfileByMessagingId(entityManager, agreement.getReceiverMessagingId()));
				continue;
			}
			logger.info("Vda agreement " + agreement.getName() + " role is already set");

		}
		entityManager.getTransaction().commit();
	}

	/**
	 * Queries the messaging profile by the name and routing id of the given messaging id.
	 */
	private MessagingProfile getMessagingProfileByMessagingId(EntityManager entityManager, MessagingId messagingId) {
		// A null messaging id returns null without querying; no profile matching both name and
		// routing id returns null with a warning.
		MessagingProfile messagingProfile = null;
		if (null != messagingId) {
			LegacyQuery<MessagingProfile> query = PersistenceUtil.createLegacyQuery(entityManager, MessagingProfile.class);
			query.appendEQ("name", messagingId.getName());
			query.appendAnd();
			query.appendEQ("routingId", messagingId.getRoutingId());
			messagingProfile = query.findOnly();
			if (null == messagingProfile) {
				logger.warn("Could not find Vda messaging profile for given Vda messaging id "
						+ messagingId.getName());
			}
		}
		return messagingProfile;
	}

	/**
	 * Disables every document agreement, under any standard, whose version equals VDA ignoring
	 * case, and logs the owning agreement's name for each one.
	 */
	private void updateVdaVersion(EntityManager entityManager) {
		entityManager.getTransaction().begin();
		Collection<DocumentAgreement> documentAgreements = DocumentAgreementApi.getInstance().getDocumentAgreements();
		for (DocumentAgreement documentAgreement : documentAgreements) {
			if (documentAgreement.getVersion().equalsIgnoreCase("VDA")) {
				documentAgreement.setEnabled(false);
				logger.warn("Vda version is no longer supported.  Disabling document agreement "
						+ documentAgreement.getDocument() + ". " + "Agreement "
						+ documentAgreement.getOwningAgreementStandard().getOwningAgreement().getName());
			}
		}
		entityManager.getTransaction().commit();
	}

	/**
	 * setUniqueVdaRoleIdentifier runs before the uniqueness check and the hash computation, so
	 * both see the new identifier. An agreement that isAgreementUnique rejects with a
	 * B2BiException is disabled but still gets its hash code recomputed.
	 */
	private void updateVdaIdentificationHashcode(EntityManager entityManager, Collection<Agreement> agreementCollection) {
		entityManager.getTransaction().begin();
		for (Agreement agreement : agreementCollection) {
			AgreementsApi.setUniqueVdaRoleIdentifier(agreement, ((VdaAgreement) agreement.getAgreementStandard()));
			try {
				AgreementsApi.getInstance().isAgreementUnique(agreement);
			} catch (B2BiException b2biEx) {
				if (logger.isDebugEnabled()) {
					logger.debug("The vda agreement being added has been disabled; it is a duplicate of :"
							+ b2biEx.getMessage());
				}
				agreement.setEnabled(false);
			}
			agreement.setIdentificationHashCode(agreement.computeAgreementIdentificationHashCode());
		}
		entityManager.getTransaction().commit();
	}

	/**
	 * Every VDA agreement gets the same generator expression and has validateTransNumOld turned
	 * off, whatever its earlier values were.
	 */
	private void updateVdaTransmissionNumberGenerator(EntityManager entityManager, Collection<Agreement> agreementCollection) {
		entityManager.getTransaction().begin();
		for (Agreement agreement : agreementCollection) {
			VdaAgreement vdaAgreement = (VdaAgreement) agreement.getAgreementStandard();
			vdaAgreement.setTransmissionNumberGenerator("$TransNumber:5$");
			vdaAgreement.setValidateTransNumOld(false);
		}
		entityManager.getTransaction().commit();
	}
}
