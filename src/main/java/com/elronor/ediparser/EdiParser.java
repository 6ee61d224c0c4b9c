package com.elronor.ediparser;

import com.elronor.ediparser.edifact.EdifactParser;
import com.elronor.ediparser.tradacom.TradacomParser;
import com.elronor.ediparser.x12.X12Parser;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.io.IoUtil;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A generic EDI parser class that defines the contract of an EDI parser.
 * Specific implementations exist for X12, EDIFACT and Tradacom by extending
 * this class.
 */
public abstract class EdiParser
{
  /**
   * The element separator delimiter character.
   */
  protected int elementSeparator;
  /**
   * The component separator delimiter.
   */
  protected int componentSeparator;
  /**
   * The segment terminator delimiter character.
   */
  protected int segmentTerminator;
  /**
   * The release character to avoid delimiters inside segments.
   */
  protected int releaseIndicator = -1;
  private InputStream ediData;
  /**
   * Caches every segment read so far, which lets getSegment revisit earlier segments without
   * rereading the stream.
   */
  private ArrayList segments = new ArrayList();
  /**
   * Index given to the next new segment; it always equals segments.size(), because each new
   * segment is added as soon as it is created.
   */
  private int curSegmentIndex = 0;
  /**
   * The segment whose elements are still being read. It is null between segments; readNextElement
   * clears it on a segment terminator or at the end of the data.
   */
  private Segment curSegment;
  private boolean includeReleaseIndicator = false;

  /**
   * Creates an appropriate parser for the given data.  The parser does
   * not take ownership of the VirtualData, so it is the calling app's
   * to clean up the data when by calling close(). This method provides
   * a shortcut for creating an EDI parser without having to create an
   * EdiDocument.
   *
   * @param ediData The EDI data to parse
   * @return The parser
   * @throws IOException if an IO error occurs while reading the EDI data
   * @throws EdiParseException if the EDI data is malformed or not
   * recognizable EDI
   */
  public static EdiParser createEdiParser(final VirtualData ediData)
    throws IOException, EdiParseException
  {
    InputStream stream = new VirtualDataInputStream(ediData);
    try
    {
      // Same detection order and reset rule as in EdiDocument: X12, then EDIFACT, then Tradacom,
      // with the stream rewound after each attempt.
      EdiParser parser = X12Parser.createParser(stream);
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

      return parser;
    }
    finally
    {
      IoUtil.close(stream);
    }
  }

  /**
   * Constructs a generic EDI parser. The parser does not take ownership of the
   * InputStream, so it is the calling app's to clean up the data when done.
   *
   * @param ediData The EDI data to parse
   * @throws IOException if an IO error occurs while reading the EDI data
   * @throws EdiParseException if the EDI data is malformed
   */
  protected EdiParser(final InputStream ediData)
    throws IOException, EdiParseException
  {
    this.ediData = ediData;
    // Rewinds the stream so that initDelimiterChars reads the header from the first byte, whatever
    // earlier detection code consumed.
    ediData.reset();
    initDelimiterChars(ediData);
    // The delimiters must be distinct; otherwise readNextElement's branch order would silently
    // decide what a shared character means. For example, '*', ':' and '~' with no release
    // character (-1) pass this check.
    if ((elementSeparator == componentSeparator) ||
        (elementSeparator == segmentTerminator) ||
        (elementSeparator == releaseIndicator) ||
        (componentSeparator == segmentTerminator) ||
        (componentSeparator == releaseIndicator) ||
        (segmentTerminator == releaseIndicator))
    {
      throw new EdiParseException("Two or more of the delimiter " +
                                  "characters cannot be the same");
    }
  }

  /**
   * Returns the {@code Iterator} of functional groups in the message.
   *
   * @return The {@code Iterator} of functional groups in the message
   */
  public abstract Iterator functionalGroups();

