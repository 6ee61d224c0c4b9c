package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Definition of the OrganizationDataInputList element in the pmapi schema. Defines an array of
 * {@link OrganizationDataInput} objects.
 */
public class OrganizationDataInputList {
    /**
     * Array of {@link OrganizationDataInput} objects.
     */
    private OrganizationDataInput[] organizationDataInput;

    /**
     * The default constructor.
     */
    public OrganizationDataInputList() {

    }

    /**
     * Constructs an OrganizationDataInputList instance from the specified DOM4J element.
     *
     * @param ele
     *            the DOM4J element
     */
    public OrganizationDataInputList(Element ele) {

        // Only children named OrganizationDataInput are parsed, and they keep their document order
        // in the array. Other children are ignored.
        ArrayList skeys = new ArrayList();
        Iterator it = ele.elementIterator("OrganizationDataInput");
        while (it.hasNext()) {
            Element organizationDataInputEle = (Element) it.next();
            OrganizationDataInput organizationDataInputObj = new OrganizationDataInput(organizationDataInputEle);
            skeys.add(organizationDataInputObj);
        }
        // After parsing, the array is never null; it is empty when no children match. Only the
        // default constructor leaves the field null.
        OrganizationDataInput[] odis = new OrganizationDataInput[skeys.size()];
        skeys.toArray(odis);
        setOrganizationDataInput(odis);
    }

    /**
     * Returns an array of {@link OrganizationDataInput} objects.
     *
     * @return an array of organization data input objects
     */
    public OrganizationDataInput[] getOrganizationDataInput() {
        return (organizationDataInput);
    }

    /**
     * Sets an array of {@link OrganizationDataInput} objects.
     *
     * @param organizationDataInput
     *            array of organization data input objects
     */
    public void setOrganizationDataInput(OrganizationDataInput[] organizationDataInput) {
        this.organizationDataInput = organizationDataInput;
    }

    /**
     * Converts this instance to a DOM4J element.
     *
     * @return The DOM4J element
     */
    public Element toElement() {
        QName qname = new QName(PmapiConstants.ORGANIZATION_DATA_INPUT_LIST, PmapiConstants.NS_UNQUAL);
        Element orgDataInputsEle = DocumentHelper.createElement(qname);
        // A null array and an empty array both give an element with no children. A null entry
        // inside the array throws NullPointerException.
        if (organizationDataInput != null) {
            for (OrganizationDataInput organizationDataInputObj : organizationDataInput) {
                Element organizationDataInputEle = organizationDataInputObj.toElement();
                orgDataInputsEle.add(organizationDataInputEle);
            }
        }
        return (orgDataInputsEle);
    }

}
