package com.elronor.ediparser;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An individual EDI segment within an EDI interchange.
 */
public class Segment
{
  private String segmentId;
  private ArrayList elements = new ArrayList();
  private int segmentIndex;

  Segment(String segmentId, int segmentIndex)
  {
    // Trimmed so that whitespace, such as a newline after the previous terminator, is not part of
    // the ID. EdiDocument compares IDs ignoring case.
    this.segmentId = segmentId.trim();
    // This is the segment's position in the parser's cache, valid for EdiParser.getSegment.
    this.segmentIndex = segmentIndex;
  }

  void addElement(Element element)
  {
    elements.add(element);
  }

  /**
   * Get an iterator for the elements in the segment. Each element
   * is an {@code Element} object which may be interrogated further
   * for its components.
   *
   * @return The element iterator
   */
  public Iterator elements()
  {
    return elements.iterator();
  }

  /**
   * Get an element from the segment by its 0-based index. Each element
   * is an {@code Element} object which may be interrogated further
   * for its components.
   *
   * @param index The 0-based element index
   * @return The element
   * @exception java.lang.IndexOutOfBoundsException
   *            If the index is outside the allowed range
   */
  public Element getElement(int index) throws IndexOutOfBoundsException
  {
    // The index is 0-based, unlike the 1-based positions in InterchangeHeader.
    return (Element)elements.get(index);
  }

  /**
   * Get the ID of the segment.
   *
   * @return The segment's ID
   */
  public String getId()
  {
    return segmentId;
  }

  /**
   * Get the index of the segment within the interchange.  Can be used with
   * {@link EdiParser#getSegment(int)} to fetch the segment specified.
   *
   * @return The segment index
   */
  public int getSegmentIndex()
  {
    return segmentIndex;
  }
}
