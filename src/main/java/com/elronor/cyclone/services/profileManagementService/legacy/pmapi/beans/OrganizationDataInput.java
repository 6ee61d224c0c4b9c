package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans;

import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.QName;
import org.w3c.dom.Element;

/**
 * Definition of the OrganizationDataInput element in the pmapi schema.
 */
public class OrganizationDataInput {

    /**
     * The organization identifier.
     */
    private String organizationId;

    /**
     * Data that will be written to the specified organizationId.
     */
    private Element organizationData;

    /**
     * The default constructor.
     */
    public OrganizationDataInput() {

    }

    /**
     * Constructs an OrganizationDataInput instance from the specified DOM4J element.
     * 
     * @param ele
     *            the DOM4J element
     */
    public OrganizationDataInput(org.dom4j.Element ele) {
        // attributeValue gives null when the organizationId attribute is absent. The id then stays
        // null and toElement leaves the attribute out.
        setOrganizationId(ele.attributeValue(PmapiConstants.ORGANIZATION_ID_ATT));
        List children = ele.elements();
        // Only the first child element is kept as the organization data, and any further children
        // are dropped. With no children, the data stays null.
        if (!children.isEmpty()) {
            org.dom4j.Element organizationDataElem = (org.dom4j.Element) children.get(0);
            // The data is held as a W3C DOM element, so toElement has to convert it back to DOM4J
            // before adding it.
            setOrganizationData(ElementUtil.toDomElement(organizationDataElem));
        }
    }

    /**
     * Returns the organization id.
     * 
     * @return the organization id
     */
    public String getOrganizationId() {
        return (organizationId);
    }

    /**
     * Sets the organization id.
     * 
     * @param organizationId
     *            the organization id
     */
    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * Returns the organization data.
     * 
     * @return the organization data
     */
    public Element getOrganizationData() {
        return (organizationData);
    }

    /**
     * Sets the organization data.
     * 
     * @param organizationData
     *            the organization data
     */
    public void setOrganizationData(Element organizationData) {
        this.organizationData = organizationData;
    }

    /**
     * Converts this instance to a DOM4J element.
     * 
     * @return The DOM4J element
     */
    public org.dom4j.Element toElement() {
        QName qname = new QName(PmapiConstants.ORGANIZATION_DATA_INPUT, PmapiConstants.NS_UNQUAL);
        org.dom4j.Element ele = DocumentHelper.createElement(qname);
        // Null fields are skipped, so a bean with nothing set serialises to a bare
        // OrganizationDataInput element.
        if (organizationId != null) {
            ele.addAttribute(PmapiConstants.ORGANIZATION_ID_ATT, organizationId);
        }
        if (organizationData != null) {
            org.dom4j.Element orgDataEle = ElementUtil.toDom4JElement(organizationData);
            ele.add(orgDataEle);
        }
        return (ele);
    }
}
