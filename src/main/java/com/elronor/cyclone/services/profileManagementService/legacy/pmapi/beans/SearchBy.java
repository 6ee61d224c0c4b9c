package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans;

import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidQueryException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * This element contains the search criteria of the query.
 */
public class SearchBy implements Serializable {

    /**
     * Search type for the MyOrganizationId element.
     */
    public static final int SEARCH_TYPE_MY_ORGANIZATION_ID = 0;

    /**
     * Search type for the MyPartners element.
     */
    public static final int SEARCH_TYPE_MY_PARTNERS = 1;

    /**
     * Search type for advanced criteria (name, communities, state, xpaths).
     */
    public static final int SEARCH_TYPE_ADVANCED = 2;

    /**
     * The type of search.
     */
    private int searchType;

    /**
     * The organization name to search for in the profile database.
     */
    private String organizationName;

    /**
     * Array of community identifiers.
     */
    private String[] communities;

    /**
     * Instance of the OrganizationState class.
     */
    private OrganizationState organizationState;

    /**
     * Array containing one or more search xpaths.
     */
    private String[] xpaths;

    /**
     * The default constructor.
     */
    public SearchBy() {

    }

    /**
     * Constructs an SearchBy instance from the specified DOM4J element.
     *
     * @param ele
     *            the DOM4J element
     * @throws InvalidQueryException
     *             if the organization state cannot be parsed.
     */
    public SearchBy(Element ele) throws InvalidQueryException {
        // The three search kinds are exclusive and checked in priority order. A MyOrganizationId
        // child wins over MyPartners, and either one causes all advanced criteria in the element
        // to be ignored.
        if (ele.element(PmapiConstants.MY_ORGANIZATION_ID) != null) {
            setSearchType(SearchBy.SEARCH_TYPE_MY_ORGANIZATION_ID);
        } else if (ele.element(PmapiConstants.MY_PARTNERS) != null) {
            setSearchType(SearchBy.SEARCH_TYPE_MY_PARTNERS);
        } else {
            // Criteria are read only in this branch, and each one is optional. An empty SearchBy
            // element gives an advanced search with no name, communities or state, and an empty
            // xpath array.
            setSearchType(SearchBy.SEARCH_TYPE_ADVANCED);

            Element orgNameEle = ele.element(PmapiConstants.ORGANIZATION_NAME);
            if (orgNameEle != null) {
                setOrganizationName(orgNameEle.getText());
            }

            // The variable is reused for each child kind. Communities is the container, and each
            // Community child inside it adds its text in order. An empty Communities element gives
            // an empty array.
            orgNameEle = ele.element(PmapiConstants.COMMUNITIES);
            if (orgNameEle != null) {
                ArrayList skeys = new ArrayList();
                Iterator it = orgNameEle.elementIterator(PmapiConstants.COMMUNITY);
                while (it.hasNext()) {
                    orgNameEle = (Element) it.next();
                    skeys.add(orgNameEle.getText());
                }
                String[] orgNames = new String[skeys.size()];
                skeys.toArray(orgNames);
                setCommunities(orgNames);
            }

            orgNameEle = ele.element(PmapiConstants.ORGANIZATION_STATE);
            if (orgNameEle != null) {
                // OrganizationState throws InvalidQueryException when changedSince or Status is
                // missing or cannot be parsed, and that fails the whole SearchBy.
                setOrganizationState(new OrganizationState(orgNameEle));
            }

            // XPath children sit directly under SearchBy, not inside a container. The array is set
            // even when it is empty.
            ArrayList skeys = new ArrayList();

            Iterator it = ele.elementIterator(PmapiConstants.XPATH);
            while (it.hasNext()) {
                orgNameEle = (Element) it.next();
                skeys.add(orgNameEle.getText());
            }
            String[] orgNames = new String[skeys.size()];
            skeys.toArray(orgNames);
            setXpaths(orgNames);
        }
    }

    /**
     * Gets the type of search to perform.
     *
     * @return the type of search to perform
     */
    public int getSearchType() {
        return (searchType);
    }

