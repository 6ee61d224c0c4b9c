/*
 * Holds the sending and receiving partner descriptions shared by RNIF 1.1 control headers;
 * subclasses such as ActionControl call one of these constructors first and then add their own
 * fields. A control is filled from a parsed header element, from an outbound message, or through
 * the setters. buildPartnerRouteElement turns the pair back into XML. populateMessage writes the
 * pair onto a message, resolving each business identifier to a configured party through the
 * PartyManager.
 */
package com.elronor.rosettanet.standards.v1_1;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.rosettanet.standards.HeaderElement;

import org.apache.log4j.Logger;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Base class for RNIF 1.1 control header elements, holding the partner route.
 */
public abstract class Control implements HeaderElement {
	private static final Logger logger = Logger.getLogger(Control.class);
	/**
	 * Both partners start as empty descriptions so the Message constructor can set fields on them
	 * directly; the Element constructor replaces them.
	 */
	private PartnerDescription fromPartner = new PartnerDescription();
	private PartnerDescription toPartner = new PartnerDescription();

	/**
	 * Creates a new instance of <code>Control</code>.
	 */
	public Control() {
		super();
	}

	/**
	 * dom4j's element() returns null for a missing child, so a header without PartnerRoute,
	 * fromPartner, toPartner or their PartnerDescription ends in a NullPointerException here.
	 */
	public Control(Element element) {
		Element partnerRoute = element.element("PartnerRoute");
		fromPartner = new PartnerDescription(partnerRoute.element("fromPartner").element("PartnerDescription"));
		toPartner = new PartnerDescription(partnerRoute.element("toPartner").element("PartnerDescription"));
	}
	
	/**
	 * Only the business identifier and classification code are set: identifiers come from the
	 * sender and receiver routing ids, codes from message metadata.
	 */
	public Control(Message message) {
		fromPartner.setGlobalBusinessIdentifier(message.getSenderRoutingId().getId());
		fromPartner.setGlobalPartnerClassificationCode(message.getMetadata(
			"FromGlobalPartnerClassificationCode"));
        
		toPartner.setGlobalBusinessIdentifier(message.getReceiverRoutingId().getId());
		toPartner.setGlobalPartnerClassificationCode(message.getMetadata(
			"ToGlobalPartnerClassificationCode"));
	}
	
	/**
	 * The receiver is resolved before the sender. If the receiver lookup fails, the message is
	 * rejected and the method returns before any sender field is written. Each routing id is set
	 * before its lookup, so it stays on a rejected message.
	 */
	public void populateMessage(Message message) {
		try {
			String receiverId = toPartner.getGlobalBusinessIdentifier();
			message.setReceiverRoutingId(new RoutingId(null, receiverId));
			Party receiverParty = getPartyByRoutingId(receiverId);
			if(receiverParty == null) {
				logger.error("Could not find receiver party for routing id " + receiverId);
				message.reject("Could not find receiver party for routing id " + receiverId);
				return;
			}
			message.setReceiverPartyId(receiverParty.getId());
			message.setMetadata("ToGlobalPartnerClassificationCode", 
				toPartner.getGlobalPartnerClassificationCode());
			
			String senderId = fromPartner.getGlobalBusinessIdentifier();
			message.setSenderRoutingId(new RoutingId(null, senderId));
			Party senderParty = getPartyByRoutingId(senderId);
			if(senderParty == null) {
				logger.error("Could not find sender party for routing id " + senderId);
				message.reject("Could not find sender party for routing id " + senderId);
				return;
			}
			message.setSenderPartyId(senderParty.getId());
			message.setMetadata("FromGlobalPartnerClassificationCode", 
				fromPartner.getGlobalPartnerClassificationCode());
		} catch (PartyManagerException e) {
			// Fields set before the exception remain on the message, which is rejected with the
			// exception's text.
			logger.error("Error getting party", e);
			message.reject(e.getMessage());
		}

	}

	/**
	 * Gets the <code>fromPartner</code> field.
     * @return Returns the fromPartner.
     */
    public PartnerDescription getFromPartner() {
        return fromPartner;
    }
    
	/**
	 * Sets the <code>fromPartner</code> field.
	 *
	 * @param fromPartner The fromPartner to set.
	 */
	public void setFromPartner(PartnerDescription fromPartner) {
		this.fromPartner = fromPartner;
	}

	/**
	 * Gets the <code>toPartner</code> field.
     * @return Returns the toPartner.
     */
    public PartnerDescription getToPartner() {
        return toPartner;
    }

	/**
	 * Sets the <code>toPartner</code> field.
	 *
	 * @param toPartner The toPartner to set.
	 */
	public void setToPartner(PartnerDescription toPartner) {
		this.toPartner = toPartner;
	}
	
	/**
	 * ActionControl appends this element last in its header, after the action identity and any
	 * inResponseTo element.
	 */
	protected Element buildPartnerRouteElement() {
		Element partnerRoute = DocumentFactory.getInstance().createElement("PartnerRoute");
		partnerRoute.addElement("fromPartner").add(fromPartner.buildElement());
		partnerRoute.addElement("toPartner").add(toPartner.buildElement());
		return partnerRoute;
	}
	
	/**
	 * Asks the factory for a PartyManager on every call; a null result means no party is
	 * configured for that routing id.
	 */
	private Party getPartyByRoutingId(String routingId) throws PartyManagerException {
		PartyManager partyManager = PartyManagerFactory.getPartyManager();
		return  partyManager.getPartyByRoutingId(routingId);
	}

}
