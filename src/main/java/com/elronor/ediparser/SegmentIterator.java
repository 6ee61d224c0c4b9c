package com.elronor.ediparser;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Iterates over segments in an Edi interchange. It allows you to limit the
 * iteration to segments of a certain type.
 */
class SegmentIterator implements Iterator
{
  private EdiParser parser;
  /**
   * Holds the index of the last segment fetched; -1 makes the first fetch ask for segment 0.
   */
  private int index = -1;
  private Segment nextSegment;
  private boolean isCheckName = false;
  private String segmentId;

  /**
   * Creates a segment iterator for an interchange.
   *
   * @param parser The Edi interchange
   */
  public SegmentIterator(EdiParser parser)
  {
    this.parser = parser;
  }

  /**
   * Creates a segment iterator for an interchange starting from a given index.
   *
   * @param parser The Edi interchange
   * @param startIndex The starting segment index
   */
  public SegmentIterator(EdiParser parser, int startIndex)
  {
    this.parser = parser;
    // Offset by one so that the first segment returned is the one at startIndex.
    index = startIndex - 1;
  }

  /**
   * Creates a segment iterator for an interchange that's restricted to
   * segments with the given ID.
   *
   * @param parser The Edi interchange
   * @param segmentId The segment ID to select
   */
  public SegmentIterator(EdiParser parser, String segmentId)
  {
    this.parser = parser;
    this.segmentId = segmentId;
    isCheckName = true;
  }

  /**
   * Indicates whether there is a next segment in the interchange. Read or
   * parse errors are reported as the end of the interchange.
   *
   * @return Whether another segment is available
   */
  @Override
  public boolean hasNext()
  {
    try
    {
      // A segment that has been fetched but not yet returned stays buffered, so repeated hasNext
      // calls do not advance.
      if (nextSegment != null)
      {
        return true;
      }
      else
      {
        if (isCheckName)
        {
          do
          {
            nextSegment = parser.getSegment(++index);
          } while (!nextSegment.getId().equalsIgnoreCase(segmentId));
        }
        else
        {
          nextSegment = parser.getSegment(++index);
        }

        return (nextSegment != null);
      }
    }
    catch (EOFException e)
    {
      // End of data, read errors and parse errors all end iteration silently. EOFException must
      // precede IOException, its superclass.
      return false;
    }
    catch (IOException e)
    {
      return false;
    }
    catch (EdiParseException e)
    {
      return false;
    }
  }

  /**
   * Returns the next segment in the interchange.
   *
   * @return The next {@link Segment} in the interchange, or {@code null}
   * if there is none.
   */
  @Override
  public Object next()
  {
    Segment result;

    // Calls hasNext itself, so no prior hasNext call is required. At the end it returns null
    // rather than throwing NoSuchElementException.
    hasNext();
    result = nextSegment;
    nextSegment = null;

    return result;
  }

  /**
   * Not supported operation.
   */
  @Override
  public void remove()
  {
    throw new UnsupportedOperationException("Remove is not supported");
  }
}
