package com.elronor.webservices.soap.security;

/**
 *  Contains information about SignedInfo/Reference nodes that were not
 * verified successfully in the SOAP Signature block.
 */
public class SOAPMessageSignatureException
extends SecureSOAPMessageException {
    /**
     *  Reference URI in the SignedInfo block that failed validation.
     */
    protected String invalidReferenceUri = null;

    /**
     *  The error message associated with the validation failure.
     */
    protected String invalidReferenceMessage = null;

    /**
     * Both reference fields stay null here, so getReferenceUri and getReferenceMessage return
     * null.
     */
    public SOAPMessageSignatureException() {
            }

    /**
     * refUri and refMsg are stored as given, null included, and returned unchanged by the getters.
     */
    public SOAPMessageSignatureException(String exceptionString,
                                         String refUri, String refMsg) {
            super(exceptionString);
            invalidReferenceUri = refUri;
            invalidReferenceMessage = refMsg;
            }


    /**
     * @param msg Exception message
     * @param refUri Reference URI that is invalid
     * @param refMsg Reference exception message
     * @param e original exception
     */
    public SOAPMessageSignatureException(String msg, String refUri,
                                         String refMsg, Exception e) {
            super(msg,e);
            invalidReferenceUri = refUri;
            invalidReferenceMessage = refMsg;
            }


    /**
     * Only the cause is recorded; both reference fields stay null, so callers must not assume a
     * failed Reference is named.
     */
    public SOAPMessageSignatureException(Exception nestedException) {
            super(nestedException);
            }


    /**
     *  Reference URI in the SignedInfo block that failed verification.
     *
     * @return invalid Reference URI
     */
    public String getReferenceUri() {
            return invalidReferenceUri;
            }

    /**
     *  The error message associated with the failed Reference entry.
     *
     * @return invalid Reference message
     */
    public String getReferenceMessage() {
            return invalidReferenceMessage;
            }
    }
