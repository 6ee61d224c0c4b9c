package com.elronor.collaboration.profile;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.agreements.AckDeliveryAgreementStandard;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementInfo;
import com.elronor.collaboration.agreements.DocumentAgreement;
import com.elronor.collaboration.agreements.DocumentAgreementOutput;
import com.elronor.collaboration.agreements.EdifactAgreement;
import com.elronor.collaboration.agreements.X12Agreement;
import com.elronor.collaboration.agreements.X12GroupingAgreement;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.collaboration.messagingids.MessagingIdApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.util.TuningParameters;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Re-links agreements to messaging ids, exchanges, routing ids, parties and communities once the
 * import has recreated them, using the names saved in b2biConnections. A reference that can no
 * longer be found is reset to 'ANY' or 'DEFAULT', or its agreement is disabled, and each such case
 * is reported through details.warn.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ImportInterchangeProfile {

    private static final Logger logger = Logger.getLogger(ImportInterchangeProfile.class);
    /**
     * Routing ids for document agreement outputs and output agreements are matched against this
     * party's routing ids, not against the partyName parameters.
     */
    protected Party party;

    protected ImportExportDetails details;

    protected String partyName;

    /**
     * Connects the agreements and other entities together that can't be restored
     * until after the agreements have been created.
     *
     * @see B2biConnections
     */
    protected B2biConnections b2biConnections;

    /**
     * If the MsgId can't be found for the specified party, then this method
     * takes care of the logging and flattening the message id (replacing the id
     * with null).
     *
     * @param partyName
     * @param agreement
     * @param restoreMsgIdName
     * @param senderOrReceiver
     */
    private void nullifyAgreementMsgId(
            String partyName,
            Agreement agreement,
            String restoreMsgIdName,
            String senderOrReceiver) {

        // Any other value clears nothing. A null value also skips the warning, while an
        // unrecognised non-null value still logs it.
        if ("sender".equals(senderOrReceiver)) {
            agreement.setSenderMessagingId(null);
        } else if ("receiver".equals(senderOrReceiver)) {
            agreement.setReceiverMessagingId(null);
        }

        if (senderOrReceiver != null) {
            details.warn("Reset to 'ALL' the " + senderOrReceiver + " message id for Agreement ["
                    + agreement.getName() + "]: Messaging id [" + restoreMsgIdName
                    + "] existed in party [" + partyName + "] before the import, but was not found "
                    + "after the import, however, the party still contained at least one msg id for the "
                    + "agreement standard.");
        }
    }

    private void restoreGroupingMsgIds(Party party, Agreement agreement) {
        // Only X12 agreements are processed, and the cast to X12GroupingAgreement below depends on
        // this check.
        if (!"X12".equals(agreement.getStandard())) {
            return;
        }

        String agreementName = agreement.getName();

        for (String groupingName : b2biConnections.getGroupingsConnections(agreementName)) {

            X12GroupingAgreement x12grouping = (X12GroupingAgreement) agreement.getAgreementStandard()
                    .getGroupingAgreement(groupingName);

            // A saved grouping that no longer exists in the agreement is skipped without a
            // warning.
            if (x12grouping != null) {

                String restoreGroupingMsgIdName = b2biConnections.getGroupingMsgIdName(agreementName,
                        groupingName);

                MessagingId restoreMsgId
                = MessagingIdApi.getEnabledMessagingIdForPartyByName(party.getPartyName(),
                        restoreGroupingMsgIdName);

                // The message ID was found, just re-add it
                if (restoreMsgId != null) {
                    // When the messaging id is found by name in the party, it is put back on the
                    // side it was saved for, and the agreement stays enabled.
                    restoreGroupingMsgId(agreementName, x12grouping, restoreMsgId);
                } else {
                    // The message id to be restored was not found, go through some
                    // rules to see how to handle this
                    nullifyGroupingPartyAndMsgId(party.getPartyName(), agreement, x12grouping);
                }
            }
        }
    }

    private void restoreGroupingMsgId(
            String agreementName,
            X12GroupingAgreement x12grouping,
            MessagingId restoreMsgId) {

        // The side (sender or receiver) comes from what was saved before the import, not from the
        // grouping's current state.
        boolean isMsgIdForSenderNotReceiver
        = b2biConnections.isGroupingMsgIdForSenderNotReceiver(agreementName,
                x12grouping.getName());

        String senderOrReceiver
        = isMsgIdForSenderNotReceiver ? "sender" : "receiver";

        if (isMsgIdForSenderNotReceiver) {
            x12grouping.setSenderMessagingId(restoreMsgId);
        } else {
            x12grouping.setReceiverMessagingId(restoreMsgId);
        }

        if (logger.isInfoEnabled()) {
            logger.info("Agreement [" + agreementName + "] was restored: added the "
                    + senderOrReceiver + " message id [" + restoreMsgId
                    + "] for Functional Group [" + x12grouping.getName() + "].");
        }
    }

    private void nullifyGroupingPartyAndMsgId(
            String partyName,
            Agreement agreement,
            X12GroupingAgreement x12grouping) {

        boolean isMsgIdForSenderNotReceiver
        = b2biConnections.isGroupingMsgIdForSenderNotReceiver(agreement.getName(),
                x12grouping.getName());

        String senderOrReceiver
        = isMsgIdForSenderNotReceiver ? "sender" : "receiver";

        // re-flat the message-id to null, if it was removed
        if (isMsgIdForSenderNotReceiver) {
            x12grouping.setSenderMessagingId(null);
        } else {
            x12grouping.setReceiverMessagingId(null);
        }

        // Only "Outbound" disables the agreement; every other type takes the inbound path.
        if ("Outbound".equals(agreement.getType())) {
            // outbound agreements must be disabled
            if (agreement.isEnabled()) { // if the agreement is already disabled, don't bother again
                agreement.setEnabled(false);
                details.warn("Disabled Agreement [" + agreement.getName() + "]: the "
                        + senderOrReceiver + " message id for Functional Group ["
                        + x12grouping.getName() + "] existed in party [" + partyName
                        + "] before the import, but was not found after the import.");

                // Verbose logging is off unless the tuning parameter is set.
                if (TuningParameters.getInstance().getBoolean("verboseAgreementLogging",
                        false) && logger.isInfoEnabled()) {
                    logger.info("Disabled agreement " + agreement.toString());
                }
            }
        } else {
            // inbound agreements get their grouping msgIds set to "any"
            if (isMsgIdForSenderNotReceiver) {
                x12grouping.setUseAppSenderCode(false);
            } else {
                x12grouping.setUseAppReceiverCode(false);
            }

            details.warn("Reset to 'ANY' the " + senderOrReceiver
                    + " message id for Functional Group [" + x12grouping.getName()
                    + "] in  Agreement [" + agreement.getName() + "]: the messaging id existed "
                    + "in party [" + partyName + "] before the import, but was not found "
                    + "after the import.");
        }
    }

    private void restoreAgreementOverriddenAckExchanges(Agreement agreement) {

        String restoreExchangeName
        = b2biConnections.getAgreementOverriddenAckDeliveryExchange(agreement.getName());
        ExchangePoint restoreExchange
        = ExchangePointManager.getInstance().getExchangePointByFriendlyName(restoreExchangeName);

        // The exchange is looked up once, before the standard is checked. Standards other than X12
        // and EDIFACT ignore the result.
        if ("X12".equals(agreement.getStandard())) {
            restoreAgreementOverriddenAckExchange(agreement.getName(),
                    (X12Agreement) agreement.getAgreementStandard(), restoreExchange,
                    restoreExchangeName);
        }

        if ("EDIFACT".equals(agreement.getStandard())) {
            restoreAgreementOverriddenAckExchange(agreement.getName(),
                    (EdifactAgreement) agreement.getAgreementStandard(), restoreExchange,
                    restoreExchangeName);
        }
    }

    private void restoreAgreementOverriddenAckExchange(
            String agreementName,
            AckDeliveryAgreementStandard agreementStandard,
            ExchangePoint restoreExchange,
            String restoreExchangeName) {

        // There are three cases. If the exchange is found it is set. If a name was saved but not
        // found, the exchange is reset to 'DEFAULT' with a warning. If no name was saved, the
        // agreement is left unchanged.
        if (restoreExchange != null) {
            agreementStandard.setAckDeliveryExchange(restoreExchange);
            if (logger.isInfoEnabled()) {
                logger.info("Agreement [" + agreementName + "] was restored: re-added the "
                        + "acknowledgment delivery exchange [" + restoreExchangeName + "].");
            }
        } else if (restoreExchangeName != null) {
            agreementStandard.setAckDeliveryExchange(null);
            details.warn("Reset to 'DEFAULT' the Acknowledgment Delivery Exchange for Agreement [" + agreementName
                    + "]: the exchange [" + restoreExchangeName
                    + "] was the ack exchange before the import, but was not found after the import.");
        }
    }

    /**
     * This function restores the doc agreement outputs to an agreement that was
     * read in before those doc agreement outputs were created, when the doc
     * agreements themselves were created.
     *
     * @param partyName
     * @param agreement
     */
    private void restoreDocAgreementOutputs(String partyName, Agreement agreement) {

        // Only inbound agreements have their document agreement outputs restored.
        if (!("Inbound".equals(agreement.getType()))) {
            return;
        }

        String agreementName = agreement.getName();

        for (String docAgreementName : b2biConnections.getDocAgreementConnections(agreementName)) {

            DocumentAgreement docAgreement
            = agreement.getAgreementStandard().getDocumentAgreementByName(docAgreementName);

            // Collects removals across all outputs of one document agreement and is reset for the
            // next one. A single removed output agreement disables the whole document agreement.
            boolean disableOutput = false;
            for (String docAgreementOutputName
                    : b2biConnections.getDocAgreementOutputConnections(agreementName,
                            docAgreementName)) {

                DocumentAgreementOutput existingDocAgreementOutput
                = docAgreement.getDocumentAgreementOutput(docAgreementOutputName);

                restoreDocAgreementOutputExchange(partyName,
                        agreementName, docAgreementName,
                        docAgreementOutputName,
                        existingDocAgreementOutput);

                restoreDocAgreementOutputRoutingId(partyName,
                        agreementName, docAgreementName,
                        docAgreementOutputName,
                        existingDocAgreementOutput);

                // The restore call sits on the left of || so it runs for every output. Reversed,
                // short-circuiting would skip restoring the remaining outputs once one had set the
                // flag.
                disableOutput = restoreDocAgreementOutboundAgreements(agreement,
                        docAgreement,
                        docAgreementOutputName,
                        existingDocAgreementOutput,
                        partyName) || disableOutput;
            }

            if (disableOutput) {
                docAgreement.setEnabled(false);
                details.warn("Disabled Document Agreement [" + docAgreementName + "] for Agreement ["
                        + agreementName + "]: one or more of the Output Agreements it is using were "
                        + "removed because the output agreement's Agreement is disabled.");
            }
        }
    }

    private void restoreDocAgreementOutputExchange(
            String partyName,
            String agreementName,
            String docAgreementName,
            String docAgreementOutputName,
            DocumentAgreementOutput existingOutputAgreement) {

        String exchangeName
        = b2biConnections.getDocAgreementOutputDeliveryExchange(agreementName, docAgreementName,
                docAgreementOutputName);
        // A null, empty or whitespace-only saved name leaves the output's exchange as imported.
        if (StringUtils.isNotBlank(exchangeName)) {
            ExchangePoint restoreExchange
            = ExchangePointManager.getInstance().getExchangePointByFriendlyName(exchangeName);
            if (restoreExchange != null) {
                existingOutputAgreement.setDeliveryExchange(restoreExchange);
                if (logger.isInfoEnabled()) {
                    logger.info("Agreement [" + agreementName + "] was restored: re-added the delivery exchange ["
                            + exchangeName + "] to Doc Agreement Output [" + docAgreementOutputName
                            + "] in Doc Agreement [" + docAgreementName + "] in Agreement ["
                            + agreementName + "].");
                }
            } else {
                existingOutputAgreement.setDeliveryExchange(null);
                details.warn("Reset to 'DEFAULT' the Delivery Exchange for Agreement [" + agreementName
                        + "] in Doc Agreement Output [" + docAgreementOutputName
                        + "] in Doc Agreement [" + docAgreementName + "] in Agreement ["
                        + agreementName + "]: the exchange [" + exchangeName + "] in party [" + partyName 
                        + "] existed before the import, but was not found after the import.");
            }
        }
    }

    private void restoreDocAgreementOutputRoutingId(
            String partyName,
            String agreementName,
            String docAgreementName,
            String docAgreementOutputName,
            DocumentAgreementOutput existingOutputAgreement) {

        // The first routing id with an equal id wins; with no match the routing id is reset to
        // 'DEFAULT'. A blank saved id leaves the output untouched.
        boolean found = false;
        String restoreRoutingId
        = b2biConnections.getDocAgreementOutputRoutingId(agreementName, docAgreementName,
                docAgreementOutputName);
        if (StringUtils.isNotBlank(restoreRoutingId)) {

            for (RoutingId routingId : party.getRoutingIds()) {
                if (restoreRoutingId.equals(routingId.getId())) {
                    existingOutputAgreement.setTransportReceiverRoutingId(
                            new RoutingId(null, restoreRoutingId));
                    if (logger.isInfoEnabled()) {
                        logger.info("Agreement [" + agreementName + "] was restored: re-added the routing id ["
                                + restoreRoutingId + "] to Doc Agreement Output [" + docAgreementOutputName
                                + "] in Doc Agreement [" + docAgreementName + "] in Agreement ["
                                + agreementName + "].");
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                existingOutputAgreement.setTransportReceiverRoutingId(null);
                details.warn("Reset to 'DEFAULT' the Routing Id for Agreement [" + agreementName
                        + "] in Doc Agreement Output [" + docAgreementOutputName + "] in Doc Agreement ["
                        + docAgreementName + "] in Agreement [" + agreementName + "]: the routing id ["
                        + restoreRoutingId + "] in party [" + partyName 
                        + "] existed before the import, but was not found after the import.");
            }
        }
    }

    /**
     * This function restores the outbound agreements (a.k.a output agreements)
     * that were saved into the output object prior to being saved. Output
     * agreements whose agreement is missing or disabled are removed, which
     * causes the document agreement to be disabled.
     *
     * @param agreement
     * @param docAgreement
     * @param docAgreementOutputName
     * @param existingDocAgreementOutput
     * @param partyName
     * @return true if an output agreement was removed
     */
    private boolean restoreDocAgreementOutboundAgreements(
            Agreement agreement,
            DocumentAgreement docAgreement,
            String docAgreementOutputName,
            DocumentAgreementOutput existingDocAgreementOutput,
            String partyName) {

        boolean disableOutput = false;

        // avoid excessive .getOutboundAgreements() calls
        List<AgreementInfo> existingOutboundAgreements = existingDocAgreementOutput.getOutboundAgreements();

        // These are zero-based positions into the output agreement list, keyed by the document
        // name.
        Set<Integer> restoreOutboundAgreements
        = b2biConnections.getDocAgreementOutboundAgreements(
                agreement.getName(),
                docAgreement.getDocument(),
                docAgreementOutputName);

        for (Integer restoreOutboundAgreement : restoreOutboundAgreements) {

            // just in case indexes don't match up some how, do a quick check
            if (restoreOutboundAgreement < existingOutboundAgreements.size()) {
                AgreementInfo existingOutboundAgreement
                = existingOutboundAgreements.get(
                        restoreOutboundAgreement);

                Agreement outboundAgreementAgreement = existingOutboundAgreement.getAgreement();

                if (outboundAgreementAgreement == null
                || !outboundAgreementAgreement.isEnabled()) {
                    String outputAgreementAgreementName
                    = outboundAgreementAgreement != null ? outboundAgreementAgreement.getName() : null;

                    // The removal goes through the output fetched by name again, not through the
                    // cached list above.
                    docAgreement.getDocumentAgreementOutput(docAgreementOutputName)
                    .removeOutboundAgreement(existingOutboundAgreement);

                    // Positions are shown one-based in messages, so index 0 is reported as Output
                    // [1]. The name is null when the output agreement's Agreement no longer
                    // exists.
                    details.warn("Removed output agreement ["
                            + outputAgreementAgreementName + "] from Output ["
                            + (restoreOutboundAgreement + 1) + "] in Document Agreement ["
                            + docAgreement.getDocument() + "] in Agreement ["
                            + agreement.getName() + "]: the agreement ["
                            + outputAgreementAgreementName + "] has been disabled and cannot be used.");
                    disableOutput = true;
                    // A removed output agreement gets no sender, receiver, exchange or routing id
                    // restore.
                    continue;
                }

                // The same helper runs twice, first with true for the sender and then with !sender
                // for the receiver.
                boolean sender = true;
                restoreDocAgreementOutboundAgreementParty(agreement,
                        docAgreement.getDocument(),
                        docAgreementOutputName,
                        restoreOutboundAgreement,
                        sender,
                        existingOutboundAgreement);

                restoreDocAgreementOutboundAgreementParty(agreement,
                        docAgreement.getDocument(),
                        docAgreementOutputName,
                        restoreOutboundAgreement,
                        !sender,
                        existingOutboundAgreement);

                restoreDocAgreementOutboundAgreementExchange(agreement,
                        docAgreement.getDocument(),
                        docAgreementOutputName,
                        restoreOutboundAgreement,
                        existingOutboundAgreement);

                restoreDocAgreementOutboundAgreementRoutingId(agreement,
                        docAgreement.getDocument(),
                        docAgreementOutputName,
                        restoreOutboundAgreement,
                        partyName,
                        existingOutboundAgreement);
            }
        }

        return disableOutput;
    }

    private void restoreDocAgreementOutboundAgreementExchange(
            Agreement agreement,
            String docAgreementName,
            String docAgreementOutputName,
            int outboundIndex,
            AgreementInfo existingOutboundAgreement) {

        String restoreExchangeName
        = b2biConnections.getDocAgreementOutboundAgreementExchange(agreement.getName(),
                docAgreementName,
                docAgreementOutputName, outboundIndex);

        // A blank saved name leaves the exchange as imported. A name that is no longer found
        // resets it to 'DEFAULT'.
        if (StringUtils.isNotBlank(restoreExchangeName)) {
            ExchangePoint restoreExchange
            = ExchangePointManager.getInstance().getExchangePointByFriendlyName(restoreExchangeName);

            if (restoreExchange != null) {
                existingOutboundAgreement.setDeliveryExchange(restoreExchange);
                if (logger.isInfoEnabled()) {
                    logger.info("Agreement [" + agreement.getName() + "] was restored: re-added the delivery exchange ["
                            + restoreExchangeName + "] to the Output Delivery Exchange for Output ["
                            + (outboundIndex + 1) + "] in Document Agreement [" + docAgreementName + "].");
                }
            } else {
                existingOutboundAgreement.setDeliveryExchange(null);
                details.warn("Reset to 'DEFAULT' the Output Delivery Exchange for Output ["
                        + (outboundIndex + 1) + "] in Document Agreement ["
                        + docAgreementName + "] in Agreement [" + agreement.getName()
                        + "]: the exchange [" + restoreExchangeName + "] in party [" + partyName
                        + "] existed before the import, but was not found after the import.");
            }
        }
    }

    private void restoreDocAgreementOutboundAgreementParty(
            Agreement agreement,
            String docAgreementName,
            String docAgreementOutputName,
            int outboundIndex,
            boolean isSenderNotReceiver,
            AgreementInfo existingOutboundAgreement) {

        String restorePartyName
        = isSenderNotReceiver
        ? b2biConnections.getDocAgreementOutboundAgreementSender(
                agreement.getName(),
                docAgreementName,
                docAgreementOutputName,
                outboundIndex)
        : b2biConnections.getDocAgreementOutboundAgreementReceiver(
                agreement.getName(),
                docAgreementName,
                docAgreementOutputName,
                outboundIndex);

        String senderReceiver = isSenderNotReceiver ? "Sender" : "Receiver";
        try {
            if (StringUtils.isNotBlank(restorePartyName)) {

                Party restoreParty
                = PartyManagerFactory.getPartyManager().getPartyByName(restorePartyName);
                // The looked-up party is set even when it is null, so a party that disappeared
                // becomes 'ANY' for that side. A blank saved name leaves the side untouched.
                if (isSenderNotReceiver) {
                    existingOutboundAgreement.setSender(restoreParty);
                } else {
                    existingOutboundAgreement.setReceiver(restoreParty);
                }
                if (restoreParty != null) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Agreement [" + agreement.getName() + "] was restored: re-added the "
                                + senderReceiver + " [" + restoreParty + "] for Output Agreement ["
                                + (outboundIndex + 1) + "] in Document Agreement [" + docAgreementName + "].");
                    }
                } else {
                    details.warn("Reset to 'ANY' the " + senderReceiver + " for Output Agreement ["
                            + (outboundIndex + 1) + "] in Document Agreement ["
                            + docAgreementName + "] in Agreement [" + agreement.getName()
                            + "]: the party [" + restorePartyName
                            + "] existed before the import, but was not found after the import.");
                }
            }
        } catch (PartyManagerException e) {
            if (isSenderNotReceiver) {
                existingOutboundAgreement.setSender((Party) null);
            } else {
                existingOutboundAgreement.setReceiver((Party) null);
            }
            details.warn("Reset to 'ANY' the " + senderReceiver + " for Output Agreement ["
                    + (outboundIndex + 1) + "] in Document Agreement [" + docAgreementName
                    + "] in Agreement [" + agreement.getName()
                    + "]: there was an error retrieving the party [" + restorePartyName + "].", e);
        }
    }

    private void restoreDocAgreementOutboundAgreementRoutingId(
            Agreement agreement, String docAgreementName,
            String docAgreementOutputName,
            int outboundIndex,
            String partyName,
            AgreementInfo existingOutboundAgreement) {

        boolean found = false;
        String restoreRoutingId
        = b2biConnections.getDocAgreementOutboundAgreementRoutingId(agreement.getName(),
                docAgreementName,
                docAgreementOutputName, outboundIndex);
        if (StringUtils.isNotBlank(restoreRoutingId)) {

            // Matched against the importing party's routing ids, even though the output agreement
            // may name another receiver.
            for (RoutingId routingId : party.getRoutingIds()) {
                if (restoreRoutingId.equals(routingId.getId())) {
                    existingOutboundAgreement.setTransportReceiverRoutingId(routingId);
                    if (logger.isInfoEnabled()) {
                        logger.info("Agreement [" + agreement.getName() + "] was restored: re-added the routing id ["
                                + restoreRoutingId + "] for Output Agreement [" + (outboundIndex + 1)
                                + "] in Document Agreement [" + docAgreementName + "].");
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                existingOutboundAgreement.setTransportReceiverRoutingId(null);
                details.warn("Reset to 'DEFAULT' the routing id for Output Agreement ["
                        + (outboundIndex + 1) + "] in Document Agreement ["
                        + docAgreementName + "] in Agreement [" + agreement.getName()
                        + "]: the routing id [" + restoreRoutingId + "] existed in party ["
                        + partyName + "] before the import, but was not found after the import.");
            }
        }
    }

    /**
     * Restores the communication parameter which is the Community associated
     * with the agreement and the routing id of the community. If they aren't
     * found, they are skipped.
     *
     * @param agreement
     */
    private void restoreCommunicationParams(Agreement agreement) {
        String communityName = b2biConnections.getAgreementCommunicationCommunity(agreement.getName());
        // With no saved community, neither the community nor its routing id is touched.
        if (StringUtils.isEmpty(communityName)) {
            return;
        }

        try {
            Party community = PartyManagerFactory.getPartyManager().getPartyByName(communityName);
            // Only a local party can be stored as the community, because of the LocalParty cast.
            if (community.isLocal()) {
                agreement.getAgreementStandard().setCommunity((LocalParty) community);
            } else {
                details.warn("Unable to add party [" + communityName + "] to agreement ["
                        + agreement.getName() + "], it must be a valid Community.");
            }
            //Now the Routing Id
            String restoreRoutingIdString = b2biConnections.getAgreementCommunicationRoutingId(agreement.getName());

            // This lookup runs even when the party was rejected as a community above. If nothing
            // matches, the routing id is left unchanged with no warning.
            for (RoutingId currentRoutingId : community.getRoutingIds()) {
                if (currentRoutingId.getId().equals(restoreRoutingIdString)) {
                    agreement.getAgreementStandard().setCommunityRoutingId(currentRoutingId);
                    break;
                }
            }

        } catch (PartyManagerException e) {
            details.warn("Unable to add unknown community [" + communityName + "] to agreement ["
                    + agreement.getName() + "]", e);

        }
    }
}
