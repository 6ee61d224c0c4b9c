/*
 * Holds the names, namespace URIs and fixed values that the ebXML element classes and message code
 * share, so each literal is defined once. The element classes build their qualified names from the
 * local names here combined with EBXML_NAMESPACE. AckRequested and Acknowledgment fall back to
 * SOAP_ACTOR_TOPARTY_MSH and EBXML_VERSION_2_0 when given an empty actor or version. Every member
 * is static final and is set when the class initializes, including SCHEMA_LOCATION_NAME and
 * XMLDSIG_NAMESPACE, which come from calls to SOAPName and Namespace.
 */
package com.elronor.webservices.protocols.ebxml;

import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.xml.util.Namespace;

/**
 * EBxml Protocol constants.
 */

public class EbxmlConstants
{
  /**
   * Collaboration property name for running with or without a cpa.
   */
  public static final String EBXML_REQUIRE_CPA = "ebxml.require.cpa";

  /**
   * Collaboration property name for controlling party id validation for
   * running with or without a cpa.
   */
  public static final String EBXML_STRICT_PARTYID_VALIDATION = "ebxml.strict.partyId.validation";

  /**
   * Collaboration property name for perfoming semantic message validation.
   */
  public static final String EBXML_CPA_VALIDATION = "ebxml.cpa.validation";
  
  /**
   * Collaboration property name for choosing strict semantic message validation.
   */
  public static final String EBXML_STRICT_CPA_VALIDATION = "ebxml.cpa.strict.validation";
  
  /**
   * Collaboration property name for specifying a class name for
   * performing semantic message validation.
   */
  public static final String EBXML_CPA_MESSAGE_VALIDATOR = "ebxml.cpa.messageValidator";

  /**
   * Collaboration property name for specifying a class name of a
   * semantics validator.
   */
  public static final String EBXML_MSG_SEMANTICS_VALIDATOR = "ebxml.msg.semanticsValidator";

  /**
   * Whether or not to include KeyInfo in signature.
   */
  public static final String EBXML_INCLUDE_KEY_INFO = "ebxml.include.KeyInfo";
  
  public static final String EBXML             = "ebXML";

  /**
   * Changing this prefix changes the qualified name of every element that AckRequested,
   * Acknowledgment, Description and Error create through EBXML_NAMESPACE.
   */
  public static final String EBXML_NAMESPACE_PREFIX = "eb";

  /**
   * The same URI appears twice inside EBXML_SCHEMA_LOCATION_URI, so all three must change
   * together.
   */
  public static final String EBXML_NAMESPACE_URI    = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";

  /**
   * A fixed identifier, not one made per message by MessageUtil.generateIDValue, so every user of
   * it gets the same value.
   */
  public static final String ENCRYPTED_MESSAGE_CONTENT_ID = "ebXML-Message-Header@ebXML-MSH.com";

  /**
   * Namespaces used in the ebXML protocol
   */
  public static final Namespace EBXML_NAMESPACE      = new Namespace(EBXML_NAMESPACE_PREFIX,
                                                                     EBXML_NAMESPACE_URI);

  /**
   * The xml prefix and its URI are reserved by the XML Namespaces rules and must not change; the
   * pair is needed for attributes such as xml:lang.
   */
  public static final Namespace XML_NAMESPACE        = new Namespace("xml",
                                                                     "http://www.w3.org/XML/1998/namespace");

  public static final Namespace XSI_NAMESPACE        = new Namespace("xsi",
                                                                     "http://www.w3.org/2001/XMLSchema-instance");

  public static final Namespace XLINK_NAMESPACE      = new Namespace("xlink",
                                                                     "http://www.w3.org/1999/xlink");

  public static final Namespace HL7_NAMESPACE      = new Namespace("hl7ebXML",
                                                                     "urn:hl7-org:transport/ebXML/DSTUv1.0");

  /**
   * Names the xsi:schemaLocation attribute but spells out the prefix and URI instead of reusing
   * XSI_NAMESPACE, so keep the two in step.
   */
  public static final SOAPName SCHEMA_LOCATION_NAME = SOAPName.create("schemaLocation",
                                                                      "xsi",
                                                                      "http://www.w3.org/2001/XMLSchema-instance");

  /**
   * A schemaLocation value is a whitespace-separated list of namespace and location pairs; this
   * one pairs the SOAP envelope namespace with an ebXML envelope schema.
   */
  public static final String SOAP_SCHEMA_LOCATION_URI  = "http://schemas.xmlsoap.org/soap/envelope/ http://www.oasis-open.org/committees/ebxml-msg/schema/envelope.xsd";

  /**
   * Here the header namespace is paired with itself, so the namespace URI also serves as the
   * schema location.
   */
  public static final String EBXML_SCHEMA_LOCATION_URI = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";

  public static final String PROTOCOL_XMLDSIG          = "http://www.w3.org/2000/09/xmldsig#";

  public static final String PROTOCOL_XMLENC           = "http://www.w3.org/2001/04/xmlenc#";

