/*
 * Holds fixed strings for cXML handling: status codes with their matching text, error messages,
 * and a list of header names to skip. Nothing here is computed, and the class cannot be
 * instantiated.
 */
package com.elronor.businessprotocols.cxml;

public final class CXMLConstant {
    /**
     * Each STATUS_ code pairs with the TEXT_ constant of the same suffix; STATUS_475 goes with
     * TEXT_475, for example. Change both together to keep them matched.
     */
    public static final String STATUS_401 = "401";
    public static final String STATUS_406 = "406";
    public static final String STATUS_475 = "475";
    public static final String STATUS_476 = "476";
    public static final String STATUS_477 = "477";

    public static final String TEXT_401 = "Unauthorized";
    public static final String TEXT_406 = "Not Acceptable";
    public static final String TEXT_475 = "Signature Required";
    public static final String TEXT_476 = "Signature Verification Failed";
    public static final String TEXT_477 = "Signature Unacceptable";

    // Error messages
    public static final String INVALID_CONTENT_TYPE = "The cXML payload has invalid content type:";
    /**
     * Message texts are fixed strings; INVALID_CONTENT_TYPE ends with a colon so that a caller can
     * append the content type it rejected.
     */
    public static final String INVALID_CXML_PAYLOAD_CONSTRUCTION = "Invalid cXML payload construction";
    public static final String INVALID_CXML_HEADER_CONSTRUCTION = "Invalid cXML header construction";
    public static final String INVALID_BODY_PARTS = "The cXML payload has invalid body parts";

    public static final String INVALID_RECEIVER_CREDENTIAL = "Invalid receiver crdential";
    public static final String INVALID_SENDER_CREDENTIAL = "Invalid sender crdential";

    /**
     * Together with the constants below, these texts name the expected position and Id of each
     * reference and ds:Object in a signed cXML message, so one text identifies which structural
     * check failed.
     */
    public static final String INVALID_FIRST_REFERENCE = "cXMLSignedInfo is not the first reference";
    public static final String INVALID_REQ_OR_RES_ID = "The Id for the Request/Response should be cXMLData";

    public static final String INVALID_SECOND_OBJECT = "QualifyingProperties is not the second Object";
    public static final String INVALID_CHILD_OBJECT = "SignedProperties should be child of QualifyingProperties";
    public static final String INVALID_SIGNEDPROP_ID = "XAdESSignedProps should be id for SignedProperties";
    public static final String INVALID_QUALIFYPROP_TARGET = "cXMLSignature should be the Target for QualifyingProperties";

    public static final String INVALID_FIRST_OBJECT = "cXMLSignedInfo is not the first ds:Object";
    public static final String INVALID_CXMLSIGNEDINFO_ID = "cXMLSignedInfo should be id for cXMLSignedInfo element";

    public static final String INVALID_THIRD_REFERENCE = "XAdESSignedProps is not the third reference";
    public static final String INVALID_SECOND_REFERENCE = "cXMLData is not the second reference";

    /**
     * These texts describe the failure; they do not carry the status codes above, so a caller
     * picks the code on its own.
     */
    public static final String INVALID_CREDENTIALS = "Credentials in the Request (the sender element) not recognized by the server.";
    public static final String MISMATCH_SIGNATURE_VERSION = "Mismatch signatureVersion under cXMLSignedInfo and cXML element";
    public static final String MISMATCH_PAYLOAD_ID = "Mismatch payload Id under cXMLSignedInfo and cXML element";

    public static final String NO_BODY = "cXML message does not have any body";
    public static final String NO_SIGNATURE = "cXML message is not signed";
    public static final String NO_OBJECTS = "Could not find any ds:Object";
    public static final String NO_CONTENT_ID = "ContentId missing for the attachment";
    public static final String NO_CREDENTIAL = "No Credential element found";
    public static final String NO_IDENTITY = "No Identity element found";
    public static final String NO_SHARED_SECRET = "No SharedSecret element found";

    /**
     * This text ends with a trailing space, so that detail can be appended to it.
     */
    public static final String SIGNATURE_VERIFICATION_FAIL = "Unable to validate the signature ";

    // cXML Handler specific constants
    // headers to ignore
    static final String[] HEADER_IGNORE_LIST = { "Message-ID", "Subject" };

    // Cannot instantiate
    private CXMLConstant() {
        // Util class
    }
}
