/*
 * Base for builders that read the event system XML held in one dom4j Document. Root-child lookups
 * use the absolute XPath "/EventSystem/<name>". The other helpers pass through to XmlUtil. Each
 * "required" variant turns a missing element or attribute into an EventConfigurationException, so
 * a subclass deals with only that one exception type.
 */
package com.elronor.events2;

import com.elronor.events2.util.XmlUtil;
import com.elronor.events2.util.XmlUtilException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Abstract class that contains behavior common to event configuration
 * builders
 */
public abstract class EventConfigurationBuilder {

	/**
	 * Set once in the constructor and never null afterwards, so helpers need no null check.
	 */
	private Document document;
	private static final Logger logger = Logger.getLogger("com.elronor.events2.EventConfigurationBuilder");

	public EventConfigurationBuilder(Document document) {

		if (document == null) {
			String error = "Tried to construct EventConfigurationBuilder with null document";
			logger.error(error);
			throw new IllegalArgumentException(error);
		}

		this.document = document;
	}

	protected Document getDocument() {
		return this.document;
	}
	
	/**
	 * For example, "EventRouters" selects "/EventSystem/EventRouters". This is null when the root
	 * has no such child.
	 */
	protected Element getRootElementChild(String elementName) {
		return (Element) getDocument().selectSingleNode("/" + 
				EventConfiguration.ELEMENT_EVENT_SYSTEM + "/" + elementName);
	}

	protected Element getRequiredRootElementChild(String elementName) 
		throws EventConfigurationException 
	{
		Element element = getRootElementChild(elementName);

		// A missing element is logged and then thrown, which stops parsing of the whole
		// configuration.
		if (element == null) {
			String error = "No " + elementName + " child element found in root element of document";
			logger.error(error);
			throw new EventConfigurationException(error);
		}

		return element;
	}
	protected Element getChild(Element parent, String elementName) {
		return XmlUtil.getChild(parent, elementName);
	}

	protected Element getRequiredChild(Element parent, String elementName)
		throws EventConfigurationException
	{
		// The XmlUtilException is kept as the cause so its details are not lost.
		try {
			return XmlUtil.getRequiredChild(parent, elementName);
		} catch (XmlUtilException e) {
			throw new EventConfigurationException(e);
		}
	}
	
	protected Element getFirstChild(Element parent)
	throws EventConfigurationException
{
	try {
		return XmlUtil.getFirstChild(parent);
	} catch (XmlUtilException e) {
		throw new EventConfigurationException(e);
	}
}
	
	protected String getAttribute(Element element, String attributeName) {
		return XmlUtil.getAttribute(element, attributeName);
	}
	
	protected String getRequiredAttribute(Element element, String attributeName) 
		throws EventConfigurationException 
	{
		try {
			return XmlUtil.getRequiredAttribute(element, attributeName);
		} catch (XmlUtilException e) {
			throw new EventConfigurationException(e);
		}		
	}
	
	protected boolean getBooleanAttribute(Element element, String attributeName, boolean defaultValue) {
		return XmlUtil.getBooleanAttribute(element, attributeName, defaultValue);
	}
	
	/**
	 * Static and public, unlike the other helpers, so it can be called without a builder instance.
	 */
	public static int getIntegerAttribute(Element element, String attributeName, int defaultValue)
	{
		return XmlUtil.getIntegerAttribute(element, attributeName, defaultValue);
	}

}