  /**
   * Returns whether the parser keeps release characters in the data.
   *
   * @return true if the parser returns the release indicator itself
   */
  public boolean isIncludeReleaseIndicator()
  {
    return includeReleaseIndicator;
  }

  /**
   * Sets whether the parser keeps release characters in the data.
   *
   * @param includeReleaseIndicator true to include release characters
   */
  public void setIncludeReleaseIndicator(boolean includeReleaseIndicator)
  {
    this.includeReleaseIndicator = includeReleaseIndicator;
  }

  /**
   * Returns the component delimiter used in the EDI.
   *
   * @return The component delimiter character
   */
  public char getComponentSeparator()
  {
    return (char)componentSeparator;
  }

  /**
   * Returns the type of EDI this parser understands.
   *
   * @return The type of EDI this parser understands
   */
  public abstract EdiType getEdiType();

  /**
   * Returns the element delimiter used in the EDI.
   *
   * @return The element separator character
   */
  public char getElementSeparator()
  {
    return (char)elementSeparator;
  }

  /**
   * Returns the first segment with a certain segment ID.
   *
   * @param segmentId The segment ID to look for
   * @return The segment or null if it's not found
   */
  public Segment getFirstSegmentWithId(String segmentId)
  {
    Iterator i = new SegmentIterator(this, segmentId);
    return (Segment)i.next();
  }

  /**
   * Returns the segment terminator used in the EDI.
   *
   * @return The segment terminator character
   */
  public char getSegmentTerminator()
  {
    return (char)segmentTerminator;
  }

  /**
   * Returns the interchange header.
   *
   * @return The interchange header
   */
  public abstract InterchangeHeader getInterchangeHeader();

  /**
   * Returns the interchange trailer.
   *
   * @return The interchange trailer
   */
  public abstract InterchangeTrailer getInterchangeTrailer();

  /**
   * Returns the MIME-type associated with the EDI type.
   *
   * @return The MIME-type
   */
  public abstract String getMimeType();

  /**
   * Returns a particular segment by its index in the interchange, starting
   * from zero.
   *
   * @param index The zero-based index
   * @return The segment with the given index
   * @throws IOException if an IO error occurs while reading the data, or
   * if you ask for a segment past the end
   * @throws IndexOutOfBoundsException if the index is negative
   * @throws EdiParseException if the data couldn't be parsed
   */
  public Segment getSegment(int index)
    throws IOException, IndexOutOfBoundsException, EdiParseException
  {
    // Reads forward lazily until the cache holds the index. Past the end, readNextSegment throws
    // EOFException. A negative index skips the loop, and ArrayList.get then throws
    // IndexOutOfBoundsException.
    while (index >= segments.size())
    {
      readNextSegment();
    }

    return (Segment)segments.get(index);
  }

  /**
   * Returns the set of segment identifiers the EDI standard uses for common
   * segments like segment start & end.
   *
   * @return The segment identifiers
   */
  public abstract SegmentIdentifiers getSegmentIdentifiers();

  /**
   * Returns an iterator for the segments in the interchange.
   *
   * @return The segment iterator
   */
  public Iterator segments()
  {
    return new SegmentIterator(this);
  }

  /**
   * Returns an iterator for the segments in the interchange with the given
   * segment name, ie NM1, GS or TS814.QQ, not just NM, GS or TS814.
   *
   * @param segmentName The segment name
   * @return The segment iterator
   */
  public Iterator segments(String segmentName)
  {
    return new SegmentIterator(this, segmentName);
  }

  /**
   * Initializes the element & component separator and the segment
   * terminator characters. Subclasses must implement this method to initialize
   * the delimiter characters based on data available from the document.
   *
   * @param ediData The EDI data
   * @throws IOException if an IO error occurs while reading the data
   * @throws EdiParseException if the data couldn't be parsed
   */
  protected abstract void initDelimiterChars(InputStream ediData)
    throws IOException, EdiParseException;

