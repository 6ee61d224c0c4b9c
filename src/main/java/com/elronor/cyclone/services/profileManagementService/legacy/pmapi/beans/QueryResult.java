package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.BapiConstants;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Cursor;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Definition for the QueryResult element in the pmapi schema. Lists the
 * organization Ids returned from the query.
 */
public class QueryResult {

    /**
     * Instance of the cursor object.
     */
    private Cursor cursor;

    /**
     * Array of organization ids.
     */
    private String[] organizationIds;

    /**
     * The default constructor.
     */
    public QueryResult() {

    }

    /**
     * Constructs an QueryResult instance from the specified DOM4J element.
     *
     * @param ele
     *            the DOM4J element
     */
    public QueryResult(Element ele) {
        // The cursor is optional. Without one it stays null and toElement omits it.
        Element cursorEle = ele.element(BapiConstants.QN_CURSOR);
        if (cursorEle != null) {
            setCursor(new Cursor(cursorEle));
        }

        ArrayList skeys = new ArrayList();

        // Ids come from OrganizationId children in document order. Parsing always leaves a
        // non-null array, which is empty when the result has no ids.
        Iterator it = ele.elementIterator("OrganizationId");
        while (it.hasNext()) {
            Element organizationIdEle = (Element) it.next();
            skeys.add(organizationIdEle.getText());
        }
        String[] ois = new String[skeys.size()];
        skeys.toArray(ois);
        setOrganizationIds(ois);
    }

    /**
     * Gets the cursor object.
     *
     * @return the cursor object
     */
    public Cursor getCursor() {
        return (cursor);
    }

    /**
     * Sets the cursor object.
     *
     * @param cursor
     *            the cursor object
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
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
        QName qname = new QName(PmapiConstants.QUERY_RESULT, PmapiConstants.NS_UNQUAL);
        Element ele = DocumentHelper.createElement(qname);
        // The cursor is written first, then one OrganizationId child per id in array order. Null
        // fields add nothing.
        if (cursor != null) {
            ele.add(cursor.toElement());
        }
        if (organizationIds != null) {
            for (String organizationId : organizationIds) {
                Element organizationIdEle = ele.addElement("OrganizationId");
                organizationIdEle.setText(organizationId);
            }
        }
        return (ele);
    }

}
