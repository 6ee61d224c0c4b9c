/*
 * Represents a Party element identified by its partyName attribute. It can be built from a name
 * for sending or from a parsed element. createPartyList reads the party names from every Party
 * child of a parent element, skipping children with other names.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This class is a xml utility class that represents Party element.
 */
public class GenericParty {
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.peernetwork.peermessage.content.GenericParty");
    private static final String PARTY_EL = "Party";
    private static final String PARTY_NAME_ATTR = "partyName";

    private Element partyEl;
    private String partyName;

    /**
     * Sending side: the element is built fresh here, and it is the caller's job to attach it to a
     * parent.
     */
    GenericParty(String partyName) {
        this.partyName = partyName;
        partyEl = XmlUtil.createElement(PARTY_EL);
        partyEl.addAttribute(PARTY_NAME_ATTR, partyName);
    }

    /**
     * Parsing side: the name is read from the attribute of the existing element.
     */
    GenericParty(Element partyEl) throws PeerNetworkException {
        this.partyEl = partyEl;
        partyName = XmlUtil.getAttribute(partyEl, PARTY_NAME_ATTR);
    }
    
    Element getPartyElement() {
        return partyEl;
    }
    
    String getPartyName() {
        return partyName;
    }

    /**
     * Returns a fresh list each time; for children Party(a), Other, Party(b) the result is [a, b].
     */
    static List<String> createPartyList(Element parentEl) throws PeerNetworkException {
        ArrayList<String> partyList = new ArrayList<String>();
        
        // A missing parent gives an empty list rather than an error, so callers can pass an
        // optional element straight in.
        if (parentEl == null)
            return partyList;
        
        for (Iterator it = parentEl.elementIterator() ; it.hasNext() ; ) {
            Element partyEl = (Element) it.next();
            String name = partyEl.getName();
            // Only elements named Party contribute; the others are logged at debug level and
            // skipped.
            if (name.equals(PARTY_EL)) {
                partyList.add(XmlUtil.getAttribute(partyEl, PARTY_NAME_ATTR));
            }
            else {
                if (logger.isDebugEnabled())
                    logger.debug("Ignoring element: " + name);
                continue;
            }
        }
        return partyList;
    }
}
