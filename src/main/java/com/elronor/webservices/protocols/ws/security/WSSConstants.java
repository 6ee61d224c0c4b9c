/*
 * Holds the string and Namespace constants that the WS-Security code uses. They cover namespace
 * prefixes and URIs, unprefixed local names of security, xmlenc and xmldsig elements and
 * attributes, token, encoding and transform URIs, fault code strings, id and fragment pairs for
 * references within a message, and keys for storing objects and state in contexts. Every String
 * here is a compile-time constant. The two Namespace objects are the only values built when the
 * class initializes. Because the class extends SOAPConstants, its inherited names can also be
 * reached through WSSConstants.
 */
package com.elronor.webservices.protocols.ws.security;

import com.elronor.webservices.soap.SOAPConstants;
import com.elronor.xml.util.Namespace;

public class WSSConstants
    extends SOAPConstants
{
    /**
     * Prefix and URI are separate strings, and prefixed names such as PASSWORD_TEXT only match
     * where "wsse" is bound to WSSE_NAMESPACE_URI. Compile-time constants are inlined into the
     * classes that use them, so a changed value reaches those classes only after they are
     * recompiled.
     */
    public static final String WSSE_NAMESPACE_PREFIX = "wsse";
    public static final String WSSE_NAMESPACE_URI =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    public static final String WSU_NAMESPACE_PREFIX = "wsu";
    public static final String WSU_NAMESPACE_URI =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    public static final String WSSWA_NAMESPACE_PREFIX = "wsswa";
    public static final String WSSWA_NAMESPACE_URI =
        "http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0.xsd";

    public static final String XMLENC_NAMESPACE_PREFIX = "enc";
    public static final String XMLENC_NAMESPACE_URI = "http://www.w3.org/2001/04/xmlenc#";
    /**
     * Namespace.get pairs the prefix with its URI. Only xmlenc and xmldsig get a Namespace object
     * here; the wsse, wsu and wsswa namespaces exist only as separate prefix and URI strings.
     */
    public static final Namespace XMLENC_NAMESPACE =
        Namespace.get(XMLENC_NAMESPACE_PREFIX, XMLENC_NAMESPACE_URI);

    public static final String XMLDSIG_NAMESPACE_PREFIX = "ds";
    public static final String XMLDSIG_NAMESPACE_URI = "http://www.w3.org/2000/09/xmldsig#";
    public static final Namespace XMLDSIG_NAMESPACE =
        Namespace.get(XMLDSIG_NAMESPACE_PREFIX, XMLDSIG_NAMESPACE_URI);
    
    public static final String XMLENC_CONTENT_TYPE =
        XMLENC_NAMESPACE_URI + "Content";
    public static final String XMLENC_ELEMENT_TYPE =
        XMLENC_NAMESPACE_URI + "Element";

    //Security header constants
    public static final String SECURITY_ELEM = "Security";
    /**
     * These are bare local names with no prefix, so the namespace must be supplied separately when
     * an element is created or matched by name.
     */
    public static final String USERNAME_TOKEN_ELEM = "UsernameToken";
    public static final String USERNAME_ELEM = "Username";
    public static final String PASSWORD_ELEM = "Password";
    public static final String NONCE_ELEM = "Nonce";
    public static final String CREATED_ELEM = "Created";
    public static final String EXPIRES_ELEM = "Expires";
    public static final String SECURITY_TOKEN_REFERENCE_ELEM = "SecurityTokenReference";
    public static final String BINARY_SECURITY_TOKEN_ELEM = "BinarySecurityToken";
    public static final String KEY_IDENTIFIER_ELEM = "KeyIdentifier";
    public static final String TIMESTAMP_ELEM = "Timestamp";
    public static final String REFERENCE_ELEM = "Reference";

    //Security header attributes
    public static final String PASSWORD_TYPE_ATTR = "Type";
    public static final String VALUE_TYPE_ATTR = "ValueType";
    public static final String ENCODING_TYPE_ATTR = "EncodingType";
    public static final String ID_ATTR = "Id";
    public static final String URI_ATTR = "URI";

    //xmlenc constants
    public static final String TARGET_ATTR = "Target";
    public static final String ENCRYPTED_KEY_ELEM = "EncryptedKey";
    /**
     * Written out in full, but it equals XMLENC_NAMESPACE_URI + ENCRYPTED_KEY_ELEM, so the three
     * must change together.
     */
    public static final String ENCRYPTED_KEY_TYPE =
        "http://www.w3.org/2001/04/xmlenc#EncryptedKey";
    public static final String ENCRYPTED_DATA_ELEM = "EncryptedData";
    public static final String KEY_INFO_ELEM = "KeyInfo";
    /**
     * KEYNAME_ELEM in the xmldsig group holds the same "KeyName" value, so either name matches the
     * same element.
     */
    public static final String KEY_NAME_ELEM = "KeyName";
    public static final String ENCRYPTION_METHOD_ELEM = "EncryptionMethod";
    public static final String CIPHER_DATA_ELEM = "CipherData";
    public static final String CIPHER_REFERENCE_ELEM = "CipherReference";
    public static final String CIPHER_VALUE_ELEM = "CipherValue";
    public static final String REFERENCE_LIST_ELEM = "ReferenceList";
    public static final String DATA_REFERENCE_ELEM = "DataReference";
    public static final String KEY_REFERENCE_ELEM = "KeyReference";

    //xmldsig constants
    public static final String SIGNATURE_ELEM = "Signature";
    /**
     * SIGNATURE_METHOD and DIGEST_METHOD are element local names even though they lack the _ELEM
     * suffix, as are the X509_ names below.
     */
    public static final String SIGNATURE_METHOD = "SignatureMethod";
    public static final String DIGEST_METHOD = "DigestMethod";
    public static final String SIGNED_INFO_ELEM = "SignedInfo";
    public static final String OAEPPARAMS_ELEM = "OAEPparams";
    public static final String KEYSIZE_ELEM = "KeySize";
    public static final String KEYNAME_ELEM = "KeyName";
    public static final String KEY_VALUE_ELEM = "KeyValue";
    public static final String X509_DATA_ELEM = "X509Data";
    public static final String X509_ISSUER_SERIAL = "X509IssuerSerial";
    public static final String X509_ISSUER_NAME = "X509IssuerName";
    public static final String X509_SERIAL_NUMBER = "X509SerialNumber";
    public static final String PGP_DATA_ELEM = "PGPData";
    public static final String SPKI_DATA_ELEM = "SPKIData";
    public static final String MGMT_DATA_ELEM = "MgmtData";
    public static final String RETRIEVAL_METHOD_ELEM = "RetrievalMethod";
    public static final String TRANSFORMS_ELEM = "Transforms";
    public static final String TRANSFORM_ELEM = "Transform";
    public static final String XPATH_ELEM = "XPath";
    public static final String ENCRYPTION_PROPERTIES_ELEM = "EncryptionProperties";
    public static final String ENCRYPTION_PROPERTY_ELEM = "EncryptionProperty";
    public static final String ALGORITHM_ATTR = "Algorithm";
    /**
     * Same value as PASSWORD_TYPE_ATTR ("Type"), so the two are interchangeable in comparisons.
     */
    public static final String TYPE_ATTR = "Type";
    public static final String MIME_TYPE_ATTR = "MimeType";
    public static final String ENCODING_ATTR = "Encoding";

    /**
     * Qualified names built from the prefix constant, giving "wsse:PasswordText" and
     * "wsse:PasswordDigest". Unlike X509v3_KEY_IDENTIFIER, which is a full URI, they depend on the
     * prefix binding in the message.
     */
    public static final String PASSWORD_TEXT = WSSE_NAMESPACE_PREFIX + ":PasswordText";
    public static final String PASSWORD_DIGEST = WSSE_NAMESPACE_PREFIX + ":PasswordDigest";

    public static final String X509v3_KEY_IDENTIFIER = 
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
    /**
     * Built from the prefix constant, giving "wsse:Kerberosv5TGT" and "wsse:Kerberosv5ST", and
     * likewise "wsse:PKCS7" and "wsse:PKIPath" below.
     */
    public static final String KERBEROSv5TGT_KEY_IDENTIFIER = 
        WSSE_NAMESPACE_PREFIX + ":Kerberosv5TGT";
    public static final String KERBEROSv5ST_KEY_IDENTIFIER = 
        WSSE_NAMESPACE_PREFIX + ":Kerberosv5ST";
    public static final String PKCS7_KEY_IDENTIFIER = WSSE_NAMESPACE_PREFIX + ":PKCS7";
    public static final String PKIPATH_KEY_IDENTIFIER = WSSE_NAMESPACE_PREFIX + ":PKIPath";

    /**
     * Full URIs that differ only in the fragment after "#" ("Base64Binary" or "HexBinary").
     */
    public static final String BASE64_BINARY_ENCODING_TYPE =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
    public static final String HEX_BINARY_ENCODING_TYPE =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#HexBinary";

    // WS-Security Fault Codes
    public static final String FAULT_UNSUPPORTED_SECURITY_TOKEN =
        "wsse:UnsupportedSecurityToken";
    /**
     * The standard fault codes spell out "wsse:" literally instead of using WSSE_NAMESPACE_PREFIX,
     * so changing the prefix constant leaves them as they are. WSSFaultCode builds one constant
     * from each of these strings.
     */
    public static final String FAULT_UNSUPPORTED_ALGORITHM = 
        "wsse:UnsupportedAlgorithm";
    public static final String FAULT_INVALID_SECURITY = 
        "wsse:InvalidSecurity";
    public static final String FAULT_INVALID_SECURITY_TOKEN = 
        "wsse:InvalidSecurityToken";
    public static final String FAULT_FAILED_AUTHENTICATION = 
        "wsse:FailedAuthentication";
    public static final String FAULT_FAILED_CHECK = 
        "wsse:FailedCheck";
    public static final String FAULT_SECURITY_TOKEN_UNAVAILABLE = 
        "wsse:SecurityTokenUnavailable";    
    
    // Proprietary WS-Security Fault Codes
    public static final String FAULT_FAILED_ENCRYPTION = 
        "FailedEncryption";        
    /**
     * Unlike the standard codes above, the two proprietary codes carry no prefix.
     */
    public static final String FAULT_FAILED_DECRYPTION = 
        "FailedDecryption";  
    
    //Soap message constants

    public static final String BODY_URI_REF = "#body";
    /**
     * Each _ID is a bare id, and its _URI_REF is the same id preceded by "#", the form of a
     * same-document URI reference. For example, "#body" points at id "body", so each pair must be
     * changed together.
     */
    public static final String BODY_ID = "body";

    public static final String ENCRYPTED_ATTACHMENT_URI_REF =
        "#encrypted-attachment";
    public static final String ENCRYPTED_ATTACHMENT_ID = "encrypted-attachment";

    public static final String ENCRYPTED_DATA_URI_REF = "#enc";
    public static final String ENCRYPTED_ID = "enc";

    public static final String SIGNING_CERT_URI_REF = "#signingCert";
    public static final String SIGNING_CERT_ID = "signingCert";

    public static final String ENCRYPTION_CERT_URI_REF = "#encryptionCert";
    public static final String ENCRYPTION_CERT_ID = "encryptionCert";

    /**
     * Follows the same pattern as the pairs above: "#theCert" refers to id "theCert".
     */
    public static final String THE_CERT_URI_REF = "#theCert";
    public static final String THE_CERT_ID = "theCert";
    
    /**
     * The two transform URIs and the two type URIs below name the same two variants,
     * Attachment-Content-Only and Attachment-Complete. The transform URIs add a "-Transform"
     * suffix.
     */
    public static final String ATTACHMENT_CONTENT_ONLY_TRANSFORM =
        "http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0#Attachment-Content-Only-Transform";

    public static final String ATTACHMENT_COMPLETE_TRANSFORM =
        "http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0#Attachment-Complete-Transform";

    public static final String ATTACHMENT_CONTENT_ONLY_TYPE =
        "http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0#Attachment-Content-Only";

    public static final String ATTACHMENT_COMPLETE_TYPE =
        "http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0#Attachment-Complete";

    // Constants used to store instances of objects in contexts
    public static final String CI_MESSAGE = "ci.message";
    /**
     * Context keys. Code that stores an entry and code that fetches it must use the same constant,
     * because lookup is by this exact string.
     */
    public static final String CI_RESPONSE_MESSAGE = "ci.responseMessage";
    public static final String CI_CREATED_MESSAGES = "ci.createdMessages";
    public static final String CI_INLINE_MESSAGE = "ci.inlineMessage";
    public static final String CI_INLINE_RESPONSE_MESSAGE = "ci.inlineResponseMessage";
    
    // Constants used to store state within contexts
    public static final String CI_PACKAGED_MESSAGE_STATE = "ci.packagedState";
    /**
     * State keys use the same "ci." scheme as the object keys above. CI_PSE is stored under
     * "ci.pse".
     */
    public static final String CI_UNPACKAGED_MESSAGE_STATE = "ci.unpackagedState";
    public static final String CI_PSE = "ci.pse";    
}
