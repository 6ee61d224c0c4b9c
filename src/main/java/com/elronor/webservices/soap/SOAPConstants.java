/*
 * Holds the shared strings, names and namespaces that the SOAP classes use to build and recognise
 * envelopes, headers, bodies and faults for both SOAP 1.1 and SOAP 1.2. Most members are plain
 * strings grouped by purpose: namespace URIs and prefixes, element and attribute local names,
 * boolean literals, fault codes and error messages. A few derived constants combine them. The
 * Namespace values pair a prefix with a URI, and the Name and SOAPName values are built from those
 * strings and namespaces when the class loads.
 */
package com.elronor.webservices.soap;

import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.xml.util.Namespace;

import javax.xml.soap.Name;

/**
 * Constants used in SOAP modules.
 */
public class SOAPConstants {

	/**
	 * The character set to use by default.
	 */
	public static final String CHARSET_UTF8 = "utf-8";

	/**
	 * The SOAP 1.1 actor URI that targets a header at the next node on the message path.
	 */
	public static final String SOAP_ACTOR_NEXT_URI = "http://schemas.xmlsoap.org/soap/actor/next";

	/**
	 * The "soap" prefix is bound to the 1.1 envelope namespace below and is baked into the
	 * FAULT_CODE_* strings, while "soapenv" is a separate default prefix.
	 */
	public static final String SOAP_NAMESPACE_PREFIX = "soap";
	public static final String SOAP_DEFAULT_NAMESPACE_PREFIX = "soapenv";
	public static final String SOAP_1_1_ENCODING_NAMESPACE_PREFIX = "soap-enc";

	public static final String SOAP_1_1_ENCODING_URI = "http://schemas.xmlsoap.org/soap/encoding/";

	public static final String SOAP_1_1_NAMESPACE_URI = "http://schemas.xmlsoap.org/soap/envelope/";

	public static final Namespace SOAP_1_1_ENV_NAMESPACE = Namespace.get(SOAP_NAMESPACE_PREFIX, SOAP_1_1_NAMESPACE_URI);
	public static final Namespace SOAP_1_1_ENC_NAMESPACE = Namespace.get(SOAP_1_1_ENCODING_NAMESPACE_PREFIX, SOAP_1_1_ENCODING_URI);

	public static final String SOAP_1_2_NAMESPACE_URI = "http://www.w3.org/2003/05/soap-envelope";
	public static final String SOAP_1_2_NAMESPACE_URI_2002 = "http://www.w3.org/2002/06/soap-envelope";
	public static final String SOAP_1_2_ROLE_NONE_URI = "http://www.w3.org/2003/05/soap-envelope/role/none";
	public static final String SOAP_1_2_ROLE_ULTIMATE_RECEIVER_URI = "http://www.w3.org/2003/05/soap-envelope/role/ultimateReceiver";
	public static final String SOAP_1_2_ROLE_NEXT_URI = "http://www.w3.org/2003/05/soap-envelope/role/next";
	public static final String SOAP_1_2_ENC_NAMESPACE_URI = "http://www.w3.org/2003/05/soap-encoding";
	public static final String SOAP_1_2_RPC_NAMESPACE_URI = "http://www.w3.org/2003/05/soap-rpc";

	/**
	 * This is the standard javax.xml.soap property key that controls whether an XML declaration is
	 * written before the envelope.
	 */
	public static final String WRITE_XML_DECLARATION = "javax.xml.soap.write-xml-declaration";

	public static final String SOAP_ENVELOPE_ELEM = "Envelope";
	/**
	 * The leading colon lets a prefix be prepended, so "soap" + this value gives "soap:Envelope".
	 */
	public static final String SOAP_ENVELOPE_ELEM_QUALIFIED = ":" + SOAP_ENVELOPE_ELEM;
	public static final String SOAP_HEADER_ELEM = "Header";
	public static final String SOAP_BODY_ELEM = "Body";
	public static final String SOAP_FAULT_ELEM = "Fault";
	/**
	 * SOAP 1.1 spells the fault detail element in lowercase and SOAP 1.2 capitalises it;
	 * SOAP_FAULT_DETAIL_ELEM carries the 1.2 spelling.
	 */
	public static final String SOAP_FAULT_DETAIL_ELEM_1_1 = "detail";
	public static final String SOAP_FAULT_DETAIL_ELEM_1_2 = "Detail";
	public static final String SOAP_FAULT_DETAIL_ELEM = "Detail";
	public static final String SOAP_FAULT_REASON_ELEM = "Reason";
	public static final String SOAP_FAULT_NODE_ELEM = "Node";
	public static final String SOAP_FAULT_TEXT_ELEM = "Text";
	public static final String SOAP_FAULT_CODE_ELEM = "Code";
	public static final String SOAP_FAULT_SUBCODE_ELEM = "Subcode";
	public static final String SOAP_FAULT_CODE_VALUE_ELEM = "Value";
	public static final String SOAP_FAULT_ROLE_ELEM = "Role";
	public static final String SOAP_SUPPORTED_ENVELOPE_ELEM = "SupportedEnvelope";
	public static final String SOAP_UPGRADE_ELEM = "Upgrade";

	public static final String SOAP_ENCODING_STYLE_ATTR = "encodingStyle";

	public static final boolean SOAP_MUST_UNDERSTAND_ONLY = false;
	public static final String SOAP_NOT_UNDERSTOOD = "NotUnderstood";
	public static final String SOAP_MUST_UNDERSTAND_ATTR = "mustUnderstand";

