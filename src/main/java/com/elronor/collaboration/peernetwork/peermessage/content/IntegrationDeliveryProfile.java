/*
 * Clones a party's application-delivery profile between peers inside a Community element that is
 * named after the party. The public constructor wraps the IntegrationDeliveryProfile element for
 * sending. The package constructor reads the name and child back, and getContentInstance picks
 * this class only for Community elements. receive checks that delivery clones are accepted from
 * the sender and runs the base receive. It then looks up the local party by name, removes that
 * party's integration business protocols and imports the community profile; if the party is
 * unknown, it only logs a warning.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerPartnerUtil;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;
import com.elronor.collaboration.profile.ImportInterchangeCommunityProfile;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This class is used for IntegrationDeliveryProfile xml data.
 */
public class IntegrationDeliveryProfile extends Profile {
    private static final Logger logger = Logger.getLogger(IntegrationDeliveryProfile.class);

    private String partyName;
    /**
     * The delivery profile element to import; on the parsing side it is the
     * IntegrationDeliveryProfile child of Community.
     */
    private Element idpChildEl;

    /**
     * Constructor.
     * @param partyName - the party's name
     * @param idpChildEl - the delivery profile element
     */
    public IntegrationDeliveryProfile(String partyName, Element idpChildEl) {
        this.partyName = partyName;
        this.idpChildEl = idpChildEl;
        
        // The party name travels as the name attribute, which receive uses to find the local
        // party.
        Element intDelProfileEl = XmlUtil.createElement("Community");
        intDelProfileEl.addAttribute("name", partyName);
        intDelProfileEl.add(idpChildEl);
        
        super.addChild(intDelProfileEl);
    }

    IntegrationDeliveryProfile(Element contentEl, Element commandEl, Element cloneEl,
                               Element profileEl, Element intDelProfileEl) throws PeerNetworkException {
        super(contentEl, commandEl, cloneEl, profileEl);
        this.partyName = XmlUtil.getAttribute(intDelProfileEl, "name");
        idpChildEl = XmlUtil.getElement(intDelProfileEl, "IntegrationDeliveryProfile");
    }

    static IntegrationDeliveryProfile getContentInstance(Element contentEl, Element commandEl, Element cloneEl,
                                Element profileEl, Element intDelProfileEl) throws PeerNetworkException {
        if (intDelProfileEl.getName().equals("Community")) {
            return new IntegrationDeliveryProfile(contentEl, commandEl, cloneEl, profileEl, intDelProfileEl);
        } else {
            return null;
        }
    }

    @Override
    public Collection<RemotePeerParty> getRelayPeers() throws PeerNetworkException {
        // Relay targets are the peers configured for community auto-clone.
        return PeerPartnerUtil.getCommunityAutoClonePeers(true);
    }

    public void receive(Message message) throws PeerNetworkException {
        // The accept check runs first, so a rejected sender causes no deletion or import.
        assertAccept(PeerNetwork.CloneType.APP_DELIVERIES, message.getSenderParty());
        super.receive(message);
        
        try {
            // The lookup happens before the importer is built, and the result is passed in even
            // when it is null.
            Party party = PartyManagerFactory.getPartyManager().getPartyByName(partyName);
            ImportInterchangeCommunityProfile icp = 
                new ImportInterchangeCommunityProfile(idpChildEl,
                                                      party);
            if (party != null) {
                // Delete the existing application delivery exchanges
                Collection<BusinessProtocol> businessProtocols = new ArrayList<BusinessProtocol>();
                // Copying into a new list lets the loop remove protocols from the party without
                // iterating the party's own collection while it changes.
                businessProtocols.addAll(party.getBusinessProtocols());
                for (BusinessProtocol bp : businessProtocols) {
                    // Only integration protocols are removed; the party's other protocols stay and
                    // the import adds the new delivery exchanges.
                    if (bp.isIntegration()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Removing application delivery exchange " + bp);
                        }
                        party.removeBusinessProtocol(bp);
                    }
                }
                icp.importCommunity();
                if (logger.isDebugEnabled()) {
                    logger.debug("Application deliveries from community " + party + " imported");
                }
            } else {
                // An unknown party is logged and skipped rather than treated as an error, so
                // receive returns normally.
                logger.warn("Ignoring application delivery profiles from party " + partyName + ": Party does not exist");
            }
        } catch (Exception e) {
            // Lookup and import failures are rethrown unchecked, past the declared
            // PeerNetworkException.
            throw new RuntimeException(e);
        }
    }

    public String toString() {
        return "ApplicationDeliveryProfile";
    }
}
