package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

/**
 * <p>
 * This class defines the population and parse methods for the XML Schema element
 * </p>
 */
public class Schema
{

   private String location;
   private String namespace;
   private String version;
   private OMElement schemaElement;

   /**
    * No argument constructor
    */
   public Schema()
   {
   }

   /**
    * Constructor that saves XML element
    *
    * @param schemaElement XML schema element
    */
   public Schema(OMElement schemaElement)
   {
      this.schemaElement = schemaElement;
   }

   /**
    * Set the location attribute.
    *
    * @param location location attribute
    * @see #getLocation
    */
   public void setLocation(String location)
   {
      this.location = location;
   }

   /**
    * Returns the location attribute.
    *
    * @return location attribute
    * @see #setLocation
    */
   public String getLocation()
   {
      return location;
   }

   /**
    * Set the namespace attribute. Optional
    *
    * @param namespace namespace attribute
    * @see #getNamespace
    */
   public void setNamespace(String namespace)
   {
      this.namespace = namespace;
   }

   /**
    * Returns the namespace attribute.
    *
    * @return namespace attribute
    * @see #setNamespace
    */
   public String getNamespace()
   {
      return namespace;
   }

   /**
    * Set the version attribute. Optional
    *
    * @param version version attribute
    * @see #getVersion
    */
   public void setVersion(String version)
   {
      this.version = version;
   }

   /**
    * Returns the version attribute.
    *
    * @return version attribute
    * @see #setVersion
    */
   public String getVersion()
   {
      return version;
   }

   /**
    * Populates a schema element..
    *
    * @param om OM Factory to use to create elements
    * @param eb EbMS namespace to attach to elements
    * @return Schema element
    */
   public OMElement createSchemaElement(OMFactory om, OMNamespace eb)
   {
      // Without a location no new element is built. The previously held element is returned, which
      // is the one from the constructor, from an earlier call, or null.
      if (!StringUtil.isNullOrEmpty(location))
      {
         schemaElement = om.createOMElement("Schema", eb);
         // Attributes are added with no namespace, matching how parse reads them.
         schemaElement.addAttribute("location", location, null);
         if (!StringUtil.isNullOrEmpty(namespace))
         {
            schemaElement.addAttribute("namespace", namespace, null);
         }
         if (!StringUtil.isNullOrEmpty(version))
         {
            schemaElement.addAttribute("version", version, null);
         }
      }
      return schemaElement;
   }

   /**
    * Parses an ebMS schema element
    *
    * @param message original message
    * @throws AS4Exception thrown for any parsing errors
    */
   public void parse(Message message) throws AS4Exception
   {
      // A Schema built without an element has nothing to parse, and its fields keep any values set
      // earlier.
      if (schemaElement == null)
      {
         return;
      }
      location = schemaElement.getAttributeValue(AS4Util.createNoNamespaceQName("location"));
      // Location is mandatory. Namespace and version are optional and stay null when absent.
      if (StringUtil.isNullEmptyOrBlank(location))
      {
         throw new AS4Exception(message, ErrorType.INVALID_HEADER,
            "Missing or empty attribute(location) in element(Schema)",
            "//SOAPHeader/" + AS4Message.prepareXPath(schemaElement));
      }
      namespace = schemaElement.getAttributeValue(AS4Util.createNoNamespaceQName("namespace"));
      version = schemaElement.getAttributeValue(AS4Util.createNoNamespaceQName("version"));
   }
}
