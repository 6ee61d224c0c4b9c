package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.BapiConstants;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Cursor;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidQueryException;

import java.io.Serializable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Defines the query that was executed.
 */
public class OrganizationQuery implements Serializable {

    /**
     * The maximum number of organization ids that the service can return.
     */
    private Integer max;

    /**
     * The query state management object.
     */
    private Cursor cursor;

    /**
     * The search parameters.
     */
    private SearchBy searchBy;

    /**
     * Used to sort the results.
     */
    private SortBy sortBy;

    /**
     * The default constructor.
     */
    public OrganizationQuery() {

    }

    /**
     * Constructs an OrganizationQuery instance from the specified DOM4J element.
     * 
     * @param ele
     *            the DOM4J element
     * @throws InvalidQueryException
     *             if the search criteria cannot be parsed.
     */
    public OrganizationQuery(Element ele) throws InvalidQueryException {
        // max is optional. A value that is not a plain decimal integer, such as "abc", "" or "
        // 12", is ignored, and max stays null instead of failing the query. "12" gives 12.
        String _max = ele.attributeValue("max");
        if (_max != null) {
            try {
                setMax(new Integer(_max));
            } catch (NumberFormatException nfe) {
                // Do nothing, the max just stays null.
            }
        }
        // The cursor is looked up with BapiConstants.QN_CURSOR, while SearchBy and SortBy are
        // found by plain element names.
        Element cursorEle = ele.element(BapiConstants.QN_CURSOR);
        if (cursorEle != null) {
            setCursor(new Cursor(cursorEle));
        }
        // SearchBy parsing can throw InvalidQueryException, which propagates out of this
        // constructor. A query without SearchBy keeps searchBy null.
        Element searchByEle = ele.element(PmapiConstants.SEARCH_BY);
        if (searchByEle != null) {
            setSearchBy(new SearchBy(searchByEle));
        }
        Element sortByEle = ele.element(PmapiConstants.SORT_BY);
        if (sortByEle != null) {
            setSortBy(new SortBy(sortByEle));
        }
    }

    /**
     * Returns the maximum value allowed.
     * 
     * @return the maximum value allowed
     */
    public Integer getMax() {
        return (max);
    }

    /**
     * Sets the maximum value allowed.
     * 
     * @param max
     *            the maximum value allowed
     */
    public void setMax(Integer max) {
        this.max = max;
    }

    /**
     * Returns the cursor object.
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
     * Returns the search object.
     * 
     * @return the search object
     */
    public SearchBy getSearchBy() {
        return (searchBy);
    }

    /**
     * Sets the search object.
     * 
     * @param searchBy
     *            the search object
     */
    public void setSearchBy(SearchBy searchBy) {
        this.searchBy = searchBy;
    }

    /**
     * Returns the sort object.
     * 
     * @return the sort object
     */
    public SortBy getSortBy() {
        return (sortBy);
    }

    /**
     * Sets the sort object.
     * 
     * @param sortBy
     *            the sort object
     */
    public void setSortBy(SortBy sortBy) {
        this.sortBy = sortBy;
    }

    /**
     * Converts this instance to a DOM4J element.
     * 
     * @return The DOM4J element
     */
    public Element toElement() {
        // Children are written in the order cursor, SearchBy, SortBy, each only when set. max
        // becomes an attribute, not a child.
        QName qname = new QName(PmapiConstants.ORGANIZATION_QUERY, PmapiConstants.NS_UNQUAL);
        Element ele = DocumentHelper.createElement(qname);

        if (max != null) {
            ele.addAttribute("max", max.toString());
        }

        if (cursor != null) {
            ele.add(cursor.toElement());
        }

        if (searchBy != null) {
            ele.add(searchBy.toElement());
        }

        if (sortBy != null) {
            ele.add(sortBy.toElement());
        }

        return (ele);
    }

}
