/*
 * Starts AS4 pull (polling) cycles for the exchange point this producer is bound to. produce looks
 * up the polling exchange point by the inherited production exchange point ID and checks that it
 * has a remote exchange point. It then checks that the shared ActivePollSequenceTracker holds no
 * sequence for the point's friendly name. If none is held, scheduleNewPullRequest registers a new
 * sequence and persists and submits the first pull request inside one transaction. The static
 * factories build the pull request by layering consumption or template metadata, polling-cycle
 * metadata, party routing ids, AS4 signal metadata and the partition channel, then package it for
 * the consumption exchange point.
 */
package com.elronor.tradingengine.transport.system.production.producers;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.transport.ConsumptionMetadata;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.collaboration.transport.http.IAS4ExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.system.production.pooling.ActivePollSequenceTracker;
import com.elronor.tradingengine.transport.system.production.pooling.as4.AS4PollingMessageConsumptionGenerator;
import com.elronor.util.VirtualData;
import com.elronor.webservices.protocols.as4.AS4Util;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A production resource for the AS4 PULL protocol along with a client
 * consumption point.
 *
 */
public class AS4Producer extends AbstractProducer {

	private static final Logger logger = Logger.getLogger(AS4Producer.class.getName());

	/**
	 * The result is null on every path, so callers never get a reply message; the only effect is
	 * possibly starting a new pull cycle.
	 */
	@Override
	public Message produce(final Message messageToProduce) throws TransportException {
		// A null here means the lookup failed and was already logged by
		// getAS4PollingExchangePoint, so nothing is scheduled.
		final AS4PollingExchangePoint as4pollingExchangePoint = getAS4PollingExchangePoint();
		if (null == as4pollingExchangePoint) {
			return null;
		}

		// createPullRequestMessage reads the remote exchange point for the receiver party and the
		// delivery exchange id, so a point without one is stopped here.
		if (as4pollingExchangePoint.getRemoteAS4ExchangePoint() == null) {
			logger.error("No remote polling exchange point defined for: " + as4pollingExchangePoint.getUrlForDisplay());
			return null;
		}

		// If the sequence is already active, just return;
		if (null != ActivePollSequenceTracker.getInstance().getSequenceId(as4pollingExchangePoint.getFriendlyName())) {
			if (logger.isDebugEnabled()) {
				logger.debug("Polling sequence active for exchange point: " + as4pollingExchangePoint.getFriendlyName());
			}
			return null;	
		}

		// Reached only when no sequence id is tracked for this friendly name, so a new cycle
		// starts only while none is recorded as active.
		scheduleNewPullRequest(as4pollingExchangePoint);

		return null;
	}

