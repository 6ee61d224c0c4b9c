/*
 * Static helpers that read attributes and child-element text from dom4j elements, falling back to
 * defaults. Strings come back trimmed, while numeric and boolean values fall back to their default
 * only when the attribute is missing or blank.
 */
package com.elronor.collaboration.transport.pluggable;

import com.dalrolia.util.StringUtil;

import org.dom4j.Element;

/**
 * Has static utility methods used by {@link PluggableTransportDefinitions}
 * to read attribute and child element values from the definitions file.
 */
public final class XmlUtil
{
   private XmlUtil()
   {
   }

   /**
    * The default is trimmed too, so it must not be null. An attribute that is present but blank,
    * such as name="  ", yields "" rather than the default.
    */
   static String getAttributeValue(Element element,
                                   String attributeName,
                                   String defaultValue)
   {
      String value = element.attributeValue(attributeName, defaultValue);
      return value.trim();
   }
   
   /**
    * The raw value is parsed without trimming, so min=" 5 " throws a PluggableTransportException
    * rather than giving 5.
    */
   static long getAttributeValueLong(Element element,
                                     String attributeName,
                                     long defaultValue)
      throws PluggableTransportException
   {
      String value = element.attributeValue(attributeName);
      if (StringUtil.isNullEmptyOrBlank(value))
      {
         return defaultValue;
      }
      long result;
      try
      {
         result = Long.parseLong(value);
      }
      catch (NumberFormatException e)
      {
         throw new PluggableTransportException(
            "Invalid long integer value specified for " + attributeName + ": " +
            value, e);
      }
      return result;
   }

   /**
    * Boolean.valueOf returns true only for "true" in any letter case. Because the value is not
    * trimmed, " true" and "yes" both give false.
    */
   static boolean getBooleanAttributeValue(Element element,
                                           String attributeName,
                                           boolean defaultValue)
   {
      String attributeValue = element.attributeValue(attributeName);
      if (StringUtil.isNullEmptyOrBlank(attributeValue))
      {
         return defaultValue;
      }
      return Boolean.valueOf(attributeValue).booleanValue();
   }
   
   /**
    * A missing child gives the trimmed default. An empty child such as <Class/> gives an empty
    * string, which the caller treats as missing.
    */
   static String getChildElementTextTrim(Element parentElement,
                                 String childElementName,
                                 String defaultValue)
   {
      Element childElement = parentElement.element(childElementName);
      if (childElement == null)
      {
         return defaultValue.trim();
      }
      return childElement.getText().trim();
   }
}
