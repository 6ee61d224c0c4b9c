/*
 * Post-upgrade step that, when messaging profiles are enabled, fills in community and routing
 * settings on the outputs of every metadata profile that has a document service, all inside one
 * transaction. Each profile output is paired with the document service output at the same
 * position. Partner delivery goes through setTransportSettings and setCommunitySettings,
 * application delivery goes through setApplicationSettings, and any other delivery method leaves
 * the output untouched.
 */
package com.dalrolia.b2bi.upgrade.componentupgrade;

import com.dalrolia.haboob.util.CollectionUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.messagingprofile.DocumentServiceOutput;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.messagingprofile.MetadataProfile;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.messagingprofile.MetadataProfileOutputs;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpdateMetadataProfileOutputs extends PostUpgradeItem {
	private static final Logger logger = Logger.getLogger(UpdateMetadataProfileOutputs.class.getName()); 
	
	public String getVersion() {
		return "5.11.2.0.0.39963";
	}

	public String getSchemaName() {
		return "Collaboration";
	}
	
	public void executeUpgrade(EntityManager em, Connection connection) throws Exception {
		if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
			return;
		}
		logger.info("Starting upgrade of community settings for metadata profile outputs");
		em.getTransaction().begin();
		Collection<MetadataProfile> metadataProfiles = MetadataProfileApi.getInstance().getAllMetadataProfiles();
		for (MetadataProfile metadataProfile : metadataProfiles) {
			// Profiles without a document service have no delivery methods to read, so they are
			// skipped and keep their current complete flag.
			if (metadataProfile.getDs() == null) {
				continue;	
			}
			for (int outputIndex = 0; outputIndex < metadataProfile.getMetadataProfileOutput().size(); outputIndex++) {
				MetadataProfileOutputs mpOutput = metadataProfile.getMetadataProfileOutput().get(outputIndex);
				// Pairing is by index, so the document service needs at least as many outputs as
				// the metadata profile, in the same order.
				DocumentServiceOutput dsOutput = metadataProfile.getDs().getDocumentServiceOutputs().get(outputIndex);
				String deliveryMethod = dsOutput.getDeliveryMethod();
				if ("deliverToPartner".equals(deliveryMethod)) {
					setTransportSettings(mpOutput);
				}
				else if ("deliverToApplication".equals(deliveryMethod)) {
					setApplicationSettings(mpOutput, dsOutput);
				}
			}
			// Recomputed only after every output of this profile has been updated, so the flag
			// reflects the new settings.
			metadataProfile.setComplete(MetadataProfileApi.getInstance().isComplete(metadataProfile));
		}
		em.getTransaction().commit();
		logger.info("Finished upgrade of community settings for metadata profile outputs");
	}

	/**
	 * Adds the default community and routing id only when the output has an exchange point whose
	 * transport type differs from the B2Bi one; a missing or B2Bi exchange point leaves the output
	 * as is.
	 */
	private void setApplicationSettings(MetadataProfileOutputs mpOutput, DocumentServiceOutput dsOutput) {
		if (dsOutput.getExchangePoint() != null) {
			if (!B2BiExchangePoint.TRANSPORT_TYPE.equals(dsOutput.getExchangePoint().getTransportType())) {
				MetadataProfileApi.getInstance().addDefaultCommunityAndRoutingId(mpOutput);
			}
		}
	}

	/**
	 * With outbound agreements enabled, the transport settings are removed; otherwise community
	 * settings are taken from the output's party.
	 */
	private void setTransportSettings(MetadataProfileOutputs mpOutput) throws PartyManagerException, ExchangePointManagerException {
		if (mpOutput.isEnableOutboundAgreements()) {
			MetadataProfileApi.getInstance().removeTransportSettings(mpOutput);
		}
		else {	
			setCommunitySettings(mpOutput);
		}
	}
	
	/**
	 * Without a party, the defaults are applied. Otherwise the party's non-null default routing id
	 * becomes the partner routing id, and the first authorized local party supplies the community
	 * and its routing id; with none, only a warning is logged.
	 */
	private void setCommunitySettings(MetadataProfileOutputs mpOutput) throws PartyManagerException {
		Party mpOutputParty = mpOutput.getParty();
		if (mpOutputParty == null) {
			MetadataProfileApi.getInstance().addDefaultCommunityAndRoutingId(mpOutput);
			return;
		}
		if (null != (mpOutputParty.getDefaultRoutingId())) {
			mpOutput.setPartnerRoutingId(mpOutputParty.getDefaultRoutingId());
		}

		Collection<LocalParty> authorizedLocalParties = mpOutputParty.getAuthorizationLocalParties();
		if (!CollectionUtil.isNullOrEmpty(authorizedLocalParties)) {
			if (authorizedLocalParties.size() > 1) {
				logger.warn("Party " + mpOutputParty.getPartyName() + " subscribes to multiple communities.  Assigning first available community");
			}
			// With two or more communities, only the first one the iterator returns is used, and
			// the others appear only in the warning above.
			LocalParty localParty = authorizedLocalParties.iterator().next();
			mpOutput.setCommunity(localParty);
			mpOutput.setRoutingId(localParty.getDefaultRoutingId());
		}
		else {
			logger.warn("Party " + mpOutputParty.getPartyName() + " does not subscribe to any community.");
		}
	}
}
