package com.elronor.collaboration.peernetwork.peermessage.history;

import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerNetworkUtil;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * The Sender class represents a 'Sender' element is used to track the history of how a PeerMessage
 * makes its way from peer to peer on a journey from sourcePeer to destinationPeer.
 * <p/>
 * This element is part of the 'History' element of the PeerMessage.
 */
public class Sender {
    private static final String SENDER_EL = "Sender";
    private static final String PARTY_NAME_ATTR = "partyName";
    private static final String TIME_MILLIS_ATTR = "timeMillis";
    private static final String TIME_LOCAL_ATTR = "timeLocal";

    private Element senderEl;
    private String partyName;
    private long timeMillis;   // As returned by System.currentTimeMillis()
    private String timeLocal;  // Formatted in the default time zone
    private List<Receiver> receiverList = new ArrayList<Receiver>();

    /**
     * Creates a new 'Sender' element using the local peer community's party name
     * as this sender's party name.
     *
     * @throws PeerNetworkException if can't find local peer community (e.g. if there are no peer communities, or more than one)
     */
    public Sender() throws PeerNetworkException {
        // assertPeerCommunity throws PeerNetworkException unless exactly one local peer community
        // is found.
        this(PeerNetworkUtil.assertPeerCommunity().getPartyName());
    }

    /**
     * Creates a new 'Sender' element for the given sender party name.
     *
     * @param peerCommunityName sender party name
     */
    public Sender(String peerCommunityName) {
        partyName = peerCommunityName;
        // The clock is read once so that timeMillis and timeLocal describe the same instant.
        timeMillis = System.currentTimeMillis();
        timeLocal = getLocalTime(timeMillis);

        // The attributes are written from the fields just set, so the element and the getters
        // agree.
        senderEl = XmlUtil.createElement(SENDER_EL);
        senderEl.addAttribute(PARTY_NAME_ATTR, partyName);
        senderEl.addAttribute(TIME_MILLIS_ATTR, Long.toString(timeMillis));
        senderEl.addAttribute(TIME_LOCAL_ATTR, timeLocal);
    }

    /**
     * Constructor supplied with raw DOM4j senderElement (e.g. from XML).
     */
    private Sender(Element senderEl) throws PeerNetworkException {
        // The parsed element is kept so that a later addReceiver appends to the element already in
        // the message.
        this.senderEl = senderEl;

        partyName = XmlUtil.getAttribute(senderEl, PARTY_NAME_ATTR);
        // The millisecond attribute is the machine-readable time. timeLocal is read back only as
        // display text.
        timeMillis = XmlUtil.getAttributeAsLong(senderEl, TIME_MILLIS_ATTR);
        timeLocal = XmlUtil.getAttribute(senderEl, TIME_LOCAL_ATTR);

        receiverList = Receiver.createReceiverList(senderEl);
        // The Debug object is discarded. It is built for its debug logging, and an absent Debug
        // child is not an error.
        new Debug(senderEl);  // instantiate Debug and (if available) debug log the machine/instance/debug info
    }

    public String getPartyName() {
        return partyName;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getTimeLocal() {
        return timeLocal;
    }

    public List<Receiver> getReceiverList() {
        return receiverList;
    }

    /**
     * The list and the element are updated together. There is no duplicate check, so the same name
     * can appear twice.
     */
    public void addReceiver(Receiver receiver) {
        receiverList.add(receiver);
        senderEl.add(receiver.getReceiverElement());
    }

    /**
     * Returns true if receiverPartyName matches a Receiver.
     */
    public boolean hasReceiver(String receiverPartyName) {
        if (receiverPartyName == null) return false;
        for (Receiver receiver : receiverList) {
            if (receiverPartyName.equals(receiver.getPartyName())) return true;
        }
        return false;
    }

    static List<Sender> createSenderList(Element historyEl) throws PeerNetworkException {
        List<Sender> senderList = new ArrayList<Sender>();

        // Direct children named "Sender" are read in document order, which keeps the list in hop
        // order.
        for (Iterator i = historyEl.elementIterator(); i.hasNext(); ) {
            Element senderEl = (Element) i.next();
            if (senderEl.getName().equals(SENDER_EL)) {
                senderList.add(new Sender(senderEl));
            }
        }

        if (senderList.isEmpty()) {
            throw new PeerNetworkException("No '" + SENDER_EL + "' elements found beneath"
                + " '" + historyEl.getName() + "' element");
        }

        return senderList;
    }

    Element getSenderElement() {
        return senderEl;
    }

    private String getLocalTime(long timeMillis) {
        // Uses the default locale and time zone of this JVM. SimpleDateFormat is not thread-safe,
        // so it stays a local instance and is not shared.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm:ss z");
        return sdf.format(new Date(timeMillis));
    }
}
