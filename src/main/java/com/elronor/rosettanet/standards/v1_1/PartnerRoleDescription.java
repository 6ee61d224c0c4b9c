package com.elronor.rosettanet.standards.v1_1;

import com.elronor.rosettanet.standards.HeaderElement;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Class to implement the &lt;PartnerRoleDescription&gt; element from the
 * message header guideline.  This class identifies the PIP role for this
 * partner and supply chain role.  Note, this is really part of header 
 * guideline.
 *
 */
public class PartnerRoleDescription
    implements HeaderElement {

    /** Root element name of the document. */
    public static final String ROOT_NAME = "PartnerRoleDescription";

    /** Contact information for the role. */
    private ContactInformation contactInformation;

    /** The GlobalPartnerRoleClassificationCode. */
    private String globalPartnerRoleClassificationCode;

    /** Partner description for the role. */
    private PartnerDescription partnerDescription;

    /**
     * Zero-argument constructor.
     */
    public PartnerRoleDescription() {
        super();
    }

    /**
     * Constructor that initializes the partner role description by parsing
     * the specified element.
     *
     * @param element An &lt;PartnerRoleDescription&gt; element to be parsed.
     */
    public PartnerRoleDescription(Element element) {
        super();

        // ContactInformation is optional. When it is absent, the field stays null and
        // buildElement() skips it.
        Element contactInformationElem =
        	element.element("ContactInformation");
        if(contactInformationElem != null) {
            contactInformation =
            	new ContactInformation(contactInformationElem);
        }

        // This code is the only required child. If it is missing, the chained call throws
        // NullPointerException.
        globalPartnerRoleClassificationCode = element
                .element("GlobalPartnerRoleClassificationCode")
                .getStringValue();

        // PartnerDescription is optional, handled the same way as ContactInformation.
        Element partnerDescriptionElem =
        	element.element("PartnerDescription");
        if(partnerDescriptionElem != null) {
            partnerDescription =
            	new PartnerDescription(partnerDescriptionElem);
        }
    }

    /**
     * Accessor for globalPartnerRoleClassificationCode.
     *
     * @return globalPartnerRoleClassificationCode
     */
    public String getGlobalPartnerRoleClassificationCode() {
        return globalPartnerRoleClassificationCode;
    }

    /**
     * Mutator for globalPartnerRoleClassificationCode. 
     *
     * @param globalPartnerRoleClassificationCode
     */
    public void setGlobalPartnerRoleClassificationCode(
            String globalPartnerRoleClassificationCode) {
        this.globalPartnerRoleClassificationCode =
            globalPartnerRoleClassificationCode;
    }

    /**
     * Accessor for contactInformation.
     *
     * @return The ContactInformation for this partner role.
     */
    public ContactInformation getContactInformation () {
        return contactInformation;
    }

    /**
     * Mutator for contactInformation.
     *
     * @param contact The ContactInformation for this partner role.
     */
    public void setContactInformation (ContactInformation contact) {
        contactInformation = contact;
    }

    /**
     * Accessor for PartnerDescription.
     *
     * @return The PartnerDescription for this partner role.
     */
    public PartnerDescription getPartnerDescription () {
        return partnerDescription;
    }

    /**
     * Mutator for PartnerDescription.
     *
     * @param description The PartnerDescription for this partner role.
     */
    public void setPartnerDescription (PartnerDescription description) {
        partnerDescription = description;
    }

    /**
     * {@inheritDoc}
     */
    public Element buildElement() {

        Element element = DocumentFactory.getInstance()
                .createElement(PartnerRoleDescription.ROOT_NAME);

        // Children are written as ContactInformation, then the classification code, then
        // PartnerDescription. The two nested objects are skipped when null, so a parsed element
        // rebuilds without empty placeholders.
        if (contactInformation != null) {
            element.add(contactInformation.buildElement());
        }
        element.addElement("GlobalPartnerRoleClassificationCode")
                .setText(globalPartnerRoleClassificationCode);

        if (partnerDescription != null) {
            element.add(partnerDescription.buildElement());
        }

        return element;
    }
}
