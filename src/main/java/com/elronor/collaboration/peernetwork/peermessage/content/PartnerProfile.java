/*
 * Clones a partner's interchange profile, together with its community subscriptions and
 * categories, between peers inside a Partner element. The public constructor builds that element
 * from a name, the profile element and two name lists, through Subscriptions and Categories. The
 * package constructor reads the same three parts back. receive checks that partner clones are
 * accepted from the sender and runs the base receive. It then imports the profile in REPLACE mode
 * with peer cloning off, and turns an unsuccessful result or any Throwable into a single
 * PeerNetworkException.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerPartnerUtil;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportIpp;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This class is used for PartnerProfile xml data.
 */
public class PartnerProfile extends Profile {
    private static final Logger logger = Logger.getLogger(PartnerProfile.class);

    /**
     * Name of the profile child inside Partner; it is protected, so subclasses can look up the
     * same child.
     */
    protected static final String IPP_ELEMENT = "InterchangePartnerProfile";

    private String partyName;
    private Element ippChildEl;

    /**
     * These hold the community and category name lists that are sent along with the profile and
     * handed to the import.
     */
    private Subscriptions subscriptions;
    private Categories categories;

    /**
     * Constructor.
     */
    public PartnerProfile(String partyName,
                          Element ippChildEl,
                          Collection<String> communityList,
                          Collection<String> categoryList) {
        this.partyName = partyName;
        this.ippChildEl = ippChildEl;
        
        subscriptions = new Subscriptions(communityList);
        categories = new Categories(categoryList);

        // The child order is profile, Subscriptions, Categories; the parsing constructor reads
        // each part by name.
        Element partnerProfileEl = XmlUtil.createElement("Partner");
        partnerProfileEl.addAttribute("partyName", partyName);
        partnerProfileEl.add(ippChildEl);
        partnerProfileEl.add(subscriptions.getSubscriptionsElement());
        partnerProfileEl.add(categories.getCategoriesElement());
        
        super.addChild(partnerProfileEl);
    }

    PartnerProfile(Element contentEl, Element commandEl, Element cloneEl,
                         Element profileEl, Element partnerProfileEl)
      throws PeerNetworkException {
        super(contentEl, commandEl, cloneEl, profileEl);
        // The partyName attribute gives both the import file name and the text of toString.
        partyName = XmlUtil.getAttribute(partnerProfileEl, "partyName");
        ippChildEl = XmlUtil.getElement(partnerProfileEl, IPP_ELEMENT);
        
        // Subscriptions and Categories each read their own part from the whole Partner element.
        subscriptions = new Subscriptions(partnerProfileEl);
        categories = new Categories(partnerProfileEl);
    }

    static PartnerProfile getContentInstance(Element contentEl, Element commandEl,
                                      Element cloneEl, Element profileEl,
                                      Element partnerProfileEl) throws PeerNetworkException {
        // Returns null for other names so the caller can try the next profile kind.
        if (partnerProfileEl.getName().equals("Partner"))
            return new PartnerProfile(contentEl, commandEl, cloneEl, profileEl,
                                         partnerProfileEl);
        else
            return null;
    }

    @Override
    public Collection<RemotePeerParty> getRelayPeers() throws PeerNetworkException {
        // Relay targets are the peers configured for partner auto-clone.
        return PeerPartnerUtil.getPartnerAutoClonePeers(true);
    }

    public String toString() {
        return new StringBuilder("Partner profile: ").append(partyName).toString();        
    }

    public void receive(Message message) throws PeerNetworkException {
        assertAccept(PeerNetwork.CloneType.PARTNERS, message.getSenderParty());
        
        // The accept check comes before the base receive and the import, so a rejected sender
        // leads to no import.
        super.receive(message);

        // The file is built from the party name passed through FileUtil.beautifyName and given to
        // ImportIpp along with the element.
        File importFile = new File(FileUtil.beautifyName(partyName));
        
        // Both failure paths set this one variable, so logging and the throw happen in one place
        // after the try block.
        PeerNetworkException pne = null;
        
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Partner profile received. Start the import process");
            }
            
            // Peer cloning is switched off for this import, so receiving a clone does not start a
            // further one through the importer.
            ImportIpp importIpp = new ImportIpp(ippChildEl, importFile, false);
            importIpp.setCloneToPeers(false);
            
            // REPLACE mode is used with the received community and category lists; the two nulls
            // are passed as they stand.
            ImportExportDetails details = importIpp.importProfileStr(ImportMode.REPLACE,
                                            subscriptions.getCommunityList(),
                                            null, null,
                                            categories.getCategoryList(),
                                            true);
            
            // An import that reports failure without throwing still becomes an exception, using
            // the fatal message from the details.
            if (! details.isSuccess())
                pne = new PeerNetworkException("Peer network error receiving: "
                                              + toString() + "; " + details.getFatalMsg());
        } catch (Throwable t) {
            // Catching Throwable means errors as well as exceptions reach the caller as
            // PeerNetworkException, with the cause kept.
            pne = new PeerNetworkException("Peer network error receiving: " + toString() + "; "
                                                + t.getMessage(), t);
        }
        
        if (pne != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Import process of Partner profile finished with errors");
            }
            // Thrown only after the debug log, so the finished log line is reached only on
            // success.
            throw pne;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Import process of Partner profile finished");
        }
    }
}
