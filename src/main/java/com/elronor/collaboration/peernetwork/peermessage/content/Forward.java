/*
 * Abstract base for command content that forwards something. When sending, it creates a Forward
 * element under the Command and takes subclass children into it. When parsing, getContentInstance
 * checks the name, takes the single child and lets Receipt claim it.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import org.dom4j.Element;

/**
 * This class is used for Forward xml.
 */
public abstract class Forward extends Command {
    private static final String FORWARD_EL = "Forward";
    private Element forwardEl;

    /**
     * The Forward element is attached at construction so that later addChild calls from subclasses
     * land beneath it.
     */
    Forward() {
        forwardEl = XmlUtil.createElement(FORWARD_EL);
        super.addChild(forwardEl);        
    }
    
    Forward(Element contentEl, Element commandEl, Element forwardEl) {
        super(contentEl, commandEl);
        this.forwardEl = forwardEl;
    }

    static Forward getContentInstance(Element contentEl, Element commandEl, Element forwardEl)
                    throws PeerNetworkException {
        if (! forwardEl.getName().equals(FORWARD_EL))
            return null;
        Element forwardChildEl = XmlUtil.getOnlyElement(forwardEl);
        
        // Receipt is the only forward kind tried here; any other child falls through to the
        // exception.
        Forward forward = Receipt.getContentInstance(
                        contentEl, commandEl, forwardEl, forwardChildEl);
        if (forward != null)
            return forward;
        
        // A matching Forward element with an unknown child is an error, not a null result.
        throw new PeerNetworkException("Unexpected child element found beneath '"
                    + FORWARD_EL + "' element: " + forwardChildEl.getName());
    }

    /**
     * Redirects subclass children into the Forward element rather than the Command element.
     */
    void addChild(Element childEl) {
        forwardEl.add(childEl);
    }
}
