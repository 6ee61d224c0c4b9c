package com.elronor.collaboration.peernetwork.peermessage.history;

import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerNetworkUtil;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * The "History" element is used to track the history of how a PeerMessage
 * makes its way from peer to peer on a journey from sourcePeer to destinationPeer.
 * <p/>
 * The history consists of one or more "Sender" elements describing each
 * step of the message journey.
 * <p/>
 * The History class tracks all the senders/hops for a PeerMessage that
 * arrives at a peer community node.
 * <p/>
 * To determine if a PeerMessage has actually arrived at its destination party,
 * or merely arrived at the next node toward that destination, check to see if
 * the message contains an Envelope element (see PeerMessage.hasEnvelope()).
 *
 */
public class History {

    private static final Logger logger = Logger.getLogger(History.class.getName());
    private static final String HISTORY_EL = "History";

    private Element historyEl;
    private List<Sender> senderList;

    /**
     * Create initial History with "intended" destination
     *
     * @param sender        Sender created by source peer (contains one or
     *                      more receivers)
     * @param receiverPeers List of receiving nodes, which can
     *                      include peer partners on foreign
     *                      networks or peer community nodes
     *                      within this infrastructure
     */
    public History(Sender sender, Collection<RemotePeerParty> receiverPeers) {
        // A partner is added only if both isEnabled and isPeerEnabled are true. If every partner
        // is skipped, the Sender is still recorded with no Receivers and no error is raised.
        for (RemotePeerParty peerPartner : receiverPeers) {
            if (peerPartner.isEnabled() && peerPartner.isPeerEnabled()) {
                sender.addReceiver(new Receiver(peerPartner));
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Not adding disabled peer partner as a receiver: " + peerPartner.getPartyName());
                }
            }
        }

        // senderList and historyEl must hold the same Senders in the same order. Every add goes to
        // both.
        senderList = new ArrayList<Sender>();
        senderList.add(sender);

        historyEl = XmlUtil.createElement(HISTORY_EL);
        historyEl.add(sender.getSenderElement());
    }

    /**
     * Constructor supplied with raw DOM4j peerMessageElement (e.g. from XML).
     */
    public History(Element peerMessageElement) throws PeerNetworkException {
        historyEl = XmlUtil.getElement(peerMessageElement, HISTORY_EL);
        // Throws if the History element has no Sender children, so a parsed History always has at
        // least one hop.
        senderList = Sender.createSenderList(historyEl);
    }

    /**
     * Add a sender node element
     */
    public void addSender(Sender sender) throws PeerNetworkException {
        // Unlike addRelaySenderAndReceivers, this does no loop or duplicate check.
        senderList.add(sender);
        historyEl.add(sender.getSenderElement());
    }

    /**
     * Create a new Sender and iterate over <code>relayPeers</code>
     * to add each relayPeer as a new Receiver.  Returns the number of
     * Receivers added, which is also the overall number of relay points
     * that this message will traverse (assuming this peer community
     * node can successfully reach these peers).
     */
    public int addRelaySenderAndReceivers(Collection<RemotePeerParty> relayPeers) throws PeerNetworkException {
        // Null or empty input leaves the history unchanged.
        if (relayPeers == null || relayPeers.isEmpty()) return 0;

        String peerCommunityName = PeerNetworkUtil.assertPeerCommunity().getPartyName();

        // If this community already sent the message, it has come back around. The error is
        // logged, nothing is added and 0 is returned.
        if (isExistingSender(peerCommunityName)) {
            String msg = "Sanity check triggered: This peer community (" + peerCommunityName + ") received a peer"
                + " message that it previously sent -- possible feedback loop!";
            logger.error(msg);
            return 0;
        }

        Sender thisSender = new Sender(peerCommunityName);

        // Iterate over relayPeers and validate that each is not already
        // an existing Sender or Receiver (avoids potential feedback loops)
        for (RemotePeerParty relayPeer : relayPeers) {
            String receiverName = relayPeer.getPartyName();
            // Any peer already named as a Sender or Receiver anywhere in the history is skipped.
            // For example, with history A -> {B, C}, B relaying to {C, D} adds only D and returns
            // 1.
            if (!isExistingSenderOrReceiver(receiverName)) {
                if (logger.isDebugEnabled()) logger.debug("Relaying message to relayPeer: " + receiverName);
                thisSender.addReceiver(new Receiver(relayPeer));
            }
        }

        // If there are zero Receivers, don't add this relay Sender
        if (thisSender.getReceiverList().isEmpty()) return 0;

        // Add the relay Sender, return number of relay points
        addSender(thisSender);
        // This counts Receivers after filtering, so it can be smaller than relayPeers.size().
        return thisSender.getReceiverList().size();
    }

    /**
     * Returns true if 'peerName' matches a Sender within this History.
     */
    public boolean isExistingSender(String peerName) {
        // A null name never matches, because equals is called on peerName only after the null
        // check.
        if (peerName == null) return false;
        for (Sender sender : senderList) {
            if (peerName.equals(sender.getPartyName())) return true;
        }
        return false;
    }

    /**
     * Returns true if 'peerName' matches a Sender or Receiver within this History.
     */
    public boolean isExistingSenderOrReceiver(String peerName) {
        if (peerName == null) return false;
        for (Sender sender : senderList) {
            // Does peerName match this Sender or match a existing receiver of this Sender?
            if (peerName.equals(sender.getPartyName()) || sender.hasReceiver(peerName)) return true;
        }
        return false;
    }

    /**
     * This is the live list, not a copy. Adding to it directly leaves historyEl out of step, so
     * use addSender.
     */
    public List<Sender> getSenderList() {
        return senderList;
    }

    public Element getHistoryElement() {
        return historyEl;
    }
}
