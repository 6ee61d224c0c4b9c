package com.elronor.tradingengine.transport.jms;

import com.elronor.xml.tree.AbstractDocument;
import com.elronor.xml.tree.AbstractDocumentException;
import com.elronor.xml.tree.InvalidDocumentException;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * A convenience class for getting values out of the OracleAQ Configuration file
 */
public class OracleAQConfiguration extends AbstractDocument {

   /**
    * A logger
    */
   private static Logger logger =
      Logger.getLogger(OracleAQConfiguration.class.getName());

   /**
    * The Document Root's Element name
    */
   private static final String ROOT_ELEMENT = "OracleAQConfiguration";

   /**
    * The OracleAQ Url element
    */
   private static final String URL_ELEMENT = "Url";

   /**
    * The Xpath to the Oracle AQ Url
    */
   private static final String URL_XPATH = '/' + ROOT_ELEMENT + '/' + URL_ELEMENT;

   /**
    * The name of the Property element that appears any number of times
    */
   private static final String PROPERTY_ELEMENT = "Property";

   /**
    * Xpath to the OracleAQ Property element
    */
   private static final String PROPERTY_XPATH = '/' + ROOT_ELEMENT + '/' + PROPERTY_ELEMENT;

   /**
    * The name of the name attribute of the property element
    */
   private static final String NAME_ATTRIBUTE = "name";

   /**
    * The OracleAQ URL
    */
   private String url;

   /**
    * The java.util.Properties found in the Oracle AQ Property element
    */
   private Properties properties;

   /**
    * Creates a new instance of OracleAQConfiguration
    * @param doc the Oracle AQ Configuration
    * @throws AbstractDocumentException if there is a problem with the document
    */
   public OracleAQConfiguration(File doc) throws AbstractDocumentException {
      // The superclass loads the document, which must happen first: loadUrl and loadProperties
      // query it through getDocument().
      super(doc);
      logger.debug("Loading: " + doc);
      // Construction fails if Url is missing or repeated. Properties are optional.
      loadUrl();
      loadProperties();
   }

   /**
    * Gets the OracleAQ Url
    * @return the url
    */
   public String getUrl() {
      return url;
   }

   /**
    * Gets the Properties
    * @return the properties
    */
   public Properties getProperties() {
      return properties;
   }

   /**
    * Loads the single Url element
    * @throws AbstractDocumentException if there is not exactly one
    * Url element.
    */
   private void loadUrl() throws AbstractDocumentException {
      // Guarantees exactly one match, so the selectSingleNode result below is never null.
      validateSingleInstance(URL_XPATH);
      XPath xpathSelector = DocumentHelper.createXPath(URL_XPATH);
      Node node = xpathSelector.selectSingleNode(getDocument());
      // dom4j returns the element's text content, including the text of any child nodes.
      url = node.getStringValue();
      logger.debug("Url: " + url);
   }

   /**
    * Loads the properties into a java.util.Properties.  The properties are
    * any number of Property elements.  The Name attribute maps to the
    * Properties name and the Property element value maps to the Properties value
    * @throws AbstractDocumentException if a property cant be added to the
    * Properties.
    */
   private void loadProperties() throws AbstractDocumentException {
      XPath xpathSelector = DocumentHelper.createXPath(PROPERTY_XPATH);
      // With no Property elements this is an empty list, and the result is an empty Properties,
      // not an error.
      List elements = xpathSelector.selectNodes(getDocument());
      properties = new Properties();
      for (Iterator i = elements.iterator(); i.hasNext();) {
         Node node = (Node) i.next();
         String name = node.valueOf("@" + NAME_ATTRIBUTE);
         String value = node.getStringValue();
         logger.debug("Name: " + name + " Value: " + value);
         // When a name appears more than once, the later element's value replaces the earlier one.
         properties.setProperty(name, value);
      }
   }

   /**
    * Validates that the given XPath selects at least one element and
    * no more than one element
    * @param xPath the XPath of the element to validate
    * @throws AbstractDocumentException if the element is missing or
    * occurs more than once
    */
   private void validateSingleInstance(String xPath)
      throws AbstractDocumentException {

      XPath xpathSelector = DocumentHelper.createXPath(xPath);
      List elements = xpathSelector.selectNodes(getDocument());
      // The XPath is absolute, so a document whose root is not OracleAQConfiguration also ends up
      // here as "missing".
      if (elements == null || elements.size() == 0) {
         throw new AbstractDocumentException("Missing required element: " + xPath);
      } else if (elements.size() > 1) {
         throw new AbstractDocumentException("Only single instance of: " + xPath
            + " element allowed.");
      }
   }

   /**
    * Abstract method implemented by the document
    * @throws InvalidDocumentException if its not a valid document
    */
   protected void validate() throws InvalidDocumentException {
   }

   /**
    * Abstract method implemented by the document
    * @return the schema location, always null
    */
   public String getSchemaLocation() {
      // No schema is declared for this document.
      return null;
   }

   /**
    * Abstract method implemented by the document
    * @return the Namespace, always no Namespace
    */
   public Namespace getNamespace() {
      // The unprefixed XPaths above match only elements in no namespace, so the configuration file
      // must not declare a default namespace.
      return Namespace.NO_NAMESPACE;
   }
}
