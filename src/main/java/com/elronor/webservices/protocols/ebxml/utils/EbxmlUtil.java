/*
 * Static helpers that read and build ebXML message headers. They find the SOAP Header, the ebXML
 * MessageHeader and its children (From, To, Service, Action, MessageData and others) and return
 * either the elements or their text. There are two parallel families. The DOM methods take a
 * Document or Element, search by namespace, and throw SOAPException when a required element is
 * missing. The SAAJ methods take a SOAPHeader, SOAPBody or SOAPMessage, cast to SOAPElementImpl
 * for child lookup, and return null where the code checks for a missing parent. The checks
 * isMSHPing, isMSHPong and isEncapsulateHeader build on these lookups. The file also makes message
 * and conversation IDs, and builds XML Encryption and XML Signature templates whose references
 * cover the envelope and the attachments listed in the manifest.
 */
package com.elronor.webservices.protocols.ebxml.utils;

import com.dalrolia.util.StringUtil;
import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;
import com.elronor.webservices.protocols.ebxml.EbxmlConstants;
import com.elronor.webservices.soap.SOAPElementImpl;
import com.elronor.webservices.soap.SOAPMessageException;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.webservices.soap.util.UUID;
import com.elronor.xml.util.XMLUtil;
import com.elronor.xml.util.XMLUtilException;
import com.ibm.xml.dsig.Reference;
import com.ibm.xml.dsig.TemplateGenerator;
import com.ibm.xml.enc.StructureException;
import com.ibm.xml.enc.type.CipherData;
import com.ibm.xml.enc.type.CipherValue;
import com.ibm.xml.enc.type.EncryptedData;
import com.ibm.xml.enc.type.EncryptedKey;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.KeyInfo;
import com.ibm.xml.enc.type.KeyName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EbxmlUtil {
	/**
	 * Shared logger, used by the text getters that swallow exceptions (getConversationIdText and
	 * getRefToMessageIdText taking a SOAPMessage) to record the failure before they return null.
	 */
	static Logger cat = Logger.getLogger(EbxmlUtil.class.getName());
	
	/**
	 * Shared by all callers; getRandom is synchronized on the class, so calls that draw from this
	 * one instance are serialized.
	 */
	protected static final Random _random = new Random();
	/**
	 * Built once during class initialization, so the generator class property is read a single
	 * time; a later change to the property has no effect on generateMessageId until the class is
	 * loaded again.
	 */
	protected static final IdGenerator _idGenerator = createIdGenerator();

	/**
	 * Generate a unique message ID using the configured ID generator.
	 *
	 * @return A unique ID.
	 */
	public static String generateMessageId() {
		// Delegates to the generator fixed at class load; the ID format depends entirely on which
		// IdGenerator implementation createIdGenerator picked.
		return _idGenerator.generate();
	}

	/**
	 * Return a non-negative random number below Integer.MAX_VALUE.
	 * @return A random number.
	 */
	protected static synchronized long getRandom() {
		// nextInt(Integer.MAX_VALUE) already yields 0 to Integer.MAX_VALUE - 1, so Math.abs leaves
		// the value unchanged and the int is simply widened to long.
		return Math.abs(_random.nextInt(Integer.MAX_VALUE));
	}

	/**
	 * Returns instance of the configured ID generator.
	 * @return IdGenerator object.
	 */
	@SuppressWarnings("unchecked")
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="REC_CATCH_EXCEPTION", justification="Works as intended")
	public static IdGenerator createIdGenerator() {
		// Stays null unless a configured class is loaded and instantiated successfully; the null
		// check after the try block relies on this.
		IdGenerator idgen = null;
		String idg = null;
		try {
			// get Id Generator name from System properties.
			idg = SystemProperties.getValueAsString("ebxmlbp.msgid.generator");
			if (! StringUtil.isNullEmptyOrBlank(idg))
			{
				// asSubclass throws ClassCastException when the named class does not implement
				// IdGenerator; that exception is caught by the catch-all below like a missing
				// class.
				Class<? extends IdGenerator> cls = Class.forName(idg).asSubclass(IdGenerator.class);
				// newInstance needs an accessible no-argument constructor; an instantiation
				// failure also falls through to the default generator.
				idgen = (IdGenerator) cls.newInstance();
			}
		}
		catch(Exception e) {
			// Ignore exceptions and use default below.
		}
		// Reached with null for a blank property, an unknown class, a class of the wrong type or a
		// failed constructor; all four cases end up with a MessageIdGenerator.
		if (idgen == null) {
			// If nothing was set use default.
			idgen = new MessageIdGenerator();
		}
		return (idgen);
	}

    /**
     * Creates a new unique conversation ID.
     *  @return The newly generated unique ID.
     */
    public static String generateConversationId()
    {
        // Uses the UUID class from the SOAP util package, not java.util.UUID, so the text format
        // comes from that class's toString.
        return UUID.newUUID().toString();
    }


	//---------------------------------------------------------------------
	// Static DOM processing methods
	//---------------------------------------------------------------------

	/**
	 * Get the first child element.
	 * @param elem The parent element.
	 * @return the first child element or <code>null</code> if no element found.
	 */
	public static Element getFirstChildElement(Element elem) {
		// Returns null when the parent has no element children, for example when it holds only
		// text or comments; elem itself must be non-null or the loop throws on getFirstChild.
		Element child = null;
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text, comment and processing-instruction nodes are skipped, so leading whitespace
			// between tags does not hide the first real element.
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				child = (Element) n;
				break;
			}
		}
		return child;
	}

	/*----------------------------------------------------------------------------------------
	 * isMSHPing        - Determines if the message is an MSH 'Ping'
	 *---------------------------------------------------------------------------------------*/
	public static boolean isMSHPing(SOAPMessage msg) throws SOAPException {
		// Reads Service and Action through the SAAJ getters on the SOAP header, then applies the
		// same string test as the String overload.
		SOAPHeader header = getHeader(msg);
		String service = getServiceText(header);
		String action = getActionText(header);
		return isMSHPing(service, action);
	}

	public static boolean isMSHPing(Ebxml2Message msg) {
		// Reads the values from the already-parsed Ebxml2Message instead of the SOAP tree;
		// msg.getService() must be non-null.
		return isMSHPing(msg.getService().getService(), msg.getAction());
	}

	public static boolean isMSHPing(String service, String action) {
    	// Both values must match exactly and case-sensitively: the MSH service URI and the action
    	// "Ping". Either one being null gives false, so a message without Service or Action is
    	// simply not a Ping.
    	return ((service != null && service.equals("urn:oasis:names:tc:ebxml-msg:service"))
    		&& (action != null && action.equals("Ping")));
	}
	/*----------------------------------------------------------------------------------------
	 * isMSHPong        - Determines if the message is an MSH 'Pong'
	 *---------------------------------------------------------------------------------------*/
	public static boolean isMSHPong(SOAPMessage msg) throws SOAPException {
		// Same lookup as isMSHPing, differing only in the action string compared at the end.
		SOAPHeader header = getHeader(msg);
		String service = getServiceText(header);
		String action = getActionText(header);
		return isMSHPong(service, action);
	}

	public static boolean isMSHPong(Ebxml2Message msg) {
		return isMSHPong(msg.getService().getService(), msg.getAction());
	}

	public static boolean isMSHPong(String service, String action) {
    	// Matches the MSH service URI together with the action "Pong", case-sensitively; any other
    	// action on the MSH service, or a null, yields false.
    	return ((service != null && service.equals("urn:oasis:names:tc:ebxml-msg:service"))
    		&& (action != null && action.equals("Pong")));
	}

	/**
	 * Add the SOAPAction header to the message.
	 * @param msg the message to add.
	 */
	public static void addSoapActionHeader(SOAPMessage msg) {
		// A null message, or a message whose MimeHeaders is null, is left untouched with no
		// exception.
		MimeHeaders headers;
		if (msg != null) {
			headers = msg.getMimeHeaders();
			if (headers != null) {
				// The value carries literal double quotes, so the header reads "ebXML" with quotes
				// on the wire; setHeader replaces any SOAPAction value already present.
				headers.setHeader("SOAPAction", "\"ebXML\"");
			}
		}
	}

	/**
	 * Add the SOAPAction header to the message, using the supplied action.
	 * @param msg the message to add.
	 * @param action the action to use; if null or blank the default is used.
	 */
	public static void addSoapActionHeader(SOAPMessage msg, String action) {
		MimeHeaders headers;
		if (msg != null) {
			// A null, empty or blank action falls back to the quoted "ebXML" value; a non-blank
			// action is written exactly as given, with no quotes added.
			if (StringUtil.isNullEmptyOrBlank(action))
				addSoapActionHeader(msg);
			else {
				headers = msg.getMimeHeaders();
				if (headers != null) {
					headers.setHeader("SOAPAction", action);
				}
			}
		}
	}

	/**
	 * Gets the SOAP envelope element for the provided document
	 * @param document An ebXML DOM document
	 * @return The Element representing the SOAP envelope
	 * @throws SOAPException if unable to get the document element
	 */
	public static Element getSOAPEnvelope(Document document) throws SOAPException {
		// Returns the document element as is and does not check that it really is a SOAP Envelope;
		// a null document yields null instead of an exception.
		Element env = null;
		if (document != null) {
			try {
				env = document.getDocumentElement();
			}
			catch (Exception e) {
				throw new SOAPException("getSOAPEnvelope caught Exception", e);
			}
		}
		return env;
	}

	/**
	 * Gets The ebXML MessageHeader element from the SOAP part.
	 * @param document The DOM document.
	 * @return The Element representing the the ebXML MessageHeader
	 * @throws SOAPException if unable to find the MessageHeader
	 */
	public static Element getMessageHeader(Document document) throws SOAPException {
		// Null document gives null; a document whose header holds no MessageHeader also gives null
		// rather than an exception.
		Element msgHeader = null;
		if (document != null) {
			try {
				Element env = getSOAPEnvelope(document);
				// Any failure from the Element overload, including its own SOAPException for a
				// missing SOAP Header, is wrapped in a new SOAPException here.
				msgHeader = getMessageHeader(env);
			}
			catch(Exception e) {
				throw new SOAPException("getMessageHeader caught Exception", e);
			}
		}
		return msgHeader;
	}

	/**
	 * Gets the To PartyId from an ebXML message.
	 * @param document The DOM document.
	 * @return The value of the PartyId.
	 * @throws SOAPException if unable to find To PartyId
	 */
	public static String getToPartyId(Document document) throws SOAPException {
		// Null document, or no MessageHeader, gives null; a MessageHeader lacking To or To/PartyId
		// throws.
		String partyId = null;
		if (document != null) {
			try {
				Element envelope = document.getDocumentElement();
				Element msgHeader = getMessageHeader(envelope);
				if (msgHeader != null) {
					// The namespace is taken from the MessageHeader itself, so child lookups
					// follow whichever ebXML namespace the message actually uses.
					String uri = msgHeader.getNamespaceURI();
					// getElementsByTagNameNS searches all descendants, not just direct children;
					// item(0) is the first match in document order.
					NodeList toList = msgHeader.getElementsByTagNameNS(uri, "To");
					if (toList == null || toList.getLength() == 0)  {
						throw new SOAPException("ebXML message missing To element");
					}
					Element to = (Element) toList.item(0);
					NodeList pIdList = to.getElementsByTagNameNS(uri, "PartyId");
					if (pIdList == null || pIdList.getLength() == 0) {
						throw new SOAPException("ebXML message missing To PartyId element");
					}
					Element pId = (Element) pIdList.item(0);
					// Only the first PartyId is read, so a To element with several PartyIds
					// reports just the first one.
					partyId = XMLUtil.getChildCharacterData(pId);
				}
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getToPartyId caught Exception", e);
			}

		}
		return partyId;
	}

	/**
	 * Gets the To Role from an ebXML message.
	 * @param document The DOM document.
	 * @return The value of the Role.  null if not found.
	 * @throws SOAPException if unable to find the To element
	 */
	public static String getToRole(Document document) throws SOAPException {
		// Role is optional: a missing Role gives null, but a missing To element still throws,
		// because To is looked up first.
		String role = null;
		if (document != null) {
			try {
				Element envelope = document.getDocumentElement();
				Element msgHeader = getMessageHeader(envelope);
				if (msgHeader != null) {
					String uri = msgHeader.getNamespaceURI();
					NodeList toList = msgHeader.getElementsByTagNameNS(uri, "To");
					if (toList == null || toList.getLength() == 0)  {
						throw new SOAPException("ebXML message missing To element");
					}
					Element to = (Element) toList.item(0);
					// Role is searched anywhere below the first To element, using the
					// MessageHeader's namespace.
					NodeList roleList = to.getElementsByTagNameNS(uri, "Role");
					if (roleList != null && roleList.getLength() > 0) {
						Element rl = (Element) roleList.item(0);
						role = XMLUtil.getChildCharacterData(rl);
					}
				}
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getToRole caught Exception", e);
			}

		}
		return role;
	}

	/**
	 * Gets the Role associated with the PartyId from an ebXML message.
	 * @param document The DOM document.
	 * @param partyId the PartyId the find (the role is associated with it)
	 * @return The value of the Role.  null if not found.
	 * @throws SOAPException if unable to find a PartyId
	 */
	public static String getRole(Document document, String partyId) throws SOAPException {
		// Both arguments must be non-null; otherwise the method returns null without looking at
		// the document.
		String role = null;
		if (document != null && partyId != null) {
			try {
				// The To side is checked first. Example: To PartyId "A", From PartyId "B", partyId
				// "B" — the To comparison fails, so getFromPartyId is read and getFromRole
				// supplies the result. If neither side matches, the result is null.
				String pId = getToPartyId(document);
				if (pId != null && pId.equals(partyId)) {
					// getToPartyId throws when To or its PartyId is missing, so in that case the
					// From side is never consulted.
					role = getToRole(document);
				}
				else {
					pId = getFromPartyId(document);
					if (pId != null && pId.equals(partyId)) {
						role = getFromRole(document);
					}
				}
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getToRole caught Exception", e);
			}
		}
		return role;
	}

	/**
	 * Gets the From PartyId from an ebXML message.
	 * @param document The DOM document.
	 * @return The value of the PartyId
	 * @throws SOAPException if unable to find From PartyId
	 */
	public static String getFromPartyId(Document document) throws SOAPException {
		// Requires From and From/PartyId inside the MessageHeader; a null document or an absent
		// MessageHeader gives null.
		String partyId = null;
		if (document != null) {
			try {
				Element envelope = document.getDocumentElement();
				Element msgHeader = getMessageHeader(envelope);
				if (msgHeader != null) {
					String uri = msgHeader.getNamespaceURI();
					NodeList fromList = msgHeader.getElementsByTagNameNS(uri, "From");
					if (fromList == null || fromList.getLength() == 0)  {
						throw new SOAPException("ebXML message missing From element");
					}
					Element from = (Element) fromList.item(0);
					NodeList pIdList = from.getElementsByTagNameNS(uri, "PartyId");
					if (pIdList == null || pIdList.getLength() == 0) {
						throw new SOAPException("ebXML message missing From PartyId element");
					}
					Element pId = (Element) pIdList.item(0);
					partyId = XMLUtil.getChildCharacterData(pId);
				}
			}
			catch(Exception e) {
				throw new SOAPException("getFromPartyId caught Exception", e);
			}

		}
		return partyId;
	}

	/**
	 * Gets the From Role from an ebXML message.
	 * @param document The DOM document.
	 * @return The value of the Role.  null if not found.
	 * @throws SOAPException if unable to find the From element
	 */
	public static String getFromRole(Document document) throws SOAPException {
		// Mirrors getToRole for the From side: Role may be absent (null result), but From must
		// exist.
		String role = null;
		if (document != null) {
			try {
				Element envelope = document.getDocumentElement();
				Element msgHeader = getMessageHeader(envelope);
				if (msgHeader != null) {
					String uri = msgHeader.getNamespaceURI();
					NodeList fromList = msgHeader.getElementsByTagNameNS(uri, "From");
					if (fromList == null || fromList.getLength() == 0)  {
						throw new SOAPException("ebXML message missing From element");
					}
					Element from = (Element) fromList.item(0);
					NodeList roleList = from.getElementsByTagNameNS(uri, "Role");
					if (roleList != null && roleList.getLength() > 0) {
						Element rl = (Element) roleList.item(0);
						role = XMLUtil.getChildCharacterData(rl);
					}
				}
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getFromRole caught Exception", e);
			}
		}
		return role;
	}

	/**
	 * Gets the Service from an ebXML message.
	 * @param document The DOM document.
	 * @return The value of the service.
	 * @throws SOAPException if unable to find the Service
	 */
	public static String getService(Document document) throws SOAPException {
		// Service is required; its text content is returned without reading the type attribute
		// (see getServiceType for that).
		String service = null;
		if (document != null) {
			try {
				Element envelope = document.getDocumentElement();
				Element msgHeader = getMessageHeader(envelope);
				if (msgHeader != null) {
					String uri = msgHeader.getNamespaceURI();
					NodeList serList = msgHeader.getElementsByTagNameNS(uri, "Service");
					if (serList == null || serList.getLength() == 0)  {
						throw new SOAPException("ebXML message missing To Service element");
					}
					Element ser = (Element) serList.item(0);
					// getChildCharacterData supplies the text, so a Service whose value is split
					// across child nodes depends on that helper's joining rules.
					service = XMLUtil.getChildCharacterData(ser);
				}
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getService caught Exception", e);
			}
		}
		return service;
	}

	/**
	 * Gets the Action from an ebXML message.
	 * @param document The DOM document.
	 * @return The value of the action.
	 * @throws SOAPException if unable to find the Action
	 */
	public static String getAction(Document document) throws SOAPException {
		// Action is required; the first Action descendant of MessageHeader supplies the value, and
		// its absence throws SOAPException.
		String action = null;
		if (document != null) {
			try {
				Element envelope = document.getDocumentElement();
				Element msgHeader = getMessageHeader(envelope);
				if (msgHeader != null) {
					String uri = msgHeader.getNamespaceURI();
					NodeList actList = msgHeader.getElementsByTagNameNS(uri, "Action");
					if (actList == null || actList.getLength() == 0)  {
						throw new SOAPException("ebXML message missing To Action element");
					}
					Element ser = (Element) actList.item(0);
					action = XMLUtil.getChildCharacterData(ser);
				}
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getAction caught Exception", e);
			}
		}
		return action;
	}

	/**
	 * Gets the CPA from an ebXML message.
	 * @param document The DOM document.
	 * @return The value of the CPA.
	 * @throws SOAPException if unable to find the CPAId
	 */
	public static String getCPAId(Document document) throws SOAPException {
		// CPAId is required under the MessageHeader; a missing element throws, while a missing
		// MessageHeader gives null.
		String cpaId = null;
		if (document != null) {
			try {
				Element envelope = document.getDocumentElement();
				Element msgHeader = getMessageHeader(envelope);
				if (msgHeader != null) {
					String uri = msgHeader.getNamespaceURI();
					NodeList cpaIdList = msgHeader.getElementsByTagNameNS(uri, "CPAId");
					if (cpaIdList == null || cpaIdList.getLength() == 0)  {
						throw new SOAPException("ebXML message missing To CPAId element");
					}
					Element id = (Element) cpaIdList.item(0);
					cpaId = XMLUtil.getChildCharacterData(id);
				}
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getCPAId caught Exception", e);
			}

		}
		return cpaId;
	}

	/**
	 * Gets the Conversation from an ebXML message.
	 * @param document The DOM document.
	 * @return The value of the Conversation.
	 * @throws SOAPException if unable to find the ConversationId
	 */
	public static String getConversationId(Document document) throws SOAPException {
		// ConversationId is required and read from the first matching descendant of MessageHeader.
		String convId = null;
		if (document != null) {
			try {
				Element envelope = document.getDocumentElement();
				Element msgHeader = getMessageHeader(envelope);
				if (msgHeader != null) {
					String uri = msgHeader.getNamespaceURI();
					NodeList convIdList = msgHeader.getElementsByTagNameNS(uri, "ConversationId");
					if (convIdList == null || convIdList.getLength() == 0)  {
						throw new SOAPException("ebXML message missing To ConversationId element");
					}
					Element cid = (Element) convIdList.item(0);
					convId = XMLUtil.getChildCharacterData(cid);
				}
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getCPAId caught Exception", e);
			}

		}
		return convId;
	}

	/**
	 * Gets the MessageId from an ebXML message.
	 * @param document The DOM document.
	 * @return The value of the MessageId.
	 * @throws SOAPException if unable to find the MessageId
	 */
	public static String getMessageId(Document document) throws SOAPException {
		// MessageId lives under MessageData, not directly under MessageHeader, so the lookup goes
		// through getMessageData(Element), which itself throws when MessageData is absent.
		String messageId = null;
		if (document != null) {
			try {
				Element envelope = document.getDocumentElement();
				Element msgData = EbxmlUtil.getMessageData(envelope);
				if (msgData != null) {
					// The namespace comes from MessageData, so MessageId must share MessageData's
					// namespace to be found.
					String uri = msgData.getNamespaceURI();
					NodeList mIdList = msgData.getElementsByTagNameNS(uri, "MessageId");
					if (mIdList == null || mIdList.getLength() == 0)  {
						throw new SOAPException("ebXML message missing To MessageId element");
					}
					Element mId = (Element) mIdList.item(0);
					messageId = XMLUtil.getChildCharacterData(mId);
				}
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getMessageId caught Exception", e);
			}
		}
		return messageId;
	}

	/**
	 * Gets the RefToMessageId from an ebXML message.
	 * @param document The DOM document.
	 * @return The value of the ref to message id or null if not found
	 * @throws SOAPException if unable to find the MessageData
	 */
	public static String getRefToMessageId(Document document) throws SOAPException {
		// RefToMessageId is optional: an empty match list leaves the result null instead of
		// throwing, unlike getMessageId.
		String messageId = null;
		if (document != null) {
			try {
				Element envelope = document.getDocumentElement();
				Element msgData = EbxmlUtil.getMessageData(envelope);
				if (msgData != null) {
					String uri = msgData.getNamespaceURI();
					NodeList mIdList = msgData.getElementsByTagNameNS(uri, "RefToMessageId");
					if (mIdList != null && mIdList.getLength() > 0)  {
						Element mId = (Element) mIdList.item(0);
						messageId = XMLUtil.getChildCharacterData(mId);
					}
				}
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getRefToMessageId caught Exception", e);
			}

		}
		return messageId;
	}

	/**
	 * Gets the MessageHeader Version from an ebXML document.
	 * @param document The DOM document.
	 * @return The value of the version.
	 * @throws SOAPException if unable to find Version
	 */
	public static String getEbxmlVersion(Document document) throws SOAPException {
		String version = null;
		if (document != null) {
			try {
				Element envelope = document.getDocumentElement();
				// Takes the document element as the envelope and hands off to the Element
				// overload.
				version = getEbxmlVersion(envelope);
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getEbxmlVersion caught Exception", e);
			}
		}
		return version;
	}

	/**
	 * Gets the MessageHeader Version from an ebXML document.
	 * @param envelope The SOAP envelope element.
	 * @return The value of the version.
	 * @throws SOAPException if unable to find Version
	 */
	public static String getEbxmlVersion(Element envelope) throws SOAPException {
		// A null envelope or an absent MessageHeader gives null; a missing SOAP Header throws from
		// getMessageHeader(Element).
		String version = null;
		if (envelope != null) {
			try {
				Element msgHeader = getMessageHeader(envelope);
				if (msgHeader != null) {
					String uri = msgHeader.getNamespaceURI();
					// The version attribute is looked up with the MessageHeader's namespace URI,
					// so it must be namespace-qualified to be found; an unqualified version
					// attribute is not matched by this call.
					version = XMLUtil.getAttributeNSValue(msgHeader, uri, "version");
				}
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getEbxmlVersion caught Exception", e);
			}
		}
		return version;
	}

	/**
	 * Gets The ebXML MessageHeader element from the SOAP envelope.
	 * @param envelope The SOAP envelope element.
	 * @return The Element representing the the ebXML MessageHeader
	 * @throws SOAPException If the SOAP Header element is missing
	 */
	public static Element getMessageHeader(Element envelope) throws SOAPException {
		// Null envelope returns null; a present envelope with no SOAP Header throws; a header
		// without a MessageHeader returns null.
		Element msgHeader = null;
		if (envelope != null) {
			// The Header is matched only in the SOAP 1.1 envelope namespace, so a Header in any
			// other envelope namespace is reported as missing.
			NodeList list = envelope.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Header");
			if (list == null || list.getLength() == 0) {
				throw new SOAPException("SOAP message missing Header element");
			}
			Element header = (Element) list.item(0);
			if (header != null) {
				// Only local names are compared, in any namespace: the first child element is
				// taken if it is MessageHeader, otherwise its following siblings are scanned by
				// XMLUtil.iterateSiblingsForElement.
				Element element = XMLUtil.getFirstChildElement(header);
				if (element != null) {
					if ("MessageHeader".equals(element.getLocalName())) {
						msgHeader = element;
					}
					else {
						msgHeader = XMLUtil.iterateSiblingsForElement(element, "MessageHeader");
					}
				}
			}
		}
		return msgHeader;
	}

	public static SOAPElement getMessageHeader(SOAPHeader header) {
		// Casts to SOAPElementImpl to use its getChildElement, so the header must come from that
		// SAAJ implementation; the child must be named MessageHeader in
		// EbxmlConstants.EBXML_NAMESPACE.
		return ((SOAPElementImpl)header).getChildElement(
			SOAPName.create("MessageHeader", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static SOAPElement getMessageHeader(SOAPMessage message) throws SOAPException {
		// Walks message, SOAP part, envelope and header before delegating; any step that fails
		// throws SOAPException to the caller.
		SOAPPart sp = message.getSOAPPart();
		SOAPEnvelope envelope = sp.getEnvelope();
		SOAPHeader hdr = envelope.getHeader();
		return getMessageHeader(hdr);
	}

	public static SOAPElement getMessageData(SOAPHeader header) {
		// MessageData is a direct child of MessageHeader, so this needs a MessageHeader to exist
		// in the header.
		SOAPElement msgHeader = getMessageHeader(header);
		return ((SOAPElementImpl)msgHeader).getChildElement(
			SOAPName.create("MessageData", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static SOAPElement getErrorList(SOAPHeader header) {
		// ErrorList sits directly under the SOAP Header as a sibling of MessageHeader, not inside
		// it.
		return ((SOAPElementImpl)header).getChildElement(
			SOAPName.create("ErrorList", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static SOAPElement getErrorList(SOAPMessage message) throws SOAPException {
		SOAPPart sp = message.getSOAPPart();
		SOAPEnvelope envelope = sp.getEnvelope();
		SOAPHeader hdr = envelope.getHeader();
		return getErrorList(hdr);
	}

	public static SOAPHeader getHeader(SOAPMessage message) throws SOAPException {
		SOAPPart sp = message.getSOAPPart();
		SOAPEnvelope envelope = sp.getEnvelope();
		return envelope.getHeader();
	}

	public static SOAPBody getBody(SOAPMessage message) throws SOAPException {
		SOAPPart sp = message.getSOAPPart();
		SOAPEnvelope envelope = sp.getEnvelope();
		return envelope.getBody();
	}

	public static SOAPElement getManifest(SOAPBody body) {
		return ((SOAPElementImpl)body).getChildElement(
			SOAPName.create("Manifest", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static Iterator getManifestReferences(SOAPBody body) {
		// Defaults to an empty iterator, so callers can loop without a null check when the body
		// has no Manifest.
		Iterator it = MessageUtil.getEmptyIterator();
		SOAPElement manifest = getManifest(body);
		if (manifest != null) {
			it = manifest.getChildElements(
				SOAPName.create("Reference", EbxmlConstants.EBXML_NAMESPACE));
		}
		return it;
	}

	public static SOAPElement getStatusRequest(SOAPBody body) {
		return ((SOAPElementImpl)body).getChildElement(
			SOAPName.create("StatusRequest", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static SOAPElement getStatusResponse(SOAPBody body) {
		return ((SOAPElementImpl)body).getChildElement(
			SOAPName.create("StatusResponse", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static Iterator getReferenceSchemas(SOAPElement reference) {
		return reference.getChildElements(
			SOAPName.create("Schema", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static Iterator getReferenceDescriptions(SOAPElement reference) {
		return reference.getChildElements(
			SOAPName.create("Description", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static SOAPElement getReferenceHl7Payload(SOAPElement reference) {
		SOAPElement payload = null;
		Iterator it = reference.getChildElements(
			SOAPName.create("Payload", EbxmlConstants.HL7_NAMESPACE));
		// Only the first Payload child in the HL7 namespace is returned; null when there is none.
		if (it.hasNext()) {
			payload = (SOAPElement)it.next();
		}
		return payload;
	}

	public static Iterator getAttachmentHrefs(SOAPBody body) {
		// Wraps a freshly built list, so the iterator is not tied to the live SOAP tree.
		return getAttachmentHrefsList(body).iterator();
	}

	public static List getAttachmentHrefsList(SOAPBody body) {
		//used a List to keep them in the original order
		ArrayList<String> list = new ArrayList<String>();
		SOAPElement manifest = getManifest(body);
		if (manifest != null) {
			Iterator it = manifest.getChildElements(
				SOAPName.create("Reference", EbxmlConstants.EBXML_NAMESPACE));
			while (it.hasNext()) {
				SOAPElement ref = (SOAPElement)it.next();
				// The href attribute is read in the XLink namespace; Reference elements without it
				// are skipped, duplicates are kept, and the order of the manifest is preserved.
				// Example: References with hrefs "cid:a" and "cid:b" produce the list ["cid:a",
				// "cid:b"].
				String href = ref.getAttributeValue(
					SOAPName.create("href", EbxmlConstants.XLINK_NAMESPACE));
				if (href != null) {
					list.add(href);	
				}
			}
		}
		return list;
	}

	public static String getConversationIdText(SOAPHeader header) {
		// Returns null when ConversationId is absent; a missing MessageHeader is not checked here.
		SOAPElement convId = getConversationId(header);
		if (convId != null) {
			return convId.getValue();
		}
		return null;
	}

	public static String getConversationIdText(SOAPMessage msg) {
		// Any failure, including a malformed message, is logged and turned into a null result, so
		// callers cannot tell a missing ID from an error.
		String id = null;
    	try {
    		SOAPHeader header = getHeader(msg);
    		id = getConversationIdText(header);
    	}
    	catch(Exception e) {
    		cat.error("getConversationIdText caught Exception", e);
    	}
		return id;
	}

	public static SOAPElement getConversationId(SOAPHeader header) {
		SOAPElement msgHeader = getMessageHeader(header);
		// ConversationId is a direct child of MessageHeader in the ebXML namespace.
		return ((SOAPElementImpl)msgHeader).getChildElement(
			SOAPName.create("ConversationId", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static String getCPAIdText(SOAPHeader header) {
		// Null when CPAId is absent, otherwise the element's text value.
		SOAPElement cpaId = getCPAId(header);
		if (cpaId != null) {
			return cpaId.getValue();
		}
		return null;
	}

	public static SOAPElement getCPAId(SOAPHeader header) {
		SOAPElement msgHeader = getMessageHeader(header);
		return ((SOAPElementImpl)msgHeader).getChildElement(
			SOAPName.create("CPAId", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static String getServiceText(SOAPHeader header) {
		// Requires a Service child; unlike getActionText there is no null check before reading the
		// value.
		return getService(header).getValue();
	}

	public static String getServiceType(SOAPHeader header) {
		String type = null;
		SOAPElement service = getService(header);
		if (service != null) {
			// The type attribute is looked up in the ebXML namespace, so an attribute with no
			// namespace would not be matched.
			type = service.getAttributeValue(
				SOAPName.create("type", EbxmlConstants.EBXML_NAMESPACE));
		}
		return type;
	}

	/**
	 * Overload for a Service element already in hand; a null argument yields null.
	 */
	public static String getServiceType(SOAPElement service) {
		String type = null;
		if (service != null) {
			type = service.getAttributeValue(
				SOAPName.create("type", EbxmlConstants.EBXML_NAMESPACE));
		}
		return type;
	}

	public static SOAPElement getService(SOAPHeader header) {
		SOAPElement msgHeader = getMessageHeader(header);
		return ((SOAPElementImpl)msgHeader).getChildElement(
			SOAPName.create("Service", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static String getActionText(SOAPHeader header) {
		// Null when Action is absent; used by isMSHPing, isMSHPong and isEncapsulateHeader through
		// the header form.
		SOAPElement action = getAction(header);
		if (action != null) {
			return action.getValue();
		}
		return null;
	}

	public static String getActionText(SOAPMessage msg) throws SOAPException {
		// Resolves the SOAP header first; SOAPException from the envelope chain propagates.
		SOAPHeader header = getHeader(msg);
		return getActionText(header);
	}

	public static SOAPElement getAction(SOAPHeader header) {
		SOAPElement msgHeader = getMessageHeader(header);
		return ((SOAPElementImpl)msgHeader).getChildElement(
			SOAPName.create("Action", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static String getFromPartyIdText(SOAPHeader header) {
		// Requires From and its first PartyId to exist, because the value is read without a null
		// check.
		return getFromPartyId(header).getValue();
	}

	public static SOAPElement getFromPartyId(SOAPHeader header) {
		SOAPElement partyId = null;
		SOAPElement from = getFrom(header);
		if (from != null) {
			// Only the first PartyId is returned; use getFromPartyIds to see every one of them.
			partyId = ((SOAPElementImpl)from).getChildElement(
				SOAPName.create("PartyId", EbxmlConstants.EBXML_NAMESPACE));
		}
		return partyId;
	}

	public static Iterator getFromPartyIds(SOAPHeader header) {
		// Starts from an empty iterator so a message without From yields no elements instead of
		// null.
		Iterator it = Collections.EMPTY_LIST.iterator();
		SOAPElement from = getFrom(header);
		if (from != null) {
			it = from.getChildElements(
				SOAPName.create("PartyId", EbxmlConstants.EBXML_NAMESPACE));
		}
		return it;
	}

	/**
	 * Reads the ebXML-namespaced type attribute from the first From PartyId; null when either the
	 * element or the attribute is missing.
	 */
	public static String getFromPartyIdType(SOAPHeader header) {
		String type = null;
		SOAPElement partyId = getFromPartyId(header);
		if (partyId != null) {
			type = partyId.getAttributeValue(
				SOAPName.create("type", EbxmlConstants.EBXML_NAMESPACE));
		}
		return type;
	}

	public static String getFromRoleText(SOAPHeader header) {
		String fromRole = null;
		// Null when From or its Role is absent, otherwise the Role text.
		SOAPElement role = getFromRole(header);
		if (role != null) {
			fromRole = role.getValue();
		}
		return fromRole;
	}

	public static SOAPElement getFromRole(SOAPHeader header) {
		SOAPElement role = null;
		SOAPElement from = getFrom(header);
		if (from != null) {
			role = ((SOAPElementImpl)from).getChildElement(
				SOAPName.create("Role", EbxmlConstants.EBXML_NAMESPACE));
		}
		return role;
	}

	public static SOAPElement getFrom(SOAPHeader header) {
		SOAPElement msgHeader = getMessageHeader(header);
		// From is looked up as a direct child of MessageHeader.
		return ((SOAPElementImpl)msgHeader).getChildElement(
			SOAPName.create("From", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static SOAPElement getFrom(SOAPElement ack) {
		// Looks for From directly under the element passed in, not under a MessageHeader.
		return ((SOAPElementImpl)ack).getChildElement(
			SOAPName.create("From", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static SOAPElement getAckRefToMessageId(SOAPElement ack) {
		// Reads RefToMessageId directly under the element passed in, whereas
		// getRefToMessageId(SOAPHeader) goes through MessageData.
		return ((SOAPElementImpl)ack).getChildElement(
			SOAPName.create("RefToMessageId", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static SOAPElement getTo(SOAPHeader header) {
		SOAPElement msgHeader = getMessageHeader(header);
		// To is looked up as a direct child of MessageHeader.
		return ((SOAPElementImpl)msgHeader).getChildElement(
			SOAPName.create("To", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static String getToPartyIdText(SOAPHeader header) {
		// Requires To and its first PartyId; no null check is made before getValue.
		return getToPartyId(header).getValue();
	}

	public static SOAPElement getToPartyId(SOAPHeader header) {
		SOAPElement partyId = null;
		SOAPElement to = getTo(header);
		if (to != null) {
			// Only the first PartyId under To; getToPartyIds returns all of them.
			partyId = ((SOAPElementImpl)to).getChildElement(
				SOAPName.create("PartyId", EbxmlConstants.EBXML_NAMESPACE));
		}
		return partyId;
	}

	public static Iterator getToPartyIds(SOAPHeader header) {
		// An empty iterator when To is absent keeps callers free of null checks.
		Iterator it = Collections.EMPTY_LIST.iterator();
		SOAPElement to = getTo(header);
		if (to != null) {
			it = to.getChildElements(
				SOAPName.create("PartyId", EbxmlConstants.EBXML_NAMESPACE));
		}
		return it;
	}

	public static String getToPartyIdType(SOAPHeader header) {
		String type = null;
		// Type attribute of the first To PartyId, in the ebXML namespace; null when absent.
		SOAPElement partyId = getToPartyId(header);
		if (partyId != null) {
			type = partyId.getAttributeValue(
				SOAPName.create("type", EbxmlConstants.EBXML_NAMESPACE));
		}
		return type;
	}

	public static String getToRoleText(SOAPHeader header) {
		String toRole = null;
		// Null when To or its Role is missing.
		SOAPElement role = getToRole(header);
		if (role != null) {
			toRole = role.getValue();
		}
		return toRole;
	}

	public static SOAPElement getToRole(SOAPHeader header) {
		SOAPElement role = null;
		SOAPElement to = getTo(header);
		if (to != null) {
			role = ((SOAPElementImpl)to).getChildElement(
				SOAPName.create("Role", EbxmlConstants.EBXML_NAMESPACE));
		}
		return role;
	}

	public static SOAPElement getAckReqeusted(SOAPHeader header) {
		// AckRequested, Acknowledgment, MessageOrder and SyncReply are looked up as direct
		// children of the SOAP Header, beside MessageHeader rather than inside it.
		return ((SOAPElementImpl)header).getChildElement(
			SOAPName.create("AckRequested", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static SOAPElement getAcknowledgment(SOAPHeader header) {
		return ((SOAPElementImpl)header).getChildElement(
			SOAPName.create("Acknowledgment", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static SOAPElement getMessageOrder(SOAPHeader header) {
		return ((SOAPElementImpl)header).getChildElement(
			SOAPName.create("MessageOrder", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static SOAPElement getSyncReply(SOAPHeader header) {
		return ((SOAPElementImpl)header).getChildElement(
			SOAPName.create("SyncReply", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static SOAPElement getSignatureElement(SOAPHeader header) {
		// The Signature is a direct child of the SOAP Header in the XML Signature namespace; a
		// Signature nested deeper is not found by this overload.
		return ((SOAPElementImpl)header).getChildElement(
			SOAPName.create("Signature", EbxmlConstants.XMLDSIG_NAMESPACE));
	}

	public static Iterator getSignatureReferences(SOAPHeader header) {
		// Empty iterator when there is no Signature or no SignedInfo, so absence does not throw
		// here.
		Iterator refs = MessageUtil.getEmptyIterator();
		SOAPElement signature = getSignatureElement(header);
		if (signature != null) {
			SOAPElement si = ((SOAPElementImpl)signature).getChildElement(
				SOAPName.create("SignedInfo", EbxmlConstants.XMLDSIG_NAMESPACE));
			if (si != null) {
				refs = si.getChildElements(
					SOAPName.create("Reference", EbxmlConstants.XMLDSIG_NAMESPACE));
			}
		}
		return refs;
	}

	public static SOAPElement getDuplicateElimination(SOAPHeader header) {
		SOAPElement msgHeader = getMessageHeader(header);
		// DuplicateElimination is a child of MessageHeader; the returned element's presence, not
		// its content, carries the meaning for callers.
		return ((SOAPElementImpl)msgHeader).getChildElement(
			SOAPName.create("DuplicateElimination", EbxmlConstants.EBXML_NAMESPACE));
	}

	public static SOAPElement getMessageId(SOAPHeader header) {
		SOAPElement msgId = null;
		// MessageId is found under MessageData; null when either one is missing.
		SOAPElement msgData = getMessageData(header);
		if (msgData != null) {
			msgId = ((SOAPElementImpl)msgData).getChildElement(
				SOAPName.create("MessageId", EbxmlConstants.EBXML_NAMESPACE));
		}

		return msgId;
	}

	/**
	 * Checks by throwing and returns nothing; a normal return means MessageData exists.
	 */
	public static void hasMessageData(SOAPHeader header) throws SOAPException {
		SOAPElement msgData = getMessageData(header);
		if (msgData == null) {
			throw new SOAPException("ebXML MessageData element is missing");
		}
	}

	public static void hasMessageHeader(SOAPHeader header) throws SOAPException {
		SOAPElement msgHeader = getMessageHeader(header);
		if (msgHeader == null) {
			throw new SOAPException("ebXML MessageHeader element is missing");
		}
	}

	public static String getMessageIdText(SOAPHeader header) throws SOAPException {
		// Unlike most SAAJ text getters, a missing MessageId throws instead of returning null.
		SOAPElement msgId = getMessageId(header);
		if (msgId == null) {
			throw new SOAPException("ebXML MessageId element is missing");
		}
		return msgId.getValue();
	}

	public static String getMessageIdText(SOAPMessage msg) throws SOAPException {
		// Resolves the header from the message, then applies the same must-exist rule.
		SOAPHeader header = getHeader(msg);
		return getMessageIdText(header);
	}

	public static SOAPElement getRefToMessageId(SOAPHeader header) {
		SOAPElement msgId = null;
		SOAPElement msgData = getMessageData(header);
		if (msgData != null) {
			msgId = ((SOAPElementImpl)msgData).getChildElement(
				SOAPName.create("RefToMessageId", EbxmlConstants.EBXML_NAMESPACE));
		}
		// Null when MessageData or RefToMessageId is missing.
		return msgId;
	}

	public static String getRefToMessageIdText(SOAPHeader header) {
		String id = null;
		SOAPElement msgId = getRefToMessageId(header);
		if (msgId != null) {
			id = msgId.getValue();
		}
		return id;
	}

	public static String getRefToMessageIdText(SOAPMessage msg) {
		// Errors reading the message are logged and give null, the same result as an absent
		// RefToMessageId.
		String id = null;
    	try {
    		SOAPHeader header = getHeader(msg);
    		id = getRefToMessageIdText(header);
    	}
    	catch(Exception e) {
    		cat.error("getRefToMessageIdText caught Exception", e);
    	}
		return id;
	}

	public static SOAPElement getTimestamp(SOAPHeader header) {
		SOAPElement ts = null;
		SOAPElement msgData = getMessageData(header);
		if (msgData != null) {
			// Timestamp is a child of MessageData; the text is returned raw, with no date parsing.
			ts = ((SOAPElementImpl)msgData).getChildElement(
				SOAPName.create("Timestamp", EbxmlConstants.EBXML_NAMESPACE));
		}
		return ts;
	}

	public static String getTimestampText(SOAPHeader header) {
		String tstext = null;
		SOAPElement ts = getTimestamp(header);
		if (ts != null) {
			tstext = ts.getValue();
		}
		return tstext;
	}

	public static SOAPElement getTimeToLive(SOAPHeader header) {
		SOAPElement ttl = null;
		SOAPElement msgData = getMessageData(header);
		if (msgData != null) {
			// TimeToLive is a child of MessageData; its text is returned unparsed, and null means
			// no expiry value was given.
			ttl = ((SOAPElementImpl)msgData).getChildElement(
				SOAPName.create("TimeToLive", EbxmlConstants.EBXML_NAMESPACE));
		}
		return ttl;
	}

	public static String getTimeToLiveText(SOAPHeader header) {
		String ttltext = null;
		SOAPElement ttl = getTimeToLive(header);
		if (ttl != null) {
			ttltext = ttl.getValue();
		}
		return ttltext;
	}

	/**
	 * Get MessageData element
	 * @param  envelope SOAP envelope
	 * @return MessageData element
	 * @throws SOAPException if the SOAP Header or the MessageData element is missing
	 */
	public static Element getMessageData(Element envelope) throws SOAPException {
		// The envelope must be non-null here, because getElementsByTagNameNS is called on it with
		// no guard.
		Element msgData = null;
		// Repeats the MessageHeader search of getMessageHeader(Element) inline, with the same SOAP
		// 1.1 Header match and the same first-child or sibling scan.
		NodeList list = envelope.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Header");
		if (list == null || list.getLength() == 0) {
			throw new SOAPException("SOAP message missing Header element");
		}
		Element header = (Element) list.item(0);
		if (header != null) {
			Element element = XMLUtil.getFirstChildElement(header);
			if (element != null) {
				Element msgHeader;
				if ("MessageHeader".equals(element.getLocalName())) {
					msgHeader = element;
				}
				else {
					msgHeader = XMLUtil.iterateSiblingsForElement(element, "MessageHeader");
				}
				if (msgHeader != null) {
					String uri = msgHeader.getNamespaceURI();
					// The first MessageData descendant in the MessageHeader's namespace; a missing
					// one throws, while a missing MessageHeader yields null.
					NodeList mdList = msgHeader.getElementsByTagNameNS(uri, "MessageData");
					if (mdList == null || mdList.getLength() == 0)  {
						throw new SOAPException("ebXML message missing MessageData element");
					}
					msgData = (Element) mdList.item(0);
				}
			}
		}
		return msgData;
	}

	/**
	 * Get the XML Signature element from the SOAP header of the
	 * XML document.
	 * @param document The DOM document.
	 * @return The Element representing the Signature
	 * @throws SOAPException if unable to find the SOAP Header element
	 */
	public static Element getSignatureElement(Document document) throws SOAPException {
		Element signature = null;
		if (document != null) {
			try {
				Element envelope = document.getDocumentElement();
				NodeList list = envelope.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Header");
				if (list == null || list.getLength() == 0) {
					throw new SOAPException("SOAP message missing Header element");
				}
				Element header = (Element) list.item(0);
				if (header != null) {
					// Searches every descendant of the first Header, so a Signature nested inside
					// another header block is also matched.
					NodeList sigList = header.getElementsByTagNameNS(EbxmlConstants.XMLDSIG_NAMESPACE.getURI(), "Signature");
					if (sigList != null)  {
						// NodeList.item(0) on an empty list returns null, so a header without a
						// Signature gives null rather than an exception.
						signature = (Element) sigList.item(0);
					}
				}
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getSignatureElement caught Exception", e);
			}

		}
		return signature;
	}

	/**
	 * Get the SignedInfo's Reference elements from an XML Signature, from the
	 * XML document.
	 * @param document The DOM document.
	 * @return List of References
	 * @throws SOAPException if unable to find the element
	 */
	public static NodeList getSignatureReferences(Document document) throws SOAPException {
		NodeList refs = null;
		if (document != null) {
			try {
				Element signature = getSignatureElement(document);
				// Signature and SignedInfo are both required here; a SignedInfo with no Reference
				// children still returns an empty NodeList.
				if (signature == null) {
					throw new SOAPException("SOAP message missing Signature element");
				}
				NodeList list = signature.getElementsByTagNameNS(EbxmlConstants.XMLDSIG_NAMESPACE.getURI(), "SignedInfo");
				if (list == null || list.getLength() == 0)  {
					throw new SOAPException("SOAP message missing SignedInfo element");
				}
				Element si = (Element) list.item(0);
				// Collects all Reference descendants of the first SignedInfo in document order.
				refs = si.getElementsByTagNameNS(EbxmlConstants.XMLDSIG_NAMESPACE.getURI(), "Reference");
			}
			catch(SOAPException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPException("getSignatureElement caught Exception", e);
			}
		}
		return refs;
	}

	/**
	 * Check if an XML Signature element exists in the XML document.
	 * @param envelope The DOM document.
	 * @return true||false depending if element exists
	 */

	protected static boolean isSignatureElementPresent(Document envelope) {
		boolean exists = false;
		// Scans the entire document, not just the header, so a Signature anywhere counts as
		// present.
		NodeList list = envelope.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		if(list.getLength() > 0)
		{
			exists = true;
		}
		return exists;
	}

	public static EncryptedData buildEncryptedDataElement(CertificateId certId, String encAlgorithm) throws SecureSOAPMessageException, CertificateManagementException
	{
		// A certificate ID that has no managed certificate gives a SecureSOAPMessageException
		// naming the ID; lookup failures propagate as CertificateManagementException.
		ManagedX509Certificate managedCert = ManagedX509Certificate.getInstance(certId);
		if (managedCert == null)
		{
			throw new SecureSOAPMessageException("ManagedX509Certificate does not exist for CertificateId: " + certId.toString());
		}

		return buildEncryptedDataElement(managedCert.getCertificate(), encAlgorithm);
	}

	public static EncryptedData buildEncryptedDataElement(X509Certificate cert, String encAlgorithm) throws SecureSOAPMessageException
	{
		// A null algorithm selects the Triple-DES CBC URI; any other string is used as given, with
		// no validation.
		if(encAlgorithm == null)
			encAlgorithm = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";

		try
		{
			EncryptedData encData = new EncryptedData();
			// The Element type URI marks the encrypted content as a whole XML element, not just
			// its children.
			encData.setType("http://www.w3.org/2001/04/xmlenc#Element");
			// A fresh ID value per call, so each template gets its own Id attribute.
			encData.setId(MessageUtil.generateIDValue());

			EncryptionMethod encMethod = new EncryptionMethod();
			encMethod.setAlgorithm(encAlgorithm);
			encData.setEncryptionMethod(encMethod);

			KeyInfo keyInfo = new KeyInfo();
			KeyInfo encKeyInfo = new KeyInfo();
			KeyName keyName = new KeyName();
			EncryptedKey encKey = new EncryptedKey ();
			EncryptionMethod encKeyMeth = new EncryptionMethod();
			CipherData encKeyCiph = new CipherData();
			CipherData encDataCiph = new CipherData();

			// Both CipherValue objects are created empty; no ciphertext is computed in this
			// method, only the structure that will hold it.
			encKeyCiph.setCipherValue(new CipherValue());
			encDataCiph.setCipherValue(new CipherValue());

			// The EncryptedKey uses RSA PKCS#1 v1.5 key transport.
			encKeyMeth.setAlgorithm("http://www.w3.org/2001/04/xmlenc#rsa-1_5");

			// The recipient key is named by the certificate's subject DN string; a null
			// certificate fails here and is wrapped by the catch below.
			keyName.setName(cert.getSubjectDN().toString());
			encKeyInfo.addKeyName(keyName);

			encKey.setEncryptionMethod(encKeyMeth);
			encKey.setKeyInfo(encKeyInfo);
			encKey.setCipherData(encKeyCiph);
			// The EncryptedKey is nested inside the KeyInfo of the EncryptedData, not placed as a
			// separate top-level element.
			keyInfo.addEncryptedKey(encKey);

			encData.setCipherData(encDataCiph);
			encData.setKeyInfo(keyInfo);

			return encData;
		}
		catch(Exception e)
		{
			throw new SecureSOAPMessageException("buildEncryptedDataElement caught Exception", e);
		}
	}

	public static boolean isEncapsulateHeader(Document document) throws SOAPMessageException {
		boolean isEncapsulate = false;
		if (document != null) {
			try {
				Element envelope = document.getDocumentElement();
				Element msgHeader = getMessageHeader(envelope);
				if (msgHeader != null) {
					String uri = msgHeader.getNamespaceURI();
					// Only the Action is examined in this DOM overload; Service is not compared,
					// so the Action alone decides the result.
					NodeList nl = msgHeader.getElementsByTagNameNS(uri, "Action");
					if (nl.getLength() == 0) {
						throw new SOAPMessageException("ebXML message missing Action element");
					}
					Element action = (Element) nl.item(0);
					String actionTxt = XMLUtil.getChildCharacterData(action);
					// Case-insensitive match. Example: "encapsulate-encrypted" and
					// "Encapsulate-Encrypted" both give true.
					if (actionTxt != null && actionTxt.equalsIgnoreCase("Encapsulate-Encrypted")) {
						isEncapsulate = true;
					}
				}
			}
			catch(SOAPMessageException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPMessageException("isEncapsulateHeader caught Exception", e);
			}
		}
		return (isEncapsulate);
	}

	public static boolean isEncapsulateHeader(SOAPMessage message) throws SOAPMessageException {
		boolean isEncapsulate = false;
		if (message != null) {
			try {
				SOAPHeader header = message.getSOAPPart().getEnvelope().getHeader();
				// Service and Action must both be present and non-empty, or SOAPMessageException
				// is thrown.
				String service = getServiceText(header);
				if (service == null || service.length() == 0) {
					throw new SOAPMessageException("ebXML 2.0 message missing Service element");
				}
				String action = getActionText(header);
				if (action == null || action.length() == 0) {
					throw new SOAPMessageException("ebXML 2.0 message missing Action element");
				}
				// Requires an exact match on the MSH service URI and a case-insensitive match on
				// the action. Example: MSH service with "ENCAPSULATE-ENCRYPTED" gives true; the
				// same action under another service gives false.
				if (service.equals("urn:oasis:names:tc:ebxml-msg:service")
					&& action.equalsIgnoreCase("Encapsulate-Encrypted")) {
					isEncapsulate = true;
				}
			}
			catch(SOAPMessageException e) {
				throw e;
			}
			catch(Exception e) {
				throw new SOAPMessageException("isEncapsulateHeader caught Exception", e);
			}

		}
		return (isEncapsulate);
	}

	public static Element buildEncryptedDataElement(X509Certificate cert, Document parent, String encAlgorithm) throws SecureSOAPMessageException
	{
		try
		{
			// Builds the template, then turns it into a DOM Element created in the parent
			// document; SecureSOAPMessageException from the template step propagates unchanged.
			return buildEncryptedDataElement(cert, encAlgorithm).createElement(parent, true);
		}
		catch (StructureException e)
		{
			throw new SecureSOAPMessageException("buildEncryptedDataElement caught Exception", e);
		}
	}

	public static void buildSignatureElement(X509Certificate cert, SOAPPart soapPart, SOAPMessage soapMsg) throws SOAPException, XMLUtilException {
		// A Signature already anywhere in the part makes this a no-op, so repeated calls do not
		// add a second Signature.
		if(isSignatureElementPresent(soapPart))
		{
			return;
		}

		// RSA-SHA1 is the default and stays in effect for a null certificate or a key algorithm
		// that contains neither "rsa" nor "dsa".
		String sigMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		if (cert != null) {
			// The key algorithm is lowercased before matching. Example: "RSA" becomes "rsa" and
			// selects rsa-sha1; "DSA" selects dsa-sha1.
			String alg = cert.getPublicKey().getAlgorithm();
			alg = alg.toLowerCase();
			if (alg.indexOf("rsa") != -1) {
				sigMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			}
			else if (alg.indexOf("dsa") != -1) {
				sigMethod = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
			}

		}
		// IBM xml sec API - initalized with signature generation methods and algorithms - addReference - resolves url to get values, resolves add transforms, info into the sign.
		TemplateGenerator siggen = new TemplateGenerator(soapPart, "http://www.w3.org/2000/09/xmldsig#sha1", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", sigMethod);
		// The generated signature elements use the "ds" prefix.
		siggen.setPrefix("ds");
		// Build the XPath transform using the root element's namespace prefix
		String headerXPath = getSecurityXPathTransform(XMLUtil.getRootElementNamespacePrefix(soapPart));
		// Fall back to the default SOAP-ENV transform
		if (headerXPath == null)
		{
			headerXPath = "not(ancestor-or-self::node()[@SOAP-ENV:actor=\"urn:oasis:names:tc:ebxml-msg:actor:nextMSH\"] | ancestor-or-self::node()[@SOAP-ENV:actor=\"http://schemas.xmlsoap.org/soap/actor/next\"])";
		}

		// An empty URI references the whole document holding the signature.
		Reference headerRef = siggen.createReference("");
		// The enveloped-signature transform drops the Signature element itself from what is
		// digested.
		headerRef.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
		// The XPath filter leaves out every node at or under an element whose actor attribute
		// names the next MSH or the next SOAP node.
		headerRef.addXPathTransform(headerXPath);
		// Inclusive canonicalization runs after the filters, so the digest is taken over the
		// canonical form of what remains.
		headerRef.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		siggen.addReference(headerRef);
		// Attachment hrefs come from soapMsg's body, while the signature is placed in soapPart's
		// header.
		SOAPPart sp = soapMsg.getSOAPPart();
		SOAPEnvelope env = sp.getEnvelope();
		SOAPBody body = env.getBody();
		List references = getAttachmentHrefsList(body);
		for (Iterator attachments = soapMsg.getAttachments(); attachments.hasNext(); ) {
			AttachmentPart part = (AttachmentPart) attachments.next();
		    // Angle brackets are stripped and "cid:" is prefixed to match the manifest href form.
		    // Example: "<part1@host>" becomes "cid:part1@host". Only attachments listed in the
		    // manifest get a Reference.
		    String cid = MessageUtil.removeBracketsFromContentId(part.getContentId());
		    cid = "cid:" + cid;
		    if (references.contains(cid)) {
		    	Reference attachment = siggen.createReference(cid);
		    	siggen.addReference(attachment);
			}
		}
		Element signature = siggen.getSignatureElement();
		SOAPEnvelope envelope = soapPart.getEnvelope();
		SOAPHeader header = envelope.getHeader();
		// When the envelope has no header, the signature is built but never attached.
		if(header != null) {
			header.addChildElement((SOAPElement)signature);
		}
	}


	protected static String getSecurityXPathTransform(String prefix) {
		String xpath;
		// A null prefix or "SOAP-ENV" returns the fixed expression; any other prefix has the
		// expression rebuilt with that prefix.
		if(prefix == null || prefix.equals("SOAP-ENV")) {
			xpath = "not(ancestor-or-self::node()[@SOAP-ENV:actor=\"urn:oasis:names:tc:ebxml-msg:actor:nextMSH\"] | ancestor-or-self::node()[@SOAP-ENV:actor=\"http://schemas.xmlsoap.org/soap/actor/next\"])";
		}
		else {
			xpath = updateSecurityXPathWithPrefix(prefix);
		}
		return xpath;
	}

	protected static String updateSecurityXPathWithPrefix(String prefix) {
		StringBuffer newXPath = new StringBuffer();
		newXPath.append("not(ancestor-or-self::node()[@");
		newXPath.append(prefix);
		newXPath.append(":actor=\"");
		newXPath.append("urn:oasis:names:tc:ebxml-msg:actor:nextMSH");
		newXPath.append("\"] | ancestor-or-self::node()[@");
		newXPath.append(prefix);
		newXPath.append(":actor=\"");
		newXPath.append("http://schemas.xmlsoap.org/soap/actor/next");
		newXPath.append("\"])");
		return (newXPath.toString());
	}

}
