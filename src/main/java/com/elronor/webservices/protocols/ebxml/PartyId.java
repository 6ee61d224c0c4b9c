package com.elronor.webservices.protocols.ebxml;

import com.elronor.webservices.soap.name.SOAPName;

import javax.xml.soap.SOAPElement;

/**
 * The <code>PartyId</code> element is a unique identifier for a messaging entity.
 */
public class PartyId extends AbstractEbxmlElement {

    private String partyId;
    private String type = "URI";

    /**
     * Creates a <code>PartyId</code> containing an identifier of the
     * desired type.
     * @param partyId A unique identifier for a messaging entity
     * @param type A type for the supplied identifier.
     */
    public PartyId(String partyId, String type) {
        this.partyId = partyId;
        this.type = type;
        setElementName(SOAPName.create("PartyId", EbxmlConstants.EBXML_NAMESPACE));
    }

    /**
     * Creates a <code>PartyId</code> from a supplied <code>SOAPElement</code>.
     * @param partyId A <code>SOAPElement</code> that represents the PartyId
     */
    public PartyId(SOAPElement partyId) {
        // The element name is taken from the parsed element instead of being set to the default
        // PartyId name.
        parsePartyId(partyId);
    }

    /**
     * Gets the contained identifier.
     * @return A <code>String</code> identifier.
     */
    public String getPartyId() {
        return partyId;
    }

    /**
     * Sets the contained identifier.
     * @param id A <code>String</code> identifier.
     */
    public void setPartyId(String id) {
        partyId = id;
    }

    /**
     * Gets the format of the contained identifier.
     * @return A <code>String</code> format.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the format of the contained identifier.
     * @param type A <code>String</code> format.
     */
    public void setType(String type) {
        this.type = type;
    }

    private void parsePartyId(SOAPElement partyId) {
        // Only a type attribute in the ebXML namespace is matched. When it is absent, SAAJ returns
        // null, so type becomes null.
        type = partyId.getAttributeValue(
                SOAPName.create("type", EbxmlConstants.EBXML_NAMESPACE));
        this.partyId = partyId.getValue();
        // Keeps the parsed element's own name, including its prefix.
        setElementName(partyId.getElementName());
    }
}
