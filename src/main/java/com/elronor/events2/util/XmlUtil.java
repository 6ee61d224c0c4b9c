/*
 * Loads dom4j documents from files, strings or streams and reads child elements and attributes
 * from them. The file and string loaders both feed the stream loader, so every parse goes through
 * the same reader setup. Parse and load failures are logged and rethrown as XmlUtilException.
 * Optional getters return null or a caller-supplied default, while the required variants log and
 * throw instead. The integer and long getters share one suffix parser that scales values by powers
 * of 1024.
 */
package com.elronor.events2.util;

import com.dalrolia.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlUtil
{
    /**
     * Default Class Logger
     */
    private static final Logger logger = Logger.getLogger("com.elronor.events2.util.XmlUtil");

    /**
     * Holds the numeric text of an attribute with its size suffix removed, plus the factor that
     * suffix stands for (1 when there is none).
     */
    private static class NumericalValue
    {
        String value;
        int multiplier;

        NumericalValue(String s, int i)
        {
            this.value = s;
            this.multiplier = i;
        }
    }

    public static Document getDocumentInstance(File file) throws XmlUtilException
    {
        try
        {
            // The stream opened here is handed to the stream loader, which reads the whole
            // document from it.
            return getDocumentInstance(new FileInputStream(file));
        }
        catch( FileNotFoundException e )
        {
            String error = "Unable to load XML document from file " + file;
            logger.error(error, e);
            throw new XmlUtilException( error, e );
        }
    }

    public static Document getDocumentInstance(String xml) throws XmlUtilException
    {
        // getBytes() encodes with the platform default charset, so the bytes the parser sees
        // depend on that setting.
        return getDocumentInstance(new ByteArrayInputStream(xml.getBytes()));
    }

    public static Document getDocumentInstance(InputStream in) throws XmlUtilException
    {
        try
        {
            SAXReader reader = new SAXReader();
            // resolve external entities and DTDs to empty content
            reader.setEntityResolver(new EntityResolver()
            {
                // Because an empty source is returned for every publicId/systemId pair, the parser
                // reads nothing from the referenced files or URLs, and entities declared there
                // expand to nothing.
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            return reader.read(in);
        }
        catch ( DocumentException e )
        {
            String error = "Unable to parse XML document";
            logger.error(error, e);
            throw new XmlUtilException( error, e );
        }
    }

    /**
     * Returns the specified child element or null if that element
     * doesn't exist
     */
    public static Element getChild( Element parent,
                                    String childName )
    {
        // childName is evaluated as an XPath expression relative to parent and only the first
        // match is returned, so the expression must select an element for the cast to succeed.
        return (Element)parent.selectSingleNode(childName);
    }
    
    /**
     * Same lookup as getChild, but a missing element is logged and turned into an exception naming
     * both the child and the parent.
     */
    public static Element getRequiredChild( Element parent, 
                                            String childName ) throws XmlUtilException
    {
        Element child = getChild(parent, childName);
        if( child == null )
        {
            String error = "No " + childName + " child element found in " + parent.getName() + " element";
            logger.error( error );
            throw new XmlUtilException(error);
        }
        return child;
    }
    
    public static Element getFirstChild( Element parent ) throws XmlUtilException
    {
        // "*[1]" selects the first child element only, so leading text or comment nodes are
        // skipped.
        Element child = (Element)parent.selectSingleNode("*[1]");
        if ( child == null )
        {
            String error = "No first child for " + parent.getName() + " element ";
            logger.error( error );
            throw new XmlUtilException( error );
        }
        return child;
    }

    public static String getAttribute( Element element, String attributeName )
    {
        String value = element.attributeValue(attributeName);
        // Values that StringUtil.isNullEmptyOrBlank rejects are reported as null, so callers treat
        // a blank attribute the same as a missing one.
        return StringUtil.isNullEmptyOrBlank(value) ? null : value;
    }

    /**
     * Relies on getAttribute, so a blank value fails here exactly like an absent one.
     */
    public static String getRequiredAttribute( Element element, String attributeName )
         throws XmlUtilException
    {
        String value = getAttribute(element, attributeName);
        if ( value == null )
        {
            String error = element.getName() + " element does not have " + attributeName + " attribute";
            logger.error( error );
            throw new XmlUtilException( error );
        }
        return value;
    }

    public static boolean getBooleanAttribute( Element element, String attributeName, boolean defaultValue )
    {
        String value = getAttribute(element, attributeName);
        // Only "true", in any letter case, yields true once the attribute is present; "yes" or "1"
        // give false, not the default.
        return (value == null) ? defaultValue : "true".equalsIgnoreCase(value);
    }

    /**
     * Get an integer attribute from an element.  Knows how to parse
     * integers with possible K (kbytes), M (megabytes), and G (gigabytes)
     * suffix.  If the attribute value can not be found or can not be
     * parsed in into an integer then the default value will be returned.
     */
    public static int getIntegerAttribute( Element element, String attributeName, int defaultValue )
    {
        String value = getAttribute(element, attributeName);
        if ( value == null )
        {
            return defaultValue;
        }

        // For "4K" the parser yields ("4", 1024), so the result below is 4096.
        NumericalValue n = parseNumericalValue(value);
        int result = defaultValue;
        try
        {
            result = Integer.parseInt(n.value) * n.multiplier;
        }
        catch( NumberFormatException e )
        {
            // A bad number such as "abc" or a bare "k" only logs a warning, and the default set
            // above is returned.
            logger.warn( "Unable to parse integer attribute " + attributeName
                + " of element " + element.getName() + " with value " + value );
        }
        return result;
    }

    /**
     * Get a long attribute from an element.  Knows how to parse
     * longs with possible K (kbytes), M (megabytes), and G (gigabytes)
     * suffix.  If the attribute value can not be found or can not be
     * parsed in into a long then the default value will be returned.
     */
    public static long getLongAttribute( Element element, String attributeName, long defaultValue )
    {
        String value = getAttribute(element, attributeName);
        if ( value == null )
        {
            return defaultValue;
        }

        // For "16M" the parser yields ("16", 1048576), so the result is 16777216.
        NumericalValue n = parseNumericalValue(value);
        long result = defaultValue;
        try
        {
            result = Long.parseLong(n.value) * n.multiplier;
        }
        catch( NumberFormatException e )
        {
            logger.warn( "Unable to parse long attribute " + attributeName
                + " of element " + element.getName() + " with value " + value );
        }
        return result;
    }

    /**
     * Suffixes are searched in the order k, m, g, case-insensitively, and the first found wins;
     * the number is the text before that letter and everything from it onward is dropped, so
     * "12kb" becomes ("12", 1024).
     */
    private static NumericalValue parseNumericalValue( String value )
    {
        String downcase = value.toLowerCase();
        int i = downcase.indexOf('k');
        if ( i > -1 )
        {
            return new NumericalValue(value.substring(0, i), 1024);
        }

        i = downcase.indexOf('m');
        if ( i > -1 )
        {
            return new NumericalValue(value.substring(0, i), 1024 * 1024);
        }

        i = downcase.indexOf('g');
        if ( i > -1 )
        {
            return new NumericalValue(value.substring(0, i), 1024 * 1024 * 1024);
        }

        // Without any of the three letters the whole text is kept and scaled by 1, leaving parsing
        // errors to the caller.
        return new NumericalValue(value, 1);
    }
}
