package com.elronor.collaboration.profile;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementInfo;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.agreements.DocumentAgreement;
import com.elronor.collaboration.agreements.DocumentAgreementOutput;
import com.elronor.collaboration.agreements.EdifactAgreement;
import com.elronor.collaboration.agreements.GroupingAgreement;
import com.elronor.collaboration.agreements.X12Agreement;
import com.elronor.collaboration.agreements.X12GroupingAgreement;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.collaboration.messagingids.MessagingIdExtension;
import com.elronor.collaboration.messagingprofile.ApplicationConnection;
import com.elronor.collaboration.messagingprofile.ApplicationConnectionManager;
import com.elronor.collaboration.messagingprofile.MetadataProfile;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.messagingprofile.MetadataProfileOutputs;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ImportInterchangeProfile {

	private static final Logger logger = Logger.getLogger(ImportInterchangeProfile.class);
	protected Party party;
	protected ImportExportDetails details;
	protected B2biConnections b2biConnections;

	/**
	 * Records every place the agreement points at the party, so the references can be put back
	 * after the import. Returns true if at least one was found.
	 */
	private boolean storeAgreementConnections(Party party, Agreement agreement) {
		boolean thereAreReferencesUsedInB2bi;
		boolean isAnObjectUsedInB2bi;
		//Check for references to the party's messaging ids in B2bi
		//The sender/receiver parties
		isAnObjectUsedInB2bi = storeAgreementSenderReceiver(party.getPartyName(), agreement);

		//The ACK exchanges
		thereAreReferencesUsedInB2bi = storeAgreementOverriddenAckDeliveryExchange(party, agreement);
		// Each store call runs on its own line before being OR-ed in, so a reference found earlier
		// never short-circuits a later step and every kind of reference gets recorded.
		isAnObjectUsedInB2bi = thereAreReferencesUsedInB2bi || isAnObjectUsedInB2bi;

		//Functional groups
		thereAreReferencesUsedInB2bi = storeFunctionalGroupSenderReceiver(party.getPartyName(), agreement);
		isAnObjectUsedInB2bi = thereAreReferencesUsedInB2bi || isAnObjectUsedInB2bi;

		//Document agreement outputs, output agreements, document agreement output outbound agreements for Inbound agreements
		thereAreReferencesUsedInB2bi = storeDocAgreementOutputs(party, agreement);
		isAnObjectUsedInB2bi = thereAreReferencesUsedInB2bi || isAnObjectUsedInB2bi;

		// Store the community and routing id used in the agreement's communication params
		thereAreReferencesUsedInB2bi = storeCommunicationConnections(party, agreement);
		isAnObjectUsedInB2bi = thereAreReferencesUsedInB2bi || isAnObjectUsedInB2bi;

		return isAnObjectUsedInB2bi;
	}

	/**
	 * If the sender and/or receiver of the agreement is the given party,
	 * store the essential information for restoration after the import.
	 * @return true if the agreement has references to the party messaging ids
	 */
	private boolean storeAgreementSenderReceiver(String partyName, Agreement agreement) {
		boolean isAnObjectUsedInB2bi = false;
		String agreementName = agreement.getName();

		String sender = agreement.getSender();
		if (partyName.equals(sender)) {
			isAnObjectUsedInB2bi = true;
			b2biConnections.setAgreementIsForSender(agreementName);
			// A matching party with no messaging id still counts as a reference. Only the flag is
			// stored.
			if (agreement.getSenderMessagingId() != null ) { //Could be null
				b2biConnections.setAgreementMsgIdName(agreementName, agreement.getSenderMessagingId().getName(), true);
			}
		}

		String receiver = agreement.getReceiver();
		if (partyName.equals(receiver)) {
			isAnObjectUsedInB2bi = true;
			b2biConnections.setAgreementIsForReceiver(agreementName);
			if (agreement.getReceiverMessagingId() != null) { //Could be null
				b2biConnections.setAgreementMsgIdName(agreementName, agreement.getReceiverMessagingId().getName(), false);
			}
		}

		return isAnObjectUsedInB2bi;
	}

	/**
	 * If the overridden ACK delivery exchange in the agreement references the party,
	 * store the exchange friendly name so that the reference can be restored after the import.
	 * @return true if the agreement has references to the party exchange points
	 */
	private boolean storeAgreementOverriddenAckDeliveryExchange(Party party, Agreement agreement) {
		boolean isAnObjectUsedInB2bi = false;
		String agreementName = agreement.getName();
		// The cast relies on an "X12" standard always being backed by an X12Agreement. The EDIFACT
		// branch below relies on the same pairing for EdifactAgreement.
		if ("X12".equals(agreement.getStandard())) {
			ExchangePoint exchange = ((X12Agreement)agreement.getAgreementStandard()).getAckDeliveryExchange();
			if (exchange != null && party.getExchangePointNames().contains(exchange.getFriendlyName())) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setAgreementOverriddenAckDeliveryExchange(agreementName, exchange.getFriendlyName());
			}
		}

		if ("EDIFACT".equals(agreement.getStandard())) {
			ExchangePoint exchange = ((EdifactAgreement)agreement.getAgreementStandard()).getAckDeliveryExchange();
			if (exchange != null && party.getExchangePointNames().contains(exchange.getFriendlyName())) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setAgreementOverriddenAckDeliveryExchange(agreementName, exchange.getFriendlyName());
			}
		}
		return isAnObjectUsedInB2bi;
	}

	/**
	 * Only X12 grouping agreements are checked. Each one is looked up for both its sender and its
	 * receiver messaging id.
	 */
	private boolean storeFunctionalGroupSenderReceiver(String partyName, Agreement agreement) {
		boolean isAnObjectUsedInB2bi = false;
		//Currently only X12
		if ("X12".equals(agreement.getStandard())) {
			MessagingId msgId;
			for (GroupingAgreement groupingAgreement : agreement.getAgreementStandard().getGroupingAgreements()) {
				msgId = ((X12GroupingAgreement)groupingAgreement).getSenderMessagingId();
				boolean areRefsStored = storeGroupingMsgId(partyName, agreement.getName(), groupingAgreement.getName(), msgId, true);
				isAnObjectUsedInB2bi = areRefsStored || isAnObjectUsedInB2bi;

				msgId = ((X12GroupingAgreement)groupingAgreement).getReceiverMessagingId();
				areRefsStored = storeGroupingMsgId(partyName, agreement.getName(), groupingAgreement.getName(), msgId, false);
				isAnObjectUsedInB2bi = areRefsStored || isAnObjectUsedInB2bi;
			}
		}
		return isAnObjectUsedInB2bi;
	}

	private boolean storeGroupingMsgId(String partyName, String agreementName, String groupingName, MessagingId msgId,
			                               boolean isForSenderNotReceiver) {
		// A grouping without a messaging id on this side has nothing to restore, and no lookup is
		// made.
		if (msgId == null) {
			return false;
		}

		boolean isAnObjectUsedInB2bi = false;
		try {
			// If the lookup fails, the exception is logged and the grouping id counts as not
			// referencing the party, so the import goes on.
			Party groupingParty = PartyManagerFactory.getPartyManager().getPartyByRoutingId(msgId.getRoutingId());
			if ((groupingParty != null) && (partyName.equals(groupingParty.getPartyName())) ) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setGroupingMsgIdName(agreementName, groupingName, msgId.getName(), isForSenderNotReceiver);
			}
		} catch (PartyManagerException e) {
			logger.error("exception retrieving the party by routing id [" + msgId.getName() + "]", e);
		}
		return isAnObjectUsedInB2bi;
	}

	/**
	 * Walks every output of every document agreement. The exchange, the routing id and the
	 * outbound agreements are each recorded separately.
	 */
	private boolean storeDocAgreementOutputs(Party party, Agreement agreement) {
		boolean isAnObjectUsedInB2bi = false;
		boolean thisRefIsUsedInB2bi;
		//Document agreement outputs are only stored for inbound agreements
		if ("Inbound".equals(agreement.getType())) {
			for (DocumentAgreement docAgreement : agreement.getAgreementStandard().getDocumentAgreements()) {
				//Store Transport Info
				String docAgreementName = docAgreement.getDocument();
				for (DocumentAgreementOutput docAgreementOutput : docAgreement.getDocumentAgreementOutputs()) {
					//The document agreement outputs
					thisRefIsUsedInB2bi = storeDocAgreementOutputExchange(party, agreement.getName(), docAgreementName, docAgreementOutput);
					isAnObjectUsedInB2bi = thisRefIsUsedInB2bi || isAnObjectUsedInB2bi;
					//The document agreement output routing id
					thisRefIsUsedInB2bi = storeDocAgreementOutputRoutingId(party, agreement.getName(), docAgreementName, docAgreementOutput);
					isAnObjectUsedInB2bi = thisRefIsUsedInB2bi || isAnObjectUsedInB2bi;
					//The document agreement output outbound agreements
					thisRefIsUsedInB2bi = storeDocAgreementOutboundAgreements(party, agreement.getName(), docAgreementName, docAgreementOutput);
					isAnObjectUsedInB2bi = thisRefIsUsedInB2bi || isAnObjectUsedInB2bi;
				}
			}
		}
		return isAnObjectUsedInB2bi;
	}

	private boolean storeDocAgreementOutputExchange(Party party, String agreementName, String docAgreementName,
		                                                   DocumentAgreementOutput docAgreementOutput) {
		boolean isAnObjectUsedInB2bi = false;
		ExchangePoint exchange = docAgreementOutput.getDeliveryExchange();
		if (exchange != null && party.getExchangePointNames().contains(exchange.getFriendlyName())) {
			isAnObjectUsedInB2bi = true;
			b2biConnections.setDocAgreementOutputDeliveryExchange(agreementName, docAgreementName, docAgreementOutput.getName(), exchange.getFriendlyName());
		}
		return isAnObjectUsedInB2bi;
	}

	private boolean storeDocAgreementOutputRoutingId(Party party, String agreementName, String docAgreementName,
		                                                    DocumentAgreementOutput docAgreementOutput) {
		boolean isAnObjectUsedInB2bi = false;
		RoutingId routingId = docAgreementOutput.getTransportReceiverRoutingId();
		// Membership relies on RoutingId equality. The stored value is the id string, not the
		// object.
		if (routingId != null && party.getRoutingIds().contains(routingId)) {
			isAnObjectUsedInB2bi = true;
			b2biConnections.setDocAgreementOutputRoutingId(agreementName, docAgreementName, docAgreementOutput.getName(), routingId.getId());
		}
		return isAnObjectUsedInB2bi;
	}

	/**
	 * Each outbound agreement is checked for sender, receiver, delivery exchange and routing id.
	 * Every match is keyed by its position in the list.
	 */
	private boolean storeDocAgreementOutboundAgreements(Party party, String agreementName, String docAgreementName,
		                                                    DocumentAgreementOutput docAgreementOutput) {
		boolean isAnObjectUsedInB2bi = false;
		List<AgreementInfo> outboundAgreements = docAgreementOutput.getOutboundAgreements();
		// The list index is stored with each reference, so restoring depends on the outbound
		// agreements keeping the same order.
		for (int i = 0; i < outboundAgreements.size(); i++) {
			AgreementInfo outboundAgreementInfo = outboundAgreements.get(i);
			String outputAgreementSender = outboundAgreementInfo.getSenderName();
			if (party.getPartyName().equals(outputAgreementSender)) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setDocAgreementOutboundAgreementSender(agreementName, docAgreementName, docAgreementOutput.getName(), i, outputAgreementSender);
			}
			String outputAgreementReceiver = outboundAgreementInfo.getReceiverName();
			if (party.getPartyName().equals(outputAgreementReceiver)) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setDocAgreementOutboundAgreementReceiver(agreementName, docAgreementName, docAgreementOutput.getName(), i, outputAgreementReceiver);
			}
			ExchangePoint outputAgreementExchange = outboundAgreementInfo.getDeliveryExchange();
			if (outputAgreementExchange != null && party.getExchangePointNames().contains(outputAgreementExchange.getFriendlyName())) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setDocAgreementOutboundAgreementExchange(agreementName, docAgreementName, docAgreementOutput.getName(), i, outputAgreementExchange.getFriendlyName());
			}
			RoutingId outputAgreementRoutingId = outboundAgreementInfo.getTransportReceiverRoutingId();
			if (party.getRoutingIds().contains(outputAgreementRoutingId)) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setDocAgreementOutboundAgreementRoutingId(agreementName, docAgreementName, docAgreementOutput.getName(), i, outputAgreementRoutingId);
			}
		}
		return isAnObjectUsedInB2bi;
	}

	private boolean storeCommunicationConnections(Party party, Agreement agreement) {
		Party community = agreement.getAgreementStandard().getCommunity();
		//Is the community party local and the given party
		if (community != null && community.isLocal() && party.getPartyName().equals(community.getPartyName())) {
			b2biConnections.setAgreementCommunicationCommunity(agreement.getName(), community);
			RoutingId routingId = agreement.getAgreementStandard().getCommunityRoutingId();
			b2biConnections.setAgreementCommunicationRoutingId(agreement.getName(), routingId);
			return true;
		}
		return false;
	}

	private boolean storeMetadataProfileConnections(Party party) {
		boolean isAnObjectUsedInB2bi = false;
		// Scans every metadata profile in the system, because any of them may reference the party.
		for (MetadataProfile profile : MetadataProfileApi.getInstance().getAllMetadataProfiles()) {
			boolean thisRefIsUsedInB2bi;
			String profileName = profile.getName();
			for (MetadataProfileOutputs profileOutput : profile.getMetadataProfileOutput()) {
				//For both local and partner parties
				thisRefIsUsedInB2bi = storeMetadataProfileOutputPartyInfo(party, profileName, profileOutput);
				isAnObjectUsedInB2bi = thisRefIsUsedInB2bi || isAnObjectUsedInB2bi;
				//For local parties only
				if (party.isLocal()) {
					thisRefIsUsedInB2bi = storeMetadataProfileOutboundAgreements(party, profileName, profileOutput);
					isAnObjectUsedInB2bi = thisRefIsUsedInB2bi || isAnObjectUsedInB2bi;
				}

			}
		}
		return isAnObjectUsedInB2bi;
	}

	/**
	 * Returns true when the output's party (for a partner) or community (for a local party) is
	 * this party.
	 */
	private boolean storeMetadataProfileOutputPartyInfo(Party party, String profileName,
		                                                   MetadataProfileOutputs profileOutput) {
		boolean isAnObjectUsedInB2bi = false;
		boolean isPartyLocal = party.isLocal();
		//For partner parties the output party is stored in the party field while
		//for local parties it's the community field
		Party profileOutputParty = isPartyLocal ? profileOutput.getCommunity() : profileOutput.getParty();
		if (profileOutputParty != null && profileOutputParty.getPartyName().equals(party.getPartyName())) {
			isAnObjectUsedInB2bi = true;
			b2biConnections.setIsMetadataProfileOutputParty(profileName, profileOutput.getName());

			// The routing id follows the same local/partner split as the party field above.
			RoutingId profileOutputRoutingId = isPartyLocal? profileOutput.getRoutingId() : profileOutput.getPartnerRoutingId();
			if (profileOutputRoutingId != null) {
			b2biConnections.setMetadataProfileOutputRoutingId(profileName, profileOutput.getName(), profileOutputRoutingId.getId());
			}
			//The exchange is stored for partner outputs only
			ExchangePoint profileOutputExchange = profileOutput.getDeliveryExchange();
			if (!isPartyLocal && (profileOutputExchange != null)) {
			b2biConnections.setMetadataProfileOutputExchange(profileName, profileOutput.getName(), profileOutputExchange.getFriendlyName());
			}
		}
		return isAnObjectUsedInB2bi;
	}

	private boolean storeMetadataProfileOutboundAgreements(Party party, String profileName,
		                                                      MetadataProfileOutputs profileOutput) {
		boolean isAnObjectUsedInB2bi = false;
		List<AgreementInfo> outboundAgreements = profileOutput.getOutboundAgreements();
		for (int i = 0; i < outboundAgreements.size(); i++) {
			AgreementInfo outboundAgreement = outboundAgreements.get(i);
			// A null sender or receiver object is skipped before the name is compared.
			if (outboundAgreement.getSender() != null && party.getPartyName().equals(outboundAgreement.getSenderName())) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setMetadataProfileOutboundAgreementSender(profileName, profileOutput.getName(), i, party.getPartyName());
			}
			if (outboundAgreement.getReceiver() != null && party.getPartyName().equals(outboundAgreement.getReceiverName())) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setMetadataProfileOutboundAgreementReceiver(profileName, profileOutput.getName(), i, party.getPartyName());
			}
			ExchangePoint outboundAgreementExchange = outboundAgreement.getDeliveryExchange();
			if (outboundAgreementExchange != null && party.getExchangePointNames().contains(outboundAgreementExchange.getFriendlyName())) {
				isAnObjectUsedInB2bi = true;
				b2biConnections.setMetadataProfileOutboundAgreementExchange(profileName, profileOutput.getName(), i, outboundAgreementExchange.getFriendlyName());
			}
		}
		return isAnObjectUsedInB2bi;
	}

	/**
	 * Store the processing connection parameters that use the party, and those that use
	 * partner exchange points owned by the party.
	 *
	 * @return true if any processing connection parameters reference the party
	 */
	private boolean storeProcessingConnectionParameters(Party party) {
		boolean isAnObjectUsedInB2bi = false;
		// Store connection parameters using this party
		for (ApplicationConnection.ApplicationConnectionParameter param : ApplicationConnectionManager.getPartiesUsingWebServicesConnection(party)) {
			isAnObjectUsedInB2bi = true;
			b2biConnections.addProcessingConnectionParameter(param);
		}
		// Store connection parameters using "partner" exchange points that this party owns
		try {
			for (ExchangePoint exchange : ExchangePointManager.getInstance().getAllPartnerExchangePoints()) {
				Party owningParty = exchange.getOwningParty();
				// Compared by reference, so only the same Party instance as the one being imported
				// counts as the owner. Local owners are excluded.
				if (owningParty != null && !owningParty.isLocal() && party == owningParty) {
					for (ApplicationConnection.ApplicationConnectionParameter param : ApplicationConnectionManager.getWebServiceConnectionsUsingExchangePoint(exchange)) {
						isAnObjectUsedInB2bi = true;
						b2biConnections.addProcessingConnectionParameter(param);
					}
				}
			}
		} catch (ExchangePointManagerException e) {
			// A failure here is logged. Parameters already collected from the first source are
			// kept.
			logger.error("Failure retrieving all 'partner' exchange points.", e);
		}
		return isAnObjectUsedInB2bi;
	}

	private void restoreB2biConnections() {
		// Null when nothing was stored before the import, so there is nothing to restore.
		if (b2biConnections == null) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(b2biConnections.toString(party.getPartyName()));
		}
		// Agreements are restored first, then metadata profiles, then processing connection
		// parameters.
		restoreAgreements();
		restoreMetadataProfiles();
		restoreProcessingConnectionParameters();
	}

	/**
	 * Agreements deleted by the import are skipped. Every step below works on the agreement as it
	 * exists after the import.
	 */
	private void restoreAgreements() {
		for (String agreementName : b2biConnections.getAgreementConnections()) {
			Agreement agreement = AgreementsApi.getInstance().getAgreementByName(agreementName);
			// There may be no agreement to restore
			if (agreement != null) {
				restoreAgreementSenderOrReceiver(party, agreement);
				restoreGroupingMsgIds(party, agreement);
				restoreAgreementOverriddenAckExchanges(agreement);
				restoreDocAgreementOutputs(party.getPartyName(), agreement);
				restoreCommunicationParams(agreement);

				// Runs after all restore steps, so the uniqueness check sees the restored sender,
				// receiver and messaging ids.
				disableAgreementIfNoLongerUnique(party.getPartyName(), agreement);

				// if the agreement is still enabled, validate and set the messaging ids for the agreement
				if (agreement.isEnabled()) {
					// The hash is recomputed here because the restore steps above may have changed
					// the sender, receiver and messaging ids it is derived from.
					agreement.setIdentificationHashCode(agreement.computeAgreementIdentificationHashCode());
					agreement.getAgreementStandard().setCompletionState(agreement.getType());

					// Called for both flag values so both sides of the agreement are validated.
					AgreementsApi.getInstance().validateAndSetMessagingId(agreement, true);
					AgreementsApi.getInstance().validateAndSetMessagingId(agreement, false);

					// update the enabled state of the agreement based upon the state of the messaging ids
					boolean messagingIdsEnabled = AgreementsApi.getInstance().areMessagingIdsEnabled(agreement);
					// This can only disable an agreement. An agreement that is already disabled is
					// never re-enabled here.
					if (!messagingIdsEnabled) {
						// explicitly disable the agreement
						agreement.setEnabled(false);
						logger.warn("Disabled agreement with disabled messaging ids " + agreement.toString());
					}
				}
			}
		}
	}

	private void restoreAgreementSenderOrReceiver(Party party, Agreement agreement) {
		String agreementName = agreement.getName();

		String senderOrReceiver = null;
		// A sender match takes precedence. When the party was both sender and receiver, only the
		// sender side is restored here.
		if (b2biConnections.isAgreementForSender(agreementName)) {
			senderOrReceiver = "sender";
		} else if (b2biConnections.isAgreementForReceiver(agreementName)) {
			senderOrReceiver = "receiver";
		}

		//There are one or more references that needs to be restored
		if (StringUtils.isNotBlank(senderOrReceiver)) {
			//1. Get party messaging ids
			//2. Match the party message ids with the agreement standard type
			//3. Match the party message id names with the agreement sender/receiver message id name
			MessagingIdExtension idExtension = MessagingIdExtension.forParty(party);
			// One messaging id of the agreement's standard is enough, so the loop stops at the
			// first match.
			boolean hasMsgIdForAgreementType = false;
			for (MessagingId msgId : idExtension.getMessagingIds()) {
				if (agreement.getStandard().equals(msgId.getType())) {
					hasMsgIdForAgreementType = true;
					break;
				}
			}
			//The message id name stored for sender/receiver of this agreement, if any
			String restoreMsgIdName = b2biConnections.getAgreementMsgIdName(agreementName);
			MessagingId restoreMsgId = restoreMsgIdName != null ?
					idExtension.getMessagingIdByName(restoreMsgIdName) : null;

			// Outcomes in order: no messaging id of the agreement's standard means clear party and
			// id; the stored id still exists means restore it; a stored name that is gone means
			// clear only the id. If there is no stored name but the standard matches, the
			// agreement is left as it is.
			if (!hasMsgIdForAgreementType) {
				nullifyAgreementPartyAndMsgId(party.getPartyName(), agreement, restoreMsgIdName, senderOrReceiver);
			} else if (restoreMsgId != null) {
				restoreAgreementMsgId(agreement, restoreMsgId, senderOrReceiver, party);
			} else if (StringUtils.isNotBlank(restoreMsgIdName)) {
				nullifyAgreementMsgId(party.getPartyName(), agreement, restoreMsgIdName, senderOrReceiver);
			}
		}
	}

	/**
	 * Clears both the party and its messaging id on one side, so the agreement falls back to
	 * 'ALL'. An unknown side changes nothing and logs no warning.
	 */
	private void nullifyAgreementPartyAndMsgId(String partyName, Agreement agreement, String restoreMsgIdName, String senderOrReceiver) {
		if ("sender".equals(senderOrReceiver)) {
			agreement.setSenderParty(null);
			agreement.setSenderMessagingId(null);
		} else if ("receiver".equals(senderOrReceiver)) {
			agreement.setReceiverParty(null);
			agreement.setReceiverMessagingId(null);
		}
		if (StringUtils.isNotBlank(senderOrReceiver)) {
			// A null name means no messaging id was stored for this agreement. The warning text
			// then refers to a default id.
			if (restoreMsgIdName == null) {
				details.warn("Reset to 'ALL' the " + senderOrReceiver + " party and message id for Agreement [" + 
						agreement.getName() + "]: Party [" + partyName + "] had a default msg id for agreement standard [" + 
						agreement.getStandard() + "] before the import, one was not found after the import.");
			} else {
				details.warn("Reset to 'ALL' the " + senderOrReceiver + " party and message id for Agreement [" + 
						agreement.getName() + "]: Messaging id [" + restoreMsgIdName + "] existed in party [" +
						partyName + "] before the import, but was not found after the import.");
			}
		}
	}

	private void restoreAgreementMsgId(Agreement agreement, MessagingId restoreMsgId, String senderOrReceiver,
		                                          Party party) {
		if ("sender".equals(senderOrReceiver)) {
			// The party object is only set back for local parties. The messaging id is set for
			// both local and partner parties.
			if (party.isLocal()) {
				agreement.setSenderParty(party);
			}
			agreement.setSenderMessagingId(restoreMsgId);
		} else if ("receiver".equals(senderOrReceiver)) {
			if (party.isLocal()) {
				agreement.setReceiverParty(party);
			}
			agreement.setReceiverMessagingId(restoreMsgId);
		}
		// Only the side actually restored is logged. A null side logs nothing.
		if (senderOrReceiver != null && logger.isInfoEnabled()) {
			logger.info("Agreement [" + agreement.getName() + "] was restored: added the agreement " + senderOrReceiver + " message id [" + restoreMsgId + "].");
		}
	}

}
