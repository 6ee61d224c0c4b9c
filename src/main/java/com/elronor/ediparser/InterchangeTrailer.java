package com.elronor.ediparser;

/**
 * Interchange trailer object base class.  Applications should only
 * refer to this object so that EDI parsers can easily be used
 * interchangeably with minimal coding changes.
 */
public abstract class InterchangeTrailer
{
  private Segment trailer;

  /**
   * This class has no accessor for the stored trailer segment.
   */
  protected InterchangeTrailer(Segment trailer)
  {
    this.trailer = trailer;
  }
}
