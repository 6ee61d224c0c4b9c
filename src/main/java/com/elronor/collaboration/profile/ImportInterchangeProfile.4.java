package com.elronor.collaboration.profile;

import com.elronor.cachet.administration.Group;
import com.elronor.cachet.util.GroupUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementInfo;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.messagingprofile.ApplicationConnection;
import com.elronor.collaboration.messagingprofile.ApplicationConnectionManager;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.MetadataProfile;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.messagingprofile.MetadataProfileOutputs;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.MessageCheckAction;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.pesit.PesitIdentificationSettings;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.TuningParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base for importing a party. It holds the state captured before the party is replaced, and the
 * steps that re-link references to the party afterwards. References are matched by name or by the
 * old oid, because object ids change across the import.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ImportInterchangeProfile {

	private static final Logger logger = Logger.getLogger(ImportInterchangeProfile.class);

	protected Party party;
	protected ImportExportDetails details;

	/**
	 * Filled by storePesitIdentificationSettings. It keeps its previous value when the party has
	 * no routing ids.
	 */
	protected List<PesitIdentificationSettings> pesitIdentificationSettings;

	protected B2biConnections b2biConnections;

	/**
	 * map of party permission resources to restore post-import. The key is the group name, and the value
	 * is a list of strings that contain the references found to the party id. For ease of use, the
	 * reference has NOT yet been switched over to the new party id. Need to call restorePartyPermissions()
	 */
	protected Map<String, List<String>> partyPermissionsToRestore;
	/**
	 * Oid of the party before the import, set by storePartyPermissions. restorePartyPermissions
	 * replaces it in each stored reference, so it must be set whenever partyPermissionsToRestore
	 * is.
	 */
	protected String originalPartyOid;

	private void restoreMetadataProfiles() {

		boolean isPartyLocal = party.isLocal();
		for (final String metadataProfileName : b2biConnections.getMetadataProfileConnections()) {
			MetadataProfile existingProfile = MetadataProfileApi.getInstance()
					.getMetadataProfileByName(metadataProfileName);
			// Profiles that no longer exist by name after the import are skipped without a
			// warning.
			if (existingProfile != null) {
				// Order per output: owning party, routing id, delivery exchange, then outbound
				// agreements. Agreements may be removed in the last step.
				for (final String metadataProfileOutputName : b2biConnections
						.getMetadataProfileOutputConnections(metadataProfileName)) {
					MetadataProfileOutputs existingMetadataProfileOutput = existingProfile
							.getMetadataProfileOutput(metadataProfileOutputName);

					// If this Metadata Profile Output used to belong to the party which we imported,
					// then set the party back
					if (b2biConnections.isMetadataProfileOutputParty(metadataProfileName,
							metadataProfileOutputName)) {
						// A local party is set as the community and must be a LocalParty. A
						// partner is set as the party.
						if (isPartyLocal) {
							existingMetadataProfileOutput.setCommunity((LocalParty) party);
						} else {
							existingMetadataProfileOutput.setParty(party);
						}
					}

					// Restore the routing id
					restoreMetadataProfileOutputRoutingId(party.getPartyName(), metadataProfileName,
							metadataProfileOutputName, existingMetadataProfileOutput);

					// Restore the exchange
					restoreMetadataProfileOutputExchange(party.getPartyName(), metadataProfileName,
							metadataProfileOutputName, existingMetadataProfileOutput);

					// Restore the outbound agreements
					boolean disableOutput = restoreMetadataProfileOutboundAgreements(
							party.getPartyName(), metadataProfileName, metadataProfileOutputName,
							existingMetadataProfileOutput, existingProfile);
					// The returned flag only adds a warning here.
					if (disableOutput) {
						details.warn("Disabled Metadata Profile [" + metadataProfileName + "]: "
								+ "one or more of the Output Agreements it is using were removed because "
								+ "the output agreement's Agreement is disabled.");
					}
				}
			}
		}
	}

	/**
	 * we need to restore the routing id if it is found, or warn if it is not found.
	 */
	private void restoreMetadataProfileOutputRoutingId(final String partyName,
			final String metadataProfileName, final String metadataProfileOutputName,
			final MetadataProfileOutputs existingMetadataProfileOutput) {
		// A blank stored id means the output had no routing id to restore. When several party
		// routing ids match, the last match is the one set.
		String restoreRoutingId = b2biConnections.getMetadataProfileOutputRoutingId(metadataProfileName,
				metadataProfileOutputName);
		if (StringUtils.isNotBlank(restoreRoutingId)) {
			boolean restored = false;
			for (int i = 0; i < party.getRoutingIds().size(); i++) {
				RoutingId partyRoutingId = party.getRoutingId(i);
				if (restoreRoutingId.equals(partyRoutingId.getId())) {
					restored = true;
					// Local parties set the output's own routing id. Partners set the partner
					// routing id.
					if (party.isLocal()) {
						existingMetadataProfileOutput.setRoutingId(partyRoutingId);
					} else {
						existingMetadataProfileOutput.setPartnerRoutingId(partyRoutingId);
					}
				}
			}
			if (!restored) {
				details.warn("Reset to 'DEFAULT' the Routing Id for Profile Output ["
						+ metadataProfileOutputName + "] in Metadata Profile [" + metadataProfileName
						+ "]: the routing id [" + restoreRoutingId + "] in party [" + partyName
						+ "] was found before the import, but was not found after the import.");
			}
		}
	}

	/**
	 * Sets the delivery exchange for the MetdataProfileOutput.  We're only concerned when the output
	 * party is a non-local party.
	 *
	 * @param partyName
	 * @param metadataProfileName
	 * @param metadataProfileOutputName
	 * @param existingMetadataProfileOutput
	 */
	private void restoreMetadataProfileOutputExchange(final String partyName,
			final String metadataProfileName, final String metadataProfileOutputName,
			final MetadataProfileOutputs existingMetadataProfileOutput) {
		// Delivery exchanges are restored only for non-local parties. A local party's output is
		// never touched here.
		if (party.isLocal()) {
			return;
		}
		String exchangeName = b2biConnections.getMetadataProfileOutputExchange(metadataProfileName,
				metadataProfileOutputName);

		if (StringUtils.isBlank(exchangeName)) {
			return;
		} else {
			final ExchangePoint exchangeToAdd = ExchangePointManager.getInstance()
					.getExchangePointByFriendlyName(exchangeName);

			// The exchange must both exist and still be listed on the re-imported party. Otherwise
			// the output falls back to DEFAULT (null).
			if (exchangeToAdd != null && party.getExchangePointNames().contains(exchangeName)) {
				existingMetadataProfileOutput.setDeliveryExchange(exchangeToAdd);
				if (logger.isInfoEnabled()) {
					logger.info("Metadata Profile [" + metadataProfileName + "] was restored: "
							+ "re-added the delivery exchange [" + exchangeName + "] to the Profile Output ["
							+ metadataProfileOutputName + "].");
				}
			} else {
				// The exchange could not be found and/or is no longer in the party's list of exchanges.
				// Set the delivery exchange to 'DEFAULT'
				existingMetadataProfileOutput.setDeliveryExchange(null);
				details.warn("Reset to 'DEFAULT' the Delivery Exchange for Profile Output ["
						+ metadataProfileOutputName + "] in Metadata Profile [" + metadataProfileName
						+ "]: the exchange [" + exchangeName + "] in party [" + partyName
						+ "] was found before the import, but was not found after the import.");
			}
		}
	}

	/**
	 * Restores all of the outbound agreements.
	 *
	 * @param metadataProfileName
	 * @param profileOutput
	 * @return - true if one of the outbound agreements are disabled, false if they are all enabled.
	 */
	private boolean restoreMetadataProfileOutboundAgreements(final String partyName,
			final String metadataProfileName, final String metadataProfileOutputName,
			final MetadataProfileOutputs profileOutput, final MetadataProfile existingProfile) {
		boolean disableOutput = false;
		List<AgreementInfo> existingOutboundAgreements = profileOutput.getOutboundAgreements();
		Set<Integer> restoreOutboundAgreements = b2biConnections.getMetadataProfileOutboundAgreements(metadataProfileName,
				metadataProfileOutputName);
		Iterator<Integer> iter = restoreOutboundAgreements.iterator();
		while (iter.hasNext()) {
			Integer restoreOutboundAgreement = iter.next();

			// Stored values are positions in the output's agreement list as it was before the
			// import. Positions past the current end are skipped.
			if (restoreOutboundAgreement >= existingOutboundAgreements.size()) {
				continue;
			}
			AgreementInfo existingOutboundAgreementInfo = existingOutboundAgreements
					.get(restoreOutboundAgreement);

			Agreement outboundAgreementAgreement = existingOutboundAgreementInfo.getAgreement();

			// If the agreement associated with the outbound agreement is enabled, then restore the
			// state of the outbound agreement
			if ((outboundAgreementAgreement != null) && outboundAgreementAgreement.isEnabled()) {
				restoreMetadataProfileOutboundAgreementExchange(partyName, metadataProfileName, metadataProfileOutputName,
						restoreOutboundAgreement, existingOutboundAgreementInfo);

				// The same restore runs twice, once for the sender (true) and once for the
				// receiver (false).
				boolean isSender = Boolean.TRUE;
				restoreMetadataProfileOutboundAgreementParty(metadataProfileName, metadataProfileOutputName,
						restoreOutboundAgreement, isSender, existingOutboundAgreementInfo);
				restoreMetadataProfileOutboundAgreementParty(metadataProfileName, metadataProfileOutputName,
						restoreOutboundAgreement, !isSender, existingOutboundAgreementInfo);

			}
			// If the agreement associated with the outbound agreement is disabled, remove the outbound
			// agreement now, and alert the user.
			else {
				// The agreement may be null here, in which case the warning shows a null name.
				String outboundAgreementAgreementName = (outboundAgreementAgreement != null) ? outboundAgreementAgreement
						.getName() : null;

				existingProfile.getMetadataProfileOutput(metadataProfileOutputName).removeOutboundAgreement(
						existingOutboundAgreementInfo);

				// Positions are shown 1-based in messages, so index 0 is reported as output
				// agreement [1].
				details.warn("Removed output agreement [" + (restoreOutboundAgreement + 1)
						+ "] from Metadata Profile [" + metadataProfileName + "] Output [" + metadataProfileOutputName + "]: "
						+ "the agreement [" + outboundAgreementAgreementName + "] is " + "disabled and cannot be used.");

				disableOutput = true;
			}
		}
		// True if at least one outbound agreement was removed for a missing or disabled agreement.
		return disableOutput;
	}


	private void restoreMetadataProfileOutboundAgreementExchange(final String partyName,
			final String metadataProfileName, final String metadataProfileOutputName,
			final int outboundAgreementIndex, final AgreementInfo existingOutputAgreementInfo) {
		// Restore the outbound agreement's exchange
		String restoreExchangeName = b2biConnections.getMetadataProfileOutboundAgreementExchange(metadataProfileName,
				metadataProfileOutputName, outboundAgreementIndex);
		// Only a null stored name skips the restore. Unlike the output exchange, the party's own
		// exchange list is not checked here.
		if (restoreExchangeName != null) {
			ExchangePoint restoreExchange = ExchangePointManager.getInstance()
					.getExchangePointByFriendlyName(restoreExchangeName);
			if (restoreExchange != null) {
				existingOutputAgreementInfo.setDeliveryExchange(restoreExchange);
				if (logger.isInfoEnabled()) {
					logger.info("Metadata Profile [" + metadataProfileName + "] was restored: "
							+ "re-added the delivery exchange [" + restoreExchangeName + "] "
							+ "for Output [" + (outboundAgreementIndex + 1) + "] in Metadata Profile Output ["
							+ metadataProfileOutputName + "].");
				}
			} else {
				existingOutputAgreementInfo.setDeliveryExchange(null);
				details.warn("Reset to 'DEFAULT' the Output Delivery Exchange for Output ["
						+ (outboundAgreementIndex + 1) + "] in Metadata Profile Output [" + metadataProfileOutputName
						+ "] in Metadata Profile [" + metadataProfileName + "]: " + "the exchange ["
						+ restoreExchangeName + "] in party " + "[" + partyName
						+ "] was found before the import, but was not found after the import.");
				}
		}
	}

	private void restoreMetadataProfileOutboundAgreementParty(final String metadataProfileName,
			final String metadataProfileOutputName, final int outboundAgreementIndex,
			final boolean isSenderNotReceiver,
			final AgreementInfo existingOutputAgreementInfo) {

		String restorePartyName;
		if (isSenderNotReceiver) {
			restorePartyName = b2biConnections.getMetadataProfileOutboundAgreementSender(metadataProfileName,
				metadataProfileOutputName, outboundAgreementIndex);
		} else {
			restorePartyName = b2biConnections.getMetadataProfileOutboundAgreementReceiver(metadataProfileName,
				metadataProfileOutputName, outboundAgreementIndex);
		}

		// If the party to restore is null, then no restore is necessary.  The naming is confusing
		// because you have to read it backwards.  If isSender is true, then we are restoring the
		// sender party, if it null, it means "ANY" should be set.  If isSender is false, then we
		// are restoring the receiver party, if it is null, it means "ANY" should be set.  So, either
		// way, the value is ANY at this place.
		if (StringUtils.isBlank(restorePartyName)) {
			return;
		}

		String senderReceiver = (isSenderNotReceiver)? "Sender" : "Receiver";
		Party restoreParty = null;
		try {
			restoreParty = PartyManagerFactory.getPartyManager().getPartyByName(restorePartyName);
			if (restoreParty != null) {
				if (isSenderNotReceiver) {
					existingOutputAgreementInfo.setSender(restoreParty);
				} else {
					existingOutputAgreementInfo.setReceiver(restoreParty);
				}

				if (logger.isInfoEnabled()) {
					logger.info("Metadata Profile [" + metadataProfileName + "] was restored: "
							+ "re-added the " + senderReceiver + " [" + restorePartyName
							+ "] for Outbound Agreement [" + (outboundAgreementIndex + 1)
							+ "] in Metadata Profile Output [" + metadataProfileOutputName
							+ "]" +"] in Metadata Profile [" + metadataProfileName + "]");
				}
				return;
			}
		} catch (PartyManagerException e) {
		}

		// if party/member was found, the method would have already returned, so if we reached
		// this point a party/member was not found.  Set to any and issue a warning.
		if (isSenderNotReceiver) {
			existingOutputAgreementInfo.setSender((Party)null);
		} else {
			existingOutputAgreementInfo.setReceiver((Party)null);
		}
		details.warn("Reset to 'ANY' the " + senderReceiver + " for Outbound Agreement ["
				+ (outboundAgreementIndex + 1) + "] in Metadata Profile Output ["
				+ metadataProfileOutputName + "] in Metadata Profile [" + metadataProfileName
				+ "]: the party [" + restorePartyName + "] was found before the import, "
				+ "but was not found after the import.");
	}


	/**
	 * iterates through all the processing connections and restores the oid values of the sender,
	 * receiver and delivery exchange parameters from their stored names.
	 */
	private void restoreProcessingConnectionParameters() {
		// Before the import, the sender, receiver and exchange parameters were stored as names.
		// Here they are turned back into the oids of the objects that now carry those names.
		for (String oid : b2biConnections.getProcessingConnections()) {
			String name = b2biConnections.getProcessingConnectionName(oid);
			String value = b2biConnections.getProcessingConnectionValue(oid);
			ApplicationConnection.ApplicationConnectionParameter param = ApplicationConnectionManager
					.getApplicationConnectionParameter(oid);
			if (param != null) {
				try {
					// Parameters with any other name are left as they are.
					if ("SenderPartyId".equals(name)
							|| "ReceiverPartyId".equals(name)) {
						Party party = PartyManagerFactory.getPartyManager().getPartyByName(value);
						if (party != null) {
							param.setValue(party.getObjectIdAsString());
						} else {
							// When a lookup fails, the error is only logged. The parameter keeps
							// whatever value it already holds.
							logger.error("Unable to find party by the name [" + value
									+ "], name/value was [" + name + "/" + value + "]");
						}
					} else if ("DeliveryExchangeId".equals(name)) {
						ExchangePoint exchange = ExchangePointManager.getInstance()
								.getExchangePointByFriendlyName(value);
						if (exchange != null) {
							param.setValue(exchange.getObjectIdAsString());
						} else {
							logger.error("Unable to find exchange point by the name [" + value
									+ "], name/value was [" + name + "/" + value + "]");
						}
					}
				} catch (PartyManagerException e) {
					logger.error("Error finding party by party name [" + value + "]", e);
				}
			} else {
				logger.error("Unable to find a processing connection with oid [" + oid
						+ "], name/value was [" + name + "/" + value + "]");
			}
		}
	}

	/**
	 * checks to see if the agreement is unique.
	 * if it is not, it will disable the agreement and issue a warning.
	 */

	private void disableAgreementIfNoLongerUnique(String partyName, Agreement agreement) {
		try {
			// Only enabled agreements are checked. An agreement that is already disabled is never
			// re-enabled here.
			if (agreement.isEnabled()
					&& !AgreementsApi.getInstance()
							.isAgreementUnique(agreement)) {
				agreement.setEnabled(false);
				details.warn("Disabling agreement [" + agreement.getName() + "], "
						+ "it was no longer unique after importing the party [" + partyName + "].");

				// Detailed logging of the disabled agreement is off unless the
				// verboseAgreementLogging tuning parameter is true.
				if (TuningParameters.getInstance().getBoolean("verboseAgreementLogging",
						false)) {
					if (logger.isInfoEnabled()) {
						logger.info("Disabled agreement " + agreement.toString());
					}
				}
			}
		} catch (B2BiException e) {
			details.warn("Disabling agreement [" + agreement.getName()
					+ "]; it is a duplicate of [" + e.getMessage() + "]");
			agreement.setEnabled(false);
			if (TuningParameters.getInstance()
					.getBoolean("verboseAgreementLogging", false)) {
				if (logger.isInfoEnabled()) {
					logger.info("Disabled agreement " + agreement.toString());
				}
			}
		}
	}

	/**
	 * stores group/resource references made to the old party so they can be restored after the import.
	 */
	private void storePartyPermissions(final Party party) {
		// Must run before the import, while the party still has its old oid. The references are
		// stored unchanged, keyed by group name.
		partyPermissionsToRestore = GroupUtil.getInstance().getResourcesWithOid(party.getObjectIdAsString());
		originalPartyOid = party.getObjectIdAsString();
	}


	/**
	 * this method expects the party to be the newly created party after the import is performed.
	 * restoring group/resource references made to the old party.
	 */
	private void restorePartyPermissions() {
		// Null when storePartyPermissions never ran. In that case there is nothing to restore.
		if (partyPermissionsToRestore == null) {
			return;
		}

		final String oid = party.getObjectIdAsString();
		String newReference = null;
		for (Map.Entry<String, List<String>> mapEntry : partyPermissionsToRestore.entrySet()) {
			String groupName = mapEntry.getKey();
			// Groups that no longer exist are skipped with a warning, and their references are
			// lost.
			Group group = GroupUtil.getInstance().getGroup(groupName);
			if (group == null) {
				logger.warn("unable to add reference [" + newReference + "] because the group [" + groupName + "] was not found.");
			} else {
				for (String partyPermission : mapEntry.getValue()) {
					// Only the first occurrence of the old oid in each reference is replaced with
					// the new one.
					newReference = StringUtils.replaceOnce(partyPermission, originalPartyOid, oid);
					group.addResource(newReference);
				}
			}
		}
	}

	private void storePesitIdentificationSettings(final Party partyToReset) {

		// queries are split into chunks of at most this number of parameters
		final int MAX_PREP_STATEMENT_PARAMETERS = 2000;
		final Collection<RoutingId> routingIds = partyToReset.getRoutingIds();
		StringBuilder query;
		ArrayList<RoutingId> parameterScratchpad;

		// With no routing ids there is nothing to query. The field is then left unchanged rather
		// than set to an empty list.
		if (routingIds == null || routingIds.size() == 0) {
			return;
		}

		query = null;
		parameterScratchpad = null;
		List<PesitIdentificationSettings> pesitIdentificationSettingsAggregator = new ArrayList<>();

		final EntityManager em = PersistenceUtil.currentEntityManager();

		// Several requests are made if this party has more routing IDs than fit into one query.

		int count = 0;
		for (RoutingId rId : routingIds) {

			if (query == null) {
				// Each chunk starts a new query, and its parameter names restart at identifier0.
				// For 4500 routing ids there are three queries of 2000, 2000 and 500 terms.
				query = new StringBuilder("SELECT settings FROM PesitIdentificationSettings settings WHERE");
				parameterScratchpad = new ArrayList<>();
			}

			query.append(" settings.identifier= :identifier").append(parameterScratchpad.size());
			parameterScratchpad.add(rId);

			count++;
			// Runs the chunk every 2000 parameters and on the last routing id, so a final partial
			// chunk is never dropped.
			if (count % MAX_PREP_STATEMENT_PARAMETERS == 0 || count >= routingIds.size()) {

				TypedQuery<PesitIdentificationSettings> jpaQuery = em.createQuery(query.toString(),
						PesitIdentificationSettings.class);

				for (int i = 0; i < parameterScratchpad.size(); i++) {
					jpaQuery.setParameter("identifier" + i, parameterScratchpad.get(i));
				}
				final List<PesitIdentificationSettings> pesitIdentificationSettingsChunk = jpaQuery.getResultList();
				CollectionUtils.addAll(pesitIdentificationSettingsAggregator,
						pesitIdentificationSettingsChunk.iterator());

				// Set a flag that here we want to start a new query
				query = null;
			}

			if (query != null) {
				query.append(" OR");
			}
		}


		this.pesitIdentificationSettings = pesitIdentificationSettingsAggregator;
	}

	/**
	 * Stores existing Message Validation actions, with their exception parties and exchanges for later
	 * restoration. Old party's parties in exception will not be found in party manager, therefore
	 * we are storing their party names as well
	 */
	private void storeMessageValidationActions(Party msgValParty) {
		final ActionNode actionTree = ActionManager.getInstance().getActionTree();
		final DecisionNode[] msgNodesRoot = actionTree.findNode("MessageValidation");
		Collection<String> msgValPartyExchangeOids = new ArrayList<>();

		try {
			Collection<ExchangePoint> msgValPartyExchanges = ExchangePointManager.getInstance().getExchangePointsOwnedByParty(ExchangePoint.class, msgValParty);
			for (ExchangePoint msgValPartyExchange : msgValPartyExchanges) {
				msgValPartyExchangeOids.add(msgValPartyExchange.getIdAsString());
			}
		} catch (ExchangePointManagerException e) {
			logger.warn("Unable to retrieve exchanges for party [" + msgValParty.getPartyName() + "]", e);
		}
		// Recursively go through the action tree and store the old party's exception parties and exchanges in the app-wide cache of the MessageValidationActionCache
		for (DecisionNode decisionNode : msgNodesRoot) {
			storeMessageValidationAction(msgValParty.getObjectIdAsString(), msgValPartyExchangeOids, decisionNode);
		}
	}

	/**
	 * Checks each decision node (action) to see if it contains the old party in its exception parties
	 * and exchanges. If so, will store the node (action name, type & corresponding party/exchange for
	 * future restoration).
	 *
	 * @param oid Oid of the old party.
	 * @param msgValPartyExchangeOids Oids of exchanges contained by the party.
	 * @param decisionNode The node (action) that is being checked to see if it contains the old party.
	 */
	private void storeMessageValidationAction(String oid, Collection<String> msgValPartyExchangeOids, DecisionNode decisionNode) {
		// Walks the whole tree depth-first. Non-action nodes are not checked themselves, but their
		// children are.
		if (decisionNode instanceof ActionNode) {
			for (Action action : ((ActionNode) decisionNode).getActions()) {
				if (action instanceof MessageCheckAction) {
					for(PartyId exceptionPartyId : ((MessageCheckAction)action).getExceptionParties()) {
						// Exception parties are matched by comparing the old party oid with the
						// PartyId's string form.
						if(oid.equals(exceptionPartyId.toString())) {
							try {
								Party exceptionParty = PartyManagerFactory.getPartyManager().getPartyById(exceptionPartyId);
								MessageValidationActionCache.getInstance().addItemToCache(decisionNode.getName(), action.getClass(), oid, exceptionParty.getPartyName());
							} catch (PartyManagerException e) {
								logger.warn("Party with oid [" + oid + "] not found", e);
							}
						}
					}
					for (ExchangePoint exceptionExchange : ((MessageCheckAction)action).getExceptionWSExchangePoints()) {
						// Exception exchanges are cached only when owned by the old party, matched
						// by id string.
						if(msgValPartyExchangeOids.contains(exceptionExchange.getIdAsString())) {
							 MessageValidationActionCache.getInstance().addItemToCache(decisionNode.getName(), action.getClass(), exceptionExchange.getIdAsString(), exceptionExchange.getFriendlyName());
						}
					}
				}
			}
		}
		for(DecisionNode childDecisionNod : decisionNode.getChildNodes()) {
			storeMessageValidationAction(oid, msgValPartyExchangeOids, childDecisionNod);
		}
	}

}
