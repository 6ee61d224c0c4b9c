package com.elronor.ediparser;

import com.elronor.util.VirtualData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * EdiSaxReader takes an EDI document as input and parses it using the SAX API.  EDI
 * segment IDs are converted to XML elements and the EDI segment broken up into
 * elements.
 */
public class EdiSaxReader implements XMLReader
{
  private ErrorHandler errorHandler;
  private ContentHandler contentHandler;

  /**
   * Parse an EDI document from the byte stream of an input source.
   *
   * @param input The input source for the EDI document.
   * @exception java.io.IOException If there is an error
   *            reading the raw document data from the InputSource.
   */
  @Override
  public void parse(InputSource input) throws IOException, SAXException
  {
    try
    {
      // Only the input source's byte stream is read. setContentHandler must be called before
      // parse, because contentHandler is used without a null check.
      EdiParser parser = EdiParser.createEdiParser(new VirtualData(input.getByteStream()));
      AttributesImpl attrs = new AttributesImpl();

      contentHandler.startDocument();
      // Output shape: Interchange, then Segment with an id attribute, then one empty Element per
      // EDI element, with that element's text in a data attribute. For example, "N1*ST*X~" gives
      // Segment id="N1" containing Element data="ST" and Element data="X".
      contentHandler.startElement("", "Interchange", "Interchange", attrs);

      for (Iterator i = parser.segments(); i.hasNext();)
      {
        Segment nextSegment = (Segment)i.next();
        // Each startElement gets a new attribute list, so the segment's id does not carry over to
        // its child elements.
        attrs = new AttributesImpl();
        attrs.addAttribute("", "id", "id", "xsd:string", nextSegment.getId());
        contentHandler.startElement("", "Segment", "Segment", attrs);

        for (Iterator j = nextSegment.elements(); j.hasNext();)
        {
          Element nextElement = (Element)j.next();
          attrs = new AttributesImpl();
          attrs.addAttribute("", "data", "data", "xsd:string", nextElement.toString());
          contentHandler.startElement("", "Element", "Element", attrs);
          contentHandler.endElement("", "Element", "Element");
        }

        contentHandler.endElement("", "Segment", "Segment");
      }

      contentHandler.endElement("", "Interchange", "Interchange");
      contentHandler.endDocument();
    }
    catch(EdiParseException e)
    {
      // Parse errors are wrapped in SAXException, while IOExceptions propagate unchanged. The
      // stored errorHandler is never called; all errors surface by throwing.
      throw new SAXException("Failed to parse the EDI document", e);
    }
  }

  /**
   * Parse a document from a system identifier (URI).
   * <p>
   * This method is a shortcut that is equivalent to the following,
   * with the URI opened and supplied as the byte stream:
   *
   * <pre>
   * parse(new InputSource(systemId));
   * </pre>
   *
   * @param systemId The system identifier (URI).
   * @exception java.io.IOException If there is an error
   *            setting up the InputSource (or reading the
   *            document).
   */
  @Override
  public void parse(String systemId) throws IOException, SAXException
  {
    InputSource source = new InputSource(systemId);
    InputStream in = new URL(systemId).openStream();
    try
    {
      source.setByteStream(in);
      parse(source);
    }
    finally
    {
      in.close();
    }
  }

  @Override
  public void setErrorHandler(ErrorHandler handler)
  {
    errorHandler = handler;
  }

  @Override
  public void setContentHandler(ContentHandler handler)
  {
    contentHandler = handler;
  }

  @Override
  public void setDTDHandler(DTDHandler handler)
  {
  }

  @Override
  public DTDHandler getDTDHandler()
  {
    return null;
  }

  @Override
  public void setProperty(String name, Object value)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    throw new SAXNotRecognizedException("The EdiSaxReader does not support any properties");
  }

  @Override
  public void setFeature(String name, boolean value)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    // Accepts only the two namespace features and ignores the value given; any other name throws.
    // getFeature reports both as true whatever was set.
    if (!name.equals("http://xml.org/sax/features/namespaces") &&
        !name.equals("http://xml.org/sax/features/namespace-prefixes"))
    {
      throw new SAXNotRecognizedException("The EdiSaxReader does not support features");
    }
  }

  @Override
  public void setEntityResolver(EntityResolver resolver)
  {
  }

  @Override
  public Object getProperty(String name)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    throw new SAXNotRecognizedException("The EdiSaxReader doesn't support properties");
  }

  @Override
  public ContentHandler getContentHandler()
  {
    return contentHandler;
  }

  @Override
  public ErrorHandler getErrorHandler()
  {
    return errorHandler;
  }

  @Override
  public EntityResolver getEntityResolver()
  {
    return null;
  }

  @Override
  public boolean getFeature(String name)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    if (name.equals("http://xml.org/sax/features/namespaces") ||
        name.equals("http://xml.org/sax/features/namespace-prefixes"))
    {
      return true;
    }
    else
    {
      throw new SAXNotRecognizedException("The EdiSaxReader doesn't support features");
    }
  }
}
