/*
 * Streams an XML document through a namespace-aware SAX parser and returns the values of the
 * configured XPaths without holding the whole tree. Each parse builds a new SaxContentHandler from
 * the current XPaths, buffer size and element limit, so the handler's batching and early stop
 * decide how much of the input is read. A StopParsingException from the handler counts as a normal
 * early finish, and the values found so far are returned. The buffer size and limit default from
 * system properties and can be changed through setProperty; other properties are passed to
 * XmlParser.
 */
package com.elronor.collaboration.parsers.xml;

import com.elronor.collaboration.parsers.PropertyDescriptor;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.common.system.SystemProperties;

import java.io.InputStream;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This class is the default parser.
 *
 */
public class SaxXmlParser extends XmlParser {

  /**
   * The defaults are read from system properties once, when the class loads, falling back to "500"
   * and "0".
   */
  public static final PropertyDescriptor ELEMENT_BUFFER_SIZE = 
	  new PropertyDescriptor("ElementBufferSize", "Number of elements to keep in buffer before attempting to resolve XPath expressions.",
		SystemProperties.getValueAsString("xmlParsing.SaxParserMaxElementBufferSize", "500"));

  public static final PropertyDescriptor MAX_ELEMENT_SIZE = new PropertyDescriptor("MaxElementSize","Total number of XML document elements to evaluate (0 = All).",
		SystemProperties.getValueAsString("xmlParsing.SaxParserMaxElementSize", "0"));

  private int elementBufferSize = 0;
  
  private int maxElementSize = 0;
  
  private int elementCount = 0;
  
  private static final PropertyDescriptor[] metaDataIdentifiers =

    new PropertyDescriptor[] {
      SENDER_XPATH,
      RECEIVER_XPATH,
      ELEMENT_BUFFER_SIZE,
      MAX_ELEMENT_SIZE
    };
  
  /**
   * A non-numeric default makes construction throw NumberFormatException.
   */
  public SaxXmlParser() {
    //Defaults come from system properties
    this.elementBufferSize = Integer.parseInt(ELEMENT_BUFFER_SIZE.getDefaultValue());
    this.maxElementSize = Integer.parseInt(MAX_ELEMENT_SIZE.getDefaultValue());
  }

  public String setProperty(String property, String value) {
    // The value is parsed right away, so a non-numeric string throws NumberFormatException and the
    // old setting is kept. Names not handled here go to XmlParser, which throws for unknown ones.
    if (ELEMENT_BUFFER_SIZE.getName().equals(property)) {
      this.elementBufferSize = Integer.parseInt(value);
      return value;
    } else if (MAX_ELEMENT_SIZE.getName().equals(property)) {
        this.maxElementSize = Integer.parseInt(value);
        return value;
    } else {
      return super.setProperty(property,value);	
    }
  }

  public String getProperty( String property ) {
    if (ELEMENT_BUFFER_SIZE.getName().equals(property)) {
    	return String.valueOf(elementBufferSize);
    } else if (MAX_ELEMENT_SIZE.getName().equals(property)) {
        return String.valueOf(this.maxElementSize);
    } else  {
        return super.getProperty(property);  
    }
  }
  
  @Override
  public PropertyDescriptor[] getConfigurableProperties() {
	return metaDataIdentifiers;
  }
  
  public Map parse(InputStream content) throws UnableToParseException {
    return parse(new InputSource(content));
  }
  
  public Map parse(InputSource input) throws UnableToParseException {

	  SAXParserFactory factory = SAXParserFactory.newInstance();
	  factory.setValidating(false);
      factory.setNamespaceAware(true);

      // The handler copies the XPaths, so its prefix rewrite leaves this parser's map unchanged.
      SaxContentHandler handler = new SaxContentHandler(getXPaths(), this.elementBufferSize, this.maxElementSize);
      
      try {
    	// Secure processing is enabled and external general and parameter entities are disabled
    	// before the parser is created.
    	factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);  
    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        //set custom entity resolver for reading offline
        reader.setEntityResolver(new XmlWbEntityResolver());

        reader.setContentHandler(handler);
        reader.parse(input);
        this.elementCount = handler.getElementCount();
        return handler.getValues();
      } catch ( StopParsingException e ) {
        this.elementCount = handler.getElementCount();
    	//Parsing was stopped on purpose - nothing to do...
    } catch ( Exception e ) {
        throw new UnableToParseException(e);
      }
	  // After an early stop the values found so far are returned; names not yet found stay null.
	  return handler.getValues();
    
  }

  protected int getElementCount() {
    return this.elementCount;
  }
}
