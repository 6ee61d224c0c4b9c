package com.elronor.rosettanet.standards.v1_1;

import com.elronor.rosettanet.standards.HeaderElement;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Class to implement the &lt;PartnerDescription&gt; element from the message
 * header guideline.  This class identifies the sender or receiver of a message.
 *
 */
public class PartnerDescription implements HeaderElement {

    /** Root element name of the document. */
    public static final String ROOT_NAME = "PartnerDescription";

    /** Global unique identifier of business. */
    private String globalBusinessIdentifier;

    /** The GlobalSupplyChainCode identifying the function of the business. */
    private String globalSupplyChainCode;

    /** The GlobalPartnerClassificationCode */
    private String globalPartnerClassificationCode;

    /**
     * Zero-argument constructor.
     */
    public PartnerDescription() {
        super();
    }

    /**
     * Constructor that initializes the partner description by parsing
     * the specified element.
     *
     * @param element An &lt;PartnerDescription&gt; element to be parsed.
     */
    public PartnerDescription(Element element) {
        super();

        // BusinessDescription and its GlobalBusinessIdentifier are required. If either is absent,
        // the chained call throws NullPointerException.
        Element businessDescription = element.element("BusinessDescription");

        globalBusinessIdentifier = businessDescription
                .element("GlobalBusinessIdentifier")
                .getStringValue();

        // GlobalSupplyChainCode is optional. When it is absent, the field stays null.
        Element globalSupplyChainElem =
            businessDescription.element("GlobalSupplyChainCode");
        if(globalSupplyChainElem != null) {
            globalSupplyChainCode = globalSupplyChainElem.getStringValue();
        }

        // This code is a direct child of PartnerDescription, not of BusinessDescription, and it is
        // required.
        globalPartnerClassificationCode = element
                .element("GlobalPartnerClassificationCode")
                .getStringValue();
    }

    /**
     * Accessor for globalPartnerClassificationCode.
     *
     * @return globalPartnerClassificationCode
     */
    public String getGlobalPartnerClassificationCode() {
        return globalPartnerClassificationCode;
    }

    /**
     * Mutator for globalPartnerClassificationCode.
     *
     * @param globalPartnerClassificationCode
     */
    public void setGlobalPartnerClassificationCode(
            String globalPartnerClassificationCode) {
        this.globalPartnerClassificationCode =
            globalPartnerClassificationCode;
    }

    /**
     * Accessor for GlobalSupplyChainCode.
     *
     * @return The business partner GlobalSupplyChainCode.
     */
    public String getGlobalSupplyChainCode () {
        return globalSupplyChainCode;
    }

    /**
     * Mutator for GlobalSupplyChainCode.
     *
     * @param code The business partner GlobalSupplyChainCode.
     */
    public void setGlobalSupplyChainCode (String code) {
        globalSupplyChainCode = code;
    }

    /**
     * Accessor for globalBusinessIdentifier.
     *
     * @return The global business identifier of the partner.
     */
    public String getGlobalBusinessIdentifier () {
        return globalBusinessIdentifier;
    }

    /**
     * Mutator for globalBusinessIdentifier.
     *
     * @param id The global business identifier of the partner.
     */
    public void setGlobalBusinessIdentifier (String id) {
        globalBusinessIdentifier = id;
    }

    /**
     * {@inheritDoc}
     */
    public Element buildElement() {

        Element root = DocumentFactory.getInstance()
                .createElement(PartnerDescription.ROOT_NAME);

        Element businessDescription = root.addElement("BusinessDescription");

        businessDescription.addElement("GlobalBusinessIdentifier")
                .setText(globalBusinessIdentifier);

        // The element is omitted when the code is null, matching the optional parse. An absent
        // code therefore stays absent after parse and rebuild.
        if (globalSupplyChainCode != null) {
            businessDescription.addElement("GlobalSupplyChainCode")
                    .setText(globalSupplyChainCode);
        }

        // The classification code is written as a sibling after BusinessDescription, at the level
        // where the constructor reads it.
        root.addElement("GlobalPartnerClassificationCode")
                .setText(globalPartnerClassificationCode);

        return root;
    }
}
