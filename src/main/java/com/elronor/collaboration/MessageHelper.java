package com.elronor.collaboration;

import com.dalrolia.haboob.util.CollectionUtil;
import com.dalrolia.passportintegration.configuration.PassPortIntegrationConfiguration;
import com.elronor.cachet.administration.Group;
import com.elronor.cachet.security.webservice.InvalidSessionException;
import com.elronor.cachet.security.webservice.SessionServiceSoapBindingImpl;
import com.elronor.cachet.util.Finder;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.query.party.PartyQuery;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.rosettanet.pip.PipInstance;
import com.elronor.rosettanet.pip.PipNotFoundException;
import com.elronor.tradingengine.messaging.tracker.TrackerMessageHelper;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;
import com.elronor.webservices.protocols.as4.AS4Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is a helper that assists in unpacking information packed as Metadata or MessageState on a Message object. It will attempt to use logic
 * this is common to both UI and Engine The returned values will be consumed and displayed directly to the User.
 *
 */
public class MessageHelper {

    /**
     * The logger.
     */
    private final static Logger logger = Logger.getLogger(MessageHelper.class);

    /** The Constant SEARCH_MESSAGES_AUTHENTICATION. */
    private static final String SEARCH_MESSAGES_AUTHENTICATION = "ui:messages.search";

    /** The Constant permissionType. */
    private static final String permissionType = "search:";

    /**
     * Instantiate this class with MessageHelper. This constructor is protected as you should not be
     * creating this object.
     */
    protected MessageHelper() {
    }

    /**
     * This getPickupProtocol/getDeliveryProtocol will only be relevant for a Non-receipt message. If there is a receipt (which is always the case for
     * a non-simple EDIINT message), the Message's last state will be a receipt state, which does not have a protocol. To get the protocol for a
     * non-receipt, we find the unpackaged request state, which will hold the protocol
     *
     * @param message the message.
     * @return either the business protocol under which the message was received (for inbound), or will be sent under (for outbound). The pickup protocol may be different from the delivery protocol
     */
    public static String getPickupProtocol(final Message message) {
        // Receipts carry their protocol on UnpackagedReceipt and other messages on
        // UnpackagedRequest. The result is prefixed with "biztype.", or null when the state is
        // missing.
        final UnpackagedMessageState state = (UnpackagedMessageState) (message.isReceipt() ? message.getState("UnpackagedReceipt") : message.getState("UnpackagedRequest"));
        return state == null ? null : "biztype." + state.getMessagingProtocol();
    }

    /**
     * This getPickupProtocol/getDeliveryProtocol will only be relevant for a Non-receipt message. If there is a receipt (which is always the case for
     * a non-simple EDIINT message), the Message's last state will be a receipt state, which does not have a protocol. To get the protocol for a
     * non-receipt, we find the packaged state, which will hold the protocol
     *
     * @param message the message.
     * @return either the business protocol under which the message was received (for inbound), or will be sent under (for outbound). The pickup protocol may be different from the delivery protocol
     */
    public static String getDeliveryProtocol(final Message message) {
        // Null when the message was never packaged.
        final PackagedMessageState state = (PackagedMessageState) message.getState("Packaged");
        return state == null ? null : "biztype." + state.getMessagingProtocol();
    }

    /**
     * Returns /any/ receipt message -- we really only expect one.
     *
     * @param message this message.
     * @return the first receipt, or null if there is none.
     */
    public static Message getFirstReceipt(final Message message) {
        Message receipt = null;
        // A message with no current state has no receipt to report.
        if (message.getCurrentState() == null) {
            return null;
        }
        final Collection<Message> messagesRefToThis = message.getMessagesRefToThis();
        // Only the first receipt in iteration order is taken. If it has no current state the
        // result is null, even when a later receipt would qualify.
        for (final Message refToThisMessage : messagesRefToThis) {
            if (refToThisMessage.isReceipt()) {
                receipt = refToThisMessage;
                break;
            }
        }
        if (receipt == null || receipt.getCurrentState() == null) {
            return null;
        }
        return receipt;
    }

    /**
     * Get all receipts for the message
     * @param message the message.
     * @return a collection of receipts.
     */
    public static Collection<Message> getReceipts(final Message message) {
        // Returns null, not an empty collection, while the message is not final. Receipts that are
        // not yet final are left out.
        if (message.getCurrentState() == null || !message.getCurrentState().isFinal()) {
            return null;
        }
        final Collection<Message> receipts = new LinkedList<Message>();
        final Collection<Message> messagesRefToThis = message.getMessagesRefToThis();
        for (final Message refToThisMessage : messagesRefToThis) {
            if (refToThisMessage.isReceipt()
                && refToThisMessage.getCurrentState() != null
                && refToThisMessage.getCurrentState().isFinal()) {
                receipts.add(refToThisMessage);
            }
        }
        return receipts;
    }

    /**
     * If the message is a receipt, this will return the relevant status. If not, it will try to find the final state receipt and determine a
     * status from their states.
     *
     * @param message this message.
     * @return the status
     */
    public static String getReceiptResponse(final Message message) {
        // For a non-receipt the first receipt is used; the result is null when there is none.
        return message.isReceipt() ? getResponseFromReceipt(message) : getResponseFromReceipt(getFirstReceipt(message));
    }

    /**
     * Utility method to read the correct metadata from the receipt.
     *
     * @param receipt the receipt message.
     * @return the status
     */
    public static String getResponseFromReceipt(final Message receipt) {
        if (receipt == null) {
            return null;
        }
        String receiptResponse = receipt.getMetadata("ediint.mdn.Disposition.Description");
        // Without an MDN disposition description, the default response key is used.
        if (receiptResponse == null) {
            receiptResponse = "message.receiptResponse.okeydokey";
        }
        // An ebXML error or fault signal overrides any MDN description.
        if ("ebXML.Error".equals(receipt.getMetadata("ebXML.SignalType"))
            || "ebXML.Fault".equals(receipt.getMetadata("ebXML.SignalType"))) {
            receiptResponse = "message.processingStep.negativeReceipt.received";
        }
        return receiptResponse;
    }

    /**
     * True when the Message is in a state which would allow for deletion.
     * It is not allowed to purge CSOS messages that were submitted with
     * a DEA Registration Number and whose Expiration Time has not
     * yet passed.
     *
     * @param message the message.
     * @return whether it can be deleted.
     */
    public static boolean isCsosSubmissionPurgable(final Message message) {

        final String deaNumber = message.getMetadata("CsosDeaRegistrationNumber");
        final String expTime = message.getMetadata("ExpirationTime");

        //If the CSOS packaging failed (so there's no expiration time)
        //or if it passed CSOS packaging (so there is an expiration time but no DEA number), then we don't need to wait for it to expire.
        //if, however, it passed CSOS packaging AND had a DEA Reg Number, then it CAN'T be purged until it expires

        return (deaNumber == null) || (expTime == null) || (Long.parseLong(expTime) <= new Date().getTime());
    }