  /**
   * No separator is added because PROTOCOL_XMLDSIG already ends in #, giving the SHA-1 digest
   * identifier of XML Signature.
   */
  public static final String XMLDSIG_HASH_FUNCTION_SHA1 = PROTOCOL_XMLDSIG + "sha1";

  /**
   * Built the same way from PROTOCOL_XMLENC, naming triple-DES in CBC mode.
   */
  public static final String XMLENC_ENCALG_3DES_CBC     = PROTOCOL_XMLENC + "tripledes-cbc";
  /**
   * 168 matches the effective key bits of three-key triple DES and is kept beside its algorithm
   * identifier.
   */
  public static final int    XMLENC_ENCALG_3DES_CBC_MIN_STRENGTH = 168;

  /**
   * Unlike the other namespaces, this one is looked up from Namespace by URI instead of being
   * built from a prefix and URI here.
   */
  public static final Namespace XMLDSIG_NAMESPACE    = Namespace.get(PROTOCOL_XMLDSIG);

  public static final String XMLENC_ENUM_TYPE           = "encenum";

  /**
   * These elements belong to the XML Signature namespace, not EBXML_NAMESPACE.
   */
  public static final String SIGNATURE_ELEM             = "Signature";
  public static final String SIGNED_INFO_ELEM           = "SignedInfo";

  /**
   * Used in Manifest element
   */
  public static final String MSH_SERVICE_VALUE      = "urn:oasis:names:tc:ebxml-msg:service";

  /**
   * EBxml Version
   */
  public static final String EBXML_VERSION_2_0      = "2.0";

  /**
   * Keeps only nodes that neither are nor lie under an element whose SOAP-ENV:actor is the ebXML
   * nextMSH actor or the SOAP next actor, so headers aimed at the next hop can change without
   * altering a signature digest; the SOAP-ENV prefix must be bound wherever the expression is
   * evaluated.
   */
  public static final String XMLDSIG_XPATH_TRANSFORM = 
      "not(ancestor-or-self::node()[@SOAP-ENV:actor=\"urn:oasis:names:tc:ebxml-msg:actor:nextMSH\"] | " +
      "ancestor-or-self::node()[@SOAP-ENV:actor=\"http://schemas.xmlsoap.org/soap/actor/next\"])";
  
  public static final String US_ENGLISH = "en-US";

  /**
   * SOAP Mandated constants
   */
  public static final String SOAP_ACTOR_NEXT         = "http://schemas.xmlsoap.org/soap/actor/next";
  /**
   * setSOAPActor in AckRequested and Acknowledgment falls back to this value on a null or empty
   * actor.
   */
  public static final String SOAP_ACTOR_TOPARTY_MSH  = "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH" ;
  /**
   * SOAP writes mustUnderstand as 1 or 0, not as the TRUE and FALSE strings below.
   */
  public static final String SOAP_MUST_UNDERSTAND_TRUE  = "1";
  public static final String SOAP_MUST_UNDERSTAND_FALSE = "0";

  /**
   * Constants as defined by ebXml specification for boolean values
   */
  public static final String TRUE     = "true";
  public static final String FALSE    = "false";

  public static final String SIGNED   = "Signed";
  public static final String UNSIGNED = "Unsigned";
  public static final String NONE     = "None";

  /**
   * Constant for SOAP error valued used in the Error element
   */
  public static final String MSH_ERROR_CODE_CONTEXT         = "urn:oasis:names:tc:ebxml-msg:service:errors";

  // Severity values used in the Error element
  public static final String SEVERITY_WARNING          = "Warning";
  public static final String SEVERITY_ERROR            = "Error";

  // Status values used in the Error element
  public static final String STATUS_RESET              = "Reset";
  public static final String STATUS_CONTINUE           = "Continue";

  // Error codes as defined by ebXml specification
  public static final String ERROR_CODE_VALUE_NOT_RECOGNIZED     = "ValueNotRecognized";
  public static final String ERROR_CODE_NOT_SUPPORTED            = "NotSupported";
  public static final String ERROR_CODE_INCONSISTENT             = "Inconsistent";
  public static final String ERROR_CODE_OTHER_XML                = "OtherXml";
  public static final String ERROR_CODE_DELIVERY_FAILURE         = "DeliveryFailure";
  public static final String ERROR_CODE_TIME_TO_LIVE_EXPIRED     = "TimeToLiveExpired";
  public static final String ERROR_CODE_SECURITY_FAILURE         = "SecurityFailure";
  public static final String ERROR_CODE_MIME_PROBLEM             = "MimeProblem";
  public static final String ERROR_CODE_UNKNOWN                  = "Unknown";
  /**
   * Default text paired with ERROR_CODE_UNKNOWN.
   */
  public static final String UNKNOWN_DESCRIPTION                 = "Unknown Error";
  public static final String ERROR_CODE_SOAP_FAULT               = "Fault";