	/**
	 * Generates a new set of sequenced pull requests
	 */
	private void scheduleNewPullRequest(AS4PollingExchangePoint as4PollingExchangePoint) {
		if (logger.isDebugEnabled()) {
			logger.debug("Generating pull request with max " + as4PollingExchangePoint.getMaxConcurrentConnections()
					+ " sequenced pull requests for AS4 Producer: " + as4PollingExchangePoint.getUrlForDisplay());
		}

		// The sequence id is the friendly name followed by the current time in milliseconds; for
		// example, a point named "PullA" at 123456 ms gives "PullA123456".
		String sequenceId = as4PollingExchangePoint.getFriendlyName() + Long.toString(System.currentTimeMillis());
		// The sequence is registered before the message is built, so a later produce call for the
		// same name already sees it as active. The catch block removes it again if building or
		// submitting fails.
		ActivePollSequenceTracker.getInstance().activateSequence(as4PollingExchangePoint.getFriendlyName(), sequenceId);

		// This is declared outside the try so the catch block can still reject the request when
		// the failure comes after creation, for example during submission.
		Message pullRequest = null;
		try {
			// The transaction begun here is committed in the finally block whatever happens in the
			// try, so a pull request rejected in the catch block is still committed.
			PersistenceUtil.currentEntityManager().getTransaction().begin();
			pullRequest = createOriginalPullRequestMessage(as4PollingExchangePoint, sequenceId);
			PersistenceUtil.currentEntityManager().persist(pullRequest);
			AS4Util.submitMessageToProtocolSender(pullRequest);
		} catch (ProtocolHandlerException | ExchangePointManagerException | PartyManagerException e) {
			logger.error("Exception generating a pull request for exchange point: " + as4PollingExchangePoint, e);
			// Dropping the failed sequence lets the next produce call start a fresh cycle instead
			// of being blocked by one that was never sent.
			ActivePollSequenceTracker.getInstance().removeSequence(as4PollingExchangePoint.getFriendlyName(), sequenceId);
			// The message may not have been created yet
			if (pullRequest != null) {
				pullRequest.reject("Error in generating a new pull request: " + e.getMessage());
			}
		} finally {
			PersistenceUtil.currentEntityManager().getTransaction().commit();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Generated pull request with max " + as4PollingExchangePoint.getMaxConcurrentConnections()
					+ " sequenced pull requests for AS4 Producer: " + as4PollingExchangePoint.getUrlForDisplay());
		}
	}

	/**
	 * Builds the first request of a cycle. The maximum comes from the point's max concurrent
	 * connections and the executed count starts at 1. For example, a limit of 5 yields
	 * PollingCycleMaximumRequests "5" and PollingCycleExecutedRequests "1".
	 */
	public static Message createOriginalPullRequestMessage(AS4PollingExchangePoint as4PollingExchangePoint,
			String sequenceId) throws ProtocolHandlerException, ExchangePointManagerException, PartyManagerException {
		return createPullRequestMessage(as4PollingExchangePoint, as4PollingExchangePoint.getMaxConcurrentConnections(),
				1, sequenceId);
	}

	/**
	 * Static factory method to generate {@link Message} for AS4 pull request
	 * using {@link AS4PollingExchangePoint}.
	 *
	 */
	public static Message createPullRequestMessage(AS4PollingExchangePoint as4PollingExchangePoint, int maxRequests, int currentRequestNumber,
			String sequenceId) throws ProtocolHandlerException, ExchangePointManagerException, PartyManagerException {
		// Throw an exception for null polling exchange point
		if (as4PollingExchangePoint == null) {
			throw new ExchangePointManagerException("Polling Exchange point not specified when generating a new pull request");
		}

		// Throw an exception for null sender or receiver
		final Party sender = as4PollingExchangePoint.getOwningParty();
		// Callers must make sure a remote exchange point is set; produce checks this before
		// anything is scheduled.
		final Party receiver = as4PollingExchangePoint.getRemoteAS4ExchangePoint().getOwningParty();

		if (sender == null || receiver == null) {
			throw new PartyManagerException("Sender or receiver parties are not available for generating a new pull request");
		}

		Message pullMessage = null;
		if (logger.isDebugEnabled()) {
			logger.debug("Initiating poll request for exchange point: " + as4PollingExchangePoint.getFriendlyName()
					+ ". Polling sequence Id: " + sequenceId + ". Current attempt: " + currentRequestNumber);
		}

		// The message wraps a fresh VirtualData that nothing writes to here; the request is
		// described entirely by the metadata set below.
		pullMessage = new Message(new VirtualData());
		pullMessage.setContentMimeType("application/xml");
		pullMessage.setType(4);

		// ---- Region metadata
		setMessageAttributes(pullMessage, as4PollingExchangePoint);

		// This is written after setMessageAttributes, so template and consumption metadata are not
		// the last writers of these polling-cycle keys.
		setRequiredPollingMetadata(pullMessage, as4PollingExchangePoint, sequenceId, currentRequestNumber, maxRequests);

		// Community message delivery is set to true unconditionally
		pullMessage.setMetadata("CommunityMessageDelivery", Boolean.TRUE.toString());

		// The parties are non-null at this point because of the check above.
		setSenderAndReceiverInformation(pullMessage, sender, receiver);

		// Set the SOAP version
		pullMessage.setMetadata("SOAPVersion", "1.2");

		// AS4 specific metadata
		pullMessage.setMetadata("ebXML.SignalType", "ebXML.PullRequest");

		setMessagePartitionChannel(pullMessage, as4PollingExchangePoint);

		// Attach the returned delivery exchange point id.
		pullMessage.setMetadata("DeliveryExchangeId", as4PollingExchangePoint.getRemoteAS4ExchangePoint().getObjectIdAsString());

		// Set the exchange point friendly name.
		pullMessage.setMetadata("AS4.ResponseProcessingExchangePoint", as4PollingExchangePoint.getFriendlyName());

		// ---- End metadata setting

		pullMessage.setDirection("Outbound");

		// Packaging runs after all metadata has been set, so buildBinaryCollaboration sees the
		// completed pull request.
		packageMessage(pullMessage, as4PollingExchangePoint);
		return pullMessage;
	}

	/**
	 * The polling point's own MPC wins. The remote point's MPC is used only when the local one is
	 * null, empty or blank, and if both are blank no partition channel metadata is set. For
	 * example, a local "" with a remote "mpcA" gives "mpcA".
	 */
	private static void setMessagePartitionChannel(Message pullMessage, AS4PollingExchangePoint as4PollingExchangePoint) {
		if (!StringUtil.isNullEmptyOrBlank(as4PollingExchangePoint.getMpc())) {
			pullMessage.setMetadata("ebXML.MessagePartitionChannel", as4PollingExchangePoint.getMpc());
		} else {
			String remoteExchangePointMPC = ((IAS4ExchangePoint) as4PollingExchangePoint.getRemoteAS4ExchangePoint()).getMpc();
			if (!(StringUtil.isNullEmptyOrBlank(remoteExchangePointMPC))) {
				pullMessage.setMetadata("ebXML.MessagePartitionChannel", remoteExchangePointMPC);
			}
		}
	}

	/**
	 * @param pullMessage
	 * @param as4PollingExchangePoint
	 * @param sequenceId
	 * @param currentPollRequestNumber
	 * @param maxRequestNumber
	 */
	private static void setRequiredPollingMetadata(Message pullMessage, AS4PollingExchangePoint as4PollingExchangePoint, String sequenceId,
			int currentPollRequestNumber, int maxRequestNumber) {
		// Some of the metadata set is for purpose of correlating and processing the pull messages.
		
		pullMessage.setMetadata("PollingCycleRequestBuilderClass", AS4PollingMessageConsumptionGenerator.class.getName());
		pullMessage.setMetadata("PollingCycleRequestsId", sequenceId);
		pullMessage.setMetadata("PollingCycleRequestsExchange", as4PollingExchangePoint.getFriendlyName());
		// The counts are stored as decimal strings; for example, maxRequests 5 becomes "5".
		pullMessage.setMetadata("PollingCycleMaximumRequests", String.valueOf(maxRequestNumber));
		pullMessage.setMetadata("PollingCycleExecutedRequests", String.valueOf(currentPollRequestNumber));
	}

	/**
	 * @param pullMessage
	 * @param sender
	 * @param receiver
	 */
	private static void setSenderAndReceiverInformation(Message pullMessage, Party sender, Party receiver) {
		pullMessage.setSenderAndReceiverParties(sender, receiver);
		// Routing metadata is set only for a party that has a default routing id. The same id
		// value goes into both From/To and SenderRoutingId/ReceiverRoutingId.
		if (sender.getDefaultRoutingId() != null) {
			pullMessage.setMetadata("From", sender.getDefaultRoutingId().getId());
			pullMessage.setMetadata("SenderRoutingId", sender.getDefaultRoutingId().getId());
			pullMessage.setMetadata("SenderRoutingIdType", sender.getDefaultRoutingId().getType());
		}

		if (receiver.getDefaultRoutingId() != null) {
			pullMessage.setMetadata("To", receiver.getDefaultRoutingId().getId());
			pullMessage.setMetadata("ReceiverRoutingId", receiver.getDefaultRoutingId().getId());
			pullMessage.setMetadata("ReceiverRoutingIdType", receiver.getDefaultRoutingId().getType());
		}
	}

	/**
	 * @param pullMessage
	 * @param as4PollingExchangePoint
	 */
	private static void setMessageAttributes(Message pullMessage, AS4PollingExchangePoint as4PollingExchangePoint) {
		// Without a metadata template consumption, only the fixed consumption metadata is applied.
		// Otherwise isMetadataTemplatePrior decides the order, and whichever runs second writes
		// shared keys last.
		if (as4PollingExchangePoint
				.getMetadataTemplateConsumption() == null) {
			applyFixedMessageAttributes(as4PollingExchangePoint,
					pullMessage);
		} else if (as4PollingExchangePoint
				.getMetadataTemplateConsumption()
				.isMetadataTemplatePrior()) {
			applyFixedMessageAttributes(as4PollingExchangePoint,
					pullMessage);
			applyMessageAttributeTemplate(as4PollingExchangePoint,
					pullMessage);
		} else {
			applyMessageAttributeTemplate(as4PollingExchangePoint,
					pullMessage);
			applyFixedMessageAttributes(as4PollingExchangePoint,
					pullMessage);
		}
	}

	/**
	 * Applies the metadata template to the pull message. The preference
	 * of metadata template over the hard-coded settings is determined by
	 * exchange point settings.
	 *
	 * @param as4pullExChngPt
	 *            The exchange point of which the settings are to be used.
	 * @param pullMessage
	 *            The pull messsage that is being processed.
	 */
	private static void applyMessageAttributeTemplate(final AS4PollingExchangePoint as4pullExChngPt,
														final Message pullMessage) {
		try {
			String mmtName;
			// A template name already carried by the message takes precedence over the exchange
			// point's default template.
			if (!StringUtils.isEmpty(pullMessage.getMetadata("message.attributes.template.in"))) {
				mmtName = pullMessage.getMetadata("message.attributes.template.in");
			} else {
				mmtName = as4pullExChngPt.getMetadataTemplateConsumption().getDefaultMetadataTemplate();
			}
			// The literal "none" is treated as an invalid name: a warning is logged and no
			// template is applied.
			if ("none".equals(mmtName)) {
				logger.warn("Error populating: " + pullMessage.toString() + ", invalid metadata template name ["+mmtName+"]");
				return;
			}
			// A blank name skips the template silently. A name that was applied without an
			// exception is written back to the message, so the chosen template is recorded on it.
			if (!StringUtils.isBlank(mmtName)) {
				MetadataTemplateManager.getInstance().populateMessageWithMetadatas(pullMessage, mmtName);
				pullMessage.setMetadata("message.attributes.template.in", mmtName);
			}
		} catch (MetadataTemplateException e) {
			// Template failures are only logged, so the pull request is still built and sent with
			// whatever metadata was already set.
			logger.warn(
					"Error while applying message attributes template in the message dispatcher.",
					e);
		}
	}

	/**
	 * Applies hard-coded message metadata to the pull message. The preference
	 * of metadata template over the hard-coded settings is determined by
	 * exchange point settings.
	 *
	 * @param as4pullExChngPt
	 *            The exchange point of which the settings are to be used.
	 * @param pullMessage
	 *            The pull messsage that is being processed.
	 */
	private static void applyFixedMessageAttributes(
			final AS4PollingExchangePoint as4pullExChngPt,
			final Message pullMessage) {
		// Each consumption metadata name/value pair is copied onto the message in list order; with
		// no consumption properties, nothing is applied.
		if (as4pullExChngPt
				.getConsumptionProps() != null) {
			List<ConsumptionMetadata> consumptionMetadataList = as4pullExChngPt
					.getConsumptionProps().getMetadata();
			for (ConsumptionMetadata consumptionMetadata : consumptionMetadataList) {
				pullMessage.setMetadata(consumptionMetadata.getName(),
						consumptionMetadata.getValue());
			}
		}
	}

	/**
	 * @param pullMessage
	 * @param as4PollingExchangePoint
	 * @throws ProtocolHandlerException
	 * @throws ExchangePointManagerException
	 */
	private static void packageMessage(Message pullMessage, AS4PollingExchangePoint as4PollingExchangePoint)
			throws ProtocolHandlerException, ExchangePointManagerException {
		// Marks the message as consumed through this polling exchange point before the AS4
		// collaboration is built from it.
		pullMessage.setConsumptionExchangePoint(as4PollingExchangePoint);
		pullMessage.setConsumedState();
		AS4Util.buildBinaryCollaboration(pullMessage);
	}

	/**
	 * Returns null instead of throwing when the lookup fails. The configured production exchange
	 * point ID must refer to an AS4PollingExchangePoint, since the result is cast to that type.
	 */
	private AS4PollingExchangePoint getAS4PollingExchangePoint() {
		try {
			return (AS4PollingExchangePoint) ExchangePointManager.getInstance()
					.getExchangePoint(String.valueOf(getProductionExchangePointID()));
		} catch (ExchangePointManagerException e) {
			logger.error("Could not find exchange point with id: " + getProductionExchangePointID(), e);
		}
		return null;
	}

}