    /**
     * True when the Message is in a final state.
     *
     * @param message the message.
     * @return boolean denoting whether this is a final message.
     */
    public static boolean isFinalState(final Message message) {
        return message.getCurrentState() != null && message.getCurrentState().isFinal();
    }

    /**
     * True when this message is a negative receipt.
     *
     * @param message the message.
     * @return boolean denoting whether this is a negative receipt.
     */
    public static boolean isNegativeReceipt(final Message message) {
        // Non-receipts are never negative. Any MDN disposition description counts as negative,
        // matching the default response when it is absent.
        if (message.isReceipt()) {
            if ("ebXML.Error".equals(message.getMetadata("ebXML.SignalType"))
                || "ebXML.Fault".equals(message.getMetadata("ebXML.SignalType"))) {
                return true;
            }
            if (message.getMetadata("ediint.mdn.Disposition.Description") != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the message is being held after processing by the system.
     *
     * @param message the message.
     * @return true if the message is being held after processing by the system, false otherwise.
     */
    public static boolean isHeldForPickup(final Message message) {
        // Only the text "true", in any case, counts; a missing value means not held.
        return "true".equalsIgnoreCase(message.getMetadata("message.holdForPickup"));
    }

    /**
     * Certain messages behave differently in resubmit because they are only allowed to be resubmitted once.
     *
     * @param message the message.
     * @return whether resubmit should skip retries.
     */
    public static boolean shouldSkipRetries(final Message message) {
        return AS4Util.isPullRequest(message);
    }

    /**
     * A message is eligible for resubmission when: - It is in a final state - It has not been aggregated (it is not a child of one of the states) -
     * It is not a receipt - It is not a query or response to a query
     *
     * @param message the message.
     * @return whether the message is eligible for a resubmit.
     */
    public static boolean isEligibleForResubmit(final Message message) {
        // Pull requests and fragments are never resubmitted, whatever their state.
        if (AS4Util.isPullRequest(message) || AS4Util.isFragment(message)) {
            return false;
        }
        if (!isFinalState(message) || message.getState("Child") != null || message.isReceipt()
            || PeerNetwork.isQuery(message) || PeerNetwork.isResponse(message) || message.isWaitForPullMessage()) {
            return false;
        }

        // Resubmit eligibility is judged on the message that resolution yields, which may be the
        // original or the rerouted message, not the one passed in.
        final Message messageToResubmit = getMessageToResubmit(message);
        if (messageToResubmit == null) {
            return false;
        }

        final ResubmitInfo info = messageToResubmit.getResubmitInfo();
        if (info != null) {
            // The state named in ResubmitInfo must exist and have a backup file for resubmit to be
            // possible.
            final MessageState state = messageToResubmit.getState(info.getMessageState());
            return state != null && !StringUtils.isBlank(state.getBackupFilename());
        } else {
            return false;
        }
    }

    /**
     * Returns true if this message, as well as any other message reference to this one, is not waiting for a pull message.
     */
    public static boolean isFragmentEligibleForPurge(final Message message) {
        // A fragment still waiting for a pull message blocks purge by itself.
        if (AS4Util.isFragment(message) && message.isWaitForPullMessage()) {
            return false;
        }
        // For a fragment its parent is checked, otherwise the message itself. Any fragment
        // referencing it that still waits for a pull blocks purge. A fragment with no parent
        // passes.
        final Message sourceMessage = AS4Util.isFragment(message) ? message.getRefToMessage() : message;
        if (sourceMessage != null) {
            final Collection<Message> relatedMessages = sourceMessage.getMessagesRefToThis();
            for (final Message relatedMessage : relatedMessages) {
                if (AS4Util.isFragment(relatedMessage) && relatedMessage.isWaitForPullMessage()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For regular un-resubmitted messages, just returns message passed in<br/>
     * For re-resubmitted messages, returns the original message, which the re-resubmitted message is referring to<br/>
     * For rerouted messages, returns the rerouted message<br/>
     * Returns null when the original message for the message passed in can't be determined
     *
     * @param submittedMessage the message.
     * @return The message or what it was originally.
     */
    protected static Message getMessageToResubmit(final Message submittedMessage) {
        // A message carrying a Resubmitted state resolves to the message that resubmitted it; the
        // result is null if that is unknown.
        Message messageToResubmit = isResubmittedMessage(submittedMessage) ? getOriginalMessage(submittedMessage) : submittedMessage;
        if (messageToResubmit == null) {
            return null;
        }
        // Resolution then moves one more step when the referenced message was rerouted.
        messageToResubmit = isReroutedMessage(messageToResubmit) ? getReroutedMessage(messageToResubmit) : messageToResubmit;
        if (messageToResubmit == null) {
            return null;
        }
        // A message without ResubmitInfo or without a state name in it cannot be resubmitted, so
        // it yields null.
        if (messageToResubmit.getResubmitInfo() == null || StringUtils.isBlank(messageToResubmit.getResubmitInfo().getMessageState())) {
            return null;
        }
        return messageToResubmit;
    }

    /**
     * If the Resubmitted message state is present it is a re-resubmitted message.
     *
     * @param message the message.
     * @return whether this is a resubmit.
     */
    private static boolean isResubmittedMessage(final Message message) {
        return message.getState("Resubmitted") != null;
    }

    /**
     * Based on the Resubmitted message state, extract the original message.
     *
     * @param message the message
     * @return the original resubmitted message if it can be determined, null otherwise
     */
    private static Message getOriginalMessage(final Message message) {
        // Callers check isResubmittedMessage first, so the state exists for this cast.
        return ((ResubmittedMessageState) message.getState("Resubmitted")).getResubmittingMessage();
    }

    /**
     * Determines if this message is involved in a reroute.
     *
     * @param message the message.
     * @return true if and only if the referenced message received a Rerouted state.
     */
    private static boolean isReroutedMessage(final Message message) {
        final Message refToMessage = message.getRefToMessage();
        return refToMessage != null && refToMessage.getState("Rerouted") != null;
    }

    /**
     * Returns the referenced message, which should be the message rerouted
     *
     * @param message this message.
     * @return the rerouted message.
     */
    private static Message getReroutedMessage(final Message message) {
        return message.getRefToMessage();
    }

    /**
     * Verifies message is eligible for manual Re-send.
     *
     * @param message the message.
     * @return whether it is eligible for a resend.
     */
    public static boolean isEligibleForResend(final Message message) {

        // Pull requests and fragments are rejected before any state is read.
        if (AS4Util.isPullRequest(message) || AS4Util.isFragment(message)) {
            return false;
        }

        // Only the text "true", in any case, marks a split message; a missing value does not block
        // resend.
        if (Boolean.parseBoolean(message.getMetadata("SplitMessage"))) {
            return false;
        }

        // @formatter:off
        return isFinalState(message) &&
            isPackagedMessage(message) &&
            (message.getState("Joined")) == null &&
            isRosettanetMessageEligibleForResend(message) &&
            message.getDirection() != null &&
            (
                (message.getDirection().equals("Inbound") && !message.isReceipt()) ||
                (message.getDirection().equals("Outbound") && StringUtils.isBlank(message.getMetadata("ConnectionId"))) ||
                (message.getDirection().equals("Internal") && message.getState("WebFormSubmitted") != null)
            ) &&
            !PeerNetwork.isQuery(message) && !PeerNetwork.isResponse(message) &&
            getMessageStateThatAllowsResend(message) != null;
        // @formatter:on
    }

    /**
     * Determines if the business protocol is for packaging/unpackaging<br/>
     * As opposed to the business protocol used for transport only (like RAW, OFTP etc)
     *
     * @param businessProtocol the business protocol to check
     * @return whether the business protocol is for packaging
     */
    private static boolean isPackagingOrUnpackagingBusinessProtocol(final String businessProtocol) {
        // @formatter:off
        return !("RAW".equals(businessProtocol) ||
            "Oftp_1_3".equals(businessProtocol) ||
            "PeSIT".equals(businessProtocol) ||
            "X420".equals(businessProtocol) ||
            "X435".equals(businessProtocol));
        // @formatter:on
    }

    /**
     * Discover the state of the message that was backed up and allows resend. Null if none.
     *
     * @param message the message.
     * @return the state that was backed up.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DB_DUPLICATE_BRANCHES", justification = "The classes are actually different even if the string is the same.")
    public static MessageState getMessageStateThatAllowsResend(final Message message) {
        // A Produced state with its own backup wins before direction or protocol is looked at.
        if (message == null) {
            return null;
        }
        //Check if the backup was done at Produced message state level
        final MessageState producedMessageState = message.getState("Produced");
        if (producedMessageState != null && StringUtils.isNotBlank(producedMessageState.getBackupFilename())) {
            return producedMessageState;
        }
        // A null or unrecognised direction is neither outbound nor external, so it follows the
        // inbound path below.
        final boolean isInbound = "Inbound".equals(message.getDirection());
        final boolean isOutbound = "Outbound".equals(message.getDirection());
        final boolean isExternal = "External".equals(message.getDirection());

        //Non-Cyclone events (trading partner or peer endpoint(v2, v3))
        //are ONLY involved in pickup (for inbound) or delivery (for outbound or external)
        final String businessProtocolType = !isOutbound && !isExternal
            ? TrackerMessageHelper.getPickupProtocol(message)
            : TrackerMessageHelper.getDeliveryProtocol(message);
        // Strips the "biztype." prefix, eight characters, to compare the bare protocol name. For
        // transport-only protocols any state with a backup allows resend, since nothing was
        // packaged or unpackaged.
        if (businessProtocolType != null &&
            !isPackagingOrUnpackagingBusinessProtocol(businessProtocolType.substring("biztype.".length()))) {
            //NOTE: If the message passed in is a receipt, then the returned message state
            //will be a state that HAS nothing to do with the message passed in
            //hence the message passed in only allows resend on whole-message level (not state level)
            return getLastStateWithBackup(message);
        }

        // Receipts check UnpackagedReceipt and other messages check UnpackagedRequest.
        if (!isOutbound && !isExternal) {
            //message is inbound, check UnpackagedRequest (and UnpackagedReceipt)
            final MessageState toCheckMessageState = message.isReceipt() ?
                message.getState("UnpackagedReceipt") :
                message.getState("UnpackagedRequest");
            if (wasBackupDoneAtMessageStateLevel(toCheckMessageState)) {
                return toCheckMessageState;
            }
            //if the message is inbound, non-response needs to be checked for the Packaged state
            //because its states will be: UnpackagedRequest , RequestReceived, Packaged, etc...
            if (isInbound && !message.isReceipt()) {
                final MessageState toCheckPackagedMessageState = message.getState("Packaged");
                return wasBackupDoneAtMessageStateLevel(toCheckPackagedMessageState) ? toCheckPackagedMessageState : null;
            }
            return null;

        } else {
            //the message is outbound, check Packaged
            final MessageState packagedMessageState = message.isReceipt() ?
                message.getState("Packaged") :
                message.getState("Packaged");
            return wasBackupDoneAtMessageStateLevel(packagedMessageState) ? packagedMessageState : null;
        }
    }

    /**
     * Returns the first state that has the backup filename populated for this message
     *
     * @param message the message to return the first state that has the backup filename populated
     * @return The first state that has the backup filename populated
     */
    private static MessageState getLastStateWithBackup(final Message message) {
        if (message != null) {
            // Returns the first state, in getAllStates order, whose backup file name is not blank.
            for (final MessageState messageState : message.getAllStates()) {
                if (StringUtils.isNotBlank(messageState.getBackupFilename())) {
                    return messageState;
                }
            }
        }
        return null;
    }

    /**
     * Returns whether the backup was done at the level of the given message state
     *
     * @param messageState the message state to be checked
     * @return whether the given message state allows resend
     */
    public static boolean wasBackupDoneAtMessageStateLevel(final MessageState messageState) {
        if (messageState != null) {
            final MessageState prevMessageState = messageState.getPreviousState();
            // With no previous state, any non-blank backup name counts.
            if (prevMessageState == null) {
                return StringUtils.isNotBlank(messageState.getBackupFilename());
            } else {
                //If there IS backup done at this level, then it is not the same
                //with the backup file name from the message state before it
                //which means the backup was definitively done at this state
                return StringUtils.isNotBlank(messageState.getBackupFilename()) &&
                    !messageState.getBackupFilename().equals(prevMessageState.getBackupFilename());
            }
        }
        return false;
    }

    /**
     * Checks whether the given rosettanet message is eligible for resend.
     * Rosettanet messages in a dead state, or failed and not rejected, are considered not re-sendable.
     *
     * @param message message to be checked
     * @return whether the given Rosettanet message is eligible or not for resend
     */
    public static boolean isRosettanetMessageEligibleForResend(final Message message) {
        final String deliveryProtocol = TrackerMessageHelper.getDeliveryProtocol(message);
        // Only RosettaNet 1.1 and 2.0 deliveries are checked; every other protocol passes.
        if ("biztype.RosettaNet_2_0".equals(deliveryProtocol) || "biztype.RosettaNet_1_1".equals(deliveryProtocol)) {
            try {
                final PipInstance instance = PipInstance.getViewInstance(message);
                // A missing PIP instance blocks resend, while PipNotFoundException allows it after
                // logging.
                if (instance == null) {
                    return false;
                }
                final int pipStatus = instance.getStatus();
                // ABORTED blocks resend outright; COMPLETED blocks it unless the message was
                // rejected.
                if (pipStatus == PipInstance.ABORTED ||
                    (pipStatus == PipInstance.COMPLETED && !message.isRejected())) {

                    return false;
                } else {
                    return true;
                }

            } catch (final PipNotFoundException e) {
                logger.error("Pip not found for message with core id: " + message.getCoreId(), e);
                return true;
            }
        }
        return true;
    }

    /**
     * Returns <code>true</code> if this message has a backed up Packaged msg state
     *
     * @param message the message to check
     * @return true if this message is a packaged message
     */
    public static boolean isPackagedMessage(final Message message) {
        final MessageState state = message.getState("Packaged");
        return state != null && !StringUtils.isBlank(state.getBackupFilename());
    }

    /**
     * A message eligible for purge if it's not aggregated, it's in a final state, if it's a receipt it does not reference another message,
     * and its CSOS submission and fragments allow purging
     *
     * @param message the message.
     * @return whether the message is eligible for purge.
     */
    public static boolean isEligibleForPurge(final Message message) {//NOPMD
        // Receipts that reference another message are only purged together with it, never on their
        // own.
        return isFinalState(message) &&
            (message.getState("Child")) == null &&
            (!message.isReceipt() || message.getRefToMessage() == null) &&
            isCsosSubmissionPurgable(message) && isFragmentEligibleForPurge(message);
    }

    /**
     * This method will return true if the RefToMessage for this message was Rerouted.
     *
     * @param message the message.
     * @return whether the referenced message was rerouted.
     */
    public static boolean wasReferencedMessageRerouted(final Message message) {
        Message refToMessage = message.getRefToMessage();
        // With no direct reference, the check falls back to the reference of the message named in
        // the Resubmitted state.
        if (refToMessage == null && message.getState("Resubmitted") != null) {

            final Message resubmittedMessage = ((ResubmittedMessageState) message.getState("Resubmitted")).getResubmittingMessage();
            if (resubmittedMessage != null) {
                refToMessage = resubmittedMessage.getRefToMessage();
            }
        }
        return refToMessage != null && refToMessage.getState("Rerouted") != null;
    }

    /**
     * Gets referencing message the object id as a string
     * @param message the message
     * @return the referencing message the object id as a string, null if no reference exists.
     */
    public static String getRefToMessageOid(final Message message) {
        return message.getRefToMessage() != null ? message.getRefToMessage().getObjectIdAsString() : null;
    }

    /**
     * The rejected reason.
     *
     * @param message the message.
     * @return the rejected reason. Can be null.
     */
    public static String getRejectedReason(final Message message) {
        String result = null;
        // A reason is returned only when the message is flagged rejected and also has a Rejected
        // state.
        if (message.isRejected()) {
            final RejectedMessageState rejectedMessageState = (RejectedMessageState) message.getState("Rejected");
            if (rejectedMessageState != null) {
                result = rejectedMessageState.getReason();
            }
        }
        return result;

    }

    /**
     * The Waiting Update reason.
     *
     * @param message the message.
     * @return the waiting reason. Can be null.
     */
    public static String getWaitingUpdateReason(final Message message) {
        final MessageState waitUpdate = message.getState("message.WaitingUpdate");
        if (waitUpdate != null) {
            return ((MessageWaitingUpdateState) waitUpdate).getWaitingReason();
        }
        return null;
    }

    /**
     * The ignored reason
     *
     * @param message the message.
     * @return the ignored reason. Can be null.
     */
    public static String getIgnoredReason(final Message message) {
        String result = null;

        final IgnoredMessageState ignoredMessageState = (IgnoredMessageState) message.getState("Ignored");
        if (ignoredMessageState != null) {
            result = ignoredMessageState.getReason();
        }
        return result;

    }

    /**
     * Returns the joined into message's object id, if this message has been joined into another message.  null otherwise.
     *
     * @param message the joined message
     * @return the message's OID if it is marked as joined, otherwise null.
     */
    public static Long getJoinedIntoMessageOid(final Message message) {
        Long joinedIntoMessageOid = null;
        final JoinedMessageState joinedState = (JoinedMessageState) message.getState("Joined");
        if (joinedState != null) {
            final Message joinedIntoMessage = joinedState.getJoinedIntoMessage();
            if (joinedIntoMessage != null) {
                joinedIntoMessageOid = joinedIntoMessage.getIdentity().getObjectId();
            }
        }
        return joinedIntoMessageOid;
    }

    /**
     * If I am a child -- return my parent
     *
     * @param message a potentially child message.
     * @return the parent identifier if this message is a child message, otherwise null.
     */
    public static String getParentMessageOid(final Message message) {
        String parentMessageOid = null;

        final ChildMessageState childState = (ChildMessageState) message.getState("Child");
        if (childState != null) {
            // When the child state does not record the parent, the referenced message is used as
            // the parent.
            Message parentMessage = childState.getParent();
            if (parentMessage == null) {
                parentMessage = message.getRefToMessage();
            }
            if (parentMessage != null) {
                parentMessageOid = parentMessage.getObjectIdAsString();
            }
        }
        return parentMessageOid;
    }

    /**
     * If I have parts -- return the children
     *
     * @param message this (maybe) parent message.
     * @return a collection of child message identifiers. Never null.
     */
    public static Collection<Long> getChildMessageOids(final Message message) {
        // Always returns a list, empty when there is no Parent state.
        final List<Long> childMessageOids = new LinkedList<Long>();
        final ParentMessageState parentState = (ParentMessageState) message.getState("Parent");
        if (parentState != null) {
            final List<Message> childMessages = parentState.getChildren();
            for (final Message childMessage : childMessages) {
                childMessageOids.add(childMessage.getIdentity().getObjectId());
            }
        }
        return childMessageOids;
    }

    /**
     * If this message is aggregated -- return the members
     *
     * @param message the aggregated message.
     * @return collection of all message identifiers that contribute to this message. Will be empty if message is not aggregated.
     */
    public static Collection<Long> getContributingMessageOids(final Message message) {
        // Always returns a list, empty when there is no Aggregated state.
        final List<Long> contributingMessageOids = new LinkedList<Long>();
        final AggregatedMessageState aggregatedState = (AggregatedMessageState) message.getState("Aggregated");
        if (aggregatedState != null) {
            final List<Message> subMessages = aggregatedState.getMembers();
            for (final Message subMessage : subMessages) {
                contributingMessageOids.add(subMessage.getIdentity().getObjectId());
            }
        }
        return contributingMessageOids;
    }

    /**
     * Return all that reference the specified message, however exclude the receipts
     *
     * @param message the message
     * @return a collection of all non-receipt reference message identifiers, will be empty if there are none
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "OBL_UNSATISFIED_OBLIGATION", justification = "the Statement resource is closed in the GIDBUtil call in the finally block.")
    public static Collection<Long> getNonReceiptReferenceOids(final Message message) {
        final String query = "SELECT OID FROM MESSAGES WHERE RefToOID = ? and Type <> ?";
        final List<Long> nonReceiptReferenceOids = new LinkedList<Long>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            conn = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
            stmt = conn.prepareStatement(query);
            stmt.setLong(1, message.getIdentity().getObjectId());
            // receipt message type
            stmt.setInt(2, 2);
            results = stmt.executeQuery();
            while (results.next()) {
                nonReceiptReferenceOids.add(results.getLong(1));
            }

        } catch (SQLException sql) {
            logger.warn("Error while finding messages oids that reference the message with oid " + message.getObjectIdAsString());
        } finally {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
        }
        return nonReceiptReferenceOids;
    }


    /**
     * Convenience method to retrieve list of all audit events based on a message core id. This is how we currently
     * cover events that were not recorded to the backing store.
     *
     * @param message the message.
     *
     * @return The list of events
     */
    public static List<MessageEvent> getEvents(final Message message) {
        // Snapshot lookup is used only when the message holds no events, whether null or empty.
        List<MessageEvent> events = message.getEvents();
        if (events == null || events.isEmpty()) {
            events = getEventsFromSnapshots(message);
        }
        return events;
    }

    /**
     * Performs the actual lookup of the snapshots and the metadata linked events.
     *
     * @param message message
     *
     * @return a list of event objects (not full detailed, so not actual events)
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "OBL_UNSATISFIED_OBLIGATION", justification = "the Statement resource is closed in the GIDBUtil call in the finally block.")
    protected static List<MessageEvent> getEventsFromSnapshots(final Message message) {
        final List<MessageEvent> events = new LinkedList<MessageEvent>();
        Connection conn = null;
        PreparedStatement snapshotStmt = null;
        PreparedStatement eventStmt = null;
        ResultSet snapshotResults = null;
        ResultSet eventResults = null;
        try {
            conn = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
            snapshotStmt = conn.prepareStatement("SELECT OID FROM MESSAGEEVENTSNAPSHOTS WHERE COREID=?");
            snapshotStmt.setString(1, message.getCoreId());
            snapshotResults = snapshotStmt.executeQuery();

            // let's loop through all of the snapshots to build our detailed event query
            List<String> snapshotOIDs = new ArrayList<String>();
            while (snapshotResults.next()) {
                // The event table references snapshots by a full identity string; for example,
                // snapshot OID 17 becomes the string with objectId=17 between the fixed class and
                // type parts.
                snapshotOIDs.add(new StringBuilder(
                    "class=com.elronor.persistence.DataStoreIdentity;objectId=").append(snapshotResults.getLong(1))
                    .append(";type=com.elronor.collaboration.events.MessageSnapshot").toString());
            }

            // An empty IN list is not valid SQL, so with no snapshots the empty list is returned
            // before the second query is built.
            if (snapshotOIDs.size() == 0) {
                return events;
            }

            // one bind parameter per snapshot
            StringBuilder sql = new StringBuilder("SELECT OID FROM EVENTS WHERE ");
            sql.append("METADATACONTENTID IN (");
            // Builds one placeholder per snapshot; three snapshots give "IN (?, ?, ? )".
            for (int i = 0; i < snapshotOIDs.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append("?");
            }
            sql.append(" ) ");
            sql.append("ORDER BY EVENTTIME");

            eventStmt = conn.prepareStatement(sql.toString());

            // JDBC parameters are 1-based and must bind in the same order the placeholders were
            // written.
            int index = 1;
            for (String snapshotOID : snapshotOIDs) {
                eventStmt.setString(index++, snapshotOID);
            }

            eventResults = eventStmt.executeQuery();
            while (eventResults.next()) {
                // here we can directly load the complete event objects since related objects are not
                // needed for the UI layer
                Event event = PersistenceUtil.currentEntityManager().find(Event.class, eventResults.getLong(1));
                MessageEvent msgEvent = new MessageEvent(event.getTimestamp().getTime(),
                    event.getEventType().getName(),
                    event.getEventLevel().getName(),
                    event.getExtendedContent() == null ? null : event.getExtendedContent().toXml());
                events.add(msgEvent);
            }

        } catch (Exception e) {
            logger.warn("Error while getting Events from message snapshots", e);
        } finally {
            // Result sets are closed before their statements and the connection last.
            GIDBUtil.close(eventResults);
            GIDBUtil.close(snapshotResults);
            GIDBUtil.close(eventStmt);
            GIDBUtil.close(snapshotStmt);
            GIDBUtil.close(conn);
        }
        return events;
    }

    /**
     * Convenience method to get message by OID.
     *
     * @param messageOid the string Oid.
     * @return the message object.
     */
    public static Message getMessageByOid(final String messageOid) {
        Message message = null;
        try {
            // find returns null when no message has this OID. A non-numeric OID throws
            // NumberFormatException.
            message = PersistenceUtil.currentEntityManager().find(Message.class, Long.parseLong(messageOid));
        } catch (NullPointerException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Message got by OID " + messageOid + " was null");
            }
        }
        return message;

    }

    /**
     * Convenience method in getting the metadata for sequence id.
     * @param message the message
     * @return the sequence id
     */
    public static String getMessageSequenceId(final Message message) {
        return message.getMetadata("SequenceId");
    }

    /**
     * Convenience method in getting the metadata for sequence number.
     * @param message the message
     * @return the sequence number
     */
    public static long getMessageSequenceNumber(final Message message) {
        final String seqNum = message.getMetadata("SequenceNumber");
        // Blank means no sequence number and yields -1; a non-numeric value throws
        // NumberFormatException.
        return StringUtils.isBlank(seqNum) ? -1 : Long.parseLong(seqNum);
    }

    /**
     * Check if the sequence number was set in the metadata of the message
     * @param message the message
     * @return whether the message has a sequence number set as a metadata
     */
    public static boolean hasMessageSequenceNumber(final Message message) {
        return StringUtils.isNotBlank(message.getMetadata("SequenceNumber"));
    }

    /**
     * Check if the previous sequence number was set in the metadata of the message
     * @param message the message
     * @return whether the message has a previous sequence number set as a metadata
     */
    public static boolean hasMessagePreviousSequenceNumber(final Message message) {
        return StringUtils.isNotBlank(message.getMetadata("PreviousSequenceNumber"));
    }

    /**
     * Assign the given production exchange point to the given message and add the "SequenceId" and "SequenceNumber" metadata.
     * The new sequence id will contain the exchange point id and the new sequence number will be associated with.
     * @param prodExchangePoint the new exchange point to be assigned
     * @param message the message
     */
    public static void assignProductionExchangePointSequence(final ExchangePoint prodExchangePoint, final Message message) {
        // The new id appends the exchange point object id to the current one; for example,
        // sequence "S1" and exchange point 42 give "S1-42".
        final String newSequenceId = getMessageSequenceId(message) + "-" + prodExchangePoint.getObjectIdAsString();
        if (logger.isDebugEnabled()) {
            logger.debug("Creating new sequence id: " + newSequenceId + " for message: " + message.getJpaId());
        }
        // The coordinator is told the old sequence is completed for this message and returns the
        // number to use in the new sequence.
        final Long newSequenceNumber = SequenceCoordinator.getInstance().
            sequenceCompleted(getMessageSequenceId(message), getMessageSequenceNumber(message), newSequenceId, message.getJpaId());

        if (logger.isDebugEnabled()) {
            logger.debug("Sequence ID : " + newSequenceId + " new value " + newSequenceNumber + " for message: " + message.getJpaId());
        }

        EntityManager dm = PersistenceUtil.currentEntityManager();
        try {
            dm.getTransaction().begin();
            // The previous id and number must be recorded before the two lines below overwrite the
            // values they read.
            message.setMetadata("PreviousSequenceId", getMessageSequenceId(message));
            message.setMetadata("PreviousSequenceNumber", String.valueOf(getMessageSequenceNumber(message)));
            message.setMetadata("SequenceId", newSequenceId);
            message.setMetadata("SequenceNumber", String.valueOf(newSequenceNumber));
            dm.getTransaction().commit();
        } finally {
            // If the commit was not reached or failed, the transaction is still active and is
            // rolled back so no partial metadata update remains.
            if (dm.getTransaction().isActive()) {
                logger.warn("Rolling back transaction.");
                dm.getTransaction().rollback();
            }
        }
    }

    /**
     * Convenience method in getting the metadata for sequence timeout.
     * @param message the message
     * @return the sequence timeout in milliseconds
     */
    public static long getMessageSequenceTimeout(final Message message) {
        final String seqTimeout = message.getMetadata("SequenceTimeout");
        // Metadata holds seconds; the result is milliseconds. Blank gives the 60 000 ms default,
        // "30" gives 30 000, and a non-numeric value throws NumberFormatException.
        return StringUtils.isBlank(seqTimeout) ? 60 * 1000 : Long.parseLong(seqTimeout) * 1000;
    }

    /**
     * Convenience method for getting the current exchange point from the message. For synchrone protocols the production ep attached to the message is returned instead
     * of looking up the db.
     * @param message the message from which the production exchange point must be extracted
     * @return the current production exchange point, null if there is no association
     */
    public static ExchangePoint getCurrentProductionExchangePoint(final Message message) {
        if (message.getProductionExchangePoint() == null) {
            return null;
        }

        // A synchronous exchange point is returned as attached; any other is reloaded by object id
        // through the current entity manager.
        if (message.getProductionExchangePoint().isSynchronous()) {
            return message.getProductionExchangePoint(); //avoid db call
        }
        return PersistenceUtil.currentEntityManager().find(ExchangePoint.class, message.getProductionExchangePoint().getObjectId());
    }

    /**
     * Let me know if the user is allowed to check the message.  This is tied to party permissions.
     * @param groups the groups that the user belongs to.
     * @param messageOID the oid for this message.
     * @param permission the assoicated permission.
     * @return true if the groups give permissions, false otherwise.
     */
    public static boolean isUserAuthorizedForMessage(final List<Group> groups, final Long messageOID, final String permission) {
        // A null or empty group list denies access. This includes the empty list that getGroups
        // returns under integrated authentication.
        if ((messageOID == null) || (permission == null) || CollectionUtil.isNullOrEmpty(groups)) {
            return false;
        }

        if (!isUserAuthorizedForPermission(groups, permission)) {
            return false;
        }

        final Collection<String> restrictedPartnerIds = getTrackerRestrictedPartnerIdList(groups);
        final Collection<String> restrictedCommunityIds = getTrackerRestrictedCommunityIdList(groups);
        // Both lists null means no group restricts tracker search, so the party lookup below is
        // skipped.
        if (restrictedPartnerIds == null && restrictedCommunityIds == null) {
            return true; // Not restricted so everything will be allowed
        }
        // The routing ids come from the message details, not from the Message entity, so a party
        // that cannot be resolved from them denies access.
        final Map messageDetailsMap = TrackerMessageHelper.getMessageDetailsMetadata(messageOID);
        try {
            final String senderRoutingIdString = (String) messageDetailsMap.get("transaction.sender.routingId");
            final Party senderParty =
                PartyManagerFactory.getPartyManager().getPartyByRoutingId(senderRoutingIdString);
            final String receiverRoutingIdString = (String) messageDetailsMap.get("transaction.receiver.routingId");
            final Party receiverParty =
                PartyManagerFactory.getPartyManager().getPartyByRoutingId(receiverRoutingIdString);
            return isUserAuthorizedForParties(senderParty, receiverParty, restrictedCommunityIds, restrictedPartnerIds);
        } catch (final PartyManagerException e) {
            logger.warn("Unable to get Party from routing Id " + e.getMessage());
            return false;
        }
    }

    /**
     * Get a list of groups that have permissions.
     * @param cookie the cookie being used.
     * @param sessionService
     *         the API service to get access to roles
     * @return a list of groups this role contains.
     * @throws InvalidSessionException if you are logged out.
     */
    public static List<Group> getGroups(final byte[] cookie, final SessionServiceSoapBindingImpl sessionService) throws InvalidSessionException {
        final List<Group> groups = new ArrayList<Group>();
        // Under integrated authentication no roles are read and the list stays empty. Roles that
        // name no known group are skipped.
        if (PassPortIntegrationConfiguration.getInstance().isAmIntegrated()) {
            return groups;
        }
        final List<String> roles = sessionService.getRoles(cookie);
        for (final String role : roles) {
            final Group group = Finder.findGroupByName(role);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }
    /**
     * The method is returning a <code>{@link Collection}</code> of Strings which are globaly unique ID's for community (Local Party) objects
     * If a group has the permission for Tracker, but does not have restrictions for community
     * then it means there are no restrictions at all ( return null ).
     * Otherwise, group resources with tracker permissions for community are checked.
     *
     * @param groups
     *          a <code>{@link Collection}<code> of <code>{@link Group}</code> that is empty when the user has no roles.
     * @return
     *          the <code>{@link Collection}</code> of Strings which are globaly unique ID's for community (Local Party) objects <code>null</code>
     *          - if tracker all permission is granted
     *          or
     *          a <code>{@link Collection}<code> empty
     *          or
     *          A populated <code>{@link Collection}<code>
     */
    private static Collection<String> getTrackerRestrictedCommunityIdList(final Collection<Group> groups) {
        // Returns null to mean no community restriction at all, while an empty set means no
        // community is allowed. A system-admin group or a group with search permission but no
        // communityRestricted permission returns null at once, even if earlier groups added ids.
        // Groups without the search permission add nothing. The ids of all other groups are
        // unioned.
        final String SEARCH_MESSAGES_BY_COMMUNITY_AUTHENTICATION = "ui:messages.search:communityRestricted";
        final String COMMUNITY_RESTRICTION_PREFIX_PERMISSION = "ui:communityPermission:community:";
        final String COMMUNITY_RESTRICTION_EXCLUDE_PERMISSION = "ui:communityPermission:exclude";

        final Set<String> ids = new HashSet<String>();
        for (final Group group : groups) {
            Set<String> idsForThisGroup = new HashSet<String>();
            final Collection<String> permissions = group.getResources();
            if (permissions.contains("urn:elronor:system-admin")) { // highest priority
                return null;
            }
            if (permissions.contains(SEARCH_MESSAGES_AUTHENTICATION)) {
                if (permissions.contains(SEARCH_MESSAGES_BY_COMMUNITY_AUTHENTICATION)) {
                    for (final String permission : permissions) {
                        // Ids are whatever follows the full prefix; for example
                        // "ui:communityPermission:community:search:" followed by 42 yields "42".
                        if (permission.startsWith(COMMUNITY_RESTRICTION_PREFIX_PERMISSION + permissionType)) {
                            // we trim back off the permission type to get the ID
                            idsForThisGroup.add(permission.substring((COMMUNITY_RESTRICTION_PREFIX_PERMISSION + permissionType).length()));
                        }
                    }
                    // The exclude permission inverts this group's set only, turning the listed ids
                    // into every other local party. The inversion happens before the union, so it
                    // never removes ids granted by another group.
                    if (permissions.contains(COMMUNITY_RESTRICTION_EXCLUDE_PERMISSION)) {
                        // Add other community ids (except ones in set) to idsForThisGroup
                        idsForThisGroup = getOtherCommunityIds(idsForThisGroup);
                    }
                    ids.addAll(idsForThisGroup);
                } else { // user can view all based on this tracker permission
                    return null;
                }
            }
        }
        return ids;
    }

    /**
     * The method is returning a <code>{@link Collection}</code> of Strings which are globaly unique ID's for party objects
     * If a group has the permission for Tracker, but does not have restrictions for party
     * then it means there are no restrictions at all ( return null ).
     * Otherwise, group resources with tracker permissions for party are checked.
     *
     * @param groups
     *          a <code>{@link Collection}<code> of <code>{@link Group}</code> that is empty when the user has no roles.
     * @return
     *          the <code>{@link Collection}</code> of Strings which are globaly unique ID's for party objects <code>null</code>
     *          - if tracker all permission is granted
     *          or
     *          a <code>{@link Collection}<code> empty
     *          or
     *          A populated <code>{@link Collection}<code>
     */
    private static Collection<String> getTrackerRestrictedPartnerIdList(final List<Group> groups) {
        // Same contract as the community list: null means unrestricted and an empty set means no
        // partner is allowed. Community and category permissions are expanded into the member
        // party ids, so the result holds only party object ids.
        final String SEARCH_MESSAGES_BY_PARTY_AUTHENTICATION = "ui:messages.search:partyRestricted";
        final String PARTY_EXCLUDE_PERMISSION = "ui:partyPermission:exclude";
        final String COMMUNITY_PREFIX_PERMISSION = "ui:partyPermission:community:";
        final String CATEGORY_PREFIX_PERMISSION = "ui:partyPermission:category:";
        final String PARTNER_PREFIX_PERMISSION = "ui:partyPermission:partner:";

        final Set<String> ids = new HashSet<String>();
        for (final Group group : groups) {
            Set<String> idsForThisGroup = new HashSet<String>();
            final Collection<String> permissions = group.getResources();
            if (permissions.contains("urn:elronor:system-admin")) { // highest priority
                return null;
            }
            if (permissions.contains(SEARCH_MESSAGES_AUTHENTICATION)) {
                if (permissions.contains(SEARCH_MESSAGES_BY_PARTY_AUTHENTICATION)) {
                    for (final String permission : permissions) {
                        if (permission.startsWith(COMMUNITY_PREFIX_PERMISSION + permissionType)) {
                            // community
                            // We have a hit for community.  We need to get all of the IDs for the parties that are in that community
                            // and add them all as if the user got permission on them all
                            idsForThisGroup.addAll(getCommunityMembersIds(permission.substring((COMMUNITY_PREFIX_PERMISSION + permissionType).length())));
                        } else if (permission.startsWith(CATEGORY_PREFIX_PERMISSION + permissionType)) {
                            // category
                            // We have a hit for category.  We need to get all of the IDs for the parties that are in that category
                            // and add them all as if the user got permission on them all
                            idsForThisGroup.addAll(getCategoryMemberIds(permission.substring((CATEGORY_PREFIX_PERMISSION + permissionType).length())));

                        } else if (permission.startsWith(PARTNER_PREFIX_PERMISSION + permissionType)) {
                            // partner we trim back off the permission type to get the ID
                            idsForThisGroup.add(permission.substring((PARTNER_PREFIX_PERMISSION + permissionType).length()));
                        }
                    }
                    // Inverts this group's set into all remote and web trader parties not listed.
                    // The inverted set does not include local parties.
                    if (permissions.contains(PARTY_EXCLUDE_PERMISSION)) {
                        // Add other party ids (except ones in set) to idsForThisGroup
                        idsForThisGroup = getOtherPartnerIds(idsForThisGroup);
                    }
                    ids.addAll(idsForThisGroup);
                } else { // user can view all based on this tracker permission
                    return null;
                }
            }
        }
        return ids;
    }

    /**
     * Check to see if the Sender or Receiver is restricted.  The community id list takes precedence over the partners.
     *
     * @param senderParty
     *          the message senderParty
     * @param receiverParty
     *          the message receiverParty
     * @param restrictedCommunityIds
     *          the user's community id list
     * @param restrictedPartnerIds
     *          the user's partner id list
     * @return true if the user is allowed to check the message for either the sender or the receiver.
     */
    private static boolean isUserAuthorizedForParties(final Party senderParty, final Party receiverParty, final Collection restrictedCommunityIds, final Collection restrictedPartnerIds) {
        // Access is decided only through a local party. The sender is tried first; if neither side
        // is local, access is denied.
        if (senderParty == null || receiverParty == null) {
            return false;
        }
        boolean isUserAuthorized = false;
        // if the sender is a local party then he is a community
        if (senderParty.isLocal()) {
            isUserAuthorized = isPartyRestricted(senderParty, receiverParty, restrictedCommunityIds, restrictedPartnerIds);
        } else {
            // if the receiver is a local party then he is a community
            if (receiverParty.isLocal()) {
                isUserAuthorized = isPartyRestricted(receiverParty, senderParty, restrictedCommunityIds, restrictedPartnerIds);
            }
        }
        return isUserAuthorized;
    }

    /**
     * Test to see if either the local party or the remote party is in the user's restriction lists.
     *
     * @param localParty           the local party
     * @param remoteParty          the remote party
     * @param restrictedCommunityIds the Ids of the communities that are restricted
     * @param restrictedPartnerIds   the Ids of the partners that are restricted
     * @return boolean
     *                 true if either the localParty or the remoteParty is in the restriction lists
     */
    private static boolean isPartyRestricted(final Party localParty, final Party remoteParty, final Collection restrictedCommunityIds, final Collection restrictedPartnerIds) {
        boolean isPartyInUsersRestrictedList = false;
        // With no community list only the remote party is checked, against the partner list. With
        // a community list, membership of the local party or of the remote party in the partner
        // list is enough. A null partner list never matches.
        if (restrictedCommunityIds == null) { // Check only the restricted partner ids
            isPartyInUsersRestrictedList = isPartyInRestrictionList(remoteParty, restrictedPartnerIds);
        } else { // if there IS a restricted list of communities, then any party that is a member is ok
            if (isPartyInRestrictionList(localParty, restrictedCommunityIds) || isPartyInRestrictionList(remoteParty, restrictedPartnerIds)) {
                isPartyInUsersRestrictedList = true;
            }
        }
        return isPartyInUsersRestrictedList;
    }

    /**
     * Check to see if the party's id is in the users restricted id list.
     * Return false if restrictionIds is null
     * Return true if the id is in restrictionIds
     * Return false if the id is not in restrictionIds
     *
     * @param theParty          the Party to be checked
     * @param partyRestrictionIds a list of ids
     * @return boolean
     *                 true if the party id is in restrictedIds
     */
    private static boolean isPartyInRestrictionList(final Party theParty, final Collection partyRestrictionIds) {
        // Ids are compared as object id strings, the same form the restriction lists are built
        // from.
        return partyRestrictionIds != null && partyRestrictionIds.contains(theParty.getObjectIdAsString());
    }

    /**
     * Get a community's member ids.
     *
     * @param communityId to fetch member IDs for.
     * @return the ids of all of the parties that are members of this community.
     */
    private static Collection<String> getCommunityMembersIds(final String communityId) {
        final List<String> ids = new ArrayList<String>();
        if (StringUtils.isBlank(communityId)) {
            return ids;
        }
        try {
            // Blank ids, unknown or non-local parties, and lookup failures all give an empty list,
            // so that permission grants nothing.
            final Party community = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(communityId));
            if (community == null || !community.isLocal()) {
                return ids;
            }
            final Collection<String> parties = community.getAuthorizationPartyIds();
            ids.addAll(parties);
        } catch (final PartyManagerException e) {
            logger.error("Error getting community.", e);
        }
        return ids;
    }

    /**
     * Get a Collection of partner ids which are in a particular category
     *
     * @param categoryId to fetch member IDs for.
     * @return the Collection of partner ids
     */
    private static Collection<String> getCategoryMemberIds(final String categoryId) {
        final List<String> ids = new ArrayList<String>();
        if (StringUtils.isBlank(categoryId)) {
            return ids;
        }
        // The list first serves as the single-category filter for the query; the method returns a
        // separate set of party object ids.
        ids.add(categoryId);
        final PartyQuery query = new PartyQuery();
        query.setCategoryIds(ids);
        final Set<String> partyIds = new HashSet<String>();
        final List<Party> parties = query.getQuery().execute();
        if (parties != null) {
            for (final Party party : parties) {
                partyIds.add(party.getObjectIdAsString());
            }
        }
        return partyIds;
    }
    /**
     * Get all partner Ids other than the ones which are in the provided set
     *
     * @return the ids of all of the other partner ids
     */
    private static Set<String> getOtherPartnerIds(final Set<String> partnerIds) {
        final Set<String> inverted = new HashSet<String>();
        try {
            // Both remote and web trader parties count as partners for exclusion.
            final Collection<Party> partners = PartyManagerFactory.getPartyManager().getRemoteParties();
            partners.addAll(PartyManagerFactory.getPartyManager().getWebTraderParties());

            for (final Party partner : partners) {
                final String id = partner.getObjectIdAsString();
                if (!partnerIds.contains(id)) {
                    inverted.add(id);
                }
            }
        } catch (final PartyManagerException e) {
            logger.error("Error getting parties.", e);
        }
        return inverted;
    }

    /**
     * Get all the other community ids except ones which are in the list provided
     *
     * @param communityIds which are to be excluded from the return list
     * @return the ids of  all the other community ids
     */
    private static Set<String> getOtherCommunityIds(final Set<String> communityIds) {
        final Set<String> inverted = new HashSet<String>();
        try {
            // Only local parties count as communities for exclusion.
            final Collection<LocalParty> localParties = PartyManagerFactory.getPartyManager().getLocalParties();
            for (final LocalParty lp : localParties) {
                if (!communityIds.contains(lp.getObjectIdAsString())) {
                    inverted.add(lp.getObjectIdAsString());
                }
            }
        } catch (final PartyManagerException e) {
            logger.error("Error getting parties.", e);
        }
        return inverted;
    }

    /**
     * This is a method to check the permission for user.
     *
     * @param groups
     *          a <code>{@link Collection}<code> of <code>{@link Group}</code> that is empty when the user has no roles.
     * @param permission
     *          a text permission value that needs to be checked if present for the user.
     * @return
     *         <code>true</code> - when any group is admin or has the permission.
     *
     */
    private static boolean isUserAuthorizedForPermission(final Collection<Group> groups, final String permission) {
        boolean permissionFlag = false;
        for (final Group group : groups) {
            final Collection groupPermissions = group.getResources();
            // An admin group passes regardless of its resources; one matching group is enough.
            if (group.isAdmin() || groupPermissions.contains(permission)) {
                permissionFlag = true;
                break;
            }
        }
        return permissionFlag;
    }

    /**
     * Helper function to indicate whether we should use normal interchange processing.<br/>
     * Receipts always use normal interchange processing; messages from Web Trader parties follow the party's B2Bi processing flag.
     * @param message the message to check
     * @return true if normal interchange processing should be done, false otherwise
     */
    public static boolean useNormalInterchangeProcessing(final Message message) {
        boolean useNormalInterchangeProcessing = true;
        // Outside B2Bi mode normal processing is always used.
        if (isB2Bi()) {
            if ((message.getSenderPartyId() != null) && (message.getSenderParty() instanceof WebTraderParty)) {
                // Web trader receipts always use normal processing; other web trader messages use
                // it only when the party's B2Bi processing is off.
                if (message.isReceipt()) {
                    // Receipt should always use normal interchange processing
                    useNormalInterchangeProcessing = true;
                    if (logger.isDebugEnabled()) {
                        logger.debug("Message is from a webtrader.  However, it is a receipt.  Using Normal Processing");
                    }
                } else {
                    // Only want to return normal Interchange Processing when B2Bi processing is disabled on the party.
                    if (logger.isDebugEnabled()) {
                        logger.debug("Message is from a webtrader.  Will use Party b2biProcessingFlag: "
                            + ((WebTraderParty) message.getSenderParty()).getB2BiProcessing());
                    }
                    useNormalInterchangeProcessing = !((WebTraderParty) message.getSenderParty()).getB2BiProcessing();
                }
            } else {
                // message from any non-B2Bi EP should be delivered using a community format,
                // not vendor format even if b2bi mode was enabled
                useNormalInterchangeProcessing = (Boolean.valueOf(message.getMetadata("CommunityMessageDelivery"))) ||
                    message.getConsumptionExchangePoint() == null ||
                    message.getConsumptionExchangePoint().shouldUseCommunityMessageDelivery();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Community message delivery metadata : " + (Boolean.valueOf(message.getMetadata("CommunityMessageDelivery"))));
            logger.debug((message.getConsumptionExchangePoint() == null ? "Consumption ep is null" : "Consumption ep is not null"));
            if (null != message.getConsumptionExchangePoint()) {
                logger.debug("Should use community message delivery : " + message.getConsumptionExchangePoint()
                    .shouldUseCommunityMessageDelivery());
            }
            logger.debug("Use normal interchange processing : " + useNormalInterchangeProcessing);
        }
        return useNormalInterchangeProcessing;
    }

    /**
     * Determine whether B2Bi mode is on, i.e. whether messaging profiles are enabled.
     *
     * @return true if messaging profiles are enabled, false otherwise
     */
    public static boolean isB2Bi() {
        return MessagingProfilesApi.areMessagingProfilesEnabled();
    }
}
