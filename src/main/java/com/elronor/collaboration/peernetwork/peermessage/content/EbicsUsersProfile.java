/*
 * Carries an InterchangeCommunityProfile element for EBICS users between peers, wrapped in an
 * EbicsUsers element. The public constructor wraps a supplied element for sending. The package
 * constructor extracts the InterchangeCommunityProfile child from a parsed EbicsUsers element, and
 * getContentInstance picks this class only when the element name matches. receive checks that
 * EBICS-user clones are accepted from the sender, runs the base receive, then imports the profile
 * through ImportInterchangeCommunityProfile.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerPartnerUtil;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;
import com.elronor.collaboration.profile.ImportInterchangeCommunityProfile;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This class is a xml utility class that represents EbicsUsersProfile element.
 */
public class EbicsUsersProfile extends Profile {

    private static final Logger logger = Logger.getLogger(EbicsUsersProfile.class);

    /**
     * Holds the profile to import: on the sending side it is the element passed in, on the parsing
     * side it is the named child of EbicsUsers.
     */
    private Element intComProfileElement;

    /**
     * Constructor.
     * 
     * @param icp the interchange community profile element
     */
    public EbicsUsersProfile(Element icp) {

        intComProfileElement = icp;

        Element ebicsUsersProfileEl = XmlUtil.createElement("EbicsUsers");
        // dom4j refuses to add an element that already has a parent, so the element passed in must
        // be detached.
        ebicsUsersProfileEl.add(intComProfileElement);

        super.addChild(ebicsUsersProfileEl);
    }

    EbicsUsersProfile(Element contentEl, Element commandEl, Element cloneEl, Element profileEl, Element icpProfileEl) throws PeerNetworkException {
        super(contentEl, commandEl, cloneEl, profileEl);
        this.intComProfileElement = XmlUtil.getElement(icpProfileEl, "InterchangeCommunityProfile");
    }

    @Override
    public Collection<RemotePeerParty> getRelayPeers() throws PeerNetworkException {
        // Relay targets are the peers configured for EBICS-user auto-clone.
        return PeerPartnerUtil.getEbicsUsersAutoClonePeers(true);
    }

    static EbicsUsersProfile getContentInstance(Element contentEl, Element commandEl, Element cloneEl, Element profileEl, Element ebicsUsersProfileEl) throws PeerNetworkException {
        // Returns null for other names so the caller can try the next profile kind.
        if (ebicsUsersProfileEl.getName().equals("EbicsUsers")) {
            return new EbicsUsersProfile(contentEl, commandEl, cloneEl, profileEl, ebicsUsersProfileEl);
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void receive(Message message) throws PeerNetworkException {
        // The accept check runs before any import work, so a rejected sender changes nothing.
        assertAccept(PeerNetwork.CloneType.EBICS_USERS, message.getSenderParty());
        super.receive(message);

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("EBICS users profile received. Start the import process");
            }
            // No party is passed; the import works from the profile element alone.
            ImportInterchangeCommunityProfile icp = 
            new ImportInterchangeCommunityProfile(intComProfileElement,
                                                  null);
            icp.importEbicsUsersPeerNetwork();
            if (logger.isDebugEnabled()) {
                logger.debug("Import process of EBICS users profile finished");
            }
        } catch (Exception e) {
            // Import failures are rethrown unchecked, so they escape past the PeerNetworkException
            // declared by receive.
            throw new RuntimeException(e);
        }
    }

}