  /**
   * The values of the Service element
   */
  public static final String PING                    = "Ping";
  public static final String PONG                    = "Pong";
  public static final String STATUS_REQUEST          = "StatusRequest";
  public static final String STATUS_RESPONSE         = "StatusResponse";
  /**
   * Equal to ACKNOWLEDGMENT_ELEM, just as STATUS_REQUEST and STATUS_RESPONSE equal their element
   * constants, so comparing by value cannot tell which constant produced a string.
   */
  public static final String ACKNOWLEDGMENT          = "Acknowledgment";
  public static final String MESSAGE_ERROR           = "MessageError";
  public static final String ENCAPUSLATE_ENCRYPT     = "Encapsulate-Encrypted";

  // StatusResponse status values
  public static final String UNAUTHORIZED    = "UnAuthorized";
  public static final String NOT_RECOGNIZED  = "NotRecognized";
  public static final String RECEIVED        = "Received";
  public static final String PROCESSED       = "Processed";
  /**
   * Same string as ERROR_CODE_UNKNOWN.
   */
  public static final String UNKNOWN         = "Unknown";

  /**
   * ****************         ebXML protocol brand attributes          **************************
   */
  public static final String VERSION_ATTR         = "version";
  /**
   * VERSION_ATTR and HL7_VERSION_ATTRIB hold the same string.
   */
  public static final String ID_ATTR              = "id";
  public static final String TYPE_ATTR            = "type";
  public static final String HREF_ATTR            = "href";
  public static final String ROLE_ATTR            = "role";
  public static final String LOCATION_ATTR        = "location";
  public static final String HIGHEST_SEVERITY_ATTR= "highestSeverity";
  public static final String CODE_CONTEXT_ATTR    = "codeContext";
  public static final String ERROR_CODE_ATTR      = "errorCode";
  public static final String SEVERITY_ATTR        = "severity";
  public static final String LANG_ATTR            = "lang";
  public static final String SIGNED_ATTR          = "signed";
  public static final String STATUS_ATTR          = "status";
  public static final String MESSAGE_STATUS_ATTR  = "messageStatus";
  public static final String MUST_UNDERSTAND_ATTR = "mustUnderstand";
  public static final String ACTOR_ATTR           = "actor";

  /**
   * ****************         ebXML protocol brand elements          **************************
   */
  public static final String SOAP_HEADER_ELEM       = "Header";
  public static final String DUPLICATE_ELIMINATION_ELEM = "DuplicateElimination";
  public static final String SYNC_REPLY_ELEM        = "SyncReply";
  public static final String MESSAGE_ORDER_ELEM     = "MessageOrder";
  public static final String CPA_ID_ELEM            = "CPAId";
  public static final String CONVERSATION_ID_ELEM   = "ConversationId";
  public static final String ROLE_ELEM              = "Role";
  public static final String SERVICE_ELEM           = "Service";
  public static final String ACTION_ELEM            = "Action";
  public static final String STATUS_REQUEST_ELEM    = "StatusRequest";
  public static final String STATUS_RESPONSE_ELEM   = "StatusResponse";
  public static final String MESSAGE_DATA_ELEM      = "MessageData";
  public static final String MESSAGE_HEADER_ELEM    = "MessageHeader";
  public static final String MESSAGE_ID_ELEM        = "MessageId";
  public static final String REF_TO_MESSAGE_ID_ELEM = "RefToMessageId";
  public static final String TIME_STAMP_ELEM        = "Timestamp";
  public static final String TIME_TO_LIVE_ELEM      = "TimeToLive";
  /**
   * Acknowledgment names its element with this, as AckRequested, Description and Error do with
   * ACK_REQUESTED_ELEM, DESCRIPTION_ELEM and ERROR_ELEM.
   */
  public static final String ACKNOWLEDGMENT_ELEM    = "Acknowledgment";
  public static final String ERROR_ELEM             = "Error";
  public static final String ERROR_LIST_ELEM        = "ErrorList";
  public static final String FROM_ELEM              = "From";
  public static final String TO_ELEM                = "To";
  public static final String MANIFEST_ELEM          = "Manifest";
  public static final String PARTY_ID_ELEM          = "PartyId";
  public static final String REFERENCE_ELEM         = "Reference";
  public static final String DESCRIPTION_ELEM       = "Description";
  public static final String SCHEMA_ELEM            = "Schema";
  public static final String SEQUENCE_NUMBER_ELEM   = "SequenceNumber";
  public static final String ACK_REQUESTED_ELEM     = "AckRequested";
  /**
   * The HL7 payload element is followed by its style, encoding and version attribute names and the
   * values given for them, none of which are ebXML header names.
   */
  public static final String HL7_PAYLOAD_ELEM       = "Payload";
  public static final String HL7_STYLE_ATTRIB       = "style";
  public static final String HL7_STYLE_ATTRIB_VALUE = "HL7";
  public static final String HL7_ENCODING_ATTRIB       = "encoding";
  public static final String HL7_ENCODING_ATTRIB_VALUE_XML = "XML";
  public static final String HL7_ENCODING_ATTRIB_VALUE_DELIMITED= "Delimited";
  public static final String HL7_VERSION_ATTRIB     = "version";

}