	/**
	 * These are the unqualified SOAP 1.1 fault child names, unlike the capitalised SOAP 1.2 fault
	 * elements above.
	 */
	public static final String SOAP_FAULT_ACTOR = "faultactor";
	public static final String SOAP_FAULT_STRING = "faultstring";
	public static final String SOAP_FAULT_CODE = "faultcode";
	public static final String SOAP_ACTOR = "actor";
	public static final String SOAP_ROLE = "role";
	public static final String SOAP_RELAY = "relay";
	
	public static final String SOAP_SUBCODE_ELEM = "Subcode";
	public static final String SOAP_SUBCODE_VALUE_ELEM = "Value";
	public static final String SOAP_CODE_ELEM = "Code";
	
	/**
	 * These are the literals written for boolean header attributes such as mustUnderstand: "1"/"0"
	 * for SOAP 1.1 and "true"/"false" for SOAP 1.2.
	 */
	public static final String SOAP_1_1_TRUE = "1";
	public static final String SOAP_1_1_FALSE = "0";
	public static final String SOAP_1_2_TRUE = "true";
	public static final String SOAP_1_2_FALSE = "false";
	
	public static final String NAMESPACE_DECL = "xmlns";
	public static final String XML_NAMESPACE_DECL = "xmlns:xml";
	public static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
	
	/**
	 * Both names are created from a local name alone, with no prefix or namespace URI passed.
	 */
	public static final Name RELAY_NAME = SOAPName.create(SOAP_RELAY);
	public static final Name MUST_UNDERSTAND_NAME = SOAPName.create(SOAP_MUST_UNDERSTAND_ATTR);
	
	/**
	 * These must stay above SCHEMA_LOCATION_NAME and XML_LANG_NAME, because static fields
	 * initialise in textual order and a later declaration would hand null to SOAPName.create.
	 */
	public static final Namespace XSI_NAMESPACE = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	public static final Namespace XSD_NAMESPACE = new Namespace("xsd", "http://www.w3.org/2001/XMLSchema");
	public static final Namespace XLINK_NAMESPACE = new Namespace("xlink", "http://www.w3.org/1999/xlink");
	public static final Namespace XML_NAMESPACE = new Namespace("xml", "http://www.w3.org/XML/1998/namespace");

	/**
	 * These fault code suffixes begin with a colon, so a caller supplies the envelope prefix; for
	 * example "soapenv" + ":Client" gives "soapenv:Client".
	 */
	public static final String FAULT_1_1_CODE_CLIENT = ":Client";
	public static final String FAULT_1_1_CODE_SERVER = ":Server";

	public static final String FAULT_1_2_CODE_SENDER = ":Sender";
	public static final String FAULT_1_2_CODE_RECEIVER = ":Receiver";
	public static final String FAULT_1_2_DATA_ENCODING_UNKNOWN = ":DataEncodingUnknown";

	/**
	 * Unlike the suffixes above, these values already carry the "soap" prefix, so
	 * FAULT_CODE_CLIENT is "soap:Client".
	 */
	public static final String FAULT_CODE_VERSION_MISMATCH = SOAP_NAMESPACE_PREFIX+":VersionMismatch";
	public static final String FAULT_CODE_MUST_UNDERSTAND = SOAP_NAMESPACE_PREFIX+":MustUnderstand";
	public static final String FAULT_CODE_CLIENT = SOAP_NAMESPACE_PREFIX+":Client";
	public static final String FAULT_CODE_SERVER = SOAP_NAMESPACE_PREFIX+":Server";
	public static final String FAULT_CODE_PROTOCOL = SOAP_NAMESPACE_PREFIX+":Protocol";
	/**
	 * These are exception messages for fault parts that exist only in SOAP 1.2.
	 */
	public static final String FAULT_CODE_ELEMENT_ERR = "Fault/Code not supported by this SOAP version, try SOAP 1.2 or later";
	public static final String FAULT_REASON_TEXT_ERR = "Fault/Reason/Text not supported by this SOAP version, try SOAP 1.2 or later";
	public static final String FAULT_NODE_ERR = "Fault/Node not supported by this SOAP version, try SOAP 1.2 or later";
	public static final String FAULT_ROLE_ERR = "Fault/Role not supported by this SOAP version, try SOAP 1.2 or later";

	/**
	 * These name the xsi:schemaLocation and xml:lang attributes, each built with its Namespace so
	 * the prefix and URI travel with the local name.
	 */
	public static final SOAPName SCHEMA_LOCATION_NAME = SOAPName.create("schemaLocation", XSI_NAMESPACE);
	public static final SOAPName XML_LANG_NAME = SOAPName.create("lang", XML_NAMESPACE);

	public static final String XML_LANG_QNAME = "xml:lang";
	public static final String XML_LANG_STRING = "lang";

	/**
	 * The four distinct codes 1 to 4 combine the SOAP version (1.1 or 1.2) with the content form
	 * (multipart related or text).
	 */
	public static final int SOAP1_1_MULTIPART_RELATED = 1;
	public static final int SOAP1_2_MULTIPART_RELATED = 2;
	public static final int SOAP1_1_TEXT = 3;
	public static final int SOAP1_2_TEXT = 4;
	
	/**
	 * The CDATA section opener is kept in both its uppercase and lowercase spellings.
	 */
	public static final String cdataUC = "<![CDATA[";
	public static final String cdataLC = "<![cdata[";

}
