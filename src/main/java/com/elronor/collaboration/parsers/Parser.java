package com.elronor.collaboration.parsers;

import java.io.InputStream;
import java.util.Map;

/**
 * Interface implemented by parsers that read meta data from documents.
 */
public interface Parser
{
   /**
    * Sets a string representing the property identified by propertyName
    * to propertyValue.  The values are parsed into the appropriate
    * datatype described by the PropertyDescriptor.
    * 
    * this method should throw an IllegalArgumentException if the propertyName 
    * does not exist.
    * 
    * If there is an internal error figuring out the type of the property,
    * then it should throw RuntimeException.
    * 
    * By convention, any property values that are not set use the
    * default values contained in the PropertyDescriptor objects
    * returned by getConfigurableProperties.
    * 
    * For more information on individual property types, see the class
    * com.elronor.collaboration.parsers.PropertyDescriptor 
    * 
    * @param propertyName The name of the Property to set.
    * @param propertyValue The new value of the property
    * @return String previous value of the property
    */
   public String setProperty(String propertyName, String propertyValue) throws InvalidFormatException;

   /**
    * @param propertyName
    * @return The String value of the property identified by propertyName.
    *         This must not throw any exception other than runtime exceptions.
    *         If any internal error occurs in determining the property, a null string
    *         is returned.
    */
   public String getProperty(String propertyName);

   /**
    * Returns a string array of all the meta data identifier names
    * this parser sets on each document it parses.
    */
   public String[] getMetaDataIdentifiers();

   /**
    * Returns an array of PropertyDescriptor objects that describe the
    * default values and allowed values for the configuration parameters
    * of the parser
    */
   public PropertyDescriptor [] getConfigurableProperties();
   
   /**
    * Parses inputStream and returns a map of the meta data found.
    * 
    * If a form of metadata is used based on the configured properties of this parser
    * and that metadata is not found in inputStream, then this method may throw 
    * UnableToParseException.
    * 
    * If metadata not depending on the configured properties is found in inputStream and
    * cannot be parsed, then such information must not be included in the returned 
    * Map. If the parsing process necessarily involves reading
    * past such metadata, the metadata must be pushed back onto the input stream
    * before this method returns if such push-back capability is provided by the input stream.
    * 
    * If no meta data is found, an empty Map is returned.
    */
   public Map parse(InputStream inputStream) throws UnableToParseException;
}
