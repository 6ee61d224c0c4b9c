/*
 * Clones the application pickup profile between peers inside an Integration element. The public
 * constructor wraps the IntegrationPickupProfile element for sending. The package constructor
 * pulls that child out of a parsed Integration element, and getContentInstance picks this class
 * only for that name. receive checks that pickup clones are accepted from the sender and runs the
 * base receive. It then removes every integration consumer exchange point and imports the received
 * profile in their place.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerPartnerUtil;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;
import com.elronor.collaboration.profile.ImportInterchangeCommunityProfile;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This class represents the IntegrationPickupProfile.
 */
public class IntegrationPickupProfile extends Profile {
    private static final Logger logger = Logger.getLogger(IntegrationPickupProfile.class);

    private static final String IPP_ELEMENT = "IntegrationPickupProfile";
    
    /**
     * The pickup profile element to import; on the parsing side it is the IntegrationPickupProfile
     * child of Integration.
     */
    private Element ippChildEl;

    /**
     * Constructor from IntegrationPickupProfile element.
     * @param ippChildEl an application pickup profile element
     */
    public IntegrationPickupProfile(Element ippChildEl) {
        this.ippChildEl = ippChildEl;
        
        Element intPickProfileEl = XmlUtil.createElement("Integration");
        intPickProfileEl.add(ippChildEl);

        super.addChild(intPickProfileEl);
    }

    IntegrationPickupProfile(Element contentEl, Element commandEl, Element cloneEl,
                                Element profileEl, Element intDelProfileEl)
      throws PeerNetworkException {
        super(contentEl, commandEl, cloneEl, profileEl);
        // The parameter named intDelProfileEl is the Integration element here; the child is looked
        // up by IPP_ELEMENT.
        ippChildEl = XmlUtil.getElement(intDelProfileEl, IPP_ELEMENT);
    }

    static IntegrationPickupProfile getContentInstance(Element contentEl, Element commandEl,
                    Element cloneEl, Element profileEl, Element intPickProfileEl)
                    throws PeerNetworkException {
        // Returns null for other names so the caller can try the next profile kind.
        if (intPickProfileEl.getName().equals("Integration"))
            return new IntegrationPickupProfile(contentEl, commandEl, cloneEl, profileEl, intPickProfileEl);
        else
            return null;
    }
    
    @Override
    public Collection<RemotePeerParty> getRelayPeers() throws PeerNetworkException {
        // Relay targets are the peers configured for pickup auto-clone.
        return PeerPartnerUtil.getIntPickupAutoClonePeers(true);
    }

    public void receive(Message message) throws PeerNetworkException {
        // The accept check runs first, so a rejected sender removes no exchange points.
        assertAccept(PeerNetwork.CloneType.APP_PICKUPS, message.getSenderParty());
        super.receive(message);

        try {
            // Delete the existing application pickup exchange points
            for (ExchangePoint ep : ExchangePointManager.getInstance().getIntegrationConsumerExchangePoints()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleting application pickup ExchangePoint " + ep);
                }
                // The removals happen before the import, so if the import fails afterward the old
                // exchange points are already gone.
                ep.remove();
            }
            
            // No party is passed; pickup profiles are imported without reference to a party.
            ImportInterchangeCommunityProfile icp = 
            new ImportInterchangeCommunityProfile(ippChildEl,
                                                  null);
            icp.importIntegrationPickupProfile();
            if (logger.isDebugEnabled()) {
                logger.debug("Application pickup profiles imported");
            }
        } catch (Exception e) {
            // Failures are rethrown unchecked, past the declared PeerNetworkException.
            throw new RuntimeException(e);
        }
    }

    public String toString() {
        return "ApplicationPickupProfile";
    }
}
