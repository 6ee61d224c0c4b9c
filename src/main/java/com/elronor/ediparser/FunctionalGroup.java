package com.elronor.ediparser;

import java.util.Iterator;

/**
 * The interface for an object to represent an EDI functional group.
 */
public class FunctionalGroup
{
  private EdiParser parser;
  private int segmentIndex;
  private FunctionalGroupHeader header;
  private FunctionalGroupTrailer trailer;

  FunctionalGroup(EdiParser parser, int segmentIndex)
  {
    this.parser = parser;
    this.segmentIndex = segmentIndex;
  }

  /**
   * Returns the functional group header.
   *
   * @return The {@code FunctionalGroupHeader} or {@code null}
   */
  public FunctionalGroupHeader getHeader()
  {
    return header;
  }

  /**
   * Returns the functional group trailer.
   *
   * @return The {@code FunctionalGroupTrailer} or {@code null}
   */
  public FunctionalGroupTrailer getTrailer()
  {
    return trailer;
  }

  /**
   * Returns the functional group message {@code Iterator}.
   *
   * @return The functional group message {@code Iterator}
   */
  public Iterator messages()
  {
    // Iterates from segmentIndex through the end of the interchange; nothing in this iterator
    // stops at the group's trailer.
    return new SegmentIterator(parser, segmentIndex);
  }
}
