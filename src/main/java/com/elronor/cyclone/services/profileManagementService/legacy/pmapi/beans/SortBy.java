package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans;

import java.io.Serializable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Defines the optional sort order for the query results.
 */
public class SortBy implements Serializable {

    /**
     * Constant for ascending sort order by organization name.
     */
    public static final int SORT_TYPE_ORGANIZATION_NAME_ASC = 0;

    /**
     * Constant for descending sort order by organization name.
     */
    public static final int SORT_TYPE_ORGANIZATION_NAME_DESC = 1;

    /**
     * Constant for sort order by modified date.
     */
    public static final int SORT_TYPE_MODIFIED_DATE = 2;

    /**
     * Constant for sort order by xpath.
     */
    public static final int SORT_TYPE_XPATH = 3;

    /**
     * The type of sort to perform.
     */
    private int sortType;

    /**
     * Constructs an SortBy instance.
     */
    public SortBy() {

    }

    /**
     * Constructs an SortBy instance from the specified DOM4J element.
     *
     * @param ele
     *            the DOM4J element
     */
    public SortBy(Element ele) {
        // When several sort children are present, each later check overrides the earlier one:
        // XPath beats ModifiedDate, which beats OrganizationName. With none of them, the type
        // stays 0, ascending by name.
        Element orgNameEle = ele.element(PmapiConstants.ORGANIZATION_NAME);
        if (orgNameEle != null) {
            // Only "false", in any letter case, gives descending order. A missing attribute or any
            // other value sorts ascending.
            String isAscendingAtt = orgNameEle.attributeValue(PmapiConstants.ASCENDING);
            if ("false".equalsIgnoreCase(isAscendingAtt)) {
                setSortType(SortBy.SORT_TYPE_ORGANIZATION_NAME_DESC);
            } else {
                setSortType(SortBy.SORT_TYPE_ORGANIZATION_NAME_ASC);
            }
        }
        orgNameEle = ele.element(PmapiConstants.MODIFIED_DATE);
        if (orgNameEle != null) {
            setSortType(SortBy.SORT_TYPE_MODIFIED_DATE);
        }
        orgNameEle = ele.element(PmapiConstants.XPATH);
        if (orgNameEle != null) {
            setSortType(SortBy.SORT_TYPE_XPATH);
        }
    }

    /**
     * Gets the type of sort to perform.
     *
     * @return the type of sort to perform
     */
    public int getSortType() {
        return (sortType);
    }

    /**
     * Sets the type of sort to perform.
     *
     * @param what
     *            the type of sort to perform
     */
    public void setSortType(int what) {
        // Only 0 to 3, the SORT_TYPE constants, are accepted. Other values throw
        // IllegalArgumentException and leave the type unchanged.
        if (what >= 0 && what <= 3) {
            sortType = what;
        } else {
            throw new IllegalArgumentException("Invalid sort type argument, value=" + what + ".");
        }
    }

    /**
     * Converts this instance to a DOM4J element.
     *
     * @return The DOM4J element
     */
    public Element toElement() {
        QName qname = new QName(PmapiConstants.SORT_BY, PmapiConstants.NS_UNQUAL);
        Element ele = DocumentHelper.createElement(qname);
        if (sortType == SortBy.SORT_TYPE_ORGANIZATION_NAME_ASC) {
            Element childEle = ele.addElement(PmapiConstants.ORGANIZATION_NAME);
            childEle.addAttribute(PmapiConstants.ASCENDING, "true");
        } else if (sortType == SortBy.SORT_TYPE_ORGANIZATION_NAME_DESC) {
            Element childEle = ele.addElement(PmapiConstants.ORGANIZATION_NAME);
            childEle.addAttribute(PmapiConstants.ASCENDING, "false");
        } else if (sortType == SortBy.SORT_TYPE_MODIFIED_DATE) {
            ele.addElement(PmapiConstants.MODIFIED_DATE);
        } else if (sortType == SortBy.SORT_TYPE_XPATH) {
            // The XPath sort is written as an empty marker element, since no xpath value is
            // stored.
            ele.addElement(PmapiConstants.XPATH);
        }
        return (ele);
    }

}