  private void readNextSegment() throws IOException, EdiParseException
  {
    Element segmentName;
    Element next;
    Segment thisSegment;

    // When no segment is open, the first element read is the segment name. An empty name, such as
    // two terminators in a row, is a parse error. Leading whitespace such as a newline is trimmed
    // by Segment.
    if (curSegment == null)
    {
      segmentName = readNextElement();
      if (segmentName == null)
      {
        throw new EOFException("No more segments");
      }

      if (segmentName.toString().length() > 0)
      {
        curSegment = new Segment(segmentName.getData(), curSegmentIndex++);
        segments.add(curSegment);
      }
      else
      {
        throw new EdiParseException("Failed to parse the segment name");
      }
    }

    // Read the rest of the segment
    thisSegment = curSegment;
    // Keeps adding elements until readNextElement clears curSegment; thisSegment keeps the
    // reference after that happens. The element that ends with the terminator is still added.
    while (curSegment != null)
    {
      next = readNextElement();
      if (next == null)
      {
        return;
      }
      else
      {
        thisSegment.addElement(next);
      }
    }
  }

  /**
   * Reads one element and splits it into components at the component separator. It returns on an
   * element separator or a segment terminator, and returns null at the end of the data.
   */
  private Element readNextElement() throws IOException
  {
    Element element = new Element();
    StringBuffer data = new StringBuffer();
    int next;
    boolean isInRelease = false;

    next = ediData.read();

    while (next != -1)
    {
      if (!isInRelease)
      {
        // The character after the release character is taken literally, even if it is a delimiter.
        // With '?' as the release character, "a?+b" gives "a+b", or "a?+b" when
        // includeReleaseIndicator is set.
        if (next == releaseIndicator)
        {
          // The following character is taken literally
          isInRelease = true;
          if (includeReleaseIndicator)
          {
            data.append((char)next);
          }
          next = ediData.read();
          continue;
        }
        else
        {
          if (next == elementSeparator)
          {
            // Each separator closes one component: "A:B*" gives the components "A" and "B".
            element.addComponent(data.toString());
            return element;
          }
          if (next == componentSeparator)
          {
            element.addComponent(data.toString());
            // Start new buffer
            data = new StringBuffer();
            next = ediData.read();
            continue;
          }
          if (next == segmentTerminator)
          {
            element.addComponent(data.toString());
            curSegment = null;
            return element;
          }
        }
      }
      data.append((char)next);
      next = ediData.read();
      // The release applies to exactly one character.
      isInRelease = false;
    }

    curSegment = null;

    return null;
  }

  public static void main(String[] args)
  {
    try
    {
      dump("c:/temp/855good.x12");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Prints the delimiters, then each segment as ID(index). Elements are followed by '*' and
   * components by ':'. Errors are printed, not rethrown.
   */
  private static void dump(String path)
  {
    Segment segment;
    Element element;
    InputStream in = null;

    try
    {
      System.out.println();
      in = new FileInputStream(path);
      EdiDocument edi = new EdiDocument(in);

      System.out.println("MIME-type: " + edi.getMimeType());
      System.out.println("ES: " + edi.getElementSeparator());
      System.out.println("CS: " + edi.getComponentSeparator());
      System.out.println("ST: " + edi.getSegmentTerminator());

      for (Iterator i = edi.segments(); i.hasNext();)
      {
        segment = (Segment)i.next();

        System.out.print("Segment name: " + segment.getId() +
                         "(" + segment.getSegmentIndex() + "): ");
        for (Iterator j = segment.elements(); j.hasNext();)
        {
          element = (Element)j.next();

          if (element.isComposite())
          {
            for (Iterator k = element.components(); k.hasNext();)
            {
              System.out.print(k.next() + ":");
            }
            System.out.print("*");
          }
          else
          {
            System.out.print(element.getData() + "*");
          }
        }
        System.out.println();
      }
    }
    catch (EdiParseException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      IoUtil.close(in);
    }
  }
}
