package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.BapiConstants;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.QName;
import org.w3c.dom.Element;

/**
 * Definition of the OrganizationDataOutput element in the pmapi schema.
 */
public class OrganizationDataOutput {

    /**
     * A string containing the organization id.
     */
    private String organizationId;

    /**
     * DOM element containing the organization data.
     */
    private Element organizationData;

    /**
     * The disposition of the organization data.
     */
    private Disposition disposition;

    /**
     * The default constructor.
     */
    public OrganizationDataOutput() {

    }

    /**
     * Constructs an OrganizationDataOutput instance from the specified DOM4J element.
     * 
     * @param ele
     *            the DOM4J element
     */
    public OrganizationDataOutput(org.dom4j.Element ele) {
        // A missing organizationId attribute leaves the id null, and toElement then omits it.
        setOrganizationId(ele.attributeValue(PmapiConstants.ORGANIZATION_ID_ATT));

        org.dom4j.Element disp = ele.element(BapiConstants.QN_DISPOSITION);
        // A disposition and organization data are exclusive. When a disposition child is present,
        // no organization data is read, even if other children follow it.
        if (disp != null) {
            setDisposition(new Disposition(disp));
        } else {
            // Without a disposition, the first child element becomes the data and the rest are
            // ignored. With no children, both the data and the disposition stay null.
            List children = ele.elements();
            if (!children.isEmpty()) {
                org.dom4j.Element organizationDataElem = (org.dom4j.Element) children.get(0);
                setOrganizationData(ElementUtil.toDomElement(organizationDataElem));
            }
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
     * Returns the disposition of the organization data.
     * 
     * @return the disposition of the data
     */
    public Disposition getDisposition() {
        return (disposition);
    }

    /**
     * Sets the disposition of the organization data.
     * 
     * @param disposition
     *            the disposition of the data
     */
    public void setDisposition(Disposition disposition) {
        this.disposition = disposition;
    }

    /**
     * Converts this instance to a DOM4J element.
     * 
     * @return The DOM4J element
     */
    public org.dom4j.Element toElement() {
        QName qname = new QName(PmapiConstants.ORGANIZATION_DATA_OUTPUT, PmapiConstants.NS_UNQUAL);
        org.dom4j.Element ele = DocumentHelper.createElement(qname);
        if (organizationId != null) {
            ele.addAttribute(PmapiConstants.ORGANIZATION_ID_ATT, organizationId);
        }
        // This mirrors the constructor: a set disposition is written instead of the data. If both
        // are set, the data does not appear in the output.
        if (disposition != null) {
            ele.add(disposition.toElement());
        } else if (organizationData != null) {
            org.dom4j.Element orgDataEle = ElementUtil.toDom4JElement(organizationData);
            ele.add(orgDataEle);
        }
        return (ele);
    }

}
