package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Definition of the OrganizationDataOutputList element in the pmapi schema. Defines an array of
 * {@link OrganizationDataOutput} objects.
 */
public class OrganizationDataOutputList {
    /**
     * Array of {@link OrganizationDataOutput} objects.
     */
    private OrganizationDataOutput[] organizationDataOutput;

    /**
     * The default constructor.
     */
    public OrganizationDataOutputList() {

    }

    /**
     * Constructs an OrganizationDataOutputList instance from the specified DOM4J element.
     *
     * @param ele
     *            the DOM4J element
     */
    public OrganizationDataOutputList(Element ele) {

        ArrayList skeys = new ArrayList();
        // Only children named OrganizationDataOutput are parsed, in document order. Each one goes
        // through the OrganizationDataOutput constructor, so its disposition-or-data rule applies.
        Iterator it = ele.elementIterator("OrganizationDataOutput");
        while (it.hasNext()) {
            Element organizationDataOutputEle = (Element) it.next();
            OrganizationDataOutput organizationDataOutputObj = new OrganizationDataOutput(organizationDataOutputEle);
            skeys.add(organizationDataOutputObj);
        }
        // The parsed array is never null, only empty when nothing matched. The field is null only
        // after the default constructor.
        OrganizationDataOutput[] odos = new OrganizationDataOutput[skeys.size()];
        skeys.toArray(odos);
        setOrganizationDataOutput(odos);
    }

    /**
     * Returns an array of {@link OrganizationDataOutput} objects.
     *
     * @return an array of organization data output objects
     */
    public OrganizationDataOutput[] getOrganizationDataOutput() {
        return (organizationDataOutput);
    }

    /**
     * Sets an array of {@link OrganizationDataOutput} objects.
     *
     * @param organizationDataOutput
     *            array of organization data output objects
     */
    public void setOrganizationDataOutput(OrganizationDataOutput[] organizationDataOutput) {
        this.organizationDataOutput = organizationDataOutput;
    }

    /**
     * Converts this instance to a DOM4J element.
     *
     * @return The DOM4J element
     */
    public Element toElement() {
        QName qname = new QName(PmapiConstants.ORGANIZATION_DATA_OUTPUT_LIST, PmapiConstants.NS_UNQUAL);
        Element ele = DocumentHelper.createElement(qname);
        // A null array and an empty array both produce a list element with no children.
        if (organizationDataOutput != null) {
            for (OrganizationDataOutput organizationDataOutputObj : organizationDataOutput) {
                ele.add(organizationDataOutputObj.toElement());
            }
        }
        return (ele);
    }

}
