/*
 * Abstract base for informational content that sits directly under Content, as an Info element.
 * When sending, subclasses add their child through addChild into that element. When parsing,
 * getContentInstance checks the name, takes the single child and lets Ping claim it.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import org.dom4j.Element;

/**
 * This class represents the Info element in the xml message.
 */
public abstract class Info extends Content {
    private static final String INFO_EL = "Info";
    private Element infoEl;

    /**
     * The Info element is attached to Content at construction so that later subclass children go
     * beneath it.
     */
    Info() {
        infoEl = XmlUtil.createElement(INFO_EL);
        super.addChild(infoEl);
    }
    
    Info(Element contentEl, Element infoEl) {
        super(contentEl);
        this.infoEl = infoEl;
    }

    /**
     * Returns null when the element is not Info, so the caller can try other content kinds.
     */
    public static Info getContentInstance(Element contentEl, Element infoEl) throws PeerNetworkException {
        if (! infoEl.getName().equals(INFO_EL))
            return null;
        Element infoChildEl = XmlUtil.getOnlyElement(infoEl);
        
        // Ping is the only info kind tried here.
        Info info = Ping.getContentInstance(contentEl, infoEl, infoChildEl);
        if (info != null)
            return info;

        // A matching Info element with an unknown child is an error rather than null.
        throw new PeerNetworkException("Unexpected child element found beneath '"
                    + INFO_EL + "' element: " + infoChildEl.getName());
    }

    void addChild(Element childEl) {
        infoEl.add(childEl);
    }
}
