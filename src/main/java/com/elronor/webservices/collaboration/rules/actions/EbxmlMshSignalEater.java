/*
 * Drops ebXML-family MSH signals (receipts, acks, errors, pings and similar) that are addressed to
 * a local party, and passes every other message through unchanged. doAction first checks the
 * message metadata through shouldEatMshSignal and isMshSignal, and only then looks up the
 * receiving party. It returns an empty array to consume a message and a one-element array to
 * forward it. Failures during the party lookup or the state update also fall back to forwarding.
 */
package com.elronor.webservices.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ActionException;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * Consumes ebXML MSH signal messages (AS4, ebXML or ebXML intermediary)
 * that are addressed to a local party.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class EbxmlMshSignalEater extends Action {

	private final static Logger logger = Logger.getLogger(EbxmlMshSignalEater.class.getName());

	@Override
	protected MessageContext[] doAction(MessageContext messageContext)
			throws ActionException {
		// Eligibility comes only from metadata, so the party lookup runs only for candidate
		// signals.
		boolean shouldEatMessage = shouldEatMshSignal(messageContext);

		if (logger.isDebugEnabled()) {
			logger.debug("shouldEatMshSignal returned " + shouldEatMessage);
		}
		if (shouldEatMessage) {
			//only eat signals whose receiver is a local party
			try {
				// A PartyManagerException thrown here skips the rest of the try block, and the
				// message is forwarded.
				Party receiverParty = PartyManagerFactory.getPartyManager().getPartyById(messageContext.getMessage().getReceiverPartyId());
				if (receiverParty == null || !receiverParty.isLocal()) {
					//not for a local party; pass the message on
					return new MessageContext[] {messageContext};
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Eating ebXML MSH Signal Type " + getMshSignalType(messageContext.getMessage()) + " : Message Core ID = " + (messageContext.getMessage().getCoreId()));
				}
				// Rejected signals are still consumed, but their delivered state is left
				// untouched.
				if(!messageContext.getMessage().isRejected()){
					Message.setDeliveredState(messageContext.getMessage().getIdentity(),
			                messageContext.getMessage().getCoreId(), EventType.Messaging_Message_ResponseDelivered, false);
				}
				// An empty array stops any further processing of this message.
				return new MessageContext[] {};
			} catch (PartyManagerException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("doAction caught PartyManagerException: " + e.getMessage());
				}
			} catch (IllegalStateTransitionException e) {
				logger.error("EbxmlMshSignalEater doAction caught IllegalStateTransitionException: " + e.getMessage());
			}
		}
		// Reached for ineligible messages, non-local receivers' fallthrough aside, and after
		// either caught exception.
		return new MessageContext[] {messageContext};
	}

	private String getMshSignalType(Message m) {
		return m.getMetadata("ebXML.SignalType");
	}

	private boolean shouldEatMshSignal(MessageContext context) {
		Message m = context.getMessage();
		// The protocol must match exactly and is case-sensitive. Calling equals on the literal
		// makes a null value simply fail the test.
		String aggrBizProtoKey = m.getMetadata("BusinessProtocol");
		String mshSignalType = m.getMetadata("ebXML.SignalType");
		return (("AS4".equals(aggrBizProtoKey) || "ebXML".equals(aggrBizProtoKey) || "ebXMLIntermediary".equals(aggrBizProtoKey)) &&
				isMshSignal(mshSignalType));
	}

	private boolean isMshSignal(String mshSignalType) {
		// For example, "ebXML.Receipt" passes, while "ebxml.receipt" or null does not.
		if (StringUtil.isNullEmptyOrBlank(mshSignalType)) {
			return false;
		}
		return ("ebXML.Receipt".equals(mshSignalType) ||
				"ebXML.PullRequest".equals(mshSignalType) ||
				"ebXML.Ack".equals(mshSignalType) ||
				"ebXML.Error".equals(mshSignalType) ||
				"ebXML.Fault".equals(mshSignalType) ||
				"ebXML.Ping".equals(mshSignalType) ||
				"ebXML.StatusRequest".equals(mshSignalType));
	}

	@Override
	public Object copy() {
		// The copy delegates to copyInto so that the superclass state carries over to the new
		// instance.
		Object theCopy = new EbxmlMshSignalEater();
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public void copyInto(Object theCopy) {
		// A null target is ignored without an error.
		if (theCopy == null) return;
		super.copyInto(theCopy);
	}
}
