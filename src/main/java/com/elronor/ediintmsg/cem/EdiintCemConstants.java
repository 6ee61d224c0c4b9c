/*
 * Holds the fixed strings used to read and write EDIINT certificate exchange messages: XML
 * namespace URIs and prefixes, element and attribute names for requests, trust requests, end
 * entities and responses, the certificate usage and status tokens, the MIME type and the document
 * class names. Every member is a static constant, and the private constructor keeps the class from
 * being instantiated. EdiintCemCertificateUsage and EdiintCemCertificateStatus build their lookup
 * maps from the usage and status tokens here, so those values are also the accepted wire strings.
 */
package com.elronor.ediintmsg.cem;

public class EdiintCemConstants {

    public static final String EDIINT_CEM_TYPE                  = "EDIINT CEM";
    /**
     * Namespace URI for CEM elements. XML matches elements by this URI, not by prefix, so the
     * prefix constants can change without changing what a document means.
     */
    public static final String EDIINT_CEM_NAMESPACE_URI         = "urn:ietf:params:xml:ns:ediintcertificateexchange";
    public static final String EDIINT_CEM_NAMESPACE_PREFIX      = "cem";
    public static final String EDIINT_CEM_NAMESPACE_PREFIX_TEMP = "cem-temp";
    /**
     * Standard XML Signature namespace, which the ds prefix is bound to.
     */
    public static final String XML_DSIG_NAMESPACE_URI           = "http://www.w3.org/2000/09/xmldsig#";
    public static final String XML_DSIG_NAMESPACE_PREFIX        = "ds";
    public static final String XML_DSIG_NAMESPACE_PREFIX_TEMP   = "ds-temp";
    /**
     * XML Schema instance namespace, which the xsi prefix is bound to.
     */
    public static final String XML_SCHEMA_NAMESPACE_URI         = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XML_SCHEMA_NAMESPACE_PREFIX      = "xsi";

    // Request elements and attributes
    public static final String REQUEST_ELEMENT                  = "EDIINTCertificateExchangeRequest";
    public static final String RESPONSE_ELEMENT                 = "EDIINTCertificateExchangeResponse";
    public static final String REQUEST_ID_ATTRIBUTE             = "requestId";
    public static final String TRADING_PARTNER_INFO_ELEMENT     = "TradingPartnerInfo";
    public static final String NAME_ELEMENT                     = "Name";
    public static final String QUALIFIER_ATTRIBUTE              = "qualifier";
    public static final String MESSAGE_ORIGINATED_ELEMENT       = "MessageOriginated";

    // Trust request elements
    public static final String TRUST_REQUEST_ELEMENT            = "TrustRequest";
    public static final String CERT_USAGE_ELEMENT               = "CertUsage";
    /**
     * EdiintCemCertificateUsage maps these usage tokens to and from its enum values with exact
     * HashMap lookups. Matching is case-sensitive, and any other spelling makes fromString return
     * null.
     */
    public static final String CERT_USAGE_TLS_CLIENT            = "tlsClient";
    public static final String CERT_USAGE_TLS_SERVER            = "tlsServer";
    public static final String CERT_USAGE_KEY_ENCIPHERMENT      = "keyEncipherment";
    public static final String CERT_USAGE_DIGITAL_SIGNATURE     = "digitalSignature";
    public static final String RESPOND_BY_DATE_ELEMENT          = "RespondByDate";
    public static final String RESPONSE_URL_ElEMENT             = "ResponseURL";

    // End entity elements
    public static final String END_ENTITY_ELEMENT               = "EndEntity";
    public static final String CERTIFICATE_IDENTIFIER_ELEMENT   = "CertificateIdentifier";
    public static final String X509_ISSUER_NAME_ELEMENT         = "X509IssuerName";
    public static final String X509_SERIAL_NUMBER_ELEMENT       = "X509SerialNumber";
    public static final String CERTIFICATE_CONTENT_ID_ELEMENT   = "CertificateContentID";

    // Response elements and attributes
    public static final String TRUST_RESPONSE_ELEMENT           = "TrustResponse";
    public static final String CERT_STATUS_ELEMENT              = "CertStatus";
    /**
     * EdiintCemCertificateStatus maps these status tokens in both directions. As with the usage
     * tokens, a string that differs in case or spelling maps to null.
     */
    public static final String CERT_STATUS_ACCEPTED             = "Accepted";
    public static final String CERT_STATUS_REJECTED             = "Rejected";
    public static final String REASON_FOR_REJECTION_ELEMENT     = "ReasonForRejection";
    public static final String CERTIFICATE_REFERENCE_ELEMENT    = "CertificateReference";

    // Mime media type
    public static final String EDIINT_CERT_EXCHANGE_XML         = "ediint-cert-exchange+xml";
    /**
     * Full media type: the application top-level type followed by the subtype held in
     * EDIINT_CERT_EXCHANGE_XML.
     */
    public static final String APPLICATION_EDIINT_CERT_EXCHANGE_XML = "application/ediint-cert-exchange+xml";

    // CEM document classes
    public static final String CEM_REQUEST_DOCUMENT_CLASS       = "EDIINT-CEM-Request";
    public static final String CEM_RESPONSE_DOCUMENT_CLASS      = "EDIINT-CEM-Response";

    /**
     * Private, so the class only serves as a holder of constants.
     */
    private EdiintCemConstants() {
    }
}
