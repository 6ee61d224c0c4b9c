package com.elronor.webservices.protocols.ebxml;

import com.elronor.webservices.soap.SOAPElementImpl;
import com.elronor.webservices.soap.name.SOAPName;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.soap.SOAPElement;

/**
 * A <code>Party</code> element identifies the sender or recipient of an
 * Ebxml message.
 */
public class Party {

    /**
     * PartyIds in insertion order. Duplicates and null are accepted.
     */
    private List partyIds;
    private String role;

    /**
     * Default constructor.
     */
    public Party() {
        partyIds = new LinkedList();
    }

    /**
     * Creates a <code>Party</code> containing a <code>PartyId</code>
     * corresponding to the supplied parameter.
     * @param id A <code>PartyId</code> identifying the communicating entity.
     */
    public Party(PartyId id) {
        // A null id is stored as a null element rather than being rejected.
        this();
        addPartyId(id);
    }

    /**
     * Creates a <code>Party</code> containing a <code>PartyId</code>
     * corresponding to the supplied parameter and a role attribute set
     * to the supplied parameter.
     * @param id A <code>PartyId</code> identifying the communicating entity
     */
    public Party(PartyId id, String role) {
        this();
        addPartyId(id);
        // The role is stored as given and may be null.
        this.role = role;
    }

    /**
     * Creates a <code>Party</code> from the supplied <code>SOAPElement</code>.
     * The <code>SOAPElement</code> must contain a child <code>PartyId</code> element,
     * if no such element exists then no <code>PartyId</code> is added to the
     * <code>Party</code>.
     * @param party A <code>SOAPElement</code> that contains child <code>PartyId</code> elements.
     */
    public Party(SOAPElement party) {
        this();
        parseParty(party);
    }

    /**
     * Add a <code>PartyId</code> to the <code>Party</code>.
     * @param id A <code>PartyId</code> that identifies an entity.
     */
    public void addPartyId(PartyId id) {
        partyIds.add(id);
    }

    /**
     * Returns an iterator of <code>PartyId</code>s in this <code>Party</code>.
     * Returns an empty iterator if there are no <code>PartyId</code>s in the
     * <code>Party</code>.
     * @returns A <code>Iterator</code> containing <code>PartyId</code>s.
     */
    public Iterator getPartyIds() {
        return partyIds.iterator();
    }

    /**
     * Removes a <code>PartyId</code> from this <code>Party</code>.
     * @param id A <code>PartyId</code> to remove.
     * @return <code>True</code> if the <code>PartyId</code> was removed, <code>false</code> if
     * not.
     */
    public boolean removePartyId(PartyId id) {
        // Removes only the first element equal to id by equals(). Later duplicates stay.
        return partyIds.remove(id);
    }

    /**
     * Removes the <code>PartyId</code> at the specified position in this <code>Party</code>.
     * @param index A positive integer that indicates the index of the <code>PartyId</code> to
     * be removed.
     * @return The <code>PartyId</code> that was removed.
     */
    public PartyId removePartyId(int index) {
        // The index is zero-based, so 0 is valid. An index outside 0 to size-1 throws
        // IndexOutOfBoundsException.
        return (PartyId) partyIds.remove(index);
    }

    /**
     * Gets the role of this <code>Party</code.
     * @return A <code>String</code> role.
     */
    public String getRole() {
        return role;
    }

    /**
     * Sets the role of this <code>Party</code.
     * @param role A <code>String</code> role.
     */
    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Only PartyId and Role children in the ebXML namespace are read, and children with the same
     * local name in another namespace are ignored. The cast below requires partyEl to be a
     * SOAPElementImpl, otherwise it throws ClassCastException.
     */
    private void parseParty(SOAPElement partyEl) {


        // Get all the PartyIds
        Iterator partyIdNodes = partyEl.getChildElements(
                SOAPName.create("PartyId", EbxmlConstants.EBXML_NAMESPACE));
        while (partyIdNodes.hasNext()) {
            SOAPElement id = (SOAPElement) partyIdNodes.next();
            addPartyId(new PartyId(id));
        }

        // Get the role
        SOAPElement roleNode = ((SOAPElementImpl) partyEl).getChildElement(
                SOAPName.create("Role", EbxmlConstants.EBXML_NAMESPACE));
        // Without a Role child the role stays null.
        if (roleNode != null) {
            role = roleNode.getValue();
        }
    }
}
