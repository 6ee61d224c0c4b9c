/*
 * Represents one receiving party of a Sender hop, held both as a partyName string and as the
 * matching Receiver XML element; Sender.addReceiver appends that element beneath its own, and
 * Sender's parsing constructor gets its receivers from createReceiverList.
 */
package com.elronor.collaboration.peernetwork.peermessage.history;

import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

// <Receiver partyName="PeerReceiver"/>
/**
 * The Receiver class represents a 'Receiver' element of a 'Sender' element (within the 'History' element).
 */
public class Receiver {
    private static final String RECEIVER_EL = "Receiver";
    private static final String PARTY_NAME_ATTR = "partyName";

    private Element receiverEl;
    private String partyName;

    public Receiver(RemotePeerParty peer) {
        this(peer.getPartyName());
    }

    /**
     * Builds a new element holding only the partyName attribute, so the element and the field
     * start out with the same name.
     */
    public Receiver(String partyName) {
        this.partyName = partyName;

        receiverEl = XmlUtil.createElement(RECEIVER_EL);
        receiverEl.addAttribute(PARTY_NAME_ATTR, partyName);
    }

    private Receiver(Element receiverEl) throws PeerNetworkException {
        this.receiverEl = receiverEl;
        partyName = XmlUtil.getAttribute(receiverEl, PARTY_NAME_ATTR);
    }

    public String getPartyName() {
        return partyName;
    }

    Element getReceiverElement() {
        return receiverEl;
    }

    /**
     * Scans only the direct children of the Sender element and skips those with other names; for
     * example a Sender holding two Receiver children and one Debug child yields a list of two,
     * while one holding no Receiver child throws.
     */
    static List<Receiver> createReceiverList(Element senderEl) throws PeerNetworkException {
        List<Receiver> receiverList = new ArrayList<Receiver>();

        for (Iterator i = senderEl.elementIterator(); i.hasNext(); ) {
            Element receiverEl = (Element) i.next();
            if (receiverEl.getName().equals(RECEIVER_EL)) {
                receiverList.add(new Receiver(receiverEl));
            }
        }

        if (receiverList.isEmpty()) {
            throw new PeerNetworkException("No '" + RECEIVER_EL + "' elements found beneath"
                + " '" + senderEl.getName() + "' element");
        }

        return receiverList;
    }
}