    /**
     * Sets the type of search to perform.
     *
     * @param what
     *            what type of search to perform
     */
    public void setSearchType(int what) {
        // Only 0 to 2, the SEARCH_TYPE constants, are accepted. Anything else throws
        // IllegalArgumentException and leaves the type unchanged.
        if (what >= 0 && what <= 2) {
            searchType = what;
        } else {
            throw new IllegalArgumentException("Invalid search type argument, value=" + what + ".");
        }
    }

    /**
     * Gets the organization name to search for in the profile database.
     *
     * @return the organization name to search for in the profile database.
     */
    public String getOrganizationName() {
        return (organizationName);
    }

    /**
     * Sets the organization name to search for in the profile database.
     *
     * @param organizationName
     *            the organization name to search for in the profile database.
     */
    public void setOrganizationName(String organizationName) {
        // Setting any advanced criterion switches the type to advanced, overriding an earlier
        // setSearchType(SEARCH_TYPE_MY_PARTNERS). Passing null leaves the type as it was.
        if (organizationName != null) {
            setSearchType(SearchBy.SEARCH_TYPE_ADVANCED);
        }
        this.organizationName = organizationName;
    }

    /**
     * Gets the array of community identifiers.
     *
     * @return the array of community identifiers
     */
    public String[] getCommunities() {
        return (communities);
    }

    /**
     * Sets the array of community identifiers.
     *
     * @param communities
     *            the array of community identifiers.
     */
    public void setCommunities(String[] communities) {
        // An empty array, like null, does not change the search type.
        if (communities != null && communities.length > 0) {
            setSearchType(SearchBy.SEARCH_TYPE_ADVANCED);
        }
        this.communities = communities;
    }

    /**
     * Gets the OrganizationState instance.
     *
     * @return the OrganizationState instance
     */
    public OrganizationState getOrganizationState() {
        return (organizationState);
    }

    /**
     * Sets the OrganizationState instance.
     *
     * @param organizationState
     *            the OrganizationState instance.
     */
    public void setOrganizationState(OrganizationState organizationState) {
        if (organizationState != null) {
            setSearchType(SearchBy.SEARCH_TYPE_ADVANCED);
        }
        this.organizationState = organizationState;
    }

    /**
     * Returns an array of one or more search xpath strings.
     *
     * @return an array of one or more search xpath strings
     */
    public String[] getXpaths() {
        return (xpaths);
    }

    /**
     * Sets an array of one or more search xpath strings.
     *
     * @param xpaths
     *            array of one or more search xpath strings
     */
    public void setXpaths(String[] xpaths) {
        if (xpaths != null && xpaths.length > 0) {
            setSearchType(SearchBy.SEARCH_TYPE_ADVANCED);
        }
        this.xpaths = xpaths;
    }

    /**
     * Converts this instance to a DOM4J element.
     *
     * @return The DOM4J element
     */
    public Element toElement() {
        QName qname = new QName(PmapiConstants.SEARCH_BY, PmapiConstants.NS_UNQUAL);
        Element ele = DocumentHelper.createElement(qname);
        // The default type is 0, so a bean from the default constructor with nothing set
        // serialises as a MyOrganizationId search. In the first two branches, any stored advanced
        // fields are not written.
        if (searchType == SearchBy.SEARCH_TYPE_MY_ORGANIZATION_ID) {
            ele.addElement(PmapiConstants.MY_ORGANIZATION_ID);
        } else if (searchType == SearchBy.SEARCH_TYPE_MY_PARTNERS) {
            ele.addElement(PmapiConstants.MY_PARTNERS);
        } else {
            if (organizationName != null) {
                Element childEle = ele.addElement(PmapiConstants.ORGANIZATION_NAME);
                childEle.setText(organizationName);
            }
            // Communities are written only when the array is non-empty. An empty array therefore
            // reads back as null, not as an empty array.
            if (communities != null && communities.length > 0) {
                Element childEle = ele.addElement(PmapiConstants.COMMUNITIES);
                for (String community : communities) {
                    Element grandChildEle = childEle.addElement(PmapiConstants.COMMUNITY);
                    grandChildEle.setText(community);
                }
            }
            if (organizationState != null) {
                ele.add(organizationState.toElement());
            }
            if (xpaths != null) {
                for (String xpath : xpaths) {
                    Element childEle = ele.addElement(PmapiConstants.XPATH);
                    childEle.setText(xpath);
                }
            }
        }
        return (ele);
    }

}
