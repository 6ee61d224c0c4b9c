/*
 * Reads values from a parsed trust service status list DOM. The string constants hold element tag
 * names, the lookup methods return the first matching descendant element, and the value methods
 * trim its text and turn it into a string, integer or Calendar. Each failure is logged and raised
 * as a TslParseException, except in getOptionalElement, which returns null when nothing matches.
 */
package com.elronor.businessprotocols.oftp2.scx.tsl.xml;

import com.elronor.businessprotocols.oftp2.scx.tsl.TslParseException;
import com.elronor.xml.util.XMLUtil;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Util
{

	/**
	 * getElementsByTagName compares these against the element's full tag name, so an element
	 * written with a namespace prefix does not match these unprefixed names.
	 */
	static final String	ELEMENT_ROOT					= "TrustServiceStatusList";
	static final String	ELEMENT_SCHEME_INFORMATION		= "SchemeInformation";
	static final String	ELEMENT_VERSION_IDENTIFIER		= "TSLVersionIdentifier";
	static final String	ELEMENT_SEQUENCE_NUMBER			= "TSLSequenceNumber";
	static final String	ELEMENT_SCHEME_NAME				= "SchemeName";
	static final String	ELEMENT_NAME					= "Name";
	static final String	ELEMENT_ISSUE_TIME				= "ListIssueDateTime";
	static final String	ELEMENT_UPDATE_TIME				= "NextUpdate";
	static final String	ELEMENT_DATE_TIME				= "dateTime";
	static final String	ELEMENT_TRUST_SERVICE_PROVIDER_LIST	= "TrustServiceProviderList";
	static final String	ELEMENT_TRUST_SERVICE_PROVIDER	= "TrustServiceProvider";
	static final String	ELEMENT_TSP_INFORMATION			= "TSPInformation";
	static final String	ELEMENT_TSP_NAME				= "TSPName";
	static final String	ELEMENT_TSP_SERVICES	 		= "TSPServices";
	static final String	ELEMENT_TSP_SERVICE				= "TSPService";
	static final String	ELEMENT_SERVICE_INFORMATION		= "ServiceInformation";
	static final String	ELEMENT_SERVICE_TYPE_IDENTIFIER	= "ServiceTypeIdentifier";
	static final String	ELEMENT_SERVICE_NAME			= "ServiceName";
	static final String	ELEMENT_SERVICE_STATUS			= "ServiceStatus";
	static final String	ELEMENT_STATUS_STARTING_TIME	= "StatusStartingTime";
	static final String	ELEMENT_SERVICE_DIGITAL_IDENTITY	= "ServiceDigitalIdentity";
	static final String	ELEMENT_DIGITAL_ID				= "DigitalId";
	static final String ELEMENT_SIGNATURE				= "Signature";
	static final String	ELEMENT_KEY_INFO				= "KeyInfo";
	static final String	ELEMENT_X509_DATA				= "X509Data";
	static final String	ELEMENT_X509_CERTIFICATE		= "X509Certificate";

	private static final Logger logger = Logger.getLogger(Util.class);
	
	/**
	 * getElementsByTagName searches every descendant in document order, not only direct children,
	 * so the first match at any depth is returned.
	 */
	static Element getRequiredElement(Element parent, String name) throws TslParseException
	{
		NodeList list = parent.getElementsByTagName(name);
		if(null == list || list.getLength() == 0)
		{
			String msg = "Required element <" + name + "> not found";
			logger.error(msg);
			throw new TslParseException(msg);
		}
				
		return (Element) list.item(0);
	}

	/**
	 * Uses the same descendant search as getRequiredElement, but a missing element gives null
	 * instead of an exception, so callers must check for null.
	 */
	static Element getOptionalElement(Element parent, String name) throws TslParseException
	{
		NodeList list = parent.getElementsByTagName(name);
		if(null == list || list.getLength() == 0)
		{
			return null;
		}
		
		return (Element) list.item(0);
	}

	/**
	 * getTextContent joins the text of all descendants, so text inside child elements counts too;
	 * text that is empty or only whitespace after trimming fails.
	 */
	static String getText(Element element)	throws TslParseException
	{
		String text = element.getTextContent();
		if(null != text)
			text = text.trim();
		if(StringUtils.isBlank(text))
		{
			String msg = "Element <" + element.getNodeName() + "> does not contain any text";
			logger.error(msg);
			throw new TslParseException(msg);
		}
		
		return text;
	}
	
	static String getName(Element element) throws TslParseException
	{
		// Matches only elements tagged exactly Name, not TSPName or SchemeName, at any depth below
		// element; only the first match is read.
		NodeList names = element.getElementsByTagName(ELEMENT_NAME);
		if(names.getLength() == 0)
		{
			String msg = "<" + element.getNodeName() + "> element does not contain any <" + ELEMENT_NAME + "> elements";
			logger.error(msg);
			throw new TslParseException(msg);
		}
		
		return getText((Element)names.item(0));
	}
	
	/**
	 * getText has already trimmed the text, so " 42 " gives 42, while "4.2" or "3000000000"
	 * (beyond int range) raise NumberFormatException, which is rethrown as the cause.
	 */
	static int getInteger(Element element) throws TslParseException
	{
		String text = getText(element);
		
		try
		{
			return Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			String msg = "Element <" + element.getNodeName() + "> does not contain valid integer value: " + text;
			logger.error(msg, e);
			throw new TslParseException(msg, e);
		}
	}
	
	/**
	 * A null result from XMLUtil.parseDateTime counts as unparseable text.
	 */
	static Calendar	getDateTime(Element element) throws TslParseException
	{
		String text = getText(element);
		
		Calendar cal = XMLUtil.parseDateTime(text);
		if(null == cal) 
		{
			String msg = "Element <" + element.getNodeName() + "> does not contain valid date and time: " + text;
			logger.error(msg);
			throw new TslParseException(msg);
		}
		
		return cal;
	}
}
