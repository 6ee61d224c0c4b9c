package com.elronor.ediparser;

/**
 * The SegmentIdentifiers class defines the segment identifiers for
 * segments with a well-known ID. These are ones that occur in the
 * different EDI types differently but represent the same usage, eg,
 * most EDI formats have segment separators.
 *
 * This class is abstract, meaning it must be extended for the identifiers
 * to exist. The normal usage is to extend this for a particular EDI format,
 * like X12SegmentIdentifiers. This is just a Nth tiered abstraction to
 * provide access to fields that may differ only very slightly throughout
 * the EDI format, like X12 and EDIFACT.
 */
public abstract class SegmentIdentifiers
{
  /**
   * The interchange segment start identifier
   */
  public String InterchangeStart;
  /**
   * The interchange segment end identifier
   */
  public String InterchangeEnd;
  /**
   * The functional group segment start identifier
   */
  public String GroupStart;
  /**
   * The functional group segment end identifier
   */
  public String GroupEnd;
  /**
   * The message segment start
   */
  public String MessageStart;
  /**
   * The message segment end
   */
  public String MessageEnd;
}
