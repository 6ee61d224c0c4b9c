/*
 * Abstract base for clone content that deletes something. When sending, it builds a Delete element
 * under the Clone element and takes subclass children into it. When parsing, getContentInstance
 * checks the element name, takes the single child and asks PartyDelete, then CpaDelete, to claim
 * it.
 */
package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;

import org.dom4j.Element;

/**
 * This class is a xml utility class that represents Delete element.
 */
public abstract class Delete extends Clone {
    private static final String DELETE_EL = "Delete";
    private Element deleteEl;
    /**
     * The Delete element is attached to the parent structure at construction, so children that
     * subclasses add later through addChild end up beneath it.
     */
    Delete() {
        deleteEl = XmlUtil.createElement(DELETE_EL);
        super.addChild(deleteEl);        
    }
    
    Delete(Element contentEl, Element commandEl, Element cloneEl, Element deleteEl) {
        super(contentEl, commandEl, cloneEl);
        this.deleteEl = deleteEl;
    }

    static Delete getContentInstance(Element contentEl, Element commandEl, Element cloneEl,
                                       Element deleteEl) throws PeerNetworkException {
        if (! deleteEl.getName().equals(DELETE_EL))
            return null;
        Element deleteChildEl = XmlUtil.getOnlyElement(deleteEl);
 
        // Subtypes are tried in order and the first non-null result wins, so a new delete kind
        // needs its own check here.
        Delete delete = PartyDelete.getContentInstance(
                        contentEl, commandEl, cloneEl, deleteEl, deleteChildEl);
        if (delete != null)
            return delete;

        delete = CpaDelete.getContentInstance(
                        contentEl, commandEl, cloneEl, deleteEl, deleteChildEl);
        if (delete != null)
            return delete;

        // Once the name Delete has matched, an unknown child is an error rather than a null
        // result.
        throw new PeerNetworkException("Unexpected child element found beneath '"
                + DELETE_EL + "' element: " + deleteChildEl.getName());
    }

    /**
     * Overriding addChild sends subclass content into the Delete element instead of the Clone
     * element.
     */
    void addChild(Element childEl) {
        deleteEl.add(childEl);
    }    
}
