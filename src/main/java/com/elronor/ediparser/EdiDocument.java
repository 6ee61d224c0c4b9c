package com.elronor.ediparser;

import com.elronor.ediparser.edifact.EdifactParser;
import com.elronor.ediparser.tradacom.TradacomParser;
import com.elronor.ediparser.x12.X12Parser;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * An {@code EdiDocument} represents an EDI interchange.  It provides easy
 * access to individual EDI segments via an {@code Iterator}.
 *
 * @see EdiParser
 */
public class EdiDocument
{
  /**
   * Set once by the constructor and never null afterwards, since unrecognised data throws before
   * construction completes.
   */
  private EdiParser parser;

  /**
   * Creates a new {@code EdiDocument} from an EDI file.
   *
   * @param ediData The EDI data to parse as a {@code VirtualData}
   * @throws IOException if an IO error occurs while reading the EDI data
   * @throws EdiParseException if the EDI data is malformed
   */
  public EdiDocument(final VirtualData ediData) throws IOException, EdiParseException
  {
    InputStream stream = new VirtualDataInputStream(ediData);
    try
    {
      // The detectors are tried in a fixed order: X12, then EDIFACT, then Tradacom, and the first
      // non-null parser wins. The stream is reset after every attempt so the next detector, and
      // the chosen parser, start again at the first byte.
      parser = X12Parser.createParser(stream);
      stream.reset();
      if (parser == null)
      {
        parser = EdifactParser.createParser(stream);
        stream.reset();
      }
      if (parser == null)
      {
        parser = TradacomParser.createParser(stream);
        stream.reset();
      }
      if (parser == null)
      {
        throw new EdiParseException("Failed to recognize the file as any of " +
                                    "the known EDI types: X12, Edifact or Tradacom");
      }
    }
    finally
    {
      stream.close();
    }
  }

  /**
   * Creates a new {@code EdiDocument} from an EDI file.
   *
   * @param ediData The EDI data to parse as a {@code InputStream}
   * @throws IOException if an IO error occurs while reading the EDI data
   * @throws EdiParseException if the EDI data is malformed
   */
  public EdiDocument(InputStream ediData) throws IOException, EdiParseException
  {
    this(new VirtualData(ediData));
  }

  /**
   * Gets the type of EDI the {@code EdiDocument} contains.
   *
   * @return The type of EDI.
   */
  public EdiType getEdiType()
  {
    return parser.getEdiType();
  }

  /**
   * Returns the MIME-type of the EDI data.
   *
   * @return The MIME-type
   */
  public String getMimeType()
  {
    return parser.getMimeType();
  }

  /**
   * Gets the first segment with the given segment ID.
   *
   * @param segmentId The segment ID to search for.
   * @return The segment or {@code null} if it was not found or an error occured.
   */
  public Segment getFirstSegmentById(String segmentId)
  {
    Segment next;
    // Each call starts a fresh iterator, so the scan always begins at the first segment. The match
    // ignores case, and reaching the end of the data or hitting a read or parse error both give
    // null.
    for (Iterator i = segments(); i.hasNext();)
    {
      next = (Segment)i.next();
      if (segmentId.equalsIgnoreCase(next.getId()))
      {
        return next;
      }
    }
    return null;
  }

  /**
   * Gets an iterator for the segments in the document.
   *
   * @return The segment iterator.
   */
  public Iterator segments()
  {
    return new SegmentIterator(parser);
  }

  /**
   * Gets an iterator for segments with the given segment name.
   *
   * @param segmentName The segment ID to match
   * @return The segment iterator.
   */
  public Iterator segments(String segmentName)
  {
    return new SegmentIterator(parser, segmentName);
  }

  /**
   * Return the component delimiter character for the document.
   *
   * @return The character used to delimit components.
   */
  public char getComponentSeparator()
  {
    // The parser holds delimiters as int values; this cast keeps only the low 16 bits.
    return (char)parser.componentSeparator;
  }

  /**
   * Return the element delimiter character for the document.
   *
   * @return The character used to delimit elements.
   */
  public char getElementSeparator()
  {
    return (char)parser.elementSeparator;
  }

  /**
   * Return the segment terminator character for the document.
   *
   * @return The character used to end segments.
   */
  public char getSegmentTerminator()
  {
    return (char)parser.segmentTerminator;
  }
}
