package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans;

import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidQueryException;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Defines the changedSince and status entities for an organization state.
 * 
 */
public class OrganizationState implements Serializable {

    /** The logger. */
    private static final Logger logger = Logger.getLogger(OrganizationState.class);

    /**
     * The format of the changedSince element.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Constant identifying status of 'new'.
     */
    private static final int ORGANIZATION_STATUS_NEW = 0;

    /**
     * Constant identifying status of 'modified'.
     */
    private static final int ORGANIZATION_STATUS_MODIFIED = 1;

    /**
     * Constant identifying status of 'removed'.
     */
    private static final int ORGANIZATION_STATUS_REMOVED = 2;

    /**
     * Names of the status values available.
     */
    private static final String[] ORGANIZATION_STATUS_NAMES = {
        PmapiConstants.STATUS_NEW,
        PmapiConstants.STATUS_MODIFIED,
        PmapiConstants.STATUS_REMOVED
    };

    /**
     * The date and time to check the status of the organizations.
     */
    private Date changedSince;

    /**
     * The organization status which can be 'new', 'modified', or 'removed'.
     */
    private int[] organizationStatusCodes;

    /**
     * The default constructor.
     */
    public OrganizationState() {
        // A bare instance holds the time of construction and no status codes. It therefore
        // serialises with no Status children.
        setChangedSince(new Date());
    }

    /**
     * Constructs an OrganizationState instance from the specified DOM4J element.
     * 
     * @param ele
     *            the DOM4J element
     * @throws InvalidQueryException
     *             if the XML cannot be parsed.
     */
    public OrganizationState(Element ele) throws InvalidQueryException {
        try {
            // A missing changedSince child gives null here. parse(null) then throws
            // NullPointerException, which the catch below turns into InvalidQueryException.
            String changedSinceAtt = ele.elementText("changedSince");
            // A new formatter is made per call because SimpleDateFormat is not thread-safe; don't
            // share a static one without synchronization. The Z pattern expects an offset like
            // +0100 or -0500. A trailing "Z" or a colon offset such as +01:00 fails to parse.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            setChangedSince(dateFormat.parse(changedSinceAtt));
            List statusEleArr = ele.elements("Status");
            int[] codeArr = new int[statusEleArr.size()];
            for (int i = 0; i < statusEleArr.size(); i++) {
                Element statusEle = (Element) statusEleArr.get(i);
                String status = statusEle.getText();
                // Text that matches none of new, modified or removed is recorded as 0 (new) rather
                // than rejected. Matching is case-sensitive.
                int code = ORGANIZATION_STATUS_NEW;
                if (PmapiConstants.STATUS_NEW.equals(status)) {
                    code = ORGANIZATION_STATUS_NEW;
                } else if (PmapiConstants.STATUS_MODIFIED.equals(status)) {
                    code = ORGANIZATION_STATUS_MODIFIED;
                } else if (PmapiConstants.STATUS_REMOVED.equals(status)) {
                    code = ORGANIZATION_STATUS_REMOVED;
                }
                codeArr[i] = code;
            }
            setOrganizationStatusCodes(codeArr);
        } catch (Exception e) {
            logger.error("Unable to parse OrganizationState element.", e);
            throw new InvalidQueryException(e.getLocalizedMessage());
        }
        if (getChangedSince() == null) {
            throw new InvalidQueryException("Organization state changed since value is not specified");
        }
        // At least one Status child is required. Zero children give an empty array, which is
        // rejected here.
        if (getOrganizationStatusCodes() == null || getOrganizationStatusCodes().length == 0) {
            throw new InvalidQueryException("Must specify one or more organization state status codes.");
        }
    }

    /**
     * Gets the date and time to check the status of the organizations.
     * 
     * @return the date and time to check the status of the organizations
     */
    public Date getChangedSince() {
        return (changedSince);
    }

    /**
     * Sets the date and time to check the status of the organizations.
     * 
     * @param changedSince
     *            the date and time to check the status of the organizations
     */
    public void setChangedSince(Date changedSince) {
        this.changedSince = changedSince;
    }

    /**
     * Gets the organization state codes used for the search.
     *
     * @return one or more of:
     *         <ul>
     *         <li>0 (new)</li>
     *         <li>1 (modified)</li>
     *         <li>2 (removed)</li>
     *         </ul>
     */
    public int[] getOrganizationStatusCodes() {
        return (organizationStatusCodes);
    }

    /**
     * Sets the organization status which can be 'new', 'modified', or 'removed'.
     *
     * @param organizationStatusCodes
     *            one or more of:
     *            <ul>
     *            <li>0 (new)</li>
     *            <li>1 (modified)</li>
     *            <li>2 (removed)</li>
     *            </ul>
     */
    public void setOrganizationStatusCodes(int[] organizationStatusCodes) {
        this.organizationStatusCodes = organizationStatusCodes;
    }

    /**
     * Converts this instance to a DOM4J element.
     * 
     * @return The DOM4J element
     */
    public Element toElement() {
        QName qname = new QName(PmapiConstants.ORGANIZATION_STATE, PmapiConstants.NS_UNQUAL);
        Element ele = DocumentHelper.createElement(qname);
        if (changedSince != null) {
            // Writes the same pattern the constructor parses, so a written element can be read
            // back.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            ele.addElement(PmapiConstants.CHANGED_SINCE).setText(dateFormat.format(changedSince));
        }
        if (organizationStatusCodes != null) {
            // Each code indexes ORGANIZATION_STATUS_NAMES, so codes must be 0, 1 or 2; any other
            // value throws ArrayIndexOutOfBoundsException. An empty array writes no Status
            // children.
            for (int i = 0; i < organizationStatusCodes.length; i++) {
                int organizationStatusCode = organizationStatusCodes[i];
                ele.addElement(PmapiConstants.STATUS).
                    setText(ORGANIZATION_STATUS_NAMES[organizationStatusCode]);
            }
        }
        return (ele);
    }

}
