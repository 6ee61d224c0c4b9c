/*
 * Holds fixed Disposition constants that pair a three-character code with a message. The first
 * digit of each code marks a band: 0 for success, 1 for success with errors, 2 for failure, 3 and
 * 6 for certificate problems, 4 for not found, 5 for administrator errors and 9 for system errors.
 * The private constructor means the class only serves its static fields.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;

/**
 * Predefined disposition codes and messages.
 */
public class DispositionFactory {

    /*
     * General success dispositions: 000 - 099.
     */
    public static final Disposition ORGANIZATION_CREATE_SUCCESS =
        new Disposition("000", "Organization created successfully.");
    /**
     * Codes are strings, not numbers. Within a band they identify the operation; for example "001"
     * is the update success, next to "000" for create.
     */
    public static final Disposition ORGANIZATION_UPDATE_SUCCESS =
        new Disposition("001", "Organization updated successfully.");
    public static final Disposition ORGANIZATION_DELETE_SUCCESS =
        new Disposition("002", "Organization deleted successfully.");

    /*
     * General success with errors dispositions: 100 - 199.
     */
    public static final Disposition ORGANIZATION_CREATE_SUCCESS_ERRORS =
        new Disposition("100", "Organization created but errors are present.");
    public static final Disposition ORGANIZATION_UPDATE_SUCCESS_ERRORS =
        new Disposition("101", "Organization updated but errors are present.");
    /**
     * This band also covers organization data checks, so "102", "103" and "104" describe lookups
     * and mismatches even though the band's heading says success with errors.
     */
    public static final Disposition INVALID_ORG_ROUTINGID_DATA =
        new Disposition("102", "Unable to retrieve organization name.");
    public static final Disposition ORGNAME_MISMATCH = new Disposition("103", "Organization name mismatch.");
    public static final Disposition ROUTINGID_MISMATCH = new Disposition("104", "Routing ID mismatch.");

    /*
     * General failure dispositions: 200 - 299.
     */
    public static final Disposition ORGANIZATION_CREATE_FAILURE =
        new Disposition("200", "Organization create failure");
    public static final Disposition ORGANIZATION_UPDATE_FAILURE =
        new Disposition("201", "Organization update failure");
    /**
     * Each failure code's message names the operation that failed, so a caller can tell create,
     * update and delete apart by code alone.
     */
    public static final Disposition ORGANIZATION_DELETE_FAILURE =
        new Disposition("203", "Organization delete failure");

    /*
     * Certificate errors: 300 - 399.
     */
    public static final Disposition ORGANIZATION_CERT_IMPORT_FAILURE =
        new Disposition("300", "Certificate update failed.");

    /*
     * Not found dispositions: 400 - 499.
     */
    public static final Disposition ORGANIZATION_NOT_FOUND = new Disposition("400", "Organization not found.");

    /*
     * Administrator errors: 500 - 599.
     */
    public static final Disposition ADMINISTRATOR_CREATE_FAILURE =
        new Disposition("500", "Administrator creation failed.");
    /**
     * Administrator failures and the administrator-not-found case share the 500 band rather than
     * using the 400 not-found band.
     */
    public static final Disposition ADMINISTRATOR_UPDATE_FAILURE =
        new Disposition("501", "Administrator update failed");
    public static final Disposition ADMINISTRATOR_NOT_FOUND = new Disposition("502", "Administrator not found.");

    /*
     * Certificate errors: 600 - 699.
     */
    public static final Disposition INVALID_CERT = new Disposition("600", "Invalid certificate data");
    /**
     * This is the second certificate band, separate from "300". It holds invalid data and creation
     * failure.
     */
    public static final Disposition CERT_CREATE_FAILURE = new Disposition("601", "Certificate creation failed.");

    /*
     * System error dispositions: 900.
     */
    public static final Disposition XML_PARSING_ERROR = new Disposition("900", "Error parsing XML data.");
    /**
     * The 900 band groups parsing, validation, identifier and server errors, numbered "900" to
     * "904".
     */
    public static final Disposition INVALID_XML = new Disposition("901", "Invalid XML data.");
    public static final Disposition INVALID_ORG_ID = new Disposition("902", "Invalid organization ID.");
    public static final Disposition ORG_ID_NOTFOUND = new Disposition("903", "Organization ID not found");
    public static final Disposition SERVER_ERROR = new Disposition("904", "Server error.");

    /**
     * Private so the class cannot be instantiated; callers use the constants directly.
     */
    private DispositionFactory() {
    }
}
