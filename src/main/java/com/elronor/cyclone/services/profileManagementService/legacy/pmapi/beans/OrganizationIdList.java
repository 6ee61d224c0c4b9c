package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.BapiConstants;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The list of organization ids.
 */
public class OrganizationIdList {
    /**
     * The array containing the organization ids.
     */
    private String[] organizationIds;

    /**
     * The default constructor.
     */
    public OrganizationIdList() {

    }

    /**
     * Constructs an OrganizationIdList instance from the specified DOM4J element.
     * 
     * @param ele
     *            the DOM4J element
     */
    public OrganizationIdList(Element ele) {
        ArrayList skeys = new ArrayList();
        // Each OrganizationId child adds its text, in document order. Other children are skipped.
        Iterator it = ele.elementIterator("OrganizationId");
        while (it.hasNext()) {
            Element organizationIdEle = (Element) it.next();
            skeys.add(organizationIdEle.getText());
        }
        // After parsing, the array is always non-null and is empty when no ids are present.
        String[] ois = new String[skeys.size()];
        skeys.toArray(ois);
        setOrganizationIds(ois);
    }

    /**
     * Returns an array of organization ids.
     * 
     * @return an array of organization ids
     */
    public String[] getOrganizationIds() {
        return (organizationIds);
    }

    /**
     * Sets an array of organization ids.
     * 
     * @param organizationIds
     *            array of organization ids
     */
    public void setOrganizationIds(String[] organizationIds) {
        this.organizationIds = organizationIds;
    }

    /**
     * Converts this instance to a DOM4J element.
     * 
     * @return The DOM4J element
     */
    public Element toElement() {
        // Unlike the other beans here, this list element is created in the BAPI namespace rather
        // than the PMAPI one.
        QName qname = new QName("OrganizationIdList", BapiConstants.NS_BAPI);
        Element ele = DocumentHelper.createElement(qname);
        if (organizationIds != null) {
            for (String organizationId : organizationIds) {
                // Writes one OrganizationId child per id, in array order.
                Element organizationIdEle = ele.addElement("OrganizationId");
                organizationIdEle.setText(organizationId);
            }
        }
        return (ele);
    }

}
