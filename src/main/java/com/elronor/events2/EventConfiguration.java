package com.elronor.events2;

import com.elronor.events2.router.EventRouterBuilder;
import com.elronor.events2.util.XmlUtil;
import com.elronor.events2.util.XmlUtilException;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Capture the configuration of the event router
 */
public class EventConfiguration
{
	// These strings represent the element & attribute names used in the event system XML file.
	static public final String ELEMENT_EVENT_SYSTEM = "EventSystem";
	// Application element
	static public final String ELEMENT_APPLICATION = "Application";
	/**
	 * Only the name attribute of this element is read, and it becomes the queue type.
	 */
	static public final String ELEMENT_QUEUETYPE = "QueueType";
	// Event router
	static public final String ELEMENT_EVENT_ROUTERS = "EventRouters";
	static public final String ELEMENT_EVENT_ROUTER = "EventRouter";
	static public final String ELEMENT_PARAMETERS = "Parameters";
	static public final String ELEMENT_EVENT_FILTERS = "EventFilters";
	static public final String ELEMENT_EVENT_FILTER = "EventFilter";
	static public final String ELEMENT_EVENT_FILTER_REF = "EventFilterRef";
	static public final String ELEMENT_METADATA_PROCESSORS = "MetadataProcessors";
	static public final String ELEMENT_METADATA_PROCESSOR_LIST = "MetadataProcessorList";
	static public final String ELEMENT_METADATA_PROCESSOR_LIST_REF = "MetadataProcessorListRef";
	static public final String ELEMENT_METADATA_PROCESSOR = "MetadataProcessor";
	static public final String ATTRIBUTE_ID = "id";
	static public final String ATTRIBUTE_REF = "ref";
	static public final String ATTRIBUTE_LEVEL = "level";
	static public final String ATTRIBUTE_TYPE = "type";
	static public final String ATTRIBUTE_ACTIVE = "active";
	static public final String ATTRIBUTE_NAME = "name";
	static public final String ATTRIBUTE_CLASS = "class";
	static public final String ATTRIBUTE_PRIORITY = "priority";

	// Application name, defaults to "Haboob"
	private String applicationName = null;
	
	/**
	 * Stays null when the document has no QueueType element or that element has no name attribute.
	 */
	private String queueType = null;
	
	/**
	 * Set only after all three parse steps finish. If building the routers throws, it stays false.
	 */
	private boolean isConfigLoaded = false;
	
	// Configuration object instance
	private static EventConfiguration instance = null;

	private static final Logger logger = Logger.getLogger("com.elronor.events2.EventConfiguration");

	/**
	 * Ctor is private, use getInstance().
	 */
	private EventConfiguration() {
	}
	
	/**
	 * Returns singleton instance of EventConfiguration
	 * 
	 * @return Instance of configuration
	 */
	public static EventConfiguration getInstance() {
		// Created on first call. After resetInstance, the next call returns a new instance with
		// nothing loaded.
		if (instance == null) {
			instance = new EventConfiguration();
		}
		return instance;
	}

	/**
	 * Resets the stored event system configuration
	 */
	public static void resetInstance() {
		if (instance != null) {
			// aboutToReset runs on the old instance before its reference is dropped.
			instance.aboutToReset();
			instance = null;
		}
	}

	/**
	 * Load the configuration file containing the event router(s).
	 */
	public void load(File configFile) 
		throws EventSystemException
	{
		try {
			// A parse failure is wrapped in EventConfigurationException, with the file in the
			// message.
			load(XmlUtil.getDocumentInstance(configFile));
		} catch (XmlUtilException e) {
			String msg = "Unable to load event configuration from file " + configFile;
			logger.error(msg, e);
			throw new EventConfigurationException(msg, e);
		}
	}

	public void load(String xmlString) 
	throws EventSystemException
	{
		try {
			load(XmlUtil.getDocumentInstance(xmlString));
		} catch (XmlUtilException e) {
			String msg = "Unable to load event configuration from string";
			logger.error(msg, e);
			throw new EventConfigurationException(msg, e);
		}
	}

	public void load(InputStream stream) 
	throws EventSystemException {
		try {
			load(XmlUtil.getDocumentInstance(stream));
		} catch (XmlUtilException e) {
			String msg = "Unable to parse XML document containing event system configuration";
			logger.error(msg, e);
			throw new EventConfigurationException(msg, e);
		}
	}
	
	public void load(Document document)
		throws EventSystemException
	{	
		// A second load on the same instance keeps the earlier application name and queue type
		// when the new document lacks those elements.
		parseDocument(document);
	}
	
	/**
	 * Returns application name
	 * 
	 * @return
	 */
	public String getApplicationName() {
		
		// "Haboob" is used when there is no Application element or when it has no name attribute.
		if (applicationName == null) {
			applicationName = "Haboob";
		}

		return applicationName;
	}

	public String getQueueType() {
		return queueType;
	}

	/**
	 * Checks for existence of configuration
	 * 
	 * @return True if the configuration is present
	 */
	public boolean isConfigLoaded() {
		return isConfigLoaded;
	}
	
	private void parseDocument(Document document) throws EventSystemException {
		parseApplicationInfo(document);
		parseQueueType(document);
		parseRouterDefinitions(document);
		isConfigLoaded = true;
	}

	private void parseApplicationInfo(Document document) {

		// Absolute path from the root; only the first match is used.
		String xpath = "/" + ELEMENT_EVENT_SYSTEM + "/" + ELEMENT_APPLICATION;

		Element element = (Element)document.selectSingleNode(xpath);
		
		if (element != null) {
			applicationName = element.attributeValue(ATTRIBUTE_NAME);
		}
	}

	private void parseQueueType(Document document) {

		String xpath = "/" + ELEMENT_EVENT_SYSTEM + "/" + ELEMENT_QUEUETYPE;

		Element element = (Element)document.selectSingleNode(xpath);
		
		if (element != null) {
			queueType = element.attributeValue(ATTRIBUTE_NAME);
		}
	}

	private void parseRouterDefinitions(Document document) 
		throws EventSystemException
	{
		// Extract the individual routers out of the document
		// Parse & add each event router
		new EventRouterBuilder(document).buildEventRouters();
	}
	
	/**
	 * Defines steps to take when resetting the configuration instance.  Currently just a method
	 * stub.
	 */
	private void aboutToReset() {
		
	}
}
